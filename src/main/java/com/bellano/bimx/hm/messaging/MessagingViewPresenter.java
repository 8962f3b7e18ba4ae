/*
 * Lets a view ask its presenter to take down the messages popup.
 */
package com.bellano.bimx.hm.messaging;

public interface MessagingViewPresenter
{
	public void removeMessagesPopup();
}
