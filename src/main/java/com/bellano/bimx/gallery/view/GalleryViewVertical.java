/*
 * Vertical gallery that acts as its own container and rebuilds on each data change just as the
 * horizontal one does, adding single selection on top. A click checks the clicked
 * GalleryImageView, unchecks the previous one and reports the item. clearSelection removes the
 * highlight.
 */
package com.bellano.bimx.gallery.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Comparator;

public class GalleryViewVertical extends LinearLayout implements View.OnClickListener, GalleryList {
	
	private LinearLayout mContainer;	
	private GalleryImageAdapter mAdapter;

	private Listener mListener;

	private View mSelectedView;
	
	public GalleryViewVertical(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public GalleryViewVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GalleryViewVertical(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		// The layout is its own container, so a rebuild removes every child of this view.
		this.mContainer = this;
		setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	public void setAdapter(GalleryImageAdapter adapter) {
		mAdapter = adapter;
		mAdapter.registerDataSetObserver( new DataSetObserver() {
			@Override
			public void onChanged() {
				mContainer.removeAllViews();
				// Sorting must not notify again from inside this observer.
				mAdapter.setNotifyOnChange(false);
				// Sorts by index ascending: indexes 3, 1, 2 become 1, 2, 3 and get tags 0, 1, 2.
				mAdapter.sort( new Comparator<GalleryImage>() {
					@Override
					public int compare(GalleryImage lhs, GalleryImage rhs) {
						return lhs.getIndex() - rhs.getIndex();
					}
				} );
				for ( int i=0;i<mAdapter.getCount(); ++i ) {
					View v = mAdapter.getView(i, null, null);
					v.setTag( Integer.valueOf(i) );
					v.setOnClickListener(GalleryViewVertical.this);
					mContainer.addView(v);
				}
			}
		} );
	}

	@Override
	public void onClick(View v) {
		int pos = (Integer)v.getTag();
		// Ignores positions outside the current item range.
		if ( pos>=0 && pos<mAdapter.getCount() ) {
			final GalleryImage item = mAdapter.getItem(pos);
			// The previous view is unchecked only if it is a different view, so clicking the same
			// item keeps it checked.
			if ( mSelectedView!=null && !mSelectedView.equals(v) ) {
				((GalleryImageView)mSelectedView).setItemChecked(false);
			}
			if ( mListener!=null ) {
				mListener.onItemClicked(pos, item, v);
			}
			// The highlight is applied after the listener, so the clicked view ends up checked
			// even if the listener called clearSelection.
			mSelectedView = v;
			((GalleryImageView)mSelectedView).setItemChecked(true);
		}
	}

	@Override
	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	@Override
	public void clearSelection() {
		// Does nothing when no item is selected.
		if ( mSelectedView!=null ) {
			((GalleryImageView)mSelectedView).setItemChecked(false);
			mSelectedView = null;
		}
	}
}
