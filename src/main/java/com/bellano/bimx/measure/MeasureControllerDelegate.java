package com.bellano.bimx.measure;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * Queries and edits the current measure polygon. Unless stated otherwise, indices are point
 * indices into that polygon, and edge indices refer to the edge's starting point.
 */
public interface MeasureControllerDelegate {

	/**
	 * Gets the measure selection index.
	 *
	 * @return the selection index
	 */
	public int getSelectionIndex();
	
	/**
	 * Gets the measure selection type.
	 *
	 * @return the selection type
	 */
	public MeasureSelectionType getSelectionType();
	
	/**
	 * Gets the number of points in the current polygon.
	 * 
	 * @return the number of points
	 */
	public int getNumberOfPoints();
	
	/**
	 * Checks if a given point position is applicable in the current polygon
	 * or would result in a self-intersecting polygon.
	 * 
	 * @param index current index of the point
	 * @return true if the point is applicable
	 */
	public boolean isPointApplicable(int index);
	
	/**
	 * Sets a new position for a point at a given index.
	 * 
	 * @param modelHostViewLocation new model host view position
	 * @param index current point index in the current polygon
	 */
	public void updatePointAt(int index, PointF modelHostViewLocation);
	
	/**
	 * Deletes a point at a given index from the current polygon.
	 * 
	 * @param index current index of the point
	 */
	public void deletePointAt(int index);
	
	/**
	 * Inserts a point before a given index in the current polygon.
	 * 
	 * @param index point index at which to insert new point
	 * @param modelHostViewLocation model host view position of the new point
	 */
	public void insertPointAt(int index, PointF modelHostViewLocation);
	
	/**
	 * Returns the length of an edge at the given point index. The length of
	 * a segment may be returned as zero length.
	 * 
	 * @param index point index of the starting point of the segment
	 * @return the edge length
	 */
	public float getEdgeLengthAt(int index);
	
	/**
	 * Returns the angle at the given point index made by the current edge
	 * and previous segment of the polygon. Returns negative value (-1) if the
	 * angle is undefined. 
	 * 
	 * @param index point index of the angle location
	 * @return the angle at the point location
	 */
	public float getAngleAt(int index);
	
	/**
	 * Returns the total length of the polygon.
	 * 
	 * @return the total edge length
	 */
	public float getTotalLength();
	
	/**
	 * Returns the area of the polygon (clipped if the polygon is self-intersecting).
	 * NOTE: Depending on SetZoomScale, layout units are used instead of meter units.
	 * 
	 * @return the area in square meters or square layout units 
	 */
	public float getArea();
	
	/**
	 * Returns true if the polygon is self intersecting.
	 */
	public boolean isSelfIntersecting();
	
	/**
	 * Returns true if the polygon is collinear (A or B case).
	 */
	public boolean isCollinear();
	
	/**
	 * Returns true if the polygon is uniplanar
	 */
	public boolean isUniplanar();
	
	/**
	 * Returns the modelHostView pixel coordinates of the representative point location.
	 * 
	 * @return the model host view coordinates
	 */
	public PointF modelHostViewCoordsOfRepresentativePoint();
	
	/**
	 * Returns the modelHostView pixel coordinates of a point location.
	 * 
	 * @param index point index
	 * @return the model host view coordinates
	 */
	public PointF modelHostViewCoordsOfPointAt(int index);
	
	/**
	 * Returns the modelHostView pixel coordinates of an edge center location.
	 * 
	 * @param index index of the starting point of the segment where the
	 * edge center is located
	 * @return the model host view coordinates
	 */
	public PointF modelHostViewCoordsOfEdgeCenterAt(int index);
	
	/**
	 * Returns true if a point location at a given index is currently on the
	 * screen (inside current viewport).
	 * 
	 * @param index current index of the point
	 * @return true if the point is visible on the screen
	 */
	public boolean isInFrustumPointAt(int index);
	
	/**
	 * Returns true if the representative point location is on the screen.
	 * 
	 * @return true if the point is visible on the screen
	 */
	public boolean isInFrustumRepresentativePoint();
	
	/**
	 * Returns true if an edge center location at a given index is currently on
	 * the screen (inside current viewport).
	 * 
	 * @param index index of the starting point of the segment where the
	 * edge center is located
	 * @return true if the edge center is visible on the screen
	 */
	public boolean isInFrustumEdgeCenterAt(int index);
	
	/**
	 * Gets the visible screen space rectangle of model host view.
	 * 
	 * @return the visible screen space rect
	 */
	public float[] getVisibleScreenSpaceRectOfModelHostView();
	
	/**
	 * Gets the visible model space rectangle of model host view.
	 * 
	 * @return the visible model space rect
	 */
	public float[] getVisibleModelSpaceRectOfModelHostView();
	
	/**
	 * Returns true if a given point is currently being moved by the user.
	 * 
	 * @param index current index of the point
	 * @return true if point is being moved
	 */
	public boolean isPointMovingAt(int index);
	
	/**
	 * Returns the list of measurable drawing data.
	 */
	public ArrayList<DrawingData> getMeasurableDrawingData();
	
	/**
	 * Returns the thumbnail data of the layout view.
	 */
	public Bitmap getLayoutThumbnailData();
	
	/**
	 * Returns the index of the current drawing which is currently being measured.
	 */
	public int getDrawingIndex();
	
	/**
	 * Callback function for notification of drawing change
	 */
	public void onDrawingSelectedWithIndex(int index);
	
	/**
	 * Sets the "moving" state of a point at a given index.
	 * 
	 * @param movingState true if the point is being moved
	 * @param index current index of the point
	 */
	public void setPointMoving(boolean movingState, int index);
	
	/**
	 * Sets the position of place holder for a new point to be added to the end of the current polygon.
	 * 
	 * @param placeHolderPos the position of place holder
	 */
	public void updateAppendPlaceHolderPosition(PointF placeHolderPos);
	
	/**
	 * Returns the modelHostView pixel coordinates of the appended place holder anchor
	 * 
	 * @return the anchor point
	 */
	public PointF modelHostViewCoordsOfAppendPlaceholderAnchor();
	
	/**
	 * Sets selection type
	 * 
	 * @param newSelectionType new selection type
	 * @param newSelectionIndex new selection index
	 */
	public void setSelectionType(MeasureSelectionType newSelectionType, int newSelectionIndex);
	
	/**
	 * Gets the zoom scale.
	 * 
	 * @return the zoom scale
	 */
	public float getZoomScale();
	
	/**
     * Sets the zoom scale.
     *
     * @param zoomScale the new zoom scale
     */
	public void setZoomScale(float zoomScale);
	
	/**
     * Returns true if magnifier glass option is turned on in settings.
     * 
     * @return true if magnification is enabled
     */
    public boolean isMagnificationEnabled();
    
    /**
     * Returns the style for labels
     * 
     * @return The MeasureLabelAlignmentStyle value of the selected text alignment for all measure labels
     */
    public MeasureLabelAlignmentStyle getLabelAlignmentStyle();
    
    /**
     * Returns the point at a given index as a string.
     * 
     * @param index current index of the point
     * @return the string representation of the point
     */
    public String getPointAsStringAt(int index);
    
}
