/*
 * Builds and drives a strip of gallery thumbnails whose pictures, labels and playback come from
 * the static `Gallery` engine calls. Engine work is queued on the surface's GL thread with
 * `queueEvent`, and view changes go back through `runOnUiThread`. `setupUserInterface` must run
 * first, since it creates the progress bar and adapter that the progress, refresh and load code
 * use, and it starts a polling loop that feeds playback progress to the bar and the selected view.
 * `loadImages` starts a chain of `LoadImageTask` events, one per index, that fills a shared list
 * and hands it to a bookmark card view at the end. Clicks choose an index and start, toggle or
 * pause playback of it.
 */
package com.bellano.bimx.gallery;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.bellano.bimx.ES2ViewerSurface;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.engine.Gallery;
import com.bellano.bimx.gallery.view.GalleryContainerView;
import com.bellano.bimx.gallery.view.GalleryImage;
import com.bellano.bimx.gallery.view.GalleryImageAdapter;
import com.bellano.bimx.gallery.view.GalleryImageView;
import com.bellano.bimx.gallery.view.GalleryList;
import com.bellano.bimx.hm.documentnavigation.BookMarkFavoriteView;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView;
import com.bellano.bimx.utils.XLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class GalleryController implements GalleryList.Listener {

    private final static String TAG = "GalleryController";

    /**
     * Pixel size asked of the engine for each thumbnail; stays 128 until `setImageSize` runs.
     */
    private int mWidth = 128;
    /**
     * Display size given to each `GalleryImage` and to the adapter's views; stays 0 until
     * `setRealImageSize` runs.
     */
    private int mRealWidth;
    private int mHeight = 128;
    private int mRealHeight;
    /**
     * Filled on the GL thread by `LoadImageTask` from the highest index down, and reversed on the
     * UI thread once index 0 is done.
     */
    private ArrayList<GalleryImage> mGalleryImageList = new ArrayList<GalleryImage>();

    //UI ELEMENTS
    private GalleryList mGalleryView;
    private GalleryImageAdapter mGalleryImageAdapter;
    private ProgressBar mGalleryProgress;
    private GalleryContainerView mGalleryContainer;

    private ViewerActivity mActivity;
    private ES2ViewerSurface mSurface;

    /**
     * -1 means nothing is selected, and then `start`, `playPause` and `pause` queue no engine
     * call. It is volatile because the queued runnables read it on the GL thread.
     */
    private volatile int mSelectedGalleryIndex = -1;
    private volatile boolean mRestrictedMode = false;
    /**
     * Tracks which button the selected view shows, not the engine's own state; `playPause` flips
     * it.
     */
    private volatile boolean mIsPlaying = false;
    private volatile int mNumberOfItems = 0;
    private GalleryPlayCallback mCallback = null;
    private GalleryImageView mSelectedGalleryImageView;
    private BookMarkFavoriteView mBookMarkFavoriteView;
    private BookmarkCardView mBookmarkCardView;
    private boolean mIsReloadNeeded = true;
    /**
     * Keeps `loadImages` from starting a second chain; it is cleared only on the UI thread after
     * index 0 loads.
     */
    private boolean mIsLoadingImages = false;

    public GalleryController(ViewerActivity activity, ES2ViewerSurface surface) {
        mActivity = activity;
        mSurface = surface;
        mCallback = activity.getViewer3D();
    }

    /**
     * Only the index is reset, and the selected view stays. The next click on any index then
     * counts as a new selection.
     */
    public void ClearSelection() {
        this.mSelectedGalleryIndex = -1;
    }

    public boolean isRestricted() {
        return mRestrictedMode;
    }

    public int numberOfItems() {
        return mNumberOfItems;
    }

    public GalleryContainerView getGalleryContainer() {
        return mGalleryContainer;
    }

    /**
     * In restricted mode the restricted dimensions set both the requested and the real size, the
     * bar is hidden and images load at once. Outside it, no images load here. The polling loop
     * starts in both modes.
     */
    public void setupUserInterface(boolean restrictedMode, int numberOfItems) {
        mRestrictedMode = restrictedMode;
        mNumberOfItems = numberOfItems;

        mGalleryProgress = (ProgressBar) mActivity.findViewById(R.id.gallery_progress);
        mGalleryImageAdapter = new GalleryImageAdapter(mActivity);
        if (this.isRestricted()) {
            int width = mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_image_width_restricted);
            int height = mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_image_height_restricted);
            this.setImageSize(width, height);
            this.setRealImageSize(width, height);

            mGalleryProgress.setVisibility(View.GONE);

            this.setBookMarkFavoriteView(null);
            this.loadImages();
        }
        // Polls the playback position on the GL thread and reposts itself via the UI thread
        mSurface.queueEvent(new Runnable() {
            @Override
            public void run() {
                final int numberOfFrames = Gallery.getRecordedFrames();
                final int currentFrame = Gallery.getCurrentFrame();

                if(mActivity != null) {
                    // `this` is the GL runnable itself, so the UI runnable can queue the same
                    // instance again. Polling then repeats one round trip after another with no
                    // delay, until `mActivity` or `mSurface` is null.
                    final Runnable callback = this;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The frame-count check avoids dividing by zero. Frame 30 of 120 gives
                            // 0.25 × 100 = 25. The cast truncates, so frame 119 of 120 gives 99.
                            if (numberOfFrames > 0) {
                                final int progress = (int) (((float) currentFrame / (float) numberOfFrames) * 100.0f);

                                if(mSelectedGalleryImageView != null) {
                                    mSelectedGalleryImageView.updateProgress(progress);
                                }

                                // Calls `setProgress` only when the percentage has changed.
                                if (progress != mGalleryProgress.getProgress()) {
                                    mGalleryProgress.setProgress(progress);
                                }

                            }

                            if (mSurface != null) {
                                mSurface.queueEvent(callback);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Acts only when the bar is not GONE and no animation is running or unfinished, so calls made
     * during a fade do not restart it. In restricted mode nothing happens. After the 1000 ms
     * fade-out the bar is GONE and both the bar and the selected view are reset to 0.
     */
    public void hideGalleryProgress() {
        if (mGalleryProgress.getVisibility() != View.GONE
                && (mGalleryProgress.getAnimation() == null || mGalleryProgress.getAnimation().hasEnded())) {
            if (!this.isRestricted()) {
                Animation animation = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_out);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mGalleryProgress.setVisibility(View.GONE);
                        mGalleryProgress.setProgress(0);

                        if(mSelectedGalleryImageView != null) {
                            mSelectedGalleryImageView.updateProgress(0);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                animation.setStartOffset(0);
                animation.setDuration(1000);
                mGalleryProgress.setAnimation(animation);
                animation.start();
            }
        }
    }

    /**
     * Runs only when the bar is GONE, so repeated calls while it shows do nothing.
     */
    public void showGalleryProgress() {
        if (mGalleryProgress.getVisibility() != View.GONE) {
            return;
        }

        if (!this.isRestricted()) {
            Animation animation = AnimationUtils.loadAnimation(mActivity, android.R.anim.fade_in);

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mGalleryProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            animation.setStartOffset(0);
            animation.setDuration(1000);
            // The bar is made VISIBLE before the animation starts because Android does not draw a
            // GONE view. `onAnimationStart` sets it again.
            mGalleryProgress.setVisibility(View.VISIBLE);
            mGalleryProgress.setAnimation(animation);
            animation.start();
        }
    }

    public void setImageSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setRealImageSize(int width, int height) {
        mRealWidth = width;
        mRealHeight = height;
    }

    public int getImageWidth() {
        return mWidth;
    }

    public int getImageHeight() {
        return mHeight;
    }

    public interface GalleryPlayCallback {
        public void onPlayStarted();
    }

    /**
     * The selected view must be non-null, because it is not checked here. The queued runnable
     * reads the index when it runs, not when it is queued.
     */
    public void start() {
        mIsPlaying = true;
        mSelectedGalleryImageView.showPauseButton();

        if (mSelectedGalleryIndex != -1) {
            mSurface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Gallery.startAtIndex(mSelectedGalleryIndex);

                    if (mCallback != null) {
                        mCallback.onPlayStarted();
                    }
                }
            });
        }
    }

    /**
     * Flips the local flag and button, then asks the engine to toggle the same index. As in
     * `start`, a selected view is required.
     */
    public void playPause() {
        mIsPlaying = !mIsPlaying;
        if(mIsPlaying){
            mSelectedGalleryImageView.showPauseButton();
        } else {
            mSelectedGalleryImageView.showPlayButton();
        }

        if (mSelectedGalleryIndex != -1) {
            mSurface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Gallery.playPauseAtIndex(mSelectedGalleryIndex);
                }
            });
        }
    }

    /**
     * Unlike `start` and `playPause`, this method allows there to be no selected view.
     */
    public void pause() {
        mIsPlaying = false;
        if(mSelectedGalleryImageView != null){
            mSelectedGalleryImageView.showPlayButton();
        }

        if (mSelectedGalleryIndex != -1) {
            mSurface.queueEvent(new Runnable() {
                @Override
                public void run() {
                    Gallery.pauseAtIndex(mSelectedGalleryIndex);
                }
            });
        }
    }

    public boolean isReloadNeeded() {
        return mIsReloadNeeded;
    }

    public void setReloadNeeded(boolean mIsReloadNeeded) {
        this.mIsReloadNeeded = mIsReloadNeeded;
    }

    public boolean isLoadingImages() {
        return mIsLoadingImages;
    }

    /**
     * The requested size always comes from the dimension resources. The real size does too on
     * tablets. On phones it is the screen width by half that width, so a 1080 px screen gives
     * 1080×540.
     */
    public void setImageSizes() {
        final int width = mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_image_width);
        final int height = mActivity.getResources().getDimensionPixelSize(R.dimen.gallery_image_height);
        if (mActivity.isTabletSize()) {
            this.setRealImageSize(width, height);
        } else {

            DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            this.setRealImageSize(metrics.widthPixels, (metrics.widthPixels / 2));
        }

        this.setImageSize(width, height);
    }

    /**
     * Recomputes both sizes and applies the real size to every view in the adapter. The adapter
     * must already exist from `setupUserInterface`.
     */
    public void refreshImages() {
        this.setImageSizes();

        for (int i = 0; i < mGalleryImageAdapter.getCount(); i++) {
            mGalleryImageAdapter.getViewAtIndex(i).setImageRealSize(mRealWidth, mRealHeight);
        }
    }

    public void loadImages() {
        if (mIsLoadingImages)
            return;
        mIsLoadingImages = true;
        // Cleared on the calling thread before the chain starts. The background thread waits 100
        // ms, ignores any interruption, and then queues the task for the last index.
        mGalleryImageList.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch(InterruptedException e) {
                }

                if (mSurface != null) {

                    mSurface.queueEvent(new LoadImageTask(Gallery.getItemsNumber() - 1));
                }
            }
        }).start();
    }

    // Loads gallery images from the last index down to 0, one per GL-thread event
    private class LoadImageTask implements Runnable {

        private final int mImageIndex;

        public LoadImageTask(int imageIndex) {
            mImageIndex = imageIndex;
        }

        @Override
        public void run() {
            // The size is read each time a task runs, so a `setImageSize` call during a chain
            // changes the size of the items loaded later.
            int width = getImageWidth();
            int height = getImageHeight();
            int[] data = Gallery.getGalleryImageData(width, height, mImageIndex, true);

            // An index the engine gives no picture for gets a blank one, so the chain goes on and
            // the list keeps one entry per gallery index.
            if (data == null || data.length == 0) {
                XLog.d(TAG, "cannot capture screenshot for GalleryController!");
                data = new int[width * height];
            }

            Bitmap bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.RGB_565);
            // RGB_565 uses 2 bytes per pixel, so 128×128 pixels need 16384 × 2 = 32768 bytes,
            // enough for `copyPixelsToBuffer`.
            ByteBuffer buffer = ByteBuffer.allocate(data.length * 2);
            bitmap.copyPixelsToBuffer(buffer);
            String label = Gallery.getGalleryItemLabel(mImageIndex);
            // The buffer's backing array is handed over. `clear` only resets its position and
            // leaves the bytes in place.
            mGalleryImageList.add(new GalleryImage(buffer.array(), width, height, mRealWidth, mRealHeight, mImageIndex, Gallery.isVideo(mImageIndex), label));
            buffer.clear();
            // Frees the bitmap's pixels once they have been copied into the array.
            bitmap.recycle();
            if (mImageIndex > 0) {
                // The next lower index is queued from a new thread. If `mSurface` has become null
                // by then, the chain stops there.
                new Thread() {
                    @Override
                    public void run() {
                        if (mSurface != null) {
                            mSurface.queueEvent(new LoadImageTask(mImageIndex - 1));
                        }
                    }
                }.start();
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reversing puts index 0 first. The card gets the list once and is then
                        // dropped, so later loads do not notify it. Without a card, or in
                        // restricted mode, the list stays in descending order.
                        if (mBookmarkCardView != null && !isRestricted()) {
                            Collections.reverse(mGalleryImageList);
                            mBookmarkCardView.onGalleryImageGenerationFinished(mGalleryImageList);
                            mBookmarkCardView = null;
                        }

                        // Only reached after index 0 loads, which ends the chain.
                        mIsLoadingImages = false;
                    }
                });
            }
        }
    };

    public void setBookMarkFavoriteView(BookMarkFavoriteView bookMarkFavoriteView){
        mBookMarkFavoriteView = bookMarkFavoriteView;
    }

    public void setBookmarkCardView(BookmarkCardView bookmarkCardView){
        mBookmarkCardView = bookmarkCardView;
    }

    @Override
    public void onItemClicked(int index, GalleryImage galleryImage, View view) {
        if(mSelectedGalleryIndex != index){

            if(galleryImage.isIsVideo()){
                showGalleryProgress();
            }

            if (mSelectedGalleryImageView != null){
                mSelectedGalleryImageView.stop();
                if(!galleryImage.isIsVideo()){
                    hideGalleryProgress();
                }
            }

            mIsPlaying = false;

            // The cast requires the clicked view to be a `GalleryImageView`.
            if(view != null){
                ((GalleryImageView)view).showPlayButton();
            }

            mSelectedGalleryIndex = index;
            mSelectedGalleryImageView = (GalleryImageView) view;
            start();

            if(mActivity.getMode().equals(ViewerActivity.MODE.MODE_2D)){
                mActivity.goTo3DGallery();
                start();
            } else {
                start();
            }
        } else {
            playPause();
        }



        if(!ViewerActivity.isTablet() && !this.isRestricted()){
            mActivity.closeGalleryPopup();
        }
    }

    /**
     * The argument is ignored. Clearing both fields ends the polling loop at its next step and
     * stops further `LoadImageTask` events from being queued.
     */
    public void setViewerActivity(Object activity) {
        mActivity = null;
        mSurface = null;
    }
}
