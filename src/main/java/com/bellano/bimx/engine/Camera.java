/*
 * Groups static native camera controls: getters and setters for position, pitch-yaw-roll angles,
 * view and matrices, clip distances, ortho width, and mode switches. Vectors and matrices cross
 * JNI as float arrays whose expected lengths are set by the native code; nothing here checks them,
 * so a short array is passed on unchanged.
 */
package com.bellano.bimx.engine;

public class Camera {
	
    public static native float[] getCameraPosition();
    public static native void setCameraPosition(float[] pos3);
    
    public static native float[] getCameraPitchYawRoll();
    public static native void setCameraPitchYawRoll(float[] angles3);
    
    public static native float[] getCameraView();
    public static native void setCameraView(float[] angles6);   
    
	public static native float[] getViewMatrix();
	public static native void updateViewMatrix();
	public static native float[] getViewMatrixWithoutPitch();
	public static native float getZNear();
	public static native float getZFar();
	public static native float getOrthoWidth();
	
	public static native boolean findNewOrbitOrigin();
	public static native void recalculateZRange();
	
	public static native void homeView(boolean animate);
	public static native void setZNear(float near);
	public static native void setZFar(float far);
	public static native void setOrthoWidth(float width);
	public static native boolean idDisabled();	
	
	public static native void stopAnimation();	
	public static native void setOrthoMode(boolean set);
	public static native void setFlyMode(boolean set);
	public static native boolean isInOrthoMode();
	
	public static native void directionReset();
	public static native void fitToScreen();
	public static native boolean isAnimating();
	
	/**
	 * Enabling forced matrices and supplying them are separate calls with no Java-side coupling,
	 * so nothing here ties a supplied matrix to the enable flag.
	 */
	public static native void setForcedViewProjMatrixEnabled(boolean enable);
	public static native void setForcedViewMatrix(float[] viewMatrix);
	public static native void setForcedProjMatrix(float[] projMatrix);
	public static native void setForcedEyelessViewMatrix(float[] eyelessViewMatrix);
	
}
