/*
 * Draws marker buttons over the 3D view and turns taps on them into broadcasts. The add, move and
 * remove callbacks edit a map of buttons keyed by id and post an invalidate. onDraw paints each
 * button that lies inside the view as three concentric circles. These callbacks, the draw loop,
 * handleTouch and clearButtonList all synchronize on the view itself, so the map does not change
 * while it is iterated.
 */
package com.bellano.bimx.hm.modelviewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.marker.MarkerButtonTarget;
import com.bellano.bxengine.utility.BXHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Marker3DOverlayView extends View implements
		Marker3DManager.Marker3DManagerListener {
	/**
	 * Serializable so that handleTouch can put a button, with its target list, into an Intent
	 * extra.
	 */
	public static class MarkerButton implements Serializable {
		public int mX, mY, mId;
		public ArrayList<MarkerButtonTarget> mTargetList = new ArrayList<MarkerButtonTarget>();

		public MarkerButton(int id, int x, int y) {
			mId = id;
			mX = x;
			mY = y;
		}
	}

	private static final String TAG = "Marker3DOverlayView";

	private boolean mFirstTimeDraw;

	private HashMap<Integer, MarkerButton> mButtons;

	private Paint mMarkerPaint;

	private Paint mMarkerStrokePaint;

	private Paint mMarkerStrokePaint2;

	public Marker3DOverlayView(Context context) {
		super(context);
		init();
	}

	public Marker3DOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public Marker3DOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mButtons = new HashMap<Integer, MarkerButton>();
	}

	@Override
	synchronized public void onAddButton(int buttonId, final int newX, final int newY) {
		// put replaces any existing button with the same id, which drops its target list.
		mButtons.put(buttonId, new MarkerButton(buttonId, newX, newY));

		// post queues the invalidate on the view's thread, so the redraw is requested there
		// whichever thread calls in.
		post(mInvalidateRunnable);
	}

	@Override
	synchronized public void onButtonUpdated(int buttonId,
			final int newX, final int newY) {
		// An unknown id is ignored and triggers no redraw.
		final MarkerButton button = mButtons.get(buttonId);
		if (null != button) {
			button.mX = newX;
			button.mY = newY;
			post(mInvalidateRunnable);
		}
	}
	
	@Override
	public void updateButtonData(int buttonId, ArrayList<MarkerButtonTarget> result) {
		
		final MarkerButton button = mButtons.get(buttonId);
		if (null != button) {
			// The new targets replace the previous list without a redraw, since onDraw does not
			// draw them; an unknown id is ignored.
			button.mTargetList = result;
		}
	}

	@Override
	synchronized public void onRemoveButton(int buttonId) {
		mButtons.remove(buttonId);
		
		post(mInvalidateRunnable);
	}

	@Override
	synchronized public void onRefreshFinished() {
		post(mInvalidateRunnable);
	}

	private Runnable mInvalidateRunnable = new Runnable() {

		@Override
		public void run() {
			invalidate();
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mFirstTimeDraw) {
			mMarkerPaint = new Paint();
			mMarkerPaint.setStyle(Paint.Style.FILL);
			mMarkerPaint.setColor(0x2FAFAFAF);

			mMarkerStrokePaint = new Paint();
			mMarkerStrokePaint.setStyle(Paint.Style.STROKE);
			mMarkerStrokePaint.setColor(0x6F14258F);
			mMarkerStrokePaint.setAntiAlias(false);
			mMarkerStrokePaint.setStrokeWidth(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 2f, getContext().getResources()
							.getDisplayMetrics()));
			
			mMarkerStrokePaint2 = new Paint();
			mMarkerStrokePaint2.setStyle(Paint.Style.STROKE);
			mMarkerStrokePaint2.setColor(0x4FFFFFFF);
			mMarkerStrokePaint2.setAntiAlias(true);
			mMarkerStrokePaint2.setStrokeWidth(TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 4f, getContext().getResources()
							.getDisplayMetrics()));
			
			mFirstTimeDraw = false;
			// The radius is 22 dp in pixels and the touch distance is twice that, for example 44
			// and 88 px at density 2.
			mMarkerRadiusDp = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
							MARKER_RADIUS, getResources().getDisplayMetrics());
			mClickDistance = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, MARKER_RADIUS * 2, getResources()
							.getDisplayMetrics());
		}
		super.onDraw(canvas);
		synchronized (this) {
			if (mButtons.size() > 0) {
				for (MarkerButton button : mButtons.values()) {
					// The bounds are strict, so a button at x 0 or at the measured width is not
					// drawn.
					if (button.mX > 0 && button.mX < getMeasuredWidth() && button.mY > 0 && button.mY < getMeasuredHeight()) {
						canvas.drawCircle(button.mX, button.mY, mMarkerRadiusDp, mMarkerPaint);
						canvas.drawCircle(button.mX, button.mY, mMarkerRadiusDp, mMarkerStrokePaint);
						// Unit 1 is dip, so the white ring sits one dp inside the radius: 42 px
						// for a 44 px radius at density 2.
						canvas.drawCircle(button.mX, button.mY, mMarkerRadiusDp - TypedValue.applyDimension(1, 1f, getContext().getResources()
								.getDisplayMetrics()), mMarkerStrokePaint2);
					}
				}
			}
		}
	}

	private int mMarkerRadiusDp;

	private static final float MARKER_RADIUS = 22f;

	private int mClickDistance;

	/**
	 * Scratch arrays for the distance check, reused on every call; the handleTouch lock keeps two
	 * calls from sharing them at once.
	 */
	float[] temp1 = new float[2];

	float[] temp2 = new float[2];

	synchronized public boolean handleTouch(float x, float y) {
		// The context must be a ViewerActivity; when markers are disabled, the touch is never
		// consumed.
		if (!((ViewerActivity)getContext()).isMarkersEnabled()) {
			return false;
		}
		if (mButtons.size() > 0) {
			for (MarkerButton button : mButtons.values()) {
				temp1[0] = button.mX;
				temp1[1] = button.mY;
				temp2[0] = x;
				temp2[1] = y;
				// The first button within the click distance wins, and HashMap order is
				// unspecified, so any one of several overlapping buttons may be picked.
				// mClickDistance is 0 until the first onDraw, so earlier touches match nothing.
				if (BXHelper.distance(temp1, temp2) < mClickDistance) {
					final Intent intent = new Intent("MARKER_3D_SELECTED");
					intent.putExtra("MARKER", button);
					getContext().sendBroadcast(intent);
					return true;
				}
			}
		}
		return false;
	}
	
	synchronized public void clearButtonList() {
		// Synchronized like the callbacks, so the map is not cleared during a draw.
		mButtons.clear();
		post(mInvalidateRunnable);
	}
}
