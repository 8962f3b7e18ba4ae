/*
 * Popup row that carries only a section label.
 */
package com.bellano.bimx.hm.messaging;

public class MessageSectionHeader extends MessageCellData
{
	private CharSequence mLabel;

	public MessageSectionHeader(CharSequence label)
	{
		mLabel = label;
	}

	public CharSequence getLabel()
	{
		return mLabel;
	}
}
