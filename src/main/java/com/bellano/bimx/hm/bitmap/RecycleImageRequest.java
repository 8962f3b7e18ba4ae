package com.bellano.bimx.hm.bitmap;

import com.bellano.bimx.utils.GSBitmap;

/**
 * This request type specifies that the bitmap passed to its constructor is to be recycled asynchronously,
 *    instead of on the caller's thread.
 */
public class RecycleImageRequest extends BIMxFileRequest {
    private GSBitmap mBitmapToRecycle;

    public RecycleImageRequest(GSBitmap fBitmapToRecycle) {
        super("", null);
        mBitmapToRecycle = fBitmapToRecycle;
    }

    public GSBitmap getBitmapToRecycle(){
        return mBitmapToRecycle;
    }

}
