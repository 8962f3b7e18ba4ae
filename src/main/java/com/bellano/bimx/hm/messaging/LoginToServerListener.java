/*
 * Callback for a server login attempt: one success method, and two error forms carrying either a
 * login state or a forgot-password state, each with a flag saying whether forgot-password is
 * offered.
 */
package com.bellano.bimx.hm.messaging;

import com.bellano.bimx.hm.teamworkclient.LoginProcess;
import com.bellano.bimx.hm.teamworkclient.LoginState;

public interface LoginToServerListener
{
	void LoginSuccess();
	
	void LoginError(LoginState errorState, boolean isForgotPasswordEnabled);
	
	void LoginError(LoginProcess.ForgotPwState forgotPwState, boolean isForgotPasswordEnabled);
}
