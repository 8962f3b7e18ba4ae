package com.bellano.bimx.measure;

/**
 * Callbacks for MeasureEdgeStore; onSuccess follows every finished load.
 */
public interface MeasureEdgeStoreListener {

    public void onSuccess();

    public void onProgressChange(float percentage);

    public void onError();
}
