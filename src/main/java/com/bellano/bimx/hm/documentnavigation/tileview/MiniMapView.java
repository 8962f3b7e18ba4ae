/*
 * Shows a scaled-down preview bitmap with a translucent rectangle that marks the selection in a
 * tiling view, and lets the user drag that rectangle to move the tiling view. setPreview sizes the
 * view to the bitmap's aspect ratio. updateSelection places the rectangle from fractions of the
 * view size. Touches pass through PanGestureRecognizer, which calls onPanBegin, onPan and
 * onPanEnd. Those callbacks move newRect in minimap pixels, convert it to the tiling view's scaled
 * size and pass it to setZoomRect.
 */
package com.bellano.bimx.hm.documentnavigation.tileview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.bellano.bimx.R;
import com.bellano.bimx.gesture.PanGestureRecognizer;
import com.bellano.bimx.utils.GSBitmap;

public class MiniMapView extends View implements PanGestureRecognizer.GestureListener {
    private Paint mPaint;
    private GSBitmap mBitmap;
    private Paint mRectPaint;
    private Rect mRect;
    private PanGestureRecognizer mPanGestureRecognizer;
    /**
     * Pan deltas add up here until either sum passes 4 pixels. They are then applied to newRect
     * and reset.
     */
    private float mTransSumX, mTransSumY;
    /**
     * The selection size is captured when a pan begins and kept fixed while dragging, so clamping
     * at an edge preserves it.
     */
    private int zoomRectWidth, zoomRectHeight;
    /**
     * Set by the gesture callbacks during the current event and returned by onTouchEvent.
     */
    private boolean mTouch;
    /**
     * Holds newRect converted to the tiling view's scaled coordinates, reused on every pan step
     * instead of allocating.
     */
    float [] tmpRect = new float[4];
    float [] rectTopLeftEdge = new float[2];
    /**
     * Left, top, right and bottom of the dragged rectangle in minimap pixels.
     */
    private float [] newRect = new float[4];
    private GSTilingView mTilingView;
    
    @SuppressWarnings("unused")
    private static final String TAG = "MiniMapView";

    public MiniMapView(Context context) {
        super(context);
        init();
    }

    public MiniMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MiniMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPanGestureRecognizer = new PanGestureRecognizer();
        mPanGestureRecognizer.setListener(this);

        mPaint = new Paint();
        mRectPaint = new Paint();
        mRectPaint.setStyle(Paint.Style.FILL);
        mRectPaint.setColor(0xff41A0F8);
        // An alpha of 55 out of 255 replaces the opaque alpha from setColor, so the preview stays
        // visible under the rectangle.
        mRectPaint.setAlpha(55);
    }

    public void setPreview(GSBitmap bitmap) {
        mBitmap = bitmap;

        if (bitmap != null) {
            float newWidth = getContext().getResources().getDimension(R.dimen.minimap_width);
            // Height follows the bitmap's aspect ratio: a 200-pixel width and a 1000x500 bitmap
            // give a height of 100.
            float newHeight = newWidth * ((float)mBitmap.getHeight()/mBitmap.getWidth());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)newWidth, (int)newHeight);
            setLayoutParams(params);
        }
    }

    public void updateSelection(final float left, final float top, final float right,
            final float bottom) {
        if (mRect == null) {
            mRect = new Rect();
        }

        // Inputs are fractions of the measured size, and the casts truncate: left 0.25 on a
        // 200-pixel-wide view gives 50.
        mRect.left   = (int) (getMeasuredWidth() * left);
        mRect.top    = (int) (getMeasuredHeight() * top);
        mRect.right  = (int) (getMeasuredWidth() * right);
        mRect.bottom = (int) (getMeasuredHeight() * bottom);

        // The invalidate is posted, so the redraw request runs on the view's UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBitmap != null) {
            Matrix matrix = new Matrix();
            // Scaling uses width alone. Since setPreview gave the view the bitmap's aspect ratio,
            // the bitmap fills the view.
            float scale = (float) getMeasuredWidth() / mBitmap.getWidth();
            matrix.setScale(scale, scale);
            canvas.drawBitmap(mBitmap.getBitmap(), matrix, mPaint);
        }

        Rect rect = mRect;
        if (rect != null) {
            canvas.drawRect(rect, mRectPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cleared first, so an event that triggers no pan callback reports false.
        mTouch = false;
        mPanGestureRecognizer.onTouch(this, event, -1);

        return mTouch;
    }

    @Override
    public void onPanBegin(float x, float y) {
        mTransSumX = 0;
        mTransSumY = 0;
        // Reads mRect, so updateSelection must have run before the first pan.
        zoomRectWidth = mRect.right - mRect.left;
        zoomRectHeight = mRect.bottom - mRect.top;
        // Both branches centre the rectangle on the touch point: a width of 40 touched at x=100
        // gives 80 to 120. Only a touch outside the current rectangle moves the tiling view at
        // once.
        if (mRect.contains((int) x, (int) y)) {
            newRect[0] = (int) (x - zoomRectWidth / 2.0f);
            newRect[1] = (int) (y - zoomRectHeight / 2.0f);
            newRect[2] = (int) (x + zoomRectWidth / 2.0f);
            newRect[3] = (int) (y + zoomRectHeight / 2.0f);
        } else {
            newRect[0] = (int) (x - zoomRectWidth / 2.0f);
            newRect[1] = (int) (y - zoomRectHeight / 2.0f);
            newRect[2] = (int) (x + zoomRectWidth / 2.0f);
            newRect[3] = (int) (y + zoomRectHeight / 2.0f);
            
            float scaledWidth = mTilingView.getScaledWidth();
            float scaledHeight = mTilingView.getScaledHeight();
            
            // Each coordinate becomes a fraction of the minimap and is then scaled to the content:
            // 50 on a 200-pixel minimap with scaled width 4000 gives 1000.
            tmpRect[0] = (float)(newRect[0]) / (float)(getMeasuredWidth()) * scaledWidth;
            tmpRect[1] = (float)(newRect[1]) / (float)(getMeasuredHeight()) * scaledHeight;
            tmpRect[2] = (float)(newRect[2]) / (float)(getMeasuredWidth()) * scaledWidth;
            tmpRect[3] = (float)(newRect[3]) / (float)(getMeasuredHeight()) * scaledHeight;
            mTilingView.setZoomRect(tmpRect, mTilingView.getScale());
        }
        mTouch = true;
    }

    @Override
    public void onPan(float x, float y, float tx, float ty, float vx, float vy) {
        mTransSumX += tx;
        mTransSumY += ty;
        // The 4-pixel threshold filters out small jitter, so tiny moves add up instead of each
        // updating the tiling view.
        if (Math.abs(mTransSumX) > 4 || Math.abs(mTransSumY) > 4) {
            newRect[0] += mTransSumX;
            newRect[2] += mTransSumX;
            newRect[1] += mTransSumY;
            newRect[3] += mTransSumY;

            // Each clamp pins the rectangle to the edge it crossed and restores the saved width or
            // height on the other side.
            if (newRect[0] + mTransSumX < 0) {
                newRect[0] = 0;
                newRect[2] = zoomRectWidth;
            }
            if ((newRect[2] + mTransSumX) > getMeasuredWidth()) {
                newRect[2] = getMeasuredWidth();
                newRect[0] = getMeasuredWidth() - zoomRectWidth;
            }
            if (newRect[1] + mTransSumY < 0) {
                newRect[1] = 0;
                newRect[3] = zoomRectHeight;
            }
            if ((newRect[3] + mTransSumY) > getMeasuredHeight()) {
                newRect[3] = getMeasuredHeight();
                newRect[1] = getMeasuredHeight() - zoomRectHeight;
            }

            float scaledWidth = mTilingView.getScaledWidth();
            float scaledHeight = mTilingView.getScaledHeight();
            
            tmpRect[0] = (float)(newRect[0]) / (float)(getMeasuredWidth()) * scaledWidth;
            tmpRect[1] = (float)(newRect[1]) / (float)(getMeasuredHeight()) * scaledHeight;
            tmpRect[2] = (float)(newRect[2]) / (float)(getMeasuredWidth()) * scaledWidth;
            tmpRect[3] = (float)(newRect[3]) / (float)(getMeasuredHeight()) * scaledHeight;
            mTilingView.setZoomRect(tmpRect, mTilingView.getScale());

            // Reset after applying, so the next movement must pass the threshold again.
            mTransSumX = 0;
            mTransSumY = 0;
        }
        mTouch = true;
    }

    @Override
    public void onPanEnd(float x, float y, float tx, float ty, float vx, float vy) {
        // The event that ends the pan therefore returns false from onTouchEvent.
        mTouch = false;
    }

    /**
     * Must be set before any drag, because onPan and onPanBegin call into this view.
     */
    public void setTilingView(GSTilingView tilingView) {
        mTilingView = tilingView;
    }
    
    public GSTilingView getTilingView() {
        return mTilingView;
    }
}
