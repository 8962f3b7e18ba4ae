/*
 * Popup row with no data; its class alone marks what the row is.
 */
package com.bellano.bimx.hm.messaging;

public class MessageShowAll extends MessageCellData
{

	public MessageShowAll()
	{
	}
}
