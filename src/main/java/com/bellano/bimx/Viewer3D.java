/*
 * Hosts the OpenGL ES model view and every control layered over it: joystick, gesture recognizers,
 * marker and label overlays, popups, progress bar, measure tools and crossfade images. Engine work
 * is queued onto the surface's GL thread with queueEvent, and the results come back to the UI
 * thread through runOnUiThread or post, so most handlers hop between the two threads. As a
 * HistoryItemHandler it joins document transitions in the order contentsWillBeReplaced,
 * replaceContents, contentsWereReplaced. mPlayCrossfadeAnimation, set in the first step and read
 * in the later two, chooses a screenshot crossfade. After onDestroy the surface is null and the
 * null-guarded methods do nothing.
 */
package com.bellano.bimx;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.engine.Camera;
import com.bellano.bimx.engine.EventHandlers;
import com.bellano.bimx.engine.Gallery;
import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.engine.VRHUD;
import com.bellano.bimx.extensions.ExtensionManager;
import com.bellano.bimx.gallery.GalleryController;
import com.bellano.bimx.gallery.view.GalleryContainerView;
import com.bellano.bimx.gesture.ClickGestureRecognizer;
import com.bellano.bimx.gesture.Pan2GestureRecognizer;
import com.bellano.bimx.gesture.PanGestureRecognizer;
import com.bellano.bimx.gesture.PinchGestureRecognizer;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.documentnavigation.HistoryItemHandler;
import com.bellano.bimx.hm.documentnavigation.TransitionCommon;
import com.bellano.bimx.hm.documentnavigation.TransitionController;
import com.bellano.bimx.hm.documentnavigation.TransitionItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.elementinfo.ElementPropertiesController;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.modelmanager.BIMx3DModel;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.BimElementPopupView;
import com.bellano.bimx.hm.modelviewer.ElemInfoHelper;
import com.bellano.bimx.hm.modelviewer.GhostPopupView;
import com.bellano.bimx.hm.modelviewer.Label3DInfo;
import com.bellano.bimx.hm.modelviewer.Label3DManager;
import com.bellano.bimx.hm.modelviewer.Label3DManagerView;
import com.bellano.bimx.hm.modelviewer.Label3DSelectionInfo;
import com.bellano.bimx.hm.modelviewer.Label3DSelectorListener;
import com.bellano.bimx.hm.modelviewer.Label3DZoneInfo;
import com.bellano.bimx.hm.modelviewer.Load3DModelTask;
import com.bellano.bimx.hm.modelviewer.Marker3DManager;
import com.bellano.bimx.hm.modelviewer.Marker3DOverlayView;
import com.bellano.bimx.hm.modelviewer.PlaneButton;
import com.bellano.bimx.hm.modelviewer.PlanePopupView;
import com.bellano.bimx.hm.modelviewer.SelectedBIMElementPopup;
import com.bellano.bimx.hm.teamworkclient.TWMailCache;
import com.bellano.bimx.measure.MeasureController;
import com.bellano.bimx.measure.MeasureControllerListener;
import com.bellano.bimx.measure.MeasureCoordinateConverter;
import com.bellano.bimx.measure.MeasureEdgeFilterDebugView;
import com.bellano.bimx.measure.MeasureEdgeStore;
import com.bellano.bimx.measure.MeasureEdgeStoreListener;
import com.bellano.bimx.measure.MeasureOverlay;
import com.bellano.bimx.measure.MeasurePanTool;
import com.bellano.bimx.measure.MeasurePolygon3DWrapper;
import com.bellano.bimx.measure.MeasureSystem;
import com.bellano.bimx.utils.BIMxFile;
import com.bellano.bimx.utils.BitmapHelper;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bimx.utils.UIUtils;
import com.bellano.bxengine.utility.BXGuid;
import com.bellano.bxengine.utility.BXHelper;
import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class Viewer3D extends RelativeLayout  
	implements 
		JoystickWidget.JoystickCallback, 
		GalleryController.GalleryPlayCallback, 
		ClickGestureRecognizer.GestureListener, 
		PanGestureRecognizer.GestureListener, 
		PinchGestureRecognizer.GestureListener, 
		Pan2GestureRecognizer.GestureListener, 
		HistoryItemHandler,
		Label3DSelectorListener,
		MeasureControllerListener,
		MeasureCoordinateConverter			
{		
	/**
	 * Log tag used by the transition and element-rectangle methods below.
	 */
	private static final String TAG = "Viewer3D";
	/**
	 * Length of the alpha fade between the source and target screenshots in
	 * startCrossfadeAnimation.
	 */
	private static final int MODEL_CROSSFADE_ANIMATION_LENGTH_MS = 1000;
	
	/**
	 * Bundle key that setArguments reads to find the model file path to load.
	 */
	public static final String MODEL_PATH_KEY = "model_path";
	/**
	 * Only read in this class: passed to Gallery.setRestricted when a model loads and checked by
	 * refreshJoystickState to hide the joystick.
	 */
	private boolean mRestricted = false;
	
	/**
	 * Receives raw touches and hands them to the joystick and to the four gesture recognizers
	 * registered in init.
	 */
	private TouchInterceptorView mTouchInterceptor; 
	private JoystickWidget mJoystick;
	private ES2ViewerSurface mES2Surface;
	private TextView mFpsCounter;
	private View mViewerFileInfo;
	private Marker3DOverlayView mMarker3DOverlay;
	/**
	 * clearZoneOverlay returns at once while this is null.
	 */
	private Marker3DOverlayView mZone3DOverlay;
	private Label3DManager mLabel3DManager;
	private Label3DManagerView mLabel3DManagerView;
	private PlaneButton mPlaneButton;
	private PlaneButton mBimElementButton;
	private View mBimInfoInfoView;
    private View mIconContainer;
	private View mOpen2DIcon;
	private TextView mOpen2DIconText;
	/**
	 * Holds the single popup tooltip on screen; the ghost, plane, BIM element and selection popups
	 * all store into it, and each remove method removes whatever is stored here.
	 */
	private ToolTipView mMarkerTooltip;
	private TextView mEDULabel;
	/**
	 * True from the start of a file load in setArguments until onModelLoaded runs.
	 */
	private boolean mLoading;
	/**
	 * Set only on the UI thread at the end of onModelLoaded; isInSameModel treats the viewer as
	 * empty until then.
	 */
	private boolean mModelIsLoaded;
	
	/**
	 * Time in milliseconds of the last tap that selected nothing or was used by the measure tool;
	 * handleClick turns a second tap within 500 ms into a home view, and -1 means there is no
	 * pending tap.
	 */
	private long mLastLostClick;
	private View mLostLabel;
	
	private TextView mBimElementSelected;
	
	// Measure system.
	private MeasureController mMeasureController;
	private MeasurePanTool mMeasurePanTool;
	private MeasureEdgeStore mMeasureEdgeStore;
	private MeasureEdgeFilterDebugView mMeasureEdgeFilterDebugView;
	/**
	 * True while the 3D measure tool is active; it is set on the UI thread when measuring starts
	 * and cleared on the GL thread when it stops.
	 */
	private boolean	mIsInMeasureMode;
	/**
	 * The two in-progress flags make toggleMeasureMode3D ignore calls while a switch is still
	 * queued on the GL thread.
	 */
	private boolean mInitializingMeasure3DSystem;
	private boolean mShuttingDownMeasure3DSystem;
	
	/**
	 * Volatile because it is assigned inside UI-thread runnables and may be read through the
	 * getter from other threads.
	 */
	private volatile Settings.ModelDependentSettings mModelDependentSettings;
	
	private GalleryController mGalleryController;
	private BIMInfo mBimInfo;
	private ViewerActivity mActivity;
	
	private PinchGestureRecognizer 	mPinchGestureRecognizer;
	private PanGestureRecognizer 	mPanGestureRecognizer;
	private Pan2GestureRecognizer 	mPan2GestureRecognizer;

	private ClickGestureRecognizer mClickGestureRecognizer;
	
	private OrientationEventListener  mOrientationListener;
	/**
	 * Last configuration orientation seen; the orientation listener compares against it so popups
	 * close only on a real change.
	 */
	private int mOrientation;
	
	private boolean mMarkersEnabled = true;
	private boolean mZonesEnabled	= true;
	
	/**
	 * Filled by createScreenShot on the UI thread, then moved into the crossfade source or target
	 * and cleared again.
	 */
	private Bitmap mScreenShotBitmap;
	private Bitmap mCrossFadeBitmapSource;
	private Bitmap mCrossFadeBitmapTarget;
	private ImageView mCrossFadeBitmapSourceView;
	private ImageView mCrossFadeBitmapTargetView;
	/**
	 * Saved by hideNonPresentationModeControls and restored by showNonPresentationModeControls.
	 */
	private boolean mIconsEnabledBeforeEnteringPresentationMode;
	/**
	 * Decided in contentsWillBeReplaced, then read by replaceContents to skip camera resets and by
	 * contentsWereReplaced to run startCrossfadeAnimation.
	 */
	private boolean mPlayCrossfadeAnimation;
	/**
	 * Captured when the BIM element button is tapped, so the popup works on the element
	 * highlighted at that moment.
	 */
	private String mHighlightedElementGUID;
	
	/**
	 * Each constructor calls init, which casts the context to ViewerActivity, so this view can
	 * only be created inside that activity.
	 */
	public Viewer3D(Context context) {
		super(context);
		
		init();
	}

	public Viewer3D(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();	
	}

	public Viewer3D(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init();
	}
	
	public TouchInterceptorView getTouchInterceptor(){
		return mTouchInterceptor;
	}
	
	/**
	 * Inflates the layout, then wires buttons, overlays and gestures. Views are looked up before
	 * the listeners that use them, and mES2Surface is assigned before initMarkerManager3D, which
	 * sizes the marker manager from the surface. Click handlers read mES2Surface when they fire,
	 * not when they are created.
	 */
	public void init(){
		Context context = getContext();
		
		LayoutInflater.from(context).inflate(R.layout.viewer3d, this);

		mOrientation = getContext().getResources().getConfiguration().orientation;
		// The orientation listener fires on sensor changes, but popups close only when the
		// resource configuration's orientation differs from the stored one.
		mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				int newOrientation = getContext().getResources().getConfiguration().orientation;
				
				if(newOrientation != mOrientation){
					closePopups();

					mOrientation = newOrientation;
				}
			}
		};
		
		//
		// Add orientation changed listener
		//
		
		if(mOrientationListener.canDetectOrientation())
			mOrientationListener.enable();
		else
			mOrientationListener.disable();
		
		// Throws ClassCastException unless the hosting context is a ViewerActivity.
		ViewerActivity activity = (ViewerActivity)context;
		mActivity = activity;
		
		activity.getNavigation().hidePlaneButton();
		
		mIsInMeasureMode = false;
		
		mLostLabel = findViewById(R.id.viewer3d_lostlabel);
		// Hidden until the engine asks for it through onShowLostLabel.
		mLostLabel.setVisibility(View.GONE);
		
		mPlaneButton = (PlaneButton)findViewById(R.id.plane_button);
		mBimElementButton = (PlaneButton)findViewById(R.id.bimelement_button);

		// The selection state is read on the GL thread, and the popup is then built on the UI
		// thread with post. The ghost check comes first, so a ghost popup wins when both are
		// selected, and nothing opens when neither is.
		mPlaneButton.setOnClickListener(
			new OnClickListener() {
			       @Override
					public void onClick(View v) {
					   if( mES2Surface == null ) return;
					   mES2Surface.queueEvent(new Runnable(){
						   public void run(){
							   if (BIMxEngine.IsGhostSelected()) {
								   post(new Runnable() {
									   @Override
									   public void run() {
										   GhostPopupView popup = new GhostPopupView(getContext());
										   popup.setSurface(mES2Surface);
										   popup.setViewerActivity(mActivity);
										   popup.setViewer3D(Viewer3D.this);
										   // The full-screen overlay catches taps outside the
										   // tooltip and dismisses the popup; its visibility also
										   // serves as the "popup open" flag for isPopupVisible.
										   View overlay = findViewById(R.id.viewer3d_minipopup_overlay_view);
										   ToolTipRelativeLayout tooltipFrameLayout = (ToolTipRelativeLayout)findViewById(R.id.viewer3d_tooltipframelayout);
										   mMarkerTooltip = tooltipFrameLayout.showToolTipForView(
												   new ToolTip()
												   .enableSideArrow(false)
												   .withContentView(popup)
												   .withColor(Color.WHITE)
												   .withShadow(true), mPlaneButton);
										   
										   overlay.setVisibility(VISIBLE);
									       overlay.setOnClickListener(new OnClickListener() {
											
												@Override
												public void onClick(View v) {
													removeGhostPopup();
												}
											});
									   }
								   });
							   } else if (BIMxEngine.IsPlaneSelected()) {
								   post(new Runnable() {
									   @Override
									   public void run() {
										   PlanePopupView popup = new PlanePopupView(getContext());
										   popup.setSurface(mES2Surface);
										   popup.setViewerActivity(mActivity);
										   popup.setViewer3D(Viewer3D.this);
										   View overlay = findViewById(R.id.viewer3d_minipopup_overlay_view);
										   ToolTipRelativeLayout tooltipFrameLayout = (ToolTipRelativeLayout)findViewById(R.id.viewer3d_tooltipframelayout);
										   mMarkerTooltip = tooltipFrameLayout.showToolTipForView(
												   new ToolTip()
												   .enableSideArrow(false)
												   .withContentView(popup)
												   .withColor(Color.WHITE)
												   .withShadow(true), mPlaneButton);
										   
										   overlay.setVisibility(VISIBLE);
									       overlay.setOnClickListener(new OnClickListener() {
											
												@Override
												public void onClick(View v) {
													removePlanePopup();
												}
											});
									   }
								   });
							   }
						   }
					   });
					   
				   }
			});

		// These views are looked up after the plane listener has been created, which is fine
		// because that listener only reads them on click.
		mTouchInterceptor = (TouchInterceptorView)findViewById(R.id.touch_interceptor_id);
		mJoystick = (JoystickWidget)findViewById(R.id.joystick_id);	
		mES2Surface = (ES2ViewerSurface)findViewById(R.id.glview);
			
		mFpsCounter = (TextView) findViewById (R.id.fps_counter);
		mViewerFileInfo = findViewById (R.id.viewer_file_info);

		mEDULabel = (TextView) findViewById(R.id.edu_version);		
		mCrossFadeBitmapSourceView = (ImageView) findViewById(R.id.crossfade_bitmap_source);
		mCrossFadeBitmapTargetView = (ImageView) findViewById(R.id.crossfade_bitmap_target);
		
		ModelManager mgr = ModelManager.Get();
		
		// Markers and 3D labels exist only for hyper models; otherwise mLabel3DManager and
		// mLabel3DManagerView stay null, and every label method checks for that.
		if( mgr.getModelBase() instanceof HyperModel ){
			initMarkerManager3D();
			
			mLabel3DManagerView = (Label3DManagerView)findViewById(R.id.label3dmanagerview);
			mLabel3DManagerView.setSurface(mES2Surface);
			mLabel3DManagerView.setViewer3D(this);
			mLabel3DManagerView.setViewerActivity(mActivity);
			mLabel3DManagerView.setEventListener(this);
			// Events flow from the manager to the view, and from the view back to this class as
			// Label3DSelectorListener.
			mLabel3DManager = new Label3DManager(getContext());
			mLabel3DManager.setEventListener(mLabel3DManagerView);
			mLabel3DManagerView.initContent(this);
		}
		
		mBimInfoInfoView = findViewById(R.id.biminfo_infoview);
		mBimInfo = new BIMInfo(activity);
		mBimInfo.setInfoButton(mBimInfoInfoView);
		mBimInfo.setBimElementButton(mBimElementButton);
		
		// The marked state and mHighlightedElementGUID are read on the UI thread before queueing,
		// so later highlight changes do not affect the popup being built.
		mBimElementButton.setOnClickListener(
				new OnClickListener() {
				       @Override
						public void onClick(View v) {
						   if( mES2Surface == null ) return;
						   boolean isCurrentElementIsMarked = BIMxEngine.isCurrentElementIsMarked();
						   final String elementGuid = mHighlightedElementGUID;
						   mES2Surface.queueEvent(new Runnable(){
							   @Override
							   public void run() {
								   post(new Runnable() {
									   @Override
									   public void run() {
										   BimElementPopupView popup = new BimElementPopupView(getContext());
										   popup.setViewerActivity(mActivity);
										   popup.setBimInfo(mBimInfo);
										   popup.setIsElementSelected(isCurrentElementIsMarked);
										   boolean hasLegacyInfo = false;
										   boolean hasCustomInfo = false;
										   boolean hasMetadata = false;
										   Address3D currentPublisherItem3D = mActivity.getNavigation().getCurrentPublisherItem3D(); 
										   if(currentPublisherItem3D != null) {
											   
											   String modelGuid = currentPublisherItem3D.GuidString();
											   // Only the part before the first '?' is used as the
											   // model GUID; a string "G?S" becomes "G".
											   if (modelGuid.contains("?"))
												   modelGuid = modelGuid.substring(0, modelGuid.indexOf('?'));
											   hasLegacyInfo = ElemInfoHelper.HasLegacyInfoIn(modelGuid);
											   hasCustomInfo = ElemInfoHelper.HasCustomInfoIn(elementGuid, modelGuid);
											   hasMetadata = ElemInfoHelper.HasMetadataIn(elementGuid, modelGuid);
											   
											   popup.setModel3DGuid(modelGuid);
											   popup.setElementGuid(elementGuid);
											   
											   ExtensionManager.getInstance().setSelectedElemGuid(elementGuid, modelGuid, modelGuid);
											   popup.filterExtensionMenuItems();
										   }
										   // The array holds left, top, width and height, not
										   // right and bottom.
										   popup.setInfoButtonRect(new float[] {mBimElementButton.getLeft(), mBimElementButton.getTop(),
												   mBimElementButton.getMeasuredWidth(), mBimElementButton.getMeasuredHeight()});
	                                       // The info entry always shows for a BIMx3DModel; for
	                                       // other models it shows only when custom or legacy info
	                                       // exists.
	                                       popup.showInfoButton((ModelManager.Get().getModelBase() instanceof BIMx3DModel) || hasCustomInfo || hasLegacyInfo);
	                                       popup.showCopyHyperlinkButton(hasMetadata);
	                                       
	                                       BIMxEngine.clickBIMInfoButton(elementGuid);
										   View overlay = findViewById(R.id.viewer3d_minipopup_overlay_view);
										   ToolTipRelativeLayout tooltipFrameLayout = (ToolTipRelativeLayout)findViewById(R.id.viewer3d_tooltipframelayout);
										   mMarkerTooltip = tooltipFrameLayout.showToolTipForView(
												   new ToolTip()
												   .enableSideArrow(false)
												   .withContentView(popup)
												   .withColor(Color.WHITE)
												   .withShadow(true), mBimElementButton);
										   
										   overlay.setVisibility(VISIBLE);
									       overlay.setOnClickListener(new OnClickListener() {
											
												@Override
												public void onClick(View v) {
													removeBimElementPopup();
												}
											});
									   }
								   });
							   }
						   });
						   
					   }
				});
		
		mJoystick.setCallback(this);
		mJoystick.setSurface(mES2Surface);
		
		// The handedness setting decides which side the joystick uses; updateIconPos applies the
		// same setting to the icon container.
		mJoystick.setLeftHanded( SettingsHelper.isJoystickLeftHanded(getContext()) );

		mPanGestureRecognizer = new PanGestureRecognizer();
		mPanGestureRecognizer.setListener(this);
		
		mPinchGestureRecognizer = new PinchGestureRecognizer();		
		mPinchGestureRecognizer.setListener(this); 
		
		mPan2GestureRecognizer = new Pan2GestureRecognizer();		
		mPan2GestureRecognizer.setListener(this); 
		
		
		mClickGestureRecognizer = new ClickGestureRecognizer();		
		mClickGestureRecognizer.setListener(this); 
		
		//
		// Set up touch consumers for different touch events
		//
		mTouchInterceptor.addListener(mJoystick);
		// The interceptor feeds the same touch stream to the joystick and to all four recognizers,
		// each deciding for itself whether it reacts.
		mTouchInterceptor.addListener(mClickGestureRecognizer);
		mTouchInterceptor.addListener(mPanGestureRecognizer);
		mTouchInterceptor.addListener(mPinchGestureRecognizer);
		mTouchInterceptor.addListener(mPan2GestureRecognizer);
		

		mIconContainer = findViewById (R.id.icon_container);
		
		mOpen2DIcon = findViewById (R.id.viewer3d_open2d_layout);
		mOpen2DIconText = (TextView) findViewById (R.id.viewer3d_open2d); 
		
		mCutPlaneIcon = findViewById (R.id.viewer3d_cutplane_layout);
		mCutPlaneIconText = (TextView) findViewById (R.id.viewer3d_cutplane); 
		
		if( mgr.getModelBase() instanceof HyperModel ){	
			
		// Only hyper models get the 2D switch; for other models the icon is set to GONE below.
		mOpen2DIcon.setOnClickListener (
				new OnClickListener () {
					
					@Override
					public void onClick (View arg0) {
						// Disabled against repeated taps; the finishTransition runnable in
						// contentsWereReplaced enables it again.
						mOpen2DIcon.setEnabled(false); // re-enabled when 3D to 2D animation finished
						
						removeBimElementPopup(); // hide main blue button before animation
						// Close Bookmark Card View
						if (mActivity.isBookmarkCardViewVisible()) {
							mActivity.hideBookmarkCardView(true, null);
						}
						// While the camera is animating, the tap is dropped and the icon
						// re-enabled at once.
						if (isInAnimation())
							mOpen2DIcon.setEnabled(true);
						else if (mES2Surface != null)
							mES2Surface.queueEvent (new Runnable(){
								public void run(){
									go2d(null, null);
								}
							});
					}
					
				});

		}

		// Cut-plane mode starts on the GL thread and is ignored while the camera animates; the
		// plane navigation button is hidden first.
		mCutPlaneIcon.setOnClickListener (
			new OnClickListener () {				
				@Override
				public void onClick (View arg0) {
			    	if( mES2Surface == null ) return;
			    	
			    	mES2Surface.queueEvent (new Runnable(){
							@Override
							public void run () {
								removeBimElementPopup();	// hide main blue button before animation
								if (!isInAnimation()) {
									mActivity.getNavigation().hidePlaneButton();	// hide plane navigation button while cut plane mode
									BIMxEngine.setCutPlane();
								}
							}
						});
				}				
			}
		);
		
		// Icons stay hidden until onModelLoaded enables them.
		enableIcons(false);
	
		if(!(mgr.getModelBase() instanceof HyperModel)){
			mOpen2DIcon.setVisibility(View.GONE);			
		}
		
		// Check left handed
		updateIconPos();
	}
	
	/**
	 * Records the current 3D document in history and leaves measure mode first. The 2D target
	 * comes from the history item if given, else the visible ghost's user data, else the 2D item
	 * most relevant to the current 3D address. When no target is found nothing opens, though the
	 * history entry has already been added.
	 */
	public void go2d(HistoryItem2D historyItem, Runnable onCompletion) {
		mActivity.addCurrentDocumentToHistory();
		
		if (isInMeasureMode())
			toggleMeasureMode3D();
		
		Address2D publisherItem;
		if (historyItem != null) {
			publisherItem = historyItem.getPublisherItem();
		} else if (BIMxEngine.IsGhostVisible()) {
			publisherItem = BIMxEngine.GetGhostUserData();
		} else {
			DocumentNavigation nav = mActivity.getNavigation();
			Address3D currentPublisherItem3D = nav.getCurrentPublisherItem3D();
			publisherItem = nav.FindMostRelevant2D(currentPublisherItem3D, BIMxEngine.IsPlaneVisible());
		}
		
		if (publisherItem != null) {
			Viewer2D viewer2D = mActivity.getViewer2D();
			// A target picked from history keeps its stored view, so fitting to screen happens
			// only for freshly chosen targets.
			if (viewer2D != null && historyItem == null) { // Not fit to screen when it's from history open
				viewer2D.fitToScreen(publisherItem.GetPublisherItem2D());
			}
				
			HistoryItem2D historyItem2D;
			if (historyItem != null) {
				// Animation is set on the result of createCopy, not on the passed history item; a
				// new item starts with a null zoom rect.
				historyItem2D = historyItem.createCopy();
			} else {
				historyItem2D = new HistoryItem2D(publisherItem);
				historyItem2D.setZoomrect(null);
			}
			historyItem2D.setPlayAnimation(true);

			ViewerActivity activity = (ViewerActivity)getContext();
			
			// The wrapper clears the activity callback after running it, so onCompletion fires
			// once; passing null clears any earlier callback.
			if (onCompletion == null) {
				activity.setOnAnimationFinished(null);
			} else {
				activity.setOnAnimationFinished(new Runnable() {
					@Override
					public void run() {
						onCompletion.run();
						
						activity.setOnAnimationFinished(null);
					}
				});
			}
		    
			mActivity.getNavigation().openHistoryItemWithOptions(historyItem2D, null, true, false, null, null, null);
		}
	}

	/**
	 * Adds the current document to history, then opens the address as an animated 3D history item.
	 */
	public void goToElementIn3d(Address3D address){
		final ViewerActivity activity = (ViewerActivity) getContext();
		activity.addCurrentDocumentToHistory();
		final HistoryItem3D historyItem3D = new HistoryItem3D(address);
		historyItem3D.setPlayAnimation(true);
		activity.getNavigation().openHistoryItem(historyItem3D, null, false);
	}
	
	/**
	 * Only the left-handed setting moves the icon container to the bottom-right; otherwise the
	 * layout from XML stays.
	 */
	private void updateIconPos() {
	    if (SettingsHelper.isJoystickLeftHanded (getContext())) {
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
	            LayoutParams.WRAP_CONTENT,
	            (int)getResources ().getDimension (R.dimen.viewer3d_icon_layout_height)
	        );
	        layoutParams.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
	        layoutParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
	        layoutParams.bottomMargin = (int)getResources().getDimension (R.dimen.viewer_activity_icon_margin);
	        layoutParams.rightMargin = (int)getResources().getDimension (R.dimen.viewer_activity_icon_margin);
	        mIconContainer.setLayoutParams (layoutParams);
	    }
	}
	
	/**
	 * Uses the shared overlay's visibility as the flag for any open popup.
	 */
	public boolean isPopupVisible() {
	    return findViewById (R.id.viewer3d_minipopup_overlay_view).getVisibility() != View.GONE;
	}
	
	/**
	 * Returns false without touching anything when no popup is open; otherwise it runs every
	 * removal, since the open popup's kind is not tracked.
	 */
	public boolean closePopups () {
	    if (!isPopupVisible()) {
            return false;
	    }
        removeSelectedBimElementPopup();
        removeBimElementPopup();
        removeGhostPopup();
        removePlanePopup();
        return true;
    }
    
	public void removeGhostPopup() {
		findViewById(R.id.viewer3d_minipopup_overlay_view).setVisibility(View.GONE);
		if(mMarkerTooltip != null)
			mMarkerTooltip.remove();
	}

	public void removePlanePopup() {
		findViewById(R.id.viewer3d_minipopup_overlay_view).setVisibility(View.GONE);
		if(mMarkerTooltip != null)
			mMarkerTooltip.remove();
	}
	
	/**
	 * Reads the activity's marker flag, shows or hides the overlay on the calling thread, and
	 * passes the flag to the surface on the GL thread; it does nothing for non-hyper models.
	 */
	public void setMarkersEnabled() {
		ModelManager m = ModelManager.Get();
		if( m.getModelBase() instanceof HyperModel ){
			ViewerActivity ca = (ViewerActivity) getContext();
			mMarkersEnabled = ca.isMarkersEnabled();
			if( mMarker3DOverlay != null ) {
				mMarker3DOverlay.setVisibility(mMarkersEnabled ? View.VISIBLE :View.GONE);
			}
			queueEvent(new Runnable() {
				@Override
				public void run() {
					if (mES2Surface != null)
						mES2Surface.setDisplayMarkers(mMarkersEnabled);
				}
			});
		}
	}

	/**
	 * Copies the zone setting into the engine settings and, when labels exist, into zone label
	 * visibility.
	 */
	public void setZonesEnabled() {
		boolean zonesEnabledInSettings = SettingsHelper.isZoneEnabled(getContext());
		Settings.setZonesEnabled(zonesEnabledInSettings);
		
		if (mLabel3DManagerView != null) {
			mLabel3DManagerView.updateZoneLabelsVisibility(zonesEnabledInSettings);
		}
	}
	
	private boolean areIconsEnabled() {
		return mIconContainer.getVisibility() == View.VISIBLE;
	}
	
	private void enableIcons(boolean enable) {
		if (enable == true)
			mIconContainer.setVisibility(View.VISIBLE);
		else
			mIconContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Returns early without a path key. With a document open, the file name in the path is parsed
	 * as a GUID to set the current 3D address and title. If the same path is already the selected
	 * model, only onModelLoaded is reported. A missing or unreadable file shows a toast and
	 * finishes the activity; otherwise loading starts on the GL thread.
	 */
	public void setArguments( Bundle args){
		if(args == null || !args.containsKey(MODEL_PATH_KEY))
			return;
		
		String modelPath = args.getString(MODEL_PATH_KEY);
		File modelFile = null;
		
		if(!TextUtils.isEmpty(modelPath))
			modelFile = new File(modelPath);
		
		ModelManager modelManager = ModelManager.Get();
		if( modelManager.IsDocumentOpened() == true && !TextUtils.isEmpty(modelPath) ) {
	    	// The last path component without its extension is parsed as the GUID of the index
	    	// node.
	    	final String filename = BXHelper.GetOnlyFileName(BXHelper.GetPathLastComponent(modelPath));
	    	BXGuid theGUID = BXGuid.fromString(filename);
	    	IndexNode node = modelManager.GetCurrentDocument().GetIndex().GetTree().FindNode(theGUID);
	    	((ViewerActivity)getContext()).getNavigation().setCurrentAddress3D(node);
	    	((ViewerActivity)getContext()).setModelViewerActionBarActivityTitle(node.GetCaption());
		} else if (args.containsKey(BIMxFile.Metadata.ProjectName.name())) {
			((ViewerActivity)getContext()).setModelViewerActionBarActivityTitle(args.getString(BIMxFile.Metadata.ProjectName.name()));
		}
		
		DocumentNavigation navigation = mActivity.getNavigation();
		// Reopening the model that is already selected skips the reload and just reports it as
		// loaded.
		if (navigation != null) {
			String selectedModelPath = navigation.getSelectedModelPath();
			if (selectedModelPath != null && selectedModelPath.equals(modelPath)) {
				mActivity.onModelLoaded();
				return;
			}
		}
		
		if(modelFile != null){
			if(!modelFile.exists() || !modelFile.canRead()){
				Toast.makeText(mActivity.getApplicationContext(), String.format(mActivity.getString(R.string.viewer_missing_model),  modelFile.getAbsolutePath()), Toast.LENGTH_SHORT).show();
				mActivity.finish();
			}else{
				if(mES2Surface != null)
					mES2Surface.setViewerActivity(mActivity);
				initProgressBar();
				
				mLoading = true;				
				// The load task runs on the GL thread, and its completion posts
				// activity.onModelLoaded back to the UI thread.
				loadModelOnGLThread(new Load3DModelTask(modelFile.getAbsolutePath(), new Runnable() {
					@Override
					public void run() {
						Viewer3D.this.post(new Runnable() {
							@Override
							public void run() {
								mActivity.onModelLoaded();
							}
						});
					}
				}));
			}
		}
	}
	
	/**
	 * Can be called from the GL thread (replaceContents does so), so engine values are read before
	 * switching to the UI thread, and the UI work runs later in runOnUiThread. The settings object
	 * is published to mModelDependentSettings only on the UI thread.
	 */
	public void onModelLoaded(){
		final Settings.ModelDependentSettings modelDependentSettings = new Settings.ModelDependentSettings(
				mES2Surface, 
				Settings.isRealisticRender(), 
				Settings.getShadingMode(true) == 5);
		
		final boolean justLoadedEduModel = BIMxEngine.isEdu();
		
		mLoading = false;		
		final int galleryItems = Gallery.getItemsNumber();
		final boolean restricted = mRestricted;
		Gallery.setRestricted(restricted);
		
		SettingsHelper.setShading(mActivity, Settings.getShadingMode(false));			
		// Projection is stored as 1 for orthographic and 0 for perspective; the same encoding is
		// read elsewhere to hide the joystick.
		SettingsHelper.setProjection(mActivity, Settings.isInOrthoMode() ? 1 : 0);
		SettingsHelper.setCameraViewCone(mActivity, (int)Settings.getDefaultCameraViewCone());
		
		mActivity.runOnUiThread( new Runnable(){

			@Override
			public void run() {
				ModelManager modelManager = ModelManager.Get();

				enableIcons(true);
				if( modelManager.getModelBase() instanceof HyperModel ){
					HyperDocument document = modelManager.GetCurrentDocument();
					boolean has3DItems = false;
			        if( document != null ) {
			        	ArrayList<Address3D> items = document.Get3DPublisherItems();
			        	has3DItems = items != null && items.size() > 0;
			        }
					// The 2D viewer offers "go 3D" only when the document has at least one 3D
					// publisher item.
					mActivity.getViewer2D().setGo3DEnabled(has3DItems);
				}
				
				mModelDependentSettings = modelDependentSettings;
				
				reloadPreferences();
				
				// A gallery controller is created only when the model has gallery items; otherwise
				// it stays null.
				if (galleryItems > 0) {
					mGalleryController = new GalleryController (mActivity, mES2Surface);
					mGalleryController.setupUserInterface(restricted, galleryItems);
				}

				// The joystick shows only in perspective and when there is no restricted gallery.
				if (SettingsHelper.getProjection(mActivity) != 1
				&&	(mGalleryController == null  ||  mGalleryController != null && !mGalleryController.isRestricted()))
					mJoystick.setVisibility( View.VISIBLE );
				
				mTouchInterceptor.setVisibility( View.VISIBLE );

				showProgressBar(false);
				
				mViewerFileInfo.setVisibility( View.GONE );
				mFpsCounter.setVisibility( View.GONE );

			    setupHomeButton();
			    setupFitInWindowButton ();

				mActivity.setMenuButtonEnabled(true);
				// invalidateOptionsMenu exists from Honeycomb on, hence the version check.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					mActivity.invalidateOptionsMenu();
				}
				
				if (justLoadedEduModel)
					mEDULabel.setVisibility(View.VISIBLE);
					
				mModelIsLoaded = true;
				
				// A model loaded while presentation mode is active hides the normal controls
				// again.
				if (mActivity.isInPresentationMode())
					onModelLoadedInPresentationMode();
			}
	    });	
	}

	/**
	 * Settings are applied on the GL thread, then onUnitChanged runs on the UI thread to refresh
	 * measure labels. An orthographic projection also ends measure mode, through the activity's
	 * Viewer3D.
	 */
	public void reloadPreferences(){
		if( mES2Surface == null ) return;
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				new Settings.SettingsUpdate(mES2Surface.getContext()).run();
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onUnitChanged();
					}
				});
			}
		});
		
		if (SettingsHelper.getProjection(mActivity) == 1) {
			// If we are in 3D measure mode, we have to switch out of it.
			Viewer3D viewer3D = mActivity.getViewer3D();
			if (viewer3D.isInMeasureMode()) {
				viewer3D.toggleMeasureMode3D();
			}
		}
	}
	
	public ES2ViewerSurface getES2Surface(){
		return mES2Surface;
	}
	
	/**
	 * Reverses onModelLoaded's UI state on the UI thread and drops the model-dependent settings.
	 */
	public void onModelDestroyed() {
		mActivity.runOnUiThread( new Runnable(){
			@Override
			public void run() {
				enableIcons(false);
				mModelDependentSettings = null;

				mJoystick.setVisibility( View.GONE );
				mTouchInterceptor.setVisibility( View.GONE );

				showProgressBar(false);

				mViewerFileInfo.setVisibility( View.GONE );
				mFpsCounter.setVisibility( View.GONE );
				mActivity.setMenuButtonEnabled( false );
			}
		});
	}
	
	/**
	 * Any joystick move counts as navigation, closing the bookmark card and measure popup. Both
	 * axes are negated before they reach the engine.
	 */
	@Override
	public void onJoystickEvent(final float moveX, final float moveY) {
	    if( mES2Surface == null ) return;
	    onNavigation ();
	    mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				setDebugScrollViewValidity(false);
				EventHandlers.handleJoystick (-moveX, -moveY);
			}
		});
	}

	/**
	 * The gallery is paused before the surface check, so it pauses even without a surface.
	 */
	@Override
	public void onJoystickTouch() {
	    if( mGalleryController != null ) mGalleryController.pause();
		if( mES2Surface == null ) return;
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				setDebugScrollViewValidity(false);
				EventHandlers.handleJoystickBegin ();
				removeBimElementPopup();
				
				// Cardboard move HUD if clicked
				if(VRHUD.SHOW_VRHUD_IN_NORMAL_3D){
					VRHUD.onVRTriggerClicked();
				}
			}
		});
	}

	/**
	 * The end event always carries a zero offset.
	 */
	@Override
	public void onJoystickUp() {
		if( mES2Surface == null ) return;
	    mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				setDebugScrollViewValidity(true);
				EventHandlers.handleJoystickEnd (0.0f, 0.0f);
			}
		});
	}
    
	/**
	 * Gallery playback is stopped first so it does not fight the camera fit.
	 */
	public void fitToScreen(){
		if( mES2Surface == null ) return;
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				Gallery.stop();
				Camera.fitToScreen();
			}
		});
	}
	
	/**
	 * After the home view, the joystick is hidden in orthographic mode, since joystick movement is
	 * tied to perspective elsewhere in this class.
	 */
	public void homeView(){
		if( mES2Surface == null ) return;
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				Gallery.stop();
				Camera.homeView(false);
				final boolean ortho = Camera.isInOrthoMode();
				mActivity.runOnUiThread( new Runnable(){
					@Override
					public void run() {
					    if( ortho ) {
							mJoystick.setVisibility( View.INVISIBLE );
					    }
					    else {
							mJoystick.setVisibility( View.VISIBLE );
					    }
					}
			    });				
			}
		});		
	}
	
	private void setupHomeButton() {
	}

	private void setupFitInWindowButton() {
	}
	
	/**
	 * Dismisses the bookmark card's tap state and the measure popup whenever the user navigates.
	 */
	private void onNavigation() {
		if (mActivity.isBookmarkCardViewVisible()) {
			BookmarkCardView bookmarkCardView = mActivity.getBookmarkCardView();
			if(bookmarkCardView != null)
				bookmarkCardView.onModelTapped();
		}
		if (mActivity.isMeasurePopupOn()) {
			mActivity.removeMeasurePopup();
		}
    }

	private void onViewChangedByUser() {
		mActivity.onViewChangedByUser();
	}
	
	
	/**
	 * In measure mode a pan that starts on an existing measure point is not forwarded, so the
	 * camera stays put. Unlike the other gesture starts, this one does not call onNavigation.
	 */
	@Override
	public void onPanBegin(final float locx, final float locy) {
		if (!mActivity.userIntentsToChangeView()){
			return;
		}
		
		// Send touch event to measure system first.
		if (mIsInMeasureMode && mMeasureController != null) {
			if (mMeasureController.lookUpPointAt(locx, locy) != null) { 
				return;
			}
		}
		
		if( mES2Surface == null ) return;
		if( mGalleryController != null ) mGalleryController.pause();
		
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				setDebugScrollViewValidity(false);
				EventHandlers.handlePanBegin(locx, locy);
				updateLabelsInUIThread();
			}
		});		
	}
	
	/**
	 * Velocities are replaced by zeros before they reach the engine; the same happens in onPanEnd
	 * and in the two-finger pan handlers.
	 */
	@Override
	public void onPan(final float locx, final float locy, final float transx, final float transy, final float velocityX, final float velocityY) {	
		if( mES2Surface == null ) return;		
		if (!mActivity.userIntentsToChangeView()){
			return;
		}
		onNavigation ();
		onViewChangedByUser();
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){		
				setDebugScrollViewValidity(false);
				EventHandlers.handlePan(locx, locy, transx, transy, 0.0f, 0.0f);
				updateLabelsInUIThread();
			}
		});		
	}
	
	/**
	 * The user-intent check is also done here so the engine gets no end event when the view may
	 * not be changed.
	 */
	@Override
	public void onPanEnd(final float locx, final float locy,final float transx, final float transy, final float velocityX, final float velocityY) {
		if( mES2Surface == null ) return;
		
		if (!mActivity.userIntentsToChangeView()){
			return;
		}
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){		
				setDebugScrollViewValidity(true);
				EventHandlers.handlePanEnd(locx, locy, transx, transy, 0.0f, 0.0f);	
				updateLabelsInUIThread();
			}
		});		
	}
	
	/**
	 * A pinch start counts as user navigation and view change, as a pan does.
	 */
	@Override
	public void onPinchBegin(final float locx, final float locy, final boolean withRotation) {
		if( mES2Surface == null ) return;

		if (!mActivity.userIntentsToChangeView()){
			return;
		}
		onNavigation ();
		onViewChangedByUser();
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				setDebugScrollViewValidity(false);
				EventHandlers.handlePinchBegin(locx, locy);
				updateLabelsInUIThread();
			}
		});		
	}
	
	/**
	 * Scale updates go to the engine on the GL thread, and measure overlays are redrawn
	 * afterwards.
	 */
	@Override
	public void onPinch(final float locx, final float locy, final float scale) {
		if( mES2Surface == null ) return;	
		if (!mActivity.userIntentsToChangeView()){
			return;
		}
		
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				setDebugScrollViewValidity(false);
				EventHandlers.handlePinch(locx, locy, scale);
				updateLabelsInUIThread();
			}
		});
	}

	/**
	 * Closes the pinch in the engine and redraws measure labels.
	 */
	@Override
	public void onPinchEnd(final float locx, final float locy, final float scale) {
		if( mES2Surface == null ) return;
		
		if (!mActivity.userIntentsToChangeView()){
			return;
		}
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				setDebugScrollViewValidity(true);
				EventHandlers.handlePinchEnd(locx, locy, scale);
				updateLabelsInUIThread();
			}
		});		
	}
	
	/**
	 * A two-finger pan start counts as navigation and view change.
	 */
	@Override
	public void onPan2Begin(final float locx, final float locy) {
		if( mES2Surface == null ) return;
		if (!mActivity.userIntentsToChangeView()){
			return;
		}
		onNavigation ();
		onViewChangedByUser();
		
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				setDebugScrollViewValidity(false);
				EventHandlers.handlePan2Begin(locx, locy);	
				updateLabelsInUIThread();
			}
		});			
	}
	
	/**
	 * Forwards the translation with zero velocity.
	 */
	@Override
	public void onPan2(final float locx, final float locy, final float transx, final float transy, final float velocityX, final float velocityY) {
		if( mES2Surface == null ) return;
		if (!mActivity.userIntentsToChangeView()){
			return;
		}
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				setDebugScrollViewValidity(false);
				EventHandlers.handlePan2(locx, locy, transx, transy, 0.0f, 0.0f);
				updateLabelsInUIThread();
			}
		});		
	}
	
	/**
	 * Ends the two-finger pan in the engine.
	 */
	@Override
	public void onPan2End(final float locx, final float locy, final float transx, final float transy, final float velocityX, final float velocityY) {
		if( mES2Surface == null ) return;
		if (!mActivity.userIntentsToChangeView()){
			return;
		}
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run(){
				setDebugScrollViewValidity(true);
				EventHandlers.handlePan2End(locx, locy, transx, transy, 0.0f, 0.0f);
				updateLabelsInUIThread();
			}
		});		
	}
	
	/**
	 * Closes the BIM element popup, then lets the marker overlay consume the tap. The intent and
	 * selection flags are read on the UI thread before the GL-thread runnable decides the outcome.
	 */
	@Override
	public void handleClick(final float locx, final float locy) {
		if( mES2Surface == null ) return;
		onNavigation ();
		
		removeBimElementPopup();	// remove main blue button before selection
		
		// Forward the touch event to the Marker3D view, if any button was pressed inside, then return.
		if (mMarker3DOverlay != null && mMarkersEnabled) {
			if (mMarker3DOverlay.handleTouch(locx, locy)) {
				return;
			}
		}
		
		final boolean userIntentsToChangeView = mActivity.userIntentsToChangeView();
		final boolean isObjectSelectionEnabled = mActivity.isObjectSelectionEnabled();
		
		mES2Surface.queueEvent(new Runnable(){
			@Override
			public void run() {
				// If a lost tap was at t=1000 and this one at t=1400, then 400 < 500, so this tap
				// goes to the home view and the timer resets to -1.
				long currTime = System.currentTimeMillis();
				if(currTime - mLastLostClick < 500){
					// Second tap shortly after a lost click goes to the home view.
					if(userIntentsToChangeView)
						homeView();
					mLastLostClick = -1;
					
				}else if (mIsInMeasureMode && mMeasureController != null 
						&& mMeasureController.onScreenTapped(locx, locy)) {
					mLastLostClick = System.currentTimeMillis();
				}else if(mIsInMeasureMode && mMeasureController != null 
						&& mMeasureController.onUpTap()){
					mLastLostClick = System.currentTimeMillis();
				}else if(userIntentsToChangeView && isObjectSelectionEnabled){
					// An engine result of 0 means nothing was hit and starts the double-tap
					// window; 1 reports a user view change on the UI thread; any other value only
					// resets the window.
					int ret = EventHandlers.handleClick (locx, locy);
					if( ret == 0 ){
						mLastLostClick = System.currentTimeMillis();
					}else{
						mLastLostClick = -1;
						if( ret == 1 ){
							mActivity.runOnUiThread( new Runnable(){
								@Override
								public void run() {
									onViewChangedByUser();
								}
							});
						}
					}
				}else{
					mLastLostClick = -1;
				}
			}
		});			
	}
	
	/**
	 * Called when gallery playback starts; it brings the joystick and the stored projection in
	 * line with the camera's orthographic state.
	 */
	@Override
    public void onPlayStarted () {
        if (mActivity != null) {
            mActivity.runOnUiThread (new Runnable () {
                @Override
                public void run() {
                    
                    boolean ortho = Camera.isInOrthoMode ();
                    
                    // Check joystick
                    
                    if (ortho) {
                        mJoystick.setVisibility (View.GONE);
                    } else {
                        mJoystick.setVisibility (View.VISIBLE);
                    }
                    
                    // Check projection
                    
                    SettingsHelper.setProjection (mActivity, ortho ? 1 : 0);
                }
            });
        }
    }
	
    public void setModelDependentSettings(Settings.ModelDependentSettings modelDependentSettings){
		mModelDependentSettings = modelDependentSettings;		
	}
	
	public JoystickWidget getJoystick() {
		return mJoystick;
	}
	
	/**
	 * Reports 0 when there is no surface, for example after onDestroy.
	 */
	public int getSurfaceWidth(){
		return mES2Surface == null ? 0 : mES2Surface.getWidth();
	}

	public int getSurfaceHeight(){
		return mES2Surface == null ? 0 : mES2Surface.getHeight();
	}
	
	/**
	 * Detaches listeners and drops references. After this, the methods guarded by surface null
	 * checks do nothing.
	 */
	public void onDestroy(){
		if(mOrientationListener != null)
			mOrientationListener.disable();
		
		if(mGalleryController != null)
			mGalleryController.setViewerActivity(null);
		
		mMarker3DOverlay = null;
		
		if(mLabel3DManager != null){
			mLabel3DManager.removeEventListener();
			mLabel3DManager = null;
		}
		
		if(mLabel3DManagerView != null){
			mLabel3DManagerView.destroyContent();
			mLabel3DManagerView = null;
		}
		
		BIMxEngine.disableZones();
        mActivity = null;
		mES2Surface = null;
		mGalleryController = null;
	}
	
	public GalleryController getGalleryController(){
		return mGalleryController;
	}
	
	public boolean isModelIsLoaded(){
		return mModelIsLoaded;
	}
	
	/**
	 * Shows the joystick only in perspective and when not restricted. The fixed-size icon
	 * container is anchored to the side opposite the joystick: right for left-handed, left
	 * otherwise.
	 */
	public void refreshJoystickState(){
		Context context = getContext();
		
		if (SettingsHelper.getProjection (context) != 1 && !mRestricted) {
			mJoystick.setVisibility (View.VISIBLE);
			mJoystick.setLeftHanded (SettingsHelper.isJoystickLeftHanded(context));
		}else{
			mJoystick.setVisibility (View.INVISIBLE);
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (
			(int)getResources ().getDimension (R.dimen.viewer3d_icon_layout_width ),
			(int)getResources ().getDimension (R.dimen.viewer3d_icon_layout_height)
		);
		
        if (SettingsHelper.isJoystickLeftHanded(context)) {
            layoutParams.addRule (RelativeLayout.ALIGN_PARENT_RIGHT);
		}else{
            layoutParams.addRule (RelativeLayout.ALIGN_PARENT_LEFT);
		}

		layoutParams.addRule (RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.bottomMargin = (int)getResources ().getDimension (R.dimen.viewer_activity_icon_margin);
        layoutParams.rightMargin = (int)getResources ().getDimension (R.dimen.viewer_activity_icon_margin);
        mIconContainer.setLayoutParams (layoutParams);
	}
	
	
	/**
	 * A restricted gallery reloads its images; any gallery clears its selection.
	 */
	public void refreshGalleryState() {
		if (mGalleryController != null) {
			if(mGalleryController.isRestricted())
				mGalleryController.loadImages();
			mGalleryController.ClearSelection();
		}
	}
	
	public boolean isRestricted(){
		return mRestricted;
	}
	
	public Settings.ModelDependentSettings getModelDependentSettings(){
		return mModelDependentSettings;
	}
	
	/**
	 * Needs a gallery controller, which exists only after a model with gallery items has loaded.
	 */
	public GalleryContainerView getGalleryContainer(){
		return mGalleryController.getGalleryContainer();
	}
	
	/**
	 * Hands the surface and this viewer to the task before queueing it on the GL thread.
	 */
	public void loadModelOnGLThread(Load3DModelTask task){
		if( mES2Surface == null ) return;
		task.setSurface(mES2Surface);
		task.setViewer3D(this);
		mES2Surface.queueEvent(task);
	}
	
	public void queueEvent(Runnable r){
		if( mES2Surface == null ) return;
		mES2Surface.queueEvent(r);
	}
	
	/**
	 * Converts a fraction to percent, for example 0.42 to 42, and posts it to the viewer and, when
	 * one exists, the cardboard activity on their UI threads.
	 */
	public static void updateProgressBar(final float progress)
	{
		if (ViewerActivity.mViewerActivity != null && ViewerActivity.mViewerActivity.getViewer3D() != null)
		{
			ViewerActivity.mViewerActivity.runOnUiThread(new Runnable() 
			{
				public void run()
				{
					if (ViewerActivity.mViewerActivity != null)
						ViewerActivity.mViewerActivity.getViewer3D().invalidateProgressBar ((int)(progress * 100.0f));
				}
			});
		}
		
		if (CardboardViewerActivity.mCardboardViewerActivity != null) {
			CardboardViewerActivity.mCardboardViewerActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
						CardboardViewerActivity.mCardboardViewerActivity.onLoadProgressUpdated((int)(progress*100.0f));
				}
			});
		}
			
	}
	
    /**
     * Updates only while the counter is visible. Values under 100 get a leading zero: 57.8 becomes
     * "057 fps".
     */
    public static void updateFpsView (final float fps) {
        if (ViewerActivity.mViewerActivity != null && ViewerActivity.mViewerActivity.getViewer3D() != null && ViewerActivity.mViewerActivity.getViewer3D ().mFpsCounter != null
                && ViewerActivity.mViewerActivity.getViewer3D ().mFpsCounter.getVisibility() == View.VISIBLE) {
            ViewerActivity.mViewerActivity.runOnUiThread (new Runnable() {
                public void run()
                {
                    ViewerActivity.mViewerActivity.getViewer3D ().mFpsCounter.setText (String.format (fps < 100.0f ? "0%d fps" : "%d fps", (int)fps));
                }
            });
        }
    }
	
	/**
	 * Static entry point that reaches the current activity's viewer to show its info button.
	 */
	public static void showInfoButton() {
		if (ViewerActivity.mViewerActivity != null)
		  ViewerActivity.mViewerActivity.getViewer3D().mBimInfo.showInfoButton();
	}
	
	public static void hideInfoButton() {
	}
	
	public static  void adjustInfoButton( final float xVal, final float yVal ) {
		if (ViewerActivity.mViewerActivity != null)
			ViewerActivity.mViewerActivity.getViewer3D().mBimInfo.adjustInfoButton(xVal, yVal);
	}
	
	/**
	 * Reports false (phone) when there is no activity, viewer or surface to ask.
	 */
	public static boolean isTablet() {
		if (ViewerActivity.mViewerActivity != null) {
			Viewer3D viewer3D = ViewerActivity.mViewerActivity.getViewer3D ();
			if (viewer3D != null) {
				ES2ViewerSurface surface = viewer3D.mES2Surface;

				if (surface != null) {
					Context context = surface.getContext ();
					return UIUtils.isTablet (context);
				}
			}
		}
		
		return false;	// phone
	}
	
	public boolean isInAnimation() {
		return Camera.isAnimating ();
	}
	
	/**
	 * Entering fly mode moves the joystick to its corner; leaving it changes nothing here.
	 */
	public void flyModeChanged(boolean flyMode) {
		if (flyMode)
			hideJoystickAnimated ();
	}
	
	/**
	 * Hides the BIM element button unless a popup is open; the coordinates are ignored when
	 * hiding.
	 */
	public void highlightTimedOut() {
        mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(findViewById(R.id.viewer3d_minipopup_overlay_view).getVisibility() == View.VISIBLE)
					return;
				
                showBimElementButton(false, -1 /* Any value for left here */, -1 /* Any value for top here */);
			}
        });
	}
	
	private void hideJoystickAnimated() {
        mJoystick.moveToCorner();
	}
	
	public boolean isLoading(){
		return mLoading;
	}
	
	/**
	 * Puts the button 50 px right of the point, or left if it would pass the right edge, and 50 px
	 * above, or below if it would sit under the action bar or past the bottom. A 22 dp amount is
	 * then subtracted from both margins. With x=1000 and width 1020, 1050 > 1020 gives offsetX
	 * -50.
	 */
	public void showPlaneButton(boolean show, float x, float y)
	{
		if(show)
		{
			float offsetX = 50.0f;
			if (getWidth() < x + offsetX)
				offsetX = -50.0f;

			// Place the button above the point unless it would go under the action bar or off screen.
			float offsetY = -50.0f;
			if (y + offsetY < getActionBarSize((ViewerActivity) getContext()) || getHeight() < y + offsetY)
				offsetY = 50.0f;
			
			int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mPlaneButton.getLayoutParams();
			layoutParams.leftMargin = (int)x - height + (int)offsetX;
			layoutParams.topMargin = (int)y - height + (int)offsetY;
			mPlaneButton.setLayoutParams(layoutParams);
			mPlaneButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mPlaneButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Uses the same placement rule as showPlaneButton, and also has the activity's viewer collect
	 * element info before showing.
	 */
	public void showBimElementButton(boolean show, float x, float y)
	{
		if (show) {
			float offsetX = 50.0f;

			if (getWidth() < x + offsetX)
				offsetX = -50.0f;

			// Place the button above the point unless it would go under the action bar or off screen.
			float offsetY = -50.0f;
			if (y + offsetY < getActionBarSize((ViewerActivity) getContext()) || getHeight() < y + offsetY)
				offsetY = 50.0f;
			
			int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mBimElementButton.getLayoutParams();
			layoutParams.leftMargin = (int)x - height + (int)offsetX;
			layoutParams.topMargin = (int)y - height + (int)offsetY;
			mBimElementButton.setLayoutParams(layoutParams);

			if (ViewerActivity.mViewerActivity != null) 
				ViewerActivity.mViewerActivity.getViewer3D().mBimInfo.collectInfoData();
			
			mBimElementButton.setVisibility(View.VISIBLE);
		}
		else
			mBimElementButton.setVisibility(View.GONE);
	}
	
	/**
	 * Resolves the theme's action bar height in pixels, giving 0 when the attribute is missing;
	 * the TypedArray is recycled even if reading fails.
	 */
	protected float getActionBarSize(Context context) {
		final int[] ATTRS = new int[] { android.R.attr.actionBarSize };
		int actionBarSize = 0;
		TypedArray values = context.getTheme().obtainStyledAttributes(ATTRS);
		try {
			actionBarSize = values.getDimensionPixelSize(0, 0);
		} finally {
			values.recycle();
		}
		return actionBarSize;
	}	
	
	/**
	 * Posted so the engine can call it from any thread.
	 */
	public void onShowLostLabel(final boolean show) {
		post( new Runnable() {
			@Override
			public void run() {
				if(!show)
					mLostLabel.setVisibility(View.GONE);
				else
					mLostLabel.setVisibility(View.VISIBLE);
			}
		});
	}

	public void setRenderEnabled(boolean theRenderEnable) {
		if (mES2Surface != null) {
			mES2Surface.setRenderEnabled(theRenderEnable);
		}
	}
	
	/**
	 * Removes the marker manager from the calling thread; the GL variant below does it on the GL
	 * thread and can rebuild it.
	 */
	public void clearMarkerManager3D() {
    	ModelManager modelManager = ModelManager.Get();
    	if( modelManager.getModelBase() instanceof HyperModel ){
    		if (mES2Surface != null) {
				mES2Surface.setMarkerManager(null);
			}
    	}
	}
	
	/**
	 * With theFromTree set, a fresh marker manager is installed right after the old one is
	 * removed.
	 */
	public void GLclearMarkerManager3D(final boolean theFromTree) {
    	ModelManager modelManager = ModelManager.Get();
    	if (modelManager.getModelBase() instanceof HyperModel) {
    		if (mES2Surface != null) {
    			queueEvent(new Runnable() {
	    			@Override
	    			public void run() {
	    				mES2Surface.setMarkerManager(null);
	    				if (theFromTree) {
	    					initMarkerManager3D();
	    				}
	    			}
    			});
    		}
    	}
	}
	
	/**
	 * The marker manager is sized from the surface's current width and height, with 44 dp buttons.
	 * setMarkersEnabled then applies the activity's marker flag.
	 */
	public void initMarkerManager3D() {
		ModelManager modelManager = ModelManager.Get();
		if (modelManager.getModelBase() instanceof HyperModel) {
			mMarker3DOverlay = (Marker3DOverlayView)findViewById(R.id.marker3doverlay);
			if (mES2Surface != null) {
				Marker3DManager markerManager = new Marker3DManager(mMarker3DOverlay);
				
				markerManager.setSurfaceSize(mES2Surface.getWidth(), mES2Surface.getHeight());
				int buttonSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
				markerManager.setButtonSize(buttonSize);
				mES2Surface.setMarkerManager(markerManager);
			}
			setMarkersEnabled();
		}
	}
	
	public void clearMarkerOverlay() {
		if (mMarker3DOverlay == null)
			return;
		
		ModelManager modelManager = ModelManager.Get();
		if (modelManager.getModelBase() instanceof HyperModel) {
			mMarker3DOverlay.clearButtonList();
		}
	}

	public void clearZoneOverlay() {
		if (mZone3DOverlay == null)
			return;
		
		ModelManager modelManager = ModelManager.Get();
		if( modelManager.getModelBase() instanceof HyperModel ){
			mZone3DOverlay.clearButtonList();
		}
	}
	
	/**
	 * Pixels are read on the GL thread and turned into a bitmap on the UI thread, so
	 * mScreenShotBitmap is ready only when onCompletion runs. The size is taken from the surface
	 * before queueing.
	 */
	private void createScreenShot(final Runnable onCompletion) {
		mScreenShotBitmap = null;
		final int bitmapWidth = getSurfaceWidth();
		final int bitmapHeight = getSurfaceHeight();
		
		mES2Surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				final int[] pixelDataFinal = BIMxEngine.getScreenshotARGBVerticalFlipped(bitmapWidth, bitmapHeight, false);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mScreenShotBitmap = BitmapHelper.preProcessedRawGLBufferToBitmap(pixelDataFinal, bitmapWidth, bitmapHeight);
						
						if (onCompletion != null) {
							onCompletion.run();
						}
					}
				});
			}
		});
	}
	
	/**
	 * Shows the current frame as an opaque image so it can cover the surface while content is
	 * replaced.
	 */
	public void saveSourceBitmapForCrossfadeAnimation(final Runnable onCompletion) {
		createScreenShot(new Runnable() {
			@Override
			public void run() {
				mCrossFadeBitmapSource = mScreenShotBitmap;
				mScreenShotBitmap = null;
				

				mCrossFadeBitmapSourceView.setVisibility(VISIBLE);
				mCrossFadeBitmapSourceView.setImageBitmap(mCrossFadeBitmapSource);
				mCrossFadeBitmapSourceView.setAlpha(1.0f);
				
				if (onCompletion != null)
					onCompletion.run();
			}
		});
	}
	
	/**
	 * Without a source screenshot, the completion runs at once. Otherwise the calling thread
	 * sleeps in 10 ms steps until the render counter passes its start value plus one; from 10 it
	 * waits until 12. Then it captures the target, stops rendering and fades linearly for one
	 * second.
	 */
	public void startCrossfadeAnimation(final Runnable onCompletion) {
		if (mCrossFadeBitmapSource != null) {
			// Wait until the new content has been rendered.
			int renderCounter = mES2Surface.getRenderCounter();
			while(mES2Surface.getRenderCounter() <= (renderCounter+1)) {
				Thread.yield();
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			createScreenShot(new Runnable() {
				@Override
				public void run() {
					mCrossFadeBitmapTarget = mScreenShotBitmap;
					mScreenShotBitmap = null;
					
					setRenderEnabled(false);
					
					mCrossFadeBitmapTargetView.setVisibility(VISIBLE);
					mCrossFadeBitmapTargetView.setImageBitmap(mCrossFadeBitmapTarget);
					mCrossFadeBitmapTargetView.setAlpha(0.0f);
					
					ValueAnimator colorAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
			        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	
			            @Override
			            public void onAnimationUpdate(ValueAnimator animator) {
			                float value = (Float) animator.getAnimatedValue();
			                mCrossFadeBitmapSourceView.setAlpha(1.0f - value);
			                mCrossFadeBitmapTargetView.setAlpha(value);
			            }
	
			        });
			        // Both end and cancel restore the views and rendering before onCompletion, so
			        // the transition finishes either way.
			        colorAnimation.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationCancel(Animator animation) {
							super.onAnimationCancel(animation);
							onCrossfadeAnimationFinished();
							if (onCompletion != null) {
								onCompletion.run();
							}
						}
	
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
							onCrossfadeAnimationFinished();
							if (onCompletion != null) {
								onCompletion.run();
							}
						}
					});
			        colorAnimation.setDuration(MODEL_CROSSFADE_ANIMATION_LENGTH_MS);
			        colorAnimation.setInterpolator(new LinearInterpolator());
			        colorAnimation.start();
				}
			});
		} else {
			if (onCompletion != null) {
				onCompletion.run();
			}
		}
	}

	/**
	 * Hides and clears both images, drops the bitmaps, and makes sure the surface is visible and
	 * rendering again.
	 */
	private void onCrossfadeAnimationFinished() {
		mCrossFadeBitmapSourceView.setVisibility(GONE);
		mCrossFadeBitmapSourceView.setImageBitmap(null);
		
		mCrossFadeBitmapTargetView.setVisibility(GONE);
		mCrossFadeBitmapTargetView.setImageBitmap(null);
		
		mCrossFadeBitmapSource = null;
		mCrossFadeBitmapTarget = null;
		mES2Surface.setVisibility(VISIBLE);

		setRenderEnabled(true);
	}
	
	
	/**
	 * Compares the bare model GUIDs (text before '?') of the current and target items. It returns
	 * false when no model is loaded or there is no current address; a target without a publisher
	 * item compares as the empty string.
	 */
	public boolean isInSameModel(HistoryItem3D historyItem3D){
	    boolean inSameModel = false;
		
	    if (isModelIsLoaded()) {
			DocumentNavigation nav = mActivity != null ? mActivity.getNavigation() : null;
			Address3D currentModelAddr3d = nav != null ? nav.getCurrentPublisherItem3D() : null;
			
			if (currentModelAddr3d != null) {
			    String targetModelGuid = historyItem3D.getPublisherItem() == null ? "" : historyItem3D.getPublisherItem().GuidString();
			    if (targetModelGuid.contains("?"))
				targetModelGuid = targetModelGuid.substring(0, targetModelGuid.indexOf("?"));
			    String currentModelGuid = currentModelAddr3d.GuidString();
			    if (currentModelGuid.contains("?"))
				currentModelGuid = currentModelGuid.substring(0, currentModelGuid.indexOf("?"));
			    
			    if (targetModelGuid.equals(currentModelGuid)) { // There is model, same opened
				inSameModel = true;
				Log.d(TAG, "same model");
			    } else { // There is model, different to open
				Log.d(TAG, "different model, change");
			    }
			} else {
			    Log.d(TAG, "no model loaded, load");
			}
	    }
		
		return inSameModel;
	}
	
	/**
	 * Only 3D history items with a publisher item are accepted, so replaceContents can cast
	 * without checking.
	 */
	@Override
	public boolean canOpen(HistoryItem item) {
		
		if (item instanceof HistoryItem3D) {
			HistoryItem3D historyItem3D = (HistoryItem3D)item;
			if (historyItem3D.getPublisherItem() != null) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public int transitionStyle(HistoryItem item) {
		return 0;
	}
	
	/**
	 * An animated 2D target gets an item that clears markers and starts the 3D-to-2D animation
	 * when a ghost exists, otherwise it completes at once. All other targets get an item that
	 * decides on a crossfade. Both set automatic notification off, so their runnables call
	 * transitionCompleted themselves.
	 */
	@Override
	public TransitionItem contentsWillBeReplaced(final HistoryItem withItem, final TransitionController controller, final boolean animatedTransition) {
		
		if (withItem instanceof HistoryItem2D) {
			final HistoryItem2D historyItem2D = (HistoryItem2D)withItem;
			if (historyItem2D.getPlayAnimation()) {
	            TransitionItem restoreTransitionItem = new TransitionItem ("Viewer3D::contentsWillBeReplaced(animated)", new Runnable () {
	
	                @Override
	                public void run () {
		                clearMarkerManager3D();
	
                        final TransitionCommon trc = new TransitionCommon ();
	                    if (trc.hasGhostFor3dTo2dAnimation(historyItem2D.getPublisherItem())) {
	                        trc.setup3dTo2dAnimation(historyItem2D.getPublisherItem());
	                    } else {
	                        controller.transitionCompleted (null);
	                    }
	                }
	                
	            }, controller);
	            
	            restoreTransitionItem.setThread (2);
	            restoreTransitionItem.setNotifyControllerAutomatically (false);
	            return restoreTransitionItem;
			}
		}
		
        TransitionItem restoreTransitionItem = new TransitionItem ("Viewer3D::contentsWillBeReplaced(noanim)", new Runnable () {

                @Override
                public void run () {

					mCrossFadeBitmapSource = mCrossFadeBitmapTarget = null;

                	mPlayCrossfadeAnimation = false;
                	
					boolean in3dwithSameModel = false;
					// An animated switch to a different 3D model always crossfades; for the same
					// model the engine decides below, and non-animated or non-3D targets never
					// crossfade.
					if (animatedTransition && isModelIsLoaded() && withItem instanceof HistoryItem3D ) {
						if(isInSameModel((HistoryItem3D)withItem))
							in3dwithSameModel = true;
						else 
							mPlayCrossfadeAnimation = true;
					}

					// Stops rendering, then signals completion; with a crossfade this runs only
					// after the source screenshot covers the surface.
					final Runnable onTransitionEndAction = new Runnable() {
						public void run() {
							setRenderEnabled(false);
							controller.transitionCompleted (null);
						}
					};
				
					if (!in3dwithSameModel) {
						if (!mPlayCrossfadeAnimation) {
							onTransitionEndAction.run();
						} else {
							Log.d(TAG, "Transitioning with crossfade animation...");
							saveSourceBitmapForCrossfadeAnimation(onTransitionEndAction);
						}
					} else {
						final HistoryItem3D historyItem3D = (HistoryItem3D)withItem;
						mES2Surface.queueEvent(new Runnable() {
							@Override
							public void run() {
								// Any transition method other than FlyIn3D crossfades; this is
								// read on the GL thread and applied on the UI thread.
								final boolean useCrossfade = TransitionCommon.getTransitionMethodForItem(historyItem3D) != TransitionCommon.TransitionMethod.FlyIn3D;
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mPlayCrossfadeAnimation = useCrossfade;
										if (!mPlayCrossfadeAnimation) {
											onTransitionEndAction.run();
										} else {
											Log.d(TAG, "Transitioning with crossfade animation...");
											saveSourceBitmapForCrossfadeAnimation(onTransitionEndAction);
										}
									}
								});	
							}
						});	
					}
                }
                
            }, controller);
            restoreTransitionItem.setThread (1);
            restoreTransitionItem.setNotifyControllerAutomatically (false);
            return restoreTransitionItem;
	}
	
	public void updateDebugScrollView (PointF theOffset) {
	}
	
	private void setDebugScrollViewValidity(final boolean theValidity) {
	}
	
	/**
	 * The engine calls this after zone labels change (this viewer is passed to
	 * enableZonesWithCallback); it always returns null.
	 */
	public Object zoneLabelChangedCallback() {
		updateLabels();
		return null;
	}
	
	/**
	 * Refreshes zone label content and applies the zone setting to their visibility; each part
	 * runs only when its label object exists.
	 */
	public void updateLabels() {
		if (mLabel3DManager != null) {
			mLabel3DManager.updateZoneLabels();
		}
		if (mLabel3DManagerView != null) {
			boolean zonesEnabledInSettings = SettingsHelper.isZoneEnabled(getContext());
			mLabel3DManagerView.updateZoneLabelsVisibility(zonesEnabledInSettings);
		}
	}
	
	public Label3DManagerView getLabel3DManagerView() {
		return mLabel3DManagerView;
	}
	
	/**
	 * Runs on the background transition thread. It sets the current publisher item and turns
	 * rendering on, then either loads a different model fully on the GL thread or refreshes the
	 * same model. Each path ends in controller.transitionCompleted.
	 */
	@Override
	public TransitionItem replaceContents(final HistoryItem item, final TransitionController controller) {
		final HistoryItem3D itemToOpen = (HistoryItem3D)item;
		
		final Runnable loadItem = new Runnable() {
			@Override
			public void run() {
				DocumentNavigation nav = mActivity != null ? mActivity.getNavigation() : null;
				// Checked before setCurrentPublisherItem3D, because isInSameModel compares against
				// the current address.
				final boolean inSameModel = isInSameModel(itemToOpen); 
				if(nav != null)
					nav.setCurrentPublisherItem3D(itemToOpen.getPublisherItem());
				
				setRenderEnabled(true);	
				
				if (mES2Surface != null) {
					if (!inSameModel) {
						
						mES2Surface.queueEvent(new Runnable() {
							@Override
							public void run() {

								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										initProgressBar(); // initialize progress bar
									}
								});	
								
								String modelPath = itemToOpen.getPublisherItem().GetPhysicalPath();
								
								TransitionCommon trc = new TransitionCommon();
								trc.load(modelPath, 0, 2, 2);
								
								BIMxEngine.disableUpwardPushOnEnteringFlyMode(false);
								mES2Surface.setLoaded(true);
						        // After loading, the engine gets the surface size, camera
						        // animation is stopped, and a new orbit origin is found only if no
						        // animation is running.
						        BIMxEngine.setScreenSize(mES2Surface.getWidth(), mES2Surface.getHeight());
						        Camera.stopAnimation();
						        BIMxEngine.invalidate();
								
	        			        // If needed, then find a new orbit origin.
	        			        if (!Camera.isAnimating()) {
	        			            Camera.findNewOrbitOrigin ();
	        			        }
	        			        
	        			        mActivity.runOnUiThread(new Runnable() {
	        			        	public void run() {
	        			        		String title = itemToOpen.getPublisherItem().GetName();
	        			        		mActivity.setModelViewerActionBarActivityTitle(title);	        			        		       			        		
	        			        	}
	        			        });
	        			        
	        			        BIMxEngine.setDisplayBIMInfo(true);
	        			        
	        			        BIMxEngine.enableZonesWithCallback(Viewer3D.this);	        			        		        			       
	                            
	        			        // Update the last opened model address.
	        			        Address3D historyItemAddress = itemToOpen.getPublisherItem();
	        			        // Stores the opened address as a string, or null when the item has
	        			        // none.
	        			        ViewerActivity.mLastOpenedModelAddr3dStr = (historyItemAddress != null ? historyItemAddress.getStringValue() : null);
	        			        
	        			        // Set home addr3d guid.
	        			        DocumentNavigation nav = mActivity.getNavigation();
	        			        // The view matrix is updated first, so the home address is
	        			        // captured from the view right after loading.
	        			        if (nav != null) {
	        			            Camera.updateViewMatrix ();
	        			            Address3D homeAddr3D = nav.createAddress3DForCurrentView();
	        			            if (homeAddr3D != null) {
	        			                ViewerActivity.mHomeAddr3DGuid = homeAddr3D.GuidString();
	        			            }
	        			        }

		        			   // A camera position left by the activity is applied once with zero
		        			   // pitch and roll and the stored yaw, then cleared.
		        			   if(ViewerActivity.mCameraPositionToSet !=null){
		        				   float cameraPitch = 0;
									float cameraYaw = ViewerActivity.mCameraYawToSet;
									float cameraRoll = 0;
									Camera.setCameraPosition(ViewerActivity.mCameraPositionToSet);
									ViewerActivity.mCameraPositionToSet = null;
									Camera.setCameraPitchYawRoll(new float[] { cameraPitch, cameraYaw, cameraRoll });
									ViewerActivity.mCameraYawToSet = 0;
									Camera.updateViewMatrix();
								} 
	        			        if(VRHUD.SHOW_VRHUD_IN_NORMAL_3D)
	        					   VRHUD.init(ViewerActivity.mHomeAddr3DGuid);

	        			        updateLabels();
	        			        // Model-loaded UI setup and markers follow the engine setup, since
	        			        // onModelLoaded reads engine settings.
	        			        onModelLoaded();
	        			        initMarkerManager3D();
								controller.transitionCompleted(null);
							}
						});
					} else {
						mES2Surface.queueEvent(new Runnable() {
		    				@Override
		    				public void run() {
		    					// When a crossfade is planned, the camera is not reset here; the
		    					// engine is only invalidated.
		    					if (!mPlayCrossfadeAnimation) {
		    						
		    						Camera.stopAnimation();
									BIMxEngine.invalidate();
									
		        			        // If needed, then find a new orbit origin.
		        			        if (!Camera.isAnimating()) {
		        			            Camera.findNewOrbitOrigin ();
		        			        }
		        			        
		        			        mActivity.runOnUiThread(new Runnable() {
		        			        	public void run() {
		        			        		String title = itemToOpen.getPublisherItem().GetName();
		        			        		mActivity.setModelViewerActionBarActivityTitle(title);
		        			        	}
		        			        });
		    					} else {
		    						BIMxEngine.invalidate();
		    					}
		    					if( ! mActivity.isIn3DMode() )
									initMarkerManager3D();
								controller.transitionCompleted(null);
		    				}
		        		});	
					}
				}
			}
		};
		
		
		
		TransitionItem restoreTransitionItem = new TransitionItem("Viewer3D::replaceContents", loadItem, controller);
		restoreTransitionItem.setThread(TransitionItem.THREAD_BG);
		restoreTransitionItem.setNotifyControllerAutomatically(false);
		
		return restoreTransitionItem;
	}

	/**
	 * Turns rendering on and shows the view on the UI thread; this item notifies the controller
	 * automatically.
	 */
	@Override
	public TransitionItem willAppear(final TransitionController controller, final boolean animatedTransition, final boolean forward) {
		TransitionItem restoreTransitionItem = new TransitionItem("Viewer3D::willAppear", new Runnable() {
			@Override
			public void run() {
				setRenderEnabled(true);	
				setVisibility(VISIBLE);
			}
		}, controller);
		restoreTransitionItem.setThread(TransitionItem.THREAD_UI);
		
		return restoreTransitionItem;
	}

	public void setInAnimation(boolean inAnimation) {
	}
	
	/**
	 * Runs the caller's init hook, points the camera at a 3D item, then runs the setup hook. On
	 * the UI thread it crossfades if planned, then re-enables the 2D icon and applies zones on the
	 * GL thread. It finally runs the finish hook and bookmark signal and completes on the UI
	 * thread.
	 */
	@Override
	public TransitionItem contentsWereReplaced(final HistoryItem withItem, final TransitionController controller, final boolean signalTransitionEnd, final Runnable onViewInit, final Runnable onAfterViewSetupCompleted, final Runnable onAfterTransitionFinished, final boolean stateWasRestored) {
	    final ViewerActivity activity = (ViewerActivity)getContext ();
	    Runnable viewUpdateRunnable = new Runnable () {
            @Override
            public void run () {
                if (onViewInit != null)
                    onViewInit.run ();
                
                withItem.isZonesEnabled();
                
                if (withItem instanceof HistoryItem3D) {
                    HistoryItem3D item3D = (HistoryItem3D)withItem;
                    TransitionCommon trc = new TransitionCommon ();
                    trc.setupCameraToItem (item3D);
                }
                
                if (onAfterViewSetupCompleted != null)
                    onAfterViewSetupCompleted.run ();
                
                activity.runOnUiThread (new Runnable () {
                    @Override
                    public void run () {
                        
                        // Three thread hops in order: the UI re-enables the icon, the GL thread
                        // applies zones, and the UI runs the callbacks and completes the
                        // transition.
                        final Runnable finishTransition = new Runnable () {
                            public void run () {
                                mOpen2DIcon.setEnabled (true);
                                
                                mES2Surface.queueEvent (new Runnable () {
                                    @Override
                                    public void run () {
                                        setZonesEnabled();
                                    
                                        activity.runOnUiThread (new Runnable () {
                                            @Override
                                            public void run () {
                                                if (onAfterTransitionFinished != null)
                                                    onAfterTransitionFinished.run ();
                                                if (signalTransitionEnd)
                                                    mActivity.onTransitionToNewBookmarkItemCompleted();
                                                controller.transitionCompleted (null);
                                            }
                                        });
                                    }
                                });
                            }
                        };
                        
                        if (!mPlayCrossfadeAnimation) {
                            finishTransition.run();
                        } else {
                            startCrossfadeAnimation(finishTransition);
                        }
                    }
                });
            }
        };
        
        TransitionItem restoreTransitionItem = new TransitionItem ("Viewer3D::contentsWereReplaced", viewUpdateRunnable, activity.getNavigation());
        restoreTransitionItem.setThread (2);
        restoreTransitionItem.setNotifyControllerAutomatically(false);
        
        return restoreTransitionItem;
	}
	
	/**
	 * Stops rendering once the view has left the screen.
	 */
	@Override
	public TransitionItem didDisappear(final TransitionController controller, final boolean animatedTransition) {
		TransitionItem restoreTransitionItem = new TransitionItem("Viewer3D::didDisappear", new Runnable() {
			@Override
			public void run() {
				setRenderEnabled(false);	
			}
		}, controller);
		restoreTransitionItem.setThread(TransitionItem.THREAD_UI);
		
		return restoreTransitionItem;
	}

	public void removeBimElementPopup() {
		removeBimElementPopup(false);
	}
	
	/**
	 * Posts to the UI thread and acts only when the button is visible: it hides the overlay and
	 * tooltip, optionally keeps the button, and cancels the engine highlight.
	 */
	public void removeBimElementPopup(boolean keepBimElementButton) {
		mActivity.runOnUiThread( new Runnable(){
			@Override
			public void run() {
				if (mBimElementButton.getVisibility() == View.VISIBLE) {
					View tooltip = findViewById(R.id.viewer3d_minipopup_overlay_view);
					if(!keepBimElementButton)
						mBimElementButton.setVisibility(View.GONE);
					tooltip.setVisibility(View.GONE);
					if(mMarkerTooltip != null)
						mMarkerTooltip.remove();
				
					BIMxEngine.cancelHighlight();
				}
			}
		});		
	}
	
	/**
	 * Passes the selection count to the label manager when one exists.
	 */
	public void bimElementSelectChanged(int theCount) {
		if (mLabel3DManager != null) {
			mLabel3DManager.updateElementsSelectedLabel(theCount);
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	/**
	 * A zone label broadcasts INFO3D_SELECTED with the model and element GUIDs and the label's
	 * rectangle, but only when legacy or custom info exists. A selection label replaces any open
	 * selection popup with a new one anchored to the tapped label view.
	 */
	@Override
	public void onLabel3DSelect(final Label3DInfo theLabel, final Rect theLabelRect, final View theView) {
		if (mES2Surface == null)
			return;
		
		if (theLabel instanceof Label3DZoneInfo) {
			mES2Surface.queueEvent(new Runnable() {
				@Override
				public void run() {
					Address3D addr3D = mActivity.getNavigation().getCurrentPublisherItem3D(); 
				    if (addr3D != null) {
						String modelGuid = addr3D.GuidString(); 
						if (modelGuid != null) {
							if (modelGuid.contains("?"))
								modelGuid = modelGuid.substring(0, modelGuid.indexOf('?'));
							
							String elementGuid = ((Label3DZoneInfo)theLabel).getGuid();
							boolean hasLegacyInfo = ElemInfoHelper.HasLegacyInfoIn(modelGuid);
							boolean hasCustomInfo = ElemInfoHelper.HasCustomInfoIn(elementGuid, modelGuid);
							
							if (hasLegacyInfo || hasCustomInfo) {
								Intent intent = new Intent ("INFO3D_SELECTED");
								intent.putExtra("MODEL3D_GUID", modelGuid);
								intent.putExtra("ELEMENT_GUID", elementGuid);
								intent.putExtra ("LEFT", Float.valueOf(theLabelRect.left));
								intent.putExtra ("TOP", Float.valueOf(theLabelRect.top));
								intent.putExtra ("WIDTH", Float.valueOf(theLabelRect.width ()));
								intent.putExtra ("HEIGHT", Float.valueOf(theLabelRect.height ()));
								
								intent.putExtra("HEADER_TEXT_TYPE", ElementPropertiesController.HeaderTextType.kElementInfo.name());
								getContext().sendBroadcast (intent);
							}							
						}
					}
					
				}
			});			
		} else if (theLabel instanceof Label3DSelectionInfo) {
			mES2Surface.queueEvent(new Runnable() {
				@Override
				public void run() {
					Viewer3D.this.post(new Runnable() {
						@Override
						public void run() {
							removeSelectedBimElementPopup();
								
							ModelManager modelManager = ModelManager.Get();
							boolean isInCollabModel = false;
							if (modelManager.IsDocumentOpened()){
						        isInCollabModel = TWMailCache.IsJoined(modelManager.GetCurrentHyperModelID());
							}
							
							String modelGuid = mActivity.getNavigation().getCurrentPublisherItem3D().GuidString(); 
							if (modelGuid.contains("?"))
								modelGuid = modelGuid.substring(0, modelGuid.indexOf('?'));
							
							// Stays true only if every selected element has metadata; an empty
							// selection leaves it true, and once false it stays false.
							boolean allSelectedElemHasMetadata = true;
							
							for (String selectedElem : mActivity.getNavigation().getMessageController().getSelectedElements()) {
								if (allSelectedElemHasMetadata && ElemInfoHelper.HasMetadataIn(selectedElem, modelGuid))
									continue;
								
								allSelectedElemHasMetadata = false;
							}

							SelectedBIMElementPopup popup = new SelectedBIMElementPopup(getContext(), isInCollabModel, allSelectedElemHasMetadata);
							popup.setSurface(mES2Surface);
							popup.setViewerActivity(mActivity);
							popup.setViewer3D(Viewer3D.this);
						   
							View overlay = findViewById(R.id.viewer3d_minipopup_overlay_view);
							// This popup uses the activity's tooltip layout, unlike the other
							// popups, which use this view's own.
							ToolTipRelativeLayout tooltipFrameLayout = (ToolTipRelativeLayout)mActivity.findViewById(R.id.viewer_tooltipframelayout);
							mMarkerTooltip = tooltipFrameLayout.showToolTipForView(
									new ToolTip()
									.enableSideArrow(false)
									.withContentView(popup)
									.withColor(Color.WHITE)
									.withShadow(true), theView);
						   
							overlay.setVisibility(VISIBLE);
							overlay.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									removeSelectedBimElementPopup();
								}
							});
						}
					});
				}
			});
		}
	}
	
	@Override
	public View getViewController() {
		return this;
	}
	
	/**
	 * Hides the shared overlay and removes whatever tooltip is stored, whichever popup created it.
	 */
	public void removeSelectedBimElementPopup() {
		findViewById(R.id.viewer3d_minipopup_overlay_view).setVisibility(View.GONE);
		if(mMarkerTooltip != null)
			mMarkerTooltip.remove();
	}

	/**
	 * Passes label updates on to the presentation view while presentation mode is active.
	 */
	@Override
	public void onLabelsUpdated() {
		if (mActivity.isInPresentationMode()) {
			mActivity.getPresentationView().onLabelsUpdated();
		}
	}

	/**
	 * Presentation mode uses a nominal margin m and an outer margin of 2m plus one icon button;
	 * m=16 and button 48 give 80. Otherwise both equal the normal icon margin.
	 */
	public void updateLabelListPosition() {
		if (mLabel3DManagerView != null) {
			int nominalMargin, outerMargin;
			if (mActivity.isInPresentationMode()) {
				nominalMargin = (int)getResources().getDimension(R.dimen.presentation_mode_ui_outer_margin_nominal);
				outerMargin   = (int)getResources().getDimension(R.dimen.presentation_mode_ui_outer_margin_nominal) * 2
                                  + (int)getResources().getDimension(R.dimen.presentation_mode_icon_button_size);
			} else {
				nominalMargin = outerMargin = (int)getResources ().getDimension (R.dimen.viewer_activity_icon_margin);
			}
			
			mLabel3DManagerView.setLeftTopMargin(nominalMargin, outerMargin);
		}
	}

	public void setHighlightedElementGUID(String highlightedElementGUID) {
		mHighlightedElementGUID = highlightedElementGUID;
	}

	public String getHighlightedElementGUID() {
		return mHighlightedElementGUID;
	}

	/**
	 * Logs and returns null when no element is highlighted.
	 */
	public RectF rectOfHighlightedElement() {
		if(null == mHighlightedElementGUID){
    		Log.e(TAG, "rectOfHighlightedElement: mHighlightedElementGUID is null");
    		return null;
    	}
		return rectOfElement(mHighlightedElementGUID);
	}
	
	/**
	 * The engine rectangle has y pointing up, so it is flipped against the surface height and
	 * clipped to the surface. With height 1000, engine top 700 and bottom 200 become screen top
	 * 300 and bottom 800. A null engine rectangle yields the whole surface.
	 */
	public RectF rectOfElement(String theElementGUID) {
    	if(null == theElementGUID){
    		Log.e(TAG, "rectOfElementByModelUid: parameter theElementGUID is null");
    		return null;
    	}
    	
    	int rw = mES2Surface.getWidth();
    	int rh = mES2Surface.getHeight(); 
    	
    	float[] rect = BIMxEngine.rectOfElement(theElementGUID);
    	if (rect == null) {
    		Log.e(TAG, "rectOfElement: failed to get rect in BIMxEngine.rectOfElement()");
    		return new RectF(0.0f, 0.0f, rw, rh);
    	}
    	
    	float eps = 1.0f;
    	
        float l = rect[0] / eps;
        float t = rect[1] / eps;
        float r = rect[2] / eps;
        float b = rect[3] / eps;
        
        float vl = 0.0f;
        float vt = 0.0f;
        float vr = rw;
        float vb = rh;
        
        RectF view = new RectF(vl, vt, vr, vb);
        
        // The engine's y axis points up, so flip it to screen coordinates.
        RectF rr = new RectF(l, vb - t, r, vb - b);
        
        // If the element lies fully off the surface, intersect leaves the rect unchanged.
        rr.intersect(view);
        
    	return rr;
    }
	
	/**
	 * Does nothing without an open document and its hyper model. It builds a link with the model
	 * name, ungrouped element GUIDs and camera data, plus one parameter per non-empty selection
	 * group, and puts it on the clipboard as plain text.
	 */
	public void generateLink(Collection<String> selectedElements) {
		// Get current hypermodel.
		ModelManager modelManager = ModelManager.Get();
	    if (!modelManager.IsDocumentOpened())
	    	return;
	    HyperModel hyperModel = modelManager.FindHyperModel(modelManager.GetCurrentHyperModelID());
	    if (hyperModel == null) {
	    	return;
	    }
	    
	    // Create cameraPosText and cameraViewText from current camera position and view direction.
	    float[] cameraPos = Camera.getCameraPosition();
	    String cameraPosText = "";
	    if (cameraPos.length == 3) {
	    	// Locale.US keeps '.' as the decimal mark; axes are written as x, -z, y, so (1,2,3)
	    	// becomes "1.000000,-3.000000,2.000000".
	    	cameraPosText = String.format(Locale.US, "%f,%f,%f", cameraPos[0], -cameraPos[2], cameraPos[1]);
	    }
	    
	    float[] cameraView = Camera.getCameraView();
	    String cameraViewText = "";
	    if (cameraView.length == 3) {
	    	cameraViewText = String.format(Locale.US, "%f,%f,%f", cameraView[0], -cameraView[2], cameraView[1]);
	    }
	    
	    // Create selectedElementsText from selected elements.
	    ArrayList<String> elementsWithNoGroupText = new ArrayList<String>();
    	for (String elementGUID : selectedElements) {
    		int groupIndex = BIMxEngine.getSelectionGroupIndexOfElement(elementGUID);
    		// Only elements outside every selection group (index -1) go into element_guids, joined
    		// by commas and lower-cased.
    		if (groupIndex == -1) {
    			elementsWithNoGroupText.add(elementGUID);
    		}    		
	    }
    	
    	// Create Uri.
        Uri.Builder elementIn3DlinkBuilder = Uri.parse("bimxapplication://showElementIn3dContext").buildUpon();
        elementIn3DlinkBuilder
        	.appendQueryParameter("hypermodel", hyperModel.GetName())
	        .appendQueryParameter("element_guids", TextUtils.join(",", elementsWithNoGroupText).toLowerCase())
	        .appendQueryParameter("cameraPos", cameraPosText)
	        .appendQueryParameter("viewDirection", cameraViewText);
        
        // Append group info.
        for (int groupIndex = 1; groupIndex <= BIMxEngine.getMaxNumberOfSelectionGroups(); ++groupIndex) {
        	String elementsString = BIMxEngine.getSelectionGroupElemListAsString(groupIndex);
        	if (elementsString.length() > 0) {
        		elementIn3DlinkBuilder.appendQueryParameter("group" + groupIndex, elementsString);
        		String groupName = BIMxEngine.getSelectionGroupName(groupIndex);
        		if (groupName.length() > 0) {
        			elementIn3DlinkBuilder.appendQueryParameter("groupName" + groupIndex, groupName);
        		}
        	}
        }
        
	    Uri uri = elementIn3DlinkBuilder.build();
	    
        ClipboardManager clipboard = (ClipboardManager) BaseApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("BIMxShowElementIn3DContextLink", uri.toString());
        clipboard.setPrimaryClip(clip);
	}
	
	public boolean isInMeasureMode() {
		return mIsInMeasureMode;
	}
	
	
	/**
	 * Ignored while a switch is in flight. Turning off stops measuring on the GL thread, then
	 * tears down labels, pan tool and edge store on the UI thread. Turning on checks the license,
	 * starts measuring on the GL thread, then builds the store, controller and pan tool on the UI
	 * thread and loads edge data if needed.
	 */
	public void toggleMeasureMode3D() {
		
		if (mInitializingMeasure3DSystem || mShuttingDownMeasure3DSystem ) {
			return;
		}
			
		
		final Context context = getContext();
	
		if (mIsInMeasureMode) {
			mShuttingDownMeasure3DSystem = true;

			mES2Surface.queueEvent(new Runnable() {
				@Override
				public void run() {
					mIsInMeasureMode = false;
					mShuttingDownMeasure3DSystem = false;
					MeasureSystem.stopMeasure3D();
					
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							mMeasureController.destroyLabels();
							redrawMeasureBaseView(false);
							
							mMeasurePanTool.setVisible(false);
							((ViewerActivity)context).removeMeasurePopup();

							mMeasureEdgeStore.unload();
							
							mMeasureEdgeStore = null;
							mMeasurePanTool = null;
							mMeasureController = null;
						}
					});
				}
			});
		} else {
			if (!MeasureController.checkLicense((ViewerActivity)context)) {
				return;
			}
			
			mInitializingMeasure3DSystem = true;
			mES2Surface.queueEvent(new Runnable() {
				@Override
				public void run() {
					MeasureSystem.startMeasure3D();
					
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mIsInMeasureMode = true;
							mInitializingMeasure3DSystem = false;
							
							mMeasureEdgeStore = new MeasureEdgeStore(mActivity);
							
							ViewerActivity viewerAct = (ViewerActivity)context;
							
							MeasurePolygon3DWrapper polygonWrapper = new MeasurePolygon3DWrapper(viewerAct);
							mMeasureController = new MeasureController(viewerAct, polygonWrapper, 
									Viewer3D.this, Viewer3D.this);
							
							// Set up pan tool
							ImageView panToolHandle = (ImageView)findViewById(R.id.measure_pan_tool_handle);
							mMeasurePanTool = new MeasurePanTool(Viewer3D.this, panToolHandle, mMeasureController, polygonWrapper.isMagnificationEnabled());
							ImageView measureGlassView = (ImageView)findViewById(R.id.measure_pan_tool_glass);
							mMeasurePanTool.setGlassView(measureGlassView);
							mMeasureController.setMeasurePanTool(mMeasurePanTool);
							
							
							// We need to load edge data if it hasn't been loaded yet.
							if (!mMeasureEdgeStore.isEdgeDataLoaded()) {
								initProgressBar(false);
								
								mMeasureEdgeStore.loadAsync(new MeasureEdgeStoreListener() {									
									@Override
									public void onSuccess() {
										Log.d(TAG, "onSuccess");
										
										showProgressBar(false);
										
										mMeasureController.handleNavigation(1.0f);
										mMeasureController.startMeasure();
									}
									
									@Override
									public void onError() {
										Log.d(TAG, "onError");
										
										showProgressBar(false);
										
										toggleMeasureMode3D();
									}

									@Override
									public void onProgressChange(final float progress) {
										viewerAct.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Progress arrives as a fraction and is floored to
												// whole percent, so 0.999 shows 99.
												invalidateProgressBar((int)Math.floor(progress * 100.0f));
											}
										});
									}
								});
							}
							
							NetLogger.measureUsedIn3d(true);
						}
					});
				}
			});
		}
	}
	
	public MeasureController getMeasureController() {
		return mMeasureController;
	}
	
	
	/**
	 * Relabels every measurement in the new unit, only while measuring.
	 */
	public void onUnitChanged() {
		if (mIsInMeasureMode) {
			mMeasureController.updateEveryLabelText();
		}
	}
	
	public MeasureEdgeFilterDebugView getMeasureEdgeFilterDebugView() {
		return mMeasureEdgeFilterDebugView;
	}
	

	/**
	 * Gesture handlers call this from the GL thread, so the measure overlay redraw is posted to
	 * the UI thread.
	 */
	private void updateLabelsInUIThread() {
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				redrawMeasureBaseView(true);
			}
		});
	}

	
	@Override
	public void onRedrawRequestSequenceStopped() {
		mES2Surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				MeasureSystem.setMeasureRedraw(false);
			}
		});
	}
	
	
	/**
	 * Label frames are recomputed only in measure mode and when asked. The overlay is rendered
	 * over its full size every time, then the engine is flagged to redraw measurements.
	 */
	@Override
	public void redrawMeasureBaseView(boolean theUpdateFrames) {
		
		if(mIsInMeasureMode && theUpdateFrames) {
			mMeasureController.setFrameAndVisibilityOfLabels();
		}
		
		MeasureOverlay mMeasureOverlay = (MeasureOverlay) findViewById(R.id.measure_overlay_3d_view);
		float [] rect = new float [] {0,0, mMeasureOverlay.getWidth() , mMeasureOverlay.getHeight()};
		mMeasureOverlay.render(rect);
		
		mES2Surface.queueEvent(new Runnable() {
			@Override
			public void run() {
				MeasureSystem.setMeasureRedraw(true);
			}
		});
		
	}
	
	/**
	 * In 3D the measure system's model and screen coordinates are the same, so points are copied
	 * unchanged in both directions.
	 */
	@Override
	public PointF modelSpacePointToScreen(PointF modelCoord) {
		return new PointF(modelCoord.x, modelCoord.y);
	}

	
	@Override
	public PointF screenPointToModelSpace(PointF theScreenPoint) {
		return new PointF(theScreenPoint.x, theScreenPoint.y);
	}
	
	/**
	 * The measure view is as tall as the GL surface.
	 */
	@Override
	public int getMeasureViewHeight() {
		return mES2Surface.getHeight();
	}

	public void initProgressBar() {
		initProgressBar(true);
	}
	
	/**
	 * A credit bar is used only when allowed and the hyper model has a non-empty credit picture
	 * path; otherwise a plain progress bar opens.
	 */
	public void initProgressBar(boolean theAllowCreditInfo) {
		if (canShowProgressBar()) {
			ModelManager modelManager = ModelManager.Get();
			
		    boolean isHyperModel = (modelManager.getModelBase() instanceof HyperModel);
		    String creditImagePath = null;
		    String creditURL = null;
		    if( isHyperModel ) {
		    	HyperModel hyperModel = (HyperModel)modelManager.getModelBase();
		    	
	    		creditImagePath = hyperModel.GetArchitectCreditPicturePath();
	    		creditURL = hyperModel.GetArchitectCreditURL();
		    }
		    
			if (theAllowCreditInfo && (creditImagePath !=null) && (creditImagePath.length() > 0)) {
				BaseApplication.ProgressView().initCreditBar(R.string.viewer3d_progress_opening_3d, creditImagePath, creditURL, this);
			} else {
				BaseApplication.ProgressView().initProgressBar(R.string.viewer3d_progress_opening_3d);
			}
		}
	}
	
	/**
	 * While the bar is shown, the action bar cannot be clicked.
	 */
	private void showProgressBar(boolean theShowProgressBar) {
		if (canShowProgressBar()) {
			if (BaseApplication.ProgressView().isProgressCredit())
				BaseApplication.ProgressView().showCreditBar(theShowProgressBar);
			else
				BaseApplication.ProgressView().showProgressBar(theShowProgressBar);

			ViewerActivity.mViewerActivity.getViewerActionBar().setClickable(!theShowProgressBar);
		}
	}
	
	/**
	 * The percent is multiplied by 100 before it is passed on, so 42 becomes 4200.
	 */
	private void invalidateProgressBar(int theProgress) {
		if (canShowProgressBar()) {
			if (BaseApplication.ProgressView().isProgressCredit())
				BaseApplication.ProgressView().invalidateCreditBar(theProgress * 100);
			else
				BaseApplication.ProgressView().invalidateProgressBar(theProgress * 100);
		}
	}

	/**
	 * Always true, so every progress call goes through.
	 */
	private boolean canShowProgressBar() {
		return true;
	}
	
	/**
	 * Stops gallery playback on the GL thread and saves and hides the icons and joystick.
	 */
	public void onBeforePresentationModeOpened() {
		mES2Surface.queueEvent(new Runnable() {
			@Override
    		public void run() {
				Gallery.stop();
			}
		});
		hideNonPresentationModeControls();
	}
	
	public void onAfterPresentationModeOpened() {
		setMarkersEnabled();
		updateLabelListPosition();
	}
	
	/**
	 * Restores the controls saved on entry and reapplies markers and label margins for normal
	 * mode.
	 */
	public void onAfterPresentationModeClosed() {
		mES2Surface.queueEvent(new Runnable() {
			@Override
    		public void run() {
				Gallery.stop();
			}
		});
		showNonPresentationModeControls();
		
		setMarkersEnabled();
		updateLabelListPosition();
	}
	
	private void onModelLoadedInPresentationMode() {
		hideNonPresentationModeControls();
	}
	
	/**
	 * Saves the icon and joystick state before hiding, so the exit path can restore it exactly.
	 */
	private void hideNonPresentationModeControls() {
		mIconsEnabledBeforeEnteringPresentationMode = areIconsEnabled();
		enableIcons(false);
		mJoystickVisibilityBeforeEnteringPresentationMode = mJoystick.getVisibility();
		mJoystick.setVisibility(View.INVISIBLE);
	}

	private void showNonPresentationModeControls() {
		enableIcons(mIconsEnabledBeforeEnteringPresentationMode);
		mJoystick.setVisibility(mJoystickVisibilityBeforeEnteringPresentationMode);
	}

	/**
	 * Joystick visibility saved on entering presentation mode.
	 */
	private int mJoystickVisibilityBeforeEnteringPresentationMode;
	
	private TextView mCutPlaneIconText;

	private View mCutPlaneIcon;
	
}
