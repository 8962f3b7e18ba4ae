package com.bellano.bimx.hm.messaging;

/**
 * Common parent type for the rows of the messages popup.
 */
public class MessageCellData
{
	// Empty class acting as the parent of different types of data on the messages popup

}
