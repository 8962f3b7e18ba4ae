/*
 * Horizontal scrolling gallery that lays out every adapter item in one inner LinearLayout instead
 * of recycling rows. Each data change empties that layout, sorts the adapter by item index and
 * builds one view per item, tagging it with its position. A click reads the tag back and passes
 * the item at that position to the listener.
 */
package com.bellano.bimx.gallery.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.Comparator;

public class GalleryView extends HorizontalScrollView implements View.OnClickListener, GalleryList  {
	
	private LinearLayout mContainer;
	
	private GalleryImageAdapter mAdapter;

	private Listener mListener;
	
	public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GalleryView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		mContainer = new LinearLayout(getContext());
		// A HorizontalScrollView takes a single child, so all item views go into this inner
		// layout.
		addView(mContainer);
	}
	
	public void setOrientation( int orientation ) {
		mContainer.setOrientation(orientation);
	}

	@Override
	public void setAdapter(GalleryImageAdapter adapter) {
		mAdapter = adapter;
		mAdapter.registerDataSetObserver( new DataSetObserver() {
			private boolean mSorting;

			@Override
			public void onChanged() {
				// ArrayAdapter.sort notifies observers when auto-notify is on, which would call
				// back into this method; the flag makes that nested call return at once.
				if ( mSorting ) {
					return;
				}
				mContainer.removeAllViews();
				mSorting = true;
				mAdapter.sort( new Comparator<GalleryImage>() {
					@Override
					public int compare(GalleryImage lhs, GalleryImage rhs) {
						return lhs.getIndex() - rhs.getIndex();
					}
				} );
				mSorting = false;
				for ( int i=0;i<mAdapter.getCount(); ++i ) {
					// Passing a null convertView means each item gets a new GalleryImageView, and
					// the adapter's position map is updated along the way.
					View v = mAdapter.getView(i, null, null);
					// Tags are positions after sorting. Items added with indexes 5, 2, 9 end up in
					// the order 2, 5, 9, with tags 0, 1, 2.
					v.setTag( Integer.valueOf(i) );
					v.setOnClickListener(GalleryView.this);
					mContainer.addView(v);
				}
			}
		} );
	}

	@Override
	public void onClick(View v) {
		// The position comes from the tag set at the last rebuild.
		int pos = (Integer)v.getTag();
		if ( mListener!=null ) {
			mListener.onItemClicked(pos, mAdapter.getItem(pos), v);
		}
	}

	@Override
	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	@Override
	public void clearSelection() {
		
	}

}
