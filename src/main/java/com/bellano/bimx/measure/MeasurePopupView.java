/*
 * A horizontal popup for one measure point, inflated from a layout, offering delete and, on the
 * first or last point, add-point. The Context must be a ViewerActivity, because init casts it.
 * Each button first removes the popup, then looks up the MeasureController of the 2D or 3D viewer
 * according to the mode at click time, and calls it with the stored point index. An index of -1
 * makes both buttons do nothing beyond closing the popup.
 */
package com.bellano.bimx.measure;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;

public class MeasurePopupView extends LinearLayout {
	private static final String LOG_TAG = "MeasurePopupView";

	private View mDeleteButton;
	private View mDeleteButtonSeparator;
	private View mAddPointButton;

	/** Index of the point marker the popup belongs to; -1 means none. */
	private int mPointMarkerIndex = -1;

	public MeasurePopupView(Context context, int pointIndex) {
		super(context);
		// Stored before init because init reads it to decide which buttons to show.
		this.mPointMarkerIndex = pointIndex;
		init();
	}

	public MeasurePopupView(Context context, AttributeSet attrs, int pointIndex) {
		super(context, attrs);
		this.mPointMarkerIndex = pointIndex;
		init();
	}

	public MeasurePopupView(Context context, AttributeSet attrs, int defStyle, int pointIndex) {
		super(context, attrs, defStyle);
		this.mPointMarkerIndex = pointIndex;
		init();
	}

	public int getPointMarkerIndex() {
		return mPointMarkerIndex;
	}

	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);

		LayoutInflater.from(getContext()).inflate(R.layout.view_measurepopupview, this);

		// Throws ClassCastException when the view is created with any Context other than a
		// ViewerActivity.
		final ViewerActivity viewerActivity = (ViewerActivity) getContext();

		this.mDeleteButton = findViewById(R.id.measurepopupbutton_delete);
		this.mDeleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is removed before the controller acts on the point.
				viewerActivity.removeMeasurePopup();
				MeasureController measureController;
				// The controller is looked up at click time, so the mode active when the button is
				// tapped decides which viewer is used.
				if (viewerActivity.getMode() == ViewerActivity.MODE.MODE_3D) {
					measureController = viewerActivity.getViewer3D().getMeasureController();
				} else {
					measureController = viewerActivity.getViewer2D().getMeasureController();
				}
				if (mPointMarkerIndex != -1) {
					measureController.pointDeletionAt(mPointMarkerIndex);
				}
			}
		});

		MeasureController measureController;
		if (viewerActivity.getMode() == ViewerActivity.MODE.MODE_3D) {
			measureController = viewerActivity.getViewer3D().getMeasureController();
		} else {
			measureController = viewerActivity.getViewer2D().getMeasureController();
		}
		// The point count is read once when the popup is built; button visibility is not updated
		// if the count changes later.
		int pointCount = measureController.getDelegate().getNumberOfPoints();

		/* Delete button separator visible only on the first and last point of the measure */
		boolean isFirstOrLastPoint = (mPointMarkerIndex == 0 || mPointMarkerIndex == pointCount - 1);
		this.mDeleteButtonSeparator = findViewById(R.id.measurepopupbutton_delete_separator);
		this.mDeleteButtonSeparator.setVisibility(isFirstOrLastPoint ? View.VISIBLE : View.GONE);

		/* Add point button visible only on the first and last point of the measure */
		this.mAddPointButton = findViewById(R.id.measurepopupbutton_add_point);
		// With 3 points, indices 0 and 2 show the add button and index 1 hides it; with a single
		// point, index 0 is both first and last.
		this.mAddPointButton.setVisibility(isFirstOrLastPoint ? View.VISIBLE : View.GONE);

		// The listener is attached only when the button is visible.
		if (isFirstOrLastPoint) {
			this.mAddPointButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewerActivity.removeMeasurePopup();
					MeasureController measureController;
					if (viewerActivity.getMode() == ViewerActivity.MODE.MODE_3D) {
						measureController = viewerActivity.getViewer3D().getMeasureController();
					} else {
						measureController = viewerActivity.getViewer2D().getMeasureController();
					}
					if (mPointMarkerIndex != -1) {
						// Starts appending from this end point by showing the magnifier over the
						// append placeholder.
						measureController.displayMagnifierOverAppendPlaceholderFrom(mPointMarkerIndex, false);
					}
				}
			});
		}
	}
}
