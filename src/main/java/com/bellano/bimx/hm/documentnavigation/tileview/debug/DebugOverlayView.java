/*
 * Shows a debug panel with one stat row per tiling page, over a half-transparent black background.
 * init inflates the overlay layout and finds the scroll container. addTilingPage creates a
 * labelled TilingViewStatView there and records it by page index, and removeTilingPage looks that
 * index up to detach the row. The page-index map is the only link between the two calls, so only
 * indices added earlier can be removed.
 */
package com.bellano.bimx.hm.documentnavigation.tileview.debug;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bellano.bimx.R;

import java.util.HashMap;

public class DebugOverlayView extends LinearLayout {

	public enum IR_STATE {
		STOPPED, PAUSED, STARTED
	};

    private static final int RED   = 0xFFFF5454;
    private static final int GREEN = 0xFF5FFF5F;
    private static final int ORANGE = 0xFFFF9600;

	private DebugState mState;

	private HashMap<Integer, TilingViewStatView> mStatViews;

	private LinearLayout mStatScrollRoot;

	public DebugOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both constructors route through init so the layout and the map exist however the view is
        // created.
        init();
    }

	public DebugOverlayView(Context context) {
        super(context);

        init();
    }

	private void init() {
        this.addView(LayoutInflater.from(getContext()).inflate(R.layout.view_debugoverlay, null));
				
		mStatViews = new HashMap<Integer, TilingViewStatView>();

		// Stat rows go into this inner container from the inflated layout, not into the overlay
		// itself.
		mStatScrollRoot = (LinearLayout)findViewById(R.id.stat_scroll_root);

		setBackgroundColor(0x7F000000);
	}

	public TilingViewStatView addTilingPage(int pageIndex) {
		TilingViewStatView view = new TilingViewStatView(getContext());

		// Page 3 gets the label "#3: ".
		view.setStatName("#"+pageIndex+": ");

		mStatScrollRoot.addView(view);

		// Adding the same index twice leaves both rows on screen, but the map keeps only the newer
		// one, so a later removal detaches just that one.
		mStatViews.put(pageIndex, view);

		return view;
	}

	public void removeTilingPage(int pageIndex) {
		View view = mStatViews.get(pageIndex);
		// An index that was never added, or was already removed, does nothing.
		if (view != null) {
			mStatScrollRoot.removeView(view);
			mStatViews.remove(pageIndex);
		}
	}
}
