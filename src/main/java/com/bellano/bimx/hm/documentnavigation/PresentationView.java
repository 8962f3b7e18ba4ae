/*
 * Drives the on-screen controls of the presentation mode in a ViewerActivity: close, previous and
 * next, back-to-presentation, play/pause, a loop toggle, a seek bar with optional item thumbnails,
 * and invisible edge zones for tapping between items. User input becomes calls on the activity's
 * PresentationController, and the activity reports state back through the public on... callbacks
 * and updateMovieSeekBarPosition. The seek step layout arrives through
 * onBookmarkListLoadingCompleted and the current section through onNewBookmarkItemLoaded. Both
 * must happen before the seek bar or movie position updates are used, because those paths read the
 * fields directly. Three Handler queues carry delayed work: automatic advance, item jump while
 * dragging, and UI fade-out. Each queue is cancelled by bumping a counter that the queued Runnable
 * compares against when it fires, and the control layer fades out after inactivity and fades back
 * in on any tap.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.utils.IconTextView;

public class PresentationView {

    private static final String LOG_TAG = "PresentationView";

    /**
     * Partial opacity set on each control's base view and on the thumbnail container; it is
     * separate from the root alpha that the fades animate.
     */
    private final static float UI_BUTTON_ALPHA = 0.92156863f;
    /**
     * Length of a full fade; a fade-in that starts from partial alpha is shortened in proportion
     * (see startUIFadeIn).
     */
    private final static int UI_FADEIN_FADEOUT_TIME_IN_MS = 300;
    /**
     * Idle time after the last interaction before the controls start fading out.
     */
    private final static int UI_FADEOUT_DELAY_IN_MS = 7000;
    /**
     * How long a non-movie item stays on screen during an automatic showcase before the next item
     * is requested.
     */
    private final static int AUTO_SHOWCASE_ITEM_SHOW_LENGTH_IN_MS = 5000;
    /**
     * Delay before a seek bar drag loads the item under the handle; a newer drag position inside
     * this window makes the pending jump stale.
     */
    private final static int SEEKBAR_ITEM_JUMP_DELAY_IN_MS = 100;

    private ViewerActivity mViewerActivity = null;

    /**
     * Root of all presentation controls; its alpha and visibility are what the fade animations
     * change and what isUIVisible reads.
     */
    private RelativeLayout mUIRootView = null;
    private IconTextView mCloseButton = null;
    private RelativeLayout mCloseButtonBaseView = null;
    private TextView mBackToPresentationButton = null;
    private RelativeLayout mBackToPresentationButtonBaseView = null;
    private IconTextView mJumpToNextItemButton = null;
    private RelativeLayout mJumpToNextItemButtonBaseView = null;
    private IconTextView mJumpToPreviousItemButton = null;
    private RelativeLayout mJumpToPreviousItemButtonBaseView = null;
    /**
     * Edge zones catch previous/next taps only while the controls are faded out; they are hidden
     * whenever a fade-in starts.
     */
    private RelativeLayout mLeftSideActiveZone = null;
    private RelativeLayout mRightSideActiveZone = null;
    private RelativeLayout mPresentationPlaybackControlPanelBaseView = null;
    private RelativeLayout mPresentationPlaybackControlPanelContainerLayoutView = null;
    private IconTextView mContinuousReplayButton = null;
    private IconTextView mPlayPauseButton = null;
    private SeekBar mSeekBar = null;
    private RelativeLayout mItemThumbnailContainerView = null;
    private ZoomRectImageView mItemThumbnailImageView = null;
    private RelativeLayout mItemThumbnailTitleBarView = null;
    private TextView mItemThumbnailTitleView = null;
    /**
     * True while an automatic showcase runs; queued auto-advance actions check it when they fire,
     * so clearing it also neutralizes an advance already posted.
     */
    private boolean mPlayingShowcase = false;
    /**
     * When true the showcase keeps advancing past the last item instead of stopping there.
     */
    private boolean mShowcaseLoopingEnabled = true;

    /**
     * Section layout of the seek bar, fetched from the controller when the item list finishes
     * loading.
     */
    private PresentationController.SeekStepInfo mSeekStepInfo = null;
    /**
     * Section of the item currently loaded, set by onNewBookmarkItemLoaded and compared by
     * identity in the seek bar listener.
     */
    private PresentationController.SeekSection mCurrentSection = null;
    /**
     * These three mode flags are decided together in onBookmarkListLoadingCompleted, and all three
     * flip as soon as any section is a movie.
     */
    private boolean mLoadItemsWhileDraggingTheSeekHandle = false;
    private boolean mShowItemThumbnails = false;
    private boolean mUseGranulatedSeekBarSections = false;

    /**
     * Each Handler below is paired with a counter. Scheduling posts a Runnable stamped with the
     * incremented counter, and cancelling only increments it, so a stale Runnable still runs but
     * does nothing. Example: an advance posted as index 4, then a cancel raising the counter to 5,
     * means index 4 is ignored when it fires. The no-argument Handler binds to the looper of the
     * constructing thread.
     */
    private Handler mShowcaseAutoStepHandler = new Handler();
    private int mLastShowcaseAutoStepActionIndex = -1;
    private Handler mItemJumpActionHandler = new Handler();
    private int mLastItemJumpActionIndex = -1;
    private Handler mUIFadeOutActionHandler = new Handler();
    private int mLastUIFadeOutActionIndex = -1;
    /**
     * Cleared while a delayed item jump is pending, so movie position reports cannot move the
     * handle away from where the user dragged it.
     */
    private boolean mCanUpdateSeekBarMoviePosition = true;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; it blocks movie position updates
     * and the delayed fade-out.
     */
    private boolean mSeekBarIsTrackingTouch = false;
    /**
     * Prevents a second fade-in from starting while one is already running.
     */
    private boolean mUIFadeInInProgress = false;
    /**
     * The running fade-out animator, kept so a fade-in can cancel it.
     */
    private ValueAnimator mUIFadeOutAnimator = null;

    /**
     * Colors resolved once in init; the pressed color marks the stopped play button and enabled
     * looping.
     */
    private int mIconTextColorNormal = 0;
    private int mIconTextColorPressed = 0;

    /**
     * Performs the automatic advance to the next item, unless it was cancelled after posting or
     * the showcase has stopped since.
     */
    private class ShowcaseAutoStepAction implements Runnable {
        private int mActionIndex = 0;

        public ShowcaseAutoStepAction(int actionIndex) {
            mActionIndex = actionIndex;
        }

        @Override
        public void run() {
            if ( mActionIndex == mLastShowcaseAutoStepActionIndex && mPlayingShowcase == true ) { // in case the current edition of this action wasn't invalidated / canceled
                PresentationController presentationController = mViewerActivity.getPresentationController();
                if ( presentationController != null ) {
                    presentationController.jumpToNextItem(true, true);
                }
            }
        }
    }

    /**
     * Carries out a delayed jump, chosen by dragging the seek bar, to an item at the given movie
     * frame, then re-enables movie seek bar updates.
     */
    private class ItemJumpAction implements Runnable {
        private int mActionIndex = 0;
        private int mItemIndex = 0;
        private int mStartingFrame = 0;

        public ItemJumpAction(int actionIndex, int itemIndex, int startingFrame) {
            mActionIndex = actionIndex;
            mItemIndex = itemIndex;
            mStartingFrame = startingFrame;
        }

        @Override
        public void run() {
            if ( mActionIndex == mLastItemJumpActionIndex ) { // in case the current edition of this action wasn't invalidated / canceled
                PresentationController presentationController = mViewerActivity.getPresentationController();
                presentationController.jumpToItem(mItemIndex, false, mStartingFrame, mPlayingShowcase); // don't load onto view
                // Only the run matching the latest counter re-enables updates; a superseded run
                // leaves the flag cleared for the newer pending jump.
                mCanUpdateSeekBarMoviePosition = true;
            }
        }
    }

    /**
     * Starts the fade-out unless it was superseded or the user is still holding the seek bar;
     * onStopTrackingTouch posts a fresh one afterwards.
     */
    private class UIFadeOutAction implements Runnable {
        private int mActionIndex = 0;

        public UIFadeOutAction(int actionIndex) {
            mActionIndex = actionIndex;
        }

        @Override
        public void run() {
            if ( mActionIndex == mLastUIFadeOutActionIndex && mSeekBarIsTrackingTouch == false ) { // in case the current edition of this action wasn't invalidated / canceled
                startUIFadeOut();
            }
        }
    }

    /**
     * All views are looked up and wired at once, so the activity's layout must already contain
     * them.
     */
    public PresentationView(ViewerActivity viewerActivity) {
        mViewerActivity = viewerActivity;
        init();
    }

    private void init() {
        mIconTextColorNormal = mViewerActivity.getResources().getColor(R.color.presentation_mode_icon_button_text_color_normal);
        mIconTextColorPressed = mViewerActivity.getResources().getColor(R.color.presentation_mode_icon_button_text_color_pressed);

        mUIRootView = (RelativeLayout) mViewerActivity.findViewById(R.id.presentation_mode_ui_root);

        // Edge zones get a quarter of the display height; for example, a 1920-pixel-tall display
        // gives 480-pixel zones.
        int activeZoneHeight = mViewerActivity.getResources().getDisplayMetrics().heightPixels / 4;

        mCloseButtonBaseView = (RelativeLayout)mViewerActivity.findViewById(R.id.close_presentation_mode_baseview);
        mCloseButton = (IconTextView)mViewerActivity.findViewById(R.id.close_presentation_mode);
        // Closing cancels the pending advance and fade-out first, so neither fires after
        // presentation mode is left.
        mCloseButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAutomaticJumpToNextItem();
                        cancelUIFadeOut();
                        mViewerActivity.closePresentationMode();
                    }
                }
            );
        mCloseButtonBaseView.setAlpha(UI_BUTTON_ALPHA);

        mJumpToPreviousItemButtonBaseView = (RelativeLayout)mViewerActivity.findViewById(R.id.jump_to_previous_presentation_item_baseview);
        mJumpToPreviousItemButton = (IconTextView)mViewerActivity.findViewById(R.id.jump_to_previous_presentation_item);
        mJumpToPreviousItemButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleJumpToPreviousItemUIAction();
                        onUIButtonTapped();
                    }
                }
            );
        mJumpToPreviousItemButtonBaseView.setAlpha(UI_BUTTON_ALPHA);

        // Tapping an edge zone navigates without fading the controls in, unlike the on-screen
        // buttons.
        mLeftSideActiveZone = (RelativeLayout)mViewerActivity.findViewById(R.id.presentation_mode_ui_left_side_active_zone);
        RelativeLayout.LayoutParams leftSideActiveZoneParams = (RelativeLayout.LayoutParams)mLeftSideActiveZone.getLayoutParams();
        leftSideActiveZoneParams.height = activeZoneHeight;
        mLeftSideActiveZone.setLayoutParams(leftSideActiveZoneParams);
        mLeftSideActiveZone.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleJumpToPreviousItemUIAction();
                    }
                }
            );

        mJumpToNextItemButtonBaseView = (RelativeLayout)mViewerActivity.findViewById(R.id.jump_to_next_presentation_item_baseview);
        mJumpToNextItemButton = (IconTextView)mViewerActivity.findViewById(R.id.jump_to_next_presentation_item);
        mJumpToNextItemButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onUIButtonTapped();
                        handleJumpToNextItemUIAction();
                    }
                }
            );
        mJumpToNextItemButtonBaseView.setAlpha(UI_BUTTON_ALPHA);

        mRightSideActiveZone = (RelativeLayout)mViewerActivity.findViewById(R.id.presentation_mode_ui_right_side_active_zone);
        RelativeLayout.LayoutParams rightSideActiveZoneParams = (RelativeLayout.LayoutParams)mRightSideActiveZone.getLayoutParams();
        rightSideActiveZoneParams.height = activeZoneHeight;
        mRightSideActiveZone.setLayoutParams(rightSideActiveZoneParams);
        mRightSideActiveZone.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleJumpToNextItemUIAction();
                    }
                }
            );

        mBackToPresentationButtonBaseView = (RelativeLayout)mViewerActivity.findViewById(R.id.back_to_presentation_baseview);
        mBackToPresentationButton = (TextView)mViewerActivity.findViewById(R.id.back_to_presentation);
        // Returns the view to the current presentation item and stops a pending advance; the
        // showcase flag itself is left unchanged.
        mBackToPresentationButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onUIButtonTapped();
                        cancelAutomaticJumpToNextItem();
                        mViewerActivity.getPresentationController().restoreCurrentItemView(true);
                    }
                }
            );
        mBackToPresentationButtonBaseView.setAlpha(UI_BUTTON_ALPHA);

        mPresentationPlaybackControlPanelBaseView = (RelativeLayout)mViewerActivity.findViewById(R.id.presentation_mode_playback_control_panel_baseview);
        mPresentationPlaybackControlPanelContainerLayoutView = (RelativeLayout)mViewerActivity.findViewById(R.id.presentation_movie_playback_control_panel);
        mPresentationPlaybackControlPanelBaseView.setAlpha(UI_BUTTON_ALPHA);

        mPlayPauseButton = (IconTextView)mViewerActivity.findViewById(R.id.presentation_mode_play_pause);
        // Toggles the showcase. For a video item, starting plays the movie if the handle is still
        // before the movie section's last step; otherwise it goes straight to scheduling the next
        // item, and stopping pauses playback. For other items, starting jumps to the next item at
        // once, and stopping relies on the cancelled pending advance.
        mPlayPauseButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onUIButtonTapped();
                        mPlayingShowcase = !mPlayingShowcase;
                        // Any advance queued under the previous state is discarded before the new
                        // state takes effect.
                        cancelAutomaticJumpToNextItem();
                        updatePlayPauseButtonState();
                        PresentationController presentationController = mViewerActivity.getPresentationController();

                        if ( presentationController.isCurrentItemVideo() ) {
                            if ( mPlayingShowcase == true ) {
                                int currentProgressStep = mSeekBar.getProgress();
                                if ( mCurrentSection.getType() == PresentationController.SeekSection.SectionType.Movie &&
                                     currentProgressStep < mCurrentSection.getLastStep() ) {
                                    presentationController.startMoviePlayback();
                                } else {
                                    prepareAutoShowcaseForJumpingToNextItem();
                                }
                            } else {
                                presentationController.pausePlayback();
                            }
                        } else {
                            if ( mPlayingShowcase == true ) {
                                presentationController.jumpToNextItem(true, true);
                            }
                        }
                    }
                }
            );

        mSeekBar = (SeekBar)mViewerActivity.findViewById(R.id.presentation_mode_seekbar);
        // setSplitTrack exists only from Lollipop on; passing false draws the track continuously
        // behind the thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSeekBar.setSplitTrack(false);
        }
        // The listener keeps per-gesture state in its own fields, and most of it is reset at each
        // touch start.
        mSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    private int mStartingProgress = 0;
                    private boolean mIsDragging = false;
                    private int mChangeCallCount = 0;
                    private boolean mStartedWithJump = false;
                    private int mLastProgressUpdate = -1;
                    private PresentationController.SeekSection mSelectedSection = null;

                    // Distance that counts as a jump or a drag: five percent of the bar range, but
                    // at least 5. For example, a maximum of 400 gives 20, and a maximum of 40
                    // gives 2, which is raised to 5.
                    private int getDragThreshold() {
                        int threshold = (int)((float)mSeekBar.getMax() * 0.05f);
                        return Math.max(5, threshold);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // In per-section mode each bar position is one section, and scaling by the
                        // first section's length maps it into step space. For example, position 3
                        // with a first section of 10 steps becomes step 30.
                        if ( mUseGranulatedSeekBarSections == false ) {
                            progress *= mSeekStepInfo.getSectionByIndex(0).getLength(); // introducing granularity for huge total step counts
                        }

                        // The code's own setProgress calls arrive with fromUser false and are
                        // ignored, so the snapping below does not recurse.
                        if ( fromUser ) {
                            ++mChangeCallCount;
                            if ( mChangeCallCount == 1 ) { // first progress update after START_TOUCH
                                if ( Math.abs(progress - mStartingProgress) >= getDragThreshold() ) {
                                    // in case the first progress update already reports a huge movement we will consider this
                                    // as a quick jump and return the last-used seekbar position
                                    mStartedWithJump = true;
                                    // The bar snaps back to where the touch began, but the
                                    // handling below still uses the far position, so the section
                                    // under it is still selected.
                                    mSeekBar.setProgress(mStartingProgress);
                                }
                            }
                            // Dragging begins once the handle has moved at least the threshold
                            // away from its starting position.
                            if ( (mStartedWithJump == true || mIsDragging == false) &&
                                 Math.abs(progress - mStartingProgress) >= getDragThreshold() ) {
                                mIsDragging = true;
                            }

                            // prevent repeated updates from making weird repetitive movements
                            if ( mChangeCallCount > 1 &&
                                 progress == mLastProgressUpdate ) {
                                return;
                            } else {
                                mLastProgressUpdate = progress;
                            }

                            PresentationController.SeekSection section = null;
                            // Only a position outside the current section's step range needs a
                            // lookup; inside that range the current section is reused.
                            if ( progress < mCurrentSection.getStartStep() ||
                                 progress > mCurrentSection.getLastStep() ) {
                                int itemIndex = mSeekStepInfo.getItemIndexAtStep(progress);
                                section = mSeekStepInfo.getSectionByIndex(itemIndex);
                            } else {
                                section = mCurrentSection;
                            }

                            // Remembered for onStopTrackingTouch, which acts on the last section
                            // selected during the gesture.
                            mSelectedSection = section;
                            switch (section.getType()){
                                case Movie:
                                    PresentationController.MovieSection movieSection = (PresentationController.MovieSection)section;
                                    // Inside the current movie the frame is scrubbed live; for
                                    // another movie the jump is only queued when loading while
                                    // dragging is enabled.
                                    int currentFrame = movieSection.getFrameAtStep(progress);
                                    if ( section != mCurrentSection ) {
                                        if ( mLoadItemsWhileDraggingTheSeekHandle ) {
                                            scheduleJumpToItem(section.getIndex(), currentFrame);
                                        }
                                    } else {
                                        PresentationController presentationController = mViewerActivity.getPresentationController();
                                        presentationController.clearViewChangedFlag();
		                                presentationController.trackToMoviePosition(currentFrame);
                                    }
                                    break;
                                default:
                                    // Non-movie sections have no inner positions, so the handle
                                    // snaps to the section's start step, or to its index in
                                    // per-section mode, and any queued jump uses frame 0.
                                    int newProgressValue = (mUseGranulatedSeekBarSections == true) ? section.getStartStep() : section.getIndex();
                                    mSeekBar.setProgress(newProgressValue);
                                    if ( section != mCurrentSection
                                      && mLoadItemsWhileDraggingTheSeekHandle ) {
                                        scheduleJumpToItem(section.getIndex(), 0);
                                    }
                                    break;
                            }
                            // Thumbnails are only enabled when no section is a movie.
                            if ( mShowItemThumbnails ) {
                                showItemThumbnail(mSelectedSection.getIndex());
                            }
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Reference point for the jump and drag thresholds.
                        mStartingProgress = mSeekBar.getProgress();
                        mSeekBarIsTrackingTouch = true;
                        mIsDragging = false;
                        mChangeCallCount = 0;
                        mStartedWithJump = false;
                        // Starts as the current section, so a touch without movement ends without
                        // a jump.
                        mSelectedSection = mCurrentSection;
                        // The pending advance is cancelled here; onStopTrackingTouch resumes or
                        // reschedules it when the touch ends in the current section.
                        cancelAutomaticJumpToNextItem();
                        onUIButtonTapped();
                        // A playing movie is paused while scrubbing and resumed on release if the
                        // handle stays in the same movie.
                        if ( mPlayingShowcase == true &&
                                mCurrentSection.getType() == PresentationController.SeekSection.SectionType.Movie) {
                            mViewerActivity.getPresentationController().pausePlayback();
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        mSeekBarIsTrackingTouch = false;
                        mIsDragging = false;

                        if ( mShowItemThumbnails ) {
                            hideItemThumbnail();
                        }

                        // Read after any snapping in onProgressChanged, so for a movie it is the
                        // step the landing frame is taken from.
                        int progressOnStopTrackingTouch = mSeekBar.getProgress();
                        PresentationController.SeekSection sectionOnStopTrackingTouch = mCurrentSection;

                        // When items load while dragging, a jump to another section was already
                        // queued by onProgressChanged. Otherwise the jump happens here on release,
                        // using the selected movie's frame or frame 0.
                        switch (mSelectedSection.getType()){
                            case Movie:
                                if ( mCurrentSection == mSelectedSection ) {
                                    if ( mPlayingShowcase == true ) {
                                        mViewerActivity.getPresentationController().resumePlayback();
                                    }
                                } else {
                                    if ( mLoadItemsWhileDraggingTheSeekHandle == false ) {
                                        int currentFrame = ((PresentationController.MovieSection)mSelectedSection).getFrameAtStep(progressOnStopTrackingTouch);
                                        mViewerActivity.getPresentationController().jumpToItem(mSelectedSection.getIndex(), true, currentFrame, mPlayingShowcase);
                                    }
                                }
                                break;
                            default:
                                if ( mCurrentSection == mSelectedSection ) {
                                    if ( mPlayingShowcase == true ) {
                                        scheduleAutomaticJumpToNextItem();
                                    }
                                } else {
                                    if ( mLoadItemsWhileDraggingTheSeekHandle == false ) {
                                        int newProgressValue = (mUseGranulatedSeekBarSections == true) ? mSelectedSection.getStartStep() : mSelectedSection.getIndex();
                                        mSeekBar.setProgress(newProgressValue);
                                        mViewerActivity.getPresentationController().jumpToItem(mSelectedSection.getIndex(), true, 0, false);
                                    }
                                }
                                break;
                        }
                        if ( mSelectedSection != null && mSelectedSection.getType() == PresentationController.SeekSection.SectionType.StaticCameraPosition ) {
                            // when landing on a static position, take the progress handle exactly to that section's position
                            int newProgressValue = (mUseGranulatedSeekBarSections == true) ? mSelectedSection.getStartStep() : mSelectedSection.getIndex();
                            mSeekBar.setProgress(newProgressValue);
                        }
                        // The fade-out was skipped while the bar was held, so the idle timer
                        // restarts from the release.
                        scheduleUIFadeOut();
                    }
                }
            );

        mContinuousReplayButton = (IconTextView)mViewerActivity.findViewById(R.id.presentation_mode_continuous_replay);
        // Turning looping off while the showcase sits on the last section stops it at once and
        // cancels any advance queued while looping was on.
        mContinuousReplayButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mShowcaseLoopingEnabled = !mShowcaseLoopingEnabled;
                        updateContinuousReplayButtonState();
                        if ( mPlayingShowcase == true && mShowcaseLoopingEnabled == false ) {
                            PresentationController presentationController = mViewerActivity.getPresentationController();
                            // Here the last item is found by section count.
                            if ( presentationController.getCurrentItemIndex() == mSeekStepInfo.getSectionCount() - 1 ) {
                                // ending auto-showcase on last item when turn off continuous playback
                                cancelAutomaticJumpToNextItem();
                                mPlayingShowcase = false;
                                updatePlayPauseButtonState();
                            }
                        }
                        scheduleUIFadeOut();
                    }
                }
            );

        mItemThumbnailContainerView = (RelativeLayout)mViewerActivity.findViewById(R.id.presentation_mode_item_thumbnail_container);
        mItemThumbnailContainerView.setAlpha(UI_BUTTON_ALPHA);
        mItemThumbnailImageView = (ZoomRectImageView)mViewerActivity.findViewById(R.id.presentation_mode_item_thumbnail_image);
        mItemThumbnailTitleBarView = (RelativeLayout)mViewerActivity.findViewById(R.id.presentation_mode_item_thumbnail_title_bar);
        mItemThumbnailTitleView = (TextView)mViewerActivity.findViewById(R.id.presentation_mode_item_thumbnail_title);
    }

    /**
     * Resets the showcase to stopped and shows the close button and playback panel at full
     * opacity, with the back button, jump buttons and edge zones hidden. The previous/next buttons
     * are shown again only through onBookmarkListLoadingCompleted, and the screen is kept on while
     * presenting.
     */
    public void showPresentationControls() {
        mPlayingShowcase = false;
        mCloseButtonBaseView.setVisibility(View.VISIBLE);
        mBackToPresentationButtonBaseView.setVisibility(View.GONE);
        mLeftSideActiveZone.setVisibility(View.GONE);
        mRightSideActiveZone.setVisibility(View.GONE);
        setPlaybackControlPanelVisibility(true);
        mJumpToPreviousItemButtonBaseView.setVisibility(View.GONE);
        mJumpToNextItemButtonBaseView.setVisibility(View.GONE);
        setUIAlpha(1.0f);
        mUIRootView.setVisibility(View.VISIBLE);
        scheduleUIFadeOut();
        mViewerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Hides every control and stops the showcase, which also neutralizes an automatic advance
     * already queued; the fade-out timer is cancelled and the keep-screen-on flag cleared.
     */
    public void hidePresentationControls() {
        mPlayingShowcase = false;
        mCloseButtonBaseView.setVisibility(View.GONE);
        mBackToPresentationButtonBaseView.setVisibility(View.GONE);
        mLeftSideActiveZone.setVisibility(View.GONE);
        mRightSideActiveZone.setVisibility(View.GONE);
        setPlaybackControlPanelVisibility(false);
        mJumpToPreviousItemButtonBaseView.setVisibility(View.GONE);
        mJumpToNextItemButtonBaseView.setVisibility(View.GONE);
        mUIRootView.setVisibility(View.GONE);
        cancelUIFadeOut();
        mViewerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * True only while the showcase runs on a video item.
     */
    public boolean isPlayingMovie() {
        boolean isPlayingMovie = mPlayingShowcase && mViewerActivity.getPresentationController().isCurrentItemVideo();
        return isPlayingMovie;
    }

    /**
     * Counts as visible only when shown and at least 0.99 opaque, so controls in the middle of a
     * fade report false.
     */
    public boolean isUIVisible() {
        boolean visibilitySet = mUIRootView.getVisibility() == View.VISIBLE;
        float alpha = mUIRootView.getAlpha();
        boolean isVisible = visibilitySet && alpha >= 0.99f;
        return isVisible;
    }

    /**
     * Chooses the seek bar mode. If any section is a movie, the bar spans every step and items
     * load while dragging, without thumbnails; otherwise there is one bar position per section,
     * with thumbnails. For example, three non-movie sections give a maximum of 2, and position i
     * is section i.
     */
    public void onBookmarkListLoadingCompleted() {
        updateJumpButtonVisibilities();
        mSeekStepInfo = mViewerActivity.getPresentationController().getSeekStepInfo();

        mUseGranulatedSeekBarSections = false;
        mLoadItemsWhileDraggingTheSeekHandle = false;
        mShowItemThumbnails = true;
        for ( int i = 0; i < mSeekStepInfo.getSectionCount(); ++i ) {
            if ( mSeekStepInfo.getSectionByIndex(i).getType() == PresentationController.SeekSection.SectionType.Movie ) {
                mLoadItemsWhileDraggingTheSeekHandle = true;
                mShowItemThumbnails = false;
                mUseGranulatedSeekBarSections = true;
                break;
            }
        }
        mSeekBar.setMax((mUseGranulatedSeekBarSections == true ? mSeekStepInfo.getTotalStepCount() : mSeekStepInfo.getSectionCount()) - 1);
        mSeekBar.setProgress(0);
    }

    /**
     * Updates the current section and moves the handle onto a static section's position; movie
     * sections are positioned by updateMovieSeekBarPosition.
     */
    public void onNewBookmarkItemLoaded() {
        int curentItemIndex = mViewerActivity.getPresentationController().getCurrentItemIndex();
        mCurrentSection = mSeekStepInfo.getSectionByIndex(curentItemIndex);
        if ( mCurrentSection.getType() == PresentationController.SeekSection.SectionType.StaticCameraPosition ) {
            int newProgressValue = (mUseGranulatedSeekBarSections == true) ? mCurrentSection.getStartStep() : mCurrentSection.getIndex();
            mSeekBar.setProgress(newProgressValue);
        }
    }

    /**
     * Non-video items advance on a timer started here; video items advance when
     * updateMovieSeekBarPosition reaches the last frame.
     */
    public void onTransitionToNewBookmarkItemCompleted() {
        if ( mPlayingShowcase && !mViewerActivity.getPresentationController().isCurrentItemVideo() ) {
            prepareAutoShowcaseForJumpingToNextItem();
        }
    }

    /**
     * Sizing depends on laid-out positions, so it is redone after a configuration change while the
     * button is showing.
     */
    public void onConfigurationChanged() {
        if ( mBackToPresentationButtonBaseView.getVisibility() == View.VISIBLE ) {
            updateBackToPresentationButtonSize();
        }
    }

    public void onViewTapped() {
        startUIFadeIn();
    }

    private void onUIButtonTapped() {
        startUIFadeIn();
    }

    /**
     * Shared by the previous button and the left edge zone; the current showcase state is passed
     * to the controller with the jump.
     */
    private void handleJumpToPreviousItemUIAction() {
        cancelAutomaticJumpToNextItem(); // will be rescheduled
        PresentationController presentationController = mViewerActivity.getPresentationController();
        if ( presentationController != null  ) {
            presentationController.jumpToPreviousItem(true, mPlayingShowcase);
        }
    }

    /**
     * Shared by the next button and the right edge zone, in the same way as the previous-item
     * handler.
     */
    private void handleJumpToNextItemUIAction() {
        cancelAutomaticJumpToNextItem(); // will be rescheduled
        PresentationController presentationController = mViewerActivity.getPresentationController();
        if ( presentationController != null  ) {
            presentationController.jumpToNextItem(true, mPlayingShowcase);
        }
    }

    /**
     * Receives playback frames and moves the handle only when the user isn't holding it, no item
     * jump is pending and the current section is a movie; out-of-range frames are ignored.
     * Reaching the last frame during a showcase schedules the next item. Because that check sits
     * inside the changed-progress branch, a repeated last-frame report with no step change does
     * not schedule again.
     */
    public void updateMovieSeekBarPosition(int currentFrame) {
        boolean bIsTrackingTouchEvent = mSeekBarIsTrackingTouch;
        if ( !bIsTrackingTouchEvent &&
             mCanUpdateSeekBarMoviePosition &&
             mCurrentSection.getType() == PresentationController.SeekSection.SectionType.Movie ) {
            PresentationController.MovieSection movieSection = (PresentationController.MovieSection)mCurrentSection;
            int frameCount = movieSection.getFrameCount();
            if ( currentFrame >= 0 && currentFrame < frameCount ) {
                int newProgressValue = movieSection.getStepForFrame(currentFrame);
                if ( mSeekBar.getProgress() != newProgressValue ) {
                    mSeekBar.setProgress(newProgressValue);
                    if (currentFrame >= (frameCount - 1) &&
                        mPlayingShowcase == true) {
                        prepareAutoShowcaseForJumpingToNextItem();
                    }
                }
            }
        }
    }

    /**
     * Loads the item's preview into the thumbnail and places it above the seek thumb; without a
     * preview the thumbnail is hidden. The width follows the image aspect ratio at a fixed row
     * height: a 100-pixel row and a 1600 by 900 image give 177 pixels, and a missing size falls
     * back to square.
     */
    private void showItemThumbnail(int itemIndex) {
        int thumbnailRowHeight = mViewerActivity.getResources().getDimensionPixelSize(R.dimen.presentation_mode_item_thumbnail_image_height);
        float seekBarThumbRadius = mViewerActivity.getResources().getDimension(R.dimen.presentation_mode_seekbar_thumb_size);
        float seekBarThumbOffset = mViewerActivity.getResources().getDimension(R.dimen.presentation_mode_seekbar_thumb_offset);

        PresentationController presentationController = mViewerActivity.getPresentationController();
        PresentationController.ItemPreviewImageInfo itemPreviewImageInfo = presentationController.loadItemPreviewImageIntoImageView(mItemThumbnailImageView, itemIndex);
        if (itemPreviewImageInfo == null) {
            hideItemThumbnail();
            return;
        }

        float aspectRatio = 1f;
        int imageWidth = itemPreviewImageInfo.getWidth();
        int imageHeight = itemPreviewImageInfo.getHeight();
        if (imageWidth > 0 && imageHeight > 0) {
            aspectRatio = (float)imageWidth / (float)imageHeight;
        }
        int thumbnailWidth = (int)((float)thumbnailRowHeight * aspectRatio);

        RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams)mItemThumbnailContainerView.getLayoutParams();
        // Both alignment rules are removed first, because the previous call may have anchored to
        // the other side.
        containerLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        containerLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        int leftMargin = 0;
        int rightMargin = 0;
        int sectionCount = mSeekStepInfo.getSectionCount();
        // The last of several items anchors to the right edge so the thumbnail stays on screen;
        // all others anchor left at the thumb's left edge.
        if ( sectionCount == 1 || itemIndex < (sectionCount - 1) ) {
            containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            int horizontalOffset = mViewerActivity.getResources().getDimensionPixelSize(R.dimen.presentation_mode_item_thumbnail_container_implicit_outer_margin_horizontal);

            leftMargin = (int)(mSeekBar.getX() + mSeekBar.getPaddingLeft() + mSeekBar.getThumb().getBounds().left);
            // For items after the first, the thumbnail shifts left by half its width minus the
            // configured outer margin, bringing it roughly over the thumb.
            if ( itemIndex > 0 && sectionCount > 1 ) {
                int extraMargin = thumbnailWidth / 2 - horizontalOffset;
                leftMargin -= extraMargin;
            }
        } else {
            containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Right margin runs from the root's right edge to the thumb's right edge plus the
            // thumb size and offset dimensions.
            rightMargin = (int)(mUIRootView.getWidth() - (mSeekBar.getX() + mSeekBar.getPaddingLeft() + mSeekBar.getThumb().getBounds().right + seekBarThumbRadius + seekBarThumbOffset));
        }

        containerLayoutParams.leftMargin = leftMargin;
        containerLayoutParams.rightMargin = rightMargin;
        mItemThumbnailContainerView.setLayoutParams(containerLayoutParams);

        RelativeLayout.LayoutParams thumnailImageLayoutParams = (RelativeLayout.LayoutParams)mItemThumbnailImageView.getLayoutParams();
        thumnailImageLayoutParams.width = thumbnailWidth;
        mItemThumbnailImageView.setLayoutParams(thumnailImageLayoutParams);
        mItemThumbnailImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        String title = itemPreviewImageInfo.getTitle();
        // A blank title hides the title bar and keeps the placeholder text.
        if ( title == null || title.trim().isEmpty() ) {
            mItemThumbnailTitleBarView.setVisibility(View.GONE);
            mItemThumbnailTitleView.setText("---");
        } else {
            mItemThumbnailTitleView.setText(title);
            mItemThumbnailTitleBarView.setVisibility(View.VISIBLE);
        }
        mItemThumbnailContainerView.setVisibility(View.VISIBLE);
    }

    /**
     * Also releases the image drawable and resets the title to the same placeholder used for blank
     * titles.
     */
    private void hideItemThumbnail() {
        mItemThumbnailContainerView.setVisibility(View.GONE);
        mItemThumbnailImageView.setImageDrawable(null);
        mItemThumbnailTitleBarView.setVisibility(View.GONE);
        mItemThumbnailTitleView.setText("---");
    }

    /**
     * Size, text and the showcase stop are applied only when the button goes from hidden to
     * visible, and a running showcase is stopped only on a non-video item. The visibility itself
     * is set on every call.
     */
    public void setBackToPresentationButtonVisibility(boolean visible) {
        if ( visible == true &&
             mBackToPresentationButtonBaseView.getVisibility() != View.VISIBLE ) {
            updateBackToPresentationButtonSize();
            updateBackToPresentationButtonText();
            PresentationController presentationController = mViewerActivity.getPresentationController();
            if ( mPlayingShowcase && !presentationController.isCurrentItemVideo() ) {
                mPlayingShowcase = false;
                updatePlayPauseButtonState();
            }
        }
        mBackToPresentationButtonBaseView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Caps the button width at 80 percent of the horizontal gap between its base view and the
     * close button's base view; a 500-pixel gap gives 400 pixels. Both views must already be laid
     * out.
     */
    private void updateBackToPresentationButtonSize() {
        int centerSkipSize = mCloseButtonBaseView.getLeft() - mBackToPresentationButtonBaseView.getLeft();
        float textSizeMultiplier = 0.80f;
        int maxSize = (int)(centerSkipSize * textSizeMultiplier);
        mBackToPresentationButton.setMaxWidth(maxSize);
    }

    /**
     * A null or blank title uses the untitled string; otherwise the title is formatted into the
     * named template.
     */
    private void updateBackToPresentationButtonText() {
        PresentationController presentationController = mViewerActivity.getPresentationController();
        String itemTitle = presentationController.getCurrentItemTitle();
        String textToSet = null;
        if ( itemTitle == null || itemTitle.trim().isEmpty() ) {
            textToSet = mViewerActivity.getResources().getString(R.string.presentation_mode_back_to_presentation_untitled_bookmark);
        } else {
            String buttonTextTempalte = mViewerActivity.getResources().getString(R.string.presentation_mode_back_to_presentation_named_bookmark);
            textToSet = String.format(buttonTextTempalte, itemTitle);
        }
        mBackToPresentationButton.setText(textToSet);
    }

    public void onLabelsUpdated() {
    }

    /**
     * Previous and next buttons appear only when there is more than one item.
     */
    private void updateJumpButtonVisibilities() {
        PresentationController presentationController = mViewerActivity.getPresentationController();
        int loadedItemsCount = presentationController.getItemCount();
        mJumpToPreviousItemButtonBaseView.setVisibility(loadedItemsCount > 1 ? View.VISIBLE : View.GONE);
        mJumpToNextItemButtonBaseView.setVisibility(loadedItemsCount > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Button states are refreshed before the panel becomes visible, so it never shows a stale
     * icon.
     */
    private void setPlaybackControlPanelVisibility(boolean visible) {
        if ( visible == true ) {
            updateContinuousReplayButtonState();
            updatePlayPauseButtonState();
        }

        mPresentationPlaybackControlPanelBaseView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * When stopped, the button shows the play symbol in the pressed color; when playing, it shows
     * pause in the normal color, each with its own size and padding.
     */
    private void updatePlayPauseButtonState() {
        String symbolCode = "";
        int symbolColor = 0;
        float symbolSize = 0.0f;
        int symbolPadding = 0;
        if ( mPlayingShowcase == false ) {
            symbolCode = mViewerActivity.getResources().getString(R.string.ICON_PRESENTATION_MODE_PLAY);
            symbolColor = mIconTextColorPressed;
            symbolSize = mViewerActivity.getResources().getDimension(R.dimen.presentation_mode_continuous_playback_button_text_size_play);
            symbolPadding = mViewerActivity.getResources().getDimensionPixelSize(R.dimen.presentation_mode_continuous_playback_button_padding_play);
        } else {
            symbolCode = mViewerActivity.getResources().getString(R.string.ICON_PRESENTATION_MODE_PAUSE);
            symbolColor = mIconTextColorNormal;
            symbolSize = mViewerActivity.getResources().getDimension(R.dimen.presentation_mode_continuous_playback_button_text_size_pause);
            symbolPadding = mViewerActivity.getResources().getDimensionPixelSize(R.dimen.presentation_mode_continuous_playback_button_padding_pause);
        }
        mPlayPauseButton.setText(symbolCode);
        mPlayPauseButton.setTextColor(symbolColor);
        mPlayPauseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, symbolSize);
        mPlayPauseButton.setPadding(symbolPadding, symbolPadding, symbolPadding, symbolPadding);
    }

    public void updateContinuousReplayButtonState() {
        // Enabled looping is drawn in the pressed color.
        mContinuousReplayButton.setTextColor(mShowcaseLoopingEnabled == true ? mIconTextColorPressed : mIconTextColorNormal);
    }

    private void setUIAlpha(float alpha) {
        mUIRootView.setAlpha(alpha);
    }

    /**
     * Fades the controls back to full opacity from their current alpha, with the duration
     * shrinking to the remaining distance: starting at 0.4 gives 300 times 0.6, or 180 ms. If the
     * controls are already opaque, only the idle timer restarts.
     */
    private void startUIFadeIn() {
        if ( mUIFadeInInProgress == true) {
            return;
        }

        cancelUIFadeOut(); // because we'll reschedule at the end anyway

        float beginAlpha = mUIRootView.getAlpha();
        if ( beginAlpha >= 1.0f ) {
            scheduleUIFadeOut();
            return;
        }

        // Edge zones take taps only while the controls are hidden.
        mLeftSideActiveZone.setVisibility(View.GONE);
        mRightSideActiveZone.setVisibility(View.GONE);

        mUIFadeInInProgress = true;
        float endAlpha = 1.0f;
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(beginAlpha, endAlpha);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float animatedValue = (Float) animation.getAnimatedValue();
                setUIAlpha(animatedValue);
            }
        });
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // A cancelled fade-in has to clear the flag, or no later fade-in could start.
                mUIFadeInInProgress = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setUIAlpha(1.0f);
                // The idle timer restarts only after the fade-in has completed.
                scheduleUIFadeOut();
                mUIFadeInInProgress = false;
            }
        });
        alphaAnimator.setDuration((int)(((float)UI_FADEIN_FADEOUT_TIME_IN_MS) * (endAlpha - beginAlpha)));
        alphaAnimator.setInterpolator(new LinearInterpolator());

        // Listeners are removed before the fade-out is cancelled, because cancelling a
        // ValueAnimator also calls onAnimationEnd, which would hide the root and show the edge
        // zones.
        mUIRootView.clearAnimation();
        if ( mUIFadeOutAnimator != null ) {
            mUIFadeOutAnimator.removeAllListeners();
            mUIFadeOutAnimator.cancel();
            mUIFadeOutAnimator = null;
        }
        // A finished fade-out leaves the root INVISIBLE, so it must be made visible for the
        // fade-in to show.
        mUIRootView.setVisibility(View.VISIBLE);
        alphaAnimator.start();
    }

    /**
     * Fades the controls to transparent over the full duration, or does nothing if they are
     * already transparent. At the end the root becomes INVISIBLE and the edge zones take over tap
     * navigation.
     */
    private void startUIFadeOut() {
        float beginAlpha = mUIRootView.getAlpha();
        if ( beginAlpha <= 0.0f ) {
            return;
        }

        float endAlpha = 0.0f;
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(beginAlpha, endAlpha);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float animatedValue = (Float) animation.getAnimatedValue();
                setUIAlpha(animatedValue);
            }
        });
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setUIAlpha(0.0f);
                mUIRootView.setVisibility(View.INVISIBLE);
                mLeftSideActiveZone.setVisibility(View.VISIBLE);
                mRightSideActiveZone.setVisibility(View.VISIBLE);
            }
        });
        alphaAnimator.setDuration(UI_FADEIN_FADEOUT_TIME_IN_MS);
        alphaAnimator.setInterpolator(new LinearInterpolator());

        mPresentationPlaybackControlPanelBaseView.clearAnimation();
        // Stored so startUIFadeIn can cancel this animation.
        mUIFadeOutAnimator = alphaAnimator;
        alphaAnimator.start();
    }

    /**
     * With looping on, the next item is always scheduled; with looping off, it is scheduled only
     * before the last item, and on the last item the showcase stops. For example, with 4 items at
     * index 3 the showcase ends.
     */
    private void prepareAutoShowcaseForJumpingToNextItem() {
        Log.d(LOG_TAG, "prepareAutoShowcaseForJumpingToNextItem ()");
        boolean bReadyToJump = false;
        if ( mShowcaseLoopingEnabled == true ) {
            bReadyToJump = true;
        } else {
            PresentationController presentationController = mViewerActivity.getPresentationController();
            int itemCount = presentationController.getItemCount();
            int currentItemIndex = presentationController.getCurrentItemIndex();
            if ( currentItemIndex < (itemCount - 1) ) {
                bReadyToJump = true;
            }
        }

        if ( bReadyToJump == true ) {
            scheduleAutomaticJumpToNextItem();
        } else {
            // ending auto-showcase on last item if continuous playback is turned off
            mPlayingShowcase = false;
            updatePlayPauseButtonState();
        }
    }

    /**
     * Each call posts a new action and makes any earlier one stale.
     */
    private void scheduleAutomaticJumpToNextItem() {
        mShowcaseAutoStepHandler.postDelayed(new ShowcaseAutoStepAction(++mLastShowcaseAutoStepActionIndex),AUTO_SHOWCASE_ITEM_SHOW_LENGTH_IN_MS);
    }

    private void cancelAutomaticJumpToNextItem() {
        Log.d(LOG_TAG, "cancelAutomaticJumpToNextItem ()");
        ++mLastShowcaseAutoStepActionIndex; // the current edition of the automatic jump action will be invalidated this way
    }

    /**
     * Movie position updates stay off until the matching ItemJumpAction runs.
     */
    private void scheduleJumpToItem(int index, int startingFrame) {
        mCanUpdateSeekBarMoviePosition = false;
        mItemJumpActionHandler.postDelayed(new ItemJumpAction(++mLastItemJumpActionIndex, index, startingFrame),SEEKBAR_ITEM_JUMP_DELAY_IN_MS);
    }

    private void cancelJumpToItem() {
        Log.d(LOG_TAG, "cancelJumpToItem ()");
        ++mLastItemJumpActionIndex; // the current edition of the item jump action will be invalidated this way
        mCanUpdateSeekBarMoviePosition = true;
    }

    /**
     * Restarting the timer makes any earlier fade-out still queued stale.
     */
    private void scheduleUIFadeOut() {
        mUIFadeOutActionHandler.postDelayed(new UIFadeOutAction(++mLastUIFadeOutActionIndex),UI_FADEOUT_DELAY_IN_MS);
    }

    private void cancelUIFadeOut() {
        ++mLastUIFadeOutActionIndex; // the current edition of the UI fade out action will be invalidated this way
    }
}
