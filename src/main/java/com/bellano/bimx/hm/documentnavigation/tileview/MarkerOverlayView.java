/*
 * Draws 2D markers fetched from a GSTilingView as circles, and markers of type 1 as rectangles,
 * over a tiled document, and turns taps on them into MARKER_SELECTED broadcasts. loadMarkers
 * fetches the markers on a background thread and hands them to setMarkers, which starts
 * RedrawTimer. RedrawTimer posts invalidate every 50 ms until one second after lastActionTS, so
 * onDraw can fade the marker alpha back to its base value. renderMarkers supplies the normalized
 * visible rectangle that onDraw needs before it draws anything. handleClick hit-tests the
 * DisplayedMarker and DisplayedIESMarker lists that onDraw rebuilt.
 */
package com.bellano.bimx.hm.documentnavigation.tileview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.marker.DisplayedIESMarker;
import com.bellano.bimx.hm.documentnavigation.marker.DisplayedMarker;
import com.bellano.bimx.hm.documentnavigation.marker.Marker2D;
import com.bellano.bxengine.utility.BXHelper;

import java.util.ArrayList;

public class MarkerOverlayView extends View
{
	private static final String TAG = "MarkerOverlayView";
	private static final float MARKER_RADIUS = 24.0f;

	/**
	 * Stays null until the loader delivers markers; setLastActionTS and markersLoaded use null to
	 * mean not loaded yet.
	 */
	private ArrayList<Marker2D> mMarkers;
	/**
	 * Markers of type 1, moved out of mMarkers in onDraw so that they are drawn as rectangles
	 * instead of clustered circles.
	 */
	private ArrayList<Marker2D> markersIES;	
	private Paint mMarkerPaint;
	private Paint mMarkerIESPaint;
	private int mMarkerRadiusDp;
	private int mClickDistance;
	private int mDatasourceWidth;
	private int mDatasourceHeight;
	private int mDatasourceResolutions;
	private float mMarkerPosScale; // Markers coordinates are in maximal level, but we must draw them on smaller levels.
	/**
	 * Both rectangles are {left, top, right, bottom} in coordinates normalized to the datasource
	 * size. The clip rectangle, when set, only narrows which markers count as visible; positions
	 * are still mapped against mVisibleRect.
	 */
	private float[] mClipRect;
	private float[] mVisibleRect;
	private boolean mFirstTimeDraw;
	private MarkerLoader mMarkerLoader;
	private GSTilingView mTilingView;
	private ArrayList<DisplayedMarker> mDisplayedMarkers;
	private ArrayList<DisplayedIESMarker> mDisplayedIESMarkers;

	private float currentScale;
	
	final float defaultMarkerDistanceInScreenSpace = 44;
	final float[] defaultMarkerSizeInScreenSpace = new float[]{50f, 50f};

	private float mMarkerSizeScaleFactor = 1.0f;
	
	float[] temp1 = new float[2];
	float[] temp2 = new float[2];
	private long lastActionTS = -1;
	/**
	 * Posted to the UI thread by RedrawTimer, because invalidate must be called there.
	 */
	private Runnable mRedrawRunnable = new Runnable() 
	{
		@Override
		public void run()
		{
			invalidate();
		}
	};

	public MarkerOverlayView(Context context)
	{
		super(context);
		mDisplayedMarkers = new ArrayList<DisplayedMarker>();

	}

	public MarkerOverlayView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mDisplayedMarkers = new ArrayList<DisplayedMarker>();

	}

	public MarkerOverlayView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mDisplayedMarkers = new ArrayList<DisplayedMarker>();

	}
	
	public void setDatasourceSize(int width, int height) {
		mDatasourceWidth = width;
		mDatasourceHeight = height;
	}
	
	public void setTilingView (GSTilingView tilingView) {
		mTilingView = tilingView;
	}

	public GSTilingView getTilingView() {
		return mTilingView;
	}
	
	/**
	 * Ignored until markers are loaded, so no redraw thread runs for an empty overlay.
	 */
	public void setLastActionTS(long lastActionTS) {
		if (mMarkers == null)
			return;
		this.lastActionTS = lastActionTS;
		resetRedrawTimer();
	}
	
	public boolean markersLoaded() {
		if (mMarkers == null)
			return false;
		else
			return true;
	}
	
	/**
	 * A timer that is still alive is left running; its loop re-reads lastActionTS, so a newer
	 * timestamp extends it. A new thread is started only when there is none or the previous one
	 * has ended.
	 */
	public void resetRedrawTimer() {
		if (mTimer != null) {
			if (!mTimer.isAlive()) {
				mTimer.cancel();
				mTimer = new RedrawTimer();
				mTimer.start();
			}			
		}
		else {
			mTimer = new RedrawTimer();
			mTimer.start();			
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// Nothing is drawn until renderMarkers has supplied a visible rectangle.
		if (mVisibleRect == null)
			return;
		
		float[] visibleRect = mVisibleRect;
		
		if (mClipRect != null)
			visibleRect = mClipRect;
		
		// mFirstTimeDraw is never set to true in the code shown, so this setup block runs on each
		// draw.
		if (!mFirstTimeDraw)
		{
			mFirstTimeDraw = false;
			
			mMarkerPaint = new Paint();
			mMarkerPaint.setStyle(Paint.Style.FILL);
			mMarkerPaint.setColor(0xff41a0f8);
			mMarkerPaint.setAlpha(55);
			
			mMarkerIESPaint = new Paint();
		    mMarkerIESPaint.setStyle(Paint.Style.FILL);
			mMarkerIESPaint.setColor(0xff41a0f8);
			mMarkerIESPaint.setAlpha(55);

			// applyDimension turns dp into pixels: at density 2 with scale factor 1, 24 dp gives a
			// radius of 48 px and a click distance of 96 px.
			mMarkerRadiusDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARKER_RADIUS * mMarkerSizeScaleFactor, getResources().getDisplayMetrics());			
			mClickDistance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARKER_RADIUS * 2 * mMarkerSizeScaleFactor, getResources().getDisplayMetrics());			

			float visibleSizeY = mVisibleRect[3] - mVisibleRect[1];
			float visibleSizeX = mVisibleRect[2] - mVisibleRect[0];
			if (mMarkers != null) {
				for (Marker2D m : mMarkers) {
					// Type 1 markers are collected into markersIES and then removed from mMarkers
					// after the loop, because removing them while iterating would throw
					// ConcurrentModificationException.
					if(m.getMarkerType() == 1) {
						if(markersIES == null) {
							markersIES = new ArrayList<Marker2D>();
							mDisplayedIESMarkers = new ArrayList<DisplayedIESMarker>();
						}
						float[] zoomFrame = mTilingView.getZoomRectForPaperSize();
						Rect frameRect = new Rect((int)zoomFrame[0], (int)zoomFrame[1],(int)zoomFrame[2], (int)zoomFrame[3]);
						m.setRenderedIES(false, -1, -1, -1, -1);
						// Rect.intersect returns whether the two overlap and also shrinks
						// frameRect, which is rebuilt for each marker.
						if(frameRect.intersect((int) m.getFrame()[0], (int) m.getFrame()[1], (int) m.getFrame()[2], (int) m.getFrame()[3])) {
							float newFrameX_00 = m.getFrame()[0] * mMarkerPosScale;
							float newFrameY_00 = m.getFrame()[1] * mMarkerPosScale;
							float newFrameX_11 = m.getFrame()[2] * mMarkerPosScale;
							float newFrameY_11 = m.getFrame()[3] * mMarkerPosScale;

							float frameX_00 = newFrameX_00 / mDatasourceWidth;
							float frameY_00 = newFrameY_00 / mDatasourceHeight;
							
							float frameX_11 = newFrameX_11 / mDatasourceWidth;
							float frameY_11 = newFrameY_11 / mDatasourceHeight;
							
							frameX_00 = (frameX_00 - mVisibleRect[0]) / visibleSizeX;
							frameY_00 = (frameY_00 - mVisibleRect[1]) / visibleSizeY;

							frameX_11 = frameX_11 / visibleSizeX;
							frameY_11 = frameY_11 / visibleSizeY;
							
							m.setRenderedIES(true, frameX_00 * getMeasuredWidth(), frameY_00 * getMeasuredHeight(), frameX_11 * getMeasuredWidth(), frameY_11 *  getMeasuredHeight());
						}
						
						markersIES.add(m);
					}
				}
				if(markersIES != null)
					for (Marker2D ies : markersIES)
						mMarkers.remove(ies);
			}		
		}

		float visibleSizeY = mVisibleRect[3] - mVisibleRect[1];
		float visibleSizeX = mVisibleRect[2] - mVisibleRect[0];

		// Alpha fades linearly from 135 just after an action to 55 after one second: at 500 ms it
		// is 55 + 80 - 40 = 95.
		long stillTime = System.currentTimeMillis() - lastActionTS;

		if(stillTime<1000)
		{
			mMarkerPaint.setAlpha(55+80-(int)((stillTime/1000f)*80f));
			mMarkerIESPaint.setAlpha(55+80-(int)((stillTime/1000f)*80f));
		}
		else 
		{
			mMarkerPaint.setAlpha(55);
			mMarkerIESPaint.setAlpha(55);
		}

		// Recomputed each draw so that a new markerSizeScaleFactor passed to renderMarkers takes
		// effect.
		float ballRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARKER_RADIUS * mMarkerSizeScaleFactor, getContext().getResources().getDisplayMetrics());
		if (mMarkers != null && mMarkers.size()>0 )
		{
			//Defining screen position

			for (Marker2D m : mMarkers)
			{
				// Centers are at the deepest level. Example: x 4000 at scale 1/4 gives 1000; over
				// a width of 2000 that is 0.5; with a visible range of 0.25 to 0.75 it maps to
				// 0.5, which is 540 px on a 1080 px view.
				float newX = m.getCenter()[0] * mMarkerPosScale;
				float newY = m.getCenter()[1] * mMarkerPosScale;

				float x = newX / mDatasourceWidth;
				float y = newY / mDatasourceHeight;
				
				// Each marker is reset first so that ones that scroll out of view are not
				// hit-tested or drawn at a stale position.
				m.setRendered(false, -1, -1);

				if (x >= visibleRect[0] && x <= visibleRect[2] && y >= visibleRect[1] && y <= visibleRect[3])
				{
					x = (x - mVisibleRect[0]) / visibleSizeX;
					y = (y - mVisibleRect[1]) / visibleSizeY;

					m.setRendered(true, x * getMeasuredWidth(),y * getMeasuredHeight());
				}
			}

			mDisplayedMarkers.clear();
			float ballDiameter = 2 * mMarkerRadiusDp;

			for (Marker2D m : mMarkers )
			{
				if (m.isRendered())
				{
					boolean found = false;
					
					// Each rendered marker joins the first DisplayedMarker whose addMarker accepts
					// it; otherwise it starts a new one, so results depend on the order of
					// mMarkers.
					for (int i = 0;i < mDisplayedMarkers.size() ;i++ ) // Accumulate markers close to each other into one aggregate marker
					{
						if ( mDisplayedMarkers.get(i).addMarker(m) )
						{
							found = true;
							break;
						}
					}

					if (!found)
					{
						DisplayedMarker dm = new DisplayedMarker(m, 0, ballDiameter);
						mDisplayedMarkers.add(dm);
					}
				}
			}

			for ( DisplayedMarker marker : mDisplayedMarkers )
			{
				// Aggregates are drawn 45 alpha stronger and then restored, so single markers keep
				// the shared paint's fade value.
				if (marker.referencedMarkers.size()>1)
				{
					mMarkerPaint.setAlpha(mMarkerPaint.getAlpha()+45);
					canvas.drawCircle(marker.getCalculatedcenter()[0], marker.getCalculatedcenter()[1], ballRadius, mMarkerPaint);
					mMarkerPaint.setAlpha(mMarkerPaint.getAlpha()-45);
				}
				else
				{
					canvas.drawCircle(marker.getCalculatedcenter()[0], marker.getCalculatedcenter()[1], ballRadius, mMarkerPaint);
				}
		    }
		}
//Draw IES markers.
		if(markersIES != null && markersIES.size()>0)
		{
			for (Marker2D m : markersIES)
			{
				// The same mapping as above, applied to both frame corners, turns each IES frame
				// into a view-pixel rectangle for drawing and for hit tests in handleClick.
				float[] zoomFrame = mTilingView.getZoomRectForPaperSize();
				Rect frameRect = new Rect((int)zoomFrame[0], (int)zoomFrame[1],(int)zoomFrame[2], (int)zoomFrame[3]);
				m.setRenderedIES(false, -1, -1, -1, -1);
				if(frameRect.intersect((int) m.getFrame()[0], (int) m.getFrame()[1], (int) m.getFrame()[2], (int) m.getFrame()[3]))
				{
					float frameX_00 = m.getFrame()[0] * mMarkerPosScale;
					float frameY_00 = m.getFrame()[1] * mMarkerPosScale;
					
					float frameX_11 = m.getFrame()[2] * mMarkerPosScale;
					float frameY_11 = m.getFrame()[3] * mMarkerPosScale;
					
					frameX_00 = frameX_00 / mDatasourceWidth;
					frameY_00 = frameY_00 / mDatasourceHeight;
					
					frameX_11 = frameX_11 / mDatasourceWidth;
					frameY_11 = frameY_11 / mDatasourceHeight;

					frameX_00 = (frameX_00 - mVisibleRect[0]) / visibleSizeX;
					frameY_00 = (frameY_00 - mVisibleRect[1]) / visibleSizeY;

					frameX_11 = (frameX_11 - mVisibleRect[0]) / visibleSizeX;
					frameY_11 = (frameY_11 - mVisibleRect[1]) / visibleSizeY;

					m.setRenderedIES(true, frameX_00 * getMeasuredWidth(), frameY_00 * getMeasuredHeight(), frameX_11 * getMeasuredWidth(), frameY_11 *  getMeasuredHeight());

				}
			}

			// Rebuilt each draw from the markers flagged as rendered, so handleClick sees only
			// what was last drawn.
			mDisplayedIESMarkers.clear();
			for (Marker2D m : markersIES)
			{
				if(m.isRendered())
				{
					DisplayedIESMarker dm =new DisplayedIESMarker(m);
					mDisplayedIESMarkers.add(dm);
				}
			}
			if(mDisplayedIESMarkers != null){
				for ( DisplayedIESMarker marker : mDisplayedIESMarkers )
				{
					canvas.drawRect(marker.displayedRect[0], marker.displayedRect[1], marker.displayedRect[2], marker.displayedRect[3], mMarkerIESPaint);
				}
			}
			
		}
//End Draw IES markers.
	}

	public void updateDiplayMarkers(float currentScale)
	{

		// A scale near zero would make the diameter computed below divide by almost zero.
		if (Math.abs(currentScale) < 0.00001) return;

		float ballDiameter = zoomRadiusForDefaultMarkerSizeAtScale(currentScale);
		mDisplayedMarkers.clear();
		// Reads mMarkers directly, so it needs the markers loaded; before that it throws
		// NullPointerException.
		for (int i=0;i<mMarkers.size();i++)
		{
			boolean found = false;
			for (int j=0;j<mDisplayedMarkers.size();j++)
			{
				if ( mDisplayedMarkers.get(j).addMarker(mMarkers.get(i)) )
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				DisplayedMarker dm = new DisplayedMarker(mMarkers.get(i), 0, ballDiameter);
				mDisplayedMarkers.add(dm);
			}
		}
	}

	public float zoomRadiusForDefaultMarkerSizeAtScale(float scale) {
		// The cast truncates only the pixel value before the division: at density 2, 44 dp gives
		// 88, so scale 2 yields 88 / 2 * 25 = 1100.
		return	(int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, defaultMarkerDistanceInScreenSpace, getResources ().getDisplayMetrics ()) / scale * 25f;
	}
	
	/**
	 * Called from the loader thread; stamping the current time starts the fade and the redraw
	 * timer.
	 */
	private void setMarkers(ArrayList<Marker2D> markers) {
		mMarkers = markers;

		setLastActionTS(System.currentTimeMillis());
	}
	/**
	 * Runs until it is cancelled or one second has passed since lastActionTS, requesting a redraw
	 * about every 50 ms.
	 */
	private class RedrawTimer extends Thread
	{
		private boolean mCancelled;

		@Override
		public void run()
		{
			super.run();
			while(!mCancelled && System.currentTimeMillis() - lastActionTS < 1000) {
				try
				{
					synchronized(this)
					{
						this.wait(50);
					}
					if (!mCancelled)
						post(mRedrawRunnable);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}

		/**
		 * notifyAll wakes a pending wait(50) so the thread can stop without waiting out the
		 * timeout.
		 */
		public synchronized void cancel()
		{
			mCancelled = true;
			notifyAll();
		}
	}
	private RedrawTimer mTimer;
	
	/**
	 * Static, holding the view only through a field that cancel clears, so a cancelled load does
	 * not deliver markers to the view.
	 */
	private static class MarkerLoader extends Thread
	{
		private MarkerOverlayView mMarkerView;
		
		public MarkerLoader(MarkerOverlayView v)
		{
			mMarkerView = v;
		}
		
		@Override
		public void run()
		{
			super.run();
			
			ArrayList<Marker2D> markers = mMarkerView.get2DMarkers();
			
			// Shares its lock with cancel, so once cancel returns setMarkers is not called; the
			// fetch itself runs outside the lock.
			synchronized (this)
			{
				if (mMarkerView != null)
					mMarkerView.setMarkers(markers);
			}
		}
		
		public synchronized void cancel()
		{
			mMarkerView = null;
		}
	}
	
	/**
	 * Once a loader has been created, later calls start nothing, since mMarkerLoader is not
	 * cleared in this class.
	 */
	public void loadMarkers() {
		if (mMarkerLoader == null) {
			mMarkerLoader = new MarkerLoader(this);
			mMarkerLoader.start();
		}
	}
	
	public void renderMarkers(float[]visibleRectTL_BR) {
		mVisibleRect = visibleRectTL_BR;
		mClipRect = null;
		mMarkerSizeScaleFactor = 1.0f;

		invalidate();
	}
	
	/**
	 * Used when only part of the visible area should show markers and the markers are resized; the
	 * one-argument form resets both.
	 */
	public void renderMarkers(float[] visibleRectTL_BR, float[] clippedRectTL_BR, float markerSizeScaleFactor) {
		mVisibleRect = visibleRectTL_BR;
		mClipRect = clippedRectTL_BR;
		mMarkerSizeScaleFactor = markerSizeScaleFactor;
		
		invalidate();
	}
	
	/**
	 * The scale is 1 / 2^(resolutions - 1): 4 resolutions give 1/8. A value of 0 or 1 leaves the
	 * scale at 1.
	 */
	public void setDatasourceResolutions(int resolutions) {
		mDatasourceResolutions = resolutions;		
		
		float scale = 1.0f;
		for (int i=0; i < mDatasourceResolutions-1; i++)
			scale /= 2.0f;
		
		mMarkerPosScale = scale;
	}
	
	public int getDatasourceResolutions() {
		return mDatasourceResolutions;
	}

	/**
	 * Casts the context to ViewerActivity, so the view must be hosted there. IES rectangles are
	 * checked before circles, and only the first hit is broadcast.
	 */
	public boolean handleClick(float posX, float posY)
	{
		//Intercept the click for this overlay if markers are visible. If not, do nothing.
		if (!((ViewerActivity)getContext()).isMarkersEnabled())
			return false;
		
		//Check whether we have touched an IES marker first.
		if(mDisplayedIESMarkers != null) {
			for( DisplayedIESMarker marker :mDisplayedIESMarkers) {
				Rect clickedRect = new Rect((int)marker.displayedRect[0], (int)marker.displayedRect[1], (int)marker.displayedRect[2], (int)marker.displayedRect[3]);
				if (clickedRect.contains((int)posX, (int)posY)) {
					Intent intent = new Intent ("MARKER_SELECTED");
					intent.putExtra ("MARKER", marker);
					getContext ().sendBroadcast (intent);
					return true;
				}
			}
		}
		//We could not find the clicked item among the IES markers. Hence, we search for regular markers.
		if(mDisplayedMarkers != null) {
			for( DisplayedMarker marker :mDisplayedMarkers) {
				temp1[0] = marker.getCalculatedcenter()[0];
				temp1[1] = marker.getCalculatedcenter()[1];
				temp2[0] = posX;
				temp2[1] = posY;
				float distance = BXHelper.distance(temp1, temp2); 
				// The threshold is twice the marker radius, so a touch slightly outside the drawn
				// circle still selects it.
				if (distance < mClickDistance)
				{
					Intent intent = new Intent ("MARKER_SELECTED");
					intent.putExtra ("MARKER", marker);
					getContext ().sendBroadcast (intent);
					return true;
				}
			}
		}
        //We could not find the clicked Item.
		return false;
	}

	public void setCurrentScale(float scale)
	{
		currentScale =scale;
	}

	public float getCurrentScale()
	{
		return currentScale;
	}

	/**
	 * Needs setTilingView to have been called before loadMarkers, since this runs on the loader
	 * thread.
	 */
	private ArrayList<Marker2D> get2DMarkers() {
		return mTilingView.get2DMarkers();
	}
}
