/*
 * Holds a screenshot's width, height and pixel array, with no setters. The array is stored and
 * returned by reference, not copied.
 */
package com.bellano.bimx.utils;

/*
 * Holds the size and pixel data of a screenshot
 */
public class Screenshot {

    private int mWidth;
    private int mHeight;
    private int[] mImageData;

    public Screenshot(int width, int height, int[] imageData) {
        mWidth = width;
        mHeight = height;
        mImageData = imageData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int[] getImageData() {
        return mImageData;
    }
}
