/*
 * Stand-in for the native side of engine/VRHUD in nativebimx (the product's engine, not rebuilt):
 * the VR head-up display draws nothing, and with no headset's head tracking the gaze stays the
 * home view's direction (setHomeViewMatrix), whose yaw getCameraYaw reports (degrees, as
 * ShadowCamera's).
 * State kept: the home view matrix.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.engine.VRHUD", isInAndroidSdk = false)
public class ShadowVRHUD {

	private static float[] homeViewMatrix;

	@Implementation
	protected static synchronized void setHomeViewMatrix(float[] matrix) {
		homeViewMatrix = matrix != null ? matrix.clone() : null;
	}

	/** The yaw of the view matrix's forward direction, -(m[2], m[6], m[10]). */
	@Implementation
	protected static synchronized float getCameraYaw() {
		if (homeViewMatrix == null) {
			return 0;
		}
		return (float) Math.toDegrees(Math.atan2(-homeViewMatrix[2], homeViewMatrix[10]));
	}
}
