/*
 * Runs the model viewer screen. It always builds a 3D viewer; for hyper-models it also builds a
 * hidden 2D drawing viewer and an index tree, and it moves mMode between them as the navigation
 * object opens history items. Popups for bookmarks, markers, zones, links, measuring, settings,
 * messaging and web pages share one tooltip field and a tap-catching target view on tablets, or a
 * full-screen container on phones, and each keeps an on-flag that Back and configuration changes
 * consult. Receivers registered in onResume turn engine and view broadcasts into these popups.
 * Engine work is queued to the GL thread, UI work is posted back with runOnUiThread, and closing
 * goes through finishScreen, which shuts the engine down first.
 */
package com.bellano.bimx;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.bellano.bimx.dialogs.BookmarkAlert;
import com.bellano.bimx.dialogs.DocumentAlert;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.dialogs.OpenInShowElemAlert;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.engine.Camera;
import com.bellano.bimx.engine.Gallery;
import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.gallery.GalleryController;
import com.bellano.bimx.hm.documentnavigation.BookMark;
import com.bellano.bimx.hm.documentnavigation.BookMarkFavoriteView;
import com.bellano.bimx.hm.documentnavigation.BookMarkManagerController;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView;
import com.bellano.bimx.hm.documentnavigation.BookmarkManager;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.documentnavigation.GSViewPager;
import com.bellano.bimx.hm.documentnavigation.HistoryItemHandler;
import com.bellano.bimx.hm.documentnavigation.PresentationController;
import com.bellano.bimx.hm.documentnavigation.PresentationView;
import com.bellano.bimx.hm.documentnavigation.PublisherItemPage;
import com.bellano.bimx.hm.documentnavigation.TransitionCommon;
import com.bellano.bimx.hm.documentnavigation.TransitionItem;
import com.bellano.bimx.hm.documentnavigation.data.CategorizedDocuments;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.documentnavigation.marker.DisplayedElemLink;
import com.bellano.bimx.hm.documentnavigation.marker.DisplayedIESMarker;
import com.bellano.bimx.hm.documentnavigation.marker.DisplayedMarker;
import com.bellano.bimx.hm.documentnavigation.marker.DisplayedTextLink;
import com.bellano.bimx.hm.documentnavigation.marker.DisplayedZoneStamp;
import com.bellano.bimx.hm.documentnavigation.marker.MarkerManagerController;
import com.bellano.bimx.hm.documentnavigation.tileview.ElemLinkPopupView;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;
import com.bellano.bimx.hm.documentnavigation.tileview.TextLinkPopupView;
import com.bellano.bimx.hm.documentnavigation.tileview.debug.DebugOverlayView;
import com.bellano.bimx.hm.elementinfo.ElementPropertiesController;
import com.bellano.bimx.hm.hdindexbrowser.ui.HDIndexBrowserView;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.AddressACObj;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.HyperDocumentIndex;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexTree;
import com.bellano.bimx.hm.hyperdocument.nodes.PublisherItemNode;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.messaging.ui.JoinView;
import com.bellano.bimx.hm.messaging.ui.NewMessageView;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.CreditImageView;
import com.bellano.bimx.hm.modelviewer.Marker3DOverlayView;
import com.bellano.bimx.hm.modelviewer.ProgressView;
import com.bellano.bimx.hm.modelviewer.TreeView;
import com.bellano.bimx.hm.modelviewer.ViewerActionBar;
import com.bellano.bimx.hm.teamworkclient.LoginController;
import com.bellano.bimx.hm.teamworkclient.LoginProcess;
import com.bellano.bimx.hm.teamworkclient.LoginState;
import com.bellano.bimx.hm.teamworkclient.TWMailCache;
import com.bellano.bimx.iab.InAppBillingActivity;
import com.bellano.bimx.measure.MeasureControllerDelegate;
import com.bellano.bimx.measure.MeasureDrawingSelectorView;
import com.bellano.bimx.measure.MeasurePopupView;
import com.bellano.bimx.preferences.PrintArea;
import com.bellano.bimx.preferences.PrintScale;
import com.bellano.bimx.preferences.SettingsAdvanced;
import com.bellano.bimx.preferences.SettingsFragment;
import com.bellano.bimx.preferences.SettingsListener;
import com.bellano.bimx.preferences.SettingsPrint;
import com.bellano.bimx.printing.PrintCustomContent;
import com.bellano.bimx.utils.AssetCache;
import com.bellano.bimx.utils.BIMxFile;
import com.bellano.bimx.utils.BitmapHelper;
import com.bellano.bimx.utils.CreateShareContentTask;
import com.bellano.bimx.utils.FeedBack;
import com.bellano.bimx.utils.MarketUtils;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bimx.utils.Network;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bimx.utils.UIUtils;
import com.bellano.bimx.utils.XLog;
import com.bellano.bxengine.utility.BXGuid;
import com.bellano.bxengine.utility.BXHelper;
import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/** 
 * BIMx Model Viewer (HM) Activity
 */
public class ViewerActivity extends BaseActivity implements Viewer2D.Viewer2DListener, SettingsListener,
        MessagingViewPresenter, MessageController.MessageControllerListener, LoginAlert.LoginAlertListener,
        CreateShareContentTask.ShareContentPresenter {
    private static final boolean SWITCH_DEBUG_OVERLAY = false;
    private static final boolean ENABLE_DEBUG_OVERLAY = false;

    public static final boolean BOOKMARK_CARD_SHOW_IN_POPUP_ON_TABLET = false;

    public static final String PARAM_MODE = "viewer_mode";

    private static final String BENCH_TAG = "BENCH_TAG";

    public static final String TAG = "ViewerActivity";
    public static final String MODEL_LOG = "model_log";

    public static final int REQUEST_SETTINGS = 1;
    public static final int REQUEST_HELP = 3;
    public static final int REQUEST_SHOW_BIMINFO_SEPARATE_ACTIVITY = 2;

    /**
     * These hold the same values as PHOTO_PICKED and IMAGE_PICKED, which are the codes
     * onActivityResult actually compares against.
     */
    public static final int REQUEST_IMAGE_FROM_GALLERY = 10001;
    public static final int REQUEST_PHOTO = 10000;

    public static final boolean USE_BOOKMARK_CARD_VIEW = true;
    /**
     * Follows USE_BOOKMARK_CARD_VIEW, so changing that one constant changes both flags together.
     */
    public static final boolean USE_BOOKMARK_CARD_VIEW_LIST_ITEMS_ON_3D_MARKER_POPUP = USE_BOOKMARK_CARD_VIEW;
    public static final boolean USE_BOOKMARK_CARD_VIEW_LIST_ITEMS_ON_MEASURE_DRAWING_SCALE_POPUP = false;

    /**
     * Fade-in length in milliseconds for the tablet target view, used by the popups that animate
     * it before showing their tooltip.
     */
    private static final int ANIMATION_OVERLAY_DURATION = 1000;

    /**
     * Engine camera animation state codes; animationFinished compares the state it receives
     * against CAMERA_ANIMATION_STATE_TO_GHOST and CAMERA_ANIMATION_STATE_TO_GHOST_REV.
     */
    private static final int CAMERA_ANIMATION_STATE_ANIMATE = 2;
    private static final int CAMERA_ANIMATION_STATE_DISABLE_INPUT = 128;
    private static final int CAMERA_ANIMATION_STATE_FADE_IN = 1154;
    private static final int CAMERA_ANIMATION_STATE_FREE_CONTROL = 32;
    private static final int CAMERA_ANIMATION_STATE_HEAD_BOB = 2050;
    private static final int CAMERA_ANIMATION_STATE_ORBIT = 16;
    private static final int CAMERA_ANIMATION_STATE_PAN = 4;
    private static final int CAMERA_ANIMATION_STATE_RUBBING_THAT_PLANE = 64;
    private static final int CAMERA_ANIMATION_STATE_TO_GHOST = 386;
    private static final int CAMERA_ANIMATION_STATE_TO_GHOST_REV = 642;
    private static final int CAMERA_ANIMATION_STATE_ZOOM = 8;

    /**
     * Reset to null in onCreate; when set, onShowCardboardView passes it to the VR activity as the
     * homeAddressGuid extra.
     */
    public static String mHomeAddr3DGuid = null;
    /**
     * Read once by onResume when coming back from the VR view to reopen that 3D address, then
     * cleared; when it is null, the first 3D node found in the index is opened instead.
     */
    public static String mLastOpenedModelAddr3dStr;
    /**
     * Shutdown handshake flags. finishScreen sets mForceShutdownStarted when it destroys a running
     * surface, and it only completes the finish once mForceShutdownFinished is true. onCreate and
     * the VR-return path of onResume reset both flags.
     */
    public static boolean mForceShutdownFinished;
    public static boolean mForceShutdownStarted;

    /**
     * The live activity. It is set in onCreate and onResume and cleared in onDestroy and
     * finishScreen. The static engine callbacks mostly check it for null before use. volatile
     * makes a write on the UI thread visible to other threads that read it.
     */
    public static volatile ViewerActivity mViewerActivity;

	/** Different modes for the viewer. */
    public enum MODE {TREE, MODE_2D, MODE_3D, INITIAL, MODE_SETTINGS};

    /**
     * Top-level container from the viewer layout. The viewers, the card view, the phone classic
     * popup and the credit image are added to it and removed from it at runtime.
     */
    private ViewGroup root;
	/** Viewer actionbar */
    private ViewerActionBar mViewerActionbar;
    /**
     * Tablet-only full-screen target shown behind a tooltip popup. Each popup replaces its click
     * listener, so a tap outside the tooltip closes whichever popup opened last.
     */
    private RelativeLayout mMarkerTargetView;
    /**
     * Invisible anchor that showMarkerPopup and showBimInfo move and resize over the tapped item,
     * so the tooltip arrow points at it.
     */
    private View mMarkerPositionView;
    /**
     * Anchor that is placed the same way for the zone, element-info, text-link and web-view
     * popups.
     */
    private View mZonePositionView;
	/** The index tree view. */
    private TreeView mTreeView;
    private DebugOverlayView mDebugView;
	/** Whether if the debug overlay was added. */
    private boolean mDebugAlreadyAdded;

	/** 3D and 2D viewers. */
    private Viewer2D mViewer2D;
    private Viewer3D mViewer3D;
    /**
     * Created in setupUI and kept for the whole activity; presentation mode only shows or hides
     * its controls.
     */
    private PresentationView mPresentationView;
    /**
     * Filled from CardboardViewerActivity when the user comes back from the VR view, together with
     * mCameraYawToSet; onCreate resets both.
     */
    public static float[] mCameraPositionToSet = null;
    public static float mCameraYawToSet = 0.0f;
    /**
     * Pending camera from the launch extras, applied once by onResume through openAndShowElements.
     * That method uses 6 values, or 3 values for a viewpoint aimed at a single element.
     */
    private float[] mCameraPositionAndViewDirectionToSet;

	/** Mode of the ViewerActivity. */
    private MODE mMode;
    /**
     * The mode that was active when settings opened. On phones mMode becomes MODE_SETTINGS
     * meanwhile, so print and settings code read this field, and removeSettingsPopup restores it.
     */
    private MODE mPreviousMode;
    /**
     * Starts as the bookmark view from the layout. On tablets initializeBookmarkManagerController
     * replaces it with a new controller that lives inside a tooltip.
     */
    private BookMarkManagerController mBookMarkView;

    /**
     * mSwitchingToVrView is set while this activity hands over to the VR activity. The next
     * onResume turns it into mReturningFromVrView, which rebuilds the viewer and reopens the last
     * 3D view once before being cleared.
     */
    private boolean mReturningFromVrView = false;
    private boolean mSwitchingToVrView = false;

    /**
     * Print and advanced settings fragments pushed over the main settings fragment; the show flags
     * below let Back pop them first.
     */
    private SettingsPrint mPrintSettings;
    private SettingsAdvanced mAdvancedSettings;

    /**
     * True only while onConfigurationChanged runs; hideBookmarkCardView copies it into the gallery
     * reload flag.
     */
    private boolean mConfigChanged;
	/** Whether the current device is a tablet or a phone. */
    private boolean mIsTablet;
    /**
     * Set by the first finishScreen call, so later calls do not restart the engine shutdown. It
     * also stops the threads that wait for a new 3D frame.
     */
    private boolean mShutdownInProgress;
	/** Ignore page selection change. */
    private int mSkipPageSelectionEvent;
    /**
     * mLayoutGuid, mOriginalUrl and mOpenInElementGUIDs hold deep-link extras read in
     * startWithHyperModel and consumed once by onResume.
     */
    private String mLayoutGuid;
    private String mOriginalUrl;
    private String[] mOpenInElementGUIDs;

    /**
     * Set while the options popup built by showClassicModelPopup is open.
     */
    private boolean mClassicPopup;
    private boolean mSettingsPopupOn;
	/** Whether the measure popup is on the screen. */
    public boolean mMeasurePopupOn;
	/** Whether the drawing selector popup is on the screen. */
    public boolean mDrawingSelectorPopupOn;
    /**
     * True while a marker target list from showMarkerPopup is open; closeMarkerManager and
     * removeMarkerPopup clear it.
     */
    public boolean mMarkerPopupOn;
	/** Whether the zone popup is on the screen. */
    public boolean mZonePopupOn;

	/** 2D text link popup on the screen */
    public boolean mTextLinkPopupOn;
	/** 2D element link popup on the screen */
    public boolean mElemLinkPopupOn;
	/** Whether the webview popup is on the screen. */
    public boolean mWebViewPopupOn;
    /**
     * mBimInfoPopupOn and mBookMarkPopup are checked by onBackPressed and onConfigurationChanged
     * to decide what to close or reopen.
     */
    private boolean mBimInfoPopupOn;
    private boolean mBookMarkPopup;
	/** Whether the messaging window is on the screen. */
    private boolean mMessagingPopupOn;
    /**
     * Host layout for the activity-level tooltips. The 2D link and measure popups use separate
     * tooltip layouts inside the viewers.
     */
    private ToolTipRelativeLayout mTooltipLayout;
    public ToolTipView mBookmarkCardViewPopupTooltipView;
    /**
     * Single tooltip slot shared by the popups. Most show methods remove the old tooltip before
     * storing a new one, and most remove methods null it. The messaging popup only hides it, so
     * showMessagePopup can show it again.
     */
    public ToolTipView mMarkerTooltip;
    /**
     * The controller last shown by showBookMarkPopup; removeFavoriteItem and removeHistoryItem
     * refresh it.
     */
    private BookMarkManagerController mBookMarkController;
    /**
     * Main settings fragment. The advanced and print pages hide it while they are on top.
     */
    private SettingsFragment mSettingHM;
    /**
     * True while the print or advanced settings page is on top; Back pops one fragment and clears
     * the flag.
     */
    private boolean mSettingsPrintShow;
    private boolean mSettingAdvancedShow;
    /**
     * Set while a favorite is being captured; the card view can read it through
     * isCreatingFavoriteItem.
     */
    private boolean mCreatingFavoriteItem = false;
  /** Common functions of PresentationView and ViewerActivity */
    private PresentationController mPresentationController = null;

    /**
     * Non-null exactly while a card view is attached to root; isBookmarkCardViewVisible and the
     * credit image placement rely on this.
     */
    private BookmarkCardView mBookmarkCardView;
    /**
     * Created by the first showBookmarkCardView call and reused by every later card view.
     */
    private BookmarkCardView.BookmarkCardViewEventListener mBookmarkCardViewEventListener;

    private WebViewController mWebViewController;
	/** Element properties popup controller. */
    private ElementPropertiesController mElementPropertiesController;

	/** Marker manager controller. */
    private MarkerManagerController mMarkerManagerController;
    /**
     * Phone container that holds the message controller view while messaging is open.
     */
    private LinearLayout mMessageView;
	/**
	 * The view of the popup in case of a phone or the target view in case
	 * of a tablet.
	 */
    private LinearLayout mMarkerContainer;

    /**
     * Options view of the classic popup. On phones it is added straight to root and removed again
     * by removeClassicModelPopup.
     */
    private BookMarkFavoriteView m3DOptions;

    /**
     * Each receiver registered in onResume is unregistered in onPause, so these deliver only while
     * the activity is in the foreground.
     */
    private BroadcastReceiver mCheckUnreadTWMessage;
    private BroadcastReceiver mElemLinkReceiver;
    private BroadcastReceiver mFavRefreshListener;
    private BroadcastReceiver mInfo3DReceiver;
    private BroadcastReceiver mLeaveReceiver;
    private BroadcastReceiver mLicenseReceiver;
    private BroadcastReceiver mLoginReceiver;
    private BroadcastReceiver mMarker3DReceiver;
    private BroadcastReceiver mMarkerReceiver;
    private BroadcastReceiver mMeasureReceiver;
    private BroadcastReceiver mModelDownloader;
    private BroadcastReceiver mTWMailRefreshCache;
    private BroadcastReceiver mTextLinkReceiver;
    private BroadcastReceiver mWebViewReceiver;
    private BroadcastReceiver mZoneReceiver;

    /**
     * System UI flags saved by openPresentationMode and restored by closePresentationMode.
     */
    private int mNormalSystemUiVisibility = 0; // Flags

    /**
     * Counts layout passes seen by the listeners added in onConfigurationChanged; a listener stops
     * waiting for a width change after the third pass.
     */
    private int mGlobalLayoutListenerCallCount = 0;

    /**
     * True from openHistoryItemWithAnimation until onTransitionToNewBookmarkItemCompleted; Back is
     * discarded meanwhile.
     */
    private boolean mHistoryItemAnimationInProgress = false;
    /**
     * History item kept for the later steps of FlyThenCrossfade and CrossfadeThenFly;
     * onFeedbackGalleryFinished reads it.
     */
    private HistoryItem mHistoryItemForPostAnimationAction = null;
    // camera state saved before a crossfade from parallel to perspective projection
    private float[] tmpCameraOrthoPos = null;
    /**
     * Filled on the GL thread by the CrossfadeThenFly path; the PerformCrossfadeToPerspective step
     * restores both values and then clears them.
     */
    private float[] tmpCameraOrthoViewVector = null;
    /**
     * Returned by onPrepareOptionsMenu, so false suppresses the options menu.
     */
    private boolean mEnableMenuButton = true;
    private AssetCache mAssetCache = null;
    public int skippedCount = 0;
    /**
     * Run by animationFinished after each ghost transition step. It stays set until
     * setOnAnimationFinished replaces it.
     */
    private Runnable onAnimationFinished = null;
    private BookMarkListenerImp mBookmarkListener = new BookMarkListenerImp();
    /**
     * Request codes for the camera photo and the picked gallery image that are attached to a new
     * message.
     */
    protected static final int PHOTO_PICKED = 10000;
    protected static final int IMAGE_PICKED = 10001;

    public DebugOverlayView getDebugView() {
        return mDebugView;
    }

    /**
     * finishScreen works on views, so it is posted to the UI thread. Because mShutdownInProgress
     * is already set by then, finishScreen takes its later-call path and completes only when
     * mForceShutdownFinished is true.
     */
    public void onShutdownFinished() {
        XLog.d(MODEL_LOG, "Engine shutdown finished, finish activity");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishScreen();
            }
        });
    }

    /**
     * Popup flags read by the popup owners and by onConfigurationChanged.
     */
    public boolean isSettingsPopupOn() {return mSettingsPopupOn;}
    public boolean isBookMarkPopup() {return mBookMarkPopup;}
    public boolean isBimInfoPopupOn() {return mBimInfoPopupOn;}
    public boolean isMarkerPopupOn() {return mMarkerPopupOn;}
    public boolean isZonePopupOn() {return mZonePopupOn;}
    public boolean isTextLinkPopupOn() {return mTextLinkPopupOn;}
    public boolean isElemLinkPopupOn() {return mElemLinkPopupOn;}
    public boolean isMeasurePopupOn() {return mMeasurePopupOn;}
    public boolean isDrawingSelectorPopupOn() {return mDrawingSelectorPopupOn;}
    public boolean isClassicPopup() {return mClassicPopup;}

    /**
     * Reports GONE when no tree exists, as for classic models, where setupUI never creates one.
     */
    public int getTreeViewVisibility() {
        return mTreeView != null ? mTreeView.getVisibility() : View.GONE;
    }
    
	/**
	 * Scale of the display's longer side against 1024 pixels. For example, 1920 x 1080 gives 1920
	 * / 1024 = 1.875. It reads the static instance, so a live activity is required.
	 */
	public static float getDisplayScale() {
		Display display = mViewerActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		float maxSide = width > height ? width : height;
		return maxSide / 1024.0f;
	}

    /**
     * Invalidating the options menu makes onPrepareOptionsMenu run again after the title change.
     */
    public void setModelViewerActionBarActivityTitle(String title) {
        if (mViewerActionbar != null && mViewerActionbar.getModelViewerActionBar() != null) {
            mViewerActionbar.getModelViewerActionBar().setTitle(title);
        }
        invalidateOptionsMenu();
    }

    public void setScalePrecentage(boolean display, float scaleValue) {
        mViewer2D.setScalePrecentage(display, scaleValue);
    }

    /**
     * Leaves the 2D or 3D view for the index tree. The current view is saved to history first. The
     * tree selection then moves to the item that was open, measuring is switched off, tile loading
     * stops, both viewers are hidden and the 3D overlays are cleared before the tree is shown.
     */
    public void showTree() {
        addCurrentDocumentToHistory();
        if (mMode.equals(MODE.MODE_2D)) {
            // In 2D, the open drawing's publisher item guid selects the tree row to return to.
            BXGuid guid = mViewer2D.getCurrentPublisherItemPage().getAddress2D().GetPublisherItemGUID();
            mTreeView.setSelectBackByBXGuid(guid);
        }
        else if (mMode.equals(MODE.MODE_3D)) {
            // In 3D, the guid comes from the file name of the selected model path; an empty path
            // leaves the tree selection unchanged.
            String lastModelPath = ((BaseApplication) getApplicationContext()).getDocumentNavigation().getSelectedModelPath();
            if (!TextUtils.isEmpty(lastModelPath)) {
                        BXGuid guid = BXGuid.fromString(BXHelper.GetOnlyFileName(BXHelper.GetPathLastComponent(lastModelPath)));
                mTreeView.setSelectBackByBXGuid(guid);
        }
		}
		// The mode is changed before the action bar update so the bar shows the tree state.
		mMode = MODE.TREE;
		mViewerActionbar.update();
		BaseApplication.ProgressView().removeProgressBar();
		if (mViewer2D != null) {
			// Measuring is switched off before the viewer hides, so it is not still on when the
			// user comes back.
			if (mViewer2D.isInMeasureMode()) {
				mViewer2D.toggleMeasureMode2D();
			}
			mViewer2D.stopTileLoading();
			mViewer2D.setVisibility(View.GONE);
		}
		if (mViewer3D != null) {
			if (mViewer3D.isInMeasureMode()) {
				mViewer3D.toggleMeasureMode3D();
			}
			mViewer3D.setVisibility(View.GONE);
			mViewer3D.clearMarkerOverlay();
			mViewer3D.clearZoneOverlay();
			mViewer3D.GLclearMarkerManager3D(true);
		}
        ((BaseApplication) getApplicationContext()).getDocumentNavigation().resetCurrentHandler();
		mTreeView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called when a model has finished loading: the tree gives way to the viewer and the action
	 * bar takes taps again.
	 */
	public void onModelLoaded() {
		if (mTreeView != null) {
			mTreeView.setVisibility(View.GONE);
            mViewerActionbar.setClickable(true);
		}
	}

    private void onFavoriteItemCreationStarted() {
        mCreatingFavoriteItem = true;
    }

    /**
     * Clears the creation flag and tells an open card view that the new favorite is done.
     */
    private void onFavoriteItemCreationFinished() {
        mCreatingFavoriteItem = false;
        if (mBookmarkCardView != null) {
            mBookmarkCardView.onFavoriteCreationFinished();
        }
    }

    public boolean isCreatingFavoriteItem() {
        return mCreatingFavoriteItem;
    }

    /**
     * Opens a history item, with or without animation. Without animation, navigation opens it
     * directly. With animation inside the 3D model already on screen, the transition method is
     * chosen on the GL thread and performAnimatedHistoryItemTransition then runs back on the UI
     * thread. Every other animated case uses Crossfade at once. The in-progress flag is raised
     * here and cleared by onTransitionToNewBookmarkItemCompleted.
     */
    public void openHistoryItemWithAnimation(final HistoryItem historyItem, boolean animated) {
        boolean useCrossfade = true;
        // Raised before any branch, so Back is discarded until the transition reports completion.
        mHistoryItemAnimationInProgress = true;
        // Drops a post-animation target left over from an earlier transition.
        mHistoryItemForPostAnimationAction = null;
        boolean is3DItem = historyItem instanceof HistoryItem3D;
        if (is3DItem) {
            ((HistoryItem3D) historyItem).setRenderEnabled(true);
        }
        // The non-animated path skips all transition logic.
        if (!animated) {
            getNavigation().openHistoryItem(historyItem, null, false);
        } else {
            // Only a 3D item of the 3D model already shown can use a flight; isInSameModel decides
            // this.
            if (mMode == MODE.MODE_3D && is3DItem) {
                final HistoryItem3D historyItem3D = (HistoryItem3D) historyItem;
                if (mViewer3D.isInSameModel(historyItem3D)) {
                    // the transition method has to be determined on the GL thread
                    mViewer3D.getES2Surface().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // The method depends on engine state, so it is chosen on the GL thread
                            // and then handed back to the UI thread.
                            final TransitionCommon.TransitionMethod transitionMethod =
                                    TransitionCommon.getTransitionMethodForItem(historyItem3D);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    performAnimatedHistoryItemTransition(historyItem, transitionMethod);
                                }
                            });
                        }
                    });
                    // The GL-thread path now owns the transition, so the immediate crossfade below
                    // is skipped.
                    useCrossfade = false;
                }
            }
            if (useCrossfade) {
                performAnimatedHistoryItemTransition(historyItem, TransitionCommon.TransitionMethod.Crossfade);
            }
        }
    }

    /**
     * Starts the chosen transition. 3D items with FlyIn3D, FlyThenCrossfade or CrossfadeThenFly
     * fly inside the 3D view. A 3D item opened from 2D first moves to the most relevant 3D view. A
     * 2D item opened from 3D goes through go2d. Anything else is opened by navigation with its
     * animation flag set.
     */
    private void performAnimatedHistoryItemTransition(final HistoryItem historyItem, TransitionCommon.TransitionMethod method) {
        mHistoryItemForPostAnimationAction = null;
        boolean is3DItem = historyItem instanceof HistoryItem3D;
        // Becomes true only for a 3D item whose method is one of the three flight methods.
        boolean flyToItem = false;
        if (is3DItem) {
            switch (method) {
                case FlyIn3D:
                case FlyThenCrossfade:
                case CrossfadeThenFly:
                    flyToItem = true;
                    break;
                default:
                    break;
            }
        }
        if (flyToItem) {
            switch (method) {
                // These two methods finish in stages driven by onFeedbackGalleryFinished, which
                // needs the item.
                case FlyThenCrossfade:
                case CrossfadeThenFly:
                    // these transitions continue in onFeedbackGalleryFinished
                    mHistoryItemForPostAnimationAction = historyItem;
                    break;
                default:
                    break;
            }
            // CrossfadeThenFly starts from parallel projection. The ortho camera is read on the GL
            // thread, then the current frame is saved as the crossfade source on the UI thread.
            // After that the camera leaves ortho mode at the same position and direction and
            // renders one frame for the crossfade to perspective.
            if (method == TransitionCommon.TransitionMethod.CrossfadeThenFly) {
                final HistoryItem3D historyItem3D = (HistoryItem3D) historyItem;
                mViewer3D.getES2Surface().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // These saved values are restored again in the
                        // PerformCrossfadeToPerspective step of onFeedbackGalleryFinished.
                        mViewerActivity.tmpCameraOrthoPos = Camera.getCameraPosition();
                        mViewerActivity.tmpCameraOrthoViewVector = Camera.getCameraView();
                        mViewerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mViewerActivity.getViewer3D().saveSourceBitmapForCrossfadeAnimation(new Runnable() {
                                    @Override
                                    public void run() {
                                        Gallery.stop();
                                        // Ortho mode is switched off before the saved position and
                                        // direction are applied, so the camera keeps its place in
                                        // the perspective view.
                                        Camera.setOrthoMode(false);
                                        Camera.setCameraPosition(mViewerActivity.tmpCameraOrthoPos);
                                        Camera.setCameraView(mViewerActivity.tmpCameraOrthoViewVector);
                                        TransitionCommon.flyToItem(historyItem3D,
                                                TransitionCommon.FlightAnimationType.RenderSingleFrameForCrossfadingToPerspectiveProjectionMode);
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                // FlyIn3D and FlyThenCrossfade start a normal flight on the GL thread, after
                // stopping any running gallery.
                final HistoryItem3D historyItem3D = (HistoryItem3D) historyItem;
                mViewer3D.getES2Surface().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Gallery.stop();
                        TransitionCommon.flyToItem(historyItem3D, TransitionCommon.FlightAnimationType.Normal);
                    }
                });
            }
        } else if (mMode == MODE.MODE_2D && is3DItem) {
            final HistoryItem3D historyItem3D = (HistoryItem3D) historyItem;
            // When a matching 3D view exists, the viewer goes there with the item's projection and
            // then enters openHistoryItemWithAnimation again for the same item. Without one,
            // navigation opens the item with its own animation.
            if (mViewer2D.canFindMostRelevant3d()) {
                mViewer2D.goToMostRelevant3d(new Runnable() {
                    @Override
                    public void run() {
                        // Projection type 1 selects ortho mode; any other value selects
                        // perspective.
                        Settings.setOrthoMode(historyItem3D.getProjectionType() == 1);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The go-to callback hops to the UI thread before entering the transition
                        // again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                openHistoryItemWithAnimation(historyItem, true);
                            }
                        });
                    }
                });
            } else {
                getNavigation().openHistoryItem(historyItem, null, true);
            }
        } else if (mMode == MODE.MODE_3D && historyItem instanceof HistoryItem2D) {
            // From 3D, a 2D item is opened by go2d, whose callback ends the transition on the UI
            // thread.
            mViewer3D.go2d((HistoryItem2D) historyItem, new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTransitionToNewBookmarkItemCompleted();
                        }
                    });
                }
            });
        } else {
            // Covers 2D to 2D, Crossfade on 3D items and any other pairing.
            getNavigation().openHistoryItem(historyItem, null, true);
        }
    }

    /**
     * Called when a gallery animation finishes. The index must be a valid PostAnimationAction
     * ordinal, otherwise values() indexing throws. The action runs on the UI thread: it either
     * ends the transition or runs a crossfade step for the item kept in
     * mHistoryItemForPostAnimationAction.
     */
    public static void onFeedbackGalleryFinished(int postAnimationActionIndex) {
        final TransitionCommon.PostAnimationAction postAnimAction =
                TransitionCommon.PostAnimationAction.values()[postAnimationActionIndex];
        Log.d(TAG, "Feedback gallery animation finished. Post animation action: " + postAnimAction);
        // Ignored when no viewer is alive.
        if (mViewerActivity != null) {
            mViewerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (postAnimAction) {
                        case SignalTransitionCompletion:
                            mViewerActivity.onTransitionToNewBookmarkItemCompleted();
                            break;
                        // Saves the current frame, then renders the single frame for the crossfade
                        // into parallel projection.
                        case PrepareCrossfadeToParallel:
                            mViewerActivity.getViewer3D().saveSourceBitmapForCrossfadeAnimation(new Runnable() {
                                @Override
                                public void run() {
                                    Gallery.stop();
                                    TransitionCommon.flyToItem((HistoryItem3D) mViewerActivity.mHistoryItemForPostAnimationAction,
                                            TransitionCommon.FlightAnimationType.RenderSingleFrameForCrossfadingToParallelProjectionMode);
                                }
                            });
                            break;
                        // Runs the crossfade, then finishes the perspective-to-parallel flight.
                        case PerformCrossfadeToParallel:
                            mViewerActivity.getViewer3D().startCrossfadeAnimation(new Runnable() {
                                @Override
                                public void run() {
                                    Gallery.stop();
                                    TransitionCommon.flyToItem((HistoryItem3D) mViewerActivity.mHistoryItemForPostAnimationAction,
                                            TransitionCommon.FlightAnimationType.PerspectiveToParallel_FinalPart);
                                }
                            });
                            break;
                        // Runs the crossfade, then puts back the camera saved by the
                        // CrossfadeThenFly path and finishes the flight. The saved values are
                        // cleared so they cannot be applied twice.
                        case PerformCrossfadeToPerspective:
                            mViewerActivity.getViewer3D().startCrossfadeAnimation(new Runnable() {
                                @Override
                                public void run() {
                                    Gallery.stop();
                                    Camera.setCameraPosition(mViewerActivity.tmpCameraOrthoPos);
                                    Camera.setCameraView(mViewerActivity.tmpCameraOrthoViewVector);
                                    mViewerActivity.tmpCameraOrthoPos = null;
                                    mViewerActivity.tmpCameraOrthoViewVector = null;
                                    TransitionCommon.flyToItem((HistoryItem3D) mViewerActivity.mHistoryItemForPostAnimationAction,
                                            TransitionCommon.FlightAnimationType.ParallelToPerspective_FinalPart);
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Common end of animated history transitions. The settings UI is synced with the engine, the
     * in-progress flag and the post-animation item are cleared, and presentation mode is told
     * last.
     */
    public void onTransitionToNewBookmarkItemCompleted() {
        Log.d(TAG, "onTransitionToNewBookmarkItemCompleted ()");
        updateHistoryItemRelatedSettingsUI();
        mHistoryItemAnimationInProgress = false;
        mHistoryItemForPostAnimationAction = null;
        if (isInPresentationMode()) {
            mPresentationView.onTransitionToNewBookmarkItemCompleted();
        }
    }

    /**
     * Only in 3D. Engine settings are read on the GL thread and copied into the stored settings,
     * so the settings screens show what the opened item changed. Projection is stored as 1 for
     * ortho and 0 for perspective.
     */
    private void updateHistoryItemRelatedSettingsUI() {
        if (mMode == MODE.MODE_3D) {
            Viewer3D viewer3D = mViewer3D;
            viewer3D.getES2Surface().queueEvent(new Runnable() {
                @Override
                public void run() {
                    ViewerActivity activity = ViewerActivity.this;
                    SettingsHelper.setShading(activity, Settings.getShadingMode(false));
                    SettingsHelper.setProjection(activity, Settings.isInOrthoMode() ? 1 : 0);
                    SettingsHelper.setCameraViewCone(activity, (int) Settings.getCameraViewCone());
                    SettingsHelper.setZoneEnabled(activity, Settings.isZonesEnabled());
                    // The 3D viewer then applies the zone setting that was just stored.
                    mViewer3D.setZonesEnabled();
                }
            });
        }
    }

    /**
     * Builds a new card view on each call and adds it on top of root. The gallery is marked for
     * reload first, when a gallery controller exists.
     */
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

    /**
     * An animated close is handed to the card view together with the callback. The immediate path
     * hides the keyboard, sets the gallery reload flag to mConfigChanged, detaches and releases
     * the card, and nulls the field, so isBookmarkCardViewVisible is already false when the
     * callback runs.
     */
    public void hideBookmarkCardView(boolean animated, final Runnable callback) {
        // With no card view there is nothing to hide, and the callback is not run.
        if (mBookmarkCardView == null) return;
        if (animated) {
            mBookmarkCardView.closeCard(true, null, callback);
        } else {
            InputMethodManager inputMethodManager;
            inputMethodManager = (InputMethodManager)mViewerActivity.getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(root.getWindowToken(), 0);
            GalleryController galleryController = mViewer3D.getGalleryController();
            if (galleryController != null) {
                galleryController.setReloadNeeded(mConfigChanged);
            }
            root.removeView(mBookmarkCardView);
            mBookmarkCardView.releaseResources();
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

    /**
     * Presentation mode lasts exactly as long as a controller exists.
     */
    public boolean isInPresentationMode() {
        return mPresentationController != null;
    }

    public PresentationController getPresentationController() {
        return mPresentationController;
    }

    public PresentationView getPresentationView() {
        return mPresentationView;
    }

    /**
     * Enters presentation mode, or returns false if already in it. Measuring is closed, and both
     * viewers get hooks before and after the switch. The normal system UI flags are saved for
     * closePresentationMode, the immersive flags are applied, and the controller loads bookmarks
     * filtered by startItemTypeFilter. The progress view loses its top margin and takes the
     * presentation credit margins.
     */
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
        // Saved before setupUiForPresentationMode overwrites the flags.
        mNormalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        setupUiForPresentationMode();
        mPresentationView.showPresentationControls();
        mPresentationController = new PresentationController(this, mPresentationView, startItemTypeFilter);
        // The controller keeps the preview images and releases them in closePresentationMode.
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

    /**
     * Immersive sticky full screen: both system bars are hidden and the content is laid out as if
     * they were absent, so it stays in place when the bars briefly reappear.
     */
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

    /**
     * Reverses openPresentationMode: it restores the system UI flags, hides the controls, releases
     * the preview images before dropping the controller, notifies 3D then 2D, and restores the
     * normal progress view margins.
     */
    public void closePresentationMode() {
        if (!isInPresentationMode()) {
            return;
        }
        getWindow().getDecorView().setSystemUiVisibility(mNormalSystemUiVisibility);
        mPresentationView.hidePresentationControls();
        // The images are released while the controller reference still exists.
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
        // The immersive flags are applied again whenever the window regains focus in presentation
        // mode, so they still hold after a dialog or another window had focus.
        if (hasFocus && isInPresentationMode()) {
            setupUiForPresentationMode();
        }
    }

    /**
     * Show BookMarkManagerController.
     */
    public void initializeBookmarkManagerController() {
        // Prepares and shows the bookmark manager for the current mode. The layout's bookmark view
        // is emptied and any marker popup is closed first. Tablets build a new controller to go in
        // a tooltip; phones reuse the layout view. After init and listener wiring, the controller
        // becomes mBookMarkView and is shown.
        final MODE mode = getMode();
        getBookMarkView().removeAllViews();
        closeMarkerManager();
        BookMarkManagerController bookMarkView;
        if (mIsTablet) {
            bookMarkView = new BookMarkManagerController(this, mode);
        } else {
            // The phone view is looked up from the layout again, because mBookMarkView may still
            // point at a controller created earlier.
            mBookMarkView = (BookMarkManagerController) findViewById(R.id.bookmark_manager_display);
            bookMarkView = getBookMarkView();
            bookMarkView.setBackgroundColor(Color.WHITE);
        }
        bookMarkView.setMode(mode);
        bookMarkView.setViewerActivity(this);
        bookMarkView.init();
        bookMarkView.setBookMarkControllerListener(getBookmarkListener());
        if (mIsTablet) {
            // Tablets keep the action bar visible but not clickable; phones hide it.
            mViewerActionbar.getModelViewerActionBar().setClickable(false);
        } else {
            showActionBar(false);
        }
        setBookMarkView(bookMarkView);
        showBookMarkPopup(bookMarkView);
    }
    /**
     * Does nothing unless the marker popup is open. Otherwise it frees the bitmaps of both
     * controllers, hides the container the device type uses and restores the action bar.
     */
    public void closeMarkerManager() {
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

    /**
     * Hands the current 3D view over to the VR activity. The camera position and a pitch-free view
     * matrix with its translation zeroed are captured, along with shading and projection, before
     * finishScreen starts the engine shutdown. The values then travel to the VR activity as intent
     * extras.
     */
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
        // finishScreen starts destroying the 3D surface; the VR activity is started right after,
        // and onStop later tells it to load the model.
        finishScreen();

        Intent cardboardViewerIntent = new Intent();
        cardboardViewerIntent.setClass(getApplicationContext(), CardboardViewerActivity.class);

        DocumentNavigation nav = getNavigation();
        // Without navigation or a current 3D item, the model guid extra is left out.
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

    /**
     * Shows the measure drawing selector, closing an earlier one first. On tablets the measure
     * anchor is placed below the parent's centre, and a fixed-width tooltip is shown on it behind
     * a tap-to-close target. On phones the marker container shows the selector full screen with
     * the action bar hidden.
     */
    public void showDrawingSelectorView(final View parent, final MeasureControllerDelegate delegate) {
        mBookMarkPopup = false;
        if (mDrawingSelectorPopupOn) {
            removeDrawingSelectorPopup();
        }
        mDrawingSelectorPopupOn = true;
        final MeasureDrawingSelectorView drawingSelectorView = new MeasureDrawingSelectorView(this, delegate);
        if (mIsTablet) {
            // Example at density 2: a parent at x 100 that is 40 px wide has centre 120, and the
            // arrow size is 44 px. The anchor then gets left margin 76, width 88 and height 44.
            float parentCenterX = parent.getX() + parent.getWidth()/2;
            float parentCenterY = parent.getY() + parent.getHeight()/2;
            float arrowSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
                    getResources().getDisplayMetrics());
            View measurePositionView = findViewById(R.id.viewer2d_measure_position_view);
            RelativeLayout.LayoutParams measurePositionViewLayoutParam =
                    (RelativeLayout.LayoutParams) measurePositionView.getLayoutParams();
            measurePositionViewLayoutParam.leftMargin = (int) (parentCenterX - arrowSize);
            measurePositionViewLayoutParam.topMargin = (int) parentCenterY;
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
            // The tooltip's bottom margin is tied to the parent's bottom edge.
            toolTipViewLayoutParams.bottomMargin  = parent.getBottom();
            mMarkerTooltip.setLayoutParams(toolTipViewLayoutParams);

            Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
            animation.setDuration(ANIMATION_OVERLAY_DURATION);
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

    /**
     * Opens the settings fragment. Tablets put it in a 300 dp container with id 10001 inside a
     * tooltip on the settings icon. Phones show the settings_root frame and switch mMode to
     * MODE_SETTINGS. Either way the previous mode is kept in mPreviousMode. The fragment gets a
     * bundle describing the model and viewer state, and it goes on the back stack so
     * removeSettingsPopup can pop it.
     */
    public void onShowSettings() {
        mSettingsPopupOn = true;
        int popUpFrameId;

        if (mIsTablet) {
            ViewGroup popUpView = new LinearLayout(this);
            // openAdvancedSettings and openPrintSettings add their fragments to this same id on
            // tablets.
            popUpFrameId = 10001;
            popUpView.setId(popUpFrameId);
            int popUpWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
                    getResources().getDisplayMetrics());
            popUpView.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            popUpWidth,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));

            // The tooltip slot is shared, so any open tooltip is removed first.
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
            animation.setDuration(ANIMATION_OVERLAY_DURATION);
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
            // Tablets keep mMode unchanged and only record the previous mode.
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
        // The measure state is read from whichever viewer was active before settings opened.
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

        // Hyper-models report their teamwork, update and unread-message state. Other models send
        // fixed values, and the extension menu items flag is false.
        if (mgr.getModelBase() instanceof HyperModel) {
            HyperModel hypermodel = (HyperModel) mgr.getModelBase();
            data.putBoolean("KEY_HYPERMODEL", true);
            // True when a viewer rather than the tree was on screen.
            data.putBoolean("KEY_FROMVIEWER", mTreeView.getVisibility() == View.GONE);
            data.putBoolean("KEY_ISTEAMWORK", hypermodel.IsTeamwork());
            data.putBoolean("KEY_HASUPDATE", hypermodel.HasUpdate());
            // Unread mail is counted for the portal server found by the model's id; any count
            // above zero sets the flag.
            data.putBoolean("KEY_HASUNREADMESSAGE", TWMailCache.unreadMailCount(TWMailCache.FindPortalServerByURL(hypermodel.GetID())) > 0);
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
        // The fragment goes into the frame chosen above and onto the back stack under
        // settings_popup.
        transaction.add(popUpFrameId, mSettingHM);
        transaction.addToBackStack("settings_popup");

        transaction.commit();
    }

    /**
     * Closes settings together with any print or advanced page over it. The back stack is popped
     * up to three times, once per fragment the settings methods may have pushed. Then the tablet
     * tooltip or the phone frame is removed, and on phones mMode returns to mPreviousMode.
     */
    public void removeSettingsPopup() {
        mSettingsPopupOn = false;
        mSettingAdvancedShow = false;
        mSettingsPrintShow = false;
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
            mMode = mPreviousMode;
            mViewerActionbar.update();
        }
    }

    /**
     * Shows an element info container. Tablets move the marker anchor to the icon, offset up and
     * left by 22 dp, and open a tooltip there. Phones show the container in the marker container.
     */
    public void showBimInfo(ViewGroup infoContainer, View markerIconView) {
        mBimInfoPopupOn = true;
        if (mIsTablet) {
            RelativeLayout.LayoutParams markerPositionViewLayoutParam =
                    (RelativeLayout.LayoutParams) mMarkerPositionView.getLayoutParams();
            int arrowSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
                                                            getResources().getDisplayMetrics());
            // Example at density 2: an icon at (400, 300) puts the anchor's margins at (356, 256).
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
            animation.setDuration(ANIMATION_OVERLAY_DURATION);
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

	/**
	 * Undoes showBimInfo for the device type and restores the action bar.
	 */
	public void removeBimInfoPopup()
	{
		mBimInfoPopupOn = false;
		showActionBar(true);
		if(mIsTablet == true)
		{
			mMarkerTargetView.setVisibility(View.GONE);
			if (mMarkerTooltip != null)
			{
				mMarkerTooltip.remove();
				mMarkerTooltip = null;
			}
			mViewerActionbar.setClickable(true);
		}
		else
		{
			mMarkerContainer.setVisibility(View.GONE);
			mMarkerContainer.removeAllViews();
		}
	}
	
	/**
	 * Returns without showing anything for hyper-models; the classic popup is only for other
	 * models.
	 */
	public void on3DMenuClick(View v)
	{
		ModelManager modelManager = ModelManager.Get();
		
		if (modelManager.getModelBase() instanceof HyperModel)
		{
			return;
		}
		showClassicModelPopup(v);
	}

	/**
	 * Builds the classic options view. It includes the gallery when a gallery controller exists
	 * and is not restricted, plus home view and fit to screen. Tablets show it as a 300 dp tooltip
	 * on anchor behind a tap-to-close target; phones add it to root and hide the action bar.
	 */
	public void showClassicModelPopup(View anchor) 
	{
		mClassicPopup = true;


		// A new options view is built each time the popup opens.
		m3DOptions = new BookMarkFavoriteView(this, mMode);
		m3DOptions.setClassicMode(true);
		GalleryController galleryController = mViewer3D.getGalleryController();
		if(galleryController!=null && !galleryController.isRestricted()){
			m3DOptions.setGalleryView(galleryController.getGalleryContainer());
		}
		
		m3DOptions.setFavoriteListViewListener(new BookMarkFavoriteView.FavoriteListViewListener()
		{
			// Only interested in Fit on Screen and Home View
			@Override
			public void onActualSizeClick(BookMark item)
			{
			}

			@Override
			public void onFavorite3DSelected(BookMark item)
			{
			}

			@Override
			public void onFavoriteDelete(int index)
			{
			}

			@Override
			public void onFavoriteAdd()
			{
			}

			@Override
			public void onFavoriteSelected(BookMark item)
			{
			}

			@Override
			public void onShowMoreClick()
			{
			}

			@Override
			public void onHomeViewClick()
			{			
				// Both handled actions restore the action bar and close the popup before moving
				// the camera.
				mViewerActionbar.setClickable(true);
				showActionBar(true);
				removeClassicModelPopup();

				mViewer3D.homeView();
			}

			@Override
			public void onFitOnScreenClick() 
			{
				mViewerActionbar.setClickable(true);
				showActionBar(true);
				removeClassicModelPopup();

				mViewer3D.fitToScreen();
			}

			@Override
			public void onFavoritreDeleteAll()
			{
			}
		});

		m3DOptions.setupFavoriteView();
		m3DOptions.setActionBarTitle(getString(R.string.classic_model_popup_title));
		m3DOptions.setBackgroundColor(Color.WHITE);

		if(mIsTablet == true)
		{
			// show tooltip
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources()
																									   .getDisplayMetrics());
			RelativeLayout.LayoutParams mViewParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
			m3DOptions.setLayoutParams(mViewParams);

			if ( mMarkerTooltip != null )
			{
				mMarkerTooltip.remove();
				mMarkerTooltip = null;
			}
			mMarkerTooltip = mTooltipLayout.showToolTipForView(
			new ToolTip().enableSideArrow(false).withContentView(m3DOptions).withColor(Color.WHITE).withShadow(true), anchor);

			mMarkerTargetView.setVisibility(View.VISIBLE);
			mMarkerTargetView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					removeClassicModelPopup();
				}
			});

			mViewerActionbar.setClickable(false);
		}
		else
		{
			root.addView(m3DOptions);
			mViewerActionbar.update();
			showActionBar(false);
		}

	}


	/**
	 * Closes the classic popup on either device type; the flag is cleared last.
	 */
	public void removeClassicModelPopup()
	{
		showActionBar(true);
		if(mIsTablet == true)
		{
			mMarkerTargetView.setVisibility(View.GONE);
			
			if (mMarkerTooltip != null)
			{
				mMarkerTooltip.remove();
				mMarkerTooltip = null;
			}
			mViewerActionbar.setClickable(true);
			
		}
		else
		{	
			mViewerActionbar.update();
			root.removeView(m3DOptions);
		}
		mClassicPopup = false;
	}

	/**
	 * Gallery popups live in the bookmark manager for hyper-models and in the classic popup
	 * otherwise, so the matching one is closed.
	 */
	public void closeGalleryPopup()
	{
		ModelManager modelManager = ModelManager.Get();
		
		if (modelManager.getModelBase() instanceof HyperModel)
		{
			closeBookMarkManager();
		}
		else
		{
			removeClassicModelPopup();
		}
	}
	
	

	/**
	 * Returns RESULT_OK with update set to true to the caller, then runs the shutdown path after
	 * closing settings.
	 */
	@Override
	public void openUpdate() {

		removeSettingsPopup();

		Intent data = new Intent();
		data.putExtra("update", true);
		setResult(Activity.RESULT_OK, data);
		finishScreen();
	}

	@Override
	public void openShare() {

		removeSettingsPopup();

		onShare();
	}

	@Override
	public void openMessage() {

		removeSettingsPopup();

		showMessagePopup();

	}

	/**
	 * Settings are closed before the VR hand-over starts.
	 */
	@Override
	public void openVRMode()
	{
		removeSettingsPopup();

		onShowCardboardView();
	}

	public boolean isIn3DMode()
	{
		return mMode == MODE.MODE_3D;
	}
	
	/**
	 * After closing settings, toggles measuring in the 3D viewer when in 3D mode and in the 2D
	 * viewer otherwise.
	 */
	@Override
	public void toggleMeasureTool() {

		removeSettingsPopup();

		if (mMode == MODE.MODE_3D)
			mViewer3D.toggleMeasureMode3D();
		else
			mViewer2D.toggleMeasureMode2D();

	}

	/**
	 * Pushes the advanced settings page over the main settings fragment, into settings_root on
	 * phones or the tablet tooltip container with id 10001. It sets mSettingAdvancedShow so that
	 * Back pops only this page.
	 */
	@Override
	public void openAdvancedSettings() {

		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		ModelManager modelManager = ModelManager.Get();

		boolean isHyperModel = modelManager.getModelBase() instanceof HyperModel;

		if (isHyperModel) {

			final HyperModel hyperModel = (HyperModel)modelManager.getModelBase();

			// The second argument tells whether a viewer, not the tree, is on screen;
			// non-hyper-models always pass true.
			mAdvancedSettings = SettingsAdvanced.create(isHyperModel, mTreeView.getVisibility() == View.GONE,mViewer3D.isModelIsLoaded(),mViewer3D.getModelDependentSettings());

		} else {
			mAdvancedSettings = SettingsAdvanced.create(isHyperModel, true, mViewer3D.isModelIsLoaded(),mViewer3D.getModelDependentSettings());

		}

		// Viewers are refreshed through PreferenceListener when these preferences change.
		mAdvancedSettings.setPreferenceChangeListener(new PreferenceListener());

		// settings container id used on tablets
		int settingsRoot = R.id.settings_root;
		if (mIsTablet) {
			settingsRoot = 10001;
		}
		// The main fragment is hidden, not removed, so popping this page shows it again.
		transaction.hide(mSettingHM);
		transaction.add(settingsRoot, mAdvancedSettings);

		transaction.addToBackStack("AdvancedSettings");
		transaction.commit();

		mSettingAdvancedShow = true;

	}

	/**
	 * Pushes the print settings page. For an unlicensed hyper-model a purchase alert is shown
	 * first; a non-demo model stops there, while a demo model still opens the page.
	 */
	@Override
	public void openPrintSettings()
	{
		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		// mPreviousMode is the mode from before settings opened, so it separates 2D from 3D
		// printing.
		boolean isPrevious3dMode = mPreviousMode.equals(MODE.MODE_3D);
		
		ModelManager modelManager = ModelManager.Get();

		boolean isHyperModel = modelManager.getModelBase() instanceof HyperModel;

		if (isHyperModel)
		{			
			final int modelID = modelManager.GetCurrentHyperModelID();

			LicenseManager licenseManager = LicenseManager.getInstance();
			
			if (licenseManager.isModelLicensed(modelID) == false)
			{
				licenseManager.purchaseAlert(modelID, LicenseManager.PurchaseAlertCause.Printing, getFragmentManager());
				// A demo model falls through to the print settings after the alert.
				if(modelManager.FindHyperModel(modelID).IsDemoModel() == false)
					return;
			}
			mPrintSettings = SettingsPrint.create(isHyperModel, mTreeView.getVisibility() == View.GONE,isPrevious3dMode,mViewer3D.isModelIsLoaded(),mViewer3D.getModelDependentSettings());
			
		}
		else
		{
			mPrintSettings = SettingsPrint.create(isHyperModel, true,isPrevious3dMode,mViewer3D.isModelIsLoaded(),mViewer3D.getModelDependentSettings());
		}

		mPrintSettings.setSettingsListener(this);

		// settings container id used on tablets
		int settingsRoot = R.id.settings_root;
		if (mIsTablet) {
			settingsRoot = 10001;
		}
		transaction.hide(mSettingHM);
		transaction.add(settingsRoot, mPrintSettings);

		transaction.addToBackStack("PrintSettings");
		transaction.commit();

		mSettingsPrintShow = true;

	}

	@Override
	public void openFeedBack() {
		FeedBack.feedBack(this);
	}

	@Override
	public void openBIMxRate() {
		startActivity(MarketUtils.getMarketIntentForThis(this));
	}

	@Override
	public void openHelpActivity() {
		startActivity(HelpViewer.getIntent(this));
	}

	@Override
	public void openInAppBillingActivity() {
		Intent intent = new Intent(this, InAppBillingActivity.class);
		LicenseManager.getInstance().showStoreToUser("menu");
		startActivity(intent);
	}

	/**
	 * Prints from the mode that was active before settings opened. 2D printing uses the tiling
	 * view of the pager's current item; any other mode only logs an error.
	 */
	@Override
	public void printCurrentDocument(PrintArea area, PrintScale scale) {

		removeSettingsPopup();

		PrintCustomContent printCustomContent = new PrintCustomContent(this, area, scale);
		if (MODE.MODE_3D.equals(mPreviousMode))
			printCustomContent.print3D();
		else if (MODE.MODE_2D.equals(mPreviousMode))
		{
			GSViewPager viewPager = (GSViewPager)findViewById(R.id.view_pager);
			int curItem = viewPager.getCurrentItem();
			GSTilingView curView = viewPager.findTilingView(curItem);
			// the currentTilingPage number will be asked from Viewer2D instead of the tiling view
			printCustomContent.print2D( mViewer2D.getCurrentPublisherItemPage(), curView );
		}
		else
			XLog.e("ViewerActivity", "failed to identify required print mode (2d/3d)");

	}

      /**
       * Same result as openUpdate, but reached from a dialog, which is dismissed first.
       */
      public void updateAvailableDocuments(DialogInterface dialog) {
            dialog.dismiss();
            Intent data = new Intent();
            data.putExtra("update", true);
            setResult(Activity.RESULT_OK, data);
            finishScreen();
      }
	/**
	 * Clears history in the bookmark manager, then refreshes the bookmark view and the tree, which
	 * both show history data.
	 */
	public void deleteAllHistory() {
		ModelManager.Get().getBookmarkManager().removeAllHistory();

		// update views - invalidate data in treeview
		mBookMarkView.showHistoryView();
		refreshTree();
	}

	public void deleteAllFavorite() {
		ModelManager.Get().getBookmarkManager().removeAllFavorites();

		mBookMarkView.showFavoriteView();
		refreshTree();
	}

	/**
	 * Refreshes the favorites list of the controller last shown by showBookMarkPopup, then the
	 * tree.
	 */
	public void removeFavoriteItem(int favItemID) {
		ModelManager.Get().getBookmarkManager().removeFromFavorites(favItemID);

		// update views - invalidate data in treeview
		mBookMarkController.showFavoriteView();
		refreshTree();
	}

	public void removeHistoryItem(int historyItemID) {
		ModelManager.Get().getBookmarkManager().removeHistoryItem(historyItemID);

		// update views - invalidate data in treeview
		mBookMarkController.showHistoryView();
		refreshTree();
	}


	/**
	 * Leaves the teamwork project when a login process can be created for it; the dialog is
	 * dismissed either way.
	 */
	@Override
	public void onLeaveProjectAlertPositive(DialogInterface dialogInterface, int projectID)
	{
		LoginProcess loginProcess = LoginController.getInstance().createLoginProcess(projectID);
		if(null != loginProcess)
    		loginProcess.leaveByProjectID(true);
		dialogInterface.dismiss();
	}

	/**
	 * Passes the launch extras to the 3D viewer. The 2D viewer exists only for hyper-models and is
	 * kept hidden.
	 */
	private void startWithClassicModel(Bundle args)
	{
		ModelManager modelManager = ModelManager.Get();
		mViewer3D.setArguments(args);
		if (modelManager.getModelBase() instanceof HyperModel) {
			mViewer2D.setVisibility(View.GONE);
		}
	}

	/**
	 * Initialises the tree from the extras and checks for model updates. It then copies the
	 * deep-link extras into fields that onResume consumes once. The fields are cleared first, so
	 * values from an earlier launch do not apply when an extra is absent.
	 */
	private void startWithHyperModel(Bundle args)
	{
		mViewerActionbar.update();
		mTreeView.init(args);
		checkModelUpdate();
		mOpenInElementGUIDs 							= null;
		mCameraPositionAndViewDirectionToSet 			= null;
		mOriginalUrl										= null;
		mLayoutGuid											= null;
		
		if (args != null) {
			String[] elementGUIDs = args.getStringArray("openInElementIDs");
			if (elementGUIDs != null)
				mOpenInElementGUIDs = elementGUIDs;
			float[] ipadPosDir = args.getFloatArray("cameraPositionAndViewDirectionToSet");
			if (ipadPosDir != null)
				mCameraPositionAndViewDirectionToSet = ipadPosDir;
			String originalUrl = args.getString("originalUrl");
			if (originalUrl != null) {
				mOriginalUrl = originalUrl;
			}
			String layoutGuid = args.getString("layoutGuid");
			if (layoutGuid != null) {
				mLayoutGuid = layoutGuid;
			}
		}
	}
	
	/**
	 * Casts the model base to HyperModel, so it is only for hyper-models. When an update exists,
	 * the index root's update count goes into the alert.
	 */
	private void checkModelUpdate()
	{
		final HyperModel hyperModel = (HyperModel)ModelManager.Get().getModelBase();
		if (hyperModel.HasUpdate() == true)
		{
			int updateCount = mTreeView.getIndexBrowserView().getData().getIndexNode().GetUpdateCount();
            DocumentAlert.createWithDocumentCount(DocumentAlert.Type.UpdateAvailable, updateCount).show(getFragmentManager(), "dialog");
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Sets the device type, the shutdown flags and the static instance first. Then it reads
		// the VR-return flag from the extras, inflates the layout, builds the views and starts the
		// engine. Last come the starting mode, the action bar and the model-specific start.
		mIsTablet = UIUtils.isTablet(this);
		mConfigChanged = false;
		mForceShutdownFinished = false;
		mForceShutdownStarted = false;
		mShutdownInProgress = false;
		mViewerActivity = this;

		mHomeAddr3DGuid = null;

		// Camera hand-over values from an earlier VR session are discarded.
		mCameraPositionToSet = null;
		mCameraYawToSet = 0;
		
		Intent intent = getIntent();
		Bundle args = intent.getExtras();
		if(null != args)
		{
			// Marks a launch coming back from the VR view; the last branch of onResume then
			// restores the 3D view.
			mReturningFromVrView = args.getBoolean("returningFromVrView", false);
		}

		setContentView(R.layout.viewer);

		setupUI();
		initAssetCache();

		BaseApplication application = (BaseApplication)getApplication();

		ModelManager modelManager = ModelManager.Get();

		// Hyper-models start in the tree, other models directly in 3D.
		if (modelManager.getModelBase() instanceof HyperModel) {
			mMode = MODE.TREE;
		} else {
			mMode = MODE.MODE_3D;
		}

		mViewerActionbar = new ViewerActionBar(this);
		mViewerActionbar.update();

		// Start module with type of project: tree + 3D Favorite - 3D
		// View
		if (modelManager.getModelBase() instanceof HyperModel) {
			startWithHyperModel(getIntent().getExtras());
		} else {
			startWithClassicModel(getIntent().getExtras());
		}
	}

	
	/**
	 * Finds the layout views and builds the viewers: a 3D viewer always, plus a hidden 2D viewer
	 * and the tree for hyper-models. Navigation is cleaned and given both viewers as history item
	 * handlers, and it gets a new message controller with this activity as listener.
	 */
	private void setupUI()
	{
		root = (ViewGroup)findViewById(R.id.viewer_root);
		mTooltipLayout = (ToolTipRelativeLayout)findViewById(R.id.viewer_tooltipframelayout);
		mMarkerPositionView		= findViewById(R.id.marker_position_view);
		mZonePositionView		= findViewById(R.id.zone_position_view);
		
		// The 3D surface is given this activity before the viewer is added to root.
		mViewer3D = new Viewer3D(this);
		mViewer3D.getES2Surface().setViewerActivity(this);
		root.addView(mViewer3D);

		if (ModelManager.Get().getModelBase() instanceof HyperModel)
		{
			// Hidden until navigation opens a 2D item and showView switches to it.
			mViewer2D = new Viewer2D(this);
			mViewer2D.setListener(this);
			mViewer2D.setVisibility(View.GONE);
			root.addView(mViewer2D);

			mTreeView = new TreeView(this);
			root.addView(mTreeView);

		}

		getNavigation().cleanup();
		getNavigation().addHistoryItemHandler(mViewer2D);
		getNavigation().addHistoryItemHandler(mViewer3D);

		mBookMarkView = (BookMarkManagerController)findViewById(R.id.bookmark_manager_display);
		mMarkerTargetView = (RelativeLayout)findViewById(R.id.marker_targets_view);
		mMarkerContainer = (LinearLayout)findViewById(R.id.marker_targets_display);
		mMessageView	= (LinearLayout)findViewById(R.id.messaging_manager_display);

		

		getNavigation().setMessageController(new MessageController(this));		
		getNavigation().getMessageController().setListener(this);
		
		mPresentationView = new PresentationView(this);
	}
	
	
	/**
	 * Extracts bundled resources to a cache directory and starts the engine on it with a locale
	 * string. zh_TW gives zh-rTW, pt_BR gives pt-rBR, en_GB and en_US give an empty string, and
	 * any other locale gives its language code, for example de_DE gives de.
	 */
	private void initAssetCache()
	{
		mAssetCache = new AssetCache(this);
		mAssetCache.extractResources();
		// Navigation gets this activity before the engine starts.
		getNavigation().setViewerActivity(this);

		// convert currentLocale before calling init
		Locale locale = Locale.getDefault();
		Locale brPortugueseLocale = new Locale("pt", "BR");
		String localeStr;
		if(locale.equals(Locale.TRADITIONAL_CHINESE))
			localeStr = "zh-rTW";
		else if(locale.equals(brPortugueseLocale))
			localeStr = "pt-rBR";
		else if(locale.equals(Locale.UK) || locale.equals(Locale.US))
			localeStr = "";
		else
			localeStr = locale.getLanguage();

		BIMxEngine.init(mAssetCache.getCacheDirectory().toString(), localeStr);
	}

	
	public MODE getMode() {
		return mMode;
	}

	public BookMarkManagerController getBookMarkView() {
		return mBookMarkView;
	}

	public void setBookMarkView(BookMarkManagerController mBookMarkView) {
		this.mBookMarkView = mBookMarkView;
	}

	public HDIndexBrowserView getIndexBrowserView() {
		return mTreeView.getIndexBrowserView();
	}

	
	/**
	 * Finishes the activity on the UI thread directly, without the engine shutdown that
	 * finishScreen performs.
	 */
	public void stopRunning() 
	{
		runOnUiThread(new Runnable(){
			@Override
			public void run() 
			{
				BaseApplication app = (BaseApplication) getApplication();
				
				ViewerActivity.this.finish();
			}
		});
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Matches the registrations in onResume one for one, so a pause and resume cycle leaves no
		// receiver registered twice.
		unregisterReceiver(mMarkerReceiver);
		unregisterReceiver(mMarker3DReceiver);
		unregisterReceiver(mZoneReceiver);
		unregisterReceiver(mTextLinkReceiver);
		unregisterReceiver(mElemLinkReceiver);
		unregisterReceiver(mMeasureReceiver);
		unregisterReceiver(mInfo3DReceiver);
		
		unregisterReceiver(mFavRefreshListener);
			
		unregisterReceiver(mLicenseReceiver);
		
		unregisterReceiver(mLeaveReceiver);
		
		unregisterReceiver(mLoginReceiver);
		
		unregisterReceiver(mCheckUnreadTWMessage);
		
		unregisterReceiver(mTWMailRefreshCache);
		unregisterReceiver(mWebViewReceiver);
	}

	/**
	 * Opens a 3D view showing the given elements and returns whether it started. Guids are
	 * validated first, and external links also need a license. The target is startAddress, or else
	 * the current 3D item if it holds every element, or else the first 3D item that does. The item
	 * opens once the 3D surface has drawn a new frame. A transition step then selects the
	 * elements, moves the camera and applies the URL's selection groups on the GL thread.
	 */
	public boolean openAndShowElements( String[] elementGuidStrings, final boolean clearPreviousSelection,
						Address3D startAddress, final boolean openingExternalLink, final float cameraPosAndViewDirection[],
						final String originalUrl )
	{
		ArrayList< BXGuid > elementGuids = new ArrayList< BXGuid >();
		// A null array gives an empty list, which passes validation.
		if( elementGuidStrings != null )
			for( String elemGuid : elementGuidStrings )
				elementGuids.add( BXGuid.fromString( elemGuid ) );

		boolean containsInvalidGuid = false;
		for( BXGuid guid : elementGuids )
			if( guid.IsEmpty() || !guid.IsValid() )
			{
				containsInvalidGuid = true;
				break;
			}

		if( containsInvalidGuid )
		{
			// The alert lists the offending guids taken from the URL, or from the given ids when
			// there is none; if none can be listed, a generic missing-element alert is shown instead.
			final ArrayList< String > invalid = invalidGuidsFromGuids( originalUrl == null
				? new ArrayList< String >( Arrays.asList( elementGuidStrings ) ) : guidsFromUrl( originalUrl ) );
			if( invalid.size() > 0 )
				OpenInShowElemAlert.createMissingOrInvalidGUIDs( OpenInShowElemAlert.ShowElemError.TargetElemMissingCopyGUIDs,
					stringByAppendingGuids( invalid ) ).show( getFragmentManager(), "dialog" );
			else
				OpenInShowElemAlert.create( OpenInShowElemAlert.ShowElemError.TargetElemMissing )
					.show( getFragmentManager(), "dialog" );
			return false;
		}

		BaseApplication app = BaseApplication.getInstance();
		ModelManager manager = ModelManager.Get();
		final HyperDocument hd = manager.GetCurrentDocument();
		// An external link to an unlicensed model stops at the purchase alert.
		if( openingExternalLink && !LicenseManager.getInstance().isModelLicensed( manager.GetCurrentHyperModelID() ) )
		{
			LicenseManager.getInstance().purchaseAlert( manager.GetCurrentHyperModelID(),
				LicenseManager.PurchaseAlertCause.ExternalLinkOpening, getFragmentManager() );
			return false;
		}
		else if( openingExternalLink )
		{
			BaseApplication application = (BaseApplication) getApplicationContext();
			// For an external link, the navigation handler is reset before the new item opens.
			application.getDocumentNavigation().resetCurrentHandler();
		}

		Address3D targetAddress = startAddress;
		if( targetAddress == null )
		{
			// The current 3D item wins when it contains every element; with no elements it always
			// qualifies, because the check starts true.
			Address3D currentPublisherItem = app.getDocumentNavigation().getCurrentPublisherItem3D();
			if( currentPublisherItem != null )
			{
				boolean destSelected = true;
				for( BXGuid elem : elementGuids )
				{
					destSelected = destSelected
						&& currentPublisherItem.GetPublisherItem3D().HasElement( elem );
					if( !destSelected )
						break;
				}

				if( destSelected )
					targetAddress = currentPublisherItem;
			}
			if( targetAddress == null )
			{
				// Otherwise the first 3D publisher item that holds every element is used, in the
				// list's order.
				for( Address3D addr : hd.Get3DPublisherItems() )
				{
					boolean destSelected = true;
					for( BXGuid elem : elementGuids )
					{
						destSelected = destSelected
							&& addr.GetPublisherItem3D().HasElement( elem );
						if( !destSelected )
							break;
					}
					if( destSelected )
					{
						targetAddress = addr;
						break;
					}
				}
			}
		}

		if( targetAddress != null )
		{
			// A URL can carry group guids beyond the element list, so when a URL is given, its
			// full guid set is checked against the target.
			final ArrayList< String > invalidOrMissing = invalidOrMissingGuidsFromGuids(
				originalUrl == null ? ( elementGuidStrings == null ? new ArrayList< String >()
					: new ArrayList< String >( Arrays.asList( elementGuidStrings ) ) )
					: guidsFromUrl( originalUrl ), targetAddress );
			if( invalidOrMissing.size() > 0 )
			{
				OpenInShowElemAlert.createMissingOrInvalidGUIDs( OpenInShowElemAlert.ShowElemError.TargetElemMissingCopyGUIDs,
					stringByAppendingGuids( invalidOrMissing ) ).show( getFragmentManager(), "dialog" );
				return false;
			}

			final HistoryItem3D dest = new HistoryItem3D( targetAddress );
			// The item itself does not animate; the transition step below places the camera.
			dest.setPlayAnimation( false );
			// The frame counter read now is the baseline the waiting thread compares against.
			final int startRenderCounter = getViewer3D().getES2Surface().getRenderCounter();
			new Thread() {
				@Override
				public void run()
				{
					/* Wait until the 3D surface has rendered a new frame */
					while( true )
					{
						// Polls every 100 ms. It stops silently if the viewer disappears or
						// shutdown starts, and otherwise continues once a frame newer than the
						// baseline has been rendered.
						final Viewer3D viewer3D = getViewer3D();
						if( viewer3D == null || mShutdownInProgress )
							return;
						if( viewer3D.getES2Surface().getRenderCounter() > startRenderCounter )
							break;
						try
						{
							Thread.sleep( 100 );
						}
						catch( InterruptedException e )
						{
							e.printStackTrace();
						}
					}

					runOnUiThread( new Runnable() {
						@Override
						public void run()
						{
							// Transition step run by navigation. It acts only when the engine runs
							// and has a mobile camera, and it does its engine work on the GL
							// thread.
							final TransitionItem transToModel = new TransitionItem(
								"RepPoint", new Runnable() {
									@Override
									public void run()
									{
										if( BIMxEngine.isRunning() && BIMxEngine.hasMobileCamera() )
											if( mViewer3D != null )
											{
												ES2ViewerSurface es2surface = mViewer3D.getES2Surface();
												if( es2surface != null )
												{
													es2surface.queueEvent( new Runnable() {
														@Override
														public void run()
														{
															/* Disable any existing selection */
															if( clearPreviousSelection )
															{
																// Clears both the message controller's selection
																// list and the engine's selection, so the new
																// elements replace the old set.
																DocumentNavigation nav = BaseApplication.getInstance()
																	.getDocumentNavigation();
																if( nav != null )
																{

																	MessageController mc = nav.getMessageController();
																	if( mc != null )
																	{
																		mc.getSelectedElements().clear();
																		BIMxEngine.deselectAll();
																	}
																}
															}

															// Six values go to changeCameraPosition in order.
															// Three values aim the camera at an element from
															// that point, and are used only when exactly one
															// element is given. Otherwise a non-empty element
															// list is framed as a whole.
															final boolean hasCamera = cameraPosAndViewDirection != null
																&& cameraPosAndViewDirection.length == 6;
															/* Select elements */
															if( elementGuidStrings != null )
																for( String guid : elementGuidStrings )
																{
																	// Each element is recorded in the message
																	// controller's selection.
																	getNavigation().getMessageController()
																		.addSelectedElement( guid );
																}

															/* Change the camera position, if there is */
															if( hasCamera )
															{
																BIMxEngine.changeCameraPosition(
																	cameraPosAndViewDirection[0],
																	cameraPosAndViewDirection[1],
																	cameraPosAndViewDirection[2],
																	cameraPosAndViewDirection[3],
																	cameraPosAndViewDirection[4],
																	cameraPosAndViewDirection[5] );
															}
															/*
															 * No camera data,
															 * but a position to
															 * look at the element
															 * from is given
															 */
															else if( cameraPosAndViewDirection != null
																&& cameraPosAndViewDirection.length == 3 )
															{
																if( elementGuidStrings.length == 1 )
																	BIMxEngine.changeCameraPositionAndLookAtElem(
																		cameraPosAndViewDirection[0],
																		cameraPosAndViewDirection[1],
																		cameraPosAndViewDirection[2],
																		elementGuidStrings[0] );
															}
															/* Look at the given elements */
															else if( elementGuidStrings.length > 0 )
															{
																BIMxEngine.changeCameraPositionToLookAtElems( elementGuidStrings );
															}

															if( originalUrl != null )
															{
																// Group guids from the URL are added to the
																// selection unless already selected, compared
																// without case.
																ArrayList< String > selectionGroups = parseSelectionGroupGuids( originalUrl );
																MessageController messageController = getNavigation()
																	.getMessageController();
																for( int i = 0; i < selectionGroups.size(); i++ )
																{
																	final String elementGuid = selectionGroups
																		.get( i );
																	boolean alreadySelected = false;
																	for( String guid : messageController
																		.getSelectedElements() )
																		if( guid
																			.equalsIgnoreCase( elementGuid ) )
																		{
																			alreadySelected = true;
																			break;
																		}
																	if( !alreadySelected )
																		messageController
																			.addSelectedElement( elementGuid );
																}
																// The whole URL is also handed to the engine for its
																// selection groups.
																BIMxEngine.setSelectionGroups( originalUrl );
															}

															// Logged only when the external link carried
															// elements or a camera.
															if( openingExternalLink
																&& (elementGuidStrings != null || hasCamera) )
																NetLogger.ExternalLinkOpened(
																	hd.Get3DPublisherItems().size(),
																	hd.GetPublisherItems().size(),
																	hasCamera );
														}
													} );
												}
											}
									}
								}, getNavigation() );
							transToModel.setThread( 2 );
							getNavigation().openHistoryItem( dest, transToModel, false );
						}
					} );
				}
			}.start();
			return true;
		}
		else
		{
			// No target view. When any 3D item exists, the guids are reported as missing against
			// the first one; otherwise a generic alert is shown.
			ArrayList< Address3D > allAddr = hd.Get3DPublisherItems();
			if( allAddr.size() > 0 )
			{
				final ArrayList< String > missing = missingGuidsFromGuids( originalUrl == null
					? new ArrayList< String >( Arrays.asList( elementGuidStrings ) ) : guidsFromUrl( originalUrl ), allAddr.get( 0 ) );
				if( missing.size() > 0 )
					OpenInShowElemAlert.createMissingOrInvalidGUIDs( OpenInShowElemAlert.ShowElemError.TargetElemMissingCopyGUIDs,
						stringByAppendingGuids( missing ) ).show( getFragmentManager(), "dialog" );
				else
					OpenInShowElemAlert.create( OpenInShowElemAlert.ShowElemError.TargetElemMissing )
						.show( getFragmentManager(), "dialog" );
			}
			else
				OpenInShowElemAlert.create( OpenInShowElemAlert.ShowElemError.TargetElemMissing )
					.show( getFragmentManager(), "dialog" );
			return false;
		}
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers this instance for the static callbacks again. Coming back from VR rebuilds the
        // whole viewer as in onCreate; a normal resume only refreshes the tree when the model is
        // licensed. Then the surface size is published, the receivers are registered, and at most
        // one pending action runs: deep-linked elements or camera, a deep-linked layout, or the
        // restore after VR.
        mViewerActivity = this;
        BaseApplication app = (BaseApplication)getApplication();
        ModelManager modelMngr = ModelManager.Get();

        // Set by onShowCardboardView before this activity was stopped.
        if (mSwitchingToVrView == true) {
            mReturningFromVrView = true;
            mSwitchingToVrView = false;

            // Camera position and yaw left by the VR view are kept for the 3D viewer.
            mCameraPositionToSet = CardboardViewerActivity.getLastCameraPosition();
            mCameraYawToSet = CardboardViewerActivity.getLastCameraYaw();

            BaseApplication.getInstance().getDocumentNavigation().setCurrentPublisherItem3D(null);

            mForceShutdownFinished = false;
            mForceShutdownStarted = false;
            mShutdownInProgress = false;

            // The layout and viewers are rebuilt from scratch, because finishScreen destroyed the
            // 3D surface when VR started.
            ViewerActivity.this.setContentView(R.layout.viewer);
            setupUI();
            initAssetCache();

            if (modelMngr.getModelBase() instanceof HyperModel) {
                mMode = MODE.TREE;
            } else {
                mMode = MODE.MODE_3D;
            }

            mViewerActionbar = new ViewerActionBar(ViewerActivity.this);
            mViewerActionbar.update();

            // The tree starts without saved state and is hidden shortly after, since the 3D view
            // is restored below.
            mTreeView.init(null);

            checkModelUpdate();

            hideTreeView();

            mViewerActionbar.update();
        } else {
            if (modelMngr.getModelBase() instanceof HyperModel) {
                // A licensed hyper-model refreshes the tree, covering a purchase made while
                // paused.
                if (mTreeView != null && LicenseManager.getInstance().isModelLicensed(modelMngr.GetCurrentHyperModelID())) {
                    mTreeView.modelPurchaseOnResume();
                }
            }
        }

        // Publishes the 3D surface size to the application; showBookMarkPopup and showMessagePopup
        // refresh it too.
        app.setSurfaceSize(mViewer3D.getSurfaceWidth(), mViewer3D.getSurfaceHeight());

        IntentFilter marker_i = new IntentFilter("MARKER_SELECTED");
        // A tapped 2D marker arrives as a DisplayedMarker or, otherwise, a DisplayedIESMarker. For
        // the first, the anchor box is a square of 2 x 22 dp around its computed centre. For the
        // second, it is the marker's displayed rectangle clamped to the 2D viewer's bounds.
        mMarkerReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Any marker tap ends the bookmark popup state.
                mBookMarkPopup = false;

                if ((intent.getSerializableExtra("MARKER") instanceof DisplayedMarker)) {
                    DisplayedMarker displayedMarker = (DisplayedMarker) intent.getSerializableExtra("MARKER");
                    // create marker manager controller
                    mMarkerManagerController = new MarkerManagerController(ViewerActivity.this, displayedMarker, mMode);
                    mMarkerManagerController.setMarkerManagerViewListener(new MarkerManagerListenerImp());
                    mMarkerManagerController.setupMarkerManagerController();

                    // Example at density 2: the side is 44 px, so a centre at (300, 200) gives the
                    // box 256..344 by 156..244.
                    float mSideLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11*2, getResources().getDisplayMetrics());
                    float clampedLeft = displayedMarker.getCalculatedcenter()[0] - mSideLength;
                    float clampedRight = displayedMarker.getCalculatedcenter()[0] + mSideLength;
                    float clampedTop = displayedMarker.getCalculatedcenter()[1] - mSideLength;
                    float clampedBottom = displayedMarker.getCalculatedcenter()[1] + mSideLength;

                    showMarkerPopup(mMarkerManagerController, (int) displayedMarker.getCalculatedcenter()[0], (int) displayedMarker.getCalculatedcenter()[1], clampedLeft, clampedTop, clampedRight, clampedBottom);
                } else {
                    DisplayedIESMarker displayedMarker = (DisplayedIESMarker)intent.getSerializableExtra("MARKER");
                    // create marker manager controller
                    mMarkerManagerController = new MarkerManagerController(ViewerActivity.this, displayedMarker, mMode);
                    mMarkerManagerController.setMarkerManagerViewListener(new MarkerManagerListenerImp());
                    mMarkerManagerController.setupMarkerManagerController();

                    // displayedRect holds left, top, right and bottom. For example, (-20, 50, 120,
                    // 180) in a 1000 x 800 viewer clamps to (0, 50, 120, 180), while the centre
                    // (50, 115) comes from the unclamped rectangle.
                    final float clampedLeft = Math.max(displayedMarker.displayedRect[0], 0);
                    final float clampedRight = Math.min(displayedMarker.displayedRect[2], getViewer2D().getWidth());
                    final float clampedTop = Math.max(displayedMarker.displayedRect[1], 0);
                    final float clampedBottom = Math.min(displayedMarker.displayedRect[3], getViewer2D().getHeight());
                    float centerX = (displayedMarker.displayedRect[0]+displayedMarker.displayedRect[2])/2.0f;
                    float centerY = (displayedMarker.displayedRect[1]+displayedMarker.displayedRect[3])/2.0f;
                    showMarkerPopup(mMarkerManagerController, (int) centerX, (int) centerY, clampedLeft, clampedTop, clampedRight, clampedBottom);
                }
            }
        };

        registerAppReceiver(mMarkerReceiver, marker_i);

        IntentFilter marker3D_i = new IntentFilter("MARKER_3D_SELECTED");
        mMarker3DReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A 3D marker button carries either its own target list, which the marker manager
                // resolves, or only an id whose targets are looked up.
                Marker3DOverlayView.MarkerButton button = (Marker3DOverlayView.MarkerButton) intent.getSerializableExtra("MARKER");
                CategorizedDocuments docs = null;

                if (button.mTargetList != null) {
                    docs = mViewer3D.getES2Surface().getMarkerManager().resolveButtonTargetList(button.mTargetList);
                } else {
                    docs = mViewer3D.getES2Surface().getMarkerManager().getTargetListForButton(button.mId);
                }

                // create marker manager controller
                MarkerManagerController markerMgr = new MarkerManagerController(ViewerActivity.this, docs, mMode);
                markerMgr.setMarkerManagerViewListener(new MarkerManagerListenerImp());
                markerMgr.setupMarkerManagerController();

                float mSideLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11 * 2, getResources().getDisplayMetrics());
                showMarkerPopup(markerMgr, button.mX, button.mY, button.mX - mSideLength, button.mY - mSideLength, button.mX + mSideLength, button.mY + mSideLength);
            }
        };

        registerAppReceiver(mMarker3DReceiver, marker3D_i);

        IntentFilter zone_i = new IntentFilter("ZONE_SELECTED");
        // Captured for the element properties controllers created in the receivers below.
        final ViewerActivity activity = this;
        mZoneReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Zone stamps respond only in 2D, and only while a document is open.
                if ( ! MODE.MODE_2D.equals(mMode))
                {
                    return;
                }

                ModelManager modelManager = ModelManager.Get();
                
                
                if (modelManager.IsDocumentOpened())
                {
                    mBookMarkPopup = false;

                    // create zone properties controller
                    DisplayedZoneStamp displayedZoneStamp = (DisplayedZoneStamp)intent.getSerializableExtra("ZONE");
                    // A new properties controller is built for each tap, bound to the 2D viewer.
                    mElementPropertiesController = new ElementPropertiesController(ViewerActivity.this, mViewer2D, displayedZoneStamp, mMode);
                    mElementPropertiesController.setupElementPropertiesController();
                    mElementPropertiesController.setActivity(activity);

                    float mSideLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11 * 2, getResources().getDisplayMetrics());
                    float clampedLeft = displayedZoneStamp.getCalculatedcenter()[0] - mSideLength;
                    float clampedRight = displayedZoneStamp.getCalculatedcenter()[0] + mSideLength;
                    float clampedTop = displayedZoneStamp.getCalculatedcenter()[1] - mSideLength;
                    float clampedBottom = displayedZoneStamp.getCalculatedcenter()[1] + mSideLength;

                    showZoneStampPopup(mElementPropertiesController, (int) displayedZoneStamp.getCalculatedcenter()[0], (int) displayedZoneStamp.getCalculatedcenter()[1], clampedLeft, clampedTop, clampedRight, clampedBottom);
                }
            }
        };
        registerAppReceiver(mZoneReceiver, zone_i);

        IntentFilter textlink_i = new IntentFilter("TEXT_LINK_SELECTED");
        mTextLinkReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Text links respond only in 2D. The popup is anchored inside the 2D viewer's own
                // tooltip layout, and a tap on its overlay closes it.
                if ( ! MODE.MODE_2D.equals(mMode))
                {
                    return;
                }
                
                mBookMarkPopup = false;
                mTextLinkPopupOn = true;

                DisplayedTextLink displayedTextLink = (DisplayedTextLink)intent.getSerializableExtra("TEXT_LINK");
                
                float[] center = displayedTextLink.getCalculatedCenter();
                float centerX = center[0];
                float centerY = center[1];
                
                float mSideLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11*2, getResources().getDisplayMetrics());
                float clampedLeft = centerX - mSideLength;
                
                TextLinkPopupView textLinkPopup = new TextLinkPopupView(context);
                textLinkPopup.setViewerActivity(ViewerActivity.this);
                textLinkPopup.setTextLink(displayedTextLink.referencedTextLink);

                View overlay = findViewById(R.id.viewer2d_minipopup_overlay_view);
                ToolTipRelativeLayout tipFrameLayout =
                        (ToolTipRelativeLayout) ViewerActivity.this.findViewById(R.id.viewer2d_tooltipframelayout);
                View markerView = (View) ViewerActivity.this.findViewById(R.id.text_link_position_view);

                RelativeLayout.LayoutParams compoParams =
                       (RelativeLayout.LayoutParams) markerView.getLayoutParams();
                // The anchor starts 22 dp left of the centre at the centre's height, so it is 2 x
                // 22 dp wide and extends 22 dp below the point.
                compoParams.leftMargin = (int) clampedLeft;
                compoParams.topMargin = (int) centerY;
                compoParams.width = (int) (centerX + mSideLength - clampedLeft);
                compoParams.height = (int) (centerY + mSideLength - centerY);
                markerView.setLayoutParams(compoParams);

                mMarkerTooltip = tipFrameLayout.showToolTipForView(
                        new ToolTip()
                                .enableSideArrow(false)
                                .withContentView(textLinkPopup)
                                .withColor(Color.WHITE)
                                .withShadow(true),
                        markerView
                );
                
                overlay.setVisibility(View.VISIBLE);
                
                overlay.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        removeTextLinkPopup();                        
                    }
                });
            }
        };
        registerAppReceiver(mTextLinkReceiver, textlink_i);

        IntentFilter elemlink_i = new IntentFilter("ELEM_LINK_SELECTED");
        mElemLinkReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if ( ! MODE.MODE_2D.equals(mMode))
                {
                    return;
                }
                
                mBookMarkPopup = false;
                mElemLinkPopupOn = true;

                DisplayedElemLink displayedElemLink = (DisplayedElemLink)intent.getSerializableExtra("ELEM_LINK");
                
                // The element link popup is anchored at the tap location rather than at a computed
                // centre; missing extras default to 0.
                float elemLinkX = intent.getFloatExtra("TAP_LOCATION_X", 0);
                float elemLinkY = intent.getFloatExtra("TAP_LOCATION_Y", 0);
                
                float mSideLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11*2, getResources().getDisplayMetrics());
                float clampedLeft = elemLinkX  - mSideLength;

                ElemLinkPopupView element = new ElemLinkPopupView(context);
                element.setViewerActivity(ViewerActivity.this);
                element.setElemLink(displayedElemLink.referencedElemLink);


                View overlay = findViewById(R.id.viewer2d_minipopup_overlay_view);
                ToolTipRelativeLayout tipFrameLayout =
                        (ToolTipRelativeLayout) ViewerActivity.this.findViewById(R.id.viewer2d_tooltipframelayout);
                View markerView = (View) ViewerActivity.this.findViewById(R.id.text_link_position_view);

                RelativeLayout.LayoutParams compoParams =
                       (RelativeLayout.LayoutParams) markerView.getLayoutParams();
                compoParams.leftMargin = (int) clampedLeft;
                compoParams.topMargin = (int) elemLinkY;
                compoParams.width = (int) (elemLinkX + mSideLength - clampedLeft);
                compoParams.height = (int) (elemLinkY + mSideLength - elemLinkY);
                markerView.setLayoutParams(compoParams);

                // Unlike text links, element link tooltips may be placed above the anchor with a
                // side arrow.
                mMarkerTooltip = tipFrameLayout.showToolTipForView(
                        new ToolTip()
                                .enableSideArrow(false)
                                .withContentView(element)
                                .withColor(Color.WHITE)
                                .withShadow(true)
                                .setNeedToOverrideShowBelow(false)
                                .enableTopPlacementWithSideArrowMode(true),
                        markerView
                );
                
                overlay.setVisibility(View.VISIBLE);
                
                overlay.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        removeElemLinkPopup();
                    }
                });
            }
        };
        registerAppReceiver(mElemLinkReceiver, elemlink_i);

        IntentFilter measure_i = new IntentFilter("MEASURE_POINT_SELECTED");
        mMeasureReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Measure points respond in 2D or 3D only.
                if ( ! MODE.MODE_2D.equals(mMode) && ! MODE.MODE_3D.equals(mMode))
                {
                    return;
                }

                if (MODE.MODE_2D.equals(mMode)) {
                    GSViewPager viewPager = (GSViewPager) findViewById(R.id.view_pager);
                    // In 2D, a tap is ignored while the current page is not in the ACTIVE_IDLE
                    // state.
                    GSTilingView tilingView = viewPager.findTilingView(viewPager.getCurrentItem());
                    if (tilingView != null && tilingView.getState() != GSTilingView.PageState.ACTIVE_IDLE) {
                        return;
                    }
                }

                final boolean is3D = MODE.MODE_3D.equals(mMode);
                
                mBookMarkPopup = false;
                mMeasurePopupOn = true;

                // -1 when the point index extra is missing.
                int pointIndex = intent.getIntExtra("POINT_MARKER_INDEX", -1);
               
                float measurePointX = intent.getFloatExtra("POINT_LOCATION_X", 0);
                float measurePointY = intent.getFloatExtra("POINT_LOCATION_Y", 0);
                
                float mSideLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11*2, getResources().getDisplayMetrics());
                float clampedLeft = measurePointX  - mSideLength;
                float clampedRight = measurePointX + mSideLength;
                float clampedTop = measurePointY - mSideLength;
                float clampedBottom = measurePointY + mSideLength;

                MeasurePopupView element = new MeasurePopupView(context, pointIndex);


                // Overlay, tooltip layout and anchor are all taken from the 3D or 2D viewer's
                // views to match the mode.
                View overlay = findViewById(is3D ? R.id.viewer3d_minipopup_overlay_view : R.id.viewer2d_minipopup_overlay_view);
                ToolTipRelativeLayout tipFrameLayout =
                        (ToolTipRelativeLayout) ViewerActivity.this.findViewById(is3D ? R.id.viewer3d_tooltipframelayout : R.id.viewer2d_tooltipframelayout);
                View markerView = (View) ViewerActivity.this.findViewById(is3D ? R.id.viewer3d_measure_position_view : R.id.viewer2d_measure_position_view);

                RelativeLayout.LayoutParams compoParams =
                       (RelativeLayout.LayoutParams) markerView.getLayoutParams();
                compoParams.leftMargin = (int) clampedLeft;
                compoParams.topMargin = (int) clampedTop;
                compoParams.width = (int) (clampedRight - clampedLeft);
                compoParams.height = (int) (clampedBottom - clampedTop);
                markerView.setLayoutParams(compoParams);

                mMarkerTooltip = tipFrameLayout.showToolTipForView(
                        new ToolTip()
                                .enableSideArrow(false)
                                .enableTopPlacementWithSideArrowMode(true)
                                .withContentView(element)
                                .withColor(Color.WHITE)
                                .withShadow(true),
                        markerView
                );
                
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeMeasurePopup();
                    }
                });
            }
        };
        registerAppReceiver(mMeasureReceiver, measure_i);

        IntentFilter info3D_i = new IntentFilter("INFO3D_SELECTED");
        mInfo3DReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Element info responds only in 3D with an open document. The extras carry the
                // model and element guids, the element's screen rectangle and the name of a
                // HeaderTextType constant.
                if (!MODE.MODE_3D.equals(mMode))
                {
                    return;
                }

                ModelManager modelManager = ModelManager.Get();
                if (modelManager.IsDocumentOpened())
                {
                    String model3dGuid = (String) intent.getSerializableExtra("MODEL3D_GUID");
                    String elemGuid = (String) intent.getSerializableExtra("ELEMENT_GUID");
                    float left = (Float) intent.getSerializableExtra("LEFT");
                    float top = (Float) intent.getSerializableExtra("TOP");
                    float width = (Float) intent.getSerializableExtra("WIDTH");
                    float height = (Float) intent.getSerializableExtra("HEIGHT");

                    // valueOf throws when the name matches no constant.
                    ElementPropertiesController.HeaderTextType headerTextType = ElementPropertiesController.HeaderTextType.valueOf((String) intent.getSerializableExtra("HEADER_TEXT_TYPE"));

                    // Same controller type as for zones, but bound to the 3D viewer.
                    mElementPropertiesController = new ElementPropertiesController(ViewerActivity.this, mViewer3D, mMode);
                    mElementPropertiesController.setupElementPropertiesController(model3dGuid, elemGuid,
                          headerTextType);
                    mElementPropertiesController.setActivity(activity);

                    // The popup points at the rectangle's centre. For example, left 100, top 40,
                    // width 200 and height 60 give (200, 70).
                    showZoneStampPopup(mElementPropertiesController, (int)(width/2+left), (int)(height/2+top),
                          left, top, left + width, top + height);
                }
            }
        };
        registerAppReceiver(mInfo3DReceiver, info3D_i);

        // Favorite creation counts as finished when favorites are reloaded.
        mFavRefreshListener = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                onFavoriteItemCreationFinished();
            }
        };
        IntentFilter favi = new IntentFilter("com.bellano.bc.reloadfavourites");
        registerAppReceiver(mFavRefreshListener, favi);
        
        IntentFilter l = new IntentFilter("REFRESH");
        
        mLicenseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A license refresh reloads the tree only when CAN_REFRESH is set.
                boolean canRefresh = intent.getBooleanExtra("CAN_REFRESH", false);
                if (canRefresh && mTreeView != null) {
                    mTreeView.modelPurchaseOnResume();
                }
            }
        };
        registerAppReceiver(mLicenseReceiver, l);
        
        IntentFilter _filterLeave = new IntentFilter();
        _filterLeave.addAction("ACTION_LOGINCONTROLLER_LEAVE_SUCCESS");
        _filterLeave.addAction("ACTION_LOGINCONTROLLER_LEAVE_ERROR");
      
        mLeaveReceiver = new BroadcastReceiver ()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            }
        };
        registerAppReceiver(mLeaveReceiver, _filterLeave);
        
        IntentFilter _filterLogin = new IntentFilter();
        _filterLogin.addAction("ACTION_LOGINCONTROLLER_LOGIN_SUCCESS");
        _filterLogin.addAction("ACTION_LOGINCONTROLLER_LOGIN_ERROR");
        _filterLogin.addAction("ACTION_LOGINCONTROLLER_LOGIN_ERROR_PWD");
        
        mLoginReceiver = new BroadcastReceiver ()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Login success reopens the message controller and refreshes the tree. A plain
                // error shows an alert and, when close is set, drops the top widget. A password
                // error opens the forgot-password section of a join view on screen.
                if (intent.getAction().equals("ACTION_LOGINCONTROLLER_LOGIN_SUCCESS"))
                {
                    MessageController messageController = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
                    messageController.getMessageControllerView().resetController();
                    messageController.openController();
                    messageController.getMessageControllerView().stopProgress();
                    if (mTreeView != null)
                    {
                        mTreeView.modelPurchaseOnResume();
                    }
                    
                }
                else if (intent.getAction().equals("ACTION_LOGINCONTROLLER_LOGIN_ERROR"))
                {
                    boolean needsClose = intent.getBooleanExtra("close", false);
                    LoginState loginState = (LoginState) intent.getSerializableExtra("state");

                    showLoginErrorAlert(loginState);
                    MessageController messageController = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
                    if (needsClose)
                    {
                        messageController.getMessageControllerView().popTopWidget();
                        messageController.getMessageControllerView().refreshActiveView();
                        messageController.getMessageControllerView().stopProgress();
                    }
                    else
                    {
                        messageController.getMessageControllerView().stopProgress();
                    }
                    
                }
                else if (intent.getAction().equals("ACTION_LOGINCONTROLLER_LOGIN_ERROR_PWD"))
                {
                    // As in the model browser: the join view on screen shows its forgot-password
                    // section.
                    MessageController messageController = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
                    View controllerView = messageController.getMessageControllerView().getCurrentView();
                    if (controllerView instanceof JoinView)
                    {
                        ((JoinView) controllerView).showForgotPwdSection();
                    }
                    messageController.getMessageControllerView().stopProgress();
                }
                
            }
        };
        registerAppReceiver(mLoginReceiver, _filterLogin);
        
        IntentFilter _filterCheckUnread = new IntentFilter();
        _filterCheckUnread.addAction("ACTION_UNREAD_COUNT_CHANGE");
        
        mCheckUnreadTWMessage = new BroadcastReceiver ()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            }
        };
        registerAppReceiver(mCheckUnreadTWMessage, _filterCheckUnread);
        
        IntentFilter _filterTWMailRefreshCache = new IntentFilter();
        _filterTWMailRefreshCache.addAction("ACTION_TWMAIL_REFRESH_UI");
        
        mTWMailRefreshCache = new BroadcastReceiver ()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A mail cache refresh tells the message controller that its thread refresh has
                // finished.
                MessageController messageController = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
                messageController.threadMessageRefreshFinish();
            }
        };
        registerAppReceiver(mTWMailRefreshCache, _filterTWMailRefreshCache);
        
        mWebViewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Missing geometry extras default to 100 px.
                String mWebPageUrl = intent.getStringExtra("URL");

                float left = intent.getFloatExtra("LEFT", 100);
                float top = intent.getFloatExtra("TOP", 100);
                float width = intent.getFloatExtra("WIDTH", 100);
                float height = intent.getFloatExtra("HEIGHT", 100);

                float right = left + width;
                float bottom = top + height;

                showWebViewPopup(mWebPageUrl, right / 2.0f, bottom / 2.0f, left, top, right, bottom);
            }
        };

        registerAppReceiver(mWebViewReceiver, new IntentFilter("com.bellano.bimx.extensions.webview"));

        /**
         * Apply pending parameters: show the given elements, open the given layout,
         * or restore the 3D view after returning from the VR view
         */
        if ((mOpenInElementGUIDs != null || mCameraPositionAndViewDirectionToSet != null || mOriginalUrl != null) && mLayoutGuid == null) {
            // Deep-link values are consumed once and then cleared.
            openAndShowElements(mOpenInElementGUIDs, false, null, true, mCameraPositionAndViewDirectionToSet, mOriginalUrl);
            mOpenInElementGUIDs = null;
            mCameraPositionAndViewDirectionToSet = null;
            mOriginalUrl = null;
        } else if (mLayoutGuid != null) {
            if (!LicenseManager.getInstance().isModelLicensed(modelMngr.GetCurrentHyperModelID())) {
                LicenseManager.getInstance().purchaseAlert(modelMngr.GetCurrentHyperModelID(), LicenseManager.PurchaseAlertCause.ExternalLinkOpening, getFragmentManager());
            } else {

                HyperDocument hyperDoc = modelMngr.GetCurrentDocument();
                HyperDocumentIndex index = hyperDoc.GetIndex();
                BXGuid guid = BXGuid.fromString(mLayoutGuid);
                IndexNode node = index.GetTree().FindNode(guid);
                boolean success = false;
                // Compound nodes and 3D items are rejected here.
                if (node != null && !node.IsCompound() && node instanceof PublisherItemNode) {
                    PublisherItemNode pubItem = (PublisherItemNode) node;
                    if (pubItem.GetNodeType() == PublisherItemNode.eNodeTypes.eNodeTypes_2D) {
                        Address2D address = (Address2D) hyperDoc.GetAddressFromIndexNode(node);

                        if (address != null) {
                            HistoryItem2D historyItem = new HistoryItem2D(address);
                            getNavigation().openHistoryItem(historyItem, null, false);
                            success = true;
                        }
                    }
                }

                if (!success) {
                    OpenInShowElemAlert.createMissingOrInvalidGUIDs(OpenInShowElemAlert.ShowElemError.TargetLayoutMissing, mLayoutGuid)
                            .show(getFragmentManager(), "dialog");
                }
            }

            mLayoutGuid = null;
            mOriginalUrl = null;
        }
        else if (mReturningFromVrView == true) {
            // The last opened address is copied and cleared before the thread starts, so a later
            // resume cannot use it again.
            final String lastOpenedModelAddr3dStr = mLastOpenedModelAddr3dStr;
            mLastOpenedModelAddr3dStr = null;
            final int startRenderCounter = getViewer3D().getES2Surface().getRenderCounter();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Wait until the 3D surface has rendered a new frame

                    while (true) {
                        // Same wait as in openAndShowElements: 100 ms polls until the surface has
                        // drawn a new frame, or exit if the viewer is gone or shutting down.
                        final Viewer3D viewer3D = getViewer3D();
                        if (viewer3D == null || mShutdownInProgress)
                            return;
                        if (viewer3D.getES2Surface().getRenderCounter() > startRenderCounter)
                            break;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }

                    ViewerActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {

                            Address3D address = null;
                            if (lastOpenedModelAddr3dStr != null) {
                                address = Address3D.FromString(lastOpenedModelAddr3dStr);
                            }
                            if (address == null) {
                                HyperDocument doc = ModelManager.Get().GetCurrentDocument();
                                IndexTree index = doc.GetIndex().GetTree();
                                // Falls back to the first 3D node found depth-first from the index
                                // root.
                                address = (Address3D) doc.GetAddressFromIndexNode(find3DIndexNode(index.getRoot()));
                            }

                            // Disable the upward push on entering fly mode
                            BIMxEngine.disableUpwardPushOnEnteringFlyMode(true);


                             HistoryItem3D historyItem3D;
                             historyItem3D = new HistoryItem3D(address);
                             getNavigation().openHistoryItem(historyItem3D, null, false);
                        }
                    });
                }
            }).start();
        }
       
        // Both VR values are cleared on every resume, whichever branch ran.
        mReturningFromVrView = false;
        mLastOpenedModelAddr3dStr = null;
        
        // A text link popup is closed on resume rather than kept.
        if ( isTextLinkPopupOn() )
        {
            removeTextLinkPopup();
        }
        // For a hyper-model shown in 3D, the progress bar is reset and the credit logo restored.
        if ((modelMngr.getModelBase() instanceof HyperModel) && MODE.MODE_3D.equals(mMode)) {
            ProgressView progressView = BaseApplication.ProgressView();
            if (progressView != null) {
                mViewer3D.initProgressBar();
                progressView.removeProgressBar();
                progressView.restoreCreditLogo();
            }
        }

        // Place the minimized credit image below the bookmark card view when that is visible
        final ProgressView progress = BaseApplication.ProgressView();
        if (progress != null) {
            // Whenever the credit image is minimised into root, it is inserted at the card view's
            // index, which puts it just below a visible card.
            progress.setCreditImageMinimizedStateParentView(root, new ProgressView.CreditImageParentViewLayoutManager() {
                @Override
                public void addCreditImageToParentView(CreditImageView creditImageView) {
                    if (isBookmarkCardViewVisible()) {
                        root.addView(creditImageView, root.indexOfChild(mBookmarkCardView));
                    } else {
                        root.addView(creditImageView);
                    }
                }
            });
        }
    }

    /**
     * From TIRAMISU on, receivers are registered as not exported, so only broadcasts from inside
     * the app reach them; older versions use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When this activity stops during the hand-over to VR, the VR activity is told to start
        // loading the model.
        if (CardboardViewerActivity.mCardboardViewerActivity!=null &&
                mSwitchingToVrView)
        {
            CardboardViewerActivity.mCardboardViewerActivity.startLoadModel();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Tears down navigation, the debug overlay and both viewers, then drops the view and
        // controller references and detaches navigation from this activity.
        getNavigation().cleanup();

        if(mDebugView != null && mDebugView.getParent() != null)
        {
            removeDebugOverlay(true);
        }

        mDebugView = null;

        // The static instance is cleared so the engine callbacks stop reaching this activity.
        mViewerActivity = null;

        root.removeView(mViewer2D);
        mViewer2D = null;

        root.removeView(mViewer3D);
        mViewer3D = null;

        root = null;
        mBookMarkView = null;
        mDebugView = null;
        mMarkerContainer = null;
        mMarkerPositionView = null;
        mMarkerTargetView = null;
        mZonePositionView = null;
        mViewerActionbar = null;
        mTreeView = null;
        mTooltipLayout = null;
        mMarkerTooltip=null;
        mBookmarkCardViewPopupTooltipView = null;
        mSettingHM = null;
        m3DOptions = null;
        mAdvancedSettings = null;
        mPrintSettings = null;
        mMarkerManagerController = null;
        mElementPropertiesController = null;
        mBookMarkController = null;

        mLicenseReceiver = null;
        getNavigation().setViewerActivity( null );
    }

    /**
     * Moves the first credit image child of root to the front and restores the logo. Nothing
     * happens without a progress view or a credit image.
     */
    public void bringCreditLogoToFront()
    {
        ProgressView progress = BaseApplication.ProgressView();
        if (progress == null) return;

        int childCount = root.getChildCount();
        for ( int i=0; i < childCount; i++ )
        {
            View view = root.getChildAt(i);
            if ( view instanceof CreditImageView )
            {
                root.bringChildToFront(view);
                progress.restoreCreditLogo();
                return;
            }
        }
    }


    /**
     * Depth-first, pre-order search for the first 3D publisher item node at or below
     * startIndexNode; returns null when there is none.
     */
    private IndexNode find3DIndexNode(IndexNode startIndexNode){
        if (startIndexNode instanceof PublisherItemNode && ((PublisherItemNode) startIndexNode).GetNodeType() == PublisherItemNode.eNodeTypes.eNodeTypes_3D) {
            return startIndexNode;
        } else {

            ArrayList<IndexNode> childNodes = ModelManager.Get().GetCurrentDocument().GetIndex().GetTree().getChildNodes(startIndexNode);
            for (int i=0;i<childNodes.size();i++){
                IndexNode nodeResult = find3DIndexNode(childNodes.get(i));
                if (nodeResult != null){
                    return nodeResult;
                }
            }
        }
        return null;
    }

    /**
     * Maps teamwork login failures to alerts. An auth error instead shows the error section of a
     * join view on screen, and the project-not-found alert needs the current hyper-model. Other
     * states show nothing.
     */
    private void showLoginErrorAlert(LoginState state) {

        switch (state) {

            case lsNetworkError: {
                LoginAlert loginAlert = LoginAlert.create(LoginAlert.Type.NetworkError);
                loginAlert.show(getFragmentManager(), "dialog");
            } break;

            case lsLicenseError: {
                LoginAlert loginAlert = LoginAlert.create(LoginAlert.Type.LicenseError);
                loginAlert.show(getFragmentManager(), "dialog");
            } break;

            case lsProjectNotFound: {
                ModelManager mm = ModelManager.Get();
                HyperModel model = mm.FindHyperModel(mm.GetCurrentHyperModelID());
                if (model != null) {
                    LoginAlert loginAlert = LoginAlert.createWithServerName(LoginAlert.Type.ProjectNotFound, model.GetTeamworkFriendlyName());
                    loginAlert.show(getFragmentManager(), "dialog");
                }
            } break;

            case lsAuthError: {
                MessageController messageController = getNavigation().getMessageController();
                View controllerView = messageController.getMessageControllerView().getCurrentView();
                if (controllerView instanceof JoinView) {
                    JoinView joinView = (JoinView) controllerView;
                    joinView.showErrorSection();
                }
            } break;

            default:
                break;
        }
    }


    /**
     * Shows bookmarkView and makes it mBookMarkController. Tablets wrap it in a 300 dp tooltip on
     * the bookmark icon behind a tap-to-close target; phones make the layout's bookmark view
     * visible. The gallery reload flag is cleared at the end.
     */
    public void showBookMarkPopup(BookMarkManagerController bookMarkView) {

        BaseApplication.getInstance().setSurfaceSize(mViewer3D.getSurfaceWidth(), mViewer3D.getSurfaceHeight());

        mBookMarkController = bookMarkView;
        mBookMarkPopup = true;

        if(mIsTablet){

            Resources r = getResources();
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    300,
                    r.getDisplayMetrics());

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(px, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mBookMarkController.setLayoutParams(lp);

            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip=null;
            }

            mMarkerTooltip = mTooltipLayout.showToolTipForView(
                    new ToolTip()
                            .enableSideArrow(false)
                            .withContentView(mBookMarkController)
                            .withColor(Color.WHITE)
                            .withShadow(true),
                    mViewerActionbar.getBookMarkIcon());

            Animation anim = AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_in);
            anim.setDuration(ANIMATION_OVERLAY_DURATION);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());
            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    removeBookMarksPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        }else {
            mBookMarkView.setVisibility(View.VISIBLE);
            mViewerActionbar.update();
        }

        GalleryController gallery = mViewer3D.getGalleryController();
        if (gallery != null) {
            gallery.setReloadNeeded(false);
        }
    }


    /**
     * Closes any card view immediately, then the bookmark popup for the device type.
     */
    public void removeBookMarksPopup()
    {
        hideBookmarkCardView(false, null);
        mBookMarkPopup = false;
        showActionBar(true);
        if (mIsTablet) {
            mMarkerTargetView.setVisibility(View.GONE);
            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }
            mViewerActionbar.setClickable(true);
        } else {
            mBookMarkView.setVisibility(View.GONE);
            mViewerActionbar.update();
        }
    }

    /**
     * Opens messaging. On tablets the controller view goes into a tooltip on the settings icon,
     * sized to the width last left in BIMxNavControllerView.prevWidth, or 300 dp when none; an
     * existing tooltip is just made visible again. Phones place the view in mMessageView.
     */
    public void showMessagePopup(){

        BaseApplication.getInstance();
        DocumentNavigation nav = getNavigation();
        MessageController messageController = nav.getMessageController();
        // The controller is opened before its view is placed.
        messageController.openController();

        BaseApplication.getInstance().setSurfaceSize(mViewer3D.getSurfaceWidth(), mViewer3D.getSurfaceHeight());


        setMessagingPopupOn(true);

        if (mIsTablet) {

            if (mMarkerTooltip == null) {
                int prevWidth = BIMxNavControllerView.prevWidth;

                Resources r = getResources();
                // A prevWidth below 1 means no animation has set a width yet.
                if (prevWidth<1){
                    prevWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, r.getDisplayMetrics());
                }

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(prevWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                messageController.getMessageControllerView().setLayoutParams(lp);

                mMarkerTooltip = mTooltipLayout.showToolTipForView(
                        new ToolTip()
                                .enableSideArrow(false)
                                .withContentView(messageController.getMessageControllerView())
                                .withColor(Color.WHITE)
                                .withShadow(true),
                        mViewerActionbar.getSettingsIcon());

            } else {
                mMarkerTooltip.setVisibility(View.VISIBLE);
            }

            Animation anim = AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_in);
            anim.setDuration(ANIMATION_OVERLAY_DURATION);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());
            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before closing so it does not stay up after the
                    // popup.
                    View view = getCurrentFocus();
                    if(view != null)
                    {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    removeMessagesPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        } else {

            mMessageView.removeAllViews();
            mMessageView.addView(messageController.getMessageControllerView());

            mMessageView.setVisibility(View.VISIBLE);
            mViewerActionbar.update();
        }
    }

    @Override
    public  void removeMessagesPopup()
    {
        showActionBar(true);
        // Tablets only hide the tooltip, which showMessagePopup reuses. The phone container is
        // emptied on every call, whether messaging was open or not.
        if (mMessagingPopupOn) {
            mMessagingPopupOn = false;
            if (mIsTablet) {
                mMarkerTargetView.setVisibility(View.GONE);
                if(mMarkerTooltip != null) {
                    mMarkerTooltip.setVisibility(View.GONE);
                }
                mViewerActionbar.setClickable(true);

            } else {
                mViewerActionbar.update();
                mMessageView.setVisibility(View.GONE);

            }
        }
        mMessageView.removeAllViews();
    }

    /**
     * Shows a marker target list. On tablets the marker anchor takes the given box, and the list
     * is shown in a tooltip of the bookmark card width behind a tap-to-close target. Phones show
     * it full screen in the marker container with the action bar hidden.
     */
    private void showMarkerPopup(MarkerManagerController markerController, int tooltipXInPx, int tooltipYInPx, float topLeftXInPx, float topLeftYInPx, float bottomRightXInPx, float bottomRightYInPx){
        mMarkerManagerController  = markerController;
        mMarkerPopupOn = true;

        if(mIsTablet){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mMarkerPositionView.getLayoutParams();
            params.leftMargin = (int) topLeftXInPx;
            params.topMargin = (int) topLeftYInPx;
            params.width = (int) (bottomRightXInPx-topLeftXInPx);
            params.height = (int) (bottomRightYInPx-topLeftYInPx);
            mMarkerPositionView.setLayoutParams(params);

            // The width comes from the bookmark card popup dimension, and the height fills the
            // tooltip.
            int dimensionBookmarkCard = (int)getResources().getDimension(R.dimen.bookmark_card_view_popup_width);
            RelativeLayout.LayoutParams markerLP = new RelativeLayout.LayoutParams(dimensionBookmarkCard, RelativeLayout.LayoutParams.MATCH_PARENT);
            mMarkerManagerController.setLayoutParams(markerLP);

            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip=null;
            }
            mMarkerTooltip = mTooltipLayout.showToolTipForView(
                    new ToolTip()
                            .withContentView(mMarkerManagerController)
                            .withColor(Color.WHITE)
                            .withShadow(true)
                            .setNeedToOverrideShowBelow(false),
                    mMarkerPositionView);

            Animation anim = AnimationUtils.loadAnimation(ViewerActivity.this,
                    android.R.anim.fade_in);
            anim.setDuration(ANIMATION_OVERLAY_DURATION);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());

            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    removeMarkerPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        }else {


            showActionBar(false);

            mMarkerContainer.setBackgroundColor(Color.WHITE);
            mMarkerContainer.removeAllViews();
            mMarkerContainer.addView(mMarkerManagerController);
            mMarkerContainer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Tablets use 300 dp; phones use the full width of the 3D surface.
     */
    public float getZoneStampPopupWidthInPx(boolean isTablet) {
        if (isTablet) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    300,
                    getResources().getDisplayMetrics());
        }
        else {
            return mViewer3D.getES2Surface().getWidth();
        }
    }


    public float getTextLinkPopupWidthInPx ()
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                300,
                getResources().getDisplayMetrics());
    }


    public int getMeasureDrawingSelectorPopupWidthInPx() {
        return (int)getResources().getDimension(R.dimen.bookmark_card_view_popup_width);
    }

    /**
     * Same layout as the marker popup, but anchored to mZonePositionView. Its width comes from
     * getZoneStampPopupWidthInPx.
     */
    private void showZoneStampPopup(ElementPropertiesController elementPropertiesController, int tooltipXInPx, int tooltipYInPx, float topLeftXInPx, float topLeftYInPx, float bottomRightXInPx, float bottomRightYInPx) {
        // Back and removeZonePopup look at mZonePopupOn.
        mElementPropertiesController = elementPropertiesController;
        mZonePopupOn = true;

        if (mIsTablet) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mZonePositionView.getLayoutParams();
            params.leftMargin = (int) topLeftXInPx;
            params.topMargin = (int) topLeftYInPx;
            params.width = (int) (bottomRightXInPx - topLeftXInPx);
            params.height = (int) (bottomRightYInPx - topLeftYInPx);
            mZonePositionView.setLayoutParams(params);

            // Example: 300 dp at density 2 gives a 600 px wide card.
            int dimensionZoneCard = (int) getZoneStampPopupWidthInPx(true);
            RelativeLayout.LayoutParams markerLP = new RelativeLayout.LayoutParams(dimensionZoneCard, RelativeLayout.LayoutParams.MATCH_PARENT);
            mElementPropertiesController.setLayoutParams(markerLP);

            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }
            mMarkerTooltip = mTooltipLayout.showToolTipForView(
                    new ToolTip()
                            .withContentView(mElementPropertiesController)
                            .withColor(Color.WHITE)
                            .withShadow(true)
                            .setNeedToOverrideShowBelow(false),
                    mZonePositionView);

            Animation anim = AnimationUtils.loadAnimation(ViewerActivity.this, android.R.anim.fade_in);
            anim.setDuration(ANIMATION_OVERLAY_DURATION);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());

            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Closing from the target also removes the 3D element popup.
                    removeZonePopup();
                    mViewer3D.removeBimElementPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        } else {

            showActionBar(false);

            mMarkerContainer.setBackgroundColor(Color.WHITE);
            mMarkerContainer.removeAllViews();
            mMarkerContainer.addView(mElementPropertiesController);
            mMarkerContainer.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Same layout as the zone popup, but it sets mTextLinkPopupOn and uses the text link width.
     */
    private void showTextLinkPopup (ElementPropertiesController elementPropertiesController,
                                    int tooltipXInPx,
                                    int tooltipYInPx,
                                    float topLeftXInPx,
                                    float topLeftYInPx,
                                    float bottomRightXInPx,
                                    float bottomRightYInPx)
    {
        mElementPropertiesController = elementPropertiesController;
        mTextLinkPopupOn = true;

        if (mIsTablet) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mZonePositionView.getLayoutParams();
            params.leftMargin = (int) topLeftXInPx;
            params.topMargin = (int) topLeftYInPx;
            params.width = (int) (bottomRightXInPx - topLeftXInPx);
            params.height = (int) (bottomRightYInPx - topLeftYInPx);
            mZonePositionView.setLayoutParams(params);

            int dimensionZoneCard = (int) getTextLinkPopupWidthInPx();
            RelativeLayout.LayoutParams markerLP = new RelativeLayout.LayoutParams(dimensionZoneCard, RelativeLayout.LayoutParams.MATCH_PARENT);
            mElementPropertiesController.setLayoutParams(markerLP);

            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }
            mMarkerTooltip = mTooltipLayout.showToolTipForView(
                    new ToolTip()
                            .withContentView(mElementPropertiesController)
                            .withColor(Color.WHITE)
                            .withShadow(true)
                            .setNeedToOverrideShowBelow(false),
                    mZonePositionView);

            Animation anim = AnimationUtils.loadAnimation(ViewerActivity.this, android.R.anim.fade_in);
            anim.setDuration(ANIMATION_OVERLAY_DURATION);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());

            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    removeTextLinkPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        } else {

            showActionBar(false);

            mMarkerContainer.setBackgroundColor(Color.WHITE);
            mMarkerContainer.removeAllViews();
            mMarkerContainer.addView(mElementPropertiesController);
            mMarkerContainer.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Creates a new web view controller, shows it like the zone popup, and loads url last.
     */
    private void showWebViewPopup(String url,
                                  float tooltipXInPx,
                                  float tooltipYInPx,
                                  float topLeftXInPx,
                                  float topLeftYInPx,
                                  float bottomRightXInPx,
                                  float bottomRightYInPx)
    {
        getLayoutInflater();
        mWebViewController = new WebViewController(this);
        mWebViewPopupOn = true;

        if (mIsTablet) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mZonePositionView.getLayoutParams();
            params.leftMargin = (int) topLeftXInPx;
            params.topMargin = (int) topLeftYInPx;
            params.width = (int) (bottomRightXInPx - topLeftXInPx);
            params.height = (int) (bottomRightYInPx - topLeftYInPx);
            mZonePositionView.setLayoutParams(params);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // 45% by 80% of the screen; for example, 2560 x 1600 gives 1152 x 1280.
            RelativeLayout.LayoutParams markerLP = new RelativeLayout.LayoutParams((int) (metrics.widthPixels * 0.45), (int) (metrics.heightPixels * 0.8));
            mWebViewController.setLayoutParams(markerLP);

            if (mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }

            mMarkerTooltip = mTooltipLayout.showToolTipForView(
                    new ToolTip()
                            .withContentView(mWebViewController)
                            .withColor(Color.WHITE)
                            .withShadow(true)
                            .setNeedToOverrideShowBelow(false),
                    mZonePositionView);

            Animation anim = AnimationUtils.loadAnimation(ViewerActivity.this, android.R.anim.fade_in);
            anim.setDuration(ANIMATION_OVERLAY_DURATION);
            anim.setStartOffset(0);
            anim.setStartTime(System.currentTimeMillis());

            mMarkerTargetView.startAnimation(anim);
            mMarkerTargetView.setVisibility(View.VISIBLE);
            mMarkerTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    removeWebViewPopup();
                }
            });
            mViewerActionbar.setClickable(false);

        } else {

            showActionBar(false);

            mMarkerContainer.setBackgroundColor(Color.WHITE);
            mMarkerContainer.removeAllViews();
            mMarkerContainer.addView(mWebViewController);
            mMarkerContainer.setVisibility(View.VISIBLE);

        }

        // The page loads after the controller is on screen.
        mWebViewController.loadUrl(url);
    }

    /**
     * Only acts when the message view on screen is a new-message view.
     */
    public void removeAttachmentFromNewMessage()
    {
        DocumentNavigation nav = getNavigation();
        MessageController messageController = nav.getMessageController();
        View currentView = messageController.getMessageControllerView().getCurrentView();
        if ( currentView != null && currentView instanceof NewMessageView ) {
            ((NewMessageView) currentView).removeAttachment();
        }
    }

    /**
     * Decodes the image downsampled toward 1024 px on its longer side and attaches it to the
     * message. A bounds-only decode gets the size, the target keeps the aspect ratio, and the
     * sample size is the smaller of the two whole-number ratios.
     */
    private void setImageToMessageView(NewMessageView newMessageView, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path,options);
        
        int bm_width = options.outWidth;
        int bm_height = options.outHeight;
        int maxDim = 1024;
        
        int resize_width;
        int resize_height;
        
        if(bm_width > bm_height) {
            float ratio = (float)bm_height / (float)bm_width;
            resize_width = maxDim;
            resize_height = (int)(ratio * (float)maxDim);
        } else {
            float ratio = (float)bm_width / (float)bm_height;
            resize_height = maxDim;
            resize_width = (int)(ratio * (float)maxDim);
        }
        
        // Example: a 4000 x 3000 photo targets 1024 x 768. 4000 / 1024 and 3000 / 768 both
        // truncate to 3, so the sample size is 3; the integer division happens before ceil is
        // applied.
        int sampleSize = Math.min((int) Math.ceil(bm_width / resize_width), (int) Math.ceil(bm_height / resize_height));
        
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inMutable = true;
        Bitmap temp = BitmapFactory.decodeFile(path, options);
        
        // A blank history item carries the bitmap as the attachment.
        HistoryItem item = new HistoryItem();
        getNavigation().getMessageController().setBitmapAttachment(item, temp);
        newMessageView.setHistoryAttachment(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A taken photo is read from the path the message view chose; a cancelled result cancels
        // the pending attachment.
        if(requestCode == PHOTO_PICKED) {
            if(resultCode == RESULT_OK) {
                View curView = getNavigation().getMessageController().getMessageControllerView().getCurrentView();
                
                if (curView != null && curView instanceof NewMessageView) {
                    NewMessageView newMessageView = (NewMessageView) curView;
                    String photoPath = newMessageView.getPhotoPath();
                    setImageToMessageView(newMessageView, photoPath);
                }
            } else
            {
                View curView = getNavigation().getMessageController().getMessageControllerView().getCurrentView();
                
                if (curView != null && curView instanceof NewMessageView) {
                    NewMessageView newMessageView = (NewMessageView) curView;
                    newMessageView.cancelAddExternalAttachment();
                }
                
            }
        } else if( requestCode == IMAGE_PICKED) {
            if(resultCode == RESULT_OK) {
                // The picked image's file path is looked up through the media store DATA column.
                // When no path is found, the attachment is cancelled.
                Uri imgUri = data.getData();
                View curView = getNavigation().getMessageController().getMessageControllerView().getCurrentView();
                
                if(curView != null && curView instanceof NewMessageView) {
                    NewMessageView newMessageView = (NewMessageView) curView;
                    
                    String[] filePath = { MediaStore.Images.Media.DATA };
                    Cursor c = getContentResolver().query(imgUri,filePath,null,null,null);
                    String picturePath = null;
                    if (c != null) {
                        try {
                            int columnIndex = c.getColumnIndex(filePath[0]);
                            // Nothing is read when the cursor is empty or lacks the column.
                            if (c.moveToFirst() && columnIndex >= 0) {
                                picturePath = c.getString(columnIndex);
                            }
                        } finally {
                            c.close();
                        }
                    }
                    
                    if (picturePath != null) {
                        setImageToMessageView(newMessageView, picturePath);
                    } else {
                        newMessageView.cancelAddExternalAttachment();
                    }
                }
            } else
            {
                View curView = getNavigation().getMessageController().getMessageControllerView().getCurrentView();
                
                if (curView != null && curView instanceof NewMessageView) {
                    NewMessageView newMessageView = (NewMessageView) curView;
                    newMessageView.cancelAddExternalAttachment();
                }
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back closes one layer at a time. The order is: a messaging widget, the advanced or print
        // page, then, unless loading, settings, bookmarks, the marker, zone, link, measure,
        // drawing selector, info and classic popups, and the 3D viewer's popups. During animations
        // it is discarded. After that come presentation mode, the card view, and finally history
        // or finish.
        if(mMessagingPopupOn) {
            // While messaging is open, Back pops the top messaging widget and does not close the
            // popup itself.
            getNavigation().getMessageController().getMessageControllerView().popTopWidget();
            return;
        }
        if (mSettingAdvancedShow)
        {
            FragmentManager fragmentManager = this.getFragmentManager();
            fragmentManager.popBackStack();
            mSettingAdvancedShow = false;
            return;
        }
        
        if (mSettingsPrintShow)
        {
            FragmentManager fragmentManager = this.getFragmentManager();
            fragmentManager.popBackStack();
            mSettingsPrintShow = false;
            return;
        }
        
        // Placed after the settings pages, so those can still be closed while loading.
        if (mViewer3D.isLoading())
        {
            //Back is ignored while the model is loading.
            return;
        }
        
        if (mSettingsPopupOn) {
            removeSettingsPopup();
            return;
        }
        
        if (mBookMarkPopup) {
            removeBookMarksPopup();
            return;
        }

        if (mMarkerPopupOn) {
            removeMarkerPopup();
            return;
        }
        
        if (mZonePopupOn) {
            removeZonePopup();
            return;
        }
        
        if (mTextLinkPopupOn) {
            removeTextLinkPopup();
            return;
        }
        
        if (mElemLinkPopupOn) {
            removeElemLinkPopup();
            return;
        }
        
        if (mMeasurePopupOn) {
            removeMeasurePopup();
            return;
        }
        
        if (mDrawingSelectorPopupOn) {
            removeDrawingSelectorPopup();
            return;
        }
        
        if (mBimInfoPopupOn) {
            removeBimInfoPopup();
            return;
        }
        
        if (mClassicPopup) {
            removeClassicModelPopup();
            return;
        }
        
        if (mViewer3D != null && mViewer3D.isPopupVisible())
        {
            mViewer3D.closePopups();
            return;
        }
        
        // && binds before ||, so this reads: (the viewer exists and animates) or the gallery
        // animates or a history transition runs.
        if (mViewer3D != null && mViewer3D.isInAnimation() || Gallery.isFeedbackGalleryAnimating() || mHistoryItemAnimationInProgress)
        {
            //While an animation is running the back event is discarded
            XLog.d("model_log", "Back pressed during animation, discarding the event");
            return;
        }
        
        if(isInPresentationMode()) {
            closePresentationMode();
            return;
        }
        
        if(mBookmarkCardView != null) {
            // back button hides the bookmark card view
            hideBookmarkCardView(true, null);
            return;
        }
        
        // Hyper-models step back through history; other models leave at once.
        if (ModelManager.Get().getModelBase() instanceof HyperModel) {
            backInHistory();
        } else {
            finishScreen();
        }
    }
    
    /**
     * Walks history backwards: the item at the current index opens and the index moves down one.
     * With items A, B, C at index 2, Back opens C and sets 1, then B and 0, then A and -1. The
     * next Back clears history and shows the tree, and Back from the tree finishes.
     */
    private void backInHistory() {
        if (MODE.TREE.equals(mMode)) {
            finishScreen();
            return;
        }
        ModelManager modelManager = ModelManager.Get();
        if (modelManager.getBookmarkManager().GetHistoryList().size() > 0){
            int index = modelManager.getBookmarkManager().getHistoryIndex();
            if (index > -1) {
                HistoryItem item = modelManager.getBookmarkManager().getHistoryItemAtIndex(index);
                if (item instanceof HistoryItem2D) {
                    // Opening a 2D item changes the page, and onPageSelected must not save that
                    // change as new history.
                    mSkipPageSelectionEvent += 1;
                }
                getNavigation().openHistoryItem(item, null, false);
                modelManager.getBookmarkManager().setHistoryIndex(modelManager.getBookmarkManager().getHistoryIndex()-1);
            } else {
                if(MODE.TREE.equals(mMode)) {
                    finishScreen();
                } else {
                    // An index below zero means history is used up, so it is cleared and the tree
                    // is shown.
                    modelManager.getBookmarkManager().removeAllHistory();
                    showTree();
                }
            }
        } else {
            if (MODE.TREE.equals(mMode)) {
                finishScreen();
            } else {
                modelManager.getBookmarkManager().removeAllHistory();
                showTree();
            }
        }
    }
    
    /**
     * Two-phase close. The first call disables rendering, destroys the 3D surface if the engine
     * runs, and returns; onShutdownFinished calls again. A later call, or a first call with no
     * engine running, finishes only when mForceShutdownFinished is true. It then destroys the 3D
     * viewer, hands Back handling to the superclass unless switching to VR, and clears the static
     * instance. Otherwise a please-wait toast is shown.
     */
    public void finishScreen() {
        boolean shutdownStarted = false;
        
        if (!mShutdownInProgress)
        {
            
            mForceShutdownFinished = false;
            mShutdownInProgress = true;
            
            XLog.d("model_log", " destroy surface");
            
            if (BIMxEngine.isRunning())
            {
                // Rendering is turned off before the surface is destroyed.
                mViewer3D.getES2Surface().setRenderEnabled(false);
                mViewer3D.getES2Surface().onDestroy();
                mForceShutdownStarted = true;
                shutdownStarted = true;
            }
            else
            {
                // With no running engine there is nothing to wait for, so the same call goes on to
                // finish.
                mForceShutdownFinished = true;
            }
        }
        
        if (!shutdownStarted)
        {
            XLog.d("model_log", " already destroying");
            if (mForceShutdownFinished)
            {
                XLog.d("model_log", " destroy finished");
                getViewer3D().onDestroy();
            }
            else
            {
                XLog.d("model_log", " destroy not finished");
                Toast.makeText(this, R.string.viewer_please_wait, Toast.LENGTH_SHORT).show();
                return;
            }
            
            // When switching to VR, the superclass Back handling is skipped.
            if(!mSwitchingToVrView) {
                super.onBackPressed();
            }
            mViewerActivity = null;
        }
    }
    
    /**
     * Static relays from engine code to the static methods of Viewer3D.
     */
    public static void updateProgressBar(float progress)
    {
        Viewer3D.updateProgressBar(progress);
    }
    
    public static void updateFpsView(float fps)
    {
        Viewer3D.updateFpsView(fps);
    }
    
    public static void showInfoButton()
    {
        Viewer3D.showInfoButton();
    }
    
    public static void hideInfoButton()
    {
        Viewer3D.hideInfoButton();
    }
    
    public static boolean isTablet()
    {
        return Viewer3D.isTablet();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Handles rotation and size changes in place. The tree and marker popup are rebuilt and
        // tablet tooltips are closed. Every other open popup is recorded and closed, then reopened
        // after mIsTablet is refreshed, so it matches the new layout. Presentation and card views
        // are notified once root has been laid out with its new width.
        XLog.d("ViewerActivity", "new config: %s", newConfig);
        // Stays true until the end, so hideBookmarkCardView marks the gallery for reload.
        mConfigChanged = true;
        
        ((BaseApplication)getApplication()).setSurfaceSize(mViewer3D.getSurfaceWidth(), mViewer3D.getSurfaceHeight());
        if( ModelManager.Get().getModelBase() instanceof HyperModel) {
            Bundle state = mTreeView.getState();
            mTreeView.init(state);
            removeMarkerPopup();
        }

        if(UIUtils.isTablet(this)) {
            if (getCurrentFocus() != null)
            {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }

            if(mMarkerTooltip != null)
            {
            	mMarkerTooltip.remove();
            	
            	mMarkerTooltip = null;
            }

            if(mTextLinkPopupOn) removeTextLinkPopup();
            if(mElemLinkPopupOn) removeElemLinkPopup();
            if(mMeasurePopupOn) removeMeasurePopup();
        } else if(!UIUtils.isTablet(this)) {
            // Phones keep the action bar hidden while the bookmark or message view covers the
            // screen.
            if(mBookMarkView.getVisibility() == View.VISIBLE || mMessageView.getVisibility() == View.VISIBLE) {
                showActionBar(false);
                BaseApplication.getInstance().getDocumentNavigation().getMessageController().getMessageControllerView().refreshActiveView();
            }
        }
        
        int reopenId = 0;
        boolean settingPopup = isSettingsPopupOn();
        boolean settingPrint = false;
        boolean settingAdvanced = false;
        if(settingPopup)
        {
            if (mSettingAdvancedShow)
            {
                settingAdvanced = true;
            }
            else if(mSettingsPrintShow)
            {
                settingPrint = true;
            }
            removeSettingsPopup();
        }
        
        boolean bookMarkPopup = isBookMarkPopup();
        if(bookMarkPopup) {
            // The open bookmark subview is remembered; 0 means none is restored.
            reopenId = mBookMarkView.getCurrentViewId();
            removeBookMarksPopup();
        }
        
        boolean bookMarkCard = false;
        BookmarkCardView.ViewType cardViewType = null;
        BookmarkCardView.CardState cardViewState = null;
        if (mBookmarkCardView != null)
        {
            bookMarkCard = true;
            cardViewType = mBookmarkCardView.getViewType();
            cardViewState = mBookmarkCardView.getCardState();
            hideBookmarkCardView(false, null);
        }
        
        
       
        boolean classicPopup = isClassicPopup();
        if(classicPopup) {
            removeClassicModelPopup();
        }
        
        boolean messagePopup = isMessagingPopupOn();
        if(messagePopup) {
            removeMessagesPopup();
        }
        
        boolean drawingSelectorPopup = isDrawingSelectorPopupOn();
        if (drawingSelectorPopup)
        {
            removeDrawingSelectorPopup();
        }
        
        if (isBimInfoPopupOn())
        {
            removeBimInfoPopup();
        }
        
        if(mIsTablet != UIUtils.isTablet(this)) {
            mIsTablet = UIUtils.isTablet(this);
        }

        //Reopen the popups that were closed above
        if(settingPopup) {
        	onShowSettings();
        	
        	if (settingAdvanced)
        	{
            	openAdvancedSettings();
        	}
        	else if(settingPrint)
        	{
        	    openPrintSettings();
        	}
        }

        if(bookMarkPopup) {
            initializeBookmarkManagerController();
            if(reopenId != 0) {
                mBookMarkView.openViewWithID(reopenId);
            }
        }
        
        if (bookMarkCard)
        {
            // The card is rebuilt and given back its view type and state without animation.
            showBookmarkCardView(false);
            if (cardViewType != null)
            {
                mBookmarkCardView.setViewType(cardViewType);
            }
            if (cardViewState != null)
            {
                mBookmarkCardView.setCardState(cardViewState, false);
            }
        }
        
        if(messagePopup) {
            showMessagePopup();
        }

        if (classicPopup) {
            showClassicModelPopup(mViewerActionbar.get3DOptionsIcon());
        }
        
        if (drawingSelectorPopup)
        {
            // The drawing selector is reopened through the 2D viewer, which supplies its parent
            // view and delegate.
            mViewer2D.onDrawingSelectorLabelTapped();
        }
        
        // A measure popup is closed rather than reopened.
        if (isMeasurePopupOn())
        {
            removeMeasurePopup();
        }
        
        if(isInPresentationMode()) {
            final int rootWidth = root.getWidth();
            mGlobalLayoutListenerCallCount = 0;
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                
                @Override
                public void onGlobalLayout() {
                    mGlobalLayoutListenerCallCount++;
                    // Waits until root's width differs from before, or until the third layout
                    // pass. For example, a 1600 px root rotated to 2560 px triggers on the first
                    // pass that reports 2560. The listener then removes itself and notifies the
                    // view once.
                    if(root.getWidth() != rootWidth || mGlobalLayoutListenerCallCount > 2) {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mPresentationView.onConfigurationChanged();
                    }
                }
            });
        }
        
        if(isBookmarkCardViewVisible()) {
            final int rootWidth = root.getWidth();
            mGlobalLayoutListenerCallCount = 0;
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                
                @Override
                public void onGlobalLayout() {
                    mGlobalLayoutListenerCallCount++;
                    if(root.getWidth() != rootWidth || mGlobalLayoutListenerCallCount > 2) {
                        root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        mBookmarkCardView.onConfigurationChanged();
                    }
                }
            });
        }
        
        // The superclass is called after all popups are rebuilt, and only then is mConfigChanged
        // cleared.
        super.onConfigurationChanged(newConfig);
        mConfigChanged = false;
    }
    
    public boolean isTabletSize() {
        return mIsTablet;
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return mEnableMenuButton;
    }

    /***
     * Builds an Intent that starts a ViewerActivity for the given model path.
     * The entries of metadataValues are added as extras, keyed by the Metadata name.
     */
    public static Intent startWithIntent(Context context, String path, Map<BIMxFile.Metadata, String> metadataValues) {
        Intent intent = new Intent();
        intent.putExtra("model_path", path);
        
        if (metadataValues != null)
        {
            for (Map.Entry<BIMxFile.Metadata, String> entry : metadataValues.entrySet()) {
                // Extras are keyed by the enum constant's name.
                intent.putExtra(entry.getKey().name(), entry.getValue());
            }
        }
        
        intent.setClass(context, ViewerActivity.class);
        return intent;
    }
    
    public Viewer3D getViewer3D()
    {
        return  mViewer3D;
    }
    
    public Viewer2D getViewer2D()
    {
        return mViewer2D;
    }
    
    public Address2D GetPublisherItems()
    {
        return mViewer2D.getPublisherItem();
    }
    
    public void setMenuButtonEnabled(boolean enable){
        mEnableMenuButton = enable;
    }
    
    public DocumentNavigation getNavigation() {
        return ((BaseApplication)getApplication()).getDocumentNavigation();
    }

    /**
     * Switches from 2D to the 3D view of the selected model. It saves history, enables rendering
     * and hides 2D; in 2D mode it also shows 3D and titles the action bar with the caption of the
     * index node found by the model's guid. Nothing happens without a selected model path.
     */
    public void goTo3DGallery() {
    	if (getNavigation().getSelectedModelPath() != null)
    	{
    		addCurrentDocumentToHistory();

    		if (mViewer3D != null) mViewer3D.setRenderEnabled(true);
            mViewer2D.setVisibility(View.GONE);
            if (mMode.equals(MODE.MODE_2D)) {
                mViewer3D.setVisibility(View.VISIBLE);
                mMode = MODE.MODE_3D;
    
                String modelPath = ((BaseApplication)getApplication()).getDocumentNavigation().getSelectedModelPath();
    			if (!TextUtils.isEmpty(modelPath))
    			{
					BXGuid bxGuid = BXGuid.fromString(BXHelper.GetOnlyFileName(BXHelper.GetPathLastComponent(modelPath)));
					ModelManager modelmgr = ModelManager.Get();
					if (modelmgr.IsDocumentOpened())
					{
						setModelViewerActionBarActivityTitle(modelmgr.GetCurrentDocument().GetIndex().GetTree().FindNode(bxGuid).GetCaption());
					}
    			}
            }
    	}
    }
    
    /**
     * Engine callbacks, forwarded to the 3D viewer only while an activity is alive.
     */
    static public void flyModeChanged(boolean ison) {
        if (mViewerActivity != null) {
            mViewerActivity.getViewer3D().flyModeChanged(ison);
        }
    }
    
    public static void highlightTimedOut() {
        if (mViewerActivity != null) {
            mViewerActivity.getViewer3D().highlightTimedOut();
        };
    }
    
    public static void elementHighlighted(String elementGuid) {
        if (mViewerActivity != null) {
            mViewerActivity.getViewer3D().setHighlightedElementGUID(elementGuid);
        };
    }

    public void setOnAnimationFinished(Runnable onAnimationFinished)
    {
    	this.onAnimationFinished = onAnimationFinished; 
    }
    
    /**
     * Engine callback at the end of a camera animation. Only the ghost transition states advance
     * navigation to its next transition step and run onAnimationFinished; other states are only
     * logged.
     */
    static public void animationFinished(int oldstate) {
        XLog.d("ViewerActivity", "Animation finished, oldState = " + oldstate);
        if (mViewerActivity == null) {
            return;
        }
        
        // Only these engine animation states continue the navigation transition
        if (oldstate == CAMERA_ANIMATION_STATE_TO_GHOST || oldstate == CAMERA_ANIMATION_STATE_TO_GHOST_REV) {
            Log.d("bx_transition_log", "animation finished, call next transition");
            mViewerActivity.getNavigation().transitionCompleted(null);
            
            if ( mViewerActivity.onAnimationFinished != null)
            	mViewerActivity.onAnimationFinished.run();
        }
    }
    
    public void closeBookMarkManager() {
        removeBookMarksPopup();
    }
    
    /**
     * Runs whether or not the popup is open. The null checks cover the phone container and both
     * controllers before their bitmaps are freed.
     */
    public void removeMarkerPopup() {
        if (mIsTablet) {
            mMarkerTargetView.setVisibility(View.GONE);
            if(mMarkerTooltip != null) {
                mMarkerTooltip.remove();
                mMarkerTooltip = null;
            }
            mViewerActionbar.setClickable(true);
        } else {
            if(mMarkerContainer != null) {
                mMarkerContainer.setVisibility(View.GONE);
                mMarkerContainer.removeAllViews();
            }
        }
        if(mMarkerManagerController != null) {
            mMarkerManagerController.cleanBitmaps();
        }
        
        if(mElementPropertiesController != null)
        {
        	mElementPropertiesController.cleanBitmaps();
        }
        mMarkerPopupOn = false;
        mViewerActionbar.setClickable(true);
        showActionBar(true);
    }

	/**
	 * Besides closing the popup, re-enables the 3D touch interceptor and 2D paging.
	 */
	public void removeZonePopup(){
		if (mIsTablet) {
			mMarkerTargetView.setVisibility(View.GONE);
			if (mMarkerTooltip != null) {
				mMarkerTooltip.remove();
				mMarkerTooltip = null;
			}
			
			mViewerActionbar.setClickable(true);
		} else {
			mMarkerContainer.setVisibility(View.GONE);
			mMarkerContainer.removeAllViews();
		}

		if (mMarkerManagerController != null)
			mMarkerManagerController.cleanBitmaps();

		if (mElementPropertiesController != null)
			mElementPropertiesController.cleanBitmaps();

		mZonePopupOn = false;
		
		mViewerActionbar.setClickable(true);
		showActionBar(true);
		mViewer3D.getTouchInterceptor().setEnabled(true);

		mViewer2D.getPager().setPagingEnabled(true);
	}
	
	/** Closes the text link popup if it is open. */
	public void removeTextLinkPopup() {
		View callerView = findViewById(R.id.viewer2d_minipopup_overlay_view);
		if (callerView != null) {
			callerView.setVisibility(View.GONE);
		}
		
		if (mMarkerTooltip != null) {
			mMarkerTooltip.remove();
			mMarkerTooltip = null;
		}
		
		mTextLinkPopupOn = false;
	}

	/** Closes the elem link popup if it is open. */
	public void removeElemLinkPopup() {
		View callerView = findViewById(R.id.viewer2d_minipopup_overlay_view);
		if (callerView != null) {
			callerView.setVisibility(View.GONE);
		}
		
		if (mMarkerTooltip != null) {
			mMarkerTooltip.remove();
			mMarkerTooltip = null;
		}

		mElemLinkPopupOn = false;
	}

	/** Closes the WebView popup if it is open. */
	public void removeWebViewPopup(){
		if (mIsTablet) {
			mMarkerTargetView.setVisibility(View.GONE);
			if (mMarkerTooltip != null) {
				mMarkerTooltip.remove();
				mMarkerTooltip = null;
			}

			mViewerActionbar.setClickable(true);
		} else {
			mMarkerContainer.setVisibility(View.GONE);
			mMarkerContainer.removeAllViews();
		}
		mWebViewPopupOn = false;
		mViewerActionbar.setClickable(true);
		showActionBar(true);
		mViewer3D.getTouchInterceptor().setEnabled(true);
		mViewer3D.showBimElementButton(false, 0, 0);

		mViewer2D.getPager().setPagingEnabled(true);
	}

	/**
	 * Only acts while the popup is open; it picks the overlay of the viewer that matches the mode.
	 */
	public void removeMeasurePopup() {
		if (!mMeasurePopupOn)
			return;

		View callerView = findViewById(MODE.MODE_3D.equals(mMode) ? R.id.viewer3d_minipopup_overlay_view : R.id.viewer2d_minipopup_overlay_view);
		if (callerView != null) {
			callerView.setVisibility(View.GONE);
		}
		
		if (mMarkerTooltip != null) {
			mMarkerTooltip.remove();
			mMarkerTooltip = null;
		}

		mMeasurePopupOn = false;
	}

	public void removeDrawingSelectorPopup(){
		if (mIsTablet) {
			mMarkerTargetView.setVisibility(View.GONE);
			if (mMarkerTooltip != null) {
				mMarkerTooltip.remove();
				mMarkerTooltip = null;
			}

			mViewerActionbar.setClickable(true);
		} else {
			mMarkerContainer.setVisibility(View.GONE);
			mMarkerContainer.removeAllViews();
		}
		mDrawingSelectorPopupOn = false;
		mViewerActionbar.setClickable(true);
		showActionBar(true);
	}

	/** A tap on the 2D tiling view closes the transient popups. */
	public void onTilingViewTapped() {
		if (mBookmarkCardView != null)
			mBookmarkCardView.onModelTapped();

		if (mMeasurePopupOn)
			removeMeasurePopup();

		if (mDrawingSelectorPopupOn)
			removeDrawingSelectorPopup();
	}

	/**
	 * Pan or pinch closes the measure popup but leaves the drawing selector open.
	 */
	public void onTilingViewPanPinchStarted() {
		if (mBookmarkCardView != null)
			mBookmarkCardView.onModelTapped();

		if (mMeasurePopupOn)
			removeMeasurePopup();
	}

	/**
	 * Only a gesture that changed the view counts as a change by the user.
	 */
	public void onTilingViewPanPinchFinished(boolean viewChanged) {
		if (viewChanged)
			onViewChangedByUser();
	}

	/** In presentation mode the view may only be changed when no movie is playing. */
	public boolean userIntentsToChangeView() {
		if (isInPresentationMode()) {
			// Every tap is reported to the presentation view before the answer is given.
			mPresentationView.onViewTapped();
			return !mPresentationView.isPlayingMovie();
		}
		return true;
	}

	public void onViewChangedByUser() {
		if (isInPresentationMode())
			mPresentationController.onViewChangedByUser();
	}

	/**
	 * In presentation mode, objects are selectable only while its UI is shown.
	 */
	public boolean isObjectSelectionEnabled() {
		return isInPresentationMode() ? mPresentationView.isUIVisible() : true;
	}

	/**
	 * Shows or hides the current popup for the device type without closing it.
	 */
	public void setMarkerTargetViewVisibility(final boolean visible){
		int visibility = visible ? View.VISIBLE : View.GONE;

		if (mIsTablet) {
			mMarkerTargetView.setVisibility(visibility);
			if(null != mMarkerTooltip){
				mMarkerTooltip.setVisibility(visibility);
			}
		} else {
			mMarkerContainer.setVisibility(visibility);
		}
	}

	public BookMarkListenerImp getBookmarkListener() {
		return mBookmarkListener;
	}

	/**
	 * Turns the application's debug display on once; mDebugAlreadyAdded blocks a second add.
	 */
	protected void addDebugOverlay() {
		if (mDebugAlreadyAdded)
			return;

		BaseApplication bimxApp = BaseApplication.getInstance();
		bimxApp.setShowDebug(true);

		mDebugAlreadyAdded = true;
	}

	/**
	 * A forced removal, as in onDestroy, leaves the application flag as it is and only resets the
	 * local flag.
	 */
	protected void removeDebugOverlay(boolean force) {
		if (!mDebugAlreadyAdded)
			return;

		BaseApplication bimxApp = BaseApplication.getInstance();
		if (!force)
			bimxApp.setShowDebug(false);
		mDebugAlreadyAdded = false;
	}

	/**
	 * Saves the current view to history: 2D pages directly, 3D by capturing the camera on the GL
	 * thread. Every mode other than 2D, including the tree, takes the 3D path.
	 */
	public void addCurrentDocumentToHistory() {
		if(MODE.MODE_2D.equals(mMode)){
			save2DItemToHistory(mViewer2D.getCurrentPublisherItemPage(), mViewer2D.getCurrentIndex());
		} else {
			getViewer3D().queueEvent(new Runnable() {
		        public void run() {
		    		getNavigation().captureHistoryItem3D(false, null);
		    		getNavigation().saveCapturedHistory3D();
					}
	        });
		}
	}

	/**
	 * Builds a 2D history item for the page and index with the viewer's zoom rectangles and scale
	 * for that index, and adds it to history.
	 */
	public void save2DItemToHistory(PublisherItemPage page, int index) {
		DocumentNavigation nav = ((BaseApplication)getApplication()).getDocumentNavigation();
		ModelManager mgr = ModelManager.Get();
		HistoryItem2D hItem = nav.createHistoryItem2D(this, page, index);
		hItem.setNormalizedZoomRect(mViewer2D.getCurrentNormalizedZoomRect(index));
		hItem.setZoomrect(mViewer2D.getCurrentZoomRect(index));
		hItem.setScale(mViewer2D.getCurrentScale(index));
		mgr.getBookmarkManager().addHistoryItem(hItem);
	}

	@Override
	public void onPageSelected(PublisherItemPage publisherItemPage, PublisherItemPage previousPublisherItemPage, int previousIndex) {
		// Titles the action bar with the new page's caption. Unless a skip is pending from
		// backInHistory, it saves the previous page when the index really changed.
		ModelManager manager = ModelManager.Get();
		if (manager.IsDocumentOpened()) {
			setModelViewerActionBarActivityTitle(manager.GetCurrentDocument().GetIndex().GetTree()
					.FindNode(publisherItemPage.getAddress2D().GetPublisherItemGUID()).GetCaption());
			if (previousPublisherItemPage != null) {
				// The counter is reset to zero rather than decremented, so several pending skips
				// are used up by one page change.
				if (mSkipPageSelectionEvent > 0)
					mSkipPageSelectionEvent = 0;
				else if (mViewer2D.getCurrentIndex() != previousIndex)
					save2DItemToHistory(previousPublisherItemPage, previousIndex);
			}
		}
	}

	/**
	 * Show or hide the action bar.
	 *
	 * @param show flag deciding whether the action bar be shown.
	 */
	public void showActionBar(boolean show) {
		if(show){
			getActionBar().show();
		} else {
			getActionBar().hide();
		}
	}

	/**
	 * Static relays that post to the 3D viewer's queue and check again when they run, because the
	 * activity may have gone in between.
	 */
	public static void showPlaneButton(final boolean show, final float cx, final float cy){
		if(mViewerActivity != null){
			mViewerActivity.mViewer3D.post(new Runnable() {
				public void run() {
					if(mViewerActivity != null && mViewerActivity.mViewer3D != null)
						mViewerActivity.mViewer3D.showPlaneButton(show, cx, cy);
				}
			});
		}
	}
	
	public static void showBimElementButton(final boolean show, final float cx, final float cy){
		if(mViewerActivity != null){
			mViewerActivity.mViewer3D.post(new Runnable() {
				public void run() {
					if(mViewerActivity != null && mViewerActivity.mViewer3D != null)
						mViewerActivity.mViewer3D.showBimElementButton(show, cx, cy);
				}
			});
		}
	}

	public ViewerActionBar getViewerActionBar(){
		return mViewerActionbar;
	}

	/**
	 * Called when a viewer takes over. It hides the tree, sets the mode, adjusts the progress view
	 * and tells the card view. Other handlers only refresh the action bar.
	 */
	public void showView(HistoryItemHandler viewer) {
		if (viewer.equals(mViewer2D) || viewer.equals(mViewer3D)) {
			hideTreeView();
			if (viewer.equals(mViewer2D)) {
				mMode = MODE.MODE_2D;
				ProgressView progressView = BaseApplication.ProgressView();
				progressView.removeProgressBar();
			} else if (viewer.equals(mViewer3D)) {
				mMode = MODE.MODE_3D;
        BaseApplication.ProgressView().restoreCreditLogo();
			}

			if (mBookmarkCardView != null)
				mBookmarkCardView.onViewModeChanged();
		}
		
		mViewerActionbar.update();
		mViewerActionbar.setClickable(true);
	}
	
	public void hideTreeView() {
		mTreeView.setVisibility(View.GONE);
	}

	public boolean isMessagingPopupOn() {
		return mMessagingPopupOn;
	}

	public void setMessagingPopupOn(boolean messagingPopupOn) {
		mMessagingPopupOn = messagingPopupOn;
	}

	@Override
	public void onHelpClicked() {
		startActivity(HelpViewer.getIntent(this));
	}

	/**
	 * Animates the messaging tooltip to a new size. Tablet messaging uses 300 dp, placed 75 px
	 * left of the right edge plus that width. Otherwise the width depends on orientation and on
	 * whether the smaller size is restored, and the x shift keeps the right edge in place.
	 */
	public void modifyPopupSize(boolean restoreTooltipViewAnimation, boolean tabletMessaging) {
		MessageController msgController = getNavigation().getMessageController();
		Display display = getWindowManager().getDefaultDisplay();

		Point pSize = new Point();
		display.getSize(pSize);

		int toWidth = 0;
		int toHeight = 0;
		int toX = 0;

		if (tabletMessaging) {
			int marginValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
			toWidth = marginValue;
			toX = pSize.x - toWidth - 75;
			toHeight = msgController.getMessageControllerView().getHeight();

		} else {
			if (restoreTooltipViewAnimation) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Example in landscape, 1600 px wide: restoring gives 1600 / 16 * 5 = 500 px,
					// and expanding gives 1600 / 2 + 5 = 805 px.
					toWidth = pSize.x / 16 * 5;
					toHeight = msgController.getMessageControllerView().getHeight();
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// Portrait uses the display height; for example, 2560 gives 853 px, or 1285 px
					// when expanding.
					toWidth = pSize.y / 3;
					toHeight = msgController.getMessageControllerView().getHeight();
				}
			} else {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					toWidth = pSize.x / 2 + 5;
					toHeight = msgController.getMessageControllerView().getHeight();
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					toWidth = pSize.y / 2 + 5;
					toHeight = msgController.getMessageControllerView().getHeight();
				}
			}
			// Moving left by the width gain keeps the right edge fixed: a 400 px view at x 1000
			// growing to 805 px moves to 595.
			toX = (int) mMarkerTooltip.getX() - (toWidth - msgController.getMessageControllerView().getWidth());
		}

		BIMxNavControllerView tooltipView = msgController.getMessageControllerView();
		float fromWidth = msgController.getMessageControllerView().getWidth();
		float fromHeight = msgController.getMessageControllerView().getHeight();
		
		toolTipViewAnimation(tooltipView, fromWidth, toWidth, fromHeight, toHeight, mMarkerTooltip,
				(int) mMarkerTooltip.getX(), toX);

	}

	/**
	 * Resizes tooltipView and slides its wrapper. Each step interpolates width, height and x
	 * offset, stores the width in BIMxNavControllerView.prevWidth for the next showMessagePopup,
	 * repositions the tooltip and requests layout. tooltipView must be a BIMxNavControllerView,
	 * because each step casts it.
	 */
	public static void toolTipViewAnimation (final LinearLayout tooltipView, final float fromWidth, final float toWidth,
			final float fromHeight, final float toHeight, final ToolTipView wrapperView,  final float tooltipXStart, final float tooltipXStop){
		tooltipView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tooltipView.getLayoutParams().height = (int) fromHeight;
		tooltipView.getLayoutParams().width = (int) fromWidth;
		tooltipView.setVisibility(View.VISIBLE);
		// The wrapper's offset at the start is the base the slide adds to.
		final float startOffsetX = wrapperView.getToolTip().getXOffset();
		Animation a = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Simplifies to startOffsetX + round(stop - start) * t. For example, start offset
				// 10, start 1000 and stop 595 give -192 at half time.
				float offset = startOffsetX + (Math.round(tooltipXStop - tooltipXStart) * interpolatedTime + tooltipXStart) - tooltipXStart;
				wrapperView.getToolTip().withXOffset(Math.round(offset));

				tooltipView.getLayoutParams().width = Math.round((toWidth - fromWidth) * interpolatedTime + fromWidth);
				BIMxNavControllerView.prevWidth = tooltipView.getLayoutParams().width;

				tooltipView.getLayoutParams().height = Math.round((toHeight - fromHeight) * interpolatedTime + fromHeight);

				wrapperView.applyToolTipPosition(true);

				tooltipView.requestLayout();
				wrapperView.invalidate();
				((BIMxNavControllerView)tooltipView).refreshActiveView();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// The duration in ms equals the target width in dp; for example, 600 px at density 2 runs
		// 300 ms.
		a.setDuration((int) (toWidth / tooltipView.getContext().getResources().getDisplayMetrics().density));
		tooltipView.startAnimation(a);
	}

	/**
	 *  LoginAlertListener implementation
	 */
	@Override
	public boolean incrementVerboseLogging() {
		// Counts calls before verbose logging starts and returns true from the third call on:
		// calls one and two give false, the third gives true. Once logging has started it returns
		// false.
		if (!Network.isVerboseLoggingStarted()) {
			Network.incrementVerboseLoggingCounter();
			if (Network.getVerboseLoggingCounter() >= 3) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void startStopVerboseLogging() {
		if (Network.isVerboseLoggingStarted()) {
			Network.stopVerboseLogging();
		} else {
			Network.startVerboseLogging();
		}
	}

	/**
	 * Builds share content. Tree and 2D captures are posted to a handler on the current thread; 3D
	 * captures run on the GL thread behind a progress bar. Other modes share nothing.
	 */
	public void onShare(){
		CreateShareContentTask captureTask = new CreateShareContentTask(this);
		switch (mMode) {
			case TREE:
			case MODE_2D:
				new Handler().post(captureTask);
				break;
			case MODE_3D:
				String viewString = getString(R.string.collecting_data_progress);
				BaseApplication.ProgressView().initProgressBar(viewString);
				getViewer3D().queueEvent(captureTask);
				break;
			default:
				break;
		}
	}

	/**
	 * Fills the share payload. In 3D it runs on the GL thread, as queued by onShare, since it
	 * reads engine screenshots.
	 */
	@Override
	public CreateShareContentTask.ShareContent getShareContent() {
		CreateShareContentTask.ShareContent shareContent = new CreateShareContentTask.ShareContent();
		final ModelManager manager = ModelManager.Get();

		if (manager.IsDocumentOpened()) {
			shareContent.url = manager.GetCurrentDocument().GetDetailPageUrl();
			shareContent.modelName = manager.getModelBase().GetName();
		}
		
		switch (mMode) {
			case TREE:
				shareContent.fromView = "Index";
				shareContent.bitmap = mTreeView.getPreviewBitmap();
				break;
			case MODE_2D:
				shareContent.fromView = "2D";
				shareContent.bitmap = getViewer2D().getCaptureScreen();
				shareContent.publisherItemName = mViewer2D.getCurrentPublisherItemPage().getAddress2D().GetName();
				break;
			case MODE_3D:
				shareContent.fromView = "3D";
				shareContent.publisherItemName = getNavigation().getCurrentPublisherItem3D().GetName();
				int width = getViewer3D().getES2Surface().getWidth();
				int height = getViewer3D().getES2Surface().getHeight();
				// A failed capture leaves the bitmap empty, but the panorama may still be
				// attempted.
				int[] intBuffer = BIMxEngine.getScreenshotARGBVerticalFlipped(width, height, false);
				if (intBuffer != null) {
					shareContent.bitmap = BitmapHelper.ScreenshotToBitmap(width, height, intBuffer);
				}
				else {
					Log.e("ViewerActivity", "Failed to capture simple screenshot!");
				}
				// Progress is reported as 0.1 after the simple screenshot, before the panorama.
				updateProgressBar(0.1f);
				// A panorama is only made on LOLLIPOP or later, in perspective projection, and
				// when a gyroscope exists.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					Log.d("ViewerActivity", "No panormama screenshot was made, because of OS version.");
					break;
				}
				if (Camera.isInOrthoMode()) {
					Log.d("ViewerActivity", "No panormama screenshot was made, because of ortho mode.");
					break;
				}
				if (((SensorManager) getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
					Log.d("ViewerActivity", "No panormama screenshot was made, because of lack of gyroscope.");
					break;
				}
				// The panorama buffer becomes a 4096 x 2048 bitmap, four by two times the edge
				// resolution.
				intBuffer = BIMxEngine.createPanoramaImageWithEdgeResolution(1024);
				if (intBuffer != null) {
					shareContent.panoBitmap = BitmapHelper.ScreenshotToBitmap(1024 * 4, 1024 * 2, intBuffer);
				}
				else {
					Log.e("ViewerActivity", "Failed to capture panorama screenshot!");
				}
				break;
			default:
				break;
		}

		return shareContent;
	}

	/**
	 * Collects selection-group guids from the query parameters group1 to group8, each a comma
	 * list, in group order and uppercased. The URL is lowercased first, so the lowercase keys
	 * match. Example: ?group1=a,b&group3=c gives A, B, C.
	 */
	private ArrayList<String> parseSelectionGroupGuids(String url)
	{
		ArrayList<String> guids = new ArrayList<String>();
		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url.toLowerCase(Locale.US));
		for (int iGrp=1; iGrp<=8; ++iGrp)
		{
			String grpStr = String.format(Locale.US, "group%d", iGrp);
			String groupIdsStr = sanitizer.getValue(grpStr);
			if (groupIdsStr != null)
			{
				String[] groupIds = TextUtils.split(groupIdsStr, ",");
				for (String groupId : groupIds)
				{
					guids.add(groupId.toUpperCase());
				}
			}
		}
		return guids;
	}
	
	/**
	 * Group guids come first, then the element_guids list, or the element parameter when
	 * element_guids is absent.
	 */
	private ArrayList<String> guidsFromUrl(String url)
	{
		ArrayList<String> guids = parseSelectionGroupGuids(url);
		
		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url.toLowerCase(Locale.US));
		String guidsStr = sanitizer.getValue("element_guids");
		if (guidsStr == null)
		{
			guidsStr = sanitizer.getValue("element");
		}
		if (guidsStr != null)
		{
			String[] validGuids = TextUtils.split(guidsStr, ",");
			for (String guid : validGuids)
			{
				guids.add(guid.toUpperCase());
			}
		}
		return guids;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	public void jumpToGhost(final boolean onThread, final String augmentedRealityTargetId) {
	}

	/**
	 * Lists the strings that do not parse to a valid guid, keeping their order.
	 */
	private ArrayList<String> invalidGuidsFromGuids( ArrayList<String> guidStringList ) {
		ArrayList<String> invalidGuidStringList = new ArrayList<>();

		for ( String guidString : guidStringList ) {
			BXGuid guid = BXGuid.fromString( guidString );
			if ( !guid.IsValid() ) {
				invalidGuidStringList.add( guidString );
			}
		}

		return invalidGuidStringList;
	}

	/**
	 * Lists valid guids that the 3D item lacks; invalid strings are skipped.
	 */
	private ArrayList<String> missingGuidsFromGuids( ArrayList<String> guidStringList, Address3D modelView3D ) {
		ArrayList<String> missingGuidStringList = new ArrayList<>();

		for ( String guidString : guidStringList ) {
			BXGuid guid = BXGuid.fromString( guidString );
			if ( guid.IsValid() ) {
				if ( !modelView3D.GetPublisherItem3D().HasElement( guid ) ) {
					missingGuidStringList.add( guidString );
				}
			}
		}

		return missingGuidStringList;
	}

	/**
	 * Union of both checks, in input order: invalid strings, and valid guids the 3D item lacks.
	 */
	private ArrayList<String> invalidOrMissingGuidsFromGuids( ArrayList<String> guidStringList, Address3D modelView3D ) {
		ArrayList<String> invalidOrMissingGuidStringList = new ArrayList<>();

		for ( String guidString : guidStringList ) {
			BXGuid guid = BXGuid.fromString( guidString );
			if ( guid.IsValid() ) {
				if ( !modelView3D.GetPublisherItem3D().HasElement( guid ) ) {
					invalidOrMissingGuidStringList.add( guidString );
				}
			} else {
				invalidOrMissingGuidStringList.add( guidString );
			}
		}

		return invalidOrMissingGuidStringList;
	}

	/**
	 * Joins with a comma and a space, for example A, B; an empty list gives an empty string.
	 */
	private String stringByAppendingGuids( ArrayList<String> guidStringList ) {
		String outputString = "";

		for ( String guidString : guidStringList ) {
			if ( outputString.length() > 0 ) {
				outputString += ", ";
			}
			outputString += guidString;
		}

		return outputString;
	}

	/**
	 * Markers are always off in presentation mode, whatever the setting says.
	 */
	public boolean isMarkersEnabled() {
		boolean mRetValue = SettingsHelper.isMarkerEnabled(this);
		if (isInPresentationMode())
			return false;
		return mRetValue;
	}

	/**
	 * Any mode other than 3D closes the 2D viewer's measuring.
	 */
	public void closeMeasureTool() {
		if(mMode == MODE.MODE_3D) {
			if ( mViewer3D.isInMeasureMode() ) {
				mViewer3D.toggleMeasureMode3D();
			}
		} else {
			if ( mViewer2D.isInMeasureMode() ) {
				mViewer2D.toggleMeasureMode2D();
			}
		}
	}

	/**
	 * Actions from the bookmark manager. Most restore the action bar and close the manager first,
	 * and the navigation actions save the current view to history before leaving it.
	 */
	public class BookMarkListenerImp implements BookMarkManagerController.BookMarkControllerListener
	{

		@Override
		public void closePopup() {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
		}

		@Override
		public void clickFitOnScreen() {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
			addCurrentDocumentToHistory();
			if ( mMode.equals( MODE.MODE_2D ) ) {
				mViewer2D.fitToScreen();
			} else {
				mViewer3D.fitToScreen();
			}
		}

		@Override
		public void clickHomeView() {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
			addCurrentDocumentToHistory();

			// Home view exists only in 3D; in other modes the manager just closes.
			if (mMode == MODE.MODE_3D) {
				mViewer3D.homeView();
			}
		}

		@Override
		public void clickActualSize(BookMark bookMark) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
			if (mMode == MODE.MODE_2D) {
				getViewer2D().actualSize(-1);
			}
		}

		@Override
		public void onRelevant2DSelected(final HistoryItem2D historyItem) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();

			addCurrentDocumentToHistory();

			boolean playAnimation = false;

			// Outside 2D, a ghost object picked from the drawing's zoom replaces the address, so
			// the switch plays an animation. In 2D the drawing opens directly.
			if ( !mMode.equals( MODE.MODE_2D ) ) {
				AddressACObj zoomOutGhost = historyItem.getPublisherItem().PickACObjectFromZoom();
				if ( zoomOutGhost != null ) {
					historyItem.setPublisherItem( zoomOutGhost );
					historyItem.setPlayAnimation( true );
					playAnimation = true;
				}
			}

			getNavigation().openHistoryItem( historyItem, null, playAnimation );
		}

		@Override
		public void onRelevant3DSelected( final HistoryItem2D item ) {
			// From 2D, the most relevant 3D view opens with the ghost from the drawing's zoom;
			// from 3D, the current 3D item gets that ghost. Opening runs on a new thread, and when
			// there is no target the manager stays open.
			if ( mMode.equals( MODE.MODE_2D ) ) {
				final Address3D relevant3d = getNavigation().FindMostRelevant3D( item.getPublisherItem(), getNavigation().getCurrentPublisherItem3D() );
				if ( relevant3d != null ) {
					mViewerActionbar.setClickable( true );
					showActionBar( true );
					closeBookMarkManager();

					new Thread() {
						@Override
						public void run() {
							Address2D publisherItem = item.getPublisherItem();
							HistoryItem3D historyItem3D = new HistoryItem3D( relevant3d );

							historyItem3D.setGhost(publisherItem.PickACObjectFromZoom());

							getNavigation().openHistoryItem( historyItem3D, null, false );
						}
					}.start();
				}
			} else {
				final AddressACObj ghostAcObj = item.getPublisherItem().PickACObjectFromZoom();

				if ( ghostAcObj != null ) {
					mViewerActionbar.setClickable( true );
					showActionBar( true );
					closeBookMarkManager();

					new Thread() {
						@Override
						public void run() {
							Address3D currentPublisherItem3D = getNavigation().getCurrentPublisherItem3D();
							HistoryItem3D historyItem3D = new HistoryItem3D( currentPublisherItem3D );

							historyItem3D.setGhost( ghostAcObj );

							getNavigation().openHistoryItem( historyItem3D, null, false );
						}
					}.start();
				}
			}
		}

		@Override
		public void onFavorite2DSelected(HistoryItem2D historyItem) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
			addCurrentDocumentToHistory();

			if ( MODE.MODE_2D.equals( mMode ) ) {
				getNavigation().openHistoryItem( historyItem, null, false );
			} else  {
				// From another mode, the drawing opens with animation.
				getNavigation().openHistoryItem( historyItem, null, true );
			}
		}

		@Override
		public void onFavorite3DSelected(HistoryItem3D historyItem) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );
			closeBookMarkManager();
			addCurrentDocumentToHistory();

			getNavigation().openHistoryItem( historyItem, null, false );
		}

		@Override
		public void onHistory2DSelected(HistoryItem2D historyItem) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );

			ModelManager modelManager = ModelManager.Get();
			BookmarkManager bookmarkManager = modelManager.getBookmarkManager();
			// The index is set to the chosen item and moved one down, so the next Back opens the
			// entry before it; picking index 3 leaves 2.
			bookmarkManager.setHistoryIndex( historyItem );
			bookmarkManager.setHistoryIndex( bookmarkManager.getHistoryIndex() - 1 );

			if ( !mIsTablet ) {
				// phone case: close the bookmark manager after selecting history item
				closeBookMarkManager();
			}

			getNavigation().openHistoryItem( historyItem, null, false );
		}

		@Override
		public void onHistory3DSelected(HistoryItem3D historyItem) {
			mViewerActionbar.setClickable( true );
			showActionBar( true );

			ModelManager modelManager = ModelManager.Get();
			BookmarkManager bookmarkManager = modelManager.getBookmarkManager();
			bookmarkManager.setHistoryIndex( historyItem );
			bookmarkManager.setHistoryIndex( bookmarkManager.getHistoryIndex() - 1 );

			if ( !mIsTablet ) {
				// phone case: close the bookmark manager after selecting history item
				closeBookMarkManager();
			}

			getNavigation().openHistoryItem(historyItem, null, false);
		}

		@Override
		public void onFavoriteDeleteAll() {
			// Both delete-all actions only ask for confirmation through an alert.
			BookmarkAlert.create( BookmarkAlert.Type.DeleteAllFavorite ).show( getFragmentManager(), "dialog" );
		}

		@Override
		public void onHistoryDeleteAll() {
			BookmarkAlert.create( BookmarkAlert.Type.DeleteAllHistory ).show( getFragmentManager(), "dialog" );
		}
	}

	/**
	 * Actions from a marker's target list.
	 */
	public class MarkerManagerListenerImp implements MarkerManagerController.MarkerManagerViewListener
	{
		@Override
		public void onMarkerTarget2DSelected(BookMark bookMark) {
			// 2D target: when its zoom area picks a ghost object, the drawing opens with an
			// animated zoom to that area; otherwise it opens plainly.
			addCurrentDocumentToHistory();

			removeMarkerPopup();
			closeMeasureTool();

			Address2D targetAddress = bookMark.getHistoryItem2D().getPublisherItem();
			Address2D zoomAddress = Address2D.CreateAddress2D( targetAddress, bookMark.getHistoryItem2D().getZoomRect() );
			AddressACObj ghost = zoomAddress.PickACObjectFromZoom();
			if ( ghost != null ) {
				HistoryItem2D historyItem2D = new HistoryItem2D( ghost );
				historyItem2D.setPlayAnimation(true);
				historyItem2D.setZoomrect(bookMark.getHistoryItem2D().getZoomRect());
                getNavigation().openHistoryItem(historyItem2D, null, true);
			} else {
				HistoryItem2D historyItem2D = new HistoryItem2D( targetAddress );
                getNavigation().openHistoryItem(historyItem2D, null, false);
			}
		}

		@Override
		public void onMarkerTarget3DSelected(BookMark bookMark) {
			removeMarkerPopup();
			closeMeasureTool();

			final HistoryItem2D item = bookMark.getHistoryItem2D();
			final Address2D targetAddress = item.getPublisherItem();
			Address2D zoomAddress = Address2D.CreateAddress2D( targetAddress, bookMark.getHistoryItem2D().getZoomRect() );
			AddressACObj ghost = zoomAddress.PickACObjectFromZoom();
			// 3D target, acted on only when a ghost object is found. The most relevant 3D view
			// opens with that ghost, animated unless already in 3D, and a transition step uses the
			// preview's rep point when it has one.
			if ( ghost != null ) {
				Address3D relevant3d = getNavigation().FindMostRelevant3D( targetAddress, getNavigation().getCurrentPublisherItem3D() );
				HistoryItem3D historyItem3d = new HistoryItem3D( relevant3d );

				if( MODE.MODE_3D.equals( mMode ) ) {
					historyItem3d.setPlayAnimation( false );
				} else  {
					historyItem3d.setPlayAnimation( true );
				}

				historyItem3d.setGhost(ghost);

				addCurrentDocumentToHistory();

				TransitionItem transitionItem = new TransitionItem("RepPoint", new Runnable() {
					@Override
					public void run() {
						if (item.getPreviewCellData() != null && item.getPreviewCellData().hasRepPoint()) {
							BIMxEngine.useRepPoint(item.getPreviewCellData());
						}
					}
				}, getNavigation() );
				transitionItem.setThread( 2 );

                getNavigation().openHistoryItem(historyItem3d, transitionItem, false);
			}
		}
	}

	public static void adjustInfoButton( final float verticalPosition, final float horizontalPosition ) {
	}

	public static void showLostLabel(boolean show) {
	}

	/**
	 * Actions from the bookmark card view; unlike the manager listener, the card stays open.
	 */
	private class BookmarkCardViewEventListener implements BookmarkCardView.BookmarkCardViewEventListener
	{
		public BookmarkCardViewEventListener() {
		}

		@Override
		public void onHomeViewClicked() {
			addCurrentDocumentToHistory();

			if (mMode == MODE.MODE_3D) {
				mViewer3D.homeView();
			}
		}

		@Override
		public void onFitToScreenClicked() {
			addCurrentDocumentToHistory();

			if (mMode == MODE.MODE_2D) {
				mViewer2D.fitToScreen();
			} else {
				mViewer3D.fitToScreen();
			}
		}

		@Override
		public void onActualSizeClicked() {
			if (mMode == MODE.MODE_2D) {
				mViewer2D.actualSize(-1);
			}
		}

		@Override
		public void onFavoriteItemSelected( final HistoryItem item) {
			// Saves the current view, then opens the item with the animated transition.
			addCurrentDocumentToHistory();
			openHistoryItemWithAnimation(item, true);
		}

		@Override
		public void onGalleryItemSelected( final int galleryItemIndex ) {
			// A gallery item picked in 2D first switches to the 3D view. The gallery starts on the
			// GL thread, and videos play without looping.
			if ( mMode == MODE.MODE_2D ) {
				goTo3DGallery();
			}

			mViewer3D.getES2Surface().queueEvent(new Runnable() {
				@Override
				public void run() {
					if ( Gallery.isVideo( galleryItemIndex ) ) {
						Gallery.setLoopModeEnabled( false );
					}
					Gallery.startAtIndex( galleryItemIndex );
				}
			});
		}

		@Override
		public void onHistoryItemSelected( HistoryItem item ) {
			ModelManager modelManager = ModelManager.Get();
			BookmarkManager bookmarkManager = modelManager.getBookmarkManager();
			// Same index rule as the manager's history selection: the next Back opens the entry
			// before this one.
			bookmarkManager.setHistoryIndex(item);
			bookmarkManager.setHistoryIndex(bookmarkManager.getHistoryIndex() - 1);

			openHistoryItemWithAnimation(item, true);
		}

		@Override
		public void createNewFavorite( final String itemName ) {
			// In 3D the capture runs on the GL thread, and creation ends when the favourites
			// reload receiver fires. In 2D a favorite is built and saved at once, and only when
			// the current item is 2D.
			if (mMode == MODE.MODE_3D) {
				onFavoriteItemCreationStarted();

				mViewer3D.queueEvent(new Runnable() {
					@Override
					public void run() {
						getNavigation().captureHistoryItem3D(true, itemName);
						getNavigation().saveCapturedHistory3D();
					}
				});
			} else {
				HistoryItem historyItem = getNavigation().getHistoryItemFromCurrentDocument();
				if ( historyItem instanceof HistoryItem2D ) {
					onFavoriteItemCreationStarted();

					HistoryItem2D historyItem2D = (HistoryItem2D)historyItem;
					historyItem.setName(itemName);
					historyItem.setZonesEnabled( SettingsHelper.isZoneEnabled(ViewerActivity.this) );
					historyItem2D.setZoomrect( mViewer2D.getCurrentZoomRect( mViewer2D.getCurrentIndex() ) );
					historyItem2D.setNormalizedZoomRect( mViewer2D.getCurrentNormalizedZoomRect( mViewer2D.getCurrentIndex() ) );
					historyItem2D.setScale( mViewer2D.getCurrentScale( mViewer2D.getCurrentIndex() ) );

					ModelManager.Get().getBookmarkManager().addToFavorites(historyItem2D);

					onFavoriteItemCreationFinished();
				}
			}
		}

		@Override
		public void onFavoriteItemDeleted(HistoryItem item) {
			refreshTree();
		}

		@Override
		public void onAllFavoriteItemsDeleted() {
			refreshTree();
		}

		@Override
		public void onStartPresentation( final PresentationController.BookmarkItemType bookmarkItemType, final int visibleStaticItemCount,
			final int visibleMovieItemCount )
		{
			int hyperModelId = ModelManager.Get().GetCurrentHyperModelID();

			LicenseManager licenseManager = LicenseManager.getInstance();

			// Presentation needs a licensed model.
			if ( !licenseManager.isModelLicensed( hyperModelId ) ) {
				licenseManager.purchaseAlert( hyperModelId, LicenseManager.PurchaseAlertCause.StartPresentation, mViewerActivity.getFragmentManager() );
				return;
			}

			final BookmarkCardView.PreviewImageResources previewImageResources = new BookmarkCardView.PreviewImageResources();
			// The card closes while filling the preview images, which the presentation then uses.
			// The start is logged only when presentation mode actually opened.
			mBookmarkCardView.closeCard(true, previewImageResources, new Runnable() {
				@Override
				public void run() {
					if (openPresentationMode(bookmarkItemType, previewImageResources)) {
						NetLogger.presentationStarted(bookmarkItemType, visibleStaticItemCount, visibleMovieItemCount);
					}
				}
			});
		}
	}

	/**
	 * Applies changed preferences to the viewers. A loaded 3D model reloads its preferences and
	 * joystick, refreshes the gallery for the camera cone, shading, stereo, marker and zone keys,
	 * and updates markers and zones. The 2D viewer updates the hand setting, markers, zones,
	 * minimap and units.
	 */
	public class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) 
		{
			if( getViewer3D() != null && mViewer3D.isModelIsLoaded() == true) 
			{
				mViewer3D.reloadPreferences();
				mViewer3D.refreshJoystickState();
				int itemID = -1;
				switch ( s ) {
					case "settings_camera_view_cone":
						itemID = 0;
						break;
					case "settings_shading":
						itemID = 1;
						break;
					case "settings_stereo_3d":
						itemID = 2;
						break;
					case "markers_show":
						itemID = 3;
						break;
					case "zones_show":
						itemID = 4;
						break;
					default:
						break;
				}
				// itemID stays -1 for any other key, so this check means one of the five listed
				// keys changed.
				if ( itemID == 0 || itemID == 1 || itemID == 2 || itemID == 3 || itemID == 4 ) {
					mViewer3D.refreshGalleryState();
				}
				mViewer3D.setMarkersEnabled();
				mViewer3D.setZonesEnabled();
			}
			if( getViewer2D() != null ) 
			{
				mViewer2D.LeftHandState();
				mViewer2D.setMarkersEnabled();
				mViewer2D.setZonesEnabled();
				mViewer2D.setMiniMapVisible();
				mViewer2D.onUnitChanged();
			}
		}
	}

	@Override
	public void openStorageAccessPicker() {}

	@Override
	public void openTransferSite() {}

}
