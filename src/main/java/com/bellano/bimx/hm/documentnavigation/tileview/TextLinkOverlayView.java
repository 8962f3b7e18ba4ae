package com.bellano.bimx.hm.documentnavigation.tileview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.marker.DisplayedElemLink;
import com.bellano.bimx.hm.documentnavigation.marker.DisplayedTextLink;
import com.bellano.bimx.hm.documentnavigation.marker.ElemLink;
import com.bellano.bimx.hm.documentnavigation.marker.TextLink;
import com.bellano.bxengine.utility.BXHelper;

import java.util.ArrayList;

public class TextLinkOverlayView extends View
{
	private static final String LOG_TAG = "TextLinkOverlayView";
	private static final float MARKER_RADIUS = 12.0f * 2.0f;

	private Paint mTextLinkPaint;
	private float[] mVisibleRect;
	private float[] mClipRect;
	private RedrawTimer mTimer;
	private TextLinkLoader mTextLinkLoader;
	private ElemLinkLoader mElemLinkLoader;

	private final float defaultMarkerDistanceInScreenSpace = 22.0f * 2.0f;
	private long lastActionTS = -1;

	private float currentScale;
	private int mDatasourceWidth;
	private int mDatasourceHeight;
	private int mDatasourceResolutions;
	private float mTextLinkPosScale;
	private boolean mFirstTimeDraw;

	private int mMarkerRadiusDp;

	// region Lifecycle

	public TextLinkOverlayView(Context context) {
		super(context);
	}

	public TextLinkOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextLinkOverlayView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	// endregion

	// region Properties

	public int getDatasourceResolutions() {
		return mDatasourceResolutions;
	}

	/**
	 * mTextLinkPosScale becomes 1 / 2^(aResolutions - 1), e.g. 4 resolutions gives 0.125; a value
	 * of 0 or 1 leaves the scale at 1.
	 */
	public void setDatasourceResolutions(int aResolutions) {
		mDatasourceResolutions = aResolutions;
		float aResolutionScale = 1;

		for (int i = 0; i < (mDatasourceResolutions - 1); i++) {
			aResolutionScale /= 2;
		}

		mTextLinkPosScale =  aResolutionScale;
	}

	/**
	 * Link zoom rects are divided by these sizes in onDraw, so both must be set to non-zero values
	 * before links are drawn.
	 */
	public void setDatasourceSize(int aWidth, int aHeight) {
		mDatasourceWidth = aWidth;
		mDatasourceHeight = aHeight;
	}

	/**
	 * Returns true if text links are loaded
	 */
	public boolean textLinksLoaded() {
		return (mTextLinks != null);
	}

	/**
	 * Loads the text links on a separate thread.
	 */
	public void loadTextLinks() {
		if (mTextLinkLoader == null) {
			mTextLinkLoader = new TextLinkLoader(this);
			mTextLinkLoader.start();
		}
	}

	/**
	 * Stored text links for the current document
	 */
	private ArrayList<TextLink> mTextLinks;

	private ArrayList<TextLink> getTextLinks() {
		return mTilingView.getTextLinks();
	}

	/**
	 * Setter for the locally stored text links
	 * 
	 * @param aTextLinks
	 */
	private void setTextLinks(ArrayList<TextLink> aTextLinks) {
		mTextLinks = aTextLinks;

		setLastActionTS(System.currentTimeMillis());
	}

	/**
	 * Stored element links for the current page.
	 */
	private ArrayList<ElemLink> mElemLinks;

	/**
	 * Returns true if elem links are loaded for the current page.
	 */
	public boolean elemLinksLoaded()
	{
		return (mElemLinks != null);
	}

	/**
	 * Loads the elem links on a separate thread.
	 */
	public void loadElemLinks() {
		if (mElemLinkLoader == null) {
			mElemLinkLoader = new ElemLinkLoader(this);
			mElemLinkLoader.start();
		}
	}

	private ArrayList<ElemLink> getElemLinks() {
		return mTilingView.getElemLinks();
	}

	/**
	 * Setter for the locally stored elemlinks
	 * 
	 * @param aElemLinks
	 */
	private void setElemLinks(ArrayList<ElemLink> aElemLinks) {
		mElemLinks = aElemLinks;

		setLastActionTS(System.currentTimeMillis());
	}

	private GSTilingView mTilingView;

	public GSTilingView getTilingView() {
		return mTilingView;
	}

	public void setTilingView(GSTilingView mTilingView) {
		this.mTilingView = mTilingView;
	}

	public float getCurrentScale() {
		return currentScale;
	}

	public void setCurrentScale(float currentScale) {
		this.currentScale = currentScale;
	}

	/**
	 * Links currently being displayed
	 */
	private ArrayList<DisplayedTextLink> mDisplayedTextLinks = new ArrayList<DisplayedTextLink>();
	private ArrayList<DisplayedElemLink> mDisplayedElemLinks = new ArrayList<DisplayedElemLink>();

	/**
	 * A scale near zero returns early, which keeps the divide in
	 * zoomRadiusForDefaultMarkerSizeAtScale from blowing up. mTextLinks must be loaded before this
	 * is called.
	 */
	public void updateDiplayTextLinks(float aScale) {
		if (Math.abs(aScale) < 0.00001) {
			return;
		}

		// Rebuild the displayed text links at the current scale
		float measurement = zoomRadiusForDefaultMarkerSizeAtScale(aScale);

		mDisplayedTextLinks.clear();

		for (int i = 0; i < mTextLinks.size(); i++) {
			DisplayedTextLink tlv = new DisplayedTextLink(
					mTextLinks.get(i), 0, measurement);
			mDisplayedTextLinks.add(tlv);
		}
	}

	/**
	 * Converts the 44 dp marker spacing to pixels, then to zoom space. For example, 88 px at scale
	 * 2 gives 88 / 2 * 25 = 1100.
	 */
	public float zoomRadiusForDefaultMarkerSizeAtScale(float aScale) {
		int defaultMarkerDistance = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, defaultMarkerDistanceInScreenSpace,
				this.getResources().getDisplayMetrics());
		return defaultMarkerDistance / aScale * 25.0f;
	}

	/**
	 * A new timer is started only when there is none or the previous one has finished; a running
	 * timer is left alone and keeps reading lastActionTS.
	 */
	public void resetRedrawTimer()
	{
		if (mTimer != null)
		{
			if (!mTimer.isAlive())
			{
				mTimer.cancel();
				mTimer = new RedrawTimer();
				mTimer.start();
			}
		}
		else
		{
			mTimer = new RedrawTimer();
			try
			{
				mTimer.start();
			}
			catch (IllegalThreadStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The visible rect is in normalized page coordinates, laid out as {left, top, right, bottom};
	 * passing null makes onDraw draw nothing.
	 */
	public void renderTextAndElemLinks(float[] aVisibleArea)
	{
		mVisibleRect = aVisibleArea;
		mClipRect = null;
		invalidate();
	}

	/**
	 * The clipped rect is used only to decide visibility, while screen positions are still mapped
	 * through the full visible rect.
	 */
	public void renderTextAndElemLinks(float[] visibleArea, float[] clippedVisibleArea) {
		mVisibleRect = visibleArea;
		mClipRect = clippedVisibleArea;
		invalidate();
	}

	private Runnable mRedrawRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Check if tiling view passed rect area to draw to
		if (mVisibleRect == null)
		{
			return;
		}

		float[] visibleRect = mClipRect != null ? mClipRect : mVisibleRect;

		// mFirstTimeDraw is never set to true, so the paint and the radius are rebuilt on every
		// draw.
		if (!mFirstTimeDraw) {
			mFirstTimeDraw = false;

			mTextLinkPaint = new Paint();
			mTextLinkPaint.setStyle(Paint.Style.FILL);
			mTextLinkPaint.setColor(0xff41A0F8);
			mTextLinkPaint.setAlpha(55);

			mMarkerRadiusDp = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, MARKER_RADIUS, getResources()
							.getDisplayMetrics());
		}

		// Normalized width and height
		float normVisibleWidth = mVisibleRect[2] - mVisibleRect[0];
		float normVisibleHeight = mVisibleRect[3] - mVisibleRect[1];

		// Within one second of the last load, the alpha fades linearly from 135 to 55. For
		// example, 500 ms gives 135 - 40 = 95. This matches the one-second window of RedrawTimer.
		long lastActionDeltaTS = System.currentTimeMillis() - lastActionTS;

		if (lastActionDeltaTS < 1000) {
			mTextLinkPaint.setAlpha(135
					- (int) ((lastActionDeltaTS / 1000.0f) * 80.0f));
		} else {
			mTextLinkPaint.setAlpha(55);
		}

		// Get the marker radius with respect to screen DPI
		int markerRadius = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, MARKER_RADIUS, getContext()
						.getResources().getDisplayMetrics());

		if (mElemLinks != null && !mElemLinks.isEmpty()) {

			// Calculate the visibility of element links
			for (ElemLink elemLink : mElemLinks) {
				// Calculate normalized [0..1] rectangle of the element link
				float[] elemLinkArea = elemLink.getZoomRect();
				// A zoom rect is scaled to the current resolution level and then divided by the
				// datasource size, which yields [0..1] page coordinates.
				float normAreaLeft = elemLinkArea[0] * mTextLinkPosScale / mDatasourceWidth;
				float normAreaTop = elemLinkArea[1] * mTextLinkPosScale / mDatasourceHeight;
				float normAreaRight = elemLinkArea[2] * mTextLinkPosScale / mDatasourceWidth;
				float normAreaBottom = elemLinkArea[3] * mTextLinkPosScale / mDatasourceHeight;

				// By default the link is not rendered.
				elemLink.setRendered(false, -1.0f, -1.0f, -1.0f, -1.0f);

				// Skip element links lying outside the page bounds.
				if (normAreaRight < 0 || normAreaLeft > 1 || normAreaLeft < 0 || normAreaRight > 1)
				{
					// Element link is not visible
					continue;
				}

				// Check if any area of the element link is visible
				if ((normAreaLeft >= visibleRect[0] && normAreaLeft <= visibleRect[2]) ||
					(normAreaRight >= visibleRect[0] && normAreaRight <= visibleRect[2]) ||
					(normAreaLeft < visibleRect[0] && normAreaRight > visibleRect[2]))
				{
					// The element link is visible on x direction
					if ((normAreaTop >= visibleRect[1] && normAreaTop <= visibleRect[3]) ||
						(normAreaBottom >= visibleRect[1] && normAreaBottom <= visibleRect[3]) ||
						(normAreaTop < visibleRect[1] && normAreaBottom > visibleRect[3]))
					{
						// The element link is visible on x and y direction
						// Calculate normalized rectangle and transform it to rectangle
						// screen the MC can use.
						float mcLeft = (normAreaLeft - mVisibleRect[0])
								/ normVisibleWidth * getMeasuredWidth();
						float mcTop = (normAreaTop - mVisibleRect[1])
								/ normVisibleHeight * getMeasuredHeight();
						float mcWidth = (normAreaRight - mVisibleRect[0])
								/ normVisibleWidth * getMeasuredWidth()
								- mcLeft;
						float mcHeight = (normAreaBottom - mVisibleRect[1])
								/ normVisibleHeight * getMeasuredHeight()
								- mcTop;

						// Set element to draw by marker controller with rectangle
						// screen coordinates
						elemLink.setRendered(true, mcLeft, mcTop, mcWidth, mcHeight);
					}
				}
			}

			// Rebuilt from the isRendered flags set above, so a tap only ever sees links from the
			// most recent draw.
			mDisplayedElemLinks.clear();
			for (ElemLink elemLink : mElemLinks) {
				if (elemLink.isRendered()) {
					DisplayedElemLink dtl = new DisplayedElemLink(elemLink, 0, markerRadius * 2);
					mDisplayedElemLinks.add(dtl);
				}
			}

			for (DisplayedElemLink dtl : mDisplayedElemLinks) {

				float[] elemLinkRect = dtl.referencedElemLink.getRenderedFrame();
				// Calculate marker rectangle
				float left = elemLinkRect[0];
				float top = elemLinkRect[1];
				float right = left + elemLinkRect[2];
				float bottom = top + elemLinkRect[3];
				RectF markerRect = new RectF(left, top, right, bottom);

				// Draw marker in screen space
				float bx = 2.0f; // bx == by in order to have these rounded
									// rect corners be circle based
				float by = 2.0f;
				canvas.drawRoundRect(markerRect, bx, by, mTextLinkPaint);
			}
		}

		if (mTextLinks != null && !mTextLinks.isEmpty()) {
			// Draw all text link areas
			// TODO Determine the right clipping point for text links
			for (TextLink textLink : mTextLinks) {

				// Calculate normalized [0..1] rectangle of the text link
				float[] textLinkArea = textLink.getZoomRect();
				// Uses the same normalization and visibility rules as element links.
				float normAreaLeft = textLinkArea[0] * mTextLinkPosScale / mDatasourceWidth;
				float normAreaTop = textLinkArea[1] * mTextLinkPosScale / mDatasourceHeight;
				float normAreaRight = textLinkArea[2] * mTextLinkPosScale / mDatasourceWidth;
				float normAreaBottom = textLinkArea[3] * mTextLinkPosScale / mDatasourceHeight;

				// By default the link is not rendered
				textLink.setRendered(false, -1.0f, -1.0f, -1.0f, -1.0f);

				// Skip text links lying outside the page bounds
				if (normAreaRight < 0 || normAreaLeft > 1 || normAreaLeft < 0 || normAreaRight > 1) {
					// Text link is not visible
					continue;
				}

				// Check if any area of the text link is visible
				if ((normAreaLeft >= visibleRect[0] && normAreaLeft <= visibleRect[2]) ||
					(normAreaRight >= visibleRect[0] && normAreaRight <= visibleRect[2]) ||
					(normAreaLeft < visibleRect[0] && normAreaRight > visibleRect[2])) {
					
					// The text link is visible on x direction
					if ((normAreaTop >= visibleRect[1] && normAreaTop <= visibleRect[3]) ||
						(normAreaBottom >= visibleRect[1] && normAreaBottom <= visibleRect[3]) ||
						(normAreaTop < visibleRect[1] && normAreaBottom > visibleRect[3])) {
					
						// The text link is visible on x and y direction
						// Calculate normalized rectangle and transform it to
						// rectangle
						// screen the MC can use.
						float mcLeft = (normAreaLeft - mVisibleRect[0])
								/ normVisibleWidth * getMeasuredWidth();
						float mcTop = (normAreaTop - mVisibleRect[1])
								/ normVisibleHeight * getMeasuredHeight();
						float mcWidth = (normAreaRight - mVisibleRect[0])
								/ normVisibleWidth * getMeasuredWidth()
								- mcLeft;
						float mcHeight = (normAreaBottom - mVisibleRect[1])
								/ normVisibleHeight * getMeasuredHeight()
								- mcTop;
						
						// Set element to draw by marker controller with
						// rectangle
						// screen coordinates
						textLink.setRendered(true, mcLeft, mcTop, mcWidth, mcHeight);
					}
				}
			}

			mDisplayedTextLinks.clear();
			for (TextLink textLink : mTextLinks) {
				if (textLink.isRendered()) {
					DisplayedTextLink dtl = new DisplayedTextLink(textLink, 0, markerRadius * 2);
					mDisplayedTextLinks.add(dtl);
				}
			}

			for (DisplayedTextLink dtl : mDisplayedTextLinks) {

				float[] textLinkRects = dtl.referencedTextLink.getRenderedFrame();
				// Calculate marker rectangle
				float left = textLinkRects[0];
				float top = textLinkRects[1];
				float right = left + textLinkRects[2];
				float bottom = top + textLinkRects[3];
				RectF markerRect = new RectF(left, top, right, bottom);

				// Draw marker in screen space
				float bx = 2.0f; // bx == by in order to have these rounded
									// rect corners be circle based
				float by = 2.0f;
				canvas.drawRoundRect(markerRect, bx, by, mTextLinkPaint);
			}
		}
	}

	/**
	 * Handles a tap on a displayed text or element link
	 * 
	 * @param touchX
	 * @param touchY
	 * @return true if a link was hit
	 */
	public boolean handleClick(float touchX, float touchY) {
		// The context is cast to ViewerActivity, so this view must live inside that activity.
		ViewerActivity activity = (ViewerActivity) getContext();
		if (!activity.isMarkersEnabled()) {
			return false;
		}
		// Text links are tested before element links, so a text link wins wherever the two
		// overlap.
		if (mDisplayedTextLinks != null) {
			// Find and select the link-marker
			for (DisplayedTextLink dtl : mDisplayedTextLinks) {

				if (dtl.referencedTextLink == null) {
					continue;
				}

				float[] textLinkRect = dtl.referencedTextLink.getRenderedFrame();
				// The rendered frame is {left, top, width, height} in view pixels; frames of links
				// not rendered are set to -1.
				if (BXHelper.isInsideRect(textLinkRect[0], textLinkRect[1], textLinkRect[2], textLinkRect[3], touchX, touchY)) {
					// Broadcast the selected link-marker
					Intent intentLinkSelected = new Intent("TEXT_LINK_SELECTED");
					intentLinkSelected.putExtra("TEXT_LINK", dtl);
					getContext().sendBroadcast(intentLinkSelected);
					return true;
				}
			}
		}

		if (mDisplayedElemLinks != null) {
			// Find and select the link-marker
			for (DisplayedElemLink dtl : mDisplayedElemLinks) {
				if (dtl.referencedElemLink == null) {
					continue;
				}
				float[] elemLinkRect = dtl.referencedElemLink.getRenderedFrame();
				// Check if tap hit the element link area
				if (BXHelper.isInsideRect(elemLinkRect[0], elemLinkRect[1], elemLinkRect[2], elemLinkRect[3], touchX, touchY)) {
					// Broadcast the selected link-marker
					Intent intentLinkSelected = new Intent("ELEM_LINK_SELECTED");
					intentLinkSelected.putExtra("ELEM_LINK", dtl);
					// Only element link broadcasts carry the tap position.
					intentLinkSelected.putExtra("TAP_LOCATION_X", touchX);
					intentLinkSelected.putExtra("TAP_LOCATION_Y", touchY);
					getContext().sendBroadcast(intentLinkSelected);
					return true;
				}
			}
		}
		// Did not tap the link area
		return false;
	}

	/**
	 * Thread that requests a redraw every 50ms until one second has passed
	 * since the last action.
	 */
	private class RedrawTimer extends Thread
	{
		private boolean mCancelled;

		@Override
		public void run()
		{
			super.run();
			// Posts a redraw every 50 ms so the fade in onDraw can progress, and stops once a
			// second has passed since lastActionTS. cancel wakes the wait early.
			while (!mCancelled && (System.currentTimeMillis() - lastActionTS < 1000)) {
				try {
					synchronized (this) {
						wait(50);
					}
					if (!mCancelled) {
						// post runs the invalidate on the UI thread, because this loop runs on the
						// timer thread.
						post(mRedrawRunnable);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public synchronized void cancel()
		{
			mCancelled = true;
			notifyAll();
		}
	}

	public void setLastActionTS(long aLastActionTS)
	{
		// Timestamps are ignored until text links are loaded, so loading element links alone does
		// not start the fade timer.
		if (mTextLinks != null) {
			lastActionTS = aLastActionTS;
			resetRedrawTimer();
		}
	}

	/**
	 * Loads the text links on a separate thread
	 */
	private static class TextLinkLoader extends Thread {
		private TextLinkOverlayView mTextLinkView;

		public TextLinkLoader(TextLinkOverlayView aTextLinkView) {
			mTextLinkView = aTextLinkView;
		}

		@Override
		public void run() {
			super.run();
			// The fetch happens off the UI thread; setTextLinks then assigns the list and starts
			// the timer from this loader thread.
			ArrayList<TextLink> textLinks = mTextLinkView.getTextLinks();
			synchronized (this) {
				if (mTextLinkView != null) {
					mTextLinkView.setTextLinks(textLinks);
				}
			}
		}

		public synchronized void cancel() {
			mTextLinkView = null;
		}
	}

	/**
	 * Loads the elem links on a separate thread
	 */
	private static class ElemLinkLoader extends Thread {
		private TextLinkOverlayView mTextLinkView;

		public ElemLinkLoader(TextLinkOverlayView aTextLinkView) {
			mTextLinkView = aTextLinkView;
		}

		@Override
		public void run() {
			super.run();
			// setElemLinks records the time, but the fade and redraw start only if text links are
			// already loaded.
			ArrayList<ElemLink> elemLinks = mTextLinkView.getElemLinks();
			synchronized (this) {
				if (mTextLinkView != null) {
					mTextLinkView.setElemLinks(elemLinks);
				}
			}
		}

		public synchronized void cancel() {
			mTextLinkView = null;
		}
	}

	// endregion
}
