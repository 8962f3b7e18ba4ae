/*
 * Sends a forgot-password request for one user and model off the main thread, then reports the
 * resulting state. doInBackground sets the username on the login process from LoginController and
 * calls forgotPassword; onPostExecute looks the process up again for the same model ID and passes
 * its state to the listener.
 */
package com.bellano.bimx.hm.messaging.tasks;

import android.os.AsyncTask;

import com.bellano.bimx.hm.messaging.ForgotPasswordListener;
import com.bellano.bimx.hm.teamworkclient.LoginController;
import com.bellano.bimx.hm.teamworkclient.LoginProcess;

public class ForgotPasswordAsyncTask extends AsyncTask<Void, Void, Void>
{
	private ForgotPasswordListener mListener;
	private int mModelID;
	private String mUsername;

	public ForgotPasswordAsyncTask(ForgotPasswordListener listener, String userName, int modelID)
	{
		mListener = listener;
		mModelID = modelID;
		mUsername = userName;
	}

	@Override
	protected Void doInBackground(Void... params)
	{	
		final LoginProcess loginProcess = LoginController.getInstance().createLoginProcess(mModelID);
		if (loginProcess != null)
		{
			loginProcess.setUsername(mUsername);
			loginProcess.forgotPassword();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		final LoginProcess loginProcess = LoginController.getInstance().createLoginProcess(mModelID);
		if(loginProcess == null)
		{
			// With no process, a generic forgot-password error is reported instead of a read
			// state.
			mListener.onFinishForgotPassword(LoginProcess.ForgotPwState.fsForgotPasswordError);
			return;
		}
		
		// The state is stored as an int and used as an index into ForgotPwState.values(), so the
		// enum order must match that numbering.
		final LoginProcess.ForgotPwState fpwState = LoginProcess.ForgotPwState.values()[loginProcess.getForgotPwState()];
				
		mListener.onFinishForgotPassword(fpwState);
		super.onPostExecute(result);
	}	
}
