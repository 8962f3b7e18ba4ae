/*
 * Single shared coordinator for teamwork login. It keeps one LoginProcess per project ID, caches
 * each project's logged-in user's full name in memory and in a per-model file, and starts async
 * tasks for login, leave and forgot-password. Task and billing callbacks come back to this object,
 * which reports each outcome to the rest of the app as a broadcast Intent with a fixed action
 * string. Login state changes flow from LoginProcess.notifyOnLoginStateChange into
 * handleLoginStateChange, which updates the name cache.
 */
package com.bellano.bimx.hm.teamworkclient;

import android.content.Intent;
import android.util.Log;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.hm.messaging.ForgotPasswordListener;
import com.bellano.bimx.hm.messaging.LeaveFromServerListener;
import com.bellano.bimx.hm.messaging.LoginToServerListener;
import com.bellano.bimx.hm.messaging.tasks.ForgotPasswordAsyncTask;
import com.bellano.bimx.hm.messaging.tasks.LeaveFromServerAsyncTask;
import com.bellano.bimx.hm.messaging.tasks.LoginToServerAsyncTask;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.iab.InAppBilling;
import com.bellano.bimx.iab.InAppBillingActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;

public class LoginController implements LeaveFromServerListener, LoginToServerListener, InAppBilling.IABTeamWorkLicenseListener,
		InAppBillingActivity.IABGetPurchasesListener, ForgotPasswordListener
{
	/**
	 * Created lazily by getInstance.
	 */
	private static LoginController INSTANCE = null;
	private static final String TAG = "LoginController";

	/**
	 * Keyed by project ID, so a project has at most one process; entries are added by
	 * getProcessForModelID and removed by deleteLoginProcess.
	 */
	private HashMap<String, LoginProcess> mLoginProcesses = new HashMap<String, LoginProcess>();

	private LoginToServerAsyncTask mLoginAsyncTask;
	private LeaveFromServerAsyncTask mLeaveAsyncTask;
	private ForgotPasswordAsyncTask mForgtoPasswordTask;

	/**
	 * Filled when a process reports lsJoined with a known name, and cleared when it reports
	 * lsLeft.
	 */
	private HashMap<String, String> mLoggedInUserNames = new HashMap<String, String>();

	/**
	 * Parameters handed from loginToServer to onGetPurchasesAsyncTaskFinished; a later call
	 * overwrites them before the task is created.
	 */
	private String currentUserName;
	private String currentPassword;
	private int currentModelId;
	private boolean currentIsReJoin;

	// singleton, use getInstance()
	private LoginController()
	{
	}

	public void deleteLoginProcess( String projectID )
	{
		mLoginProcesses.remove( projectID );
	}

	public static LoginController getInstance()
	{
		if ( INSTANCE == null) INSTANCE = new LoginController();
		return INSTANCE;
	}

	/**
	 * Returns null for a model that is not a hypermodel; otherwise returns the project's
	 * registered process, registering a new one if needed.
	 */
	public LoginProcess createLoginProcess( int modelID )
	{
		if ( !ModelManager.Get().IsHyperModel( modelID ) )
		{
			Log.e( TAG, "pushLoginViewIntoNavigationController invalid modelID" );
			return null;
		}

		LoginProcess result = getProcessForModelID( modelID );
		return result;
	}

	//
	// Logged in user name store/handling methods
	//

	private String getLoggedInUserNamePath( int modelID )
	{
		// Returns <model path>/UserData/loggedInUserFullName.dat only for teamwork hypermodels,
		// creating the UserData folder on the way; null otherwise, and callers then skip all file
		// work.
		ModelManager mgr = ModelManager.Get();
		if ( mgr.IsHyperModel( modelID ) )
		{
			HyperModel hypermodel = mgr.FindHyperModel( modelID );
			if ( hypermodel != null )
			{
				if ( hypermodel.IsTeamwork() )
				{
					File userDataDir = new File( hypermodel.GetPath(), "UserData" );
					if ( !userDataDir.exists() )
					{
						userDataDir.mkdirs();
					}
					File afile = new File( userDataDir, "loggedInUserFullName.dat" );
					return afile.getPath();
				}
			}
		}
		return null;
	}

	private void storeLoggedInUserName( int modelID, String loggedInUserName )
	{
		String filePath = getLoggedInUserNamePath( modelID );
		if ( filePath == null )
			return;

		// A non-empty name overwrites the file as UTF-8. A null or empty name deletes the file,
		// and the file's absence then means "no stored user". Write errors are only logged.
		if ( loggedInUserName != null && loggedInUserName.length() > 0 )
		{
			try
			{
				FileOutputStream fos = new FileOutputStream( filePath );
				OutputStreamWriter osw = new OutputStreamWriter( fos, "UTF8" );
				osw.write( loggedInUserName );
				osw.close();
			} catch ( IOException e )
			{
				Log.e( TAG, "ERROR: LoginController::storeLoggedInUserNamePath () - cannot store logged in user name! Exception: " + e.toString() );
			}
		}
		else
		{
			File file = new File( filePath );
			if ( file.exists() )
			{
				file.delete();
			}
		}
	}

	private String getStoredLoggedInUserName( int modelID )
	{
		String filePath = getLoggedInUserNamePath( modelID );
		if ( filePath == null )
			return null;

		// Lines are joined without separators, so a file holding "Ann" and "Lee" on two lines
		// yields "AnnLee". The result is null when the file is missing or reading fails.
		File displayNameFile = new File( filePath );
		if ( !displayNameFile.exists() )
		{
			return null;
		}
		String stringFromFile = null;
		try
		{
			FileInputStream fis = new FileInputStream( filePath );
			BufferedReader r = new BufferedReader( new InputStreamReader( fis, "UTF8" ) );
			StringBuilder total = new StringBuilder();
			String line;
			while ( ( line = r.readLine() ) != null )
			{
				total.append( line );
			}
			r.close();
			stringFromFile = total.toString();
		} catch ( IOException e )
		{
			Log.e( TAG, "ERROR: LoginController::getStoredLoggedInUserName () - cannot read stored logged in user name! Exception: " + e.toString() );
		}
		return stringFromFile;
	}

	/**
	 * Tries four sources in order: the live process's full name, the in-memory cache, the stored
	 * file and the mail cache. A hit from any source except the file is written back to the file,
	 * so the file follows the newest known name. Non-teamwork models give null.
	 */
	public String loggedInUserFullNameOfModel( int modelID )
	{
		ModelManager mgr = ModelManager.Get();
		if ( !mgr.IsHyperModel( modelID ) )
			return null;

		HyperModel hypermodel = mgr.FindHyperModel( modelID );
		if ( hypermodel == null || hypermodel.IsTeamwork() == false )
			return null;

		String projectID = hypermodel.GetTeamworkProjectID();

		LoginProcess loginProcess = mLoginProcesses.get( projectID );
		if ( loginProcess != null && loginProcess.getUserFullName() != null )
		{
			storeLoggedInUserName( modelID, loginProcess.getUserFullName() );
			return loginProcess.getUserFullName();
		}

		String loggedInUserName = mLoggedInUserNames.get( projectID );
		if ( loggedInUserName != null )
		{
			storeLoggedInUserName( modelID, loggedInUserName );
			return loggedInUserName;
		}

		String fileName = getStoredLoggedInUserName( modelID );
		if ( fileName != null )
		{
			return fileName;
		}

		String loggedInUser = TWMailCache.findUserFullNameForModel( modelID );
		if ( loggedInUser != null )
		{
			storeLoggedInUserName( modelID, loggedInUser ); // store if user seems to be logged in

			return loggedInUser;
		}
		return null;
	}

	/**
	 * Only lsJoined with a known name and lsLeft change the caches; other states leave them
	 * unchanged.
	 */
	public void handleLoginStateChange( String projectID )
	{
		LoginProcess process = mLoginProcesses.get( projectID );

		if ( process != null )
		{
			if ( process.loginState == LoginState.lsJoined && process.getUserFullName() != null )
			{
				mLoggedInUserNames.put( projectID, process.getUserFullName() );

			}
			else if ( process.loginState == LoginState.lsLeft )
			{
				mLoggedInUserNames.remove( projectID );
				storeLoggedInUserName( process.getModelID(), null );
			}
		}
	}

	/**
	 * Only a model whose state is lsJoined can leave. getProcessForModelID registers a process if
	 * none exists, which happens when the mail cache alone reports the project as joined.
	 */
	public void leaveProjectRepresentedWithModel( int modelID )
	{
		if ( loginStateOfModel( modelID ) != LoginState.lsJoined )
		{
			Log.e( TAG, "ERROR: Try to logout from a not joined model!" );
			return;
		}

		LoginProcess process = getProcessForModelID( modelID );
		process.leave();
	}

	// returns the registered process of the model's project, registering a new one if there is none
	LoginProcess getProcessForModelID( int modelID )
	{
		// A new process is built on each call because the project ID is read from it only after
		// construction. If that project already has a registered process, the new one is dropped
		// and the existing one, with its state, is returned.
		LoginProcess process = new LoginProcess ( modelID, this );
		String projectID = process.getProjectID();
		LoginProcess result = mLoginProcesses.get( projectID );
		if ( result != null )
		{
			return result;
		}

		mLoginProcesses.put( process.getProjectID(), process );
		return process;
	}

	/**
	 * The project comes from the mail cache. A registered process's own state wins, then the mail
	 * cache's joined flag, and lsLeft covers all other cases. The field is read directly rather
	 * than through getLoginState, so a process whose state was never set yields null here.
	 */
	public LoginState loginStateOfModel( int modelID )
	{
		String projectID = TWMailCache.getProjectIDForModel( modelID );
		if ( projectID != null )
		{
			LoginProcess process = mLoginProcesses.get( projectID );
			if ( process != null )
				return process.loginState;
			else if ( TWMailCache.IsJoined( projectID ) )
				return LoginState.lsJoined;
			else // not exist
				return LoginState.lsLeft;
		}
		else
			return LoginState.lsLeft;
	}

	/**
	 * Stores the parameters, then starts the login task at once by calling the purchases-finished
	 * callback with no project ID.
	 */
	public void loginToServer( String userName, String password, int modelID,  boolean isReJoin)
	{
		currentUserName = userName;
		currentPassword = password;
		currentModelId = modelID;
		currentIsReJoin = isReJoin;
		onGetPurchasesAsyncTaskFinished( null, true );
	}
	/**
	 * The result arrives in onLeaveFromServerSuccess or onLeaveFromServerError.
	 */
	public void LeaveFromServer( int modelID, boolean isDeleteModel )
	{
		mLeaveAsyncTask = new LeaveFromServerAsyncTask( this, modelID, isDeleteModel );
		mLeaveAsyncTask.execute();
	}
	/**
	 * Receivers read the extras "Delete" and "ModelId".
	 */
	@Override
	public void onLeaveFromServerSuccess(boolean isDeleteModel, int modelID)
	{
		Intent intent = new Intent( "ACTION_LOGINCONTROLLER_LEAVE_SUCCESS" );
		intent.putExtra( "Delete", isDeleteModel );
		intent.putExtra( "ModelId", modelID );
		BaseApplication.getInstance().sendBroadcast( intent );
	}

	@Override
	public void onLeaveFromServerError(boolean isDeleteModel, int modelID)
	{
		// This action carries only the extra "modelId", spelled as written here.
		Intent intent = new Intent( "ACTION_LOGINCONTROLLER_LEAVE_ERROR" );
		intent.putExtra( "modelId", modelID );
		BaseApplication.getInstance().sendBroadcast( intent );
	}

	@Override
	public void LoginSuccess()
	{
		Intent intent = new Intent( "ACTION_LOGINCONTROLLER_LOGIN_SUCCESS" );
		BaseApplication.getInstance().sendBroadcast( intent );
	}

	/**
	 * The two LoginError overloads differ only by action string; each enum state travels as a
	 * Serializable extra.
	 */
	@Override
	public void LoginError(LoginState state, boolean closeWindow)
	{
		Intent intent = new Intent( "ACTION_LOGINCONTROLLER_LOGIN_ERROR" );
		intent.putExtra( "close", closeWindow );
		intent.putExtra( "state", state );
		BaseApplication.getInstance().sendBroadcast( intent );
	}

	@Override
	public void LoginError(LoginProcess.ForgotPwState state, boolean closeWindow)
	{
		Intent intent = new Intent( "ACTION_LOGINCONTROLLER_LOGIN_ERROR_PWD" );
		intent.putExtra( "close", closeWindow );
		intent.putExtra( "state", state );
		BaseApplication.getInstance().sendBroadcast( intent );
	}

	/**
	 * Both parameters are ignored; the task is built from the values saved by loginToServer.
	 */
	@Override
	public void onGetPurchasesAsyncTaskFinished(String projectId, boolean showDialogOnPurchaseError)
	{
		mLoginAsyncTask = new LoginToServerAsyncTask(this, currentUserName, currentPassword, currentModelId, currentIsReJoin);
		mLoginAsyncTask.execute();
	}

	/**
	 * The error code is not passed on; receivers get only the action.
	 */
	@Override
	public void onIabError( int code )
	{
		Intent intent = new Intent( "ACTION_LOGINCONTROLLER_IABTEAMWORK_ALERT" );
		BaseApplication.getInstance().sendBroadcast( intent );
	}

	@Override
	public void teamworkLicenseCheckFailed()
	{
	}

	@Override
	public void teamworkLicensePurchased(boolean purchased)
	{

	}
	/**
	 * The outcome comes back through onFinishForgotPassword, which broadcasts it.
	 */
	public void forgotPassword(int modelID, String loginName)
	{
		mForgtoPasswordTask = new ForgotPasswordAsyncTask(this, loginName, modelID);
		mForgtoPasswordTask.execute();
	}
	@Override
	public void onFinishForgotPassword(LoginProcess.ForgotPwState state)
	{
		Intent intent = new Intent( "ACTION_LOGINCONTROLLER_FORGOTPASSWORD_FINISH" );
		intent.putExtra( "state", state );
		BaseApplication.getInstance().sendBroadcast( intent );
	}

}
