/*
 * Base of every queued request. It holds the target view, which the queue compares by equals to
 * drop stale requests for the same view.
 */
package com.bellano.bimx.hm.bitmap;

import android.widget.ImageView;

public abstract class BitmapRequest {

    protected ImageView mDestImage;

    /**
     * False when there is no target view, even if fView is also null.
     */
    public boolean isSameImageView(ImageView fView) {
        if (mDestImage == null) {
            return false;
        } else {
            if (mDestImage.equals(fView)) {
                return true;
            }
        }

        return false;
    }

    public ImageView getDestinationImageView() {
        return mDestImage;
    }
}
