/*
 * Draws one 2D drawing page from its image tiles onto a print canvas. The constructor fixes the
 * region to print as fractions of the full image: the whole image, or the current zoom.
 * updateLayout stores the layout page size, which both draw and the orientation test need. draw
 * builds one matrix from a 90-degree turn when the orientations differ, a scale chosen by
 * fit-to-page or by canvas density over the maximum DPI, and a shift that puts the region's centre
 * at the canvas centre. It then clips to the region and draws every tile at level 0 into its grid
 * place.
 */
package com.bellano.bimx.printing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.os.CancellationSignal;

import com.bellano.bimx.preferences.PrintArea;
import com.bellano.bimx.preferences.PrintScale;
import com.bellano.bimx.utils.XLog;

public class PrintTileRenderer implements PrintRenderer {

    private final static String TAG = "PrintTileRenderer";

    private final PrintTileDataSource mTileDataSource;
    private final PrintScale mPrintScale;
    /**
     * Fractions from 0 to 1 of the full image's width and height.
     */
    private final RectF mZoomRectUV;
    /**
     * Null until updateLayout gets two positive sizes; draw divides by its size and
     * shouldBeRotated reads it.
     */
    private RectF mCanvasRenderRectPx;

    public PrintTileRenderer(PrintTileDataSource tileDataSource, RectF zoomRect, PrintArea printArea, PrintScale printScale) {
        mTileDataSource = tileDataSource;
        mPrintScale = printScale;

        //The entire drawing covers the full UV range, otherwise only the current zoom is printed
        if (printArea == PrintArea.EntireDrawing) {
            mZoomRectUV = new RectF(0, 0, 1, 1);
        } else {
            mZoomRectUV = new RectF(zoomRect);
        }
    }

    @Override
    public void updateLayout(int canvasPageWidth, int canvasPageHeight) {
        // A non-positive size leaves the stored page rect as it was.
        if (canvasPageWidth <= 0) {
            XLog.e(TAG, "updateLayout: invalid renderPageWidth=%d", canvasPageWidth);
            return;
        } else if (canvasPageHeight <= 0) {
            XLog.e(TAG, "updateLayout: invalid renderPageHeight=%d", canvasPageHeight);
            return;
        }

        mCanvasRenderRectPx = new RectF(0, 0, canvasPageWidth, canvasPageHeight);
    }

    @Override
    public void draw(Canvas canvas, CancellationSignal cancellationSignal) {
        RectF canvasRectPx = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        int maxDPI = mTileDataSource.getMaxDPI();

        // Level 0 is always used; it is set only when the tile set reports at least one level.
        int resolutionIndex = 0;
        if (mTileDataSource.getNumberOfResolutions() > 0) {
            mTileDataSource.setResolutionIndex(resolutionIndex);
        } else {
            XLog.e(TAG, "draw: invalid resolution index! (available resolutions=%d)", mTileDataSource.getNumberOfResolutions());
        }

        //Ratios between PDF page and layout page coordinates. Used only to allow for using preview layout in printing.
        float renderRectOverReferenceScale = canvasRectPx.width() / mCanvasRenderRectPx.width();
        float renderRectOverReferenceScaleV = canvasRectPx.height() / mCanvasRenderRectPx.height();

        Matrix matrix = new Matrix();

        // The center of the zoom rect in full-image pixels.
        float zoomCenterX = mTileDataSource.getFullWidth() * mZoomRectUV.centerX();
        float zoomCenterY = mTileDataSource.getFullHeight() * mZoomRectUV.centerY();
        // The region's centre in canvas units is the pivot for the rotation and the scale.
        PointF origin = new PointF(zoomCenterX * renderRectOverReferenceScale, zoomCenterY * renderRectOverReferenceScaleV);

        boolean shouldBeRotated = shouldBeRotated();
        if (shouldBeRotated) {
            matrix.preRotate(90, origin.x, origin.y);
        }


        // Example without a turn: canvas 600x800 and region 1000x500 after the ratio give 0.75 <
        // 2, so scale = 600/1000 = 0.6, and the region prints 600x300.
        if (mPrintScale == PrintScale.FitToPage) {
            float scale;
            float canvasWidth = canvasRectPx.width();
            float canvasHeight = canvasRectPx.height();
            float bitmapWidth = mTileDataSource.getFullWidth() * mZoomRectUV.width() * renderRectOverReferenceScale;
            float bitmapHeight = mTileDataSource.getFullHeight() * mZoomRectUV.height() * renderRectOverReferenceScaleV;
            if (shouldBeRotated) {
                if (canvasHeight / canvasWidth < bitmapWidth / bitmapHeight) {
                    scale = canvasHeight / bitmapWidth;
                } else {
                    scale = canvasWidth / bitmapHeight;
                }

                matrix.preScale(scale, scale, origin.x, origin.y);
            } else {
                if (canvasWidth / canvasHeight < bitmapWidth / bitmapHeight) {
                    scale = canvasWidth / bitmapWidth;
                } else {
                    scale = canvasHeight / bitmapHeight;
                }

                matrix.preScale(scale, scale, origin.x, origin.y);
            }
        } else {
            // Original size maps tile pixels at the maximum DPI onto canvas density; for example,
            // 300/600 gives 0.5.
            float scale = (float)canvas.getDensity() / maxDPI;
            matrix.preScale(scale, scale, origin.x, origin.y);
        }

        // The pivot does not move under the rotation or the scale, so this shift puts the region's
        // centre at the canvas centre.
        PointF bitmapCenter = new PointF(origin.x, origin.y);
        bitmapCenter.x -= canvasRectPx.centerX();
        bitmapCenter.y -= canvasRectPx.centerY();


        matrix.postTranslate(-bitmapCenter.x, -bitmapCenter.y);

        // Replaces the canvas's current matrix, so the clip and all tiles below are given in
        // untransformed image coordinates.
        canvas.setMatrix(matrix);

        // Clips to the zoom region so tiles or parts of tiles outside it are not printed.
        RectF boundsPx = new RectF();
        boundsPx.left = mTileDataSource.getFullWidth() * mZoomRectUV.left * renderRectOverReferenceScale;
        boundsPx.top = mTileDataSource.getFullHeight() * mZoomRectUV.top * renderRectOverReferenceScaleV;
        boundsPx.right = mTileDataSource.getFullWidth() * mZoomRectUV.right * renderRectOverReferenceScale;
        boundsPx.bottom = mTileDataSource.getFullHeight() * mZoomRectUV.bottom * renderRectOverReferenceScaleV;
        // From Android O the plain clip is used; older versions replace any existing clip with
        // this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipRect(boundsPx);
        } else {
            canvas.clipRect(boundsPx, Region.Op.REPLACE);
        }

        Paint paint = new Paint();
        // With anti-aliasing and bitmap filtering off, edges between tiles are not blended.
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);

        int columns = mTileDataSource.getNumberOfColumns();
        // The row count is read again for each column; each tile is fetched, drawn and recycled
        // before the next one.
        for (int left = 0; left < columns; ++left) {
            int rows = mTileDataSource.getNumberOfRows();
            for (int top = 0; top < rows; ++top) {
                Bitmap tileBitmap = mTileDataSource.getTile(left, top);
                if (tileBitmap != null) {
                    // Grid position plus half a pixel, scaled to the canvas. Example: a tile size
                    // of 256, column 2 and a ratio of 0.25 give (512 + 0.5) * 0.25 = 128.125.
                    float tilePlacementXPx = (left * mTileDataSource.getTileWidth() + 0.5f) * renderRectOverReferenceScale;

                    float tilePlacementYPx = (top * mTileDataSource.getTileHeight() + 0.5f) * renderRectOverReferenceScaleV;

                    int bitmapWidth = tileBitmap.getWidth();
                    int bitmapHeight = tileBitmap.getHeight();

                    // The target size comes from the decoded bitmap, so a smaller edge tile keeps
                    // its own size.
                    RectF tileDestBounds = new RectF(tilePlacementXPx,
                            tilePlacementYPx,
                            tilePlacementXPx + bitmapWidth * renderRectOverReferenceScale,
                            tilePlacementYPx + bitmapHeight * renderRectOverReferenceScaleV);

                    Rect boundsRect = new Rect(0,
                            0,
                            bitmapWidth,
                            bitmapHeight);

                    canvas.drawBitmap(tileBitmap, boundsRect, tileDestBounds, paint);
                    tileBitmap.recycle();
                } else {
                    // A missing tile is logged and leaves a gap; the loop goes on.
                    XLog.e(TAG, "draw: missing bitmap @ " + left + "," + top);
                }
            }
        }
    }

    private boolean shouldBeRotated() {
        // Compares the printed region's shape with the page's shape; a square counts as portrait.
        boolean isBitmapLandscape = mTileDataSource.getFullWidth() * mZoomRectUV.width() > mTileDataSource.getFullHeight() * mZoomRectUV.height();
        boolean isTargetLandscape = mCanvasRenderRectPx.width() > mCanvasRenderRectPx.height();
        return isBitmapLandscape != isTargetLandscape;
    }
}
