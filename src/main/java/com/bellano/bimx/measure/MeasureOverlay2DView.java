/*
 * Draws the measurement overlay for a 2D tiled page: the polygon fill, the solid and dashed
 * borders, the angle arcs, the point and edge-centre markers, and the labels. Measured points come
 * from the controller's delegate in model coordinates. They are mapped to view pixels through two
 * scale stages, which setDatasourceSize, setDatasourceResolutions and the setRenderRect overrides
 * keep up to date. handleDraw draws nothing until the host activity's 2D viewer is in measure
 * mode, a controller exists, this page is the pager's current item and a visible rect has been
 * set. In glass (magnifier) mode the sizes are enlarged and the labels are left out.
 */
package com.bellano.bimx.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.bellano.bimx.Viewer2D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;

import java.util.ArrayList;

public final class MeasureOverlay2DView extends MeasureOverlay {
    private static final String LOG_TAG = "MeasureOverlay2DView";
    private GSTilingView mTilingView;
    /**
     * True when the tiling view is in MEASURE_GLASS mode; it is read only in setTilingView, so a
     * later change of the tiling view's mode is not seen here.
     */
    private boolean mIsGlassView;
    private float mCurrentScale;
    /**
     * Paints are built on the first draw that gets past the early returns, so their stroke widths
     * and dash lengths keep the glass scale that was in effect at that moment.
     */
    private boolean mFirstTimeDraw = true;
    private int mDatasourceWidth, mDatasourceHeight;
    private int mDatasourceResolutions;

    private Paint mFillPaint, mBorderPaint, mArcPaint, mMovingBorderPaint, mMovingArcPaint,
        mPointMarkerPaint, mSelectedMarkerPaint, mMovingPointPaint;
    private Path mFillPath = new Path();
    private Path mBorderPath = new Path();
    private Path mMovingBorderPath = new Path();

    /**
     * Reused on each draw and refilled with the screen positions of the delegate's points, so the
     * list index matches the delegate's point index.
     */
    private ArrayList<PointF> mPoints = new ArrayList<PointF>();
    /**
     * Equals 1 / 2^(resolutions - 1), and 1.0 when there is at most one resolution level.
     */
    private float mPointPosScale;
    /**
     * Mult1 maps model coordinates to fractions of the datasource size; Mult2 maps those
     * fractions, measured from the visible rect's left/top, to view pixels.
     */
    private float mPointScaleMult1X, mPointScaleMult1Y, mPointScaleMult2X, mPointScaleMult2Y;

    private RectF mLabelRect = new RectF();

    public MeasureOverlay2DView(Context context) {
        super(context);
    }

    public MeasureOverlay2DView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureOverlay2DView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GSTilingView getTilingView() {
        return mTilingView;
    }

    /**
     * Caches whether this overlay is the magnifier glass; setTilingView has to be called before
     * the first draw, because handleDraw reads mTilingView unconditionally.
     */
    public void setTilingView(GSTilingView tilingView) {
        mTilingView = tilingView;
        mIsGlassView = tilingView.getMode() == GSTilingView.Mode.MEASURE_GLASS;
    }

    public float getCurrentScale() {
        return mCurrentScale;
    }

    public void setCurrentScale(float currentScale) {
        mCurrentScale = currentScale;
    }

    public void setDatasourceSize(int width, int height) {
        mDatasourceWidth = width;
        mDatasourceHeight = height;
        updatePointScaleFactors();
    }

    public int getDatasourceResolutions() {
        return mDatasourceResolutions;
    }

    /**
     * The loop halves the scale once per level above the first, so 3 resolutions give 1 / 2 / 2 =
     * 0.25.
     */
    public void setDatasourceResolutions(int datasourceResolutions) {
        mDatasourceResolutions = datasourceResolutions;
        float pointPosScale = 1.0f;
        for (int i = 0; i < mDatasourceResolutions - 1; ++i) {
            pointPosScale /= 2.0f;
        }
        mPointPosScale = pointPosScale;
        updatePointScaleFactors();
    }

    /**
     * Recomputes both scale stages from the datasource size, the resolution scale, the measured
     * view size and mVisibleRect, which is treated as {left, top, right, bottom} in datasource
     * fractions.
     */
    private void updatePointScaleFactors() {
        mPointScaleMult1X = mPointPosScale / mDatasourceWidth;
        mPointScaleMult1Y = mPointPosScale / mDatasourceHeight;
        // Without a visible rect, only the first stage is updated and the Mult2 values keep their
        // previous ones.
        if (mVisibleRect == null) {
            return;
        }
        float visibleWidth = mVisibleRect[2] - mVisibleRect[0];
        float visibleHeight = mVisibleRect[3] - mVisibleRect[1];
        mPointScaleMult2X = getMeasuredWidth() / visibleWidth;
        mPointScaleMult2Y = getMeasuredHeight() / visibleHeight;
    }

    /**
     * Example: with a scale of 0.25, a datasource width of 1000, a visible rect from 0.25 to 0.75
     * and a view 800 px wide, model x = 2000 gives 0.5, then (0.5 - 0.25) * 1600 = 400 px.
     */
    @Override
    public PointF modelSpacePointToScreen(PointF pointInModelSpace) {
        if (mVisibleRect == null) {
            return new PointF();
        }
        return new PointF(
                (pointInModelSpace.x * mPointScaleMult1X - mVisibleRect[0]) * mPointScaleMult2X,
                (pointInModelSpace.y * mPointScaleMult1Y - mVisibleRect[1]) * mPointScaleMult2Y);
    }

    /**
     * The exact inverse of modelSpacePointToScreen: it undoes the pixel scale, adds the visible
     * origin back, then divides by the datasource multiplier. Like the forward mapping, it returns
     * (0,0) when no visible rect is set.
     */
    @Override
    public PointF screenPointToModelSpace(PointF pointInScreenSpace) {
        if (mVisibleRect == null) {
            return new PointF();
        }
        return new PointF(
                (pointInScreenSpace.x / mPointScaleMult2X + mVisibleRect[0]) / mPointScaleMult1X,
                (pointInScreenSpace.y / mPointScaleMult2Y + mVisibleRect[1]) / mPointScaleMult1Y);
    }

    /**
     * Both setRenderRect overrides rerun the scale update after the base class has stored the new
     * rect, so the mappings follow every pan and zoom.
     */
    @Override
    public void setRenderRect(float[] renderRect) {
        super.setRenderRect(renderRect);
        updatePointScaleFactors();
    }

    @Override
    public void setRenderRect(float[] renderRect, float[] clipRectInTextureCoord) {
        super.setRenderRect(renderRect, clipRectInTextureCoord);
        updatePointScaleFactors();
    }

    /**
     * The context must be a ViewerActivity, because of the cast. Layers are drawn in order: fill,
     * solid border, arcs, dashed moving border, point markers, edge centres, moving sight or
     * placeholder marker, then labels.
     */
    @Override
    protected void handleDraw(Canvas canvas) {
        Viewer2D viewer = ((ViewerActivity)getContext()).getViewer2D();
        if (!viewer.isInMeasureMode()) {
            return;
        }

        MeasureController measureController = viewer.getMeasureController();
        if (measureController == null) {
            return;
        }

        // Each pager page has its own overlay, and only the one on the page currently shown draws.
        if (mTilingView.getPosition() != mTilingView.getPager().getCurrentItem()) {
            return;
        }

        if (mVisibleRect == null) {
            return;
        }

        // In glass mode, strokes, dashes, arc radius and marker radii are multiplied by the
        // magnification ratio; the moving-point sight and the placeholder dot are not scaled.
        final float sizeScale = mIsGlassView ? MeasureConfig.GLASS_MAGNIFICATION_RATIO : 1.0f;
        if (mFirstTimeDraw) {
            mFillPaint = new Paint();
            mFillPaint.setStyle(Paint.Style.FILL);
            mFillPaint.setColor(MeasureConfig.MEASURE_FILL_COLOR);
            mFillPaint.setAntiAlias(true);

            mBorderPaint = new Paint();
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(MeasureConfig.BORDER_LINE_WIDTH * sizeScale);
            mBorderPaint.setColor(MeasureConfig.MEASURE_COLOR);
            mBorderPaint.setAntiAlias(true);

            mArcPaint = new Paint();
            mArcPaint.setStyle(Paint.Style.STROKE);
            mArcPaint.setStrokeWidth(MeasureConfig.ARC_LINE_WIDTH * sizeScale);
            mArcPaint.setColor(MeasureConfig.MEASURE_COLOR);
            mArcPaint.setAntiAlias(true);

            mMovingArcPaint = new Paint();
            mMovingArcPaint.setStyle(Paint.Style.STROKE);
            mMovingArcPaint.setStrokeWidth(MeasureConfig.MOVING_ARC_LINE_WIDTH * sizeScale);
            mMovingArcPaint.setColor(MeasureConfig.MEASURE_COLOR);
            mMovingArcPaint.setPathEffect(new DashPathEffect(new float[] {7.0f * sizeScale, 7.0f * sizeScale}, 0.0f));
            mMovingArcPaint.setAntiAlias(true);

            mMovingBorderPaint = new Paint();
            mMovingBorderPaint.setStyle(Paint.Style.STROKE);
            mMovingBorderPaint.setStrokeWidth(MeasureConfig.MOVING_BORDER_LINE_WIDTH * sizeScale);
            mMovingBorderPaint.setColor(MeasureConfig.MEASURE_COLOR);
            mMovingBorderPaint.setPathEffect(new DashPathEffect(new float[] {15.0f * sizeScale, 15.0f * sizeScale}, 0.0f));
            mMovingBorderPaint.setAntiAlias(true);

            mMovingPointPaint = new Paint();
            mMovingPointPaint.setStyle(Paint.Style.STROKE);
            mMovingPointPaint.setStrokeWidth(MeasureConfig.MOVING_POINT_MARKER_LINE_WIDTH);
            mMovingPointPaint.setColor(MeasureConfig.MEASURE_MOVING_COLOR);
            mMovingPointPaint.setAntiAlias(true);

            mPointMarkerPaint = new Paint();
            mPointMarkerPaint.setStyle(Paint.Style.FILL);
            mPointMarkerPaint.setColor(MeasureConfig.MEASURE_POINT_COLOR);
            mPointMarkerPaint.setAntiAlias(true);

            mSelectedMarkerPaint = new Paint();
            mSelectedMarkerPaint.setStyle(Paint.Style.FILL);
            mSelectedMarkerPaint.setColor(MeasureConfig.MEASURE_SELECTED_COLOR);
            mSelectedMarkerPaint.setAntiAlias(true);

            mFirstTimeDraw = false;
        }

        float[] reportingRect = mClipRect != null ? mClipRect : mVisibleRect;

        MeasureControllerDelegate delegate = measureController.getDelegate();
        int pointCount = delegate.getNumberOfPoints();

        // Each delegate point is converted in place, so the PointF returned by the delegate is the
        // one that is stored.
        mPoints.clear();
        for (int i = 0; i < pointCount; ++i) {
            PointF p = delegate.modelHostViewCoordsOfPointAt(i);
            p.set(modelSpacePointToScreen(p));
            mPoints.add(p);
        }
        // Always computed, but used only when the selection type is one of the append
        // placeholders.
        PointF movingPointPos = modelSpacePointToScreen(measureController.getAppendPlaceholderPosition());

        // Fill
        if (!delegate.isSelfIntersecting() && pointCount >= 3) {
            mFillPath.reset();
            for (int i = 0; i < pointCount; ++i) {
                PointF point = mPoints.get(i);
                if (i == 0) {
                    mFillPath.moveTo(point.x, point.y);
                } else {
                    mFillPath.lineTo(point.x, point.y);
                }
            }
            // The fill path closes back to the first point, although the border drawn below is
            // left open.
            PointF firstPoint = mPoints.get(0);
            mFillPath.lineTo(firstPoint.x, firstPoint.y);
            canvas.drawPath(mFillPath, mFillPaint);
        }

        // Draw border
        mBorderPath.reset();
        // Reset at every moving point, so the border breaks around it and the dashed moving-border
        // path draws those edges instead.
        boolean segmentOpen = false;
        // Example with points 0 to 3 where point 2 is moving: 0 starts a segment (1 is not
        // moving), 1 extends it, 2 breaks it, and 3 starts nothing because no next point exists.
        // Only edge 0-1 is drawn.
        for (int i = 0; i < pointCount; ++i) {
            PointF point = mPoints.get(i);
            if (delegate.isPointMovingAt(i)) {
                segmentOpen = false;
                continue;
            }

            if (segmentOpen == true) {
                mBorderPath.lineTo(point.x, point.y); 
            } else if (i + 1 < pointCount && !delegate.isPointMovingAt(i + 1)) {
                mBorderPath.moveTo(point.x, point.y);
                segmentOpen = true;
            }
        }
        // No closing edge from the last point back to the first is added, so the border is an open
        // polyline.
        canvas.drawPath(mBorderPath, mBorderPaint);

        // Draw arcs
        if (pointCount >= 3) {
            // Only interior vertices get an arc, because the first and last points lack one of the
            // two neighbours.
            for (int i = 1; i < pointCount - 1; ++i) {
                boolean isMovingArc = delegate.isPointMovingAt(i - 1) ||
                                      delegate.isPointMovingAt(i) ||
                                      delegate.isPointMovingAt(i + 1);
                PointF vertexPoint = mPoints.get(i);
                PointF pointA = mPoints.get(i - 1);
                PointF pointB = mPoints.get(i + 1);
                // atan2 gives angles in (-180, 180], measured in screen axes (y down). That
                // matches the angle convention of Canvas.drawArc, so the results can be passed
                // straight through.
                float degA = (float)Math.toDegrees(Math.atan2(pointA.y - vertexPoint.y, pointA.x - vertexPoint.x));
                float degB = (float)Math.toDegrees(Math.atan2(pointB.y - vertexPoint.y, pointB.x - vertexPoint.x));
                float startDeg = Math.max(degA, degB);
                float endDeg = Math.min(degA, degB);
                float sweepDeg = startDeg - endDeg;
                boolean reverse = false;
                // This keeps the drawn arc on the inner angle (at most 180°). Example: with degA =
                // 170 and degB = -170 the difference is 340, so the arc starts at 170 and sweeps
                // 20, ending at 190 ≡ -170.
                if (sweepDeg >= 180.0f) {
                    sweepDeg = 360.0f - (startDeg - endDeg);
                    reverse = true;
                }

                float arcRadius = MeasureConfig.MEASURE_POLYGON_ANGLE_ARC_RADIUS * sizeScale;
                RectF arcRect = new RectF();
                arcRect.set(vertexPoint.x - arcRadius, vertexPoint.y - arcRadius,
                            vertexPoint.x + arcRadius, vertexPoint.y + arcRadius);

                if (reverse) {
                    canvas.drawArc(arcRect, startDeg, sweepDeg, false, isMovingArc ? mMovingArcPaint : mArcPaint);
                } else {
                    canvas.drawArc(arcRect, endDeg, sweepDeg, false, isMovingArc ? mMovingArcPaint : mArcPaint);
                }
            }
        }

        // Draw moving border
        int movingPointIndex = -1;
        // Only the first moving point is used; the dashed edges and the glass sight assume a
        // single moving point.
        boolean anyMoving = false;
        for (int i = 0; i < pointCount; ++i) {
            if (delegate.isPointMovingAt(i)) {
                anyMoving = true;
                movingPointIndex = i;
                break;
            }
        }
        // The placeholder line needs at least one point to anchor it.
        MeasureSelectionType selectionType = delegate.getSelectionType();
        boolean drawAppendPlaceholder = pointCount > 0 &&
                (selectionType == MeasureSelectionType.AppendPlaceholderFront ||
                selectionType == MeasureSelectionType.AppendPlaceholderBack);
        mMovingBorderPath.reset();
        if (anyMoving) {
            // Both dashed edges stop this many pixels short of the moving point, leaving a gap
            // around it; edges of 16 px or less are not drawn at all.
            final float movingBorderLineLen = 16.0f;
            if (movingPointIndex > 0) {
                PointF prevPoint = mPoints.get(movingPointIndex - 1);
                PointF thisPoint = mPoints.get(movingPointIndex);
                float dist = (float)Math.sqrt(
                        (thisPoint.x - prevPoint.x) * (thisPoint.x - prevPoint.x) +
                        (thisPoint.y - prevPoint.y) * (thisPoint.y - prevPoint.y));
                // Example: prev (0,0), moving (100,0): dist = 100, so the end point is 100 - 100 *
                // 0.01 * 16 = 84, and the dash runs from 0 to 84.
                if (dist > movingBorderLineLen) {
                    float d = 1.0f / dist;
                    PointF movingPoint = new PointF(
                            thisPoint.x - (thisPoint.x - prevPoint.x) * d * movingBorderLineLen,
                            thisPoint.y - (thisPoint.y - prevPoint.y) * d * movingBorderLineLen);
                    mMovingBorderPath.moveTo(prevPoint.x, prevPoint.y);
                    mMovingBorderPath.lineTo(movingPoint.x, movingPoint.y);
                }
            }
            // Mirror of the previous case: the dash runs from the next point to 16 px short of the
            // moving point, and it is skipped when the moving point is the last one.
            if (pointCount > 0 && movingPointIndex < pointCount - 1) {
                PointF thisPoint = mPoints.get(movingPointIndex);
                PointF nextPoint = mPoints.get(movingPointIndex + 1);
                float dist = (float)Math.sqrt(
                        (nextPoint.x - thisPoint.x) * (nextPoint.x - thisPoint.x) +
                        (nextPoint.y - thisPoint.y) * (nextPoint.y - thisPoint.y));
                if (dist > movingBorderLineLen) {
                    float d = 1.0f / dist;
                    PointF movingPoint = new PointF(
                            thisPoint.x + (nextPoint.x - thisPoint.x) * d * movingBorderLineLen,
                            thisPoint.y + (nextPoint.y - thisPoint.y) * d * movingBorderLineLen);
                    mMovingBorderPath.moveTo(nextPoint.x, nextPoint.y);
                    mMovingBorderPath.lineTo(movingPoint.x, movingPoint.y);
                }
            }
        }
        // Dashed preview edge from the first point (front) or the last point (back) to the append
        // placeholder.
        if (drawAppendPlaceholder) {
            PointF linePoint = mPoints.get(selectionType == MeasureSelectionType.AppendPlaceholderFront ?
                    0 : pointCount - 1);
            mMovingBorderPath.moveTo(linePoint.x, linePoint.y);
            mMovingBorderPath.lineTo(movingPointPos.x, movingPointPos.y);
        }
        canvas.drawPath(mMovingBorderPath, mMovingBorderPaint);

        // Applies to point markers or to edge centres, depending on the selection type.
        int selectedIndex = delegate.getSelectionIndex();

        // Draw points
        for (int i = 0; i < pointCount; ++i) {
            // The moving point gets no marker; glass mode draws the sight there instead.
            if (delegate.isPointMovingAt(i)) {
                continue;
            }
            PointF point = mPoints.get(i);
            if (selectionType == MeasureSelectionType.Point && selectedIndex == i) {
                canvas.drawCircle(point.x, point.y, MeasureConfig.POINT_MARKER_RADIUS * sizeScale, mSelectedMarkerPaint);
            } else {
                canvas.drawCircle(point.x, point.y, MeasureConfig.POINT_MARKER_RADIUS * sizeScale, mPointMarkerPaint);
            }
        }

        // Draw edge centers
        for (int i = 0; i < pointCount - 1; ++i) {
            // Only open-polyline edges i→i+1 are checked, and an edge is skipped when either end
            // is moving. Its centre comes from the delegate in model space and is mapped like the
            // points.
            if (delegate.isPointMovingAt(i) || delegate.isPointMovingAt(i + 1)) {
                continue;
            }
            PointF point = delegate.modelHostViewCoordsOfEdgeCenterAt(i);
            point.set(modelSpacePointToScreen(point));
            if (selectionType == MeasureSelectionType.EdgeCenter && selectedIndex == i) {
                canvas.drawCircle(point.x, point.y, MeasureConfig.EDGE_CENTER_MARKER_RADIUS * sizeScale, mSelectedMarkerPaint);
            } else {
                canvas.drawCircle(point.x, point.y, MeasureConfig.EDGE_CENTER_MARKER_RADIUS * sizeScale, mPointMarkerPaint);
            }
        }
        // The glass shows a ring and a 1 px dot at the moving point, with an unscaled radius, as
        // the sight.
        if (mIsGlassView) {
            if (anyMoving) {
                // Draw moving point sight
                PointF point = mPoints.get(movingPointIndex);
                canvas.drawCircle(point.x, point.y, MeasureConfig.MOVING_POINT_MARKER_RADIUS, mMovingPointPaint);
                canvas.drawCircle(point.x, point.y, 1.0f, mMovingPointPaint);
            }
        } else {
            if (selectionType == MeasureSelectionType.AppendPlaceholderFront ||
                selectionType == MeasureSelectionType.AppendPlaceholderBack) {
                // Unlike the dashed line, this marker does not require any existing points.
                canvas.drawCircle(movingPointPos.x, movingPointPos.y, 6.0f, mSelectedMarkerPaint);
            }
        }

        // Labels are drawn only in the full view, not inside the magnifier.
        if (!mIsGlassView) {
            drawLabels(canvas, measureController);
        }
    }

    /**
     * Returns false when measure mode is off or there is no controller; otherwise it passes the
     * view coordinates to the controller, which decides whether the tap is consumed.
     */
    @Override
    public boolean handleClick(float x, float y) {
        Viewer2D viewer = ((ViewerActivity)getContext()).getViewer2D();
        if (!viewer.isInMeasureMode()) {
            return false;
        }

        MeasureController measureController = viewer.getMeasureController();
        if (measureController == null)
            return false;

        return measureController.onScreenTapped(x, y);
    }
}
