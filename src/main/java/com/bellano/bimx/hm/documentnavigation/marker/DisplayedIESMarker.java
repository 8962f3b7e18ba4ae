/*
 * Wraps one IES marker with display values computed once at construction: height from its frame, a
 * border radius of half that height capped at 20, and a six-value rect copied from its rendered
 * IES frame. The frame and rendered IES must be set before construction.
 */
package com.bellano.bimx.hm.documentnavigation.marker;

import java.io.Serializable;

public class DisplayedIESMarker implements Serializable{
	public float height;
	public float borderRadius;
	public float[] displayedRect;
	public float borderWidth;
	public float[] center;
	public Marker2D markerButton;
	public Marker2D referencedMarker;

	public DisplayedIESMarker(Marker2D iReferencedMarker){
		this.referencedMarker = iReferencedMarker; 
		this.height = referencedMarker.frame[0];
		borderRadius = height / 2;

		// For example, height 50 gives radius 25, which is capped to 20 and gives trailing values
		// 3, 3.
		if (borderRadius > 20){
			borderRadius = 20;
			displayedRect = new float[]{referencedMarker.getRenderedIES()[0],referencedMarker.getRenderedIES()[1],referencedMarker.getRenderedIES()[2] ,referencedMarker.getRenderedIES()[3], 3, 3};
			borderWidth = 1;
		}else{
			displayedRect = new float[]{referencedMarker.getRenderedIES()[0],referencedMarker.getRenderedIES()[1],referencedMarker.getRenderedIES()[2] ,referencedMarker.getRenderedIES()[3], 2, 2};
			borderWidth = 1;
		}
		
		center = referencedMarker.center;
	}
	
}
