package com.bellano.bimx;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.bellano.bimx.dialogs.DocumentAlert;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.gallery.GalleryController;
import com.bellano.bimx.hm.documentnavigation.BookMark;
import com.bellano.bimx.hm.documentnavigation.BookMarkFavoriteView;
import com.bellano.bimx.hm.documentnavigation.BookMarkManagerController;
import com.bellano.bimx.hm.documentnavigation.GSViewPager;
import com.bellano.bimx.hm.documentnavigation.PresentationView;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;
import com.bellano.bimx.hm.hdindexbrowser.ui.HDIndexBrowserView;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.TreeView;
import com.bellano.bimx.hm.modelviewer.ViewerActionBar;
import com.bellano.bimx.hm.teamworkclient.LoginController;
import com.bellano.bimx.hm.teamworkclient.LoginProcess;
import com.bellano.bimx.iab.InAppBillingActivity;
import com.bellano.bimx.preferences.PrintArea;
import com.bellano.bimx.preferences.PrintScale;
import com.bellano.bimx.preferences.SettingsAdvanced;
import com.bellano.bimx.preferences.SettingsFragment;
import com.bellano.bimx.preferences.SettingsListener;
import com.bellano.bimx.preferences.SettingsPrint;
import com.bellano.bimx.printing.PrintCustomContent;
import com.bellano.bimx.utils.AssetCache;
import com.bellano.bimx.utils.CreateShareContentTask;
import com.bellano.bimx.utils.FeedBack;
import com.bellano.bimx.utils.MarketUtils;
import com.bellano.bimx.utils.UIUtils;
import com.bellano.bimx.utils.XLog;
import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;
import java.util.Locale;

public class ViewerActivity extends BaseActivity implements Viewer2D.Viewer2DListener, SettingsListener, MessagingViewPresenter,
      MessageController.MessageControllerListener, LoginAlert.LoginAlertListener, CreateShareContentTask.ShareContentPresenter

{
	// Views
	private TreeView mTreeView;
	private Viewer3D mViewer3D;
	private Viewer2D mViewer2D;

	private ViewerActionBar mViewerActionbar;

	private BookMarkManagerController mBookMarkView;
	private BookMarkManagerController mBookMarkController;
	private BookMarkFavoriteView m3DOptions;

	private RelativeLayout mMarkerTargetView;
	private LinearLayout mMarkerContainer;
	public ToolTipView mMarkerTooltip;

	private View mZonePositionView;

	private View mMarkerPositionView;

	private BroadcastReceiver mCheckUnreadTWMessage;

	private BroadcastReceiver mTWMailRefreshCache;

	// broadcastreceiver

	private BroadcastReceiver mMarkerReceiver;
	private BroadcastReceiver mMarker3DReceiver;
	private BroadcastReceiver mTextLinkReceiver;
	private BroadcastReceiver mLicenseReceiver;
	private BroadcastReceiver mLeaveReceiver;
	private BroadcastReceiver mLoginReceiver;
	private BroadcastReceiver mZoneReceiver;
	private BroadcastReceiver mElemLinkReceiver;
	private BroadcastReceiver mMeasureReceiver;
	private BroadcastReceiver mInfo3DReceiver;
	private BroadcastReceiver mFavRefreshListener;

	private BroadcastReceiver mWebViewReceiver;

	private String mLayoutGuid;

	private ViewGroup root;
	private ToolTipRelativeLayout mTooltipLayout;

	private boolean mClassicPopup;
	private boolean mBimInfoPopupOn;

	private String mOriginalUrl;
	private boolean mSettingAdvancedShow;
	private boolean mSettingsPrintShow;

	private LinearLayout mMessageView;

	private SettingsPrint mPrintSettings;
	private SettingsAdvanced mAdvancedSettings;

	private SettingsFragment mSettingHM;
	private boolean mIsTablet;
	private boolean mConfigChanged;

	/**
	 * This static reference lets code without a context reach the current viewer. It is volatile
	 * so other threads see the instance set in onCreate.
	 */
	public static volatile ViewerActivity mViewerActivity;

	public static boolean mForceShutdownStarted;
	public static boolean mForceShutdownFinished;

	public static String mHomeAddr3DGuid;
	public static float[] mCameraPositionToSet;
	public static float mCameraYawToSet;

	public static enum MODE
	{
		TREE, MODE_2D, MODE_3D, INITIAL, MODE_SETTINGS
	};

	private MODE mMode;
	private MODE mPreviousMode;

	private PresentationView mPresentationView;

	private String[] mOpenInElementGUIDs;
	private float[] mCameraPositionAndViewDirectionToSet;
	private boolean mReturningFromVrView = false;

	private boolean mShutdownInProgress;

	private AssetCache mAssetCache = null;

	public void removeBimInfoPopup()
	{
		mBimInfoPopupOn = false;
		showActionBar(true);
		// The tablet and phone branches undo the matching branches that show the popup: a tooltip
		// plus a target view on tablets, and views in mMarkerContainer on phones.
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
	
	public void on3DMenuClick(View v)
	{
		ModelManager modelManager = ModelManager.Get();
		
		// Hypermodels have no classic 3D options popup, so the menu click is ignored for them.
		if (modelManager.getModelBase() instanceof HyperModel)
		{
			return;
		}
		showClassicModelPopup(v);
	}

	public void showClassicModelPopup(View anchor) 
	{
		mClassicPopup = true;


		m3DOptions = new BookMarkFavoriteView(this, mMode);
		m3DOptions.set3DMode(true);
		GalleryController galleryController = mViewer3D.getGalleryController();
		if(galleryController!=null && !galleryController.isRestricted()){
			m3DOptions.setGalleryView(galleryController.getGalleryContainer());
		}
		
		// Only Home View and Fit on Screen are acted on. Both restore the action bar and close the
		// popup before moving the camera, so the camera change is not covered by the popup.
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

			// Only one tooltip may be shown at a time. An earlier one is removed before this one
			// takes the shared field.
			if ( mMarkerTooltip != null )
			{
				mMarkerTooltip.remove();
				mMarkerTooltip = null;
			}
			mMarkerTooltip = mTooltipLayout.showToolTipForView(
			new ToolTip().enableSideArrow(false).withContentView(m3DOptions).withColor(Color.WHITE).withShadow(true), anchor);

			// The full-screen target view catches taps outside the tooltip and closes the popup.
			mMarkerTargetView.setVisibility(View.VISIBLE);
			mMarkerTargetView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					removeClassicModelPopup();
				}
			});

			// The action bar stays unclickable while the tooltip is open. removeClassicModelPopup
			// and the Home and Fit handlers make it clickable again.
			mViewerActionbar.setClickable(false);
		}
		else
		{
			// On phones the options view is added to the root layout and covers the screen, so the
			// action bar is hidden instead of disabled.
			root.addView(m3DOptions);
			mViewerActionbar.update();
			showActionBar(false);
		}

	}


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
			// On phones this view must be the same m3DOptions instance that showClassicModelPopup
			// added to root.
			root.removeView(m3DOptions);
		}
		mClassicPopup = false;
	}

	public void closeGalleryPopup()
	{
		ModelManager modelManager = ModelManager.Get();
		
		// The gallery lives in the bookmark manager for hypermodels and in the classic popup
		// otherwise, so closing it depends on the model type.
		if (modelManager.getModelBase() instanceof HyperModel)
		{
			closeBookMarkManager();
		}
		else
		{
			removeClassicModelPopup();
		}
	}
	
	

	@Override
	public void openUpdate() {

		removeSettingsPopup();

		Intent data = new Intent();
		data.putExtra("update", true);
		// The "update" extra tells the calling activity to refresh the available documents after
		// this screen finishes.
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
	
	@Override
	public void toggleMeasureTool() {

		removeSettingsPopup();

		if (mMode == MODE.MODE_3D)
			mViewer3D.toggleMeasureMode3D();
		else
			mViewer2D.toggleMeasureMode2D();

	}

	@Override
	public void openAdvancedSettings() {

		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		ModelManager modelManager = ModelManager.Get();

		boolean isHyperModel = modelManager.getModelBase() instanceof HyperModel;

		if (isHyperModel) {

			final HyperModel hyperModel = (HyperModel)modelManager.getModelBase();

			// The second argument is true when the tree view is hidden. Classic models have no
			// tree view, so they always pass true.
			mAdvancedSettings = SettingsAdvanced.create(isHyperModel, mTreeView.getVisibility() == View.GONE,mViewer3D.isModelIsLoaded(),mViewer3D.getModelDependentSettings());

		} else {
			mAdvancedSettings = SettingsAdvanced.create(isHyperModel, true, mViewer3D.isModelIsLoaded(),mViewer3D.getModelDependentSettings());

		}

		mAdvancedSettings.setPreferenceChangeListener(new PreferenceListener());

		// settings container id used on tablets
		int settingsRoot = R.id.settings_root;
		if (mIsTablet) {
			// Tablets place settings fragments in the container with this id instead of
			// settings_root. A view with this id must exist in the hierarchy when the transaction
			// runs, or adding the fragment fails.
			settingsRoot = 10001;
		}
		// The main settings fragment is hidden rather than removed and the step is put on the back
		// stack, so pressing back pops the subpage and shows the main settings again.
		transaction.hide(mSettingHM);
		transaction.add(settingsRoot, mAdvancedSettings);

		transaction.addToBackStack("AdvancedSettings");
		transaction.commit();

		// This flag records that the advanced subpage is on screen. It is set only after commit,
		// so it stays false if building the fragment throws.
		mSettingAdvancedShow = true;

	}

	@Override
	public void openPrintSettings()
	{
		FragmentTransaction transaction = getFragmentManager().beginTransaction();

		// mPreviousMode must already be set when print settings open, since equals() is called on
		// it. It tells the print dialog whether the user came from the 3D or the 2D view.
		boolean isPrevias3dMode = mPreviousMode.equals(MODE.MODE_3D);
		
		ModelManager modelManager = ModelManager.Get();

		boolean isHyperModel = modelManager.getModelBase() instanceof HyperModel;

		if (isHyperModel)
		{			
			final int modelID = modelManager.GetCurrentHyperModelID();

			LicenseManager licenseManager = LicenseManager.getInstance();
			
			if (licenseManager.isModelLicensed(modelID) == false)
			{
				licenseManager.purchaseAlert(modelID, LicenseManager.PurchaseAlertCause.Printing, getFragmentManager());
				if(modelManager.FindHyperModel(modelID).IsDemoModel() == false)
					return;
			}
			mPrintSettings = SettingsPrint.create(isHyperModel, mTreeView.getVisibility() == View.GONE,isPrevias3dMode,mViewer3D.isModelIsLoaded(),mViewer3D.getModelDependentSettings());
			
		}
		else
		{
			mPrintSettings = SettingsPrint.create(isHyperModel, true,mViewer3D.isModelIsLoaded(),isPrevias3dMode,mViewer3D.getModelDependentSettings());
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

	@Override
	public void printCurrentDocument(PrintArea area, PrintScale scale) {

		removeSettingsPopup();

		PrintCustomContent printCustomContent = new PrintCustomContent(this, area, scale);
		// This uses the previous mode, not mMode, because the settings popup is the active screen
		// while printing starts. Any mode other than 3D or 2D prints nothing and only logs.
		if (MODE.MODE_3D.equals(mPreviousMode))
			printCustomContent.print3D();
		else if (MODE.MODE_2D.equals(mPreviousMode))
		{
			GSViewPager viewPager = (GSViewPager)findViewById(R.id.view_pager);
			int curItem = viewPager.getCurrentItem();
			// The page to print comes from Viewer2D. The tiling view only supplies the rendered
			// content for the current pager item.
			GSTilingView curView = viewPager.findTilingView(curItem);
			// the currentTilingPage number will be asked from Viewer2D instead of the tiling view
			printCustomContent.print2D( mViewer2D.getCurrentPublisherItemPage(), curView );
		}
		else
			XLog.e("ViewerActivity", "failed to identify required print mode (2d/3d)");

	}

      public void updateAvailableDocuments(DialogInterface dialog) {
            dialog.dismiss();
            Intent data = new Intent();
            data.putExtra("update", true);
            setResult(Activity.RESULT_OK, data);
            finishScreen();
      }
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


	@Override
	public void onLeaveProjectAlertPositive(DialogInterface dialogInterface, int projectID)
	{
		LoginProcess loginProcess = LoginController.getInstance().createLoginProcess(projectID);
		// createLoginProcess may return null for the project. In that case only the dialog is
		// dismissed.
		if(null != loginProcess)
    		loginProcess.leaveByProjectID(true);
		dialogInterface.dismiss();
	}

	private void startWithClassicModel(Bundle args)
	{
		ModelManager modelManager = ModelManager.Get();
		mViewer3D.setArguments(args);
		if (modelManager.getModelBase() instanceof HyperModel) {
			mViewer2D.setVisibility(View.GONE);
		}
	}

	private void startWithHyperModel(Bundle args)
	{
		mViewerActionbar.update();
		mTreeView.init(args);
		checkModelUpdate();
		// Values left from an earlier launch are cleared first. Afterwards only extras actually
		// present in args overwrite them, so a missing extra leaves the field null.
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
	
	private void checkModelUpdate()
	{
		final HyperModel hyperModel = (HyperModel)ModelManager.Get().getModelBase();
		// This cast assumes a hypermodel is loaded. It is only reached through
		// startWithHyperModel.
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

		// Static state is reset here because it outlives any single activity instance. A new
		// viewer must not see shutdown flags or a pending camera position from an earlier one.
		mIsTablet = UIUtils.isTablet(this);
		mConfigChanged = false;
		mForceShutdownFinished = false;
		mForceShutdownStarted = false;
		mShutdownInProgress = false;
		mViewerActivity = this;

		mHomeAddr3DGuid = null;

		mCameraPositionToSet = null;
		mCameraYawToSet = 0;
		
		Intent intent = getIntent();
		Bundle args = intent.getExtras();
		if(null != args)
		{
			// This flag marks a return from the VR view. It defaults to false when the extra is
			// absent.
			mReturningFromVrView = args.getBoolean("returningFromVrView", false);
		}

		// The layout must be inflated before setupUI, which looks up its views by id.
		setContentView(R.layout.viewer);

		setupUI();
		// The asset cache has to be extracted before the engine is initialised, because its
		// directory is passed to BIMxEngine.init.
		initAssetCache();

		BaseApplication application = (BaseApplication)getApplication();

		ModelManager modelManager = ModelManager.Get();

		if (modelManager.getModelBase() instanceof HyperModel) {
			mMode = MODE.TREE;
		} else {
			mMode = MODE.MODE_3D;
		}

		// The action bar is created after the mode is chosen, because update() reflects the
		// current mode.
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

	
	private void setupUI()
	{
		root = (ViewGroup)findViewById(R.id.viewer_root);
		mTooltipLayout = (ToolTipRelativeLayout)findViewById(R.id.viewer_tooltipframelayout);
		mMarkerPositionView		= (View)findViewById(R.id.marker_position_view);
		mZonePositionView		= (View)findViewById(R.id.zone_position_view);
		
		mViewer3D = new Viewer3D(this);
		mViewer3D.getES2Surface().setViewerActivity(this);
		root.addView(mViewer3D);

		// Viewer2D and TreeView are created only for hypermodels. For classic models these fields
		// stay null, so code that uses them must run only for hypermodels.
		if (ModelManager.Get().getModelBase() instanceof HyperModel)
		{
			mViewer2D = new Viewer2D(this);
			mViewer2D.setListener(this);
			mViewer2D.setVisibility(View.GONE);
			root.addView(mViewer2D);

			mTreeView = new TreeView(this);
			root.addView(mTreeView);

		}

		// Navigation is shared beyond this activity. Old handlers are cleared before this instance
		// registers its viewers.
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
	
	
	private void initAssetCache()
	{
		mAssetCache = new AssetCache(this);
		mAssetCache.extractResources();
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

	
	public void stopRunning() 
	{
		// Callers may not be on the UI thread, so finishing is posted to it.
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

		// Every receiver here is unregistered on each pause. Each one must have been registered
		// again before the next pause, because unregistering a receiver that is not registered
		// throws IllegalArgumentException.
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
}
