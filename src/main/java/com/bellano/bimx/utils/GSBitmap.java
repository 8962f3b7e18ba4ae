/*
 * Pairs an Android Bitmap with a text description. The size getters return -1 whenever no bitmap
 * reference is held, for example after recycle() or setBitmap(null).
 */
package com.bellano.bimx.utils;

import android.graphics.Bitmap;

/**
 * Holds a bitmap together with a description.
 */
public class GSBitmap {
    Bitmap mBitmap;
    String mDescription;

    public GSBitmap(Bitmap bitmap, String description) {
        mBitmap = bitmap;
        mDescription = description;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void recycle() {
        // only drops the reference, the bitmap itself is not recycled
        mBitmap = null;
    }
    
    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Returns -1 instead of throwing when the bitmap is null, so callers must check for a negative
     * value before using it as a size.
     */
    public int getHeight() {
        if( mBitmap != null ) {
            return mBitmap.getHeight();
        }

        return -1;
    }

    public int getWidth() {
        if( mBitmap != null ) {
            return mBitmap.getWidth();
        }

        return -1;
    }
}
