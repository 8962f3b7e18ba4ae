/*
 * Draws translucent rounded rectangles for zone stamps over the tiling view and turns taps on them
 * into a broadcast. loadZones fetches the stamps from the tiling view on a background ZoneLoader.
 * setZones then records the load time, and a RedrawTimer redraws every 50 ms while the highlight
 * fades over one second. renderZones supplies the visible rectangle, and optionally a clip, in the
 * same units as stamp coordinates divided by the datasource size. onDraw keeps the stamps that
 * overlap the clip, stores their view-pixel frames on the stamps and draws them rotated;
 * handleClick hit-tests those stored frames.
 */
package com.bellano.bimx.hm.documentnavigation.tileview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.bellano.bimx.hm.documentnavigation.marker.DisplayedZoneStamp;
import com.bellano.bimx.hm.documentnavigation.marker.ZoneStamp;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bxengine.utility.BXHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class ZoneOverlayView extends View {
	
	private static final String TAG = "ZoneOverlayView";
	/**
	 * In dp; converted to pixels when drawing, and twice the pixel value is the size given to each
	 * DisplayedZoneStamp.
	 */
	private static final float MARKER_RADIUS = 24f;
	private ZoneLoader mZoneLoader;
	private ArrayList<ZoneStamp> mZones;
	private ArrayList<DisplayedZoneStamp> mDisplayedZones;
	private float[] mVisibleRect;
	private boolean mFirstTimeDraw;
	private Paint mZonePaint;
	/**
	 * 1 / 2^(resolutions − 1), set by setDatasourceResolutions; scales stamp frame coordinates
	 * before they are divided by the datasource size.
	 */
	private float mZonePosScale;
	/**
	 * When null, the visible rectangle also serves as the clip.
	 */
	private float[] mClipRect;
	private int mDatasourceWidth;
	private int mDatasourceHeight;
	private RedrawTimer mTimer;
	private int mMarkerRadiusDp;
	private int mDatasourceResolutions;
	private GSTilingView mTilingView;
	private float currentScale;
	final float defaultMarkerDistanceInScreenSpace = 44;
	final float [] defaultMarkerSizeInScreenSpace = new float []{50,50};
	/**
	 * Time of the last action; both the alpha fade and the redraw timer measure from it.
	 */
	private long lastActionTS = -1;
	private Runnable mRedrawRunnable = new Runnable() {
		
		@Override
		public void run() {
			ZoneOverlayView.this.invalidate();
		}
	};
	public ZoneOverlayView(Context context) {
		super(context);
		mDisplayedZones = new ArrayList<DisplayedZoneStamp>();
	}
	public ZoneOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDisplayedZones = new ArrayList<DisplayedZoneStamp>();
	}
	public ZoneOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDisplayedZones = new ArrayList<DisplayedZoneStamp>();
	}

	public void setDatasourceSize(int width, int height) {
		mDatasourceWidth = width;
		mDatasourceHeight = height;
	}
	
	public void setTilingView(GSTilingView view) {
		mTilingView = view;
	}
	
	public GSTilingView getTilingView() {
		return mTilingView;
	}
	/**
	 * Ignored until zones are loaded, so no timer runs for an overlay with nothing to draw.
	 */
	public void setLastActionTS(long ts) {
		if(mZones == null) return;
		lastActionTS = ts;
		resetRedrawTimer();
	}
	public boolean zonesLoaded() {
		if(mZones != null)
			return true;
		return false;
	}
	/**
	 * Starts a timer only when none exists or the previous one has finished; a running timer
	 * re-reads lastActionTS in its loop condition, so a newer timestamp keeps it going.
	 */
	public void resetRedrawTimer() {
		if(mTimer != null) {
			if(!mTimer.isAlive()) {
				mTimer.cancel();
				mTimer = new RedrawTimer();
				mTimer.start();
			} 
		} else {
			mTimer = new RedrawTimer();
			mTimer.start();
		}
		
	}
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		// Nothing is drawn until renderZones has supplied a visible rectangle.
		if(mVisibleRect == null) return;
		float[] cliprect;
		if(mClipRect != null) {
			cliprect = mClipRect;
		} else {
			cliprect = mVisibleRect;
		}
		
		// Builds the fill paint with its fixed colour and base alpha 55, and converts
		// MARKER_RADIUS from dp to pixels.
		if(!mFirstTimeDraw) {
			mFirstTimeDraw = false;
			mZonePaint = new Paint();
			
			
			mZonePaint.setStyle(Paint.Style.FILL);
			mZonePaint.setColor( 0xff41a0f8);
			mZonePaint.setAlpha(55);
			
			mMarkerRadiusDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARKER_RADIUS, getResources().getDisplayMetrics());
		}
		
		float deltaRectY = mVisibleRect[3] - mVisibleRect[1];
		float deltaRectX = mVisibleRect[2] - mVisibleRect[0];
		long now = System.currentTimeMillis();
		long delta = (now-lastActionTS);
		// zones are highlighted right after the last action and fade back to the base alpha within a second
		if(delta < 1000) {
			// At delta 0 the alpha is 135, at 500 ms it is 135 − 40 = 95, and at 1000 ms it
			// reaches the base value 55.
			mZonePaint.setAlpha(135-(int)(((float)delta/1000f) * 80f));
		} else {
			mZonePaint.setAlpha(55);
		}
		
		
		int defMarkerSizePixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MARKER_RADIUS, getContext().getResources().getDisplayMetrics());
		if(mZones != null && mZones.size() > 0) {
			for(ZoneStamp marker:mZones) {
				
				float[] zonerect = marker.getStampFrame();
				
					
					// With 3 resolutions the scale is 0.25, so a stamp x of 4000 becomes 1000;
					// divided by a datasource width of 2000 that gives left = 0.5.
					float zoneX = zonerect[0] * mZonePosScale;
					float zoneY = zonerect[1] * mZonePosScale;
					float zoneW = zonerect[2] * mZonePosScale; 
					float zoneH = zonerect[3] * mZonePosScale;
					
					
					
					
					float left = (zoneX)/mDatasourceWidth;
					float top = (zoneY)/mDatasourceHeight;
					float right = (zoneX+zoneW)/mDatasourceWidth;
					float bottom = (zoneY+zoneH)/mDatasourceHeight;
					
					// Reset first so a zone outside the clip keeps no frame from an earlier draw,
					// since handleClick reads these frames.
					marker.setRendered(false, -1f, -1f, -1f, -1f);
					
					// A zone is kept when it overlaps the clip both horizontally and vertically,
					// including a zone that extends beyond the clip on both sides.
					if(left <= cliprect[2] && right >= cliprect[0]) {
						if(top <= cliprect[3] && bottom >= cliprect[1]) {
							
							// Maps into the view: with a visible x range of 0.25 to 0.75, left 0.5
							// gives (0.5 − 0.25) / 0.5 = 0.5, half the measured width.
							float realLeft = (left - mVisibleRect[0])/deltaRectX;
							float realTop = (top - mVisibleRect[1])/deltaRectY;
							float realRight = (right - mVisibleRect[0])/deltaRectX;
							float realBottom = (bottom - mVisibleRect[1])/deltaRectY;
							
							
							
							// The frame is stored as x, y, width and height in view pixels.
							marker.setRendered(true,(realLeft * getMeasuredWidth()) ,(realTop * getMeasuredHeight()) , (realRight * getMeasuredWidth()) - (realLeft * getMeasuredWidth()) ,(realBottom * getMeasuredHeight()) - (realTop * getMeasuredHeight()));
						}
					}
					
				
			}
			// Rebuilt from rendered zones only, so taps are tested against what was just drawn.
			mDisplayedZones.clear();
			Iterator<ZoneStamp> iMap = mZones.iterator();
			float mx = mMarkerRadiusDp;
			
			while(iMap.hasNext()) {
				ZoneStamp dZone = iMap.next();
				if(dZone.isRendered()) {
					DisplayedZoneStamp d = new DisplayedZoneStamp(dZone,0,2f * mx);
					mDisplayedZones.add(d);
				} 
					
			}
			
			for(DisplayedZoneStamp resLabel:mDisplayedZones) {
				
					float[] f = resLabel.referencedZone.getRenderedFrame();
					RectF rect = new RectF(f[0],f[1],f[0]+f[2],f[1]+f[3]);
					
					// The stamp angle is converted from radians to degrees; save and restore keep
					// one zone's rotation from carrying over to the next.
					float angle = (float) Math.toDegrees(resLabel.referencedZone.getStampAngle());
					
					canvas.save();
					canvas.rotate(angle,rect.centerX(), rect.centerY());
					
					canvas.drawRoundRect(rect, 2f, 2f, mZonePaint);
					
					canvas.restore();
			}
			
		}
	}
	public void updateDiplayZones(float currentScale) {
		
		// A near-zero scale is skipped because the size below divides by it.
		if(Math.abs(currentScale) < 1.0e-5) {
			return;
		}
		
		float zoneSize = zoomRadiusForDefaultMarkerSizeAtScale(currentScale);
		mDisplayedZones.clear();
		for(int i=0; i<mZones.size(); i++)
		{
			
			// Unlike onDraw, this lists every loaded zone, not only rendered ones.
			DisplayedZoneStamp marker = new DisplayedZoneStamp(mZones.get(i), 0, zoneSize);
			mDisplayedZones.add(marker);
		}
	}
	/**
	 * The 44 dp distance in whole pixels, divided by the scale and multiplied by 25; 88 px at
	 * scale 2 gives 1100.
	 */
	public float zoomRadiusForDefaultMarkerSizeAtScale(float currentScale)
	{
		int zonesize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultMarkerDistanceInScreenSpace, getResources().getDisplayMetrics());
		return (zonesize/currentScale)*25f;
	}
	public void loadZones() {
		
		// Only the first call starts a loader; later calls do nothing because mZoneLoader stays
		// set.
		if(mZoneLoader == null) {
			mZoneLoader = new ZoneLoader(this);
			mZoneLoader.start();
		}
	}
	public void renderZones(float[] vis) {
		mVisibleRect = vis;
		mClipRect = null;
		invalidate();
	}
	
	public void renderZones(float[] vis,float[] clip) {
		mVisibleRect = vis;
		this.mClipRect = clip;
		invalidate();
	}
	/**
	 * Halves the scale once per resolution beyond the first: 3 gives 0.25, and 1 or fewer leaves
	 * 1.
	 */
	public void setDatasourceResolutions(int dataResolution) {
		mDatasourceResolutions = dataResolution;
		float posScale = 1f;
		for(int i=0; i<mDatasourceResolutions-1; i++) {
			posScale /= 2f;
		}
		mZonePosScale = posScale;
	}
	public int getDatasourceResolutions() {
		return mDatasourceResolutions;
	}
	
	
	
	/**
	 * Fetches the stamps off the UI thread; if cancel runs after the fetch but before delivery,
	 * the null check skips setZones.
	 */
	private static class ZoneLoader extends Thread {
		
		private ZoneOverlayView mZoneView;
	
		
		public ZoneLoader(ZoneOverlayView view) {
			mZoneView = view;
		}
		@Override
		public void run() {
			super.run();
			ArrayList<ZoneStamp> markers = mZoneView.getZones();
			synchronized (this) {
				if(mZoneView != null) {
					mZoneView.setZones(markers);	
				}
					
			}
			
		}
		public synchronized void cancel() {
			mZoneView = null;
		}
	}
	private ArrayList<ZoneStamp> getZones() {
		return mTilingView.getZoneStamps();
	}
	/**
	 * Keeps posting redraws until lastActionTS is 1000 ms old, the same span as the alpha fade in
	 * onDraw.
	 */
	private class RedrawTimer extends Thread {
		
		private boolean mCancelled;
		
		
		@Override
		public void run() {
			super.run();
			while(!mCancelled && System.currentTimeMillis() - lastActionTS < 1000) {
				try {
					synchronized (this) {
						// Waits on its own monitor so cancel's notifyAll ends the 50 ms pause
						// early; the redraw itself is posted to the UI thread.
						this.wait(50);
					} 
					if(!mCancelled) {
						ZoneOverlayView.this.post(mRedrawRunnable);
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}
		public synchronized void cancel() {
			mCancelled = true;
			notifyAll();
		}
	}
	/**
	 * Called from the ZoneLoader thread; the fresh timestamp starts the highlight fade and the
	 * redraw timer.
	 */
	private void setZones(ArrayList<ZoneStamp> zones) {
		mZones = zones;
		//zones just loaded - highlight them briefly
		setLastActionTS(System.currentTimeMillis());
	}
	/**
	 * Returns false when zones are disabled in settings; otherwise the first displayed zone in
	 * list order whose unrotated rendered frame contains the point is broadcast as "ZONE_SELECTED"
	 * with the "ZONE" extra, and the tap is consumed.
	 */
	public boolean handleClick(float x,float y) {
		if(!SettingsHelper.isZoneEnabled(getContext())) {
			return false;
		}
		
		if(mDisplayedZones != null) {
			Iterator i = mDisplayedZones.iterator();
			while(i.hasNext()) {
				DisplayedZoneStamp displayedZone = (DisplayedZoneStamp) i.next();
				
				if(displayedZone.referencedZone != null) {
					
					float[] mf = displayedZone.referencedZone.getRenderedFrame();
					if(BXHelper.isInsideRect(mf[0], mf[1], mf[2], mf[3], x, y)) {
						Intent intent = new Intent("ZONE_SELECTED");
						intent.putExtra("ZONE", displayedZone);
						getContext().sendBroadcast(intent);
						
						return true;
						
					} 
				}
			}
			
		}
		return false;
	}
	/**
	 * Only stored here for getCurrentScale; nothing in this view's drawing reads it.
	 */
	public void setCurrentScale(float currentScale) {
		this.currentScale = currentScale;
		
	}
	public float getCurrentScale() {
		return currentScale;
	}
}
