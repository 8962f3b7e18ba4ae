/*
 * Holds one model's teamwork login data and state on the Java side. The constructor runs
 * initNative, and join, rejoin, leave and forgot-password each pass straight to a native method.
 * State changes reach LoginController through notifyOnLoginStateChange.
 */
package com.bellano.bimx.hm.teamworkclient;

public class LoginProcess
{

	private static final String TAG = "LoginProcess";

	private String username;
	private String mUserFullName;
	private String password;
	private String projectID;
	private String portalServerName;
	private boolean reJoin;
	private int mModelID;

	LoginState loginState;
	ForgotPwState forgotPwState;

	public enum ForgotPwState
	{
		fsForgotPasswordNone,
		fsForgotPasswordSending,
		fsForgotPasswordSent,
		fsForgotPasswordError
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername( String username )
	{
		this.username = username;
	}

	public String getUserFullName()
	{
		return mUserFullName;
	}

	public void setUserFullName( String name )
	{
		mUserFullName = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public String getProjectID()
	{
		return projectID;
	}

	public void setProjectID( String projectID )
	{
		this.projectID = projectID;
	}

	public String getPortalServerName()
	{
		return portalServerName;
	}

	public void setPortalServerName( String portalServerName )
	{
		this.portalServerName = portalServerName;
	}

	/**
	 * Both enum states are exchanged as ordinals, for example 2 for fsForgotPasswordSent. An index
	 * outside the enum's range throws, and unlike the login state, forgotPwState has no default
	 * before it is read.
	 */
	public int getForgotPwState()
	{
		return forgotPwState.ordinal();
	}

	public void setForgotPwState( int forgotPwState )
	{
		this.forgotPwState = ForgotPwState.values()[forgotPwState];
	}

	/**
	 * A process whose state was never set reports lsLeft, ordinal 2, and keeps that value from
	 * then on.
	 */
	public int getLoginState()
	{
		if ( loginState == null )
		{
			loginState = LoginState.lsLeft;
		}
		return loginState.ordinal();
	}

	public void setLoginState( int loginState )
	{
		this.loginState = LoginState.values()[loginState];
	}

	public int getModelID()
	{
		return mModelID;
	}

	public LoginProcess(int modelID, LoginController loginController)
	{
		mModelID = modelID;
		initNative();
	}

	/**
	 * Hands this process's project ID to the shared controller, which updates its name caches.
	 */
	public void notifyOnLoginStateChange()
	{
		LoginController.getInstance().handleLoginStateChange( projectID );
	}

	public void finishLoginProcess()
	{

	}

	public void finishLogoutProcess()
	{

	}

	public void join()
	{
		joinSync();
	}

	public void rejoin()
	{
		rejoinSync();
	}

	public void leave()
	{
		leaveSync();
	}

	public void forgotPassword()
	{
		forgotPasswordSync();
	}

	/**
	 * After the native leave, the process is dropped from the controller's registry only if its
	 * state is still lsJoined and no forgot-password request is being sent.
	 */
	public void leaveByProjectID( boolean isDeleteModel )
	{
		leaveByProjectIDNative( isDeleteModel );
		if ( loginState == LoginState.lsJoined && forgotPwState != ForgotPwState.fsForgotPasswordSending )
		{
			LoginController.getInstance().deleteLoginProcess( projectID );
		}
	}

	native void initNative();
	private native void leaveByProjectIDNative( boolean isDeleteModel );

	native void joinSync();
	native void rejoinSync();
	native void leaveSync();
	native void forgotPasswordSync();
}
