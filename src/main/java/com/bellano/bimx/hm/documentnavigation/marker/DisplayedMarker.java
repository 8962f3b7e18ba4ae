package com.bellano.bimx.hm.documentnavigation.marker;

import com.bellano.bxengine.utility.BXHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * DisplayedMarker contains a pointers to the referenced Markers, the center coordinates onscreen, the maximal radius of an encompassable eastern axial plane's square window it can contain at the current zoom level, and his current radius. Markers that are not yet added into a DisplayedMarker, have radius == 0.
 */

public class DisplayedMarker implements Serializable{
	float[] temp = new float[2];
	public float radius;
	public float maxRadius;
	public ArrayList<Marker2D> referencedMarkers;
	
	public void setCalculatedcenter(float[] mCalculatedcenter) {
		this.mCalculatedcenter = mCalculatedcenter;
	}
	public float[] getCalculatedcenter() {
		return mCalculatedcenter;
	}
	float[] mCalculatedcenter;
	float tempX;
	float tempY;


	/**
	 * iCenter is not used. The center comes from the first marker's rendered center.
	 */
	public DisplayedMarker(Marker2D iReferencedMarkers,float iCenter,float iMaxRadius) {
		this.referencedMarkers = new ArrayList<Marker2D>();
		this.referencedMarkers.add(iReferencedMarkers);
		// own copy, so recalculating the center leaves the marker's rendered center untouched
		float[] renderedCenter = iReferencedMarkers.getRenderedCenter();
		this.mCalculatedcenter = renderedCenter == null ? null : renderedCenter.clone();
		this.radius = 0;
		this.maxRadius = iMaxRadius;
	}
	/**
	 * A marker is accepted only if it lies within maxRadius of the current center. On acceptance
	 * the center moves to the mean of all members, so later tests use the shifted center.
	 */
	public boolean addMarker(Marker2D iMarkerToAdd){
		if (BXHelper.distance( mCalculatedcenter , iMarkerToAdd.getRenderedCenter() ) > maxRadius ){
			return false;
		}
		referencedMarkers.add(iMarkerToAdd);
		recalcRadiusAndCenter();
		return true;
	}
	/**
	 * Writes into mCalculatedcenter in place. This needs a non-null center array from the
	 * constructor and a non-empty member list, otherwise the division is by zero.
	 */
	private void recalcRadiusAndCenter(){
		tempX = 0;
		tempY = 0;
		for (int i = 0; i < referencedMarkers.size(); i++) {
			tempX += referencedMarkers.get(i).getRenderedCenter()[0];
			tempY += referencedMarkers.get(i).getRenderedCenter()[1];
		}
		tempX /= referencedMarkers.size();
		tempY /= referencedMarkers.size();
		mCalculatedcenter[0] = tempX;
		mCalculatedcenter[1] = tempY;
	}
}
