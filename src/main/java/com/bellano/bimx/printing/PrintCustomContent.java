/*
 * Starts printing either the current 2D drawing page or the current 3D view through Android's
 * PrintManager. print2D builds a tile renderer and prints at once. print3D starts an asynchronous
 * screenshot, then polls a worker thread every 200 ms for up to 15 seconds and, if the screenshot
 * is ready, posts the print call to the main looper. Both paths end in print. It wraps the
 * renderer in a single-page PDF adapter, starts the job with a filename cleaned by
 * getValidFilename, and logs the dimension, area and scale. mDimensionForLogging holds whichever
 * dimension was set last before print runs.
 */
package com.bellano.bimx.printing;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.hm.documentnavigation.PublisherItemPage;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.preferences.PrintArea;
import com.bellano.bimx.preferences.PrintScale;
import com.bellano.bimx.utils.NetLogger;

public class PrintCustomContent {

    /**
     * If the screenshot is not ready within this time, no print job is started and nothing is
     * reported.
     */
    private static final int SCREENSHOT_CREATION_TIMEOUT_MS = 15 * 1000;

    private final Context mContext;
    private final PrintArea mPrintArea;
    private final PrintScale mPrintScale;

    /**
     * Set by print2D or print3D and read by print, which is reached later on the 3D path.
     */
    private String mDimensionForLogging = "";

    public PrintCustomContent(Context context, PrintArea printArea, PrintScale printScale) {
        mContext = context;
        mPrintArea = printArea;
        mPrintScale = printScale;
    }

    public void print2D(PublisherItemPage page, GSTilingView gsTilingView) {
        mDimensionForLogging = "2D";

        PublisherItem2D publisherItem2D = page.getAddress2D().GetPublisherItem2D();
        PrintTileDataSource tileDataSource = new PrintTileDataSource(publisherItem2D, page.getPageIndex());
        String filename = getValidFilename(page.getAddress2D().GetPublisherItem2D().GetTitle(), "bimx2d");
        // Four floats read as left, top, right and bottom. PrintTileRenderer treats them as
        // fractions of the full image and uses them only for the CurrentZoom area.
        float[] zoomRect = gsTilingView.getZoomRect();
        RectF zoomRectF = new RectF(zoomRect[0], zoomRect[1], zoomRect[2], zoomRect[3]);
        PrintRenderer printRenderer = new PrintTileRenderer(tileDataSource, zoomRectF, mPrintArea, mPrintScale);

        print(printRenderer, filename);
    }

    public void print3D() {
        mDimensionForLogging = "3D";

        final String filename = getValidFilename(BaseApplication.getInstance().getDocumentNavigation()
                .getCurrentPublisherItem3D().GetName(), "bimx3d");
        // Constructing the renderer already queues the 3D capture.
        final Print3DScreenRenderer renderer = new Print3DScreenRenderer();

        // Polling runs off the calling thread, so the 200 ms sleeps never block it.
        new Thread("print3d_worker_thread") {
            @Override
            public void run() {
                boolean timedOut = false;
                long startTimeMs = SystemClock.uptimeMillis();
                while (!renderer.isReady()) {
                    try {
                        // An interrupt is only logged; the loop goes on, and the timeout is still
                        // checked.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    long currentTimeMs = SystemClock.uptimeMillis();
                    long elaspedTimeMs = currentTimeMs - startTimeMs;

                    // Readiness is checked at the top of the loop and time after each sleep, so
                    // the loop gives up on the first check past 15000 ms.
                    if (elaspedTimeMs > SCREENSHOT_CREATION_TIMEOUT_MS) {
                        timedOut = true;
                        break;
                    }
                }

                if (!timedOut) {
                    // Moves the job start onto the context's main looper instead of this worker
                    // thread.
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            print(renderer, filename);
                        }
                    });
                }
            }
        }.start();
    }

    private void print(PrintRenderer renderer, String filename) {
        PrintManager printManager = (PrintManager) mContext.getSystemService(Context.PRINT_SERVICE);
        Context applicationContext = mContext.getApplicationContext();

        // The adapter gets the application context, which it uses for the PDF document and for its
        // main-thread Handler.
        final PrintPdfDocumentAdapter printAdapter =
                new PrintPdfDocumentAdapter(applicationContext, renderer, filename);

        // No attributes are set, so media size, resolution and margins come from the print system
        // and reach the adapter's onLayout.
        PrintAttributes.Builder builder = new PrintAttributes.Builder();

        // These names are used only for logging; an enum value not listed leaves an empty name.
        String printAreaName = "";
        switch (mPrintArea) {
            case EntireDrawing:
                printAreaName = "Entire Drawing";
                break;
            case CurrentZoom:
                printAreaName = "Current Zoom";
                break;
        }

        String printScaleName = "";
        switch (mPrintScale) {
            case Original:
                printScaleName = "Original";
                break;
            case FitToPage:
                printScaleName = "Fit to page";
                break;
        }

        printManager.print(filename, printAdapter, builder.build());
        NetLogger.print(mDimensionForLogging, printAreaName, printScaleName);
    }

    private String getValidFilename(String filename, String fallback) {
        if (filename != null) {
            filename = filename.trim();
            // Replaces each of < > : " / \ | ? * with an underscore, so " A/B:C " becomes "A_B_C".
            filename = filename.replaceAll("[<>:\"/\\\\|?*]", "_"); //replacing all invalid chars
        }

        // A null title, or one that is empty after trimming, takes the fallback, so "   " becomes
        // "bimx3d.pdf"; ".pdf" is always added.
        if (filename == null || filename.length() == 0) {
            filename = fallback;
        }
        filename += ".pdf";

        return filename;
    }
}
