/*
 * Drives the edge filter debug panel, turning raw pixel buffers into bitmaps and letting the user
 * flip through them. updateDebugImages buffers incoming data by name, and
 * processBufferedDebugImages hands the whole buffer to one AsyncConverter at a time. The converter
 * builds bitmaps on a background thread and, when it finishes, shows or reloads the selected image
 * and drains any data that arrived meanwhile. Tapping either image view moves to the next stored
 * bitmap, and tapping the title switches between the scrollable and the full view.
 * updateScrollViewPosAndIndicator scrolls the scrollable view to a source position and moves the
 * crosshair overlay there.
 */
package com.bellano.bimx.measure;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.utils.BitmapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MeasureEdgeFilterDebugView {
    private static final String LOG_TAG = "MeasureEdgeFilterDebugView";

    private enum ViewMode {
        kSCROLLABLE, kSCALED;

        public ViewMode next() {
            // Steps through the modes in declaration order and wraps from the last to the first;
            // with two modes it simply toggles.
            return values()[(this.ordinal() + 1) % values().length];
        }
    }

    private TextView                                            mDebugPanelTitleView            = null;
    private ViewerActivity                                      mViewerActivity                 = null;
    private MeasureEdgeFilterDebugViewOverlay                   mScrollableImageView            = null;
    private ScrollView                                          mScrollView                     = null;
    private ImageView                                           mFullImageView                  = null;
    private RelativeLayout                                      mDebugViewBasePanel             = null;
    /**
     * Bounds of the shown bitmap in pixels, used to map source positions into image coordinates;
     * empty when the selected key has no bitmap.
     */
    private Rect                                                mDebugImageSize                 = new Rect();
    private HashMap<String, Bitmap>                             mDebugImages                    = new HashMap<>();
    private String                                              mSelectedImageKey               = null;
    private TextView                                            mViewModeView                   = null;
    private ViewMode                                            mCurrentViewMode                = ViewMode.kSCROLLABLE;
    /**
     * volatile because it is set on the caller's thread and read and reset by the converter's
     * background loop.
     */
    private volatile boolean                                    mShouldUpdateBeCanceled         = false;
    /**
     * Pending raw data keyed by image name, so a newer buffer for a name replaces one that has not
     * been converted yet.
     */
    private final HashMap<String, MeasureEdgeFilterDebugBitmapData> mAsyncImageMap              = new HashMap<>();
    private AsyncConverter                                      mAsyncConverter                 = null;


    public MeasureEdgeFilterDebugView(ViewerActivity viewerActivity, RelativeLayout debugPanel) {
        mViewerActivity = viewerActivity;
        mDebugViewBasePanel = debugPanel;
        init();
    }

    private void init() {
        mScrollableImageView = (MeasureEdgeFilterDebugViewOverlay) mDebugViewBasePanel.findViewById(R.id.measure_filter_debug_view_image);
        mScrollableImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextDebugImage();
            }
        });

        mFullImageView = (ImageView) mDebugViewBasePanel.findViewById(R.id.measure_filter_debug_view_image_full);
        mFullImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextDebugImage();
            }
        });

        mDebugPanelTitleView = (TextView) mDebugViewBasePanel.findViewById(R.id.measure_filter_debug_view_title);
        mDebugPanelTitleView.setText("---");
        LinearLayout titleWrapper = (LinearLayout) mDebugViewBasePanel.findViewById(R.id.measure_filter_debug_view_title_wrapper);
        titleWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateViewMode(true);
            }
        });
        mScrollView = (ScrollView) mDebugViewBasePanel.findViewById(R.id.measure_filter_debug_view_scroll_view);
        mViewModeView = (TextView) mDebugViewBasePanel.findViewById(R.id.measure_filter_debug_view_view_mode);
    }

    public void setVisible(boolean visible) {
        mDebugViewBasePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Dropping the selection along with the images makes the next finished conversion start again
     * from the first key.
     */
    public synchronized void clearDebugImages() {
        mDebugImages.clear();
        mSelectedImageKey = null;
    }

    /**
     * Called from the converter's background thread, so it takes the same lock as the other users
     * of mDebugImages.
     */
    private synchronized void setDebugImage(String imageKey, Bitmap image) {
        mDebugImages.put(imageKey, image);
    }

    /**
     * Moves to the key after the current one in the HashMap's iteration order, which is not
     * sorted, and wraps to the first key when the current one is last, missing or unset.
     */
    private synchronized void showNextDebugImage() {
        if (mDebugImages.isEmpty()) {
            return;
        }
        boolean showedNextImage = false;
        if (mSelectedImageKey != null) {
            for (Iterator<String> it = mDebugImages.keySet().iterator(); it.hasNext(); ) {
                String key = it.next();
                if (key.compareTo(mSelectedImageKey) == 0) {
                    if (it.hasNext()) {
                        mSelectedImageKey = it.next();
                        showedNextImage = true;
                        break;
                    } else {
                        break;
                    }
                }
            }
        }
        if (!showedNextImage) {
            mSelectedImageKey = mDebugImages.keySet().iterator().next();
        }
        reloadSelectedImage();
    }

    /**
     * With false it only reapplies the current mode's visibility, as reloadSelectedImage does;
     * with true it advances the mode first.
     */
    private void updateViewMode(final boolean isNextMode) {
        if (isNextMode) {
            mCurrentViewMode =  mCurrentViewMode.next();
        }
        mScrollView.setVisibility(mCurrentViewMode == ViewMode.kSCROLLABLE ? View.VISIBLE : View.GONE);
        mFullImageView.setVisibility(mCurrentViewMode == ViewMode.kSCALED ? View.VISIBLE : View.GONE);
        mViewModeView.setText(mCurrentViewMode == ViewMode.kSCROLLABLE ? "(scrollable)" : "(full)");
    }

    private void reloadSelectedImage() {
        if (mSelectedImageKey == null) {
            return;
        }
        Bitmap img = mDebugImages.get(mSelectedImageKey);
        if (img != null) {
            mDebugPanelTitleView.setText(mSelectedImageKey);
            updateViewMode(false);
            // Recording the size here lets updateScrollViewPosAndIndicator scale positions to this
            // bitmap.
            mDebugImageSize.set(0, 0, img.getWidth(), img.getHeight());
            mFullImageView.setImageBitmap(img);
            mScrollableImageView.setImageBitmap(img);
        } else {
            // The key stays selected without a bitmap; the title marks it missing and the size is
            // emptied.
            mDebugImageSize.setEmpty();
            mDebugPanelTitleView.setText(mSelectedImageKey + " MISSING BITMAP");
        }
    }

    /**
     * The flag stops the converter loop before its next item and cancel(true) also asks the task
     * to stop; the flag stays set until a conversion loop reads it.
     */
    public void cancelUpdatingDebugImages() {
        mShouldUpdateBeCanceled = true;

        if (mAsyncConverter != null) {
            mAsyncConverter.cancel(true);
        }
    }

    private class AsyncConverter extends AsyncTask<MeasureEdgeFilterDebugBitmapData, Void, Void> {
        @Override
        protected Void doInBackground(MeasureEdgeFilterDebugBitmapData... measureEdgeFilterDebugData) {
            // Items are converted one at a time and stored as each finishes, so a cancel keeps the
            // ones already done.
            for (MeasureEdgeFilterDebugBitmapData dd: measureEdgeFilterDebugData) {
                if (mShouldUpdateBeCanceled) {
                    // Resetting the flag once it is consumed lets later batches run in full.
                    mShouldUpdateBeCanceled = false;
                    break;
                }
                int[] image = dd.getImageData();
                // Null or empty buffers are skipped, which leaves any bitmap stored earlier under
                // that name.
                if (image != null && image.length != 0) {
                    Bitmap bitmap = BitmapHelper.preProcessedRawGLBufferToBitmap(image, dd.getWidth(), dd.getHeight());
                    setDebugImage(dd.getName(), bitmap);
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread: with nothing selected the first stored image is shown,
            // otherwise the selected one is reloaded in case its bitmap was replaced.
            if (mSelectedImageKey == null) {
                showNextDebugImage();
            } else {
                reloadSelectedImage();
            }
            // Cleared before draining the buffer so the running-task check there no longer finds
            // this task.
            mAsyncConverter = null;
            processBufferedDebugImages();
        }

    }

    /**
     * Returns early when nothing is pending or a conversion is still running; that task drains the
     * rest from onPostExecute.
     */
    private synchronized void processBufferedDebugImages() {
        if (mAsyncImageMap.isEmpty()) {
            return;
        }
        if (mAsyncConverter != null && mAsyncConverter.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        // The buffer is copied and cleared under the lock, so data arriving afterwards goes into
        // the next batch.
        ArrayList<MeasureEdgeFilterDebugBitmapData> arrayList = new ArrayList<>();
        arrayList.addAll(mAsyncImageMap.values());
        mAsyncImageMap.clear();
        mAsyncConverter = new AsyncConverter();
        mAsyncConverter.execute(arrayList.toArray(new MeasureEdgeFilterDebugBitmapData[arrayList.size()]));
    }

    public synchronized void updateDebugImages(final ArrayList<MeasureEdgeFilterDebugBitmapData> measureEdgeFilterDebugDatas) {
        for (MeasureEdgeFilterDebugBitmapData data : measureEdgeFilterDebugDatas) {
            mAsyncImageMap.put(data.getName(), data);
        }
        processBufferedDebugImages();
    }

    public void setScrollViewPosAndIndicatorValidity(final boolean flag) {
        mScrollableImageView.setCrosshairPosVisibility(flag);
    }

    /**
     * Maps a source position to bitmap pixels, centers the scroll view on it within the image
     * bounds and moves the crosshair there; does nothing while the scroll view is hidden.
     */
    public void updateScrollViewPosAndIndicator (final RectF sourceRect, final PointF sourcePos) {
        if (mScrollView.getVisibility() != View.VISIBLE) {
            return;
        }

        PointF pos = new PointF();
        // E.g. a 200-wide source, a 100-wide bitmap and a source x of 50 give pixel x 25; with a
        // 40-wide scroll view the start is 5, inside the range 0 to 60.
        pos.x = sourcePos.x * mDebugImageSize.width() / sourceRect.width();
        pos.y = sourcePos.y * mDebugImageSize.height() / sourceRect.height();

        PointF size = new PointF();
        size.x = mScrollView.getWidth();
        size.y = mScrollView.getHeight();

        PointF startPos = new PointF();
        startPos.x = pos.x - size.x / 2;
        startPos.y = pos.y - size.y / 2;

        PointF maxStart = new PointF();
        maxStart.x = mDebugImageSize.width() - size.x;
        maxStart.y = mDebugImageSize.height() - size.y;

        // Clamps the start so the view neither scrolls before the image's origin nor past its far
        // edge.
        startPos.x = startPos.x < 0 ? 0.0f : startPos.x >= maxStart.x ? maxStart.x : startPos.x;
        startPos.y = startPos.y < 0 ? 0.0f : startPos.y >= maxStart.y ? maxStart.y : startPos.y;

        mScrollableImageView.scrollTo((int)startPos.x, -(int)startPos.y); //NOTE: y is reverse
        mScrollableImageView.updateCrosshairPos(pos);
    }

    public static native ArrayList<MeasureEdgeFilterDebugBitmapData> getNewDebugImages();
}
