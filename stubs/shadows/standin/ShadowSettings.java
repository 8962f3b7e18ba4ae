/*
 * Stand-in for the native side of engine/Settings in nativebimx (the product's engine, not
 * rebuilt): the engine's display settings read back as they were last set. The view cone runs from
 * 40 to 100 degrees, 60 by default; every shading mode can be shown. Parallel projection and fly
 * mode are the camera's flags (ShadowCamera).
 * State kept: zones, clip mode, shading mode, blonde mode and view cone as last set.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.engine.Settings", isInAndroidSdk = false)
public class ShadowSettings {

	private static final float MIN_VIEW_CONE = 40, MAX_VIEW_CONE = 100, DEFAULT_VIEW_CONE = 60;

	private static volatile boolean zonesEnabled;
	private static volatile boolean clipMode;
	private static volatile int shadingMode;
	private static volatile boolean blondeMode;
	private static volatile float viewCone = DEFAULT_VIEW_CONE;

	static void reset() {
		zonesEnabled = false;
		clipMode = false;
		shadingMode = 0;
		blondeMode = false;
		viewCone = DEFAULT_VIEW_CONE;
	}

	@Implementation
	protected static boolean isZonesEnabled() {
		return zonesEnabled;
	}

	@Implementation
	protected static void setZonesEnabled(boolean allowed) {
		zonesEnabled = allowed;
	}

	@Implementation
	protected static boolean isInClipMode() {
		return clipMode;
	}

	@Implementation
	protected static void setClipMode(boolean set) {
		clipMode = set;
	}

	@Implementation
	protected static boolean isRealisticRender() {
		return true;
	}

	@Implementation
	protected static boolean isInBlondeMode() {
		return blondeMode;
	}

	@Implementation
	protected static void setBlondeMode(boolean set) {
		blondeMode = set;
	}

	@Implementation
	protected static int getShadingMode(boolean model) {
		return shadingMode;
	}

	@Implementation
	protected static void setShadingMode(int mode) {
		shadingMode = mode;
	}

	@Implementation
	protected static boolean isInOrthoMode() {
		return ShadowCamera.isInOrthoMode();
	}

	@Implementation
	protected static void setOrthoMode(boolean set) {
		ShadowCamera.setOrthoMode(set);
	}

	@Implementation
	protected static void setFlyMode(boolean set) {
		ShadowCamera.setFlyMode(set);
	}

	@Implementation
	protected static float getMinCameraViewCone() {
		return MIN_VIEW_CONE;
	}

	@Implementation
	protected static float getMaxCameraViewCone() {
		return MAX_VIEW_CONE;
	}

	@Implementation
	protected static float getDefaultCameraViewCone() {
		return DEFAULT_VIEW_CONE;
	}

	@Implementation
	protected static float getCameraViewCone() {
		return viewCone;
	}

	@Implementation
	protected static void setCameraViewCone(int viewCone) {
		ShadowSettings.viewCone = Math.max(MIN_VIEW_CONE, Math.min(MAX_VIEW_CONE, viewCone));
	}
}
