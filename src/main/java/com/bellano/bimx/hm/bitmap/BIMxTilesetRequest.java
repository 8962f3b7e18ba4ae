/*
 * A request to show the thumbnail of a 2D publisher item's tileset in an ImageView. The worker
 * scales it, stores it with setResult and, once it is displayed, passes it to the optional
 * PostAction. Two such requests count as the same when both view and publisher item match.
 */
package com.bellano.bimx.hm.bitmap;

import android.widget.ImageView;

import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.utils.GSBitmap;

public class BIMxTilesetRequest extends BitmapRequest {
    private PublisherItem2D mPublisherItem;
    private GSBitmap mResult;
    /**
     * Called after display, and only if the destination is a ZoomRectImageView; null skips it.
     */
    private PostAction mRunnable;
    /**
     * Zero when the two-argument constructor is used.
     */
    private int mAdapterIndex;


    public BIMxTilesetRequest(PublisherItem2D fPublisherItem, ImageView destination) {
        mPublisherItem = fPublisherItem;
        mDestImage = destination;
    }

    public BIMxTilesetRequest(PublisherItem2D fPublisherItem, ImageView destination, PostAction fAction, int fIndex) {
        mPublisherItem = fPublisherItem;
        mDestImage = destination;
        mRunnable = fAction;
        mAdapterIndex = fIndex;
    }

    public PublisherItem2D getPublisherItem(){
        return mPublisherItem;
    }

    public GSBitmap getResult() {
        return mResult;
    }

    public void setResult(GSBitmap fResult) {
        mResult = fResult;
    }

    public PostAction getRunnable() {
        return mRunnable;
    }

    public int getAdapterIndex() {
        return mAdapterIndex;
    }
}
