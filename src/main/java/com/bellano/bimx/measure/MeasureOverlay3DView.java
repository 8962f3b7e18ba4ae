/*
 * Measurement overlay for the 3D viewer, which only draws the measurement labels and forwards taps
 * to the controller. Coordinates pass through unchanged in both directions, so model-space points
 * are treated as view pixels already.
 */
package com.bellano.bimx.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.ViewerActivity;

public class MeasureOverlay3DView extends MeasureOverlay {
    private static final String LOG_TAG = "MeasureOverlay3DView";

    public MeasureOverlay3DView(Context context) {
        super(context);
    }

    public MeasureOverlay3DView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureOverlay3DView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Identity mapping; a new PointF is returned so that callers never share the input object.
     */
    @Override
    public PointF modelSpacePointToScreen(PointF pointInModelSpace) {
        return new PointF(pointInModelSpace.x, pointInModelSpace.y);
    }

    @Override
    public PointF screenPointToModelSpace(PointF pointInScreenSpace) {
        return new PointF(pointInScreenSpace.x, pointInScreenSpace.y);
    }

    /**
     * Requires a ViewerActivity context and draws only while the 3D viewer is in measure mode with
     * a controller.
     */
    @Override
    protected void handleDraw(Canvas canvas) {
        Viewer3D viewer = ((ViewerActivity)getContext()).getViewer3D();
        if (!viewer.isInMeasureMode()) {
            return;
        }

        MeasureController measureController = viewer.getMeasureController();
        if (measureController == null) {
            return;
        }

        drawLabels(canvas, measureController);
    }

    /**
     * Consumes the tap only if the controller's onScreenTapped returns true.
     */
    @Override
    public boolean handleClick(float x, float y) {
        Viewer3D viewer = ((ViewerActivity)getContext()).getViewer3D();
        if (!viewer.isInMeasureMode()) {
            return false;
        }

        MeasureController measureController = viewer.getMeasureController();
        if (measureController == null) {
            return false;
        }

        return measureController.onScreenTapped(x, y);
    }
}
