/*
 * Static JNI entry points for the native 3D measuring polygon; the class holds no Java state.
 * Points are addressed by index, and positions go in and come out as float arrays in engine pixel
 * space, which MeasurePolygon3DWrapper converts to and from UI screen space by flipping y.
 * Selection type crosses as an int that the wrapper maps to MeasureSelectionType ordinals.
 */
package com.bellano.bimx.measure;

public class MeasurePolygon3D {
	public static native int GetPointCount();
	
	public static native float GetArea();
	public static native float GetTotalLength();
	
	public static native float GetEdgeLength(int index);
	public static native float GetAngleAt(int index);
	
	public static native void CreatePointWithScreenCoordinate(int index, float[] coordinate);
	public static native void DeletePoint(int index);
	public static native void SetPointMoving(int index, boolean isMoving);
	public static native boolean IsPointMovingAt(int index);

	public static native void UpdatePointWithScreenCoordinate(int index, float[] coordinate);
	public static native void UpdateAppendPlaceholderWithScreenCoordinate(float[] coordinate);
	public static native boolean IsPointSnapped(int index);
	public static native float[] GetScreenSpacePositionOfPoint(int index);
	public static native float[] GetScreenSpacePositionOfEdgeCenter(int index);
	public static native float[] GetScreenSpacePositionOfAppendPlaceholderAnchor();
	public static native float[] GetScreenSpacePositionOfRepresentativePoint();
	public static native String GetPointAsStringAt(int index);
	
	public static native boolean IsCollinear();
	public static native boolean IsUniplanar();
	public static native boolean IsSelfIntersecting();
	
	public static native boolean IsInFrustumPoint(int index);
	public static native boolean IsInFrustumPointEdgeCenter(int index);
	public static native boolean IsInFrustumPointRepresentativePoint();
	
	public static native int GetSelectionType();
	public static native int GetSelectionIndex();
	/**
	 * The returned int is ignored by MeasurePolygon3DWrapper.
	 */
	public static native int SetSelectionTypeAndIndex(int type, int index);
}
