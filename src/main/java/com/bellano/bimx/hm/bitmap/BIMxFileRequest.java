/*
 * A request to decode an image file, whose path is given as the URL, and optionally show it in an
 * ImageView; the worker stores the decoded bitmap with setResult.
 */
package com.bellano.bimx.hm.bitmap;

import android.widget.ImageView;

import com.bellano.bimx.utils.GSBitmap;

public class BIMxFileRequest extends BitmapRequest {
    private final String mUrl;
    private GSBitmap mResult;

    public BIMxFileRequest(String fUrl) {
        mUrl = fUrl;
    }

    public BIMxFileRequest(String bitmapUrl, ImageView img) {
        this.mUrl = bitmapUrl;
        mDestImage = img;
    }

    public String getUrl() {
        return mUrl;
    }

    public GSBitmap getResult() {
        return mResult;
    }
    public void setResult(GSBitmap fResult) {
        mResult = fResult;
    }
}
