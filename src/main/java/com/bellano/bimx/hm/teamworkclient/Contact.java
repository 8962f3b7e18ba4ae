/*
 * Holds one contact's display data and its two identifiers as plain fields with accessors and no
 * logic. The fields have package access, so code in the same package may set them directly and
 * bypass the setters.
 */
package com.bellano.bimx.hm.teamworkclient;

import android.graphics.Bitmap;

public class Contact
{

	public	String		getName() { return name; }

	public	void		setName( String myName ) { this.name = myName; }

	public	void		setImage( Bitmap image ) { this.image = image; }

	public	void		setColor( int color ) { this.color = color; }

	public void 		setOnline( boolean online ) { this.isOnline = online; }

	public boolean isOnline() { return isOnline; }

	public void setUserID( int userID ) { this.userID = userID; }

	public void setUserServerID( String userServerID ) { this.userServerID = userServerID; }

	public void setImageUrl( String imageUrl ) { this.imageUrl = imageUrl; }

	public int getColor() { return color; }

	public String getImageUrl() { return imageUrl; }

	public String getUserServerID() { return userServerID; }

	public int getUserID() { return userID; }

	Bitmap			image;
	int				color;
	boolean			isOnline;
	String			imageUrl;

	// below for TCs comunication
	int				userID;
	String			userServerID;

	private	String	name;

	/**
	 * Creates an empty contact whose fields keep Java defaults: null references, 0 numbers and
	 * offline.
	 */
	public		Contact() {}

	/**
	 * Leaves image and imageUrl null; they are set later through setImage and setImageUrl.
	 */
	public		Contact( String name, int color, boolean online, int userID, String userServerID )
	{
		setName( name );
		this.color = color;
		this.isOnline = online;
		this.userID = userID;
		this.userServerID = userServerID;
	}
}
