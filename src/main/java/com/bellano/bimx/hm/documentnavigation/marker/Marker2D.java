package com.bellano.bimx.hm.documentnavigation.marker;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Rectangle symbolizing 2D hyperlinks positioned in the HTML document. This rectangle is not actually displayed onscreen, but it is used to determine when it is on the screen, or off from the screen, and thus 
 * when to display the two pictures, corresponding to the origin and the destination zoomRects. It can reference multiple hyperlinks.
 */

public class Marker2D  implements Serializable{
	MarkerType markerType;
	ArrayList<Destination> destinations; //its size is the number of destinations
	float[] center;   //the center coordinates of the marker in the screen space
	float[] frame;		  //the size of the marker (propably invariable)
	float[] drawingFrame;  //the size of the marker's icon (that's why its rect is maybe taller than wider!) Its center is markers center
	private boolean mRendered;// = true if was on main view, false if out (should not release the texture);
	float[] mRenderedCenter;
	private float[] mRenderedIES;
	private float mRenderedX; // = x coordiante of the cellmap frame;
	private float mRenderedY; // = y coordiante of the cellmap frame;


	public void setCenter(float[] iCenter) {
		this.center = iCenter;
	}
	public void setDestinations(ArrayList<Destination> iDestinations) {
		this.destinations = iDestinations;
	}
	public void setDrawingFrame(float[] iDrawingFrame) {
		this.drawingFrame = iDrawingFrame;
	}
	public void setFrame(float[] iFrame) {
		this.frame = iFrame;
	}
	/**
	 * Code 0 is Default, 1 is IES and 2 is BackReferencing. Other values leave the type unchanged.
	 * getMarkerType reports -1 when no type was ever set.
	 */
	public void setMarkerType(int iMarkerType) {
		if (iMarkerType == 1){
			this.markerType = MarkerType.MarkerTypeIES;
		}else if(iMarkerType == 0){
			this.markerType = MarkerType.MarkerTypeDefault;
		}else if(iMarkerType == 2){
			this.markerType = MarkerType.MarkerTypeBackReferencing;
		}

	}
	public ArrayList<Destination> getDestinations(){
		return destinations;
	}
	public float[] getCenter(){
		return center;
	}
	public float[] getDrawingFrame(){
		return drawingFrame;
	}
	public float[] getFrame(){
		return frame;
	}
	public int getMarkerType(){
		if(markerType ==  MarkerType.MarkerTypeIES){
			return 1;
		}else if(markerType == MarkerType.MarkerTypeDefault){
			return 0;
		}else if(markerType == MarkerType.MarkerTypeBackReferencing){
			return 2;
		}else{
			return -1;
		}
	}

	
	/**
	 * This shares mRendered with setRenderedIES, so the flag reflects whichever of the two was
	 * called last.
	 */
	public void setRendered(boolean iRendered, float x, float y) {
		this.mRendered = iRendered;
		// A new array is stored on each call. DisplayedMarker keeps its own copy, because
		// recalcRadiusAndCenter writes into its center array.
		mRenderedCenter = new float[] {x, y};
	}

	public float[] getRenderedCenter(){
		return mRenderedCenter;
	}

	public boolean isRendered() {
		return mRendered;
	}

	public void setRenderedIES(boolean iRendered, float x, float y, float width, float height) {
		this.mRendered = iRendered;
		mRenderedIES = new float[] {x, y, width, height};
	}


	public float[] getRenderedIES(){
		return mRenderedIES;
	}
}
