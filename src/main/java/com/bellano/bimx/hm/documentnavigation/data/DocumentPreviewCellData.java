/*
 * Holds the data one preview cell carries: zoom rectangles, a sub path, a publisher item ID, a 3D
 * flag and a rep point with its own has-flag.
 */
package com.bellano.bimx.hm.documentnavigation.data;

import java.util.ArrayList;

public class DocumentPreviewCellData {

	private ArrayList<float[]> mZoomRects;
	private String mSubPath;
	private String mPublisherItemID;
	private boolean mCanShowIn3D;
	private boolean mHasRepPoint;
	private float[] mRepPoint;

	public ArrayList<float[]> getZoomRects() {
		return mZoomRects;
	}

	public String getSubPath() {
		return mSubPath;
	}

	public String getPublisherItemID() {
		return mPublisherItemID;
	}

	public boolean isCanShowIn3D() {
		return mCanShowIn3D;
	}

	/**
	 * This flag is kept apart from mRepPoint, and the getters do not tie the two together.
	 */
	public boolean hasRepPoint() {
		return mHasRepPoint;
	}

	public float[] getRepPoint() {
		return mRepPoint;
	}
}
