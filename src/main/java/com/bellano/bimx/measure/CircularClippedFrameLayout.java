/*
 * Clips its children to a circle centred in the view with radius half the width; the path is
 * rebuilt in onSizeChanged and applied in dispatchDraw.
 */
package com.bellano.bimx.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CircularClippedFrameLayout extends FrameLayout {
    
    private Path mClipPath = null;

    public CircularClippedFrameLayout(Context context) {
        super(context);
    }

    public CircularClippedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CircularClippedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);        
        
        mClipPath = new Path();
        mClipPath.reset();
        mClipPath.addCircle(w/2f, h/2f, w/2f, Path.Direction.CW);
        mClipPath.close();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clipping must precede super.dispatchDraw so children draw inside the circle.
        canvas.clipPath(mClipPath);
        super.dispatchDraw(canvas);
    }
    
}
