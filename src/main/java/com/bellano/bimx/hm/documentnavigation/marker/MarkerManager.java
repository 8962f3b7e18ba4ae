package com.bellano.bimx.hm.documentnavigation.marker;

import java.util.ArrayList;

/** 
 * Marker Manager keeps 2 sets of Marker2Ds for his hyperDocument: One set for IES markers and one for tradititonal ones. The structure of both is the same
 */
public class MarkerManager {

	private ArrayList<Marker2D> markers;
	private ArrayList<Destination> markerTargets;
	private ArrayList<Marker2D> markersIES;
	private float[] minimalDistance; //it is the screen distance between two markers
	private ArrayList<DisplayedIESMarker>	displayedIESMarkers; //are the IES markers, going to be displayed at the current zoom level 
	private ArrayList<DisplayedMarker> displayedMarkers;		 //are the traditional markers (markers + backReference Markers), are going to be displayed at the current zoom level
	
	
	boolean displayPopoverTitle;
	
	final float defaultMarkerDistanceInScreenSpace = 50.0f;
	final float[] defaultMarkerSizeInScreenSpace = {50.0f,50.0f};
	
	/**
	 * Markers of type 0 and 2 share one traditional list. A marker with an unset type (-1) is
	 * dropped entirely. Each IES marker gets its DisplayedIESMarker right away, so its rendered
	 * IES rect must be set before construction.
	 */
	public MarkerManager(ArrayList<Marker2D> iMarkers) {
		markerTargets = new ArrayList<Destination>();
		markers = new ArrayList<Marker2D>();
		markersIES = new ArrayList<Marker2D>();
		displayedMarkers = new ArrayList<DisplayedMarker>();
		displayedIESMarkers = new ArrayList<DisplayedIESMarker>();

		
		for(int i = 0; i < iMarkers.size(); i++){
			Marker2D mTemp = iMarkers.get(i);
			if(mTemp.getMarkerType() == 1){//IES
				markersIES.add(mTemp);
			}else if(mTemp.getMarkerType() == 0){//Default
				markers.add(mTemp);
			}else if(mTemp.getMarkerType() == 2){//Back-referencing
				markers.add(mTemp);
			}
		}
		
		for(int i = 0; i < markersIES.size(); i++){
			DisplayedIESMarker tempciesMarker = new DisplayedIESMarker(markersIES.get(i));
			displayedIESMarkers.add(tempciesMarker);
		}

	}
	
	/////////////////////////////////////////////////METHODS////////////////////////////////////////
	
	public float[] zoomViewVisibleRect(){
		float leftX = 0;
		float topY = 0;

		float[] retVal = {leftX,topY};
		return retVal;
	}
	
		
	// size of a displayed marker at the given scale; always 0 for now
	public float sizeOfDisplayedMarkerAtScale(float iZoomScale){
		float markerWidth = defaultMarkerSizeInScreenSpace[0];
		float markerHeight = defaultMarkerSizeInScreenSpace[1];
		float retVal = 0;
		
		
		return retVal;
	}
	

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void updateDisplayedMarkersWithScale(float iZoomScale){
		// A scale near zero is skipped because zoomRadiusForDefaultMarkerSizeAtScale divides by
		// it.
		if(Math.abs(iZoomScale) < 0.00001){ //zoom scale can also be <= 0
			return;
		}
		
		
		// This value goes into DisplayedMarker's unused center parameter. The max radius comes
		// from sizeOfDisplayedMarkerAtScale, which is 0, so a marker only merges at distance 0.
		float markerWidthInDocumentSpace = zoomRadiusForDefaultMarkerSizeAtScale(iZoomScale);
		//for each traditional marker type marker, create a new displaymarker and add the marker to it;
		boolean added = false;
		// Greedy clustering: each marker joins the first displayed marker that accepts it,
		// otherwise it starts a new one. displayedMarkers is rebuilt from scratch on each call.
		displayedMarkers.clear();
		for(int i = 0; i < markers.size(); i++){   //for each marker
			added = false;
			for(int j = 0; j < displayedMarkers.size(); j++){  //go throught the displayed markers
				
				if(displayedMarkers.get(j).addMarker(markers.get(i))){ //we found an already displayedMarker, where we can add this marker
					added = true;
					break; //finish the loop
				}
			}
			
			if(!added){ //create a new displayed marker
				DisplayedMarker temp = new DisplayedMarker(markers.get(i),markerWidthInDocumentSpace,sizeOfDisplayedMarkerAtScale(iZoomScale));
				displayedMarkers.add(temp);
			}
		}
		
		for(int i = 0; i < displayedMarkers.size(); i++){
			DisplayedMarker tempMarker = displayedMarkers.get(i);
				if(tempMarker.referencedMarkers.size() > 1){ //we need a plus button
				}else if(tempMarker.referencedMarkers.size() == 1){  //this displayedmarker contains one marker
					Marker2D tempMarker2D = tempMarker.referencedMarkers.get(0);
					// Assumes destinations is non-null and non-empty. An empty list throws on
					// get(0).
					if(tempMarker2D.destinations.size() > 1){//Back-Referencing; (2 or more destinations);

					}else if(tempMarker2D.destinations.get(0).destinationTypes == DestinationTypes.DestinationType_Found){  //Single destination exists
						
					}else if(tempMarker2D.destinations.get(0).destinationTypes == DestinationTypes.DestinationType_MissingButFoundInIndex || tempMarker2D.destinations.get(0).destinationTypes == DestinationTypes.DestinationType_Missing){ //create an unavailable marker
						
					}
				}
			
		}

		
		for(int i = 0; i < displayedIESMarkers.size(); i++){
			
		}
		
	}
	
	
	
	
	/**
	* collect targets of the first IES marker without a marker button
	*/	
	public void collectMarkerTargetsIES(){
		int i = 0;
		// If every IES marker has a button, or there are none, markerTargets is left as it was.
		while(i < displayedIESMarkers.size() && displayedIESMarkers.get(i).markerButton != null){ //skip the ones that have a marker button
			i++;
		}
		if(i < displayedIESMarkers.size()){
			// This takes a copy of the marker's list, so later changes to markerTargets leave
			// that marker's destinations as they are.
			markerTargets = new ArrayList<Destination>(displayedIESMarkers.get(i).referencedMarker.destinations);  //its destinations become the markerTargets
		}
	}
	
	public void collectMarkerTargets(DisplayedMarker iDisplayedMarker){
		markerTargets.clear();
		for(int i = 0; i < iDisplayedMarker.referencedMarkers.size(); i++){ //for each referenced marker
			// Appends the destinations of this referenced marker.
			markerTargets.addAll(iDisplayedMarker.referencedMarkers.get(i).destinations);
		}
	}
	
	//display a popover with multiple links
	//display a popover with one link
	public void displayMarkerPopover(boolean iIES, DisplayedMarker iTraditional){
		
		if(iIES){
			collectMarkerTargetsIES();
		}else{ //traditional
			collectMarkerTargets(iTraditional);
		}
		
		if(markerTargets.size() == 0){ //there isn't any target
			return;
		}
	}
	
		
	//returns the new zoomRadius for a default marker at a given zoom scale 
	public float zoomRadiusForDefaultMarkerSizeAtScale(float iScale){
		// For example, a scale of 2 gives 25 and a scale of 0.5 gives 100. This is negative for
		// negative scales.
		return 50 / iScale;
	}
	
	
	
}
