package com.bellano.bimx.hm.modelviewer;

import android.util.Log;

/**
 * Information object for selection-specific Label3D is embedded
 */
public class Label3DSelectionInfo extends Label3DInfo {
	
	private String mLabelText;
	private int mCount;
	
	/** Construct the object 
	 * @param theLabelText text prefix of the embedded label, must not be null
	 * @param theCount
	 */
	public Label3DSelectionInfo(final String theLabelText, final int theCount) {
		// Invalid input is only logged, never rejected, so construction always completes and the
		// fields keep whatever was passed.
		if (theLabelText == null || theCount < 0) {
			Log.w(this.getClass().getSimpleName(), "ERROR: constructor: invalid parameter(s)" +
					" (theLabelText=" + theLabelText + " theCount=" + theCount);
		}
		mCount = theCount;
		// The count is appended to the prefix once here, so a prefix "Items " with count 3 yields
		// "Items 3"; a null prefix yields "null3".
		mLabelText = theLabelText + theCount;
	}
	
	/** read current count value in per-selection label of 3D selector list
	 * @return current count value
	 */
	public int getCount() {
		return mCount;
	}

	/** a check whether this info objects refers to empty selection label
	 * @return true if count is zero, false otherwise
	 */
	public boolean isCountZero() {
		return (mCount == 0);
	}

	@Override
	public String getLabelText() {
		return mLabelText;
	}
}
