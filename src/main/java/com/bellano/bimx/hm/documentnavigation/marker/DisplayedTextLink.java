package com.bellano.bimx.hm.documentnavigation.marker;

import java.io.Serializable;

/**
 * DisplayedTextLink contains a pointer to the rectangle linking with the required Text to display. The text link's center coordinates onscreen, his maximal radius at the current zoom level, and his current radius. Text links that are not yet added into a  PopoverMarkers, have radius == 0.
 */

public class DisplayedTextLink implements Serializable{

	public float radius;
	public float maxRadius;
	public TextLink referencedTextLink;
	
	public DisplayedTextLink(TextLink iReferencedLink,float iCenterX, float iMaxRadius) {
		this.referencedTextLink = iReferencedLink;
		this.radius = 0;
		this.maxRadius = iMaxRadius; //iMaxRadius is the radius of the PopoverMarker
	}
	/**
	 * Center of the rendered frame [x, y, width, height]. For example {0, 0, 100, 20} gives {50,
	 * 10}.
	 */
	public float[] getCalculatedCenter(){
		float[] temp = referencedTextLink.getRenderedFrame();
		float centerX = temp[0] + temp[2]/2;
		float centerY = temp[1] + temp[3]/2;
		float[] retVal = {centerX, centerY};
		return retVal;
	}
}
