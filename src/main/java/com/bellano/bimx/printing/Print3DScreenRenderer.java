/*
 * Captures the current 3D viewer surface as a screenshot and draws it onto a print page. The
 * constructor queues the capture and returns before the image exists. The result later arrives in
 * on3DScreenshotReady, which stores it under waitLock, and isReady polls that same lock, so
 * callers must wait until isReady returns true before calling draw. updateLayout must also run
 * before draw, because the rotation choice compares the surface's orientation with the page's.
 * draw decodes the screenshot into a bitmap, turns it 90 degrees when the orientations differ,
 * scales it to fit the page at its own aspect ratio, and centres it.
 */
package com.bellano.bimx.printing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.CancellationSignal;
import android.util.Log;

import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.utils.BitmapHelper;
import com.bellano.bimx.utils.Create3DScreenshotTask;
import com.bellano.bimx.utils.Screenshot;

public class Print3DScreenRenderer implements PrintRenderer, Create3DScreenshotTask.Create3DScreenshotTaskListener {
    private static final String TAG = "Print3DScreenRenderer";

    /**
     * Guards mCreatedScreenshot between the thread that delivers the screenshot and the thread
     * that polls isReady.
     */
    private final Object waitLock = new Object();
    /**
     * Page size from updateLayout; it stays null until that call, and shouldBeRotated reads it.
     */
    private Point mTargetSizePx;
    /**
     * Surface size fixed at construction; it is the same size the capture task is given.
     */
    private final Point mSourceSizePx;

    Print3DScreenRenderer() {
        int surfaceWidth = ViewerActivity.mViewerActivity.getViewer3D().getSurfaceWidth();
        int surfaceHeight = ViewerActivity.mViewerActivity.getViewer3D().getSurfaceHeight();
        mSourceSizePx = new Point(surfaceWidth, surfaceHeight);

        final Object _waitLock = new Object();
        final Create3DScreenshotTask task = new Create3DScreenshotTask(surfaceWidth, surfaceHeight, this, _waitLock);
        // Hands the capture task to the viewer's event queue, so the constructor returns at once
        // and the screenshot arrives later through on3DScreenshotReady.
        ViewerActivity.mViewerActivity.getViewer3D().queueEvent(task);
    }

    /**
     * Null until a non-null screenshot is delivered; draw reads it without a check, so isReady
     * must be true first.
     */
    private Screenshot mCreatedScreenshot;

    public boolean isReady() {
        synchronized (waitLock) {
            return mCreatedScreenshot != null;
        }
    }

    @Override
    public void on3DScreenshotReady(Screenshot screenshot, Object lock) {
        // A failed capture stores nothing, so isReady stays false; the poller in
        // PrintCustomContent then gives up after its timeout.
        if (screenshot == null) {
            Log.d(TAG, "Failed to capture screenshot!");
            return;
        }
        synchronized (waitLock) {
            mCreatedScreenshot = screenshot;
            waitLock.notify();
        }
    }

    @Override
    public void updateLayout(int width, int height) {
        mTargetSizePx = new Point(width, height);
    }

    @Override
    public void draw(Canvas canvas, CancellationSignal cancellationSignal) {
        RectF canvasSizePx = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());

        boolean shouldBeRotated = shouldBeRotated();
        Bitmap bitmap = BitmapHelper.preProcessedRawGLBufferToBitmap(mCreatedScreenshot.getImageData(), mCreatedScreenshot.getWidth(), mCreatedScreenshot.getHeight());
        if (bitmap == null) {
            return;
        }

        Matrix transform = new Matrix();
        // The bitmap centre is the pivot for both the rotation and the scale, so neither moves
        // that point.
        float bmWidthMid = bitmap.getWidth() / 2.0f;
        float bmHeightMid = bitmap.getHeight() / 2.0f;
        PointF origin = new PointF(bmWidthMid, bmHeightMid);

        if (shouldBeRotated) {
            transform.preRotate(90, origin.x, origin.y);
        }

        float scale;
        float canvasWidth = canvas.getWidth();
        float canvasHeight = canvas.getHeight();
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        // After a 90-degree turn the bitmap's width lies along the canvas height. Example: canvas
        // 600x800 and bitmap 1000x500 gives 800/600 = 1.33 < 2, so scale = 800/1000 = 0.8, and the
        // turned image is 400 wide by 800 tall.
        if (shouldBeRotated) {
            if (canvasHeight / canvasWidth < bitmapWidth / bitmapHeight) {
                scale = canvasHeight / bitmapWidth;
            } else {
                scale = canvasWidth / bitmapHeight;
            }

            transform.preScale(scale, scale, origin.x, origin.y);
        } else {
            // Example: canvas 800x600 and bitmap 1000x500 gives 1.33 < 2, so width limits it:
            // scale = 800/1000 = 0.8, giving 800x400.
            if (canvasWidth / canvasHeight < bitmapWidth / bitmapHeight) {
                scale = canvasWidth / bitmapWidth;
            } else {
                scale = canvasHeight / bitmapHeight;
            }

            transform.preScale(scale, scale, origin.x, origin.y);
        }

        // Shifts the unmoved bitmap centre onto the canvas centre. Example: bitmap centre
        // (500,250) and canvas centre (400,300) give a translation of (-100,+50).
        PointF bitmapCenter = new PointF(origin.x, origin.y);
        bitmapCenter.x -= canvasSizePx.centerX();
        bitmapCenter.y -= canvasSizePx.centerY();
        transform.postTranslate(-bitmapCenter.x, -bitmapCenter.y);

        canvas.drawBitmap(bitmap, transform, new Paint());

        // The bitmap is decoded again on each draw call, so recycling it here does not affect
        // later draws.
        bitmap.recycle();

    }

    private boolean shouldBeRotated() {
        // A square counts as portrait on both sides.
        boolean isSourceLandscape = mSourceSizePx.x > mSourceSizePx.y;
        boolean isTargetLandscape = mTargetSizePx.x > mTargetSizePx.y;
        return isSourceLandscape != isTargetLandscape;
    }
}
