/*
 * Implements MeasureControllerDelegate for the 3D viewer by forwarding to the static native
 * methods of MeasurePolygon3D. Positions cross the boundary in pixels: incoming points pass
 * through ScreenSpacePositionToEnginePixelPosition and outgoing ones through
 * EnginePixelPositionToUIScreenSpacePosition, both flipping y against the ES2 surface height read
 * at call time. Both visible rects are the full surface, since host-view coordinates here are
 * screen pixels. The drawing-related methods return null or -1, or do nothing, and the zoom scale
 * lives only in Java.
 */
package com.bellano.bimx.measure;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.bellano.bimx.ES2ViewerSurface;
import com.bellano.bimx.ViewerActivity;

import java.util.ArrayList;

/** Mediator between BIMx 3D and the Measure system */
public class MeasurePolygon3DWrapper implements MeasureControllerDelegate {
	/**
	 * Used to reach the Viewer3D's ES2ViewerSurface, whose current size drives the y flip and the
	 * visible rects.
	 */
	private ViewerActivity mViewerActivity;

	/** Underlying value stored only in Java, not in C++. */
	private float mZoomScale;

	public MeasurePolygon3DWrapper(ViewerActivity viewerActivity) {
		this.mViewerActivity = viewerActivity;
		this.mZoomScale = 1.0f;
	}
	
	@Override
	public float getZoomScale() {
		return this.mZoomScale;
	}

	@Override
	public void setZoomScale(float zoomScale) {
		// Unlike the 2D wrapper, nothing is forwarded to native code.
		this.mZoomScale = zoomScale;
	}

	@Override
	public boolean isMagnificationEnabled() {
		return false;
	}

	@Override
	public MeasureSelectionType getSelectionType() {
		int npSelectionType = MeasurePolygon3D.GetSelectionType();
		// Same ordinal mapping as the 2D wrapper: native values must follow MeasureSelectionType's
		// declaration order.
		return MeasureSelectionType.values()[npSelectionType];
	}

	@Override
	public void setSelectionType(MeasureSelectionType type, int index) {
		MeasurePolygon3D.SetSelectionTypeAndIndex(type.ordinal(), index);
	}

	@Override
	public int getSelectionIndex() {
		return MeasurePolygon3D.GetSelectionIndex();
	}

	@Override
	public int getNumberOfPoints() {
		return MeasurePolygon3D.GetPointCount();
	}

	@Override
	public String getPointAsStringAt(int index) {
		// The caller's index is shifted down by one, so index 1 asks native point 0.
		return MeasurePolygon3D.GetPointAsStringAt(index-1);
	}

	@Override
	public float getAngleAt(int index) {
		// Same one-down shift as getPointAsStringAt, but with no wrap-around, unlike the 2D
		// wrapper; index 0 is passed to native code as -1.
		return MeasurePolygon3D.GetAngleAt(index - 1);
	}

	@Override
	public float getEdgeLengthAt(int index) {
		// Edge indices are passed through unshifted, unlike points and angles.
		return MeasurePolygon3D.GetEdgeLength(index);
	}

	@Override
	public float getTotalLength() {
		return MeasurePolygon3D.GetTotalLength();
	}

	@Override
	public boolean isUniplanar() {
		return MeasurePolygon3D.IsUniplanar();
	}

	@Override
	public boolean isCollinear() {
		return MeasurePolygon3D.IsCollinear();
	}

	@Override
	public boolean isSelfIntersecting() {
		return MeasurePolygon3D.IsSelfIntersecting();
	}

	@Override
	public float getArea() {
		return MeasurePolygon3D.GetArea();
	}

	@Override
	public boolean isPointApplicable(int index) {
		// A point counts as applicable when native code reports it as snapped.
		return MeasurePolygon3D.IsPointSnapped(index);
	}

	@Override
	public PointF modelHostViewCoordsOfPointAt(int index) {
		float[] position = MeasurePolygon3D.GetScreenSpacePositionOfPoint(index);
		// Native code returns engine pixels; the y flip turns them into UI screen coordinates.
		return EnginePixelPositionToUIScreenSpacePosition(new PointF(position[0], position[1]));
	}

	@Override
	public PointF modelHostViewCoordsOfEdgeCenterAt(int index) {
		float[] position = MeasurePolygon3D.GetScreenSpacePositionOfEdgeCenter(index);
		return EnginePixelPositionToUIScreenSpacePosition(new PointF(position[0], position[1]));
	}

	@Override
	public PointF modelHostViewCoordsOfRepresentativePoint() {
		float[] position = MeasurePolygon3D.GetScreenSpacePositionOfRepresentativePoint();
		return EnginePixelPositionToUIScreenSpacePosition(new PointF(position[0], position[1]));
	}

	@Override
	public PointF modelHostViewCoordsOfAppendPlaceholderAnchor() {
		float[] position = MeasurePolygon3D.GetScreenSpacePositionOfAppendPlaceholderAnchor();
		return EnginePixelPositionToUIScreenSpacePosition(new PointF(position[0], position[1]));
	}

	@Override
	public float[] getVisibleModelSpaceRectOfModelHostView() {
		ES2ViewerSurface surface = mViewerActivity.getViewer3D().getES2Surface();
		// Always the full surface from the origin, e.g. {0, 0, 1080, 1920} for a 1080 x 1920
		// surface.
		return new float[] { 0, 0, surface.getWidth(), surface.getHeight() };
	}

	@Override
	public float[] getVisibleScreenSpaceRectOfModelHostView() {
		ES2ViewerSurface surface = mViewerActivity.getViewer3D().getES2Surface();
		return new float[] { 0, 0, surface.getWidth(), surface.getHeight() };
	}

	@Override
	public boolean isInFrustumPointAt(int index) {
		return MeasurePolygon3D.IsInFrustumPoint(index);
	}

	@Override
	public boolean isInFrustumEdgeCenterAt(int index) {
		return MeasurePolygon3D.IsInFrustumPointEdgeCenter(index);
	}

	@Override
	public boolean isInFrustumRepresentativePoint() {
		return MeasurePolygon3D.IsInFrustumPointRepresentativePoint();
	}

	@Override
	public void setPointMoving(boolean isMoving, int index) {
		MeasurePolygon3D.SetPointMoving(index, isMoving);
	}

	@Override
	public boolean isPointMovingAt(int index) {
		return MeasurePolygon3D.IsPointMovingAt(index);
	}

	@Override
	public void updatePointAt(int index, PointF newPositionModelHostView) {
		// Converted to engine pixels before reaching native code, matching the conversion applied
		// on the way out.
		PointF pt = ScreenSpacePositionToEnginePixelPosition(newPositionModelHostView);
		MeasurePolygon3D.UpdatePointWithScreenCoordinate(index, new float[] {pt.x, pt.y});
	}

	@Override
	public void insertPointAt(int index, PointF newPositionModelHostView) {
		PointF pt = ScreenSpacePositionToEnginePixelPosition(newPositionModelHostView);
		MeasurePolygon3D.CreatePointWithScreenCoordinate(index,new float[] {pt.x, pt.y});
	}

	@Override
	public void deletePointAt(int index) {
		MeasurePolygon3D.DeletePoint(index);
	}

	@Override
	public void updateAppendPlaceHolderPosition(PointF newPositionModelHostView) {
		PointF pt = ScreenSpacePositionToEnginePixelPosition(newPositionModelHostView);
		// Unlike the 2D wrapper, the placeholder position is forwarded to native code.
		MeasurePolygon3D.UpdateAppendPlaceholderWithScreenCoordinate(new float[] {pt.x, pt.y});
	}

	@Override
	public MeasureLabelAlignmentStyle getLabelAlignmentStyle() {
		return MeasureLabelAlignmentStyle.Horizontal;
	}

	private PointF ScreenSpacePositionToEnginePixelPosition(PointF point) {
		ES2ViewerSurface surface = mViewerActivity.getViewer3D().getES2Surface();
		// Flips y against the current surface height: with height 1000, (200, 300) becomes (200,
		// 700). Applying it twice returns the original point.
		return new PointF(point.x, surface.getHeight() - point.y);
	}

	private PointF EnginePixelPositionToUIScreenSpacePosition(PointF point) {
		ES2ViewerSurface surface = mViewerActivity.getViewer3D().getES2Surface();
		// Same formula as ScreenSpacePositionToEnginePixelPosition, so the two conversions undo
		// each other.
		return new PointF(point.x, surface.getHeight() - point.y);
	}

	@Override
	public Bitmap getLayoutThumbnailData() {
		// intentional
		return null;
	}

	@Override
	public ArrayList<DrawingData> getMeasurableDrawingData() {
		// intentional
		return null;
	}

	@Override
	public int getDrawingIndex() {
		// intentional
		return -1;
	}

	@Override
	public void onDrawingSelectedWithIndex(int drawingIndex) {
		// intentional
	}
}
