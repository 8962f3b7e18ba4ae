/*
 * Draws a round plane marker button on a transparent background: a white disc, a smaller solid
 * blue disc and a thin blue ring between the two, all centered in the view.
 */
package com.bellano.bimx.hm.modelviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Affixed button to place a plane object.
 */
public class PlaneButton extends View {

    private Paint mMarkerPaint;
    private Paint mMarkerStrokePaint;
    private Paint mMarkerBlueCirclePaint;
    private boolean mFirstTimeDraw;

    /**
     * Each constructor sets a transparent background, so only the drawn circles are visible.
     */
    public PlaneButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // transparent background
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    public PlaneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // transparent background
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    public PlaneButton(Context context) {
        super(context);
        // transparent background
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super
                .onDraw(canvas);

        if (!mFirstTimeDraw) {
            // init paint
            mMarkerPaint = new Paint();
            mMarkerPaint.setStyle(Paint.Style.FILL);
            mMarkerPaint.setColor(0xffffffff);

            mMarkerBlueCirclePaint = new Paint();
            mMarkerBlueCirclePaint.setStyle(Paint.Style.FILL);
            mMarkerBlueCirclePaint.setColor(0xff459dfd);
            mMarkerBlueCirclePaint.setAntiAlias(true);

            mMarkerStrokePaint = new Paint();
            mMarkerStrokePaint.setStyle(Paint.Style.STROKE);
            mMarkerStrokePaint.setColor(0xff459dfd);
            mMarkerStrokePaint.setAntiAlias(true);
            // The ring is 1 dp thick, converted to pixels for the current screen density.
            mMarkerStrokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, getContext().getResources().getDisplayMetrics()));

            mFirstTimeDraw = false;
        }

        // The size is read on every draw, so the circles follow the current layout. Only the width
        // sets the radii, while the height only places the vertical center.
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        // With a width of 100, the white disc has radius 50, the blue disc 50*2/5 = 20 and the
        // ring 50*5/7, about 35.7. Float division keeps the fractions.
        float cx = width / 2; // center x and y, radius
        float cy = height / 2;

        // WHITE BACKGROUND
        canvas.drawCircle(cx, cy, width / 2, mMarkerPaint);

        // BLUE
        canvas.drawCircle(cx, cy, width / 2 * 2 / 5, mMarkerBlueCirclePaint);

        // BLUE STROKE
        canvas.drawCircle(cx, cy, width / 2 * 5 / 7, mMarkerStrokePaint);
    }

}
