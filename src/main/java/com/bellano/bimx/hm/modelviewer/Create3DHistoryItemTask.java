/*
 * Takes an engine screenshot at the given width and height when run, on whatever thread runs it,
 * and passes the pixel array to an optional listener.
 */
package com.bellano.bimx.hm.modelviewer;

import com.bellano.bimx.engine.BIMxEngine;

public class Create3DHistoryItemTask implements Runnable {

    public interface Create3DHistoryItemTaskListener {

        public void onScreenshotReady(final int[] screenshot);
    }

    private final Create3DHistoryItemTaskListener mCallback;
    private final int mWidth;
    private final int mHeight;

    private static final String BENCH_TAG = "BENCH_TAG";

    public Create3DHistoryItemTask(final int width, final int height, Create3DHistoryItemTaskListener caller){
        mWidth = width;
        mHeight = height;
        mCallback = caller;
    }

    @Override
    public void run() {
        int[] screenshot = BIMxEngine.getScreenshot(mWidth, mHeight, true);
        // With no listener, the screenshot is still taken but then dropped.
        if(mCallback != null){
            mCallback.onScreenshotReady(screenshot);
        }
    }
}
