/*
 * Static helpers normalize and test a four-float zoom rectangle; the other members are native
 * lookups on a string-valued address.
 */
package com.bellano.bimx.hm.hyperdocument;

import com.bellano.bimx.utils.BaseStringValueObject;
import com.bellano.bxengine.utility.BXGuid;

public class Address extends BaseStringValueObject {
	
	/**
	 * Orders indices 1 and 3 in place and returns the same array, e.g. {0,5,2,1} becomes
	 * {0,1,2,5}.
	 */
	static public float[] swapY(float[] zoomRect) {
		if (zoomRect[1] > zoomRect[3]) {
			final float temp = zoomRect[3];
			zoomRect[3] = zoomRect[1];
			zoomRect[1] = temp;
		}
		return zoomRect;
	}
	
	/**
	 * True if any of the four entries is nonzero.
	 */
	static public boolean hasZoom(float[] zoomRect) {
		boolean result = false;
		
		result = result || zoomRect[0] != 0;
		result = result || zoomRect[1] != 0;
		result = result || zoomRect[2] != 0;
		result = result || zoomRect[3] != 0;
		
		return result;
	}
	
	native public BXGuid GetPublisherItemGUID();

    public  native String GuidString();
}
