/*
 * Wraps one Message as a row on the messages popup, with a MsgType that picks how the row is
 * shown. Most accessors read straight through to the wrapped message, so setThMsg must be called
 * before getContent, getLastModified, isOpen, setOpen, getColor, isUnRead or hasAttachment. A
 * decoded attachment Bitmap is held apart from the message's own attachment.
 */
package com.bellano.bimx.hm.messaging;

import android.graphics.Bitmap;

import com.bellano.bimx.hm.teamworkclient.Contact;
import com.bellano.bimx.hm.teamworkclient.Message;

import java.util.ArrayList;
import java.util.Date;

public class MessageDisplay extends MessageCellData
{

	public static enum MsgType
	{
		sectionHeader,
		contactlist,
		message,
		thread,
		draft
	}

	private MsgType msgType;
	private Message mMessage;
	private boolean Draft;
	private Bitmap attachment;

	public MessageDisplay()
	{
		super();
	}

	public MsgType getMsgType()
	{
		return msgType;
	}

	public void setMsgType(MsgType msgType)
	{
		this.msgType = msgType;
	}

	public String getContent()
	{
		return mMessage.getMessageText();
	}

	public Message getThMsg()
	{
		return mMessage;
	}

	public void setThMsg(Message mMessage)
	{
		this.mMessage = mMessage;
	}

	public boolean isDraft()
	{
		return Draft;
	}

	public void setDraft(boolean draft)
	{
		Draft = draft;
	}

	public Date getLastModified()
	{
		return mMessage.getDate();
	}

	public boolean isOpen()
	{
		return mMessage.isOpen();
	}
	
	public void setOpen(boolean value)
	{
		mMessage.setOpen(value);
	}

	/**
	 * Thread and draft rows take every receiver's colour in order; a message row takes only the
	 * sender's colour, if there is a sender; other types give an empty list. msgType must be set
	 * first.
	 */
	public ArrayList<Integer> getColor()
	{
		ArrayList<Integer> colors = new ArrayList<Integer>();

		if (msgType.equals(MsgType.thread) || msgType.equals(MsgType.draft))
		{
			if (mMessage.getReceivers() != null && mMessage.getReceivers().size() > 0)
			{
				for (Contact contact : mMessage.getReceivers())
				{
					colors.add(contact.getColor());
				}
			}
		}
		else if (msgType.equals(MsgType.message))
		{
			if (mMessage.getSender() != null)
			{
				colors.add(mMessage.getSender().getColor());
			}
		}

		return colors;
	}

	/**
	 * Unread is the negation of the message's read status.
	 */
	public boolean isUnRead()
	{
		return !mMessage.getReadStatus();
	}

	public Bitmap getAttachment()
	{
		if (attachment != null)
		{
			return attachment;
		}
		else
		{
			return null;
		}
	}

	public void setAttachment(Bitmap attachment)
	{
		this.attachment = attachment;
	}
	
	/**
	 * Checks the message's own attachment, not the Bitmap set by setAttachment, so this can be
	 * true while getAttachment returns null.
	 */
	public boolean hasAttachment()
	{
		return mMessage.getAttachment() != null;
	}
	
	public String getSenderLabelStr()
	{
		return "noname";
	}
}
