/*
 * Stand-in for the native side of engine/EventHandlers in nativebimx (the product's engine, not
 * rebuilt): the touch and joystick gestures move the engine's camera (ShadowCamera). A one-finger
 * pan turns the view (DEGREES_PER_PIXEL), a pinch moves along the view (PINCH_METRES per unit of
 * scale), a two-finger pan moves sideways and up (METRES_PER_PIXEL), and each joystick event walks
 * (or flies) forward by its vertical offset and turns by its horizontal one. A tap picks the element
 * under it (Selection.click).
 * State kept: the pinch scale last reported.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.engine.EventHandlers", isInAndroidSdk = false)
public class ShadowEventHandlers {

	static final float DEGREES_PER_PIXEL = 0.25f;
	static final float METRES_PER_PIXEL = 0.02f;
	static final float PINCH_METRES = 10;
	static final float JOYSTICK_METRES = 0.5f;
	static final float JOYSTICK_DEGREES = 5;

	private static float pinchScale = 1;

	@Implementation
	protected static int handleClick(float x, float y) {
		return Selection.click(x, y);
	}

	@Implementation
	protected static void handlePan(float x, float y, float dx, float dy, float velocity, float velocityAngle) {
		ShadowCamera.turn(dx * DEGREES_PER_PIXEL, -dy * DEGREES_PER_PIXEL);
	}

	@Implementation
	protected static synchronized void handlePinchBegin(float x, float y) {
		pinchScale = 1;
	}

	@Implementation
	protected static synchronized void handlePinch(float x, float y, float scale) {
		ShadowCamera.move((scale - pinchScale) * PINCH_METRES, 0, 0);
		pinchScale = scale;
	}

	@Implementation
	protected static void handlePan2(float x, float y, float dx, float dy, float velocity, float velocityAngle) {
		ShadowCamera.move(0, -dx * METRES_PER_PIXEL, dy * METRES_PER_PIXEL);
	}

	@Implementation
	protected static void handleJoystick(float offx, float offy) {
		ShadowCamera.turn(-offx * JOYSTICK_DEGREES, 0);
		ShadowCamera.move(offy * JOYSTICK_METRES, 0, 0);
	}
}
