package com.bellano.bimx;
import android.content.BroadcastReceiver;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.engine.Camera;
import com.bellano.bimx.engine.Gallery;
import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.hm.documentnavigation.BookMarkFavoriteView;
import com.bellano.bimx.hm.documentnavigation.BookMarkManagerController;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView;
import com.bellano.bimx.hm.documentnavigation.PresentationController;
import com.bellano.bimx.hm.documentnavigation.PresentationView;
import com.bellano.bimx.hm.documentnavigation.TransitionCommon;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.documentnavigation.marker.MarkerManagerController;
import com.bellano.bimx.hm.documentnavigation.tileview.debug.DebugOverlayView;
import com.bellano.bimx.hm.elementinfo.ElementPropertiesController;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.modelviewer.TreeView;
import com.bellano.bimx.hm.modelviewer.ViewerActionBar;
import com.bellano.bimx.preferences.SettingsAdvanced;
import com.bellano.bimx.preferences.SettingsFragment;
import com.bellano.bimx.preferences.SettingsListener;
import com.bellano.bimx.preferences.SettingsPrint;
import com.bellano.bimx.utils.AssetCache;
import com.bellano.bimx.utils.CreateShareContentTask;
import com.bellano.bimx.utils.XLog;
import com.bellano.bxengine.utility.BXGuid;
import com.bellano.bxengine.utility.BXHelper;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;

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

    public static final int REQUEST_IMAGE_FROM_GALLERY = 10001;
    public static final int REQUEST_PHOTO = 10000;

    public static final boolean USE_BOOKMARK_CARD_VIEW = true;
    public static final boolean USE_BOOKMARK_CARD_VIEW_LIST_ITEMS_ON_3D_MARKER_POPUP = USE_BOOKMARK_CARD_VIEW;
    public static final boolean USE_BOOKMARK_CARD_VIEW_LIST_ITEMS_ON_MEASURE_DRAWING_SCALE_POPUP = false;

    private static final int ANIMATION_OVERLAY_DURATION = 1000;

    /**
     * Bit flags: compound states combine single bits, for example 386 is 256 + 128 + 2, which is
     * ANIMATE plus DISABLE_INPUT plus one more bit.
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

    public static String mHomeAddr3DGuid = null;
    public static String mLastOpenedModelAddr3dStr;
    public static boolean mForceShutdownFinished;
    public static boolean mForceShutdownStarted;

    public static volatile ViewerActivity mViewerActivity;

    public enum MODE {TREE, MODE_2D, MODE_3D, INITIAL, MODE_SETTINGS};

    private ViewGroup root;
    private ViewerActionBar mViewerActionbar;
    private RelativeLayout mMarkerTargetView;
    private View mMarkerPositionView;
    private View mZonePositionView;
    private TreeView mTreeView;
    private DebugOverlayView mDebugView;
    private boolean mDebugAlreadyAdded;

    private Viewer2D mViewer2D;
    private Viewer3D mViewer3D;
    private PresentationView mPresentationView;
    public static float[] mCameraPositionToSet = null;
    public static float mCameraYawToSet = 0.0f;
    private float[] mCameraPositionAndViewDirectionToSet;

    private MODE mMode;
    private MODE mPreviousMode;
    private BookMarkManagerController mBookMarkView;

    private boolean mReturningFromVrView = false;
    private boolean mSwitchingToVrView = false;

    private SettingsPrint mPrintSettings;
    private SettingsAdvanced mAdvancedSettings;

    private boolean mConfigChanged;
    private boolean mIsTablet;
    private boolean mShutdownInProgress;
    private int mSkipPageSelectionEvent;
    private String mLayoutGuid;
    private String mOriginalUrl;
    private String[] mOpenInElementGUIDs;

    private boolean mClassicPopup;
    private boolean mSettingsPopupOn;
    public boolean mMeasurePopupOn;
    public boolean mDrawingSelectorPopupOn;
    public boolean mMarkerPopupOn;
    public boolean mZonePopupOn;

    public boolean mTextLinkPopupOn;
    public boolean mElemLinkPopupOn;
    public boolean mWebViewPopupOn;
    private boolean mBimInfoPopupOn;
    private boolean mBookMarkPopup;
    private boolean mMessagingPopupOn;
    private ToolTipRelativeLayout mTooltipLayout;
    public ToolTipView mBookmarkCardViewPopupTooltipView;
    public ToolTipView mMarkerTooltip;
    private BookMarkManagerController mBookMarkController;
    private SettingsFragment mSettingHM;
    private boolean mSettingsPrintShow;
    private boolean mSettingAdvancedShow;
    private boolean mCreatingFavoriteItem = false;
    private PresentationController mPresentationController = null;

    private BookmarkCardView mBookmarkCardView;
    private BookmarkCardView.BookmarkCardViewEventListener mBookmarkCardViewEventListener;

    private WebViewController mWebViewController;
    private ElementPropertiesController mElementPropertiesController;

    private MarkerManagerController mMarkerManagerController;
    private LinearLayout mMessageView;
    private LinearLayout mMarkerContainer;

    private BookMarkFavoriteView m3DOptions;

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

    private int mNormalSystemUiVisibility = 0; // Flags

    private int mGlobalLayoutListenerCallCount = 0;

    private boolean mHistoryItemAnimationInProgress = false;
    private HistoryItem mHistoryItemForPostAnimationAction = null;
    // camera state saved before a crossfade from parallel to perspective projection
    private float[] tmpCameraOrthoPos = null;
    private float[] tmpCameraOrthoViewVector = null;
    private boolean mEnableMenuButton = true;
    private AssetCache mAssetCache = null;
    public int skippedCount = 0;
    private Runnable onAnimationFinished = null;
    private BookMarkLisenerImp mBookmarkListener = new BookMarkLisenerImp();

    public DebugOverlayView getDebugView() {
        return mDebugView;
    }

    /**
     * The engine may finish shutting down off the UI thread, so finishing the screen is posted to
     * it.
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
     * Reports GONE when the tree view does not exist yet.
     */
    public int getTreeViewVisibility() {
        return mTreeView != null ? mTreeView.getVisibility() : View.GONE;
    }
    
	/**
	 * Scale factor is the longer display side over 1024, for example 2048 x 1536 gives 2.0.
	 * Requires mViewerActivity to be set.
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
     * The menu is invalidated even when no action bar is present.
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
     * Order matters: the current document is recorded in history and its tree entry selected while
     * mMode still tells 2D from 3D; only then is the mode switched to TREE and the viewers hidden.
     */
    public void showTree() {
        addCurrentDocumentToHistory();
        if (mMode.equals(MODE.MODE_2D)) {
            BXGuid guid = mViewer2D.getCurrentPublisherItemPage().getAddress2D().GetPublisherItemGUID();
            mTreeView.setSelectBackByBXGuid(guid);
        }
        else if (mMode.equals(MODE.MODE_3D)) {
            String lastModelPath = ((BaseApplication) getApplicationContext()).getDocumentNavigation().getSelectedModelPath();
            if (!TextUtils.isEmpty(lastModelPath)) {
                        // In 3D mode the tree selection is recovered from the model file name,
                        // read as a GUID string.
                        BXGuid guid = BXGuid.fromString(BXHelper.GetOnlyFileName(BXHelper.GetPathLastComponent(lastModelPath)));
                mTreeView.setSelectBackByBXGuid(guid);
        }
		}
		mMode = MODE.TREE;
		mViewerActionbar.update();
		BaseApplication.ProgressView().removeProgressBar();
		if (mViewer2D != null) {
			// Measure mode is switched off before hiding so it is not still active when the viewer
			// is shown again.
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
			// Marker and zone overlays are cleared so they do not reappear over a different
			// document.
			mViewer3D.GLclearMarkerManager3D(true);
		}
        ((BaseApplication) getApplicationContext()).getDocumentNavigation().resetCurrentHandler();
		mTreeView.setVisibility(View.VISIBLE);
	}
	
	public void onModelLoaded() {
		if (mTreeView != null) {
			mTreeView.setVisibility(View.GONE);
            mViewerActionbar.setClickable(true);
		}
	}

    private void onFavoriteItemCreationStarted() {
        mCreatingFavoriteItem = true;
    }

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
     * Opens a history item, choosing the transition on the GL thread when staying in the same 3D
     * model, otherwise crossfading. Sets mHistoryItemAnimationInProgress, which is cleared only in
     * onTransitionToNewBookmarkItemCompleted.
     */
    public void openHistoryItemWithAnimation(final HistoryItem historyItem, boolean animated) {
        boolean useCrossfade = true;
        mHistoryItemAnimationInProgress = true;
        mHistoryItemForPostAnimationAction = null;
        // Rendering is turned back on for 3D items before any open path runs, animated or not.
        boolean is3DItem = historyItem instanceof HistoryItem3D;
        if (is3DItem) {
            ((HistoryItem3D) historyItem).setRenderEnabled(true);
        }
        if (!animated) {
            getNavigation().openHistoryItem(historyItem, null, false);
        } else {
            if (mMode == MODE.MODE_3D && is3DItem) {
                final HistoryItem3D historyItem3D = (HistoryItem3D) historyItem;
                if (mViewer3D.isInSameModel(historyItem3D)) {
                    // the transition method has to be determined on the GL thread
                    mViewer3D.getES2Surface().queueEvent(new Runnable() {
                        @Override
                        public void run() {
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
                    // The crossfade is skipped because the queued GL task above will start the
                    // transition itself once the method is known.
                    useCrossfade = false;
                }
            }
            if (useCrossfade) {
                performAnimatedHistoryItemTransition(historyItem, TransitionCommon.TransitionMethod.Crossfade);
            }
        }
    }

    /**
     * Picks how to reach the item based on the transition method and on the current mode against
     * the item's kind (2D or 3D). Fly methods only apply to 3D items; a 2D target always takes the
     * later branches.
     */
    private void performAnimatedHistoryItemTransition(final HistoryItem historyItem, TransitionCommon.TransitionMethod method) {
        mHistoryItemForPostAnimationAction = null;
        boolean is3DItem = historyItem instanceof HistoryItem3D;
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
                case FlyThenCrossfade:
                case CrossfadeThenFly:
                    // these transitions continue in onFeedbackGalleryFinished
                    mHistoryItemForPostAnimationAction = historyItem;
                    break;
                default:
                    break;
            }
            // Camera state must be read on the GL thread before the source bitmap is captured;
            // after capture, ortho mode is turned off and the same position and view are restored,
            // so the perspective frame starts from the parallel camera pose.
            if (method == TransitionCommon.TransitionMethod.CrossfadeThenFly) {
                final HistoryItem3D historyItem3D = (HistoryItem3D) historyItem;
                mViewer3D.getES2Surface().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Saved on the activity because PerformCrossfadeToPerspective in
                        // onFeedbackGalleryFinished restores and then clears these values.
                        mViewerActivity.tmpCameraOrthoPos = Camera.getCameraPosition();
                        mViewerActivity.tmpCameraOrthoViewVector = Camera.getCameraView();
                        mViewerActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mViewerActivity.getViewer3D().saveSourceBitmapForCrossfadeAnimation(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Gallery is stopped before every flyToItem here, so a
                                        // running gallery animation does not compete with the new
                                        // flight.
                                        Gallery.stop();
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
            if (mViewer2D.canFindMostRelevant3d()) {
                mViewer2D.goToMostRelevant3d(new Runnable() {
                    @Override
                    public void run() {
                        Settings.setOrthoMode(historyItem3D.getProjectionType() == 1);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Reentering from 3D mode lets the same-model check pick a real 3D
                                // transition instead of this branch again.
                                openHistoryItemWithAnimation(historyItem, true);
                            }
                        });
                    }
                });
            } else {
                // With no related 3D view, the item is opened directly with animation.
                getNavigation().openHistoryItem(historyItem, null, true);
            }
        } else if (mMode == MODE.MODE_3D && historyItem instanceof HistoryItem2D) {
            // Completion is reported through the UI thread because the go2d callback may run
            // elsewhere; this clears the in-progress flag.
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
            getNavigation().openHistoryItem(historyItem, null, true);
        }
    }

    /**
     * Called with the ordinal of a TransitionCommon.PostAnimationAction; an index outside the enum
     * range throws. Does nothing when no activity instance is set. Dispatches to the UI thread
     * because the caller's thread is not assumed.
     */
    public static void onFeedbackGalleryFinished(int postAnimationActionIndex) {
        final TransitionCommon.PostAnimationAction postAnimAction =
                TransitionCommon.PostAnimationAction.values()[postAnimationActionIndex];
        Log.d(TAG, "Feedback gallery animation finished. Post animation action: " + postAnimAction);
        if (mViewerActivity != null) {
            mViewerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (postAnimAction) {
                        case SignalTransitionCompletion:
                            mViewerActivity.onTransitionToNewBookmarkItemCompleted();
                            break;
                        // Crossfade to parallel projection: first capture the source bitmap, then
                        // render a single frame in the target projection;
                        // PerformCrossfadeToParallel later runs the crossfade and the final
                        // flight.
                        case PrepareCrossfadeToParallel:
                            mViewerActivity.getViewer3D().saveSourceBitmapForCrossfadeAnimation(new Runnable() {
                                @Override
                                public void run() {
                                    Gallery.stop();
                                    // Relies on mHistoryItemForPostAnimationAction having been set
                                    // by performAnimatedHistoryItemTransition for a crossfade
                                    // method; it is cleared again on completion.
                                    TransitionCommon.flyToItem((HistoryItem3D) mViewerActivity.mHistoryItemForPostAnimationAction,
                                            TransitionCommon.FlightAnimationType.RenderSingleFrameForCrossfadingToParallelProjectionMode);
                                }
                            });
                            break;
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
                        case PerformCrossfadeToPerspective:
                            mViewerActivity.getViewer3D().startCrossfadeAnimation(new Runnable() {
                                @Override
                                public void run() {
                                    Gallery.stop();
                                    // Restores the camera saved before CrossfadeThenFly switched
                                    // ortho mode off, then clears it so a stale pose is not
                                    // reused.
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
     * End point of every animated history transition; clears the animation flag and the pending
     * post-animation item, and tells the presentation view when presenting.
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

}
