package com.bellano.bimx.measure;

import android.graphics.PointF;

/**
 * Converts points between model host view pixels and model space coordinates.
 */
public interface MeasureCoordinateConverter {

	/**
	 * Converts a location in model host view pixel coordinates to modelspace coordinates.
	 * 
	 * @param screenPoint the model host view point
	 * @return the model space location
	 */
	public PointF screenPointToModelSpace(PointF screenPoint);
	
	/**
	 * Converts a location in model space coordinates to model host view pixel coordinates.
	 * 
	 * @param modelSpacePoint the model space point
	 * @return the model host view location
	 */
	public PointF modelSpacePointToScreen(PointF modelSpacePoint);
	
	/**
	 * Returns the height of measure drawing view. 
	 * 
	 * @return the height
	 */
	public int getMeasureViewHeight();
	
}
