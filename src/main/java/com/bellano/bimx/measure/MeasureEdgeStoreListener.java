package com.bellano.bimx.measure;

/**
 * Callbacks for MeasureEdgeStore; onSuccess follows a finished load that succeeded, onError one
 * that failed.
 */
public interface MeasureEdgeStoreListener {

    public void onSuccess();

    public void onProgressChange(float percentage);

    public void onError();
}
