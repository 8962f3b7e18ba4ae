/*
 * Builds and shows a bookmark list: two command entries chosen by viewer mode, then a titled
 * section of saved favorites, then optionally a titled gallery section whose view is attached as
 * the list footer. setupFavoriteView creates the child views and the adapter, so it must run
 * before most other methods. The image queue, classic flag, gallery view and listener are read at
 * that moment, so they should be set first. The two buttons read the listener again when clicked.
 * Opening an item is handled here by FavoriteListener, which marks the item open and starts a
 * ScrollThread that glides it toward the middle of the list.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.gallery.view.GalleryContainerView;
import com.bellano.bimx.hm.bitmap.BIMxFilePreviewQueue;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.modelmanager.ModelManager;

import java.util.ArrayList;
import java.util.Locale;

public class BookMarkFavoriteView extends BaseDocumentListView
{
	private LinearLayout  	   		mFavoriteView;
	private TextView	  	   		mFavoriteTitle;
	private ListView	  	   		mFavoriteList;
	private TextView 		   		mFavoriteAdd;
	private ProgressBar		   		mAddProgress;
	private TextView 		   		mFavoriteDeleteAll;
	private BookMarkAdapter    		mAdapter;
	LayoutInflater             		mInflater;
	private FavoriteListViewListener mFavoriteListener;
	private BIMxFilePreviewQueue   	imageQueue; 
	/**
	 * Backing list shared with the adapter; it is rebuilt on every setup, and FavoriteListener
	 * changes its open flags in place.
	 */
	private ArrayList<BookMark>    	mListIn;
	/**
	 * Null when the view is built by the XML constructors, which sends setup into the non-2D
	 * command branch.
	 */
	private ViewerActivity.MODE     mMode;
	private boolean					mClassicMode;
	private GalleryContainerView	mGalleryView;
	
	
	/**************************************************************************************************
	********************************   Public interface implementation   ******************************
	**************************************************************************************************/

	public static interface FavoriteListViewListener
	{
		public void onFavoriteAdd();
		public void onFavoriteSelected(BookMark item);
		public void onFavorite3DSelected(BookMark item);
		public void onFavoriteDelete(int position);
		public void onFavoritreDeleteAll();
		public void onFitOnScreenClick();
		public void onActualSizeClick(BookMark item);
		public void onHomeViewClick();
		public void onShowMoreClick();
	}

	public class FavoriteListener implements BookMarkAdapter.FavoriteAdapterListener {
		/**
		 * Opens every entry equal to item, closes all others and refreshes the rows, then scrolls.
		 * Example: list height 1000, open height 300, image height 200 and top 100 give h =
		 * (1000-300-200)/2 - 100 = 150, so the row moves from offset 100 to 250.
		 */
		@Override
		public void FavoriteItemOpen(BookMark item, int position, int top) {
			for (int i = 0; i < mListIn.size(); i++) {
				BookMark bookmark = mListIn.get(i);
				if(bookmark.equals(item)){
					bookmark.setOpen(true);
				}
				else{
					bookmark.setOpen(false);
				}
			}
			mAdapter.notifyDataSetChanged();
			
			// Scroll so that the opened item ends up centered in the list
			int hmmin = (int)getContext().getResources().getDimension(R.dimen.bookmark_item_open_height);
			int dw = (int)getContext().getResources().getDimension(R.dimen.bookmark_item_view_image_height);
			int h = (mFavoriteList.getHeight() - hmmin - dw) / 2 - top;

			// position+1 skips the single placeholder header added in setup, since
			// setSelectionFromTop counts header rows.
			ScrollThread	scrollThread = new ScrollThread(mFavoriteList, position+1, top, h);
			scrollThread.start();
		}
	}

	/**
	 * Eases a list row from offset mStart to mStart+mDiff along a quarter sine, posting each step
	 * to the list's UI thread because views may only be changed there.
	 */
	private static class ScrollThread extends Thread {
		private int iterations = 30;
		private final int mStart;
		private final int mDiff;
		private final ListView mList;
		private final int mPos;

		public ScrollThread(ListView list, int pos, int start, int diff) {
			super();
			mStart = start;
			mDiff = diff;
			mList = list;
			mPos = pos;
		}

		@Override
		public void run() {
			super.run();
			// 31 steps of 3 degrees each cover 0 to 90 degrees, and with a 20 ms pause per step
			// the glide lasts about 0.6 s. At i = 15, sin 45° is about 0.707, so a diff of 150
			// gives start + 106 after the int cast truncates.
			float angle = 90f / iterations;
			for (int i = 0; i <= iterations; i++) {
				final float sinus = (float) Math.sin(Math.toRadians(i * angle)) * mDiff;
				// sinus is captured per step, so each posted runnable applies its own offset even
				// if it runs after the loop has moved on.
				mList.post(new Runnable() {
					@Override
					public void run() {
						mList.setSelectionFromTop(mPos, (int) (mStart + sinus));
					}
				});
				// An interrupt only cuts one pause short; the loop still runs every step.
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null until setupFavoriteView has run.
	 */
	@Override
	public ListView getListView() {
		return mFavoriteList;
	}
	
	
	/**************************************************************************************************
	*********************************   Frame
	**************************************************************************************************/

	public BookMarkFavoriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
	}

	public BookMarkFavoriteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
	}

	public BookMarkFavoriteView(Context context, ViewerActivity.MODE mode) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mMode = mode;
	}

	public void setupFavoriteView() {
		// The loading panel is only hidden when a gallery view is set, and is never made visible
		// by this overload.
		setupFavoriteView(false);
	}

	public void setupFavoriteView(boolean showLoading)
	{
		// Clearing first lets setup be called again to rebuild; the layout is inflated straight
		// into this view.
		removeAllViews();
		setOrientation(VERTICAL);
		mFavoriteView = (LinearLayout) mInflater.inflate(R.layout.favorite_manager_view, this);
		mFavoriteList = (ListView) mFavoriteView.findViewById(R.id.bookmark_list);
		mFavoriteAdd = (TextView) mFavoriteView.findViewById(R.id.favorite_manager_addbookmark);
		mAddProgress = (ProgressBar) mFavoriteView.findViewById(R.id.bookmark_add_progress);
		mFavoriteTitle = (TextView) mFavoriteView.findViewById(R.id.favorite_list_title);
		// The listener is read at click time, so it must be set before the button is pressed or
		// the click throws NullPointerException.
		mFavoriteAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mFavoriteListener.onFavoriteAdd();
			}
		});

		mFavoriteDeleteAll = (TextView) mFavoriteView.findViewById(R.id.favorite_manager_deleteall);
		mFavoriteDeleteAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mFavoriteListener.onFavoritreDeleteAll();
			}
		});		
		
        mListIn = new ArrayList<BookMark>();

		LinearLayout placeholder = (LinearLayout)mInflater.inflate(R.layout.model_detail_placeholder, null);
		// The placeholder header takes list position 0, so bookmark rows start at 1.
		mFavoriteList.addHeaderView(placeholder);

        // Create the command bookmarks for the current mode
        if (mMode == ViewerActivity.MODE.MODE_2D) {
        	BookMark item = null;
        	item = new BookMark(BookMark.commandType.actualSize);
        	mListIn.add(item);
        	item = new BookMark(BookMark.commandType.fitToScreen);
        	mListIn.add(item);
        } else {
        	BookMark item = new BookMark(BookMark.commandType.fitToScreen);
        	mListIn.add(item);
        	item = new BookMark(BookMark.commandType.homeView);
        	mListIn.add(item);
       }

        // Create favorite bookmark list
        BookMark item = new BookMark( mFavoriteView.getContext().getString(R.string.bookmark_tabbar_favorite_text).toUpperCase(Locale.getDefault()));
        // Classic mode is read only here, so changing it takes effect on the next setup.
        if ( mClassicMode)
        {
        	// Hide add and delete-all buttons
        	mFavoriteAdd.setVisibility(View.GONE);
        	mFavoriteDeleteAll.setVisibility(View.GONE);
        }
        else
        {
			final ArrayList<HistoryItem> favoriteList = ModelManager.Get().getBookmarkManager().GetFavoriteList();	
			if(favoriteList.size() > 0){
				mListIn.add(item);
				// Walks backwards, so rows appear in the reverse of the manager's order. Anything
				// that is not a HistoryItem2D is cast to HistoryItem3D, and any other subtype
				// would throw ClassCastException.
				for (int i = favoriteList.size() - 1; i >= 0; i--) {
					final HistoryItem historyItem = favoriteList.get(i);
					if (historyItem instanceof HistoryItem2D){
						HistoryItem2D histItem = (HistoryItem2D)historyItem;
						BookMark bookMarkItem = new BookMark(histItem);
						mListIn.add(bookMarkItem);
					} else {
						HistoryItem3D histItem = (HistoryItem3D)historyItem;
						BookMark bookMarkItem = new BookMark(histItem);
						mListIn.add(bookMarkItem);
					}
				}
			}
        }
		
        if (mGalleryView != null) {
        	// With a gallery view present the loading panel is hidden.
        	final RelativeLayout waitLayout = (RelativeLayout)findViewById(R.id.circle_loading_panel);
        	waitLayout.setVisibility(View.GONE);
        	final LinearLayout layout = new LinearLayout(getContext());
        	// A view can have only one parent, and addView throws IllegalStateException if it
        	// still has one. The gallery view is therefore first removed from any earlier parent,
        	// such as the footer from a previous setup.
        	if (mGalleryView.getParent() != null) {
        		((ViewGroup) mGalleryView.getParent()).removeView(mGalleryView);
        	}
        	layout.addView(mGalleryView);
        	mFavoriteList.addFooterView(layout);
        	// Section title row for the gallery footer, added as the last list entry.
        	BookMark item2 = new BookMark(mFavoriteView.getContext().getString(R.string.viewer3d_gallery_free_label).toUpperCase(Locale.getDefault()));
        	mListIn.add(item2);
        } else if (showLoading) {
        	final RelativeLayout waitLayout = (RelativeLayout)findViewById(R.id.circle_loading_panel);
        	waitLayout.setVisibility(View.VISIBLE);
        }
        		
		
		// The listener and image queue are read here, so later calls to their setters do not reach
		// this adapter until the next setup.
		mAdapter = new BookMarkAdapter(this, imageQueue, mFavoriteView.getContext(), mListIn, mMode,false, mListIn);
		mAdapter.setFavoriteListViewListener(mFavoriteListener);
		mAdapter.setFavoriteAdapterListener(new FavoriteListener());

		mFavoriteList.setAdapter(mAdapter);
		mFavoriteList.setDivider(null);
	}

	/**************************************************************************************************
	************************************  getters/ setters
	**************************************************************************************************/

	public void setImageQueue(BIMxFilePreviewQueue imageQueue)
	{
		this.imageQueue = imageQueue;
	}
	
	public BIMxFilePreviewQueue getImageQueue()
	{
		return imageQueue;
	}
	
	/**
	 * Sets classic mode, which hides the add and delete-all buttons and the favorites on the next
	 * setup.
	 */
	public void setClassicMode(boolean mode){
		mClassicMode = mode;
	}

	public void setGalleryView(GalleryContainerView mGalleryView) {
		this.mGalleryView = mGalleryView;
	}
	
	public GalleryContainerView getGalleryView() {
		return mGalleryView;
	}
	
	/**
	 * Swaps the add button for a progress bar and back; setup must have run, since both views are
	 * created there.
	 */
	public void addInProgress(boolean inProgress) {
		if(inProgress){
			mFavoriteAdd.setVisibility(View.GONE);
			mAddProgress.setVisibility(View.VISIBLE);
		}
		else{
			mFavoriteAdd.setVisibility(View.VISIBLE);
			mAddProgress.setVisibility(View.GONE);			
		}
	}
	
	public void setActionBarTitle(String titleString) {
		// The title view exists only after setup.
		mFavoriteTitle.setText(titleString);
	}
	
	public void setFavoriteListViewListener(FavoriteListViewListener listener)
	{
		mFavoriteListener = listener;
	}
	
	public FavoriteListViewListener getFavoriteListViewListener()
	{
		return mFavoriteListener;
	}

}
