/*
 * Stand-in for the native teamwork login behind hm/teamworkclient/LoginProcess in nativebimx (the
 * product's engine, not rebuilt): a login process belongs to the teamwork project its hypermodel
 * names (see HyperDoc) and reads as joined while the teamwork client (TeamworkClient) has a session
 * for it. Joining asks the project's server: an account of the server, its password and membership
 * of the project join; a wrong password leaves the process left and offers the password reminder
 * (the forgot-password state reads as sending); an unknown login is an authentication error, a
 * non-member or a missing project is "project not found", a server that does not answer a network
 * error. A password reminder is sent for a login the server has, else it fails. Leaving ends the
 * session.
 * State kept: none of its own (the Java object's states; the sessions are TeamworkClient's).
 */
package standin;

import com.bellano.bimx.hm.teamworkclient.LoginProcess;
import com.bellano.bimx.hm.teamworkclient.LoginState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.bellano.bimx.hm.teamworkclient.LoginProcess", isInAndroidSdk = false)
public class ShadowLoginProcess {

	@RealObject
	private LoginProcess real;

	@Implementation
	protected void initNative() {
		HyperDoc doc = HyperDoc.forModel(real.getModelID());
		if (doc != null && doc.teamworkProject != null) {
			real.setProjectID(doc.teamworkProject);
			real.setPortalServerName(doc.teamworkServer);
			TeamworkClient.Session session = TeamworkClient.session(doc.teamworkProject);
			if (session != null) {
				real.setUsername(session.me.login);
				real.setUserFullName(session.me.fullName);
				real.setLoginState(LoginState.lsJoined.ordinal());
			}
		}
		real.setForgotPwState(LoginProcess.ForgotPwState.fsForgotPasswordNone.ordinal());
	}

	@Implementation
	protected void joinSync() {
		real.setForgotPwState(LoginProcess.ForgotPwState.fsForgotPasswordNone.ordinal());
		state(LoginState.lsJoining);
		LoginState result = TeamworkClient.join(real.getModelID(), real.getProjectID(), real.getUsername(), real.getPassword());
		if (result == null) {
			real.setForgotPwState(LoginProcess.ForgotPwState.fsForgotPasswordSending.ordinal());
			result = LoginState.lsLeft;
		} else if (result == LoginState.lsJoined) {
			real.setUserFullName(TeamworkClient.session(real.getProjectID()).me.fullName);
		}
		state(result);
	}

	@Implementation
	protected void rejoinSync() {
		joinSync();
	}

	@Implementation
	protected void leaveSync() {
		state(LoginState.lsLeaving);
		TeamworkClient.leave(real.getProjectID());
		real.setUserFullName(null);
		state(LoginState.lsLeft);
	}

	@Implementation
	protected void leaveByProjectIDNative(boolean isDeleteModel) {
		leaveSync();
	}

	@Implementation
	protected void forgotPasswordSync() {
		real.setForgotPwState(LoginProcess.ForgotPwState.fsForgotPasswordSending.ordinal());
		real.setForgotPwState((TeamworkClient.remind(real.getModelID(), real.getUsername())
				? LoginProcess.ForgotPwState.fsForgotPasswordSent : LoginProcess.ForgotPwState.fsForgotPasswordError).ordinal());
	}

	private void state(LoginState state) {
		real.setLoginState(state.ordinal());
		real.notifyOnLoginStateChange();
	}
}
