/*
 * Stored as an ImageView tag to record which URL and bitmap the view shows, so the old bitmap can
 * be recycled on replacement.
 */
package com.bellano.bimx.hm.bitmap;

import com.bellano.bimx.utils.GSBitmap;

public class BitmapTag {
    public String mUrl;
    public GSBitmap mBitmap;
    public int mIndex;

    public BitmapTag(String fUrl, GSBitmap fBitmap, int fIndex) {
        mUrl = fUrl;
        mBitmap = fBitmap;
        mIndex = fIndex;
    }

    public int getIndex() {
        return mIndex;
    }
}
