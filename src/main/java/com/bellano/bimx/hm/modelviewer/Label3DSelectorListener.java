package com.bellano.bimx.hm.modelviewer;

import android.graphics.Rect;
import android.view.View;

/**
 * Listener for selection events of the Label3D selector list
 */
public interface Label3DSelectorListener {

	/** onLabel3DSelect usual callback of a Label3DSelectorView item being touched
	 * @param theLabel3DInfo the Info object selected, usually carries guid or a counter to differentiate from other items
	 * @param theClickedArea coordinates of an area to fit the popup around (rectangle)
	 * @param theClickedLabelView the view containing the clicked item
	 */
	void onLabel3DSelect(final Label3DInfo theLabel3DInfo, Rect theClickedArea, final View theClickedLabelView);
	
	/** onLabelsUpdated call to implementer about the labels being updated
	 */
	void onLabelsUpdated();
}
