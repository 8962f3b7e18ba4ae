/*
 * Array adapter that builds or reuses a GalleryImageView for each position and remembers the last
 * view it handed out per position, so callers can reach an item's view by index later.
 */
package com.bellano.bimx.gallery.view;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class GalleryImageAdapter extends ArrayAdapter<GalleryImage> {
	
	@SuppressWarnings("unused")
	private static final String TAG = "GalleryImageAdapter";
	
	/**
	 * Position to view. Each getView call for a position overwrites its entry, and entries are
	 * never removed.
	 */
	private SparseArray<GalleryImageView> mViews = new SparseArray<GalleryImageView>();

	public GalleryImageAdapter(Context context) {
		super(context, android.R.id.text1, new ArrayList<GalleryImage>());
		// With auto-notify off, add and clear do not reach the gallery observers until
		// notifyDataSetChanged is called.
		setNotifyOnChange(false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GalleryImageView view;
		if ( convertView == null) {
			view = new GalleryImageView(getContext());
		} else {
			view = (GalleryImageView)convertView;
		}
		
		mViews.put(position, view);
		view.setup( getItem(position) );
		
		return view;
	}
	
	/**
	 * Null for any position never passed to getView.
	 */
	public GalleryImageView getViewAtIndex( int index ) {
		return mViews.get(index);
	}
}
