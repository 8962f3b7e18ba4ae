package com.bellano.bimx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.dialogs.OpenInShowElemAlert;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView;
import com.bellano.bimx.hm.documentnavigation.GSViewPager;
import com.bellano.bimx.hm.documentnavigation.data.CategorizedDocuments;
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
import com.bellano.bimx.hm.elementinfo.ElementPropertiesController;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.HyperDocumentIndex;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexTree;
import com.bellano.bimx.hm.hyperdocument.nodes.PublisherItemNode;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.CreditImageView;
import com.bellano.bimx.hm.modelviewer.Marker3DOverlayView;
import com.bellano.bimx.hm.modelviewer.ProgressView;
import com.bellano.bimx.hm.modelviewer.TreeView;
import com.bellano.bimx.hm.modelviewer.ViewerActionBar;
import com.bellano.bimx.hm.teamworkclient.LoginState;
import com.bellano.bimx.measure.MeasurePopupView;
import com.bellano.bimx.preferences.SettingsListener;
import com.bellano.bimx.utils.CreateShareContentTask;
import com.bellano.bxengine.utility.BXGuid;
import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;

public class ViewerActivity extends BaseActivity implements CreateShareContentTask.ShareContentPresenter,
                                                            Viewer2D.Viewer2DListener, SettingsListener,
                                                            MessagingViewPresenter,
                                                            MessageController.MessageControllerListener, LoginAlert.LoginAlertListener
{
    public static volatile ViewerActivity mViewerActivity;

    public static String mLastOpenedModelAddr3dStr;
    
    public static float[] mCameraPositionToSet;
    public static float mCameraYawToSet;
    
    public static boolean mForceShutdownStarted = false;
    public static boolean mForceShutdownFinished = false;


    public enum MODE
    {
        TREE, MODE_2D, MODE_3D, INITIAL, MODE_SETTINGS
    }

    private boolean mReturningFromVrView = false;
    private boolean mSwitchingToVrView = false;

    private BroadcastReceiver mFavRefreshListener;
    
    private ViewGroup           root;
    // Views
    private TreeView            mTreeView;
    private Viewer2D            mViewer2D;
    private Viewer3D            mViewer3D;
    private BookmarkCardView    mBookmarkCardView;
    private ViewerActionBar     mViewerActionbar;
    
    // Current viewer mode
    private MODE                mMode;

    // Variables used for applying command line parameters
    private String[]            mOpenInElementGUIDs;
    private float[]             mCameraPositionAndViewDirectionToSet = null;
    private String              mOriginalUrl = null;

    private String              mLayoutGuid = null;

    private boolean             mShutdownInProgress;

    // Broadcast receivers
    private BroadcastReceiver   mMarkerReceiver;
    private BroadcastReceiver   mMarker3DReceiver;
    private BroadcastReceiver   mZoneReceiver;
    private BroadcastReceiver   mInfo3DReceiver;
    private BroadcastReceiver   mTextLinkReceiver;
    private BroadcastReceiver   mElemLinkReceiver;
    private BroadcastReceiver   mMeasureReceiver;
    private MarkerManagerController mMarkerManagerController;
    private ElementPropertiesController mElementPropertiesController;
    private boolean             mBookMarkPopup;
    public ToolTipView mMarkerTooltip;
    public boolean mTextLinkPopupOn;
    public boolean mElemLinkPopupOn;
    public boolean mMeasurePopupOn;
    
    private BroadcastReceiver mLeaveReceiver;
    
    private BroadcastReceiver mLoginReceiver;
    
    private BroadcastReceiver mCheckUnreadTWMessage;
    private BroadcastReceiver mTWMailRefreshCache;
    
    private BroadcastReceiver mLicenseReceiver;
    
    private BroadcastReceiver mWebViewReceiver;
    
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        mViewerActivity = this;
        BaseApplication app = (BaseApplication)getApplication();
        ModelManager modelMngr = ModelManager.Get();

        if (mSwitchingToVrView == true) {
            mReturningFromVrView = true;
            mSwitchingToVrView = false;

            mCameraPositionToSet = CardboardViewerActivity.getLastCameraPosition();
            mCameraYawToSet = CardboardViewerActivity.getLastCameraYaw();

            BaseApplication.getInstance().getDocumentNavigation().setCurrentPublisherItem3D(null);

            mForceShutdownFinished = false;
            mForceShutdownStarted = false;
            mShutdownInProgress = false;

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

            mTreeView.init(null);

            checkModelUpdate();

            hideTreeView();

            mViewerActionbar.update();
        } else {
            if (modelMngr.getModelBase() instanceof HyperModel) {
                if (mTreeView != null && LicenseManager.getInstance().isModelLicensed(modelMngr.GetCurrentHyperModelID())) {
                    mTreeView.modelPurchaseOnResume();
                }
            }
        }

        app.setSurfaceSize(mViewer3D.getSurfaceWidth(), mViewer3D.getSurfaceHeight());

        IntentFilter marker_i = new IntentFilter("MARKER_SELECTED");
        mMarkerReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                mBookMarkPopup = false;

                if ((intent.getSerializableExtra("MARKER") instanceof DisplayedMarker)) {
                    DisplayedMarker displayedMarker = (DisplayedMarker) intent.getSerializableExtra("MARKER");
                    // create marker manager controller
                    mMarkerManagerController = new MarkerManagerController(ViewerActivity.this, displayedMarker, mMode);
                    mMarkerManagerController.setMarkerManagerViewListener(new MarkerManagerListenerImp());
                    mMarkerManagerController.setupMarkerManagerController();

                    float mSideLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11*2, getResources().getDisplayMetrics());
                    float clampedLeft = displayedMarker.getCalculatedcenter()[0] - mSideLength;
                    float clampedRight = displayedMarker.getCalculatedcenter()[0] + mSideLength;
                    float clampedTop = displayedMarker.getCalculatedcenter()[1] - mSideLength;
                    float clampedBottom = displayedMarker.getCalculatedcenter()[1] + mSideLength;

                    showMarkerPopup(mMarkerManagerController, (int) displayedMarker.getCalculatedcenter()[0], (int) displayedMarker.getCalculatedcenter()[1], clampedLeft, clampedRight, clampedTop, clampedBottom);
                } else {
                    DisplayedIESMarker displayedMarker = (DisplayedIESMarker)intent.getSerializableExtra("MARKER");
                    // create marker manager controller
                    mMarkerManagerController = new MarkerManagerController(ViewerActivity.this, displayedMarker, mMode);
                    mMarkerManagerController.setMarkerManagerViewListener(new MarkerManagerListenerImp());
                    mMarkerManagerController.setupMarkerManagerController();

                    final float clampedLeft = Math.max(displayedMarker.displayedRect[0], 0);
                    final float clampedRight = Math.min(displayedMarker.displayedRect[2], getViewer2D().getWidth());
                    final float clampedTop = Math.max(displayedMarker.displayedRect[1], 0);
                    final float clampedBottom = Math.min(displayedMarker.displayedRect[3], getViewer2D().getHeight());
                    float centerX = (displayedMarker.displayedRect[0]+displayedMarker.displayedRect[2])/2.0f;
                    float centerY = (displayedMarker.displayedRect[1]+displayedMarker.displayedRect[3])/2.0f;
                    showMarkerPopup(mMarkerManagerController, (int) centerX, (int) centerY, clampedLeft, clampedRight, clampedTop, clampedBottom);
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
                showMarkerPopup(markerMgr, button.mX, button.mY, button.mX - mSideLength, button.mX + mSideLength, button.mY - mSideLength, button.mY + mSideLength);
            }
        };

        registerAppReceiver(mMarker3DReceiver, marker3D_i);

        IntentFilter zone_i = new IntentFilter("ZONE_SELECTED");
        final ViewerActivity activity = this;
        mZoneReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if ( ! MODE.MODE_2D.equals(mMode))
                {
                    return;
                }

                ModelManager _mfp = ModelManager.Get();
                
                
                if (_mfp.IsDocumentOpened())
                {
                    mBookMarkPopup = false;

                    // create zone properties controller
                    DisplayedZoneStamp displayedZoneStamp = (DisplayedZoneStamp)intent.getSerializableExtra("ZONE");
                    mElementPropertiesController = new ElementPropertiesController(ViewerActivity.this, mViewer2D, displayedZoneStamp, mMode);
                    mElementPropertiesController.setupElementPropertiesController();
                    mElementPropertiesController.setActivity(activity);

                    float mSideLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11 * 2, getResources().getDisplayMetrics());
                    float clampedLeft = displayedZoneStamp.getCalculatedcenter()[0] - mSideLength;
                    float clampedRight = displayedZoneStamp.getCalculatedcenter()[0] + mSideLength;
                    float clampedTop = displayedZoneStamp.getCalculatedcenter()[1] - mSideLength;
                    float clampedBottom = displayedZoneStamp.getCalculatedcenter()[1] + mSideLength;

                    showZoneStampPopup(mElementPropertiesController, (int) displayedZoneStamp.getCalculatedcenter()[0], (int) displayedZoneStamp.getCalculatedcenter()[1], clampedLeft, clampedRight, clampedTop, clampedBottom);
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

                View overlay = (View) findViewById(R.id.viewer2d_minipopup_overlay_view);
                ToolTipRelativeLayout tipFrameLayout =
                        (ToolTipRelativeLayout) ViewerActivity.this.findViewById(R.id.viewer2d_tooltipframelayout);
                View markerView = (View) ViewerActivity.this.findViewById(R.id.text_link_position_view);

                RelativeLayout.LayoutParams compoParams =
                       (RelativeLayout.LayoutParams) markerView.getLayoutParams();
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
                
                float elemLinkX = intent.getFloatExtra("TAP_LOCATION_X", 0);
                float elemLinkY = intent.getFloatExtra("TAP_LOCATION_Y", 0);
                
                float mSideLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11*2, getResources().getDisplayMetrics());
                float clampedLeft = elemLinkX  - mSideLength;

                ElemLinkPopupView element = new ElemLinkPopupView(context);
                element.setViewerActivity(ViewerActivity.this);
                element.setElemLink(displayedElemLink.referencedElemLink);


                View overlay = (View) findViewById(R.id.viewer2d_minipopup_overlay_view);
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
                if ( ! MODE.MODE_2D.equals(mMode) && ! MODE.MODE_3D.equals(mMode))
                {
                    return;
                }

                if (MODE.MODE_2D.equals(mMode)) {
                    GSViewPager viewPager = (GSViewPager) findViewById(R.id.view_pager);
                    GSTilingView tilingView = viewPager.findTilingView(viewPager.getCurrentItem());
                    if (tilingView != null && tilingView.getState() != GSTilingView.PageState.ACTIVE_IDLE) {
                        return;
                    }
                }

                final boolean is3D = MODE.MODE_3D.equals(mMode);
                
                mBookMarkPopup = false;
                mMeasurePopupOn = true;

                int pointIndex = intent.getIntExtra("POINT_MARKER_INDEX", -1);
               
                float measurePointX = intent.getFloatExtra("POINT_LOCATION_X", 0);
                float measurePointY = intent.getFloatExtra("POINT_LOCATION_Y", 0);
                
                float mSideLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11*2, getResources().getDisplayMetrics());
                float clampedLeft = measurePointX  - mSideLength;
                float clampedRight = measurePointX + mSideLength;
                float clampedTop = measurePointY - mSideLength;
                float clampedBottom = measurePointY + mSideLength;

                MeasurePopupView element = new MeasurePopupView(context, pointIndex);


                View overlay = (View) findViewById(is3D ? R.id.viewer3d_minipopup_overlay_view : R.id.viewer2d_minipopup_overlay_view);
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
                if (!MODE.MODE_3D.equals(mMode))
                {
                    return;
                }

                ModelManager _mfp = ModelManager.Get();
                if (_mfp.IsDocumentOpened())
                {
                    String model3dGuid = (String) intent.getSerializableExtra("MODEL3D_GUID");
                    String elemGuid = (String) intent.getSerializableExtra("ELEMENT_GUID");
                    float left = (Float) intent.getSerializableExtra("LEFT");
                    float top = (Float) intent.getSerializableExtra("TOP");
                    float width = (Float) intent.getSerializableExtra("WIDTH");
                    float height = (Float) intent.getSerializableExtra("HEIGHT");

                    ElementPropertiesController.HeaderTextType headerTextType = ElementPropertiesController.HeaderTextType.valueOf((String) intent.getSerializableExtra("HEADER_TEXT_TYPE"));

                    mElementPropertiesController = new ElementPropertiesController(ViewerActivity.this, mViewer3D, mMode);
                    mElementPropertiesController.setupElementPropertiesController(model3dGuid, elemGuid,
                          headerTextType);
                    mElementPropertiesController.setActivity(activity);

                    showZoneStampPopup(mElementPropertiesController, (int)(width/2+left), (int)(height/2+top),
                          left, left + width, top, top + height);
                }
            }
        };
        registerAppReceiver(mInfo3DReceiver, info3D_i);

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
        
        mLoginReceiver = new BroadcastReceiver ()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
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
                MessageController messageController = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
                messageController.threadMessageRefreshFinish();
            }
        };
        registerAppReceiver(mTWMailRefreshCache, _filterTWMailRefreshCache);
        
        mWebViewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String mWebPageUrl = intent.getStringExtra("URL");

                float left = intent.getFloatExtra("LEFT", 100);
                float top = intent.getFloatExtra("TOP", 100);
                float width = intent.getFloatExtra("WIDTH", 100);
                float height = intent.getFloatExtra("HEIGHT", 100);

                float right = left + width;
                float bottom = top + height;

                showWebViewPopup(mWebPageUrl, right / 2.0f, bottom / 2.0f, left, right, top, bottom);
            }
        };

        registerAppReceiver(mWebViewReceiver, new IntentFilter("com.bellano.bimx.extensions.webview"));

        /**
         * Apply pending parameters: show the given elements, open the given layout,
         * or restore the 3D view after returning from the VR view
         */
        if ((mOpenInElementGUIDs != null || mCameraPositionAndViewDirectionToSet != null || mOriginalUrl != null) && mLayoutGuid == null) {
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
            final String lastOpenedModelAddr3dStr = mLastOpenedModelAddr3dStr;
            mLastOpenedModelAddr3dStr = null;
            final int startRenderCounter = getViewer3D().getES2Surface().getRenderCounter();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Wait until the 3D surface has rendered a new frame

                    while (getViewer3D().getES2Surface().getRenderCounter() <= startRenderCounter) {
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
       
        mReturningFromVrView = false;
        mLastOpenedModelAddr3dStr = null;
        
        if ( isTextLinkPopupOn() )
        {
            removeTextLinkPopup();
        }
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

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
