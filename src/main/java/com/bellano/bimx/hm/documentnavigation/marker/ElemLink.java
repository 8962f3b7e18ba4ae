package com.bellano.bimx.hm.documentnavigation.marker;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Rectangle symbolizing BIM elements positioned in the HTML document. This rectangle is not actually displayed onscreen, but it is used to determine when it is on the screen, or off from the screen, and thus 
 * when to display the solid corresponding to its guid(s). The rectangle can reference one or more elements, because sometimes BIM elements are represented by multiple solids (for example: roof's elements).
 */

public class ElemLink implements Serializable{
	private ArrayList<String> guids;
	private boolean mRendered;// = true if was on main view, false if out (should not release the texture);
	private float[] mRenderedFrame;
	private float[] zoomRect;  // [x, y] of the coords of the origin of the view, if cellMap view is [width, height];
	public ElemLink() {
	}
	public float[] getZoomRect(){
		return zoomRect;
	}
	public void setZoomRect(float[] iZoomRect){
		zoomRect = iZoomRect;
	}

	/**
	 * The list is shared with the caller, not copied.
	 */
	public ArrayList<String> getGuids() {
		return guids;
	}

	public void setGuids(ArrayList<String> guids) {
		this.guids = guids;
	}

	/**
	 * Each call replaces the frame array with a new one, so arrays returned earlier by
	 * getRenderedFrame keep the old values.
	 */
	public void setRendered(boolean iRendered, float x, float y, float width, float height) {
		this.mRendered = iRendered;
		mRenderedFrame = new float[] {x, y, width, height};
	}

	public float[] getRenderedFrame(){
		return mRenderedFrame;
	}

	public boolean isRendered() {
		return mRendered;
	}
	
}
