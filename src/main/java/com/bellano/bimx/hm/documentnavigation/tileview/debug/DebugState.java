/*
 * Holds a snapshot of IR queue status for debug display: a run state that starts as STOPPED and
 * four counters that start at zero. setIRStats overwrites all four counters in one call, and each
 * getter returns the last value written.
 */
package com.bellano.bimx.hm.documentnavigation.tileview.debug;

import com.bellano.bimx.hm.documentnavigation.tileview.debug.DebugOverlayView.IR_STATE;

public class DebugState {
	private IR_STATE mIRState = IR_STATE.STOPPED;
	private int mIRQueueSize;
	private int mDownloadRequestCount;
	private int mPausedRequestCount;
	private int mRecycleRequestCount;

    /**
     * Only this setter is synchronized; the getters and setIRStats take no lock.
     */
    public synchronized void setIRQueueState(IR_STATE state) {
    	mIRState = state;
    }

    public IR_STATE getIRState() {
    	return mIRState;
    }

    public void setIRStats(int irQueueSize, int downloadRequestCount, int pausedRequestCount, int recycleRequestCount) {
    	mIRQueueSize = irQueueSize;
    	mDownloadRequestCount = downloadRequestCount;
    	mPausedRequestCount = pausedRequestCount;
    	mRecycleRequestCount = recycleRequestCount;
    }

    public int getIRQueueSize() {
    	return mIRQueueSize;
    }

    public int getDownloadRequestCount() {
    	return mDownloadRequestCount;
    }

    public int getPausedRequestCount() {
    	return mPausedRequestCount;
    }

    public int getRecycleRequestCount() {
    	return mRecycleRequestCount;
    }

}
