/*
 * Holds one thread participant: a display name and a server id that are fixed at construction, and
 * a joined flag that setJoined can change later. Instances carry no other state and share nothing.
 */
package com.bellano.bimx.hm.teamworkclient;

/**
 * A participant of a message thread, other than the current user; joined is false once the user
 * has left the project (or is not among the known contacts).
 */
public class ThreadUser
{

	public	String		getName() { return name; }

	public	String		getUserServerId() { return userServerId; }

	public	boolean		isJoined() { return joined; }

	public	void		setJoined( boolean joined ) { this.joined = joined; }

	private	String		name;
	private	String		userServerId;
	private	boolean		joined;

	public		ThreadUser( String name, String userServerId, boolean joined )
	{
		this.name = name;
		this.userServerId = userServerId;
		this.joined = joined;
	}
}
