/*
 * Shows the open document's 2D sheets as a horizontally paged list of tiled pages, and serves as
 * the 2D handler for the activity's history navigation by returning UI-thread TransitionItems.
 * setArguments builds the flat page list around a chosen Address2D and jumps to it. The transition
 * callbacks share state: contentsWillBeReplaced records the previous activity mode and whether the
 * target lies on the same sheet, and replaceContents, willAppear and contentsWereReplaced read
 * those fields, so they must run in that order. A fade-in can be parked in
 * mAfterCurrentViewLoadingFinishedAction until the pager reports that every tile of the current
 * page has loaded. Measure mode creates and drops a MeasureController and MeasurePanTool together,
 * and this view converts coordinates for them through the current page's tiling view.
 */
package com.bellano.bimx;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bellano.bimx.hm.documentnavigation.GSViewPager;
import com.bellano.bimx.hm.documentnavigation.HistoryItemHandler;
import com.bellano.bimx.hm.documentnavigation.PublisherItemAdapter;
import com.bellano.bimx.hm.documentnavigation.PublisherItemPage;
import com.bellano.bimx.hm.documentnavigation.TransitionController;
import com.bellano.bimx.hm.documentnavigation.TransitionItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;
import com.bellano.bimx.hm.hyperdocument.Address;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.AddressACObj;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.measure.MeasureController;
import com.bellano.bimx.measure.MeasureControllerListener;
import com.bellano.bimx.measure.MeasureCoordinateConverter;
import com.bellano.bimx.measure.MeasurePanTool;
import com.bellano.bimx.measure.MeasurePolygon2DWrapper;
import com.bellano.bimx.measure.MeasureSystem;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bimx.utils.XLog;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;

/**
 * The view must live in a ViewerActivity context, because many methods here cast getContext() to
 * ViewerActivity without checking.
 */
public class Viewer2D extends RelativeLayout implements
		HistoryItemHandler,
		MeasureControllerListener,
		MeasureCoordinateConverter,
		GSViewPager.GSViewPagerEventListener {

	private static final String			TAG = "Viewer2D";

	/**
	 * Duration in milliseconds shared by the fade-in, the fade-out and the zoom animation between
	 * two views on the same sheet.
	 */
	public final static int 			FADE_ANIMATION_LENGTH_MS = 1000;

	private TextView					mViewerOpen3D;
	private LinearLayout				mViewerOpen3DView;

	/**
	 * Pager index of page 1 of mPublisherItem in the built page list, which equals the total page
	 * count of all items before it; stays 0 when no item is given.
	 */
	private int							mInitialIndex;
	private GSViewPager					mPager;
	/**
	 * When null, initializePages lists the pages of every publisher item in document order and the
	 * pager opens at index 0.
	 */
	private Address2D					mPublisherItem;

	private LinearLayout				mPagerPercentageView;
	private TextView					mPagerPercentage;

	private boolean						mIsInMeasureMode;
	private MeasureController			mMeasureController;

	private LinearLayout				mDrawingSelectorLabel;
	private TextView					mDrawingSelectorLabelName;
	private TextView					mDrawingSelectorLabelScale;

	/**
	 * Set by willAppear when the fade has to wait for tiles. onAllTileBitmapsLoaded runs it once
	 * for the current page and then clears it, and each willAppear resets it first.
	 */
	private Runnable					mAfterCurrentViewLoadingFinishedAction = null;
	/**
	 * Activity mode captured in contentsWillBeReplaced. willAppear starts the fade at once when
	 * this was MODE_2D and defers it otherwise.
	 */
	private ViewerActivity.MODE			mViewerActivityModeBeforeTransition;
	/**
	 * True only when the activity was in 2D mode and the target HistoryItem2D has a
	 * PublisherItem2D equal to the current page's. In that case replaceContents does not reselect
	 * a page, willAppear shows the view without a fade, and contentsWereReplaced may animate the
	 * zoom within the page.
	 */
	private boolean						mTransitioningBetweenViewsInTheSame2dLayout = false;

	/**
	 * Every constructor calls init(), so child views and the pager exist right after construction.
	 * The pages themselves are built only by setArguments or by replaceContents.
	 */
	public Viewer2D(Context context) {
		super(context);
		init();
	}

	public Viewer2D(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Viewer2D(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Non-null only while measure mode is on; toggleMeasureMode2D creates it on entry and sets it
	 * to null on exit.
	 */
	private MeasurePanTool 				mMeasurePanTool;

	/**
	 * Builds the flat page list. Example: previous items A (2 pages) and B (3 pages), current C (1
	 * page), next D (2 pages). The list starts as [C1]. Walking backward inserts B3, B2, B1 and
	 * then A2, A1 at the front, giving [A1,A2,B1,B2,B3,C1] with mInitialIndex 5. D1 and D2 are
	 * then appended.
	 */
	private void initializePages() {
		mInitialIndex = 0;
		ArrayList<PublisherItemPage> pis = new ArrayList<PublisherItemPage>();
		ModelManager mngr = ModelManager.Get();
		// With no open document the pager gets neither a listener nor an adapter, and
		// mInitialIndex stays 0.
		if(!mngr.IsDocumentOpened()){
			return;
		}
		HyperDocument doc = mngr.GetCurrentDocument();
		if(mPublisherItem != null){
			//adding all pages of the current item
			int current_page_number = mPublisherItem.GetPublisherItem2D().GetNumberOfPages();
			for(int j = 1; j <= current_page_number; ++j){
				PublisherItemPage pip = new PublisherItemPage(mPublisherItem, j);
				pis.add(pip);
			}

			//moving backward adding pages to the front, setting mInitialIndex
			Address2D iterator_item = mPublisherItem;
			// Each previous item's pages are inserted at index 0 in descending order, so they end
			// up ascending. Each insert pushes C1 one place to the right, which is why
			// mInitialIndex is incremented once per page.
			while( (iterator_item = doc.GetPrevious(iterator_item)) != null){
				int page_number = iterator_item.GetPublisherItem2D().GetNumberOfPages();
				for(int j = page_number; j > 0; --j){
					mInitialIndex++;
					PublisherItemPage pip2 = new PublisherItemPage(iterator_item,j);
					pis.add(0, pip2);
				}
			}

			//moving forward adding pages
			iterator_item = mPublisherItem;
			while( (iterator_item = doc.GetNext(iterator_item)) != null){
				int page_number = iterator_item.GetPublisherItem2D().GetNumberOfPages();
				for(int j = 1; j <= page_number; ++j){
					PublisherItemPage pip2 = new PublisherItemPage(iterator_item,j);
					pis.add(pip2);
				}
			}

		} else {

			//building using all the pages of all publisher items
			for(Address2D pi : doc.GetPublisherItems()){
				int page_number = pi.GetPublisherItem2D().GetNumberOfPages();
				for(int j = 1; j <= page_number; ++j){
					PublisherItemPage pip = new PublisherItemPage(pi,j);
					pis.add(pip);
				}
			}
		}

		// Registers this view for the pager's tiling events, which is how onAllTileBitmapsLoaded
		// learns that a deferred fade may start.
		mPager.setGSViewPagerEventListener(this);
		mPager.setAdapter(new PublisherItemAdapter(pis));
	}

	/**
	 * The Bundle key "publisher_item" may hold null, in which case the whole document is listed
	 * from index 0. Loading is switched off while the adapter is built and the current item is
	 * moved. Tile loading is then started for that page, and loading is re-enabled only
	 * afterwards.
	 */
	public void setArguments(Bundle instance) {
		mPublisherItem = (Address2D)instance.getSerializable("publisher_item");

		mPager.setEnableLoading(false);
		initializePages();
		mPager.setCurrentItem(mInitialIndex);
		mPager.startTileLoading();
		mPager.setEnableLoading(true);

		ModelManager mngr = ModelManager.Get();
		if(!mngr.IsDocumentOpened()){
			return;
		}
		// The action bar title is the caption of the index-tree node found by the current page's
		// publisher item GUID.
		BXGuid guid = getCurrentPublisherItemPage().getAddress2D().GetPublisherItemGUID();
		IndexNode index_node = mngr.GetCurrentDocument().GetIndex().GetTree().FindNode(guid);
		((ViewerActivity)getContext()).setModelViewerActionBarActivityTitle(index_node.GetCaption());
	}

	/**
	 * Must run before any other method, since every other member works on the views looked up
	 * here. setMarkersEnabled already casts the context to ViewerActivity.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.viewer2d, this);

		mPager = (GSViewPager) this.findViewById(R.id.view_pager);
		mViewerOpen3D = (TextView) this.findViewById(R.id.viewer2d_open3d);
		mViewerOpen3DView = (LinearLayout) this.findViewById(R.id.viewer2d_open3d_layout);

		// Only the left-handed placement (bottom-right) is applied here; otherwise the inflated
		// layout's own position stands. LeftHandState handles both cases later.
		if(SettingsHelper.isJoystickLeftHanded(getContext())){
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.viewer2d_icon_layout_width),(int)getResources().getDimension(R.dimen.viewer2d_icon_layout_height));
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			param.bottomMargin = (int)getResources().getDimension(R.dimen.viewer_activity_icon_margin);
			param.rightMargin = (int)getResources().getDimension(R.dimen.viewer_activity_icon_margin);
			mViewerOpen3DView.setLayoutParams(param);
		}

		setMarkersEnabled();
		setMiniMapVisible();

		mPagerPercentageView = (LinearLayout) this.findViewById(R.id.pager_percentage_view);
		mPagerPercentage = (TextView) this.findViewById(R.id.pager_percentage);

		mIsInMeasureMode = false;

		mDrawingSelectorLabel = (LinearLayout) findViewById(R.id.drawing_selector_label);
		setDrawingSelectorLabelVisible(false);

		mDrawingSelectorLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDrawingSelectorLabelTapped();
			}
		});

		mDrawingSelectorLabelName = (TextView) findViewById(R.id.drawing_selector_label_name);
		mDrawingSelectorLabelScale = (TextView) findViewById(R.id.drawing_selector_label_scale);

		// The open-3D button is enabled only when a document is open and it lists at least one 3D
		// publisher item.
		boolean hasAssociated3d = false;
		HyperDocument doc = ModelManager.Get().GetCurrentDocument();
		if (doc != null) {
			ArrayList<Address3D> publisherItem3Ds = doc.Get3DPublisherItems();
			if (publisherItem3Ds != null && publisherItem3Ds.size() > 0) {
				hasAssociated3d = true;
			}
		}

		setGo3DEnabled(hasAssociated3d);

	}

	/**
	 * Depends on the adapter set by initializePages, and returns the page at the pager's current
	 * index.
	 */
	public PublisherItemPage getCurrentPublisherItemPage() {
		return mPager.getPublisherItemPage(mPager.getCurrentItem());
	}

	public Address2D getPublisherItem() {
		return mPublisherItem;
	}

	/**
	 * Picks the first page in list order whose PublisherItem2D equals the argument, which is that
	 * item's page 1 because pages are added in ascending order. With no match it falls back to
	 * index 0. The jump is not smooth-scrolled, and tile loading starts only if the page's tiling
	 * view already exists.
	 */
	private void selectPublisherItem(PublisherItem2D publisher_item) {
		PublisherItemAdapter adapter = (PublisherItemAdapter)mPager.getAdapter();
		if (adapter == null){
			return;
		}

		int num = adapter.getCount();
		int sel_index = 0;
		for (int i = 0; i < num; ++i) {
		    PublisherItemPage page = adapter.getPublisherItemPage(i);
		    if (page.getAddress2D().GetPublisherItem2D().equals(publisher_item)) {
		    	sel_index = i;
		    	break;
		    }
		}
		mPager.setCurrentItem(sel_index, false);

		GSTilingView tiling_view = mPager.findTilingView(sel_index);
		if (tiling_view != null) {
			tiling_view.startTileLoading();
		}
	}

	/**
	 * Returns the index of the item's first page, or -1 when the pager or adapter is missing or no
	 * page matches. Pages with a null address or a null PublisherItem2D are skipped rather than
	 * compared.
	 */
	public int getPublisherItemPage(PublisherItem2D publisher_item) {
		if(mPager != null){
			PublisherItemAdapter adapter = (PublisherItemAdapter) mPager.getAdapter();
			if (adapter != null) {
				int num = adapter.getCount();
				for (int i = 0; i < num; ++i) {
					PublisherItemPage page = adapter.getPublisherItemPage(i);
					Address2D addr = page.getAddress2D();
					if (addr != null) {
						PublisherItem2D item_page = addr.GetPublisherItem2D();
						if (item_page != null && (item_page.equals(publisher_item))) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Works on the pager's current page only. When item.isCalculateScale() is true, the target is
	 * the address's default zoom rect (GetZoomRect(0)) with Y swapped; otherwise the item's own
	 * zoom rect is passed through unchanged. If no tiling view exists yet for the page, the target
	 * is stored as that page's initial zoom address instead.
	 */
	public void zoomToNormalizedZoomRect(HistoryItem2D item, boolean playAnimation, boolean animate, boolean checkPosition) {
		GSViewPager pager = mPager;
		GSTilingView tiling_view = pager.findTilingView(pager.getCurrentItem());
		if (tiling_view != null && animate) {
			tiling_view.startTileLoading();
		}
		if (item != null) {
			Address2D to = null;
			if (item.isCalculateScale()) {
				Address2D publisherItem = item.getPublisherItem();
				float[] defaultZoomRect = Address.swapY(publisherItem.GetZoomRect(0));
				to = Address2D.CreateAddress2D(publisherItem, defaultZoomRect); // for default zoom rect
			} else {
				to = Address2D.CreateAddress2D(item.getPublisherItem(), item.getZoomRect());
			}
			if (tiling_view != null) {
				tiling_view.zoomTo(to, animate);
			} else {
				mPager.setInitialZoomAddressForPage(mPager.getCurrentItem(), to);
			}
		}

		// After animated zooms the position is checked once rendering is done; non-animated zooms
		// check the translation at once, but only when checkPosition is set. A null item skips the
		// zoom but still runs this check.
		if (tiling_view != null) {
			if (animate) {
				tiling_view.checkPositionAfterRender();
			} else if (checkPosition) {
				tiling_view.checkTranslate(false);
			}
		}
	}

	public void fitToScreen() {
		mPager.fitToScreen(mPager.getCurrentItem());
	}

	/**
	 * Unlike selectPublisherItem, this does nothing when no page belongs to the given item.
	 */
	public void fitToScreen(PublisherItem2D publisher_item) {
		PublisherItemAdapter adapter = (PublisherItemAdapter)mPager.getAdapter();
		if (adapter == null){
			return;
		}

		int num = adapter.getCount();
		int sel_index = -1;
		for (int i = 0; i < num; ++i) {
		    PublisherItemPage page = adapter.getPublisherItemPage(i);
		    if (page.getAddress2D().GetPublisherItem2D().equals(publisher_item)) {
		    	sel_index = i;
		    	break;
		    }
		}
		if (sel_index != -1) {
			mPager.fitToScreen(sel_index);
		}
	}

	public void actualSize(float centerX) {
		mPager.actualSize(centerX);
	}

	public float[] getCurrentZoomRect(int index) {
		return mPager.getZoomRect(index);
	}

	public float[] getCurrentNormalizedZoomRect(int index) {
		return mPager.getNormalizedZoomRect(index);
	}

	public float getCurrentScale(int index) {
		return mPager.getCurrentScale(index);
	}

	/**
	 * Does nothing if the pager is null. The listener itself is held by GSViewPager.
	 */
	public void setListener(Viewer2DListener listener) {
		if (mPager != null) {
			mPager.setListener(listener);
		}
	}

	// Callback for Viewer2D events
	public interface Viewer2DListener {
		/**
		 * oldPage and oldIndex describe the page that was shown before newPage.
		 */
		void onPageSelected(PublisherItemPage newPage,
				PublisherItemPage oldPage, int oldIndex);
	}

	/**
	 * Re-anchors the open-3D container after the handedness setting changes. Left-handed places it
	 * bottom-right with a right margin; otherwise it goes bottom-left with a left margin. Both use
	 * the same size and bottom margin from resources.
	 */
	public void LeftHandState(){
		if(SettingsHelper.isJoystickLeftHanded(getContext())){
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.viewer2d_icon_layout_width),(int)getResources().getDimension(R.dimen.viewer2d_icon_layout_height));
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			param.bottomMargin = (int)getResources().getDimension(R.dimen.viewer_activity_icon_margin);
			param.rightMargin = (int)getResources().getDimension(R.dimen.viewer_activity_icon_margin);
			mViewerOpen3DView.setLayoutParams(param);
		} else{
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.viewer2d_icon_layout_width),(int)getResources().getDimension(R.dimen.viewer2d_icon_layout_height));
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			param.bottomMargin = (int)getResources().getDimension(R.dimen.viewer_activity_icon_margin);
			param.leftMargin = (int)getResources().getDimension(R.dimen.viewer_activity_icon_margin);
			mViewerOpen3DView.setLayoutParams(param);
		}
	}
	/**
	 * The computed scale is truncated to an int before display, so 45.9 is shown as "45 %". Hiding
	 * uses GONE, so the badge takes no layout space.
	 */
	public void setScalePrecentage(boolean visible, float precentage){
		if(visible){
			int realprecentage = (int) getRealScale(precentage);
			mPagerPercentage.setText(realprecentage + " %");
			mPagerPercentageView.setVisibility(VISIBLE);
		} else {
			mPagerPercentageView.setVisibility(GONE);
		}
	}

	/**
	 * Divides the screen width in millimetres by (paper width of page 1 × 1000 × precentage) and
	 * multiplies by 100. Example: 1080 px at 16 px per mm is 67.5 mm; a paper width of 0.3 with
	 * precentage 0.5 gives 150; 67.5 / 150 × 100 = 45. The paper width always comes from page 1 of
	 * the current item.
	 */
	public float getRealScale(float precentage){
		DisplayMetrics displaymetrics = new DisplayMetrics();
		((ViewerActivity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float mm_conversion = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());
		return ((float)displaymetrics.widthPixels / mm_conversion) / ((float)getCurrentPublisherItemPage().getAddress2D().GetPublisherItem2D().GetPaperWidth(1) * 1000.0f * precentage) * 100.0f;
	}

	public int getCurrentIndex() {
		return mPager.getCurrentItem();
	}

	/**
	 * True when an AC object can be picked from the zoom rect currently shown on the current page.
	 */
	public boolean canGoWithCurrentCameraTo3d() {
		Address2D current_2d_pointer_address = Address2D.CreateAddress2D(
				getCurrentPublisherItemPage().getAddress2D(),
				getCurrentZoomRect(getCurrentIndex()));

		AddressACObj ghost = current_2d_pointer_address.PickACObjectFromZoom();

		return ghost != null;
	}

	/**
	 * The open-3D button is disabled here and re-enabled in contentsWereReplaced. The current view
	 * is pushed onto history before navigating, so going back returns to this 2D position.
	 */
	public void goWithCurrentCameraTo3d(
			final Address3D				destination_camera_address,
			final Runnable				onArrival,
			final Runnable				onCompletion) {

		mViewerOpen3D.setEnabled(false);

		// Adding current position to the navigation stack
		// before moving forward
		final ViewerActivity viewerActivity = (ViewerActivity) getContext();
		viewerActivity.addCurrentDocumentToHistory();

		Address2D current_2d_pointer_address = Address2D.CreateAddress2D(
				getCurrentPublisherItemPage().getAddress2D(),
				getCurrentZoomRect(getCurrentIndex()));

		HistoryItem3D historyItem3D = new HistoryItem3D(destination_camera_address);

		AddressACObj ghost = current_2d_pointer_address.PickACObjectFromZoom();
		historyItem3D.setGhost(ghost);

		// The 3D transition animation plays only when a ghost object was picked from the current
		// zoom rect.
		historyItem3D.setPlayAnimation(ghost != null);

		// A null onCompletion clears any earlier finish callback on the activity. A non-null one
		// is wrapped so that it runs once and then clears itself.
		if ( onCompletion == null ) {
			viewerActivity.setOnAnimationFinished(null);
		} else {
			viewerActivity.setOnAnimationFinished(new Runnable() {

				@Override
				public void run() {

					onCompletion.run();
					viewerActivity.setOnAnimationFinished(null);

				}

			});
		}

		viewerActivity.getNavigation().openHistoryItemWithOptions(
				historyItem3D,
				null,
				false,
				false,
				onArrival,
				null,
				null);
	}

	/**
	 * Uses the same test as canGoWithCurrentCameraTo3d.
	 */
	public boolean canFindMostRelevant3d() {
		return canGoWithCurrentCameraTo3d();
	}

	/**
	 * Asks navigation for the 3D address that best matches the current 2D view, given the current
	 * 3D publisher item. When none is found, nothing happens and neither callback runs.
	 */
	public void goToMostRelevant3d(
			final Runnable onArrival,
			final Runnable onCompletion) {

		ViewerActivity viewerActivity = (ViewerActivity) getContext();

		Address2D current_2d_pointer_address = Address2D.CreateAddress2D(
				getCurrentPublisherItemPage().getAddress2D(),
				getCurrentZoomRect(getCurrentIndex()));

		Address3D destination_camera_address = viewerActivity.getNavigation().FindMostRelevant3D(
				current_2d_pointer_address,
				viewerActivity.getNavigation().getCurrentPublisherItem3D());

		if ( destination_camera_address != null ) {
			goWithCurrentCameraTo3d(
					destination_camera_address,
					onArrival,
					onCompletion);
		}

	}

	/**
	 * Sets the enabled state, text colour and click listener together, so a disabled button has no
	 * listener. A tap first hides a visible bookmark card, then goes to the most relevant 3D view
	 * without callbacks.
	 */
	public void setGo3DEnabled(boolean enable) {
		mViewerOpen3D.setEnabled(enable);
		if (enable) {
			mViewerOpen3D.setTextColor(ContextCompat.getColor(getContext(), R.color.viewer2d_open3d_text_tcolor));
			mViewerOpen3D.setEnabled(true);
			mViewerOpen3D.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					ViewerActivity viewerActivity = (ViewerActivity) getContext();
					if (viewerActivity.isBookmarkCardViewVisible()) {
						viewerActivity.hideBookmarkCardView(true, null);
					}
					goToMostRelevant3d(null, null);
				}
			});
		} else {
			mViewerOpen3D.setTextColor(ContextCompat.getColor(getContext(), R.color.viewer2d_open3d_text_tcolor_disabled));
			mViewerOpen3D.setEnabled(false);
			mViewerOpen3D.setOnClickListener(null);
		}
	}

	/**
	 * Does not clear the pager; it moves the pager to its preloaded state. didDisappear calls this
	 * once the view is hidden.
	 */
	public void stopTileLoading() {
		if (mPager != null) {
			mPager.moveToPreloadedState();
		}
	}

	public void startTileLoading() {
		if (mPager != null) {
			mPager.startTileLoading();
		}
	}

	/**
	 * Both this and setZonesEnabled read the flag from SettingsHelper, whereas setMarkersEnabled
	 * reads it from the activity.
	 */
	public void setMiniMapVisible() {
		boolean isMiniMapEnabled = SettingsHelper.isMapEnabled(this.getContext());
		mPager.setMiniMapEnable(isMiniMapEnabled);
	}

	public float[] getHighestZoomRect(int currentIndex) {
		return mPager.getHighestZoomRect(currentIndex);
	}

	public GSViewPager getPager() {
		return mPager;
	}

	public void setMarkersEnabled() {
		boolean markersEnabled = ((ViewerActivity)getContext()).isMarkersEnabled();
		mPager.setMarkersEnabled(markersEnabled);
	}

	public void setZonesEnabled() {
		boolean isZoneEnabled = SettingsHelper.isZoneEnabled(this.getContext());
		mPager.setZonesEnabled(isZoneEnabled);
	}

    /**
     * Accepts only HistoryItem2D instances that carry a non-null publisher item address.
     */
    @Override
    public boolean canOpen(HistoryItem historyItem) {
        return historyItem instanceof HistoryItem2D && ((HistoryItem2D)historyItem).getPublisherItem() != null;
    }

	/**
	 * The work runs later on the UI thread, when the controller executes the returned item. From
	 * 3D mode the same-sheet flag stays false even when the target sheet matches. Measure mode is
	 * left before the contents change, which drops the controller and pan tool.
	 */
	@Override
	public TransitionItem contentsWillBeReplaced(final HistoryItem withItem, TransitionController animator, boolean animateSwitch) {

		TransitionItem contentsWillBeReplaced = new TransitionItem("Viewer2D::contentsWillBeReplaced", new Runnable() {

			@Override
			public void run() {
				ViewerActivity viewerActivity = (ViewerActivity) getContext();
				mViewerActivityModeBeforeTransition = viewerActivity.getMode();
				mTransitioningBetweenViewsInTheSame2dLayout = false;
				if ( mViewerActivityModeBeforeTransition == ViewerActivity.MODE.MODE_2D && withItem instanceof HistoryItem2D ) {
					HistoryItem2D targetItem2D = (HistoryItem2D) withItem;
					PublisherItemPage publisherItemPage = mPager.getPublisherItemPage(mPager.getCurrentItem());
					if ( publisherItemPage != null ) {
						Address2D currentAddress = publisherItemPage.getAddress2D();
						Address2D targetAddress = targetItem2D.getPublisherItem();
						if ( currentAddress != null && targetAddress != null ) {
							PublisherItem2D currentPublisherItem = currentAddress.GetPublisherItem2D();
							PublisherItem2D targetPublisherItem = targetAddress.GetPublisherItem2D();
							if ( currentPublisherItem != null && targetPublisherItem != null ) {
								mTransitioningBetweenViewsInTheSame2dLayout = currentPublisherItem.equals(targetPublisherItem);
							}
						}
					}
				}

				if ( isInMeasureMode() ) {
					toggleMeasureMode2D();
				}
			}
		}, animator);
		contentsWillBeReplaced.setThread(TransitionItem.THREAD_UI);

		return contentsWillBeReplaced;
	}

	/**
	 * The cast assumes canOpen accepted the item. Pages are built lazily when no adapter exists
	 * yet. On the same sheet the pager stays on its page, so contentsWereReplaced can animate from
	 * the current zoom rect.
	 */
	@Override
	public TransitionItem replaceContents(HistoryItem historyItem, TransitionController animator) {
		final HistoryItem2D itemTo2D = (HistoryItem2D) historyItem;

		Runnable changeContents = new Runnable() {
			@Override
			public void run() {
				if (mPager.getAdapter() == null) {
					initializePages();
				}
				if ( ! mTransitioningBetweenViewsInTheSame2dLayout ) {
					Address2D targetAddress = itemTo2D.getPublisherItem();
					if (targetAddress != null) {
						selectPublisherItem(targetAddress.GetPublisherItem2D());
					}
				}
			}
		};
		TransitionItem replaceContents = new TransitionItem("Viewer2D::replaceContents", changeContents, ((ViewerActivity) getContext()).getNavigation());
		replaceContents.setThread(TransitionItem.THREAD_UI);
		return replaceContents;
	}

	/**
	 * There are three paths. A same-sheet animated transition shows the view at full alpha at
	 * once; its end signal comes from the zoom animator in contentsWereReplaced. Other animated
	 * transitions fade alpha from 0 to 1 over FADE_ANIMATION_LENGTH_MS. Non-animated transitions
	 * just show the view. Every path hides the 3D viewer, though the fade path does so only when
	 * its animation ends or is cancelled.
	 */
	@Override
	public TransitionItem willAppear(
			final TransitionController				animator,
			final boolean							animateIn,
			final boolean							signalTransitionEnd) {

		Runnable willAppear = new Runnable() {

			@Override
			public void run() {
				// Cleared first so that a fade parked by an earlier transition cannot start on top
				// of this one.
				mAfterCurrentViewLoadingFinishedAction = null;

				if (animateIn) {
					if ( mTransitioningBetweenViewsInTheSame2dLayout ) {
						setVisibility(View.VISIBLE);
						setAlpha(1f);
						ViewerActivity viewerActivity = (ViewerActivity) getContext();
						viewerActivity.getViewer3D().setVisibility(View.GONE);
					} else {
						final ValueAnimator fadein = ValueAnimator.ofFloat(
								0.0f, 1.0f);
						fadein.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							@Override
							public void onAnimationUpdate(ValueAnimator alphaAnimation) {
								final Float alpha = (Float) (alphaAnimation.getAnimatedValue());
								setAlpha(alpha);
							}
						});
						// End and cancel both force alpha to 1, hide the 3D viewer and, if
						// requested, report the finished transition. A cancelled fade therefore
						// still leaves the view fully shown.
						fadein.addListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationStart(Animator animation) {
								super.onAnimationStart(animation);
								setAlpha(0f);
							}

							@Override
							public void onAnimationCancel(Animator animation) {
								super.onAnimationCancel(animation);
								setAlpha(1f);
								ViewerActivity viewerActivity = (ViewerActivity) getContext();
								viewerActivity.getViewer3D().setVisibility(View.GONE);
								if(signalTransitionEnd){
									((ViewerActivity)getContext()).onTransitionToNewBookmarkItemCompleted();
								}
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								setAlpha(1f);
								ViewerActivity viewerActivity = (ViewerActivity) getContext();
								viewerActivity.getViewer3D().setVisibility(View.GONE);
								if(signalTransitionEnd){
									((ViewerActivity)getContext()).onTransitionToNewBookmarkItemCompleted();
								}
							}
						});
						fadein.setDuration(FADE_ANIMATION_LENGTH_MS);
						fadein.setInterpolator(new DecelerateInterpolator());

						// The view is made visible but transparent before the fade starts, so it
						// does not flash at full alpha while waiting for tiles.
						setVisibility(View.VISIBLE);
						setAlpha(0.0f);

						// When coming from a non-2D mode the tiles may not be ready yet, so the
						// fade is parked until onAllTileBitmapsLoaded reports the current page.
						if ( mViewerActivityModeBeforeTransition == ViewerActivity.MODE.MODE_2D ) {
							clearAnimation();
							fadein.start();
						} else {
							// Deferred until all tile bitmaps of the current page are loaded
							mAfterCurrentViewLoadingFinishedAction = new Runnable() {

								@Override
								public void run() {
									Log.d(TAG, "Starting delayed crossfade animation...");

									clearAnimation();
									fadein.start();
								}

							};
						}
					}
				} else {
					setVisibility(View.VISIBLE);
					ViewerActivity viewerActivity = (ViewerActivity) getContext();
					viewerActivity.getViewer3D().setVisibility(View.GONE);
				}
			}
		};
		TransitionItem willAppearItem = new TransitionItem("Viewer2D::willAppear", willAppear, animator);
		willAppearItem.setThread(TransitionItem.THREAD_UI);
		return willAppearItem;
	}

	/**
	 * The callback runs onViewInit, enables the open-3D button, sets the title, zooms, applies
	 * zones, and then runs onAfterViewSetupCompleted followed by onAfterTransitionFinished. It
	 * zooms when the item has a zoom rect that passes Address.hasZoom, or when the address has a
	 * default zoom rect.
	 */
	@Override
	public TransitionItem contentsWereReplaced(
			final HistoryItem							historyItem,
			TransitionController						transitionController,
			final boolean 				signalTransitionEnd,
			final Runnable 				onViewInit,
			final Runnable 				onAfterViewSetupCompleted,
			final Runnable 				onAfterTransitionFinished,
			final boolean				animatedTransition) {
		final HistoryItem2D historyItem2D = (HistoryItem2D) historyItem;

		final Runnable callback = new Runnable() {

			@Override
			public void run() {
				if (onViewInit != null)
					onViewInit.run();

				mViewerOpen3D.setEnabled(true);
				Address2D historyItemAddress = historyItem2D.getPublisherItem();

				ViewerActivity viewerActivity = (ViewerActivity) getContext();
				viewerActivity.setModelViewerActionBarActivityTitle(historyItemAddress.GetPublisherItem2D().GetTitle());

				if ((historyItem2D.getZoomRect() != null && Address.hasZoom(historyItem2D.getZoomRect())) || historyItemAddress.GetZoomRect(0) != null) {
					// hasZoom = true if the history item has a valid zoom rect,
					// otherwise = false
					boolean hasZoom = ((historyItem2D.getZoomRect() != null && Address.hasZoom(historyItem2D.getZoomRect())) ? true : false);
					// Without a usable item rect, calculate-scale is turned on, so
					// zoomToNormalizedZoomRect uses the address's default rect with Y swapped.
					historyItem2D.setCalculateScale(!hasZoom);

					// Reads the pager's current page before any zoom; both the start and end
					// addresses of the animation are built on this page.
					final Address2D currentAddress = mPager.getPublisherItemPage(mPager.getCurrentItem()).getAddress2D();

					boolean needsFallbackZoomOperation = true;

					// Trying to animate between the current view and the target one
					// if they are both on the same 2D layout sheet
					if ( mTransitioningBetweenViewsInTheSame2dLayout && animatedTransition ) {
						// The start is the rect currently shown. The end is the item's rect, or
						// the address's default rect when hasZoom is false.
						float[] safeStartZoomRect = mPager.getZoomRect(mPager.getCurrentItem());
						// Getting historyItem2D's address' normalized zoom rect
						// using the address' root zoom rect, if has zoom is false
						float[] safeEndZoomRect = hasZoom ? historyItem2D.getZoomRect() : historyItemAddress.GetZoomRect(0);

						boolean isAnimating = false;

						// Animate only if the zoom rects differ beyond this margin
						final float epsilon = 0.1f;
						PointF safeStartGlobalOffset = new PointF(0, 0);
						PointF safeEndGlobalOffset = new PointF(0, 0);
						float safeStartZoomScale = 0;
						float safeEndZoomScale = 0;
						boolean animateTilingViewPosition = false;

						// Animates only if some component differs by more than 0.1. Example: start
						// [0,0,1,1] and end [0.05,0,1,1] stay within tolerance, so the view jumps
						// there through the fallback zoom. An end of [0.3,0,1,1] animates instead.
						if (	Math.abs(safeStartZoomRect[0] - safeEndZoomRect[0]) > epsilon ||
								Math.abs(safeStartZoomRect[1] - safeEndZoomRect[1]) > epsilon ||
								Math.abs(safeStartZoomRect[2] - safeEndZoomRect[2]) > epsilon ||
								Math.abs(safeStartZoomRect[3] - safeEndZoomRect[3]) > epsilon ) {

							isAnimating = true;

							// With a tiling view, both rects are turned into a scale and a global
							// offset, and the animation interpolates those. Without one, it
							// interpolates the four rect components and reapplies the rect on
							// every frame.
							final GSTilingView tiling_view = mPager.findTilingView(mPager.getCurrentItem());
							if ( tiling_view != null ) {
								// Getting the zoom scales
								Address2D startAdrress = Address2D.CreateAddress2D(currentAddress, Address.swapY(safeStartZoomRect));
								Address2D endAdrress = Address2D.CreateAddress2D(currentAddress, Address.swapY(safeEndZoomRect));

								final GSTilingView.ZoomRectScaleInfo info1 = tiling_view.calculateZoomRectScaleForAddress(startAdrress);
								final GSTilingView.ZoomRectScaleInfo info2 = tiling_view.calculateZoomRectScaleForAddress(endAdrress);

								animateTilingViewPosition = true;

								safeStartZoomScale = info1.getScale();
								safeEndZoomScale = info2.getScale();

								// this will calculate a new center for a zoom rect of specified zoom scale
								safeStartGlobalOffset = tiling_view.calculateGlobalOffsetForZoomRectAndScale(safeStartZoomRect, safeStartZoomScale);
								safeEndGlobalOffset = tiling_view.calculateGlobalOffsetForZoomRectAndScale(safeEndZoomRect, safeEndZoomScale);
							}

							ValueAnimator zoomAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);

							// capturing these above calculated values
							// as values in an anonymous AnimatorUpdateListener
							final boolean			finalAnimationTilingViewPosition = animateTilingViewPosition;

							final PointF			finalStartGlobalOffset = safeStartGlobalOffset;
							final PointF			finalEndGlobalOffset = safeEndGlobalOffset;

							final float				finalStartZoomScale = safeStartZoomScale;
							final float				finalEndZoomScale = safeEndZoomScale;

							final float []			finalStartZoomRect = safeStartZoomRect;
							final float []			finalEndZoomRect = safeEndZoomRect;

							zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public void onAnimationUpdate(ValueAnimator alphaAnimation) {
									final Float animationValue = (Float) (alphaAnimation.getAnimatedValue());

									// Linear interpolation, e.g. at value 0.5 an x offset running
									// from 100 to 300 gives 200.
									if ( finalAnimationTilingViewPosition ) {
										float globalX = finalStartGlobalOffset.x + (finalEndGlobalOffset.x - finalStartGlobalOffset.x) * animationValue;
										float globalY = finalStartGlobalOffset.y + (finalEndGlobalOffset.y - finalStartGlobalOffset.y) * animationValue;
										float initialScale = finalStartZoomScale + (finalEndZoomScale - finalStartZoomScale) * animationValue;
										tiling_view.setGlobalOffsetAndScale(globalX, globalY, initialScale);
									} else {
										// Adding the animation frame to the current zoom rect
										float [] currentAnimatedZoomRect = new float[] {
												finalStartZoomRect[0] + (finalEndZoomRect[0] - finalStartZoomRect[0]) * animationValue,
												finalStartZoomRect[1] + (finalEndZoomRect[1] - finalStartZoomRect[1]) * animationValue,
												finalStartZoomRect[2] + (finalEndZoomRect[2] - finalStartZoomRect[2]) * animationValue,
												finalStartZoomRect[3] + (finalEndZoomRect[3] - finalStartZoomRect[3]) * animationValue
										};
										Address2D animatedAddress = Address2D.CreateAddress2D(currentAddress, Address.swapY(currentAnimatedZoomRect));
										HistoryItem2D historyItem = new HistoryItem2D(animatedAddress);
										historyItem.setCalculateScale(false);
										historyItem.setZoomrect(currentAnimatedZoomRect);
										// Setting the current zoomRect without
										// animating and checking the view position
										zoomToNormalizedZoomRect(historyItem, false, false, true);
									}
								}
							});

							zoomAnimator.addListener(new AnimatorListenerAdapter() {

								@Override
								public void onAnimationStart(Animator animation) {
									super.onAnimationStart(animation);
								}

								@Override
								public void onAnimationCancel(Animator animation) {
									super.onAnimationCancel(animation);
									// Calculating the HistoryItem2D's normalized zoom rect only considering it's zoom rect || address2D's zoom rect
									Address2D endAddress = Address2D.CreateAddress2D(currentAddress, Address.swapY(finalEndZoomRect));
									HistoryItem2D historyItem = new HistoryItem2D(endAddress);
									historyItem.setCalculateScale(false);
									historyItem.setZoomrect(finalEndZoomRect);

									// Final animation frame: setting the zoom rect
									// without animating, and checking the view position
									zoomToNormalizedZoomRect(historyItem, false, false, true);
									if(signalTransitionEnd){
										((ViewerActivity)getContext()).onTransitionToNewBookmarkItemCompleted();
									}
								}

								// The final frame applies the end rect with animate set to true,
								// which restarts tile loading and checks the position after
								// rendering. A cancel instead applies it without animation and
								// checks the translation at once. Both paths report the finished
								// transition if requested.
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);

									// Calculating the HistoryItem2D's normalized zoom rect only considering it's zoom rect || address2D's zoom rect
									Address2D endAddress = Address2D.CreateAddress2D(currentAddress, Address.swapY(finalEndZoomRect));
									HistoryItem2D historyItem = new HistoryItem2D(endAddress);
									historyItem.setCalculateScale(false);
									historyItem.setZoomrect(finalEndZoomRect);

									// Final animation frame: setting the zoom
									// rect with animation
									zoomToNormalizedZoomRect(historyItem, false, true, true);
									if(signalTransitionEnd){
										((ViewerActivity)getContext()).onTransitionToNewBookmarkItemCompleted();
									}
								}
							});
							zoomAnimator.setDuration(FADE_ANIMATION_LENGTH_MS);
							zoomAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
							clearAnimation();
							zoomAnimator.start();
						}
						// A fallback zoom is needed unless a zoom animation was actually started,
						// which covers different sheets, non-animated transitions and rects within
						// the 0.1 tolerance.
						needsFallbackZoomOperation = !isAnimating;
					}

					if (needsFallbackZoomOperation) {
						// Navigating directly to the desired zoom rectangle
						// when no zoom animation was started
						zoomToNormalizedZoomRect(historyItem2D, historyItem2D.getPlayAnimation(), true, true);
					}
				} else if (mPager != null) {
					// With no zoom rect to apply, the pager's current index is simply set again.
					mPager.setCurrentItem(mPager.getCurrentItem());
				}

				setZonesEnabled();
				if (onAfterViewSetupCompleted != null) {
					onAfterViewSetupCompleted.run();
				}

				if (onAfterTransitionFinished != null) {
					onAfterTransitionFinished.run();
				}
			}
		};

		ViewerActivity viewerActivity = (ViewerActivity) getContext();
		TransitionItem replaceContents = new TransitionItem("Viewer2D::contentsWereReplaced", callback, viewerActivity.getNavigation());
		replaceContents.setThread(TransitionItem.THREAD_UI);

		return replaceContents;
	}

	/**
	 * Acts only while the view is visible. Without animation it becomes GONE and stops tile
	 * loading at once. With animation it runs the platform fade-out over FADE_ANIMATION_LENGTH_MS
	 * and does both only when the fade ends.
	 */
	@Override
	public TransitionItem didDisappear(TransitionController animator, final boolean animate) {

		Runnable callback = new Runnable() {
			@Override
			public void run() {
				if (getVisibility() == View.VISIBLE) {
					if (!animate) {
						setVisibility(GONE);
						stopTileLoading();
					} else {
						Animation fadeAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
						fadeAnim.setDuration(FADE_ANIMATION_LENGTH_MS);
						fadeAnim.setStartOffset(0);
						fadeAnim.setStartTime(System.currentTimeMillis());
						setAnimation(fadeAnim);

						fadeAnim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation arg0) {
								// The view stays VISIBLE while fading, so the fade-out can be
								// seen.
								setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation arg0) {
							}

							@Override
							public void onAnimationEnd(Animation arg0) {
								setVisibility(View.GONE);
								XLog.d("Viewer2D", "**** Animation: ended");
								stopTileLoading();
							}
						});
						startAnimation(fadeAnim);
					}
				}
			}
		};

		TransitionItem didDisappear = new TransitionItem("Viewer2D::didDisappear", callback, animator);
		didDisappear.setThread(TransitionItem.THREAD_UI);
		return didDisappear;
	}

	@Override
	public View getViewController() {
		return this;
	}

	@Override
	public int transitionStyle(HistoryItem item) {
		// Returns 0 for every item.
		return 0;
	}

	@Override
	public void onTilingViewStateChanged(int pageIndex, GSTilingView.PageState pageState) {
	}

	/**
	 * Only the current page's load completes a parked fade; loads of neighbouring pages leave it
	 * pending. Clearing it after the run makes sure it runs once.
	 */
	@Override
	public void onAllTileBitmapsLoaded(int pageIndex) {
		if (mAfterCurrentViewLoadingFinishedAction != null
				&& pageIndex == mPager.getCurrentItem()) {
			mAfterCurrentViewLoadingFinishedAction.run();
			mAfterCurrentViewLoadingFinishedAction = null;
		}
	}

	@Override
	public void onRedrawRequestSequenceStopped() {
	}

	/**
	 * Returns null when there is no pager.
	 */
	public Bitmap getCaptureScreen() {
		if (mPager != null) {
			return mPager.getCaptureScreen();
		}
		return null;
	}

	// Get the state of if we are in measure mode
	public boolean isInMeasureMode() {
		return mIsInMeasureMode;
	}

	/**
	 * True once a tiling view exists for the current page.
	 */
	public boolean isMeasureViewVisible() {
		if( mPager == null ) {
			return false;
		}
		GSTilingView tilingView = mPager.findTilingView(mPager.getCurrentItem());
		return tilingView != null;
	}

	// Toggles measure Mode
	public void toggleMeasureMode2D() {
		// Leaving measure mode stops the engine, hides the pan tool and label, removes the popup
		// and destroys the labels. It then redraws with the flag already false, so labels are not
		// laid out again, and finally drops the controller and pan tool.
		if ( mIsInMeasureMode ) {
			mIsInMeasureMode = false;
			MeasureSystem.stopMeasure2D();

			mMeasurePanTool.setVisible(false);
			setDrawingSelectorLabelVisible(false);

			( (ViewerActivity) getContext() ).removeMeasurePopup();

			mMeasureController.destroyLabels();

			// Helps to clean up labels from view.
			redrawMeasureBaseView(false);

			//destroy the pan tool
			mMeasurePanTool = null;
			mMeasureController = null;

		} else {
			// Without a valid license nothing changes, and mIsInMeasureMode stays false.
			if ( ! MeasureController.checkLicense ( (ViewerActivity) getContext() ) ) {
				return;
			}

			// start the measure engine
			MeasureSystem.startMeasure2D(mPager.getPublisherItemPage(mPager.getCurrentItem()).getAddress2D());

			ViewerActivity viewerActivity = (ViewerActivity)getContext();
			// The frame and the controller reference each other: the controller gets the frame,
			// and the frame gets the controller as its label updater. This view is passed as both
			// listener and coordinate converter.
			MeasurePolygon2DWrapper frame = new MeasurePolygon2DWrapper(viewerActivity);

			mMeasureController = new MeasureController(viewerActivity, frame, this, this);
			frame.setMeasureLabelUpdater(mMeasureController);

			// create the pan tools controller
			ImageView handleView = (ImageView) mPager.getViewRootForPage(mPager.getCurrentItem()).findViewById(R.id.measure_pan_tool_handle);
			mMeasurePanTool = new MeasurePanTool(this, handleView, mMeasureController, frame.isMagnificationEnabled());
			mMeasureController.setMeasurePanTool(mMeasurePanTool);

			// enable the view
			mIsInMeasureMode = true;

			// set here 1dp
			float epsilon = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
			mMeasureController.handleNavigation(epsilon);

			// set the content view used by the magnifier glass of the pan tool
			android.view.View contentViewRoot = mPager.findMeasureGlassContentView(mPager.getCurrentItem());
			if(contentViewRoot != null) {
				mMeasurePanTool.setGlassView(contentViewRoot);
			}

			// start the measure controller object
			mMeasureController.startMeasure();
			NetLogger.measureUsedIn3d(false);
		}
	}

	public MeasureController getMeasureController() {
		return mMeasureController;
	}

	/**
	 * Label texts are refreshed only in measure mode, because the controller exists only then.
	 */
	public void onUnitChanged() {
		if (mIsInMeasureMode) {
			mMeasureController.updateEveryLabelText();
		}
	}

	/**
	 * Labels are re-laid-out only in measure mode and when asked. The current page's tiling view
	 * is invalidated either way, and that is what clears the labels on exit.
	 */
	@Override
	public void redrawMeasureBaseView(boolean callSetFrameAndVisibilityOfLabels) {
		if (mIsInMeasureMode && callSetFrameAndVisibilityOfLabels) {
			mMeasureController.setFrameAndVisibilityOfLabels();
		}

		GSTilingView tilingView = mPager.findTilingView(mPager.getCurrentItem());
		if ( tilingView != null ) {
			// Causes a redraw of the tiling view
			tilingView.invalidate();
		}
	}

	// Convert between the coordinate systems
	@Override
	public PointF modelSpacePointToScreen(PointF point) {
		// Delegates to the measure overlay of the current page's tiling view, and returns null
		// while that view does not exist.
		PointF			result = null;

		GSTilingView	tilingView = mPager.findTilingView(mPager.getCurrentItem());
		if ( tilingView != null ) {
			result = tilingView.getMeasureOverlay2DView().modelSpacePointToScreen(point);
		}

		return result;
	}

	@Override
	public PointF screenPointToModelSpace(PointF point) {
		// The inverse of modelSpacePointToScreen, with the same null result when no tiling view
		// exists.
		PointF			result = null;

		GSTilingView	tilingView = mPager.findTilingView(mPager.getCurrentItem());
		if ( tilingView != null ) {
			result = tilingView.getMeasureOverlay2DView().screenPointToModelSpace(point);
		}

		return result;
	}

	@Override
	public int getMeasureViewHeight() {
		// Reports 0 when the current page has no tiling view yet.
		GSTilingView	tilingView = mPager.findTilingView(mPager.getCurrentItem());
		if ( tilingView != null ) {
			return tilingView.getMeasureOverlay2DView().getMeasuredHeight();
		} else {
			return 0;
		}
	}

	/**
	 * INVISIBLE rather than GONE, so the label keeps its space in the layout.
	 */
	public void setDrawingSelectorLabelVisible(boolean visible) {
		mDrawingSelectorLabel.setVisibility( visible ? View.VISIBLE : View.INVISIBLE );
	}

	public void setDrawingSelectorLabelText(String drawingName, String scale) {
		mDrawingSelectorLabelName.setText(drawingName);
		mDrawingSelectorLabelScale.setText(scale);
	}

	/**
	 * Hands the activity and the label view to the measure controller created by
	 * toggleMeasureMode2D.
	 */
	public void onDrawingSelectorLabelTapped() {
		ViewerActivity activity = (ViewerActivity) getContext();
		mMeasureController.onDrawingSelectorLabelTapped(activity, mDrawingSelectorLabel);
	}

	/**
	 * Both the open-3D container and its text are hidden while presentation mode is open.
	 */
	public void onBeforePresentationModeOpened() {
		mViewerOpen3DView.setVisibility(INVISIBLE);
		mViewerOpen3D.setVisibility(INVISIBLE);
	}

	/**
	 * The marker state is read again from the activity after presentation mode opens and after it
	 * closes.
	 */
	public void onAfterPresentationModeOpened() {
		setMarkersEnabled();
	}

	public void onAfterPresentationModeClosed() {
		mViewerOpen3DView.setVisibility(VISIBLE);
		mViewerOpen3D.setVisibility(VISIBLE);
		setMarkersEnabled();
	}

}
