/*
 * Serializable size-and-placement record for one label. Index, width and height are fixed when the
 * frame is built, while rotation and center start unset and are filled in later through their
 * setters. These frames are the objects MeasureLabelAligner's native methods receive.
 */
package com.bellano.bimx.measure;

import java.io.Serializable;

public class MeasureLabelFrame implements Serializable {
    private int mIndex;
    private float mWidth;
    private float mHeight;
    private float mRotation;
    private float[] mCenter;

    public MeasureLabelFrame(int index, float width, float height) {
        mIndex = index;
        mWidth = width;
        mHeight = height;
    }

    public int getIndex() {
        return mIndex;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    public float[] getCenter() {
        return mCenter;
    }

    public void setCenter(float[] center) {
        mCenter = center;
    }
}
