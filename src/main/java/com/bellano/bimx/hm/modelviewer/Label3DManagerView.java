/*
 * Turns label lists from Label3DManager into what the on-screen selector shows. onLabelChange
 * stores a copy and updateLabels filters it. The result is then posted to the UI thread, where the
 * container's visibility, the selector's data and the outer listener are updated. initContent must
 * be given a root view holding both label containers before anything appears. Label taps are
 * forwarded with their bounds shifted by the container's margins.
 */
package com.bellano.bimx.hm.modelviewer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bellano.bimx.ES2ViewerSurface;
import com.bellano.bimx.R;
import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.ViewerActivity;

import java.util.ArrayList;

/**
 * The view class to show labels whose data is sent by Label3DManager class on its predefined position.
 */
public class Label3DManagerView extends View implements Label3DManager.Listener, Label3DSelectorListener {
	private static int MAX_ERROR_LOG = 20;

	/**
	 * Left and top margins of the zone label container. updateToolTipPosition refreshes them, and
	 * onLabel3DSelect adds them to the label bounds.
	 */
	public float mToolTipPosX = 0f;
	public float mToolTipPosY = 0f;
	
	private boolean mIsZoneLabelEnabled = false;

	private LinearLayout mZoneLabelViewContainer;
	private Label3DSelectorView mSelectorView;
	private View mMainView;
	private Runnable mInvalidateRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};
	private ArrayList<Label3DInfo> mReceivedList = new ArrayList<Label3DInfo>();
	private ViewerActivity mViewer;
	private Viewer3D mViewer3D;
	private ES2ViewerSurface mSurface;
	private Label3DSelectorListener mListener;

	public Label3DManagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Label3DManagerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public Label3DManagerView(Context context) {
		super(context);
		init();
	}

	public void setSurface(ES2ViewerSurface surface) {
		mSurface = surface;
	}

	public void setViewer3D(Viewer3D viewer3D) {
		mViewer3D = viewer3D;
	}

	public void setViewerActivity(ViewerActivity viewer) {
		mViewer = viewer;
	}

	public void setEventListener(Label3DSelectorListener listener) {
		mListener = listener;
	}

	private void init() {
	}

	public void initContent(View rootView) {
		mMainView = rootView;
		mZoneLabelViewContainer = (LinearLayout) mMainView.findViewById(R.id.zonelabel_container);
		mZoneLabelViewContainer.setVisibility(INVISIBLE);
		mSelectorView = new Label3DSelectorView(mZoneLabelViewContainer.getContext(), this);
		final LinearLayout container = (LinearLayout) mMainView.findViewById(R.id.zonelabelcont2);
		container.addView(mSelectorView);
		updateToolTipPosition();
	}
	
	private void updateToolTipPosition() {
		// The cast requires the container's layout params to be RelativeLayout.LayoutParams.
		RelativeLayout.LayoutParams prms = (RelativeLayout.LayoutParams) mZoneLabelViewContainer.getLayoutParams();
		if (prms != null) {
			mToolTipPosX = prms.leftMargin;
			mToolTipPosY = prms.topMargin;
		}
	}

	public void destroyContent() {
		mMainView = null;
		mZoneLabelViewContainer = null;
	}

	public void setLeftTopMargin(int leftMargin, int topMargin) {
		// Does nothing before initContent or after destroyContent, since the container is null
		// then.
		if (mZoneLabelViewContainer != null) {
			ViewGroup.MarginLayoutParams zoneContPrms = (ViewGroup.MarginLayoutParams) mZoneLabelViewContainer.getLayoutParams();
			zoneContPrms.leftMargin = leftMargin;
			zoneContPrms.topMargin = topMargin;
			mZoneLabelViewContainer.setLayoutParams(zoneContPrms);
			updateToolTipPosition();
		}
	}

	private void updateLabels() {
		final ArrayList<Label3DInfo> output = new ArrayList<Label3DInfo>();
		final ArrayList<Label3DInfo> input = new ArrayList<Label3DInfo>(mReceivedList);
		// The first pass pulls selection labels to the front of the output and drops any whose
		// count is zero. i is not advanced after a removal, because the next item shifts into slot
		// i. Zone labels follow only when zones are enabled, and other types always follow. For
		// example, [zone A, selection(3), zone B] with zones on gives [selection(3), A, B].
		for (int i = 0; i < input.size(); ) {
			Label3DInfo info = input.get(i);
			if (info instanceof Label3DSelectionInfo) {
				input.remove(info);
				if (!((Label3DSelectionInfo) info).isCountZero()) {
					output.add(info);
				}
			} else {
				i++;
			}
		}
		while (input.size() > 0) {
			Label3DInfo info = input.remove(0);
			if (info instanceof Label3DZoneInfo) {
				if (mIsZoneLabelEnabled) {
					output.add(info);
				}
			} else {
					output.add(info);
				}
			}

		// Without a ViewerActivity nothing is posted, so the display keeps its previous content.
		if (mViewer != null) {
			mViewer.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final boolean hasListData = (output != null && output.size() > 0) ? true : false;
					if (mZoneLabelViewContainer != null) {
						// INVISIBLE, unlike GONE, keeps the container's layout space while there
						// are no labels.
						mZoneLabelViewContainer.setVisibility(hasListData ? VISIBLE : INVISIBLE);
					}
					if (mSelectorView != null) {
						mSelectorView.setData(output);
					}
					if (mListener != null) {
						mListener.onLabelsUpdated();
					}
				}
			});
		}
	}
	
	public int getItemCount() {
		return mSelectorView != null ? mSelectorView.getItemCount() : 0;
	}
	
	public void updateZoneLabelsVisibility(boolean showZones) {
		mIsZoneLabelEnabled = showZones;
		updateLabels();
	}
	
	@Override
	public synchronized void onLabelChange(ArrayList<Label3DInfo> infoList) {
		// Copying keeps the stored list independent of the caller's list.
		mReceivedList = new ArrayList<Label3DInfo>(infoList);
		updateLabels();
	}

	@Override
	public void onLabel3DSelect(Label3DInfo selectedInfo, Rect bounds, View selectorView) {
		// Only runs when a listener is set. It shifts the selector's bounds by the container's
		// margins in place, which modifies the caller's Rect, then passes them on.
		if (mListener != null) {
			bounds.left += mToolTipPosX;
			bounds.right += mToolTipPosX;
			bounds.top += mToolTipPosY;
			bounds.bottom += mToolTipPosY;
			mListener.onLabel3DSelect(selectedInfo, bounds, selectorView);
		}
	}

	@Override
	public void onLabelsUpdated() {
		if (mListener != null) {
			mListener.onLabelsUpdated();
		}
	}
}
