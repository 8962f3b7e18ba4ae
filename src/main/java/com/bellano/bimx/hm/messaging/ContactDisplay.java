/*
 * A mutable holder filled through setters after the empty constructor; getColor reads the
 * contact's colour on each call, so setContact must come before it.
 */
package com.bellano.bimx.hm.messaging;

import com.bellano.bimx.hm.teamworkclient.Contact;

/**
 * One row of the contact selector: the contact, the name shown and whether it is selected. The
 * colour is the contact's own.
 */
public class ContactDisplay
{
	private String name;
	private Contact contact;
	private boolean state;

	public ContactDisplay()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Contact getContact()
	{
		return contact;
	}

	public void setContact(Contact contact)
	{
		this.contact = contact;
	}

	public boolean isState()
	{
		return state;
	}

	public void setState(boolean state)
	{
		this.state = state;
	}

	public int getColor()
	{
		return contact.getColor();
	}
}
