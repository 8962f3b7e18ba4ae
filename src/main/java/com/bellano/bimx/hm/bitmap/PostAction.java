/*
 * A no-op hook run after a tileset image is shown; subclasses override it.
 */
package com.bellano.bimx.hm.bitmap;

import com.bellano.bimx.hm.documentnavigation.ZoomRectImageView;
import com.bellano.bimx.utils.GSBitmap;

public class PostAction {
    public void onImageLoaded(GSBitmap bitmap, ZoomRectImageView view) {

    }
}
