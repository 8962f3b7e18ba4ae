/*
 * Shared contract for the horizontal and vertical galleries: accept an adapter, report clicks with
 * position, item and view, and clear selection.
 */
package com.bellano.bimx.gallery.view;

import android.view.View;

public interface GalleryList {
	
	public int getVisibility();
	
	public void setAdapter(GalleryImageAdapter mAdapter);
	
	public void clearSelection();

	public void setListener( GalleryList.Listener listener );
			
	public static interface Listener {
		public void onItemClicked(int pos, GalleryImage data, View v);	
	}
}
