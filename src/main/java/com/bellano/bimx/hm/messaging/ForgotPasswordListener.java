/*
 * Callback that receives the final forgot-password state once a request finishes.
 */
package com.bellano.bimx.hm.messaging;

import com.bellano.bimx.hm.teamworkclient.LoginProcess;

public interface ForgotPasswordListener
{
	void onFinishForgotPassword(LoginProcess.ForgotPwState forgotPwState);
}
