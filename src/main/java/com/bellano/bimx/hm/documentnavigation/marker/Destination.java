package com.bellano.bimx.hm.documentnavigation.marker;

import java.io.Serializable;

public class Destination implements Serializable{
	
	String	BXGuidString; // Link to the element or group by BXGuid
	DestinationTypes destinationTypes; // type of DestinationTypes
	float[] zoomRect;  // [x, y] of the coords of the origin of the view,
								//if the cellMap's view would be in [width, height]
	public void setBXGuidString(String iBXGuidString) {
		BXGuidString = iBXGuidString;
	}

	/**
	 * Maps the integer code to the enum: 0 is Found, 1 is Missing, 2 is MissingButFoundInIndex.
	 * Any other value leaves the previous type unchanged.
	 */
	public void setDestinationTypes(int iDestinationTypes) {
		if(iDestinationTypes == 0){
			this.destinationTypes = DestinationTypes.DestinationType_Found;
		}else if(iDestinationTypes == 1){
			this.destinationTypes = DestinationTypes.DestinationType_Missing;
		}else if(iDestinationTypes == 2){
			this.destinationTypes = DestinationTypes.DestinationType_MissingButFoundInIndex;
		}
	}

	public void setZoomRect(float[] iZoomRect) {
		this.zoomRect = iZoomRect;
	}
	/**
	 * Inverse of setDestinationTypes, except that an unset (null) type also reports 0, the same as
	 * Found.
	 */
	public int getDestinationTypes(){
		if(destinationTypes == DestinationTypes.DestinationType_Missing){
			return 1;
		}else if(destinationTypes == DestinationTypes.DestinationType_MissingButFoundInIndex){
			return 2;
		}else{
			return 0;
		}
	}
	public DestinationTypes getDestinationTypesEnum(){
		return destinationTypes;
	}

	public float[] getZoomRect(){
		return zoomRect;
	}
	public String getBXGuidString(){
		return BXGuidString;
	}
}
