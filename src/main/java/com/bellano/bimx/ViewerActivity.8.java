package com.bellano.bimx;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.engine.Camera;
import com.bellano.bimx.hm.documentnavigation.BookmarkCardView;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.documentnavigation.HistoryItemHandler;
import com.bellano.bimx.hm.documentnavigation.PresentationController;
import com.bellano.bimx.hm.documentnavigation.PresentationView;
import com.bellano.bimx.hm.documentnavigation.PublisherItemPage;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.marker.MarkerManagerController;
import com.bellano.bimx.hm.elementinfo.ElementPropertiesController;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.ProgressView;
import com.bellano.bimx.hm.modelviewer.TreeView;
import com.bellano.bimx.hm.modelviewer.ViewerActionBar;
import com.bellano.bimx.preferences.SettingsListener;
import com.bellano.bimx.utils.BitmapHelper;
import com.bellano.bimx.utils.CreateShareContentTask;
import com.bellano.bimx.utils.Network;
import com.haarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.Locale;

/** 
 * BIMx Model Viewer (HM) Activity
 */
public class ViewerActivity extends BaseActivity implements Viewer2D.Viewer2DListener, SettingsListener,
    MessagingViewPresenter, MessageController.MessageControllerListener, LoginAlert.LoginAlertListener,
    CreateShareContentTask.ShareContentPresenter {
	/** Global variable for the ViewerActivity. */
	public volatile static ViewerActivity mViewerActivity;

	/** Different modes for the viewer. */
	public enum MODE {
		TREE, MODE_2D, MODE_3D, INITIAL, MODE_SETTINGS,
	}

	/** Whether the current device is a tablet or a phone. */
	private boolean mIsTablet;

	/** Mode of the ViewerActivity. */
	private MODE mMode;

	/** The index tree view. */
	private TreeView mTreeView;

	/** Whether if the debug overlay was added. */
	private boolean mDebugAlreadyAdded;

	/** Ignore page selection change. */
	private int mSkipPageSelectionEvent;

	/** Viewer actionbar */
	private ViewerActionBar mViewerActionbar;

	/** Element properties popup controller. */
	private ElementPropertiesController mElementPropertiesController;

	/** Marker manager controller. */
	private MarkerManagerController mMarkerManagerController;

	/** Whether the zone popup is on the screen. */
	public boolean mZonePopupOn;

	/** Whether the webview popup is on the screen. */
	public boolean mWebViewPopupOn;

	/** Whether the drawing selector popup is on the screen. */
	public boolean mDrawingSelectorPopupOn;

	/** Whether the measure popup is on the screen. */
	public boolean mMeasurePopupOn;

	/**
	 * The view of the popup in case of a phone or the target view in case
	 * of a tablet.
	 */
	private LinearLayout mMarkerContainer;
	private RelativeLayout mMarkerTargetView;

	public ToolTipView mMarkerTooltip;

	/** 2D text link popup on the screen */
	public boolean mTextLinkPopupOn;
	/** 2D element link popup on the screen */
	public boolean mElemLinkPopupOn;

	/** Whether the messaging window is on the screen. */
	private boolean mMessagingPopupOn;

	/** 3D and 2D viewers. */
	private Viewer2D mViewer2D;
	private Viewer3D mViewer3D;
  private PresentationView mPresentationView;
  /** Common functions of PresentationView and ViewerActivity */
  private PresentationController mPresentationController = null;

	private BookmarkCardView mBookmarkCardView;
	
	private BookMarkLisenerImp mBookmarkListener = new BookMarkLisenerImp();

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
		
		// The action bar is made clickable on both tablet and phone paths, not only on the tablet
		// path above.
		mViewerActionbar.setClickable(true);
		showActionBar(true);
		// While a popup is open, 3D touches and 2D paging are disabled; both are re-enabled here
		// so the model can be navigated again.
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

	public void removeMeasurePopup() {
		if (!mMeasurePopupOn)
			return;

		// The overlay to hide depends on the current mode, because the measure popup can be shown
		// in either viewer.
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
		// Measure and drawing selector popups close on a tap, but the zone and link popups are
		// left as they are.
		if (mBookmarkCardView != null)
			mBookmarkCardView.onModelTapped();

		if (mMeasurePopupOn)
			removeMeasurePopup();

		if (mDrawingSelectorPopupOn)
			removeDrawingSelectorPopup();
	}

	public void onTilingViewPanPinchStarted() {
		if (mBookmarkCardView != null)
			mBookmarkCardView.onModelTapped();

		if (mMeasurePopupOn)
			removeMeasurePopup();
	}

	public void onTilingViewPanPinchFinished(boolean viewChanged) {
		if (viewChanged)
			onViewChangedByUser();
	}

	/** In presentation mode the view may only be changed when no movie is playing. */
	public boolean userIntentsToChangeView() {
		// A tap is forwarded to the presentation view first, so it reacts even when the change is
		// refused.
		if (isInPresentationMode()) {
			mPresentationView.onViewTapped();
			return !mPresentationView.isPlayingMovie();
		}
		return true;
	}

	public void onViewChangedByUser() {
		if (isInPresentationMode())
			mPresentationController.onViewChangedByUser();
	}

	public boolean isObjectSelectionEnabled() {
		// While presentation mode is active, objects can be selected only while its UI is visible.
		return isInPresentationMode() ? mPresentationView.isUIVisible() : true;
	}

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

	public BookMarkLisenerImp getBookmarkListener() {
		return mBookmarkListener;
	}

	protected void addDebugOverlay() {
		if (mDebugAlreadyAdded)
			return;

		BaseApplication bimxApp = (BaseApplication) BaseApplication.getInstance();
		bimxApp.setShowDebug(true);

		mDebugAlreadyAdded = true;
	}

	protected void removeDebugOverlay(boolean force) {
		if (!mDebugAlreadyAdded)
			return;

		BaseApplication bimxApp = (BaseApplication) BaseApplication.getInstance();
		// With force set, the application's debug flag is left on and only this activity's flag is
		// cleared.
		if (!force)
			bimxApp.setShowDebug(false);
		mDebugAlreadyAdded = false;
	}

	public void addCurrentDocumentToHistory() {
		if(MODE.MODE_2D.equals(mMode)){
			save2DItemToHistory(mViewer2D.getCurrentPublisherItemPage(), mViewer2D.getCurrentIndex());
		} else {
			// The 3D capture reads engine state, so it is queued to run on the 3D viewer's event
			// thread rather than the UI thread.
			getViewer3D().queueEvent(new Runnable() {
		        public void run() {
		    		getNavigation().captureHistoryItem3D(false, null);
		    		getNavigation().saveCapturedHistory3D();
					}
	        });
		}
	}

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
		ModelManager manager = ModelManager.Get();
		if (manager.IsDocumentOpened()) {
			// This assumes the page's publisher item GUID is present in the index tree; a missing
			// node would cause a null dereference here.
			setModelViewerActionBarActivityTitle(manager.GetCurrentDocument().GetIndex().GetTree()
					.FindNode(publisherItemPage.getAddress2D().GetPublisherItemGUID()).GetCaption());
			if (previousPublisherItemPage != null) {
				// A positive skip counter swallows exactly one page change, as set by navigation
				// code, and is then reset, so that change does not create a history entry.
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

	public static void showPlaneButton(final boolean show, final float cx, final float cy){
		if(mViewerActivity != null){
			// These static entry points may be called from outside the UI thread, so the work is
			// posted to the view; the activity is checked again when the task runs because it may
			// have been cleared by then.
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

	public void showView(HistoryItemHandler viewer) {
		// For any other handler the mode is left unchanged, and only the action bar is refreshed.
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

	public void setMessagingPopupOn(boolean messagigPopupOn) {
		mMessagingPopupOn = messagigPopupOn;
	}

	@Override
	public void onHelpClicked() {
		startActivity(HelpViewer.getIntent(this));
	}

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
			// The panel is 300 dp wide and its left edge sits 75 px in from the right edge of the
			// screen; with a 2000 px wide display at density 2, toX = 2000 - 600 - 75 = 1325.
			toX = pSize.x - toWidth - 75;
			toHeight = msgController.getMessageControllerView().getHeight();

		} else {
			if (restoreTooltipViewAnimation) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// In landscape the restored width is five sixteenths of the screen width;
					// integer division happens first, so 1920 / 16 * 5 = 600.
					toWidth = pSize.x / 16 * 5;
					toHeight = msgController.getMessageControllerView().getHeight();
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// In portrait the screen height is used as the base, so the widths follow the
					// longer side of the screen.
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
			// Shifting the tooltip left by the width increase keeps its right edge fixed while the
			// panel widens; this needs mMarkerTooltip to be non-null.
			toX = (int) mMarkerTooltip.getX() - (toWidth - msgController.getMessageControllerView().getWidth());
		}

		BIMxNavControllerView tooltipView = msgController.getMessageControllerView();
		float fromWidth = msgController.getMessageControllerView().getWidth();
		float fromHeight = msgController.getMessageControllerView().getHeight();
		
		toolTipViewAnimation(tooltipView, fromWidth, toWidth, fromHeight, toHeight, mMarkerTooltip,
				(int) mMarkerTooltip.getX(), toX);

	}

	public static void toolTipViewAnimation (final LinearLayout tooltipView, final float fromWidth, final float toWidth,
			final float fromHeight, final float toHeight, final ToolTipView wrapperView,  final float tooltipXStart, final float tooltipXStop){
		// The view is measured and given its starting size before it is shown, so the first
		// animation frame does not flash at the final size.
		tooltipView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tooltipView.getLayoutParams().height = (int) fromHeight;
		tooltipView.getLayoutParams().width = (int) fromWidth;
		tooltipView.setVisibility(View.VISIBLE);
		final float startOffsetX = wrapperView.getToolTip().getXOffset();
		Animation a = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The tooltip's X offset moves linearly from its starting offset by the rounded
				// distance tooltipXStop - tooltipXStart; for example, a start offset of 10 and a
				// move from 400 to 250 gives 10 at time 0, -65 at time 0.5 and -140 at time 1.
				float offset = startOffsetX + (Math.round(tooltipXStop - tooltipXStart) * interpolatedTime + tooltipXStart) - tooltipXStart;
				wrapperView.getToolTip().withXOffset(Math.round(offset));

				tooltipView.getLayoutParams().width = Math.round((toWidth - fromWidth) * interpolatedTime + fromWidth);
				// The shared static prevWidth is updated on every frame, so it holds the last
				// width that was applied even when the animation is cut short.
				BIMxNavControllerView.prevWidth = tooltipView.getLayoutParams().width;

				tooltipView.getLayoutParams().height = Math.round((toHeight - fromHeight) * interpolatedTime + fromHeight);

				// The tooltip position is applied again after each offset change so that the
				// wrapper follows the growing or shrinking view during the animation.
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

		// The duration in milliseconds equals the target width in density-independent pixels, so a
		// 600 px target at density 2.0 animates for 300 ms; a target width of zero gives a
		// zero-length animation.
		a.setDuration((int) (toWidth / tooltipView.getContext().getResources().getDisplayMetrics().density));
		tooltipView.startAnimation(a);
	}

	/**
	 *  LoginAlertListener implementation
	 */
	@Override
	public boolean incrementVerboseLogging() {
		if (!Network.isVerboseLoggingStarted()) {
			Network.incrementVerboseLoggingCounter();
			// This returns true once, on the third call while logging is off, which lets the
			// caller toggle verbose logging.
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

	public void onShare(){
		CreateShareContentTask captureTask = new CreateShareContentTask(this);
		switch (mMode) {
			case TREE:
			case MODE_2D:
				// Index and 2D captures only read views, so they are posted to this thread's
				// handler; 3D captures are queued on the viewer's render thread, and any other
				// mode shares nothing.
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
				// On this path the code runs inside the 3D viewer's event queue, as onShare
				// arranges, so the engine is read from the rendering thread.
				int[] intBuffer = BIMxEngine.getScreenshotARGBVerticalFlipped(width, height, false);
				if (intBuffer != null) {
					shareContent.bitmap = BitmapHelper.ScreenshotToBitmap(width, height, intBuffer);
				}
				else {
					Log.e("ViewerActivity", "Failed to capture simple screenshot!");
				}
				// Progress is reported after the plain screenshot and before the slower panorama
				// capture.
				updateProgressBar(0.1f);
				// Each of the three checks below ends the 3D case early and keeps the plain
				// screenshot, so panoBitmap is left null.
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
				// An edge resolution of 1024 yields a 4096 x 2048 buffer, which is why the bitmap
				// below is built as 1024 * 4 by 1024 * 2.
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

	private ArrayList<String> parseSelectionGroupGuids(String url)
	{
		ArrayList<String> guids = new ArrayList<String>();
		// The URL is lowercased before parsing, so parameter names match regardless of case and
		// the GUIDs are uppercased back afterwards.
		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url.toLowerCase(Locale.US));
		// Only the parameters group1 through group8 are read; missing groups are skipped and
		// duplicate GUIDs are kept.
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
	
	private ArrayList<String> guidsFromUrl(String url)
	{
		// GUIDs from the selection groups come first in the list, followed by the element GUIDs.
		ArrayList<String> guids = parseSelectionGroupGuids(url);
		
		UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url.toLowerCase(Locale.US));
		String guidsStr = sanitizer.getValue("element_guids");
		// element_guids takes precedence; element is read only when element_guids is missing.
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
	
}
