/*
 * Runnable that asks the engine for a screenshot of a fixed size and passes it, with opaque caller
 * data, to a listener.
 */
package com.bellano.bimx.utils;

import com.bellano.bimx.engine.BIMxEngine;

public class Create3DScreenshotTask implements Runnable {

    private int                              mWidth;
    private int                              mHeight;
    private Create3DScreenshotTaskListener   mListener;
    private Object                           mUserData;

    public interface Create3DScreenshotTaskListener {
        public void on3DScreenshotReady(
            final Screenshot screenshot,
            final Object userData);
    }

    public Create3DScreenshotTask (
            final int width,
            final int height,
            final Create3DScreenshotTaskListener listener,
            final Object userData) {
        mWidth = width;
        mHeight = height;
        mListener = listener;
        mUserData = userData;
    }

    @Override
    public void run() {
        // The capture runs even when no listener is set; the result is then discarded.
        int [] screenShotARGB = BIMxEngine.getScreenshotARGBVerticalFlipped(
            mWidth,
            mHeight,
            false);

        if (mListener != null) {
            Screenshot screenshot = null;
            // A null pixel array from the engine reaches the listener as a null screenshot, so
            // listeners must handle null.
            if (screenShotARGB != null) {
                screenshot = new Screenshot(mWidth,mHeight, screenShotARGB);
            }
            mListener.on3DScreenshotReady(screenshot, mUserData);
        }
    }
}
