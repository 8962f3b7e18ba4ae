package com.bellano.bimx.hm.documentnavigation.marker;

import java.io.Serializable;

/**
 * DisplayedElemLink contains a pointer to the rectangle linking with the required BIM elem to display. The elemlink's center coordinates onscreen, his maximal radius at the current zoom level, and his current radius. Elem links that are not yet added into a  PopoverMarkers, have radius == 0.
 */

public class DisplayedElemLink implements Serializable{

	public float radius;
	public float maxRadius;
	public ElemLink referencedElemLink;
	
	public DisplayedElemLink(ElemLink iReferencedLink,float iCenterX, float iMaxRadius) {
		this.referencedElemLink = iReferencedLink;
		this.radius = 0;
		this.maxRadius = iMaxRadius; //iMaxRadius is the radius of the PopoverMarker
	}

	/**
	 * Center of the rendered frame [x, y, width, height]. For example {10, 20, 40, 60} gives {30,
	 * 50}. Needs setRendered to have been called on the link first.
	 */
	public float[] getCalculatedCenter(){
		float[] temp = referencedElemLink.getRenderedFrame();
		float centerX = temp[0] + temp[2]/2;
		float centerY = temp[1] + temp[3]/2;
		float[] retVal = {centerX, centerY};
		return retVal;
	}
}
