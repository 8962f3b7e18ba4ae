/*
 * Draws translucent filled rectangles over an image to show zoom areas on a page thumbnail.
 * setZoomRects stores the bitmap and rects, builds the paint and derives the paper's normalized
 * bounds; onDraw then draws every rect over the image through renderRect. Each rect holds left,
 * top, right and bottom as fractions of the bitmap, and renderRect maps them to view pixels to
 * match how the image is scaled and centered. Nothing is drawn until setZoomRects has supplied a
 * bitmap.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bellano.bimx.R;
import com.bellano.bimx.utils.GSBitmap;

import java.util.ArrayList;

public class ZoomRectImageView extends ImageView {

    /**
     * Paper bounds as left, top, right, bottom in a unit square, centered on the shorter side.
     */
    float normalizedPaperSize[] = new float[4];
    private Paint mPaint;
    private ArrayList<float[]> mRectList;
    private GSBitmap mBitmap;
    private float mScaleFactor;
    private boolean mWider;


    public ZoomRectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ZoomRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomRectImageView(Context context) {
        super(context);
    }

    public void setZoomRects(GSBitmap bitmap, ArrayList<float[]> zoomRects, float width, float height) {

        mRectList = zoomRects;
        mBitmap = bitmap;
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);

        // This gets you the Alpha.
        int intAlpha = 0x66;

        int color = getResources().getColor(R.color.android_default_blue);
        // Keeps the resource color's RGB and sets alpha 0x66 in the top byte; for example
        // 0xFF2196F3 becomes 0x662196F3.
        int colorWithAlpha = color & 0xffffff;
        colorWithAlpha = intAlpha << 24 | colorWithAlpha;
        mPaint.setColor(colorWithAlpha);

        // Example: width 200, height 100 gives normalized height 0.5 and bounds 0, 0.25, 1, 0.75;
        // equal sides take the else branch and give 0, 0, 1, 1.
        if (width > height) {
            float normalizedPaperHeight = height * (1f / width);

            normalizedPaperSize[0] = 0f;
            normalizedPaperSize[2] = 1f;
            normalizedPaperSize[1] = (1f - normalizedPaperHeight) / 2f + 0f;
            normalizedPaperSize[3] = normalizedPaperSize[1] + normalizedPaperHeight;

            mWider = true;
            mScaleFactor = 1f;
        } else {
            float normalizedPaperWidth = width * (1f / height);

            normalizedPaperSize[1] = 0f;
            normalizedPaperSize[3] = 1f;
            normalizedPaperSize[0] = (1f - normalizedPaperWidth) / 2f + 0f;
            normalizedPaperSize[2] = normalizedPaperSize[0] + normalizedPaperWidth;

            mWider = false;
            mScaleFactor = 1f;
        }

    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        // Drawing after super places the rects on top of the image; a null list draws only the
        // image.
        super.onDraw(canvas);
        if (mRectList != null) {
            for (int index = 0; index < mRectList.size(); index++) {
                float[] rect = mRectList.get(index);
                renderRect(canvas, rect);
            }
        }
    }

    private void renderRect(Canvas canvas, float[] rect) {
        if (mBitmap == null) {
            return;
        }
        float imageRatio = (float) (mBitmap.getWidth()) / (float) mBitmap.getHeight();
        float viewRatio = (float) getWidth() / (float) getHeight();
        // Fit by height: with CENTER_INSIDE when the view is wider than the image, otherwise when it is not
        boolean wider = (getScaleType() == ScaleType.CENTER_INSIDE) ? viewRatio > imageRatio : !(viewRatio > imageRatio);
        float x1;
        float y1;
        float x2;
        float y2;

        // Here the image is scaled to the view height and its overflowing width is split evenly on
        // both sides, so the offset is subtracted from x.
        if (wider) {
            //exmaple landscape page
            float viewHeight = getHeight();
            float viewWidth = getHeight() * ((float) mBitmap.getWidth() / (float) mBitmap.getHeight());
            float verticalOffset = (viewWidth - getWidth()) / 2;
            x1 = (rect[0] * viewWidth) - verticalOffset;
            x2 = (rect[2] * viewWidth) - verticalOffset;
            y1 = (rect[1] * viewHeight);
            y2 = (rect[3] * viewHeight);
        } else {
            //part of portrait page example
            float viewWidth = getWidth();
            // Example: view 400x300, bitmap 800x400 under CENTER_INSIDE gives height 200 and
            // offset -50, so rect 0.25, 0.5, 0.75, 1 maps to x 100 to 300, y 150 to 250.
            float viewHeight = getWidth() * ((float) mBitmap.getHeight() / (float) mBitmap.getWidth());
            float horizontalOffset = (viewHeight - getHeight()) / 2;
            x1 = rect[0] * viewWidth;
            x2 = rect[2] * viewWidth;
            y1 = rect[1] * viewHeight - horizontalOffset;
            y2 = rect[3] * viewHeight - horizontalOffset;
        }


        canvas.drawRect(x1, y1, x2, y2, mPaint);
    }

}
