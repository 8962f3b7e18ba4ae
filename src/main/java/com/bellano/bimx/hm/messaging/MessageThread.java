/*
 * Holds one conversation: recipients, messages, an ID, a last-modified date and an unread flag,
 * all set through plain setters.
 */
package com.bellano.bimx.hm.messaging;

import com.bellano.bimx.hm.teamworkclient.Contact;
import com.bellano.bimx.hm.teamworkclient.Message;

import java.util.ArrayList;
import java.util.Date;

public class MessageThread
{
	private boolean hasUnRead;
	private ArrayList<Contact> recipients;
	private ArrayList<Message> messages;
	private String threadId;
	private Date lastModified;
	
	public MessageThread()
	{
		
	}
	
	/**
	 * The copy shares the recipients and messages lists with the source, so a change made to a
	 * list through one is seen through the other.
	 */
	public MessageThread(MessageThread src)
	{
		hasUnRead = src.hasUnRead;
		recipients = src.recipients;
		messages = src.messages;
		threadId = src.threadId;
		lastModified = src.lastModified;
	}

	public ArrayList<Contact> getRecipients()
	{
		return recipients;
	}

	public void setRecipients(ArrayList<Contact> recipients)
	{
		this.recipients = recipients;
	}

	public ArrayList<Message> getMessages()
	{
		return messages;
	}

	public void setMessages(ArrayList<Message> messages)
	{
		this.messages = messages;
	}

	/**
	 * Joins recipient names with ", " in list order, e.g. Ann, Bo and Cy give "Ann, Bo, Cy"; a
	 * null or empty list gives "".
	 */
	public String getContactNames()
	{
		String resultName = "";
		
		if(recipients != null && recipients.size() > 0)
		{
			resultName = recipients.get(0).getName();
			for(int i = 1 ; i < recipients.size() ; ++i)
			{
				resultName += ", " + recipients.get(i).getName();
			}
		}
		
		return resultName;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified;
	}

	public String getThreadId()
	{
		return threadId;
	}

	public void setThreadId(String threadId)
	{
		this.threadId = threadId;
	}

	public boolean isHasUnRead()
	{
		return hasUnRead;
	}

	public void setHasUnRead(boolean hasUnRead)
	{
		this.hasUnRead = hasUnRead;
	}
}
