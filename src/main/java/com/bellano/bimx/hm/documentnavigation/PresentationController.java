/*
 * Runs a slideshow-style presentation over one of two bookmark sources: visible favorite history
 * items, or visible 3D gallery items that the engine reports. loadBookmarks fills the item list.
 * For gallery items, the list is built on the render surface's event queue and the result is
 * posted back to the UI thread. It then builds a SeekStepInfo timeline with one section per item
 * and shows item 0. Navigation calls go through switchToItem, which opens a favorite through the
 * activity or queues a Gallery.loadItem call. Movie control and the repeating seek-bar poll hop
 * between the UI thread and the render thread using queueEvent and runOnUiThread.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.graphics.Bitmap;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.engine.Gallery;
import com.bellano.bimx.gallery.GalleryController;
import com.bellano.bimx.gallery.view.GalleryImage;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.GSBitmap;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PresentationController {
    /**
     * Chooses which list the controller presents; it is fixed at construction and selects the
     * branch taken in every switch below.
     */
    public enum BookmarkItemType {
        Favorite,
        Gallery
    }

    /**
     * One visible gallery entry, holding what the engine reported for it when the list was built.
     */
    private class GalleryItem {
        /**
         * Engine-side gallery index; it can differ from this item's position in mGalleryItems
         * because hidden items are skipped.
         */
        private int mIndex;
        private String mLabel;
        private boolean mIsVideo;
        /**
         * Taken from Gallery.getRecordedFrames() at load time; updateSeekStepInfo passes it to the
         * item's MovieSection.
         */
        private int mFrameCount;

        public GalleryItem(int index, String label, boolean isVideo, int frameCount) {
            super();

            mIndex = index;
            mLabel = label;
            mIsVideo = isVideo;
            mFrameCount = frameCount;
        }

        public int getIndex() {
            return mIndex;
        }

        public String getLabel() {
            return mLabel;
        }

        public boolean isVideo() {
            return mIsVideo;
        }

        public int getFrameCount() {
            return mFrameCount;
        }
    }

    private static final String LOG_TAG = "PresentationController";

    private ViewerActivity mViewerActivity;
    private PresentationView mPresentationView;

    private BookmarkItemType mBookmarkItemType;
    /**
     * Filled only for the Favorite type and rebuilt on every loadItems call.
     */
    private ArrayList<HistoryItem> mFavoriteItems = null;
    /**
     * Filled only for the Gallery type; it is replaced on the render thread once the engine has
     * been queried.
     */
    private ArrayList<GalleryItem> mGalleryItems = null;
    /**
     * Owned by this controller once set, and released before any replacement.
     */
    private BookmarkCardView.PreviewImageResources mPreviewImageResources = null;
    /**
     * Size of whichever list is active; switchToItem and the jump methods use it as the exclusive
     * upper bound for indexes.
     */
    private int mItemCount = 0;

    /**
     * Position within the active list, not the engine gallery index.
     */
    private int mCurrentItemIndex;
    /**
     * Set by the first user camera change after an item is shown, and cleared when an item is
     * shown again or the presentation view is restored.
     */
    private boolean mViewChanged;

    /**
     * Null from the start of loadItems until the completion callback builds a new timeline.
     */
    private SeekStepInfo mSeekStepInfo = null;

    /**
     * Written on both threads: false on the UI thread when an item switch starts, true on the
     * render thread after Gallery.loadItem. It keeps the polling loop from pushing frames that
     * belong to the previous item.
     */
    private boolean mCanSendMoviePositionUpdates = false;
    /**
     * Multiplier applied to the frame distance in calculateTrackingSpeed.
     */
    private static final float MOVIE_POSITION_TRACKING_SPEED = 0.1f;

    public PresentationController(ViewerActivity viewerActivity, PresentationView presentationView,
            BookmarkItemType bookmarkItemType) {
        super();

        mViewerActivity = viewerActivity;
        mPresentationView = presentationView;
        mBookmarkItemType = bookmarkItemType;

        mCurrentItemIndex = 0;
    }

    /**
     * For favorites, the completion runs before loadItems returns. For gallery items, it runs
     * later on the UI thread after the engine query finishes. Either way, the timeline and list
     * are ready before item 0 is shown.
     */
    public void loadBookmarks() {
        mViewChanged = false;

        loadItems(new Runnable() {
            @Override
            public void run() {
                updateSeekStepInfo();

                mPresentationView.onBookmarkListLoadingCompleted();

                // show the first item without animation
                switchToItem(0, false, 0, false);
            }
        });
    }

    private void loadItems(final Runnable onCompletion) {
        final BookmarkManager bookmarkManager = ModelManager.Get().getBookmarkManager();

        // Clearing the timeline first means getSeekStepInfo returns null while a reload is
        // pending.
        mSeekStepInfo = null;

        switch (mBookmarkItemType) {
        case Favorite:
            mFavoriteItems = new ArrayList<HistoryItem>();

            // With no bookmark manager, or a model that is not a HyperModel, the favorite list
            // stays empty and the item count becomes 0.
            if (bookmarkManager != null && isHyperModel()) {
                ArrayList<HistoryItem> fullHistoryItemList = bookmarkManager.GetFavoriteList();
                for (int i = 0; i < fullHistoryItemList.size(); i++) {
                    HistoryItem item = fullHistoryItemList.get(i);
                    if (item.isVisible()) {
                        mFavoriteItems.add(item);
                    }
                }
            }

            mItemCount = mFavoriteItems.size();

            if (onCompletion != null) {
                onCompletion.run();
            }
            break;
        case Gallery:
            // The previous gallery list is replaced at once with an empty one, so the count used
            // elsewhere is not updated until the queued query finishes.
            mGalleryItems = new ArrayList<GalleryItem>();

            final String currentModel3dId = getCurrentModel3dId();

            // In this case the method returns without running onCompletion, so the list stays
            // empty and loading never reports completion. The same is true when the gallery
            // controller is missing or restricted.
            if (currentModel3dId == null && isHyperModel()) {
                break;
            }

            GalleryController galleryController = mViewerActivity.getViewer3D()
                    .getGalleryController();
            if (galleryController != null && !galleryController.isRestricted()) {
                // Gallery queries run on the render surface's event queue; the results are handed
                // back to the UI thread below.
                mViewerActivity.getViewer3D().getES2Surface().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // fill up list with available visible gallery items
                        ArrayList<GalleryItem> items = new ArrayList<GalleryItem>();

                        int galleryItemsNumber = Gallery.getItemsNumber();
                        for (int i = 0; i < galleryItemsNumber; i++) {
                            // When no bookmark manager exists, every engine gallery item is kept.
                            if (bookmarkManager != null) {
                                boolean isVisible = bookmarkManager.isGalleryItemVisible(
                                        currentModel3dId, i);
                                if (!isVisible) {
                                    continue;
                                }
                            }

                            String label = Gallery.getGalleryItemLabel(i);
                            boolean isVideo = Gallery.isVideo(i);
                            int frameCount = Gallery.getRecordedFrames();

                            items.add(new GalleryItem(i, label, isVideo, frameCount));
                        }

                        // A fresh list is built and then assigned, so the field never holds a
                        // partly filled list.
                        mGalleryItems = items;
                        mItemCount = mGalleryItems.size();

                        mViewerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (onCompletion != null) {
                                    onCompletion.run();
                                }

                                // Starts the seek-bar polling loop once the gallery list exists;
                                // favorites never start it.
                                scheduleMoviePlaybackStateUpdate();
                            }
                        });
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Builds one section per item, in list order. Static items get 100 steps each, except the last
     * item, which gets 1. Movies always get 100 steps. Example: three favorites give sections of
     * 100, 100 and 1 step, starting at steps 0, 100 and 200, for 201 steps in total.
     */
    private void updateSeekStepInfo() {
        SeekStepInfo seekStepInfo = new SeekStepInfo();

        int stepsForSingleStaticItem = 1;
        int stepsForSingleMovieItem = 100;

        switch (mBookmarkItemType) {
        case Favorite:
            for (int i = 0; i < mFavoriteItems.size(); i++) {
                seekStepInfo.addStaticCameraPositionSection(i == (mFavoriteItems.size() - 1) ?
                        stepsForSingleStaticItem : stepsForSingleMovieItem);
            }
            break;
        case Gallery:
            for (int i = 0; i < mGalleryItems.size(); i++) {
                GalleryItem item = mGalleryItems.get(i);
                if (item.isVideo()) {
                    seekStepInfo.addMovieSection(stepsForSingleMovieItem, item.getFrameCount());
                } else {
                    seekStepInfo.addStaticCameraPositionSection(i == (mGalleryItems.size() - 1) ?
                            stepsForSingleStaticItem : stepsForSingleMovieItem);
                }
            }
            break;
        default:
            break;
        }

        mSeekStepInfo = seekStepInfo;
    }

    public BookmarkItemType getBookmarkItemType() {
        return mBookmarkItemType;
    }

    public int getItemCount() {
        return mItemCount;
    }

    public int getCurrentItemIndex() {
        return mCurrentItemIndex;
    }

    /**
     * Favorites are never treated as video.
     */
    public boolean isCurrentItemVideo() {
    	switch (mBookmarkItemType) {
    	case Gallery:
    		return mGalleryItems.get(mCurrentItemIndex).isVideo();
		case Favorite:
		default:
			return false;
    	}
    }

    public String getCurrentItemTitle() {
        String title = null;

        switch (mBookmarkItemType) {
        case Favorite:
            title = mFavoriteItems.get(mCurrentItemIndex).getName();
            break;
        case Gallery:
            title = mGalleryItems.get(mCurrentItemIndex).getLabel();
            break;
        default:
            break;
        }

        return title;
    }

    public SeekStepInfo getSeekStepInfo() {
        return mSeekStepInfo;
    }

    /**
     * Acts only on the first change after an item is shown. Later calls return at once until the
     * flag is cleared.
     */
    public void onViewChangedByUser() {
        if (mViewChanged) {
            return;
        }

        mViewChanged = true;

        mPresentationView.setBackToPresentationButtonVisibility(true);

        // cancel any ongoing fly-to-item animation
        mViewerActivity.getViewer3D().getES2Surface().queueEvent(new Runnable() {
            @Override
            public void run() {
				TransitionCommon.cancelFlyToItemAnimation();
            }
        });
    }

    /**
     * Releases the current resources before taking ownership of the new ones; passing null just
     * releases.
     */
    public void setPreviewImageResources(BookmarkCardView.PreviewImageResources previewImageResources) {
        releasePreviewImageResources();

        mPreviewImageResources = previewImageResources;
    }

    public void releasePreviewImageResources() {
        if (mPreviewImageResources != null) {
            mPreviewImageResources.release();
            mPreviewImageResources = null;
        }
    }

    public class ItemPreviewImageInfo {
        private int mWidth;
        private int mHeight;
        private String mTitle;

        public ItemPreviewImageInfo(int width, int height, String title) {
            mWidth = width;
            mHeight = height;
            mTitle = title;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Returns null when nothing could be loaded: missing resources, an index outside the list, or,
     * for favorites, no stored image for the item. The bookmark type is read through the
     * activity's presentation controller.
     */
    public ItemPreviewImageInfo loadItemPreviewImageIntoImageView(ZoomRectImageView imageView,
            int itemIndex) {
        ItemPreviewImageInfo imageInfo = null;

        switch (mViewerActivity.getPresentationController().getBookmarkItemType()) {
        case Favorite:
            if (mPreviewImageResources == null ||
                    mPreviewImageResources.historyPreviewImageStore == null ||
                    itemIndex < 0 || itemIndex >= mFavoriteItems.size()) {
                break;
            }

            HistoryItem item = mFavoriteItems.get(itemIndex);
            // Looks up the stored preview by an id derived from the history item.
            String imageId = BookmarkCardView.getHistoryPreviewImageId(item);

            BookmarkCardView.HistoryPreviewImage previewImage = mPreviewImageResources.historyPreviewImageStore
                    .getImage(imageId);

            if (previewImage != null) {
                BookmarkCardView.loadHistoryPreviewImage(imageView,
                        mPreviewImageResources.historyPreviewImageStore, imageId);

                GSBitmap imageBitmap = previewImage.getBitmap();

                imageInfo = new ItemPreviewImageInfo(imageBitmap.getWidth(),
                        imageBitmap.getHeight(), item.getName());
            }
            break;
        case Gallery:
            if (mPreviewImageResources == null ||
                    mPreviewImageResources.galleryImageList == null ||
                    itemIndex < 0 || itemIndex >= mGalleryItems.size()) {
                break;
            }

            GalleryItem galleryItem = mGalleryItems.get(itemIndex);

            // The image list is indexed by the engine gallery index, not by the position in
            // mGalleryItems.
            GalleryImage galleryImage = mPreviewImageResources.galleryImageList
                    .get(galleryItem.getIndex());

            byte[] imageData = galleryImage.getImageData();
            // RGB_565 uses 2 bytes per pixel, and copyPixelsFromBuffer throws if the buffer has
            // fewer than width*height*2 bytes. So the image data must be in that layout.
            Bitmap bitmap = Bitmap.createBitmap(galleryImage.getWidth(), galleryImage.getHeight(),
                    Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(imageData));

            imageView.setImageBitmap(bitmap);
            imageView.setZoomRects(null, null, -1.0f, -1.0f);

            imageInfo = new ItemPreviewImageInfo(bitmap.getWidth(), bitmap.getHeight(),
                    galleryItem.getLabel());
            break;
        default:
            break;
        }

        return imageInfo;
    }

    public void jumpToPreviousItem(boolean animatedTransition, boolean startMoviePlayback) {
        // Wraps from the first item to the last. Example: with 5 items, index 0 gives 4. With 0
        // items the result is -1, which switchToItem ignores.
        int index = (mCurrentItemIndex <= 0) ? mItemCount : mCurrentItemIndex;
        index--;

        switchToItem(index, animatedTransition, 0, startMoviePlayback);
    }

    public void jumpToNextItem(boolean animatedTransition, boolean startMoviePlayback) {
        // Wraps from the last item back to 0. With 0 items the target is 0, which switchToItem
        // rejects because it is not below the count.
        int index = (mCurrentItemIndex < mItemCount - 1) ? mCurrentItemIndex + 1 : 0;

        switchToItem(index, animatedTransition, 0, startMoviePlayback);
    }

    /**
     * Out-of-range indexes are ignored. movieStartFrame applies only to video gallery items.
     */
    public void jumpToItem(int index, boolean animatedTransition, int movieStartFrame,
            boolean startMoviePlayback) {
        if (index < 0 || index >= mItemCount) {
            return;
        }

        switchToItem(index, animatedTransition, movieStartFrame, startMoviePlayback);
    }

    /**
     * For a gallery video, only the camera is moved back, so the current playback frame is kept.
     * Other items are reloaded from scratch with start frame 0 and no playback.
     */
    public void restoreCurrentItemView(boolean animatedTransition) {
    	if (mBookmarkItemType == BookmarkItemType.Gallery && mGalleryItems.get(mCurrentItemIndex).isVideo()) {
            mViewerActivity.getViewer3D().getES2Surface().queueEvent(new Runnable() {
                @Override
                public void run() {
                    Gallery.animateCameraBackToCurrentMoviePosition(false);
                }
            });
    		clearViewChangedFlag();
    	} else {
	        switchToItem(mCurrentItemIndex, animatedTransition, 0, false);
    	}
    }

    /**
     * Must be called on the UI thread, since it changes button visibility.
     */
    public void clearViewChangedFlag() {
        mViewChanged = false;

        mPresentationView.setBackToPresentationButtonVisibility(false);
    }

    /**
     * Throws at once, on the calling thread, if the current item is not a gallery video; the
     * playback commands themselves run later on the render thread.
     */
    public void startMoviePlayback() {
        if (!isCurrentItemVideo()) {
            throw new RuntimeException("Movie playback can be started only on video type bookmark " +
                    "items.");
        }

        // The flag is captured now, because by the time the queued event runs it may already have
        // been cleared or set.
        final boolean viewWasChanged = mViewChanged;
        mViewerActivity.getViewer3D().getES2Surface().queueEvent(new Runnable() {
            @Override
            public void run() {
                if (!Gallery.isPlaying()) {
                    // After a user camera change, the camera is animated back to the movie
                    // position instead of simply resuming playback.
                    if (viewWasChanged) {
                        Gallery.animateCameraBackToCurrentMoviePosition(true);
                    } else {
                        Gallery.resumePlayback();
                    }
                }

                mViewerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Calls clearViewChangedFlag() on the UI Thread.
                        if (viewWasChanged) {
                            clearViewChangedFlag();
                        }
                    }
                });
            }
        });
    }

    /**
     * Checking isPlaying on the render thread makes a repeated pause harmless.
     */
    public void pausePlayback() {
        if (!isCurrentItemVideo()) {
            throw new RuntimeException("Movie playback can be paused only on video type bookmark " +
                    "items.");
        }

        mViewerActivity.getViewer3D().getES2Surface().queueEvent(new Runnable() {
            @Override
            public void run() {
                if (Gallery.isPlaying()) {
                    Gallery.pausePlayback();
                }
            }
        });
    }

    /**
     * Like startMoviePlayback, but it never moves the camera back or clears the view-changed flag.
     */
    public void resumePlayback() {
        if (!isCurrentItemVideo()) {
            throw new RuntimeException("Movie playback can be paused only on video type bookmark " +
                    "items.");
        }

        mViewerActivity.getViewer3D().getES2Surface().queueEvent(new Runnable() {
            @Override
            public void run() {
                if (!Gallery.isPlaying()) {
                    Gallery.resumePlayback();
                }
            }
        });
    }

    /**
     * Speed grows with distance. Example: frame 10 to frame 60 gives 50 * 0.1 = 5.
     */
    private float calculateTrackingSpeed(int currentFrameIndex, int targetFrameIndex) {
        return Math.abs(targetFrameIndex - currentFrameIndex) * MOVIE_POSITION_TRACKING_SPEED;
    }

    /**
     * The requested position is clamped on the render thread against the recorded frame count at
     * that moment. It is then passed to Gallery.trackToPosition with a distance-based speed.
     */
    public void trackToMoviePosition(int moviePosition) {
        if (!isCurrentItemVideo()) {
            throw new RuntimeException("Movie position tracking can be used only on video type " +
                    "bookmark items.");
        }

        final int finalMoviePosition = moviePosition;
        mViewerActivity.getViewer3D().getES2Surface().queueEvent(new Runnable() {
            @Override
            public void run() {
                int recordedFrameCount = Gallery.getRecordedFrames();
                // Clamps to the range 0 to frames-1. With 0 recorded frames, the target is 0,
                // because the max is applied last.
                int targetFrameIndex = Math.max(0,
                        Math.min(finalMoviePosition, recordedFrameCount - 1));

                int currentFrameIndex = Gallery.getCurrentFrame();
                float framesPerSecond = calculateTrackingSpeed(currentFrameIndex, targetFrameIndex);
                Gallery.trackToPosition(targetFrameIndex, framesPerSecond);
            }
        });
    }

    /**
     * Polls once per trip between the two threads. The render thread reads the current frame, and
     * the UI thread forwards it to the seek bar and queues the next poll. The loop stops as soon
     * as the activity is no longer in presentation mode.
     */
    private void scheduleMoviePlaybackStateUpdate() {
        mViewerActivity.getViewer3D().getES2Surface().queueEvent(new Runnable() {
            @Override
            public void run() {
                // Maps mCurrentItemIndex, a position in mGalleryItems, to the engine's gallery
                // index, since the two differ once hidden items are filtered out.
                int currentPosition = mCurrentItemIndex;
                // Only video items report a frame. Checking the size guards against a list that is
                // shorter than the stored position.
                if (currentPosition < mGalleryItems.size() && Gallery.isVideo(
                        mGalleryItems.get(currentPosition).getIndex())) {
                    final int currentFrame = Gallery.getCurrentFrame();

                    // False while a new item is still loading, so the seek bar is not moved to the
                    // old item's frame.
                    if (mCanSendMoviePositionUpdates) {
                        mViewerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mViewerActivity.isInPresentationMode()) {
                                    mPresentationView.updateMovieSeekBarPosition(currentFrame);
                                }
                            }
                        });
                    }
                }

                // The next poll is always queued from the UI thread, even when no frame was sent.
                // This keeps the loop alive across item switches.
                mViewerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mViewerActivity.isInPresentationMode()) {
                            scheduleMoviePlaybackStateUpdate();
                        }
                    }
                });
            }
        });
    }

    /**
     * Central switch used by every navigation path. Indexes outside 0 to mItemCount-1 do nothing,
     * so an empty list is a no-op.
     */
    private void switchToItem(int index, boolean animatedTransition, int movieStartFrame,
            boolean startMoviePlayback) {
        if (index < 0 || index >= mItemCount) {
            return;
        }

        // Updated before the load is queued, so polling and title lookups already refer to the new
        // item.
        mCurrentItemIndex = index;

        // disable movie position updates until the new item has been loaded
        mCanSendMoviePositionUpdates = false;

        switch (mBookmarkItemType) {
        case Favorite:
            HistoryItem item = mFavoriteItems.get(mCurrentItemIndex);
            mViewerActivity.openHistoryItemWithAnimation(item, animatedTransition);
            break;
        case Gallery:
            // Gallery items play in the 3D viewer, so the 2D mode is left first.
            if (mViewerActivity.getMode() == ViewerActivity.MODE.MODE_2D) {
                mViewerActivity.goTo3DGallery();
            }

            final GalleryItem galleryItem = mGalleryItems.get(mCurrentItemIndex);
            mViewerActivity.getViewer3D().getES2Surface().queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Loop mode is turned off before loading, for every gallery item.
                    Gallery.setLoopModeEnabled(false);

                    int index = galleryItem.getIndex();
                    boolean isVideo = galleryItem.isVideo();
                    // Static items always load at frame 0 and never start playback, whatever the
                    // caller asked for.
                    Gallery.loadItem(index, isVideo ? movieStartFrame : 0, animatedTransition,
                            isVideo && startMoviePlayback);

                    mCanSendMoviePositionUpdates = true;

                    // The completion callback is posted here only when no animation was requested.
                    if (!animatedTransition) {
                        mViewerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mViewerActivity.onTransitionToNewBookmarkItemCompleted();
                            }
                        });
                    }
                }
            });
            break;
        default:
            break;
        }

        // Showing any item counts as returning to the presentation, so the back button is hidden.
        clearViewChangedFlag();

        mPresentationView.onNewBookmarkItemLoaded();

        // Engine selection is cleared on the render thread, and only while the engine is running.
        if (BIMxEngine.isRunning()) {
            mViewerActivity.getViewer3D().getES2Surface().queueEvent(new Runnable() {
                @Override
                public void run() {
                    BIMxEngine.deselectAll();
                }
            });
        }
    }

    private boolean isHyperModel() {
        return (ModelManager.Get().getModelBase() instanceof HyperModel);
    }

    /**
     * Returns the GUID string of the current 3D publisher item, or null when there is none.
     */
    private String getCurrentModel3dId() {
        Address3D address = BaseApplication.getInstance().getDocumentNavigation()
                .getCurrentPublisherItem3D();

        return (address != null) ? address.GuidString() : null;
    }

    /**
     * A seek-bar timeline of contiguous sections. Each new section starts at the current total
     * step count, and its index is its position, which matches the item's position in the list.
     */
    public class SeekStepInfo {
        private ArrayList<SeekSection> mSections = new ArrayList<SeekSection>();

        public void clear() {
            mSections.clear();
        }

        public void addStaticCameraPositionSection(int length) {
            int startStep = getTotalStepCount();
            // The section index is the list size before insertion, so it counts up from 0.
            mSections.add(new StaticCameraPositionSection(mSections.size(), startStep, length));
        }

        public void addMovieSection(int length, int frameCount) {
            int startStep = getTotalStepCount();
            mSections.add(new MovieSection(mSections.size(), startStep, length, frameCount));
        }

        public int getSectionCount() {
            return mSections.size();
        }

        public SeekSection getSectionByIndex(int index) {
            return (index >= 0 && index < mSections.size()) ? mSections.get(index) : null;
        }

        /**
         * Example: sections of 100, 100 and 1 step end at 200 + 1 = 201; an empty timeline gives
         * 0.
         */
        public int getTotalStepCount() {
            if (mSections.isEmpty()) {
                return 0;
            }

            SeekSection lastSection = mSections.get(mSections.size() - 1);

            return lastSection.getStartStep() + lastSection.getLength();
        }

        /**
         * Returns the position of the section containing the step, or -1 if the step falls outside
         * the timeline. Example: with sections of 100, 100 and 1, step 150 gives 1, step 200 gives
         * 2, and step 201 gives -1.
         */
        public int getItemIndexAtStep(int step) {
            for (int i = 0; i < mSections.size(); i++) {
                SeekSection section = mSections.get(i);

                if (section.getStartStep() <= step && step <= section.getLastStep()) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * The same linear search as getItemIndexAtStep, but it returns the section itself, or
         * null.
         */
        public SeekSection getSectionAtStep(int step) {
            for (int i = 0; i < mSections.size(); i++) {
                SeekSection section = mSections.get(i);

                if (section.getStartStep() <= step && step <= section.getLastStep()) {
                    return section;
                }
            }

            return null;
        }
    }

    /**
     * A span of seek steps from mStartStep to getLastStep(), both inclusive.
     */
    public static abstract class SeekSection {
        public enum SectionType
        {
            StaticCameraPosition,
            Movie
        }

        private int mIndex;
        private SectionType mType;
        private int mStartStep;
        private int mLength;

        protected SeekSection(int index, SectionType type, int startStep, int length) {
            super();

            // A length of at least 1 keeps getLastStep at or after the start step, so each section
            // covers at least one step.
            if (length < 1) {
                throw new RuntimeException("Section length must be at least 1.");
            }

            mIndex = index;
            mType = type;
            mStartStep = startStep;
            mLength = length;
        }

        public int getIndex() {
            return mIndex;
        }

        public SectionType getType() {
            return mType;
        }

        public int getStartStep() {
            return mStartStep;
        }

        public int getLastStep() {
            return mStartStep + mLength - 1;
        }

        public int getLength() {
            return mLength;
        }
    }

    public static class StaticCameraPositionSection extends SeekSection {
        public StaticCameraPositionSection(int index, int startStep, int length) {
            super(index, SectionType.StaticCameraPosition, startStep, length);
        }
    }

    /**
     * A timeline section that maps its steps linearly onto movie frames from 0 to mFrameCount.
     */
    public static class MovieSection extends SeekSection {
        private int mFrameCount;

        public MovieSection(int index, int startStep, int length, int frameCount) {
            super(index, SectionType.Movie, startStep, length);
            mFrameCount = frameCount;
        }

        public int getFrameCount() {
            return mFrameCount;
        }

        /**
         * Steps outside this section map to frame 0. Example: start 100, length 100 and 250 frames
         * give step 150 → round(50/100 * 250) = 125.
         */
        public int getFrameAtStep(int step) {
            int startStep = getStartStep();

            if (step < startStep || step > getLastStep()) {
                return 0;
            } else {
                int frameIndex = (int) Math.round(((double) (step - startStep)) /
                        ((double) getLength()) * ((double) mFrameCount));
                return frameIndex;
            }
        }

        /**
         * The inverse of getFrameAtStep. Example: start 100, length 100 and 250 frames give frame
         * 125 → 100 + round(0.5 * 100) = 150. A frame equal to mFrameCount maps to startStep +
         * length, the step just after this section.
         */
        public int getStepForFrame(int frameIndex) {
            // Negative frames and frames beyond the count map to the section's first step.
            if (frameIndex < 0 || frameIndex > mFrameCount) {
                return getStartStep();
            } else {
                // With 0 frames and frameIndex 0, this is 0.0/0.0, which is NaN. Math.round(NaN)
                // returns 0, so the result is the start step.
                double stepPerFrame = ((double) frameIndex) / ((double) mFrameCount);
                int step = getStartStep() + (int) Math.round(stepPerFrame * (double) getLength());
                return step;
            }
        }
    }
}
