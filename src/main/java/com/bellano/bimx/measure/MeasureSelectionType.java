package com.bellano.bimx.measure;

/**
 * SelectionType values for MeasureController
 */
public enum MeasureSelectionType {
	/**
	 * Order must match the native integer values, since ordinals are passed across.
	 */
	None,
	Point,
	EdgeCenter,
	AppendPlaceholderFront,
	AppendPlaceholderBack;
}
