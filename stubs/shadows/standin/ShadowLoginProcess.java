/*
 * Stand-in for the native teamwork login behind hm/teamworkclient/LoginProcess in nativebimx (the
 * product's engine, not rebuilt): a login process belongs to the teamwork project its hypermodel
 * names (see HyperDoc). The stand-in reaches no teamwork server (see ShadowTWMailCache), so joining
 * goes from joining to a network error, a password reminder cannot be sent, and leaving ends left.
 * State kept: none of its own (the Java object's project, login and password-reminder states).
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
		}
		real.setForgotPwState(LoginProcess.ForgotPwState.fsForgotPasswordNone.ordinal());
	}

	@Implementation
	protected void joinSync() {
		state(LoginState.lsJoining);
		state(LoginState.lsNetworkError);
	}

	@Implementation
	protected void rejoinSync() {
		joinSync();
	}

	@Implementation
	protected void leaveSync() {
		state(LoginState.lsLeaving);
		state(LoginState.lsLeft);
	}

	@Implementation
	protected void leaveByProjectIDNative(boolean isDeleteModel) {
		leaveSync();
	}

	@Implementation
	protected void forgotPasswordSync() {
		real.setForgotPwState(LoginProcess.ForgotPwState.fsForgotPasswordSending.ordinal());
		real.setForgotPwState(LoginProcess.ForgotPwState.fsForgotPasswordError.ordinal());
	}

	private void state(LoginState state) {
		real.setLoginState(state.ordinal());
		real.notifyOnLoginStateChange();
	}
}
