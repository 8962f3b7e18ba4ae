package com.bellano.bimx.measure;

/**
 * Plain holder of one drawing's properties. No setter is shown, so the fields stay at their
 * defaults unless filled from outside this code.
 */
public class DrawingData {

	private String				mDrawingName;			// Name of the drawing
	private float				mScale;					// Scale of the drawing
	private String				mScaleStr;				// String representation of the scale
	/**
	 * Each of the four getters returns the field as it is, so the array is handed to callers
	 * directly and they can modify it.
	 */
	private float[]				mRelativeDrawingRect;	// Relative coordinates of the drawing rectangle
	
	public DrawingData() {
	}
	
	public String getDrawingName() {
		return mDrawingName;
	}
	
	public float getScale() {
		return mScale;
	}
	
	public String getScaleStr() {
		return mScaleStr;
	}
	
	public float[] getRelativeDrawingRect() {
		return mRelativeDrawingRect;
	}
	
}
