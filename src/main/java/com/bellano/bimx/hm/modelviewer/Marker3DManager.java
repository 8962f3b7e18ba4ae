/*
 * Java side of a native marker manager: the constructor creates the native object, and the native
 * methods drive it, resize it and resolve button targets into categorized documents.
 * Marker3DManagerListener lists the events a receiver handles: buttons added, moved or removed,
 * target data updated, and refresh finished.
 */
package com.bellano.bimx.hm.modelviewer;

import com.bellano.bimx.hm.documentnavigation.data.CategorizedDocuments;
import com.bellano.bimx.hm.documentnavigation.marker.MarkerButtonTarget;

import java.util.ArrayList;

public class Marker3DManager {
	private Marker3DManagerListener mMarker3DManagerListener;

	public interface Marker3DManagerListener {
		public void updateButtonData(int buttonId, ArrayList<MarkerButtonTarget> result);
		public void onAddButton(int buttonId, int x, int y);
		public void onRemoveButton(int buttonId);
		public void onRefreshFinished();
		public void onButtonUpdated(int buttonId, int newX, int newY);
	}

	private native void initializeNativeObject();
	public native void destructNativeObject();
	public native void disable();
	public native void ping();
	public native void refresh();
	public native void setButtonSize(int size);
	public native void setSurfaceSize(int width, int height);
	public native CategorizedDocuments resolveButtonTargetList(ArrayList<MarkerButtonTarget> targetArray);
	public native CategorizedDocuments getTargetListForButton(int id);
	
	public Marker3DManager(Marker3DManagerListener listener) {
		super();
		mMarker3DManagerListener = listener;
		// The listener is stored before initializeNativeObject runs, so it is already set when
		// native setup happens.
		initializeNativeObject();
	}
}
