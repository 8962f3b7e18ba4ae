package com.bellano.bimx.hm.bitmap;

import com.bellano.bimx.hm.documentnavigation.ZoomRectImageView;
import com.bellano.bimx.utils.GSBitmap;

import java.util.ArrayList;

/**
 * An action performed after the image was loaded: if the rect list is not null,
 * it is passed to the ZoomRectImageView together with the paper size.
 */
public class ZoomRectAction extends PostAction {
    /**
     * Passed as given, without copying; changes the caller makes later are visible when the action
     * runs.
     */
    private ArrayList<float[]> mRectList;
    /**
     * Paper size stays 0 until setPaperSize is called, and 0 is what gets passed on to the view
     * then.
     */
    private float mPaperWidth;
    private float mPaperHeight;

    public ZoomRectAction(ArrayList<float[]> rectList) {
        mRectList = rectList;
    }

    @Override
    public void onImageLoaded(GSBitmap bitmap, ZoomRectImageView view) {
        // Runs on the UI thread after the bitmap is set on the view.
        super.onImageLoaded(bitmap, view);
        if (mRectList != null) {
            view.setZoomRects(bitmap, mRectList, mPaperWidth, mPaperHeight);
        }
    }

    public void setPaperSize(float paperWidth, float paperHeight) {
        mPaperWidth = paperWidth;
        mPaperHeight = paperHeight;
    }

    public float getPaperHeight() {
        return mPaperHeight;
    }

    public float getPaperWidth() {
        return mPaperWidth;
    }
}
