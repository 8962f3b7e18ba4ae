/*
 * Builds and shows the history list: every saved history entry in the reverse of the manager's
 * order, under a placeholder header, with a delete-all button wired to the outer listener.
 * setupHistoryView creates the child views and the adapter, and it reads the image queue and
 * listener at that moment, so those setters should run before it. Opening an entry goes through
 * HistoryListener, which marks it open and starts a ScrollThread that glides the row toward the
 * middle of the list.
 */
package com.bellano.bimx.hm.documentnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.bitmap.BIMxFilePreviewQueue;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.modelmanager.ModelManager;

import java.util.ArrayList;

public class BookMarkHistoryView extends BaseDocumentListView
{
	/**
	 * Null when the view is built by the XML constructors; it is passed on to the adapter
	 * unchanged.
	 */
	private ViewerActivity.MODE 	mMode;
	private LinearLayout  	   		mHistoryView;
	private ListView	  	   		mHistoryList;
	/**
	 * Backing list shared with the adapter; it is rebuilt on each setup, and HistoryListener
	 * changes its open flags in place.
	 */
	private ArrayList<BookMark>    	mListIn;
	private BIMxFilePreviewQueue    mImageQueue;
	private TextView 		   		mHistoryDeleteAll;
	private BookMarkAdapter    		mAdapter;
	LayoutInflater             		mInflater;
	private HistoryListViewListener mHistoryListener;
	
	
	/**************************************************************************************************
	********************************   Public interface implementation   ******************************
	**************************************************************************************************/
	public static interface HistoryListViewListener{
		public void onHistorySelected(BookMark item);
		public void onHistory3DSelected(BookMark item);
		public void onHistoryDelete(int position);
		public void onHistorDeleteAll();
	}
	
	public class HistoryListener implements BookMarkAdapter.HistoryAdapterListener {
		/**
		 * Opens every entry equal to item, closes the rest and refreshes, then scrolls so the
		 * row's top ends at (list height - open height - image height) / 2. h is the distance from
		 * its current top, so list height 800, open height 300, image height 200 and top 50 give h
		 * = 150 - 50 = 100.
		 */
		@Override
		public void HistoryItemOpen(BookMark item, int position, int top) {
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
			int h = (mHistoryList.getHeight() - hmmin - dw) / 2 - top;

			// position+1 skips the placeholder header, since setSelectionFromTop counts header
			// rows.
			ScrollThread	scrollThread = new ScrollThread(mHistoryList, position+1, top, h);
			scrollThread.start();
		}
	}

	/**
	 * Eases the row from mStart to mStart+mDiff in 31 sine-shaped steps 20 ms apart, about 0.6 s
	 * in all. Each step is posted to the list's UI thread, and an interrupt only shortens one
	 * pause.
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
			float angle = 90f / iterations;
			for (int i = 0; i <= iterations; i++) {
				final float sinus = (float) Math.sin(Math.toRadians(i * angle)) * mDiff;
				mList.post(new Runnable() {
					@Override
					public void run() {
						mList.setSelectionFromTop(mPos, (int) (mStart + sinus));
					}
				});
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null until setupHistoryView has run.
	 */
	@Override
	public ListView getListView() {
		return mHistoryList;
	}

	/**************************************************************************************************
	*********************************   Frame
	**************************************************************************************************/

	public BookMarkHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
	}

	public BookMarkHistoryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mInflater = LayoutInflater.from(context);
	}

	public BookMarkHistoryView(Context context, ViewerActivity.MODE mode) {
		super(context);
		mInflater = LayoutInflater.from(context);
		mMode = mode;
	}

	public void setupHistoryView() 
	{
		// Clearing first lets setup rebuild the view when called again.
		removeAllViews();
		setOrientation(VERTICAL);
				
		mHistoryView = (LinearLayout) mInflater.inflate(R.layout.history_manager_view, this);
		
		mHistoryList = (ListView) mHistoryView.findViewById(R.id.bookmark_list);

		mHistoryDeleteAll = (TextView) mHistoryView.findViewById(R.id.history_manager_deleteall);
		// The listener is read at click time; if none is set, a click throws NullPointerException.
		mHistoryDeleteAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mHistoryListener.onHistorDeleteAll();
			}
		});

        mListIn = new ArrayList<BookMark>();

		LinearLayout placeholder = (LinearLayout)mInflater.inflate(R.layout.model_detail_placeholder, null);
		// The header takes list position 0, which is why HistoryListener adds one to the position.
		mHistoryList.addHeaderView(placeholder);

        // Create history bookmark list 
		final ArrayList<HistoryItem> historyList = ModelManager.Get().getBookmarkManager().GetHistoryList();
		// Walks backwards, so rows show in the reverse of the manager's order; an empty history
		// leaves only the header. Items that are not HistoryItem2D are cast to HistoryItem3D, so
		// any other subtype would throw ClassCastException.
		for (int i = historyList.size() - 1; i >= 0; i--) {
			final HistoryItem item = historyList.get(i);
			if (item instanceof HistoryItem2D){
				HistoryItem2D histItem = (HistoryItem2D)item;
				BookMark bookMarkItem = new BookMark(histItem);
				mListIn.add(bookMarkItem);
			} else {
				HistoryItem3D histItem = (HistoryItem3D)item;
				BookMark bookMarkItem = new BookMark(histItem);
				mListIn.add(bookMarkItem);
			}
		}
		// The image queue and listener are read here, so setting them later does not reach this
		// adapter until the next setup.
		mAdapter = new BookMarkAdapter(this, mImageQueue, getContext(), mListIn, mMode,false, mListIn);
		mAdapter.setHistoryListViewListener(mHistoryListener);
		mAdapter.setHistoryAdapterListener(new HistoryListener());
		mHistoryList.setAdapter(mAdapter);
		mHistoryList.setDivider(null);
	}	

	/**************************************************************************************************
	************************************  getters/ setters
	**************************************************************************************************/

	public void setImageQueue(BIMxFilePreviewQueue imageQueue)
	{
		mImageQueue = imageQueue;
	}
	
	public BIMxFilePreviewQueue getImageQueue()
	{
		return mImageQueue;
	}
	
	public void setHistoryListViewListener(HistoryListViewListener listener)
	{
		mHistoryListener = listener;
	}
	
	public HistoryListViewListener getHistoryListViewListener()
	{
		return mHistoryListener;
	}
}
