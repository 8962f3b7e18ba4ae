/*
 * Builds the 3D label list from two sources. Zone labels are fetched from native code in
 * updateZoneLabels, and one selection-count label is set by updateElementsSelectedLabel. Each
 * update replaces only its own part, then sends a freshly built list to the single listener, with
 * zones first and the selection label last. When no listener is set, the data is only stored and
 * reaches a listener on the next update.
 */
package com.bellano.bimx.hm.modelviewer;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.bellano.bimx.R;

import java.util.ArrayList;

/**
 * Manager class for handling 3D model labels.
 * Collects zone and selection labels and notifies its listener about its content change.
 */
public  class Label3DManager {
	
	private final static boolean DEBUG_ROOMS = false;

	public interface Listener {
		void onLabelChange(ArrayList<Label3DInfo> infoList);
	}

	private Context mContext;
	private LinearLayout mViewerOpen3DView;
	private ArrayList<Label3DInfo> mZoneLabelsList;
	private Label3DSelectionInfo mSelectedLabel;
	private Listener mListener;
	
	private Label3DManager() {
	}

	public Label3DManager(Context context) {
		mContext = context;
	}

	public void updateZoneLabels() {
		mZoneLabelsList = getCurrentZoneLabelsInfo();
		reportLabelsChange();
	}
	
	public void updateElementsSelectedLabel(int selectedElemCount) {
		String strLabel = mContext.getResources().getString(R.string.viewer3d_bimelement_selected);
		// Replaces any earlier selection label. The text is the resource string followed by ": ",
		// and the count is passed separately.
		mSelectedLabel = new Label3DSelectionInfo(strLabel + ": ", selectedElemCount);
		reportLabelsChange();
	}

	private void reportLabelsChange() {
		if (mListener != null) {
			ArrayList<Label3DInfo> labels = new ArrayList<Label3DInfo>();
			if (mZoneLabelsList != null) {
				for (Label3DInfo info : mZoneLabelsList) {
					// This cast holds because getCurrentZoneLabelsInfo fills its list only with
					// Label3DZoneInfo.
					labels.add((Label3DZoneInfo)info);
				}
			}
			if (mSelectedLabel != null) {
				labels.add(mSelectedLabel);
			}
			mListener.onLabelChange(labels);
		}
	}
	/**
	 * Collect all the zone labels information which are available on the 3D model from the engine.
	 */
	private ArrayList<Label3DInfo> getCurrentZoneLabelsInfo() {
		ArrayList<ZoneLabelInfo> javaVirtualZoneLabelsInfo = getCurrentZoneLabelsInfoInRawFormat();
		ArrayList<Label3DInfo> toolTipZoneLabelsInfo = new ArrayList<>();
		// The native list is iterated directly, so a null result would throw here.
		for (ZoneLabelInfo zoneLabelInfo : javaVirtualZoneLabelsInfo) {
			toolTipZoneLabelsInfo.add(	new Label3DZoneInfo(zoneLabelInfo.getGuid(), zoneLabelInfo.getName()));
		}
		return toolTipZoneLabelsInfo;
	}

	private static native ArrayList<ZoneLabelInfo> getCurrentZoneLabelsInfoInRawFormat();

	private static int MAX_ERROR_LOG = 20;

	/**
	 * MAX_ERROR_LOG is static, so all instances share the budget of 20 messages. Once it reaches
	 * 0, further errors are silently dropped.
	 */
	private void logLocalError(String error) {
		if (MAX_ERROR_LOG > 0) {
			Log.e(getClass().getSimpleName(), error + " (#" + --MAX_ERROR_LOG
					+ " more to go before suppressing output from this class)");
		}
	}

	public void setEventListener(Listener listener) {
		mListener = listener;
	}
	
	public void removeEventListener() {
		mListener = null;
	}
}
