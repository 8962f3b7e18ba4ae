/*
 * Draws a crosshair marker, a black circle inside a white one, on top of the image it shows.
 * updateCrosshairPos takes a position whose y counts up from the bottom and flips it to view
 * coordinates, and both setters ask for a redraw.
 */
package com.bellano.bimx.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MeasureEdgeFilterDebugViewOverlay extends AppCompatImageView {
    private PointF mPos = null;
    private boolean mIsCrosshairVisible = true;
    private Paint   mBlackPaint = new Paint();
    private Paint   mWhitePaint = null;

    public MeasureEdgeFilterDebugViewOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBlackPaint.setColor(Color.BLACK);
        mBlackPaint.setStyle(Paint.Style.STROKE);
        mBlackPaint.setStrokeWidth(1.0f);

        mWhitePaint = new Paint();
        mWhitePaint.setColor(Color.WHITE);
        mWhitePaint.setStyle(Paint.Style.STROKE);
        mWhitePaint.setStrokeWidth(1.0f);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Nothing is drawn until a position has been set, and hiding keeps the position for when
        // it is shown again.
        if (mPos != null && mIsCrosshairVisible) {
            canvas.drawCircle(mPos.x, mPos.y, 5f, mBlackPaint);
            canvas.drawCircle(mPos.x, mPos.y, 6f, mWhitePaint);
        }
    }

    public void updateCrosshairPos(final PointF pos) {
        mPos = new PointF();
        mPos.x = pos.x;
        // E.g. in a 400 px high view, a y of 100 lands 300 px from the top.
        mPos.y = this.getHeight() - pos.y;
        this.postInvalidate();
    }

    public void setCrosshairPosVisibility(final boolean flag) {
        mIsCrosshairVisible = flag;
        this.postInvalidate();
    }
}
