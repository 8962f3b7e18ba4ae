/*
 * Callback told whether leaving a server model succeeded, with the delete flag and model ID passed
 * back.
 */
package com.bellano.bimx.hm.messaging;

public interface LeaveFromServerListener
{
	void onLeaveFromServerSuccess(boolean delete, int modelID);
	void onLeaveFromServerError(boolean delete, int modelID);
}
