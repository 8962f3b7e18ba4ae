/*
 * Callbacks for a stream: progress, an existing-file notice, and completion with a status and
 * message.
 */
package com.bellano.bimx.hm.modelbrowser;

public interface StreamListener
{
	public void updateStreamProgressBar(int aProgress);
	public void fileAlreadyExist();
	void onStreamFinished(boolean aOk, String mMessage);
}
