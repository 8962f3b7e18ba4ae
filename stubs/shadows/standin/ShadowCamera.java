/*
 * Stand-in for the native side of engine/Camera in nativebimx (the product's engine, not rebuilt):
 * the engine's camera, y being up. Position and pitch/yaw/roll (degrees) are what was last set
 * (origin, looking along -z, at start); the view direction and the view matrices follow from them.
 * Loading a model puts the camera at the model's home view (HOME_POSITION, looking along -z), the
 * view homeView goes back to; fitToScreen keeps the direction and steps back FIT_DISTANCE from the
 * model's centre (the origin). Gestures turn and move it (ShadowEventHandlers): walking (fly mode
 * off) keeps the height, flying follows the pitch. The camera is animating while the engine flies
 * in from a ghost (ShadowTransitionCommon), until that fly's end is reported or a model loads.
 * State kept: position, pitch/yaw/roll, the parallel-projection, fly-mode and animating flags.
 */
package standin;

import android.opengl.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.engine.Camera", isInAndroidSdk = false)
public class ShadowCamera {

	private static float[] position = new float[3];
	private static float[] pitchYawRoll = new float[3];
	private static boolean ortho;
	private static boolean flyMode;
	private static boolean animating;

	static final float[] HOME_POSITION = { 0, 1.7f, 20 };
	static final float FIT_DISTANCE = 30;

	static synchronized void reset() {
		position = new float[3];
		pitchYawRoll = new float[3];
		ortho = false;
		flyMode = false;
		animating = false;
	}

	static synchronized void setAnimating(boolean set) {
		animating = set;
	}

	@Implementation
	protected static synchronized boolean isAnimating() {
		return animating;
	}

	/** Turns the view by the angles (degrees); the pitch stays within +-89. */
	static synchronized void turn(float yaw, float pitch) {
		pitchYawRoll[1] += yaw;
		pitchYawRoll[0] = Math.max(-89, Math.min(89, pitchYawRoll[0] + pitch));
	}

	/** Moves along the view (forward, horizontal unless flying), to the right and up (metres). */
	static synchronized void move(float forward, float right, float up) {
		double yaw = Math.toRadians(pitchYawRoll[1]);
		float[] view = flyMode ? getCameraView() : new float[] { (float) Math.sin(yaw), 0, (float) -Math.cos(yaw) };
		position[0] += forward * view[0] + right * (float) Math.cos(yaw);
		position[1] += forward * view[1] + up;
		position[2] += forward * view[2] + right * (float) Math.sin(yaw);
	}

	@Implementation
	protected static synchronized float[] getCameraPosition() {
		return position.clone();
	}

	@Implementation
	protected static synchronized void setCameraPosition(float[] pos3) {
		if (pos3 != null && pos3.length >= 3) {
			position = new float[] { pos3[0], pos3[1], pos3[2] };
		}
	}

	@Implementation
	protected static synchronized float[] getCameraPitchYawRoll() {
		return pitchYawRoll.clone();
	}

	@Implementation
	protected static synchronized void setCameraPitchYawRoll(float[] angles3) {
		if (angles3 != null && angles3.length >= 3) {
			pitchYawRoll = new float[] { angles3[0], angles3[1], angles3[2] };
		}
	}

	/** The unit view direction. */
	@Implementation
	protected static synchronized float[] getCameraView() {
		double pitch = Math.toRadians(pitchYawRoll[0]), yaw = Math.toRadians(pitchYawRoll[1]);
		return new float[] { (float) (Math.cos(pitch) * Math.sin(yaw)), (float) Math.sin(pitch),
				(float) (-Math.cos(pitch) * Math.cos(yaw)) };
	}

	/** Takes a view direction (the first 3 values); the roll stays. */
	@Implementation
	protected static synchronized void setCameraView(float[] angles6) {
		if (angles6 == null || angles6.length < 3) {
			return;
		}
		double length = Math.sqrt(angles6[0] * angles6[0] + angles6[1] * angles6[1] + angles6[2] * angles6[2]);
		if (length == 0) {
			return;
		}
		pitchYawRoll[0] = (float) Math.toDegrees(Math.asin(angles6[1] / length));
		pitchYawRoll[1] = (float) Math.toDegrees(Math.atan2(angles6[0], -angles6[2]));
	}

	@Implementation
	protected static float[] getViewMatrix() {
		return viewMatrix(true);
	}

	@Implementation
	protected static float[] getViewMatrixWithoutPitch() {
		return viewMatrix(false);
	}

	@Implementation
	protected static synchronized void homeView(boolean animate) {
		position = HOME_POSITION.clone();
		pitchYawRoll = new float[3];
	}

	@Implementation
	protected static synchronized void fitToScreen() {
		float[] view = getCameraView();
		for (int i = 0; i < 3; i++) {
			position[i] = -view[i] * FIT_DISTANCE;
		}
	}

	@Implementation
	protected static synchronized void setFlyMode(boolean set) {
		flyMode = set;
	}

	@Implementation
	protected static synchronized void setOrthoMode(boolean set) {
		ortho = set;
	}

	@Implementation
	protected static synchronized boolean isInOrthoMode() {
		return ortho;
	}

	private static synchronized float[] viewMatrix(boolean withPitch) {
		float[] saved = pitchYawRoll.clone();
		if (!withPitch) {
			pitchYawRoll[0] = 0;
		}
		float[] view = getCameraView();
		pitchYawRoll = saved;
		float[] matrix = new float[16];
		Matrix.setLookAtM(matrix, 0, position[0], position[1], position[2], position[0] + view[0],
				position[1] + view[1], position[2] + view[2], 0, 1, 0);
		return matrix;
	}
}
