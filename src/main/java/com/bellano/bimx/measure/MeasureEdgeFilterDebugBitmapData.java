/*
 * Carries one named debug image for the edge filter view: a raw int pixel buffer plus its width
 * and height, read through getters.
 */
package com.bellano.bimx.measure;

public class MeasureEdgeFilterDebugBitmapData {
    private Integer mWidth;
    private Integer mHeight;
    private String mName;
    private int[] mImageData;

    public String getName() {
        return mName;
    }

    public int[] getImageData() {
        return mImageData;
    }

    public Integer getWidth() {
        return mWidth;
    }

    public Integer getHeight() {
        return mHeight;
    }
}
