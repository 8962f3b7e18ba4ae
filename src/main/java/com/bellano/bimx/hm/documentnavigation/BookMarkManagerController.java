/*
 * A bottom-up Android panel that lets the user switch between three bookmark lists (favorites,
 * history and relevant views) and forwards the user's choices to a host listener. Selecting a tab
 * highlights its icon and underline, then builds a fresh list view, swaps it into the content area
 * and records it as the current view. Row events come back through the inner listener classes,
 * which mostly pass them straight to the host's BookMarkControllerListener. All three lists share
 * one preview-image queue, which is cleared on every tab switch and cancelled when the panel
 * leaves the window. setViewerActivity must run before init, because init immediately builds the
 * favorites view, which reads the activity's 3D viewer.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bellano.bimx.LicenseManager;
import com.bellano.bimx.R;
import com.bellano.bimx.Viewer2D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.dialogs.BookmarkAlert;
import com.bellano.bimx.gallery.GalleryController;
import com.bellano.bimx.hm.bitmap.BIMxFilePreviewQueue;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.IconTextView;
import com.bellano.bimx.utils.NetLogger;

/**
 * BookMark Manager Controller 
 */
public class BookMarkManagerController extends LinearLayout {
	/**
	 * Callbacks the hosting screen implements; the controller only forwards events here and never
	 * changes navigation itself.
	 */
	public static interface BookMarkControllerListener {
		public void clickFitOnScreen();
		public void clickHomeView();
		public void clickActualSize(BookMark bookMark);
        public void onFavoriteDeleteAll();
        public void closePopup();
        public void onHistoryDeleteAll();
        public void onFavorite2DSelected(HistoryItem2D historyItem);
        public void onFavorite3DSelected(HistoryItem3D historyItem);
        public void onHistory2DSelected(HistoryItem2D historyItem);
        public void onHistory3DSelected(HistoryItem3D historyItem);
        public void onRelevant2DSelected(HistoryItem2D historyItem);
        public void onRelevant3DSelected(HistoryItem2D historyItem);
	}
	
	/**
	 * Set by every constructor, so init can inflate the layout whichever way the view was created.
	 */
	LayoutInflater mInflater;
	private LinearLayout mContentView;
	/**
	 * Container the list views are swapped in and out of; falls back to this panel when the layout
	 * lacks the expected id.
	 */
	private LinearLayout mBookMarkManagerView;

	private LinearLayout mFavoriteLayout;
	private LinearLayout mHistoryLayout;
	private LinearLayout mRelevantLayout;
	private IconTextView mFavoriteIcon;
    private IconTextView mHistoryIcon;
    private IconTextView mRelevantIcon;
	private View mFavoriteLine;
    private View mHistoryLine;
    private View mRelevantLine;
    private BookMarkFavoriteView mFavorites;
    private BookMarkHistoryView mHistories;
    private BookMarkRelevantView mRelevants;
    /**
     * The one list view attached to mBookMarkManagerView at a time; null until the first show
     * call.
     */
    private View mCurrentView;
	
	private BookMarkControllerListener mBookMarkControllerListener;
	private ViewerActivity mViewerActivity;
	/**
	 * Only the (Context, MODE) constructor sets this; views built from XML keep it null until
	 * setMode is called.
	 */
	private ViewerActivity.MODE mMode;
	
	/**
	 * Preview loader shared by whichever list view is current; created and started in init.
	 */
	private BIMxFilePreviewQueue mQueue;
	
	public BookMarkManagerController(Context context, ViewerActivity.MODE mode) {
			super(context);
		this.mMode = mode;
		mInflater = LayoutInflater.from(context);
	}

	public BookMarkManagerController(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
	}

	public BookMarkManagerController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
	}


	/**
	 * Calling init again removes the old children first, so the layout is not inflated twice into
	 * the same panel.
	 */
	public void init() {
		this.removeAllViews();
		mQueue = new BIMxFilePreviewQueue(getContext() );
		mQueue.start();
		
		this.setOrientation(LinearLayout.VERTICAL);
		
		// inflate with this as root attaches the layout to this panel and returns the panel
		// itself, which is why the result can be cast to LinearLayout.
		mContentView = (LinearLayout)mInflater.inflate(R.layout.bookmark_manager_controller, this);
		
		mBookMarkManagerView = (LinearLayout)mContentView.findViewById(R.id.bookmark_manager_view);
		if ( mBookMarkManagerView == null)
		    mBookMarkManagerView = this;
		mFavoriteLayout = (LinearLayout)mContentView.findViewById(R.id.bookmarkmanager_favorite_layout);
		mFavoriteIcon = (IconTextView)mContentView.findViewById(R.id.bookmarkmanager_favoirte_icon);
		mFavoriteIcon.setup(R.string.ICON_BOOKMARK_CONTROLLER_FAVORITE, R.string.ICON_BOOKMARK_CONTROLLER_FAVORITE_SEL);
		mFavoriteLine = findViewById(R.id.bookmarkmanager_favorite_line);
		mHistoryLayout = (LinearLayout)mContentView.findViewById(R.id.bookmarkmanager_history_layout);
		mHistoryIcon = (IconTextView)mContentView.findViewById(R.id.bookmarkmanager_history_icon);
		mHistoryIcon.setup(R.string.ICON_BOOKMARK_CONTROLLER_HISTORY, R.string.ICON_BOOKMARK_CONTROLLER_HISTORY_SEL);
		mHistoryLine = findViewById(R.id.bookmarkmanager_history_line);
		mRelevantLayout =(LinearLayout)mContentView.findViewById(R.id.bookmarkmanager_relevant_layout);
		mRelevantIcon = (IconTextView)mContentView.findViewById(R.id.bookmarkmanager_relevant_icon);
		mRelevantIcon.setup(R.string.ICON_BOOKMARK_CONTROLLER_RELEVANT, R.string.ICON_BOOKMARK_CONTROLLER_RELEVANT_SEL);
		mRelevantLine = findViewById(R.id.bookmarkmanager_relevant_line);
		
		// The three tab handlers follow one pattern: activate one icon and underline, hide the
		// other two, then rebuild that tab's list.
		mFavoriteLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mRelevantIcon.setActive(false);
				mHistoryIcon.setActive(false);
				mFavoriteIcon.setActive(true);

				mFavoriteLine.setVisibility(View.VISIBLE);
				mHistoryLine.setVisibility(View.INVISIBLE);
				mRelevantLine.setVisibility(View.INVISIBLE);

				showFavoriteView();
			}
		});
		
		mHistoryLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
                mRelevantIcon.setActive(false);
				mHistoryIcon.setActive(true);
				mFavoriteIcon.setActive(false);

				mFavoriteLine.setVisibility(View.INVISIBLE);
				mHistoryLine.setVisibility(View.VISIBLE);
				mRelevantLine.setVisibility(View.INVISIBLE);
				
				// History and relevant tabs log whether they were opened in 3D; the favorites tab
				// does not log.
				NetLogger.historyOpenedin3d(mViewerActivity.isIn3DMode());
				showHistoryView();
			}
		});
		
		mRelevantLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
            mRelevantIcon.setActive(true);
				mHistoryIcon.setActive(false);
				mFavoriteIcon.setActive(false);

				mFavoriteLine.setVisibility(View.INVISIBLE);
				mHistoryLine.setVisibility(View.INVISIBLE);
				mRelevantLine.setVisibility(View.VISIBLE);
				
				NetLogger.relevantsOpenedin3d(mViewerActivity.isIn3DMode());
				showRelevantView();
			}
		});
		
		// Favorites is the default tab; the other icons and underlines keep their layout defaults.
		mFavoriteIcon.setActive(true);
		mFavoriteLine.setVisibility(View.VISIBLE);
		
		showFavoriteView();
	}
	
	
	// 0 = favorites, 1 = history, 2 = relevant
	public int getCurrentViewId(){
		// Any view that is neither history nor relevant maps to 0, so favorites is also the
		// fallback. This needs mCurrentView to be set, which init guarantees.
		int ret = 0;
		if( mCurrentView.equals(mHistories) ){
			ret = 1;
		}else if( mCurrentView.equals(mRelevants) ){
			ret = 2;
		}
		
		return ret;
	}
	/**
	 * Restores a tab from the id returned by getCurrentViewId; ids outside 0 to 2 change nothing.
	 * Unlike a tap, it does not log to NetLogger.
	 */
	public void openViewWithID(int id){
		switch (id) {
		case 0:
			mRelevantIcon.setActive(false);
			mHistoryIcon.setActive(false);
			mFavoriteIcon.setActive(true);

			mFavoriteLine.setVisibility(View.VISIBLE);
			mHistoryLine.setVisibility(View.INVISIBLE);
			mRelevantLine.setVisibility(View.INVISIBLE);

			showFavoriteView();
			break;
		case 1:
			mRelevantIcon.setActive(false);
			mHistoryIcon.setActive(true);
			mFavoriteIcon.setActive(false);

			mFavoriteLine.setVisibility(View.INVISIBLE);
			mHistoryLine.setVisibility(View.VISIBLE);
			mRelevantLine.setVisibility(View.INVISIBLE);

			showHistoryView();
			break;
		case 2:
			mRelevantIcon.setActive(true);
			mHistoryIcon.setActive(false);
			mFavoriteIcon.setActive(false);

			mFavoriteLine.setVisibility(View.INVISIBLE);
			mHistoryLine.setVisibility(View.INVISIBLE);
			mRelevantLine.setVisibility(View.VISIBLE);

			showRelevantView();
		default:
			break;
		}
	}
	/**
	 * Translates favorite-list row events into host callbacks, adding licensing and capture logic
	 * for new favorites.
	 */
	public class FavoriteListener implements BookMarkFavoriteView.FavoriteListViewListener {

		@Override
		public void onFitOnScreenClick() {
			mBookMarkControllerListener.clickFitOnScreen();
		}
		
		@Override
		public void onHomeViewClick() {
			mBookMarkControllerListener.clickHomeView();
		}
		
		@Override
		public void onActualSizeClick(BookMark bookMark) {
			mBookMarkControllerListener.clickActualSize(bookMark);
		}
		
		@Override
		public void onFavoriteDelete(int pos) {
			onDeleteFavorite(pos);
		}
		
		@Override
		public void onFavoritreDeleteAll() {
		    // The favorites list is rebuilt only after the host has handled delete-all, so the new
		    // view reflects the emptied store.
		    if(mBookMarkControllerListener != null) {
		        mBookMarkControllerListener.onFavoriteDeleteAll();
		        showFavoriteView();
		    }
		}
		
		@Override
		public void onShowMoreClick() {
		}
		
		 @Override
		    public void onFavoriteSelected(BookMark bookMark){
	            mBookMarkControllerListener.onFavorite2DSelected(bookMark.getHistoryItem2D());
	        }
		 
		 @Override
		    public void onFavorite3DSelected(BookMark bookMark){
			    mBookMarkControllerListener.onFavorite3DSelected(bookMark.getHistoryItem3D());
	        }
		 /**
		  * Adding a favorite requires a licensed model; otherwise a purchase prompt for
		  * bookmarking is shown and nothing is captured.
		  */
		 @Override
		    public void onFavoriteAdd(){
            final ModelManager mm = ModelManager.Get();
            LicenseManager lm = LicenseManager.getInstance();
            if ( !lm.isModelLicensed(mm.GetCurrentHyperModelID()) ) {
                lm.purchaseAlert( mm.GetCurrentHyperModelID(), LicenseManager.PurchaseAlertCause.Bookmarking, mViewerActivity.getFragmentManager() );
                return;
            }
		     // The mode given to the controller, not the activity's mode, decides which capture
		     // path runs.
		     if( BookMarkManagerController.this.mMode == ViewerActivity.MODE.MODE_3D ){
                // The list is flagged as busy because the capture finishes later on the 3D
                // viewer's thread.
                mFavorites.addInProgress(true);
		        // Capture and save run inside the 3D viewer's event queue, so they happen on that
		        // thread. The tree refresh is then posted back to the UI thread, which owns the
		        // views.
		        mViewerActivity.getViewer3D().queueEvent(new Runnable()
                {

                    @Override
                    public void run() {
                        // capture a new History3D to favorites
                        mViewerActivity.getNavigation().captureHistoryItem3D(true, null);
                        mViewerActivity.getNavigation().saveCapturedHistory3D();
                        // refresh tree view
                        mViewerActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mViewerActivity.refreshTree();
                                
                            }
                        });
                    }

                });
            } else {
                // 2D favorites are built from the current document's history item; any other item
                // type is ignored, but the list is still rebuilt.
                HistoryItem navHistoryItem = mViewerActivity.getNavigation().getHistoryItemFromCurrentDocument();
                if ( navHistoryItem instanceof HistoryItem2D )
                {
                    HistoryItem2D navHistoryItem2D = (HistoryItem2D) navHistoryItem;
                    Viewer2D viewerInst = mViewerActivity.getViewer2D();
                    // Zoom rect, normalized zoom rect and scale are all read for the viewer's
                    // current index, so the bookmark reopens the same region at the same zoom.
                    navHistoryItem2D.setZoomrect(viewerInst.getCurrentZoomRect( viewerInst.getCurrentIndex() ));
                    navHistoryItem2D.setNormalizedZoomRect(viewerInst.getCurrentNormalizedZoomRect( viewerInst.getCurrentIndex() ));
                    navHistoryItem2D.setScale(viewerInst.getCurrentScale( viewerInst.getCurrentIndex() ));
                    mm.getBookmarkManager().addToFavorites(navHistoryItem2D);
                    
                    mViewerActivity.refreshTree();
                }
                showFavoriteView();
            }
		    }
    }

	/**
	 * Forwards history-row events to the host; single deletions go through a confirmation dialog
	 * instead.
	 */
	public class HistoryListener implements BookMarkHistoryView.HistoryListViewListener {

		@Override
		public void onHistorDeleteAll() {
            if(mBookMarkControllerListener != null) {
                mBookMarkControllerListener.onHistoryDeleteAll();
                showHistoryView();
            }
		}
		
        @Override
        public void onHistorySelected(BookMark bookMark){
            mBookMarkControllerListener.onHistory2DSelected(bookMark.getHistoryItem2D());
        }
        @Override
        public void onHistory3DSelected(BookMark bookMark){
            mBookMarkControllerListener.onHistory3DSelected(bookMark.getHistoryItem3D());
        }
        @Override
		public void onHistoryDelete(int pos){
			onDeleteHistory(pos);
		}
	}
	
	
	/**
	 * Forwards relevant-row selections to the host; both callbacks hand over the bookmark's 2D
	 * history item.
	 */
	public class RelevantListener implements BookMarkRelevantView.RelevantListViewListener {
		   @Override
        public void onRelevantSelected(BookMark bookMark){
	            mBookMarkControllerListener.onRelevant2DSelected(bookMark.getHistoryItem2D());
	        }
		   @Override
		    public void onRelevant3DSelected(BookMark bookMark){
	            mBookMarkControllerListener.onRelevant3DSelected(bookMark.getHistoryItem2D());
	        }
			
	}
	
	
	
	public BookMarkControllerListener getBookMarkControllerListener() {
		return mBookMarkControllerListener;
	}

	public void setBookMarkControllerListener(
			BookMarkControllerListener bookMarkControllerListener) {
		this.mBookMarkControllerListener = bookMarkControllerListener;
	}

	public void setViewerActivity(ViewerActivity viewerActivity) {
		this.mViewerActivity = viewerActivity;
	}

	public void setMode(ViewerActivity.MODE mode) {
		this.mMode = mode;
	}

	/**
	 * Each call discards any pending previews and the old view, then builds a new favorites view,
	 * so the list always reflects the current store.
	 */
	public void showFavoriteView(){
		mQueue.clearQueue();
		
		if(mCurrentView != null){
			mBookMarkManagerView.removeView(mCurrentView);
		}
		
		mFavorites = new BookMarkFavoriteView(getContext(), mMode);
		mFavorites.setImageQueue(mQueue);
		mFavorites.setFavoriteListViewListener(new FavoriteListener());
		// Gallery handling applies only when a gallery controller exists and is not restricted;
		// otherwise the plain favorites list is set up.
		GalleryController galleryController = mViewerActivity.getViewer3D().getGalleryController();
		if ( galleryController != null && !galleryController.isRestricted() ) {
    		// This branch checks the activity's current mode, while the view itself was created
    		// with mMode.
    		if ( mViewerActivity.getMode() != ViewerActivity.MODE.MODE_3D ) {
                mFavorites.setupFavoriteView();
    		} else {
    		    boolean showGallery = true;
                // After a required reload, the gallery section is shown only when the load found
                // at least one item, for example hidden when numberOfItems() returns 0.
                if ( galleryController.isReloadNeeded() ) {
                    galleryController.setBookMarkFavoriteView(mFavorites);
                    galleryController.setImageSizes();
                    galleryController.loadImages();
                    showGallery = galleryController.numberOfItems() > 0;
                    mFavorites.setupFavoriteView(showGallery);
                } else {
                    // With no load running, the cached gallery container is refreshed and reused.
                    // During a load the new view is registered with the controller, and the
                    // gallery area is shown right away.
                    if ( !galleryController.isLoadingImages() ) {
                        galleryController.refreshImages();
                        mFavorites.setGalleryView(galleryController.getGalleryContainer());
                        mFavorites.setupFavoriteView();
                    } else {
                        galleryController.setBookMarkFavoriteView(mFavorites);
                        mFavorites.setupFavoriteView(true);
                    }
                }
            }
		} else {
		    mFavorites.setupFavoriteView();
        }

		// Width fills the parent; height 0 with weight 1 makes the list take whatever vertical
		// space the sibling views leave.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
		params.weight = 1;
		mFavorites.setLayoutParams(params);
		
		// Index 0 places the list before any other children of mBookMarkManagerView.
		mBookMarkManagerView.addView(mFavorites, 0);
		
		mCurrentView = mFavorites;
	}
	
	/**
	 * Rebuilds the history list the same way as showFavoriteView, without gallery handling.
	 */
	public void showHistoryView(){
		mQueue.clearQueue();
		
		if(mCurrentView != null){
			mBookMarkManagerView.removeView(mCurrentView);
		}
		
		mHistories = new BookMarkHistoryView(getContext(), mMode);
		mHistories.setImageQueue(mQueue);
		mHistories.setHistoryListViewListener(new HistoryListener());
		mHistories.setupHistoryView();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
		params.weight = 1;
		mHistories.setLayoutParams(params);
		
		mBookMarkManagerView.addView(mHistories, 0);
		
		mCurrentView = mHistories;
	}
	
	/**
	 * Rebuilds the relevant list the same way as showHistoryView.
	 */
	public void showRelevantView(){
		mQueue.clearQueue();
		
		if(mCurrentView != null){
			mBookMarkManagerView.removeView(mCurrentView);
		}
		
		mRelevants = new BookMarkRelevantView(getContext(), mMode);
		mRelevants.setImageQueue(mQueue);
		mRelevants.setRelevantListViewListener(new RelevantListener());
		mRelevants.setupRelevantView();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
		params.weight = 1;
		mRelevants.setLayoutParams(params);
		
		mBookMarkManagerView.addView(mRelevants, 0);
		
		mCurrentView = mRelevants;
	}
	
	/**
	 * Null-safe, so it can be called before init, when no view has been shown yet.
	 */
	public boolean isFavoriteShown() {
		return (mCurrentView != null && mCurrentView.equals(mFavorites));
	}
	
	/**
	 * Releases bitmaps of every list view created so far, including ones not currently attached,
	 * because each field keeps its last instance.
	 */
	public void cleanListViews() {
		if(null != mFavorites) {
			mFavorites.cleanBitmaps();
		}
		if(null != mHistories) {
			mHistories.cleanBitmaps();
		}
		if(null != mRelevants) {
			mRelevants.cleanBitmaps();
		}
	}
	
    /**
     * Only opens a confirmation dialog carrying the row index; the deletion itself is left to the
     * dialog.
     */
    private void onDeleteHistory(int position) {
        FragmentManager fragmentManager = mViewerActivity.getFragmentManager();
        BookmarkAlert.createWithIndex(BookmarkAlert.Type.DeleteHistory, position).show(fragmentManager, "dialog");
    }
    private void onDeleteFavorite(int position) {
    	FragmentManager fragmentManager = mViewerActivity.getFragmentManager();
        BookmarkAlert.createWithIndex(BookmarkAlert.Type.DeleteFavorite, position).show(fragmentManager, "dialog");
    }

    /**
     * The null check covers a panel that is detached without init ever having run. Clearing before
     * cancelling drops pending preview work first.
     */
    @Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    if( mQueue != null ) {
	      mQueue.clearQueue();
          mQueue.cancel();
	    }
	}
}
