/*
 * Joins or rejoins a server model with a username and password off the main thread, then maps the
 * resulting state onto listener calls. mIsReJoin picks rejoin over join. onPostExecute gets the
 * process again by model ID and checks the forgot-password state first, then the login state.
 */
package com.bellano.bimx.hm.messaging.tasks;

import android.os.AsyncTask;

import com.bellano.bimx.hm.messaging.LoginToServerListener;
import com.bellano.bimx.hm.teamworkclient.LoginController;
import com.bellano.bimx.hm.teamworkclient.LoginProcess;
import com.bellano.bimx.hm.teamworkclient.LoginState;

public class LoginToServerAsyncTask extends AsyncTask<Void, Void, Void>
{
	private LoginToServerListener mListener;
	private int mModelID;
	private String mUsername;
	private String mPassword;
	private boolean mIsReJoin;

	public LoginToServerAsyncTask(LoginToServerListener listener, String username, String password, int modelID, boolean isReJoin)
	{
		mListener = listener;
		mModelID = modelID;
		mUsername = username;
		mPassword = password;
		mIsReJoin = isReJoin;
	}

	@Override
	protected Void doInBackground(Void... params)
	{	
		final LoginProcess loginProcess = LoginController.getInstance().createLoginProcess(mModelID);
		if (loginProcess != null)
		{
			loginProcess.setUsername(mUsername);
			loginProcess.setPassword(mPassword);
			if(mIsReJoin)
			{
				loginProcess.rejoin();
			}
			else
			{
				loginProcess.join();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		final LoginProcess loginProcess = LoginController.getInstance().createLoginProcess(mModelID);
		if(loginProcess == null)
		{
			// No login process is reported as a network error, with forgot-password not offered.
			mListener.LoginError(LoginState.lsNetworkError, false);	
			return;
		}
		
		// A forgot-password request still being sent is reported as an error, and the login-state
		// switch below still runs, so the listener can get two calls for one attempt.
		final LoginProcess.ForgotPwState fpwState = LoginProcess.ForgotPwState.values()[loginProcess.getForgotPwState()];
		switch (fpwState)
		{
			case fsForgotPasswordSending:
			{
				mListener.LoginError(fpwState, false);
				break;
			}
			default:
				break;
		}
		
		final LoginState loginState = LoginState.values()[loginProcess.getLoginState()];

		switch (loginState)
		{
			case lsJoined:
			{
				mListener.LoginSuccess();
				break;
			}
			// Project, network and licence errors offer forgot-password; an auth error does not.
			case lsProjectNotFound:
			case lsNetworkError:
			case lsLicenseError:
			{
				mListener.LoginError(loginState, true);
				break;				
			}
			case lsAuthError:
			{
				mListener.LoginError(loginState, false);
				break;	
			}
			
			// Other login states, such as ones still in progress, give no callback.
			default:
				break;
		}
		super.onPostExecute(result);
	}	
}
