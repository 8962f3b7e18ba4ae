package com.bellano.bimx.engine;

/**
 * Static JNI bindings that forward touch and joystick gestures to the native engine; each gesture
 * is sent as Begin, updates, then End.
 */
public class EventHandlers {
	//Event Handler
	public static native void handlePan(float x, float y, float dx, float dy, float velocity, float velocityAngle);
	public static native void handlePanBegin(float x, float y);
	public static native void handlePanEnd(float x, float y, float dx, float dy, float velocity, float velocityAngle);

	/**
	 * Second pan gesture with the same arguments as handlePan, kept apart so the engine can treat
	 * it in its own way.
	 */
	public static native void handlePan2(float x, float y, float dx, float dy, float velocity, float velocityAngle);	
	public static native void handlePan2Begin(float x, float y);
	public static native void handlePan2End(float x, float y, float dx, float dy, float velocity, float velocityAngle);
	
	public static native void handlePinch(float x, float y, float scale);
	public static native void handlePinchBegin(float x, float y);
	public static native void handlePinchEnd(float x, float y, float scale);
	
	/**
	 * Offsets are relative to the joystick centre; End gets the final offset.
	 */
	public static native void handleJoystick(float offx, float offy);
	public static native void handleJoystickBegin();
	public static native void handleJoystickEnd(float offx, float offy);

	/**
	 * Codes returned by handleClick; they must match the values used by the native side.
	 */
	public static final int HANDLE_CLICK_RESULT_NOT_HANDLED        = 0;
	public static final int HANDLE_CLICK_RESULT_VIEW_CHANGED       = 1;
	public static final int HANDLE_CLICK_RESULT_VIEW_NOT_CHANGED   = 2;
	// Return values:
	// 0 (HANDLE_CLICK_RESULT_NOT_HANDLED) - there is no 3D element under cursor
	// 1 (HANDLE_CLICK_RESULT_VIEW_CHANGED) - information and/or selection and/or view direction changed
	// 2 (HANDLE_CLICK_RESULT_VIEW_NOT_CHANGED) - no information and selection changed, only mouse cursor changed
	public static native int handleClick(float x, float y);	
}
