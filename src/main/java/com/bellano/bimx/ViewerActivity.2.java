package com.bellano.bimx;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.engine.Camera;
import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.gallery.GalleryController;
import com.bellano.bimx.hm.documentnavigation.BookMarkManagerController;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.documentnavigation.PresentationController;
import com.bellano.bimx.hm.documentnavigation.PresentationView;
import com.bellano.bimx.hm.documentnavigation.marker.MarkerManagerController;
import com.bellano.bimx.hm.elementinfo.ElementPropertiesController;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.ProgressView;
import com.bellano.bimx.hm.modelviewer.TreeView;
import com.bellano.bimx.hm.modelviewer.ViewerActionBar;
import com.bellano.bimx.hm.teamworkclient.TWMailCache;
import com.bellano.bimx.measure.MeasureControllerDelegate;
import com.bellano.bimx.measure.MeasureDrawingSelectorView;
import com.bellano.bimx.preferences.SettingsFragment;
import com.bellano.bimx.preferences.SettingsListener;
import com.bellano.bimx.utils.CreateShareContentTask;
import com.bellano.bimx.utils.SettingsHelper;
import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;

public class ViewerActivity extends BaseActivity implements Viewer2D.Viewer2DListener, SettingsListener, MessagingViewPresenter,
    MessageController.MessageControllerListener, LoginAlert.LoginAlertListener, CreateShareContentTask.ShareContentPresenter {

    public enum MODE {
        TREE, MODE_2D, MODE_3D, INITIAL, MODE_SETTINGS
    };

    public static String mHomeAddr3DGuid;
    public static volatile ViewerActivity mViewerActivity = null;
    private Viewer3D mViewer3D = null;
    private Viewer2D mViewer2D = null;
    private MarkerManagerController mMarkerManagerController;
    private ElementPropertiesController mElementPropertiesController;

    public boolean mDrawingSelectorPopupOn = false;
    private boolean mBookMarkPopup = false;
    private MODE mMode;
    private TreeView mTreeView;
    private ViewerActionBar mViewerActionbar;
    private View mMarkerPositionView;
    private BookMarkManagerController mBookMarkView;
    private boolean mConfigChanged;
    private boolean mIsTablet;
    private ToolTipRelativeLayout mTooltipLayout;
    private RelativeLayout mMarkerTargetView;
    private LinearLayout mMarkerContainer;
    public ToolTipView mMarkerTooltip;
    private boolean mBimInfoPopupOn;
    public boolean mMarkerPopupOn;
    private boolean mSettingsPopupOn;
    private SettingsFragment mSettingHM;
    private boolean mSettingsPrintShow;
    private boolean mSettingAdvancedShow;
    private MODE mPreviousMode;
    private boolean mSwitchingToVrView = false;
    private ViewGroup root;
    private BookmarkCardView mBookmarkCardView;
    private BookmarkCardView.BookmarkCardViewEventListener mBookmarkCardViewEventListener;
    private PresentationController mPresentationController = null;
    private PresentationView mPresentationView;
    private int mNormalSystemUiVisibility = 0;

    private void updateHistoryItemRelatedSettingsUI() {
        if (mMode == MODE.MODE_3D) {
            Viewer3D viewer3D = mViewer3D;
            // Settings is read on the GL thread through queueEvent, because the 3D engine state
            // belongs to the render thread; outside 3D mode nothing is updated.
            viewer3D.getES2Surface().queueEvent(new Runnable() {
                @Override
                public void run() {
                    ViewerActivity activity = ViewerActivity.this;
                    SettingsHelper.setShading(activity, Settings.getShadingMode(false));
                    // Projection is stored as an int, 1 for orthographic and 0 for perspective.
                    SettingsHelper.setProjection(activity, Settings.isInOrthoMode() ? 1 : 0);
                    SettingsHelper.setCameraViewCone(activity, (int) Settings.getCameraViewCone());
                    SettingsHelper.setZoneEnabled(activity, Settings.isZonesEnabled());
                    mViewer3D.setZonesEnabled();
                }
            });
        }
    }

    public void showBookmarkCardView(boolean isZOrder) {
        if (mBookmarkCardViewEventListener == null) {
            mBookmarkCardViewEventListener = new BookmarkCardViewEventListener();
        }
        GalleryController galleryController = mViewer3D.getGalleryController();
        if (galleryController != null) {
            galleryController.setReloadNeeded(true);
        }
        mBookmarkCardView = new BookmarkCardView(ViewerActivity.this, false, mBookmarkCardViewEventListener, isZOrder);
        root.addView(mBookmarkCardView);
    }

    public void hideBookmarkCardView(boolean animated, final Runnable callback) {
        // Does nothing when no card is shown. The animated path passes the callback to closeCard;
        // the immediate path removes the view itself and then runs the callback.
        if (mBookmarkCardView == null) return;
        if (animated) {
            mBookmarkCardView.closeCard(true, null, callback);
        } else {
            InputMethodManager inputMethodManager;
            inputMethodManager = (InputMethodManager)mViewerActivity.getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the card view is removed, while the window token is
            // still valid.
            inputMethodManager.hideSoftInputFromWindow(root.getWindowToken(), 0);
            GalleryController galleryController = mViewer3D.getGalleryController();
            if (galleryController != null) {
                // After closing, the gallery reloads only if a configuration change happened,
                // while opening the card always marks it for reload.
                galleryController.setReloadNeeded(mConfigChanged);
            }
            root.removeView(mBookmarkCardView);
            mBookmarkCardView.releaseResources();
            // Clearing the field is what makes isBookmarkCardViewVisible return false.
            mBookmarkCardView = null;
            if (callback != null) {
                callback.run();
            }
        }
    }

    public BookmarkCardView getBookmarkCardView() {
        return mBookmarkCardView;
    }

    public boolean isBookmarkCardViewVisible() {
        return mBookmarkCardView != null;
    }

    public boolean isInPresentationMode() {
        return mPresentationController != null;
    }

    public PresentationController getPresentationController() {
        return mPresentationController;
    }

    public PresentationView getPresentationView() {
        return mPresentationView;
    }

    public boolean openPresentationMode(PresentationController.BookmarkItemType startItemTypeFilter, BookmarkCardView.PreviewImageResources bgImages) {
        if (isInPresentationMode()) {
            return false;
        }
        closeMeasureTool();
        if (mViewer2D != null) {
            mViewer2D.onBeforePresentationModeOpened();
        }
        if (mViewer3D != null) {
            mViewer3D.onBeforePresentationModeOpened();
        }
        // The visibility flags are saved before the immersive ones are applied, and
        // closePresentationMode puts exactly these flags back.
        mNormalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        setupUiForPresentationMode();
        mPresentationView.showPresentationControls();
        // mPresentationController is set only after the UI is prepared, and isInPresentationMode
        // reads it as non-null, so this assignment is what marks presentation mode as open; a
        // second call returns false before any of this runs.
        mPresentationController = new PresentationController(this, mPresentationView, startItemTypeFilter);
        mPresentationController.setPreviewImageResources(bgImages);
        mPresentationController.loadBookmarks();
        if (mViewer2D != null) {
            mViewer2D.onAfterPresentationModeOpened();
        }
        if (mViewer3D != null) {
            mViewer3D.onAfterPresentationModeOpened();
        }

        ProgressView progressView = BaseApplication.ProgressView();
        if (progressView != null) {
            Resources res = getResources();
            progressView.setFrameTopMargin(0);
            progressView.setCreditImageMargin(res.getDimensionPixelSize(R.dimen.credit_floating_image_margin_top_presentation_mode),
                                                     res.getDimensionPixelSize(R.dimen.credit_floating_image_margin_right_presentation_mode));
        }
        return true;
    }

    private void setupUiForPresentationMode() {
        int systemUiVisibility =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                0;
        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    public void closePresentationMode() {
        if (!isInPresentationMode()) {
            return;
        }
        // The saved flags are restored first, then controls and preview images are released;
        // clearing mPresentationController ends presentation mode for isInPresentationMode before
        // the viewers get their closed callbacks.
        getWindow().getDecorView().setSystemUiVisibility(mNormalSystemUiVisibility);
        mPresentationView.hidePresentationControls();
        mPresentationController.releasePreviewImageResources();
        mPresentationController = null;
        if (mViewer3D != null) {
            mViewer3D.onAfterPresentationModeClosed();
        }
        if (mViewer2D != null) {
            mViewer2D.onAfterPresentationModeClosed();
        }

        ProgressView progressView = BaseApplication.ProgressView();
        if (progressView != null) {
            Resources res = getResources();
            progressView.setFrameTopMargin(res.getDimensionPixelSize(R.dimen.viewer_activity_progressbar_layout_margin_top));
            progressView.setCreditImageMargin(res.getDimensionPixelSize(R.dimen.credit_floating_image_margin_top_normal),
                                                     res.getDimensionPixelSize(R.dimen.credit_floating_image_margin_right_normal));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes such as a dialog or the task switcher can reset the system UI flags, so
        // the immersive flags are applied again whenever focus returns in presentation mode.
        if (hasFocus && isInPresentationMode()) {
            setupUiForPresentationMode();
        }
    }

    /**
     * Show BookMarkManagerController.
     */
    public void initializeBookmarkManagerController() {
        final MODE mode = getMode();
        // Old bookmark views are cleared and the marker popup is closed first, so only one popup
        // is showing.
        getBookMarkView().removeAllViews();
        closeMarkerManager();
        BookMarkManagerController bookMarkView;
        if (mIsTablet) {
            bookMarkView = new BookMarkManagerController(this, mode);
        } else {
            // On phones the manager comes from the layout and replaces mBookMarkView; on tablets a
            // new controller is built and stored through setBookMarkView.
            mBookMarkView = (BookMarkManagerController) findViewById(R.id.bookmark_manager_display);
            bookMarkView = getBookMarkView();
            bookMarkView.setBackgroundColor(Color.WHITE);
        }
        bookMarkView.setMode(mode);
        bookMarkView.setViewerActivity(this);
        bookMarkView.init();
        bookMarkView.setBookMarkControllerListener(getBookmarkListener());
        if (mIsTablet) {
            mViewerActionbar.getModelViewerActionBar().setClickable(false);
        } else {
            showActionBar(false);
        }
        setBookMarkView(bookMarkView);
        showBookMarkPopup(bookMarkView);
    }
    public void closeMarkerManager() {
        // Does nothing unless the marker popup is open; otherwise it frees the bitmaps of both
        // controllers and hands the action bar back.
        if (mMarkerPopupOn) {
            mMarkerManagerController.cleanBitmaps();
            mElementPropertiesController.cleanBitmaps();
            if (mIsTablet) {
                mMarkerTargetView.setVisibility(View.GONE);
            } else {
                mMarkerContainer.setVisibility(View.GONE);
            }
            mMarkerPopupOn = false;
            mViewerActionbar.setClickable(true);
            showActionBar(true);
        }
    }

    public void refreshTree() {
        mTreeView.refresh();
    }

    public void onShowCardboardView() {
        float[] cameraPosition = Camera.getCameraPosition();
        Camera.updateViewMatrix();
        float[] cameraViewMatrix = Camera.getViewMatrixWithoutPitch();
        // clear the translation part of the view matrix
        cameraViewMatrix[12] = 0;
        cameraViewMatrix[13] = 0;
        cameraViewMatrix[14] = 0;

        int shadingMode = Settings.getShadingMode(false);
        boolean isOrthoMode = Settings.isInOrthoMode();

        // start vr intent
        mSwitchingToVrView = true;
        finishScreen();

        Intent cardboardViewerIntent = new Intent();
        cardboardViewerIntent.setClass(getApplicationContext(), CardboardViewerActivity.class);

        DocumentNavigation nav = getNavigation();
        Address3D model3dAddr = (nav != null) ? nav.getCurrentPublisherItem3D() : null;
        if (model3dAddr != null) {
            cardboardViewerIntent.putExtra("modelGuid", model3dAddr.GuidString());
        }

        if (mHomeAddr3DGuid != null) {
            cardboardViewerIntent.putExtra("homeAddressGuid", mHomeAddr3DGuid);
        }
        cardboardViewerIntent.putExtra("cameraPosition", cameraPosition);
        cardboardViewerIntent.putExtra("cameraViewMatrix", cameraViewMatrix);
        cardboardViewerIntent.putExtra("shadingMode", shadingMode);
        cardboardViewerIntent.putExtra("isOrthoMode", isOrthoMode);
        startActivity(cardboardViewerIntent);
    }

    public void showDrawingSelectorView(final View parent, final MeasureControllerDelegate delegate) {
        mBookMarkPopup = false;
        // Only one drawing selector may be open, so any existing one is removed before the new one
        // is built.
        if (mDrawingSelectorPopupOn) {
            removeDrawingSelectorPopup();
        }
        mDrawingSelectorPopupOn = true;
        final MeasureDrawingSelectorView drawingSelectorView = new MeasureDrawingSelectorView(this, delegate);
        if (mIsTablet) {
            // Tablet only: an anchor view is placed under the centre of the tapped control, twice
            // the arrow size wide and one arrow size high. For example, with a 22 dp arrow at 2x
            // density (44 px) and a centre x of 300, the anchor starts at 256 and is 88 px wide.
            float parentCenterX = parent.getX() + parent.getWidth()/2;
            float parentCenterY = parent.getY() + parent.getHeight()/2;
            float arrowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
                    getResources().getDisplayMetrics());
            View measurePositionView = findViewById(R.id.viewer2d_measure_position_view);
            RelativeLayout.LayoutParams measurePositionViewLayoutParam =
                    (RelativeLayout.LayoutParams) measurePositionView.getLayoutParams();
            measurePositionViewLayoutParam.leftMargin = (int) (parentCenterX - arrowSize);
            measurePositionViewLayoutParam.topMargin = (int) parentCenterY;
            // This simplifies to 2 * arrowSize, and the height below simplifies to arrowSize.
            measurePositionViewLayoutParam.width = (int) ((parentCenterX + arrowSize) - (parentCenterX - arrowSize));
            measurePositionViewLayoutParam.height = (int) ((parentCenterY + arrowSize) - (parentCenterY));
            measurePositionView.setLayoutParams(measurePositionViewLayoutParam);
            int drawingSelectorPopupWidth = getMeasureDrawingSelectorPopupWidthInPx();
            drawingSelectorView.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            drawingSelectorPopupWidth,
                            RelativeLayout.LayoutParams.MATCH_PARENT));

            final ToolTip toolTip = new ToolTip()
                    .enableSideArrow(false)
                    .withContentView(drawingSelectorView)
                    .withColor(Color.WHITE)
                    .withShadow(true);

            mMarkerTooltip = mTooltipLayout.showToolTipForView(toolTip, measurePositionView);

            RelativeLayout.LayoutParams toolTipViewLayoutParams = (RelativeLayout.LayoutParams)mMarkerTooltip.getLayoutParams();
            // The bottom margin is set to the control's bottom edge so the popup stays above it.
            toolTipViewLayoutParams.bottomMargin  = parent.getBottom();
            mMarkerTooltip.setLayoutParams(toolTipViewLayoutParams);

            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            animation.setDuration(1000);
            animation.setStartOffset(0);
            animation.setStartTime(System.currentTimeMillis());
            mMarkerTargetView.startAnimation(animation);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeDrawingSelectorPopup();
                }
            });
            mViewerActionbar.setClickable(false);
        } else {
            showActionBar(false);
            mMarkerContainer.setBackgroundColor(Color.WHITE);
            mMarkerContainer.removeAllViews();
            mMarkerContainer.addView(drawingSelectorView);
            mMarkerContainer.setVisibility(View.VISIBLE);
        }
    }

    public void onShowSettings() {
        mSettingsPopupOn = true;
        int popUpFrameId;

        if (mIsTablet) {
            ViewGroup popUpView = new LinearLayout(this);
            // A fixed id is needed because the settings fragment is added to this container by id
            // in the transaction below.
            popUpFrameId = 10001;
            popUpView.setId(popUpFrameId);
            int popUpWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                    getResources().getDisplayMetrics());
            popUpView.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            popUpWidth,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));

            // All tablet popups share the single mMarkerTooltip slot, so the previous tooltip is
            // removed before the new one is shown.
            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }

            final ToolTip toolTip = new ToolTip()
                    .enableSideArrow(false)
                    .withContentView(popUpView)
                    .withColor(Color.WHITE)
                    .withShadow(true);

            mMarkerTooltip = mTooltipLayout.showToolTipForView(toolTip, mViewerActionbar.getSettingsIcon());

            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            animation.setDuration(1000);
            animation.setStartOffset(0);
            animation.setStartTime(System.currentTimeMillis());
            mMarkerTargetView.startAnimation(animation);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeSettingsPopup();
                }
            });
            mViewerActionbar.setClickable(false);
            // The mode is stored so removeSettingsPopup can restore it; on tablets the mode itself
            // stays unchanged while the popup is shown.
            mPreviousMode = mMode;
        } else {
            popUpFrameId = R.id.settings_root;
            (findViewById(popUpFrameId)).setVisibility(View.VISIBLE);
            mPreviousMode = mMode;
            mMode = MODE.MODE_SETTINGS;
            mViewerActionbar.update();
        }

        ModelManager mgr = ModelManager.Get();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Bundle data = new Bundle();
        // The flags below are read from mPreviousMode, which is why it has to be set in both
        // branches first.
        data.putBoolean("KEY_FROMVIEWER3D", mPreviousMode == MODE.MODE_3D);
        data.putBoolean("KEY_ISMODELLOADED", mViewer3D.isModelIsLoaded());
        data.putSerializable("key_modelsettings", getViewer3D().getModelDependentSettings());
        if (mPreviousMode == MODE.MODE_3D) {
            data.putBoolean("KEY_ISMEASUREMODE", mViewer3D.isInMeasureMode());
        } else if (mPreviousMode == MODE.MODE_2D) {
            data.putBoolean("KEY_ISMEASUREMODE", mViewer2D.isInMeasureMode());
        } else {
            data.putBoolean("KEY_ISMEASUREMODE", false);
        }

        // Only hypermodels provide teamwork, update and message state; other models get false for
        // all of these, and KEY_FROMVIEWER is always true for them.
        if (mgr.getModelBase() instanceof HyperModel) {
            HyperModel hypermodel = (HyperModel) mgr.getModelBase();
            data.putBoolean("KEY_HYPERMODEL", true);
            data.putBoolean("KEY_FROMVIEWER", mTreeView.getVisibility() == View.GONE);
            data.putBoolean("KEY_ISTEAMWORK", hypermodel.IsTeamwork());
            data.putBoolean("KEY_HASUPDATE", hypermodel.HasUpdate());
            // True when the model has at least one unread teamwork message.
            data.putBoolean("KEY_HASUNREADMESSAGE", TWMailCache.unreadMailCount(hypermodel.GetID()) > 0);
            data.putBoolean("KEY_SHOULDSHOWEXTENSIONMENUITEMS", true);
        } else {
            data.putBoolean("KEY_HYPERMODEL", false);
            data.putBoolean("KEY_FROMVIEWER", true);
            data.putBoolean("KEY_ISTEAMWORK", false);
            data.putBoolean("KEY_HASUPDATE", false);
            data.putBoolean("KEY_HASUNREADMESSAGE", false);
            data.putBoolean("KEY_SHOULDSHOWEXTENSIONMENUITEMS", false);
        }
        mSettingHM = SettingsFragment.create(data);
        mSettingHM.setSettingsListener(this);
        transaction.add(popUpFrameId, mSettingHM);
        // The back stack entry lets removeSettingsPopup pop this fragment along with any nested
        // settings pages.
        transaction.addToBackStack("settings_popup");

        transaction.commit();
    }

    public void removeSettingsPopup() {
        mSettingsPopupOn = false;
        mSettingAdvancedShow = false;
        mSettingsPrintShow = false;
        // Up to three back stack entries are popped, which covers the settings root plus up to two
        // nested pages; any deeper entries stay on the stack.
        if (getFragmentManager().getBackStackEntryCount() > 2) {
           getFragmentManager().popBackStack();
        }
        if (getFragmentManager().getBackStackEntryCount() > 1) {
           getFragmentManager().popBackStack();
        }
        if (getFragmentManager().getBackStackEntryCount() > 0) {
           getFragmentManager().popBackStack();
        }
        showActionBar(true);
        if (mIsTablet) {
            mMarkerTargetView.setVisibility(View.GONE);
            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }
            mViewerActionbar.setClickable(true);
        } else {
            (findViewById(R.id.settings_root)).setVisibility(View.GONE);
            // On phones the mode saved in onShowSettings is restored here, replacing
            // MODE_SETTINGS.
            mMode = mPreviousMode;
            mViewerActionbar.update();
        }
    }

    public void showBimInfo(ViewGroup infoContainer, View markerIconView) {
        mBimInfoPopupOn = true;
        if (mIsTablet) {
            RelativeLayout.LayoutParams markerPositionViewLayoutParam =
                    (RelativeLayout.LayoutParams) mMarkerPositionView.getLayoutParams();
            int arrowSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
                                                            getResources().getDisplayMetrics());
            // On tablets the anchor's top-left corner is moved up and left of the marker icon by
            // one arrow size, 22 dp, so the tooltip arrow points at the icon.
            markerPositionViewLayoutParam.leftMargin = (int) (markerIconView.getX() - arrowSize);
            markerPositionViewLayoutParam.topMargin = (int) (markerIconView.getY() - arrowSize);
            mMarkerPositionView.setLayoutParams(markerPositionViewLayoutParam);

            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }

            final ToolTip toolTip = new ToolTip()
                    .withContentView(infoContainer)
                    .withColor(Color.WHITE)
                    .withShadow(true)
                    .setNeedToOverrideShowBelow(false);
            mMarkerTooltip = mTooltipLayout.showToolTipForView(toolTip, mMarkerPositionView);

            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            animation.setDuration(1000);
            animation.setStartOffset(0);
            animation.setStartTime(System.currentTimeMillis());
            mMarkerTargetView.startAnimation(animation);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeBimInfoPopup();
                }
            });
            mViewerActionbar.setClickable(false);
        } else {
            mViewerActionbar.update();
            mMarkerContainer.removeAllViews();
            mMarkerContainer.addView(infoContainer);
            mMarkerContainer.setVisibility(View.VISIBLE);
        }
    }
}
