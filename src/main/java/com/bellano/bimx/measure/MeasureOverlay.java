/*
 * Abstract view that draws measurement labels over a rendered scene. Callers pass the visible
 * rectangle, and optionally a clip rectangle, through render, which stores them and invalidates
 * the view; the later onDraw goes to the subclass's handleDraw. Subclasses supply click handling
 * and conversion between model and screen points, and call drawLabels from handleDraw to paint the
 * controller's edge, angle, total-length and area labels. The label paints are created on the
 * first drawLabels call and reused after that.
 */
package com.bellano.bimx.measure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * The base class of the measurement overlay implementations.
 */
public abstract class MeasureOverlay extends View {

    private static final String LOG_TAG = "MeasureOverlay";
    /**
     * Shared scratch rectangle, set afresh for each label in drawLabel.
     */
    private RectF mLabelRect = new RectF();

    private Paint mLabelBorderPaint;
    private Paint mLabelBackgroundPaint;
    private Paint mLabelTextPaint;
    private boolean mFirstTimeDraw = true;
    /**
     * Set by setRenderRect and null until then, which hasValidRenderRect reports as not valid.
     */
    protected float[] mVisibleRect;
    protected float[] mClipRect;

    public MeasureOverlay(Context context) {
        super(context);
    }

    public MeasureOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasureOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The one-argument form clears any earlier clip rectangle.
     */
    public void setRenderRect(float[] visibleRect) {
        mVisibleRect = visibleRect;
        mClipRect = null;
    }

    public void setRenderRect(float[] visibleRect, float[] clipRect) {
        mVisibleRect = visibleRect;
        mClipRect = clipRect;
    }

    /**
     * Only the visible rectangle counts here; a null clip rectangle is allowed.
     */
    public boolean hasValidRenderRect() {
        return (mVisibleRect != null);
    }

    public void render(float[] visibleRect) {
        setRenderRect(visibleRect);
        invalidate();
    }

    public void render(float[] visibleRect, float[] clipRect) {
        setRenderRect(visibleRect, clipRect);
        invalidate();
    }

    public abstract boolean handleClick(float x, float y);

    protected abstract void handleDraw(Canvas canvas);

    public abstract PointF modelSpacePointToScreen(PointF point);

    public abstract PointF screenPointToModelSpace(PointF point);

    /**
     * Declared final so subclasses draw only through handleDraw.
     */
    @Override
    protected final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        handleDraw(canvas);
    }

    // Used by subclass
    protected void drawLabels(Canvas canvas, MeasureController controller) {
        // The paints are built here rather than in the constructors because the text paint comes
        // from the controller passed to this call. Later calls reuse them even if a different
        // controller is passed.
        if (mFirstTimeDraw) {
            mLabelBackgroundPaint = new Paint();
            mLabelBackgroundPaint.setStyle(Paint.Style.FILL);
            mLabelBackgroundPaint.setColor(MeasureConfig.MEASURE_LABEL_BACKGROUND_COLOR);
            mLabelBackgroundPaint.setAntiAlias(true);

            mLabelBorderPaint = new Paint();
            mLabelBorderPaint.setStyle(Paint.Style.STROKE);
            mLabelBorderPaint.setStrokeWidth(0);
            mLabelBorderPaint.setColor(MeasureConfig.MEASURE_LABEL_BORDER_COLOR);
            mLabelBorderPaint.setColor(Color.argb(255, 255, 0, 0));
            mLabelBorderPaint.setAntiAlias(true);

            mLabelTextPaint = controller.createLabelTextPaint();
            mFirstTimeDraw = false;
        }

        // Labels are drawn in list order, then total length, then area, so later labels paint over
        // earlier ones where they overlap.
        ArrayList<MeasureLabel> edgeLengthLabels = controller.getEdgeLengthLabels();
        for (int i = 0; i < edgeLengthLabels.size(); i++) {
            MeasureLabel label = edgeLengthLabels.get(i);
            drawLabel(canvas, label);
        }

        ArrayList<MeasureLabel> angleLabels = controller.getAngleLabels();
        for (int i = 0; i < angleLabels.size(); i++) {
            MeasureLabel label = angleLabels.get(i);
            drawLabel(canvas, label);
        }

        drawLabel(canvas, controller.getTotalLengthLabel());

        drawLabel(canvas, controller.getAreaLabel());
    }

    /**
     * Draws the given label onto the view. Wraps the operation with canvas save(), rotate(),
     * restore() calls.
     */
    private void drawLabel(Canvas canvas, MeasureLabel label) {
        if (!label.isVisible()) {
            return;
        }

        // A label that has no center yet is skipped rather than drawn at the origin.
        PointF center = label.getCenter();
        if (center == null) {
            return;
        }

        float width = label.getWidth();
        float height = label.getHeight();
        // The box is centered on the label's center. With the default 40 by 20 size and a center
        // at (100, 50), it spans x 80 to 120 and y 40 to 60.
        mLabelRect.set(center.x - width / 2, center.y - height / 2, center.x + width / 2, center.y + height / 2);

        // Rotation is stored in radians and converted to degrees for Canvas.rotate, which turns
        // about the box center so the box spins in place.
        float rotationDeg = (float) Math.toDegrees(label.getRotation());
        canvas.save();
        canvas.rotate(rotationDeg, mLabelRect.centerX(), mLabelRect.centerY());
        canvas.drawRoundRect(mLabelRect, MeasureConfig.LABEL_BOX_CORNER_RADIUS, MeasureConfig.LABEL_BOX_CORNER_RADIUS, mLabelBackgroundPaint);

        mLabelBorderPaint.setAntiAlias(true);
        mLabelBorderPaint.setStrokeWidth(1);

        RectF strokeRect = new RectF(mLabelRect);
        // A negative epsilon moves each edge inward, so the stroke rect starts 0.5 px inside the
        // box. The loop's first 1 px growth puts the first ring 0.5 px outside the box, the next
        // at 1.5 px, and so on.
        float strokeEpsilon = -0.5f;
        strokeRect.left -= strokeEpsilon;
        strokeRect.right += strokeEpsilon;
        strokeRect.top -= strokeEpsilon;
        strokeRect.bottom += strokeEpsilon;
        for (int i = 0; i < MeasureConfig.LABEL_SHADOW_SIZE; i++) {
            // Alpha falls by 33.46875 / 3 = 11.15625 per ring from LABEL_SHADOW_START_A and is
            // truncated to an int, so outer rings are fainter. Gray is 180 on every ring.
            int alpha = (int) (i * -33.46875f / 3 + MeasureConfig.LABEL_SHADOW_START_A);
            int gray = 180 + (int) (0 * i / 3 * 2);
            mLabelBorderPaint.setColor(Color.argb(alpha, gray, gray, gray));
            strokeRect.left -= 1.0f;
            strokeRect.right += 1.0f;
            strokeRect.top -= 1.0f;
            strokeRect.bottom += 1.0f;
            canvas.drawRoundRect(strokeRect, MeasureConfig.LABEL_BOX_CORNER_RADIUS, MeasureConfig.LABEL_BOX_CORNER_RADIUS, mLabelBorderPaint);
        }

        String labelText = label.getText();

        float textPadding = MeasureConfig.LABEL_BOX_PADDING;
        // Text starts LABEL_BOX_PADDING from the left edge. The baseline sits (height - 14) / 2
        // below the center, which is 3 px for the default height of 20.
        canvas.drawText(labelText, mLabelRect.left + textPadding, mLabelRect.centerY() + (mLabelRect.height() - 14.0f) / 2, mLabelTextPaint);
        // restore undoes the rotation, so the next label starts from an unrotated canvas.
        canvas.restore();
    }
}
