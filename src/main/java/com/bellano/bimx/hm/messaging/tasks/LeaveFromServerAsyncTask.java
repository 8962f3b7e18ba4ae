/*
 * Leaves the server for one model off the main thread, then tells the listener the outcome. The
 * delete flag plays no part in the work; it is only handed back with the model ID in both
 * callbacks. onPostExecute reads the login state from the process looked up again by model ID.
 */
package com.bellano.bimx.hm.messaging.tasks;

import android.os.AsyncTask;

import com.bellano.bimx.hm.messaging.LeaveFromServerListener;
import com.bellano.bimx.hm.teamworkclient.LoginController;
import com.bellano.bimx.hm.teamworkclient.LoginProcess;
import com.bellano.bimx.hm.teamworkclient.LoginState;

public class LeaveFromServerAsyncTask extends AsyncTask<Void, Void, Void>
{
	boolean success;
	private boolean mDelete;
	private LeaveFromServerListener mListener;
	private int mModelID;

	public LeaveFromServerAsyncTask(LeaveFromServerListener listener, int modelID, boolean delete)
	{
		mListener = listener;
		mModelID = modelID;
		mDelete = delete;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		final LoginProcess loginProcess = LoginController.getInstance().createLoginProcess(mModelID);
		if (loginProcess != null)
		{
			loginProcess.leave();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		final LoginProcess loginProcess = LoginController.getInstance().createLoginProcess(mModelID);
		if(loginProcess == null)
		{
			mListener.onLeaveFromServerError(mDelete, mModelID);	
			return;
		}
		
		// The stored int indexes LoginState.values(), so the enum order must match it.
		final LoginState loginState = LoginState.values()[loginProcess.getLoginState()];

		switch (loginState)
		{
			// Only lsLeft counts as success.
			case lsLeft:
			{
				mListener.onLeaveFromServerSuccess(mDelete, mModelID);
				break;
			}
			case lsAuthError:
			case lsNetworkError:
			case lsProjectNotFound:
			case lsLicenseError:
			case lsLeaving:
			case lsJoining:
			case lsJoined:
			{
				mListener.onLeaveFromServerError(mDelete, mModelID);
				break;
			}
			// Any state not listed above gives no callback at all, so the listener may never hear
			// back.
			default:
				break;
		}
		super.onPostExecute(result);
	}	
}
