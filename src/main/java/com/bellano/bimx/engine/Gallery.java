/*
 * Drives gallery items and their playback through static native calls that share whatever state
 * the native side keeps, since this class has none. Items are addressed by int index, with
 * getItemsNumber giving the count, and no index is range-checked before it reaches native code.
 */
package com.bellano.bimx.engine;

public class Gallery {
	
	public static native void loadItem(int item, int time, boolean animateToCameraSate, boolean snapWithoutAnimation);
	public static native void playPauseAtIndex(int item);
	public static native void pauseAtIndex(int item);
	public static native void startAtIndex(int item);
	public static native void pausePlayback();
	public static native void resumePlayback();
	public static native void stop();
	public static native void trackToPosition(int pos, float distance);
	public static native void animateCameraBackToCurrentMoviePosition(boolean animate);
	public static native void setLoopModeEnabled(boolean enable);
	public static native boolean isLoopModeEnabled();
	
	public static native int getItemsNumber();
	public static native boolean isPlaying();
	public static native boolean isRestricted();
	public static native void setRestricted(boolean value);
	
	public static native int getRecordedFrames();
	public static native int getCurrentFrame();
	public static native void setCurrentFrame(int frame);
	public static native void requestSingleFrameRendering();
	public static native boolean isRenderSingleFrameFlagSet();
	
	/**
	 * Unlike BIMxEngine.getScreenshot this also takes an item index, returning that image as an
	 * int array.
	 */
	public static native int[] getGalleryImageData(int w, int h, int index, boolean skipUiDrawHint);
	public static native boolean isVideo(int item);
	public static native boolean isFeedbackGalleryAnimating();
	
	public static native String getGalleryItemLabel(int item);
	
}
