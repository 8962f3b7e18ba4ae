package com.bellano.bimx.hm.documentnavigation.marker;

import java.io.Serializable;

/**
 * DisplayedZoneStamp contains a pointer to the rectangle linking with the required ZoneStamp to display. The zone stamp's center coordinates onscreen, his maximal radius at the current zoom level, and his current radius. ZoneStamps that are not yet added into a  PopoverMarkers, have radius == 0.
 */

public class DisplayedZoneStamp implements Serializable {
	public float radius;
	public float maxRadius;

	public ZoneStamp referencedZone;

	public DisplayedZoneStamp(ZoneStamp iReferencedZoneStamp, float iCenterX,float iMaxRadius) {

		this.referencedZone = iReferencedZoneStamp;
		this.radius = 0;
		this.maxRadius = iMaxRadius;
	}
	/**
	 * Center of the rendered frame [x, y, width, height]. For example {4, 6, 8, 2} gives {8, 7}.
	 * This is null-unsafe until the zone's frame is set.
	 */
	public float[] getCalculatedcenter(){
		float[] temp = referencedZone.getRenderedFrame();
		float centerX = temp[0] + temp[2]/2;
		float centerY = temp[1] + temp[3]/2;
		float[] retVal = {centerX, centerY};
		return retVal;
	}
}
