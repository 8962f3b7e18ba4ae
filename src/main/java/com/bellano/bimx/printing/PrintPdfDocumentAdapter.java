/*
 * Adapts a PrintRenderer to Android's print framework as a one-page PDF. onLayout turns the media
 * size minus the minimum margins from mils into pixels at the larger DPI and passes that size to
 * the renderer with updateLayout. It then reports a one-page photo document, and it reuses its
 * cached info when the size has not changed. onWrite builds a PrintedPdfDocument from the
 * attributes kept by the last layout that completed, draws the page on a new thread, and then
 * finishes, writes and closes the document on the main looper. A layout must therefore complete
 * before any write.
 */
package com.bellano.bimx.printing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.bellano.bimx.utils.XLog;

import java.io.FileOutputStream;
import java.io.IOException;

class PrintPdfDocumentAdapter extends PrintDocumentAdapter {

    private static final String TAG = "PrintPdfDocumentAdapter";
    /**
     * Print attributes measure margins and media in mils, which are thousandths of an inch.
     */
    private static final int MILS_IN_INCH = 1000;

    private final PrintRenderer mRenderer;
    private final String mFilename;
    private final Context mAppContext;

    /**
     * Printable page size in pixels; both start at 0, so the first real layout always counts as a
     * change.
     */
    private int mRenderPageWidth;
    private int mRenderPageHeight;
    private PrintDocumentInfo mDocumentInfo;
    /**
     * Kept only when a layout reaches the end of onLayout; onWrite relies on it being set.
     */
    private PrintAttributes mPrintAttributes;

    PrintPdfDocumentAdapter(Context appContext, PrintRenderer renderer, String filename) {
        super();

        // Missing arguments are only logged, and construction goes on with them null.
        if (appContext == null) {
            XLog.w(TAG, "constructor: appContext parameter is missing");
        }

        if (renderer == null) {
            XLog.w(TAG, "constructor: renderer parameter is missing");
        }

        mAppContext = appContext;
        mRenderer = renderer;
        mFilename = filename;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        PrintAttributes.Resolution resolution = newAttributes.getResolution();
        PrintAttributes.MediaSize mediaSize = newAttributes.getMediaSize();
        PrintAttributes.Margins minMargins = newAttributes.getMinMargins();

        // Without these attributes no layout can be computed, so the request is reported as failed.
        if (resolution == null || mediaSize == null || minMargins == null) {
            callback.onLayoutFailed(null);
            return;
        }

        boolean layoutNeeded = false;

        // Use the resolution with the larger value.
        float densityAdjustmentValue = Math.max(resolution.getHorizontalDpi(), resolution.getVerticalDpi());

        XLog.d(TAG, "onLayout: horizontal dpi " + resolution.getHorizontalDpi());
        XLog.d(TAG, "onLayout: vertical dpi " + resolution.getVerticalDpi());
        XLog.d(TAG, "onLayout: mediaSize " + mediaSize);

        // Subtracting the margin from the width and height.
        int leftPx = (int) (densityAdjustmentValue * minMargins.getLeftMils() / MILS_IN_INCH);
        int rightPx = (int) (densityAdjustmentValue * minMargins.getRightMils() / MILS_IN_INCH);
        int width = (int) (densityAdjustmentValue * mediaSize.getWidthMils() / MILS_IN_INCH) - leftPx - rightPx;
        if (mRenderPageWidth != width) {
            mRenderPageWidth = width;
            layoutNeeded = true;
        }

        int topPx = (int) (densityAdjustmentValue * minMargins.getTopMils() / MILS_IN_INCH);
        int bottomPx = (int) (densityAdjustmentValue * minMargins.getBottomMils() / MILS_IN_INCH);
        int height = (int) (densityAdjustmentValue * mediaSize.getHeightMils() / MILS_IN_INCH) - topPx - bottomPx;
        if (mRenderPageHeight != height) {
            mRenderPageHeight = height;
            layoutNeeded = true;
        }

        // Don't send a layout change if there is no change.
        if (!layoutNeeded && mDocumentInfo != null) {
            callback.onLayoutFinished(mDocumentInfo, false);
            return;
        }

        // The renderer learns the new size before the layout is reported, so a later draw sees it.
        mRenderer.updateLayout(mRenderPageWidth, mRenderPageHeight);

        // The page count of 1 matches onWrite, which always writes only page 0, whatever page
        // ranges are requested.
        mDocumentInfo = new PrintDocumentInfo.Builder(mFilename)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(1)
                .build();

        mPrintAttributes = newAttributes;

        // Passing true reports the layout as changed, so the framework asks for new content.
        callback.onLayoutFinished(mDocumentInfo, true);
    }

    @Override
    public void onWrite(PageRange[] pages, final ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            return;
        }

        PrintAttributes.Resolution resolution = mPrintAttributes.getResolution();
        if (resolution == null) {
            return;
        }


        final PrintedPdfDocument doc = new PrintedPdfDocument(mAppContext, mPrintAttributes);

        final PdfDocument.Page page = doc.startPage(0);
        final Canvas pageCanvas = page.getCanvas();
        // Uses the same larger DPI as onLayout; PrintTileRenderer's Original scale divides this
        // density by the tile set's maximum DPI.
        pageCanvas.setDensity(Math.max(resolution.getHorizontalDpi(), resolution.getVerticalDpi()));

        XLog.d(TAG, "onWrite: pageCanvas density " + pageCanvas.getDensity());
        XLog.d(TAG, "onWrite: pageCanvas width " + pageCanvas.getWidth() + " height " + pageCanvas.getHeight());

        final CancellationSignal localCancel = cancellationSignal;
        // Drawing runs on its own thread, so onWrite returns before the page is drawn.
        new Thread("printer_work") {
            @Override
            public void run() {
                mRenderer.draw(pageCanvas, localCancel);

                // The page is finished, written and closed only after draw returns, on the main
                // looper.
                new Handler(mAppContext.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        doc.finishPage(page);
                        try {
                            doc.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                            // Reports every page as written; the document holds just the one page.
                            PageRange[] writtenPages = new PageRange[]{PageRange.ALL_PAGES};
                            callback.onWriteFinished(writtenPages);
                        } catch (IOException ioe) {
                            callback.onWriteFailed(null);
                        } finally {
                            // Closing in finally frees the document whether writing succeeded or
                            // failed.
                            doc.close();
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onFinish() {

    }
}
