/*
 * Implements MeasureControllerDelegate for the 2D viewer by forwarding nearly every query and edit
 * to static native methods on MeasurePolygon2D, which holds the vertices, the selection and the
 * chosen drawing. Positions come back as float arrays in model space and are wrapped in PointF
 * unchanged, so "model host view" coordinates here are model-space coordinates. Visible rectangles
 * come from the GSTilingView of the current Viewer2D pager page. Java keeps only the zoom scale,
 * which is also pushed to native code, and an optional label updater. When the first vertex is
 * released, the wrapper picks the drawing under it and shows that drawing's name and scale in the
 * viewer's drawing selector label; deleting the last vertex hides that label.
 */
package com.bellano.bimx.measure;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.bellano.bimx.R;
import com.bellano.bimx.Viewer2D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.GSViewPager;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;

import java.util.ArrayList;

/** Mediator between Model Host Views (Viewer2D) and the Measure system */
public class MeasurePolygon2DWrapper implements MeasureControllerDelegate {
	/**
	 * Set once in the constructor; gives access to Viewer2D, its pager and the app resources.
	 */
	private ViewerActivity mViewerActivity;
	/**
	 * May stay null; onDrawingSelectedWithIndex is its only user and checks for null first.
	 */
	private MeasureLabelUpdater mMeasureLabelUpdater;

	/**
	 * Cached here so getZoomScale needs no native call; starts at 1.0 until setZoomScale is
	 * called.
	 */
	private float mZoomScale;

	public MeasurePolygon2DWrapper(ViewerActivity viewerActivity) {
		this.mViewerActivity = viewerActivity;
		this.mZoomScale = 1.0f;
	}

	public void setMeasureLabelUpdater(MeasureLabelUpdater updater) {
		this.mMeasureLabelUpdater = updater;
	}

	@Override
	public MeasureLabelAlignmentStyle getLabelAlignmentStyle() {
		return MeasureLabelAlignmentStyle.Rotating;
	}

	@Override
	public float getZoomScale() {
		return this.mZoomScale;
	}

	@Override
	public void setZoomScale(float zoomScale) {
		this.mZoomScale = zoomScale;
		// Each change is forwarded to native code as well as stored in the field.
		MeasurePolygon2D.SetZoomScale(zoomScale);
	}

	@Override
	public boolean isMagnificationEnabled() {
		return true;
	}

	@Override
	public MeasureSelectionType getSelectionType() {
		int npSelectionType = MeasurePolygon2D.GetSelectionType();
		// The native int is used directly as an ordinal, so native values must follow the enum's
		// declaration order (0 None, 1 Point, 2 EdgeCenter, 3 AppendPlaceholderFront, 4
		// AppendPlaceholderBack); a value outside that range throws
		// ArrayIndexOutOfBoundsException.
		return MeasureSelectionType.values()[npSelectionType];
	}

	@Override
	public void setSelectionType(MeasureSelectionType type, int index) {
		// Reverse of the mapping in getSelectionType: the enum's ordinal is the native int.
		MeasurePolygon2D.SetSelectionTypeAndIndex(type.ordinal(), index);
	}

	@Override
	public int getSelectionIndex() {
		return MeasurePolygon2D.GetSelectionIndex();
	}

	@Override
	public int getNumberOfPoints() {
		return MeasurePolygon2D.VertexCount();
	}

	@Override
	public String getPointAsStringAt(int index) {
		// Returns an empty string for every index; only the 3D wrapper asks native code for a
		// point's text.
		return "";
	}

	@Override
	public float getAngleAt(int index) {
		// The native index is one less than the caller's, and 0 or a negative index wraps to the
		// last vertex. With 4 vertices, index 0 asks Angle(3) and index 2 asks Angle(1).
		if (index <= 0) {
			index = MeasurePolygon2D.VertexCount();
		}
		float angle = MeasurePolygon2D.Angle(index - 1);
		return angle;
	}

	@Override
	public float getEdgeLengthAt(int index) {
		return MeasurePolygon2D.EdgeLength(index);
	}

	@Override
	public float getTotalLength() {
		return MeasurePolygon2D.TotalLength();
	}

	@Override
	public boolean isUniplanar() {
		// All vertices lie in the drawing plane, so native code is not consulted.
		return true;
	}

	@Override
	public boolean isCollinear() {
		return MeasurePolygon2D.IsCollinear();
	}

	@Override
	public boolean isSelfIntersecting() {
		return MeasurePolygon2D.IsSelfIntersecting();
	}

	@Override
	public float getArea() {
		return MeasurePolygon2D.Area();
	}

	@Override
	public boolean isPointApplicable(int index) {
		// A point is applicable if it lies within the model space rect {minX, minY, maxX, maxY}
		GSViewPager pager = mViewerActivity.getViewer2D().getPager();
		GSTilingView currentTilingView = pager.findTilingView(pager.getCurrentItem());
		float modelSpaceRect[] = currentTilingView.getModelSpaceRect();

		PointF coords = modelHostViewCoordsOfPointAt(index);
		// Bounds are inclusive, so a point lying exactly on the rect's edge counts as applicable.
		// With rect {0, 0, 100, 50}, (100, 20) passes and (100.1, 20) fails.
		if (coords.x >= modelSpaceRect[0]
				&& coords.x <= modelSpaceRect[2]
				&& coords.y >= modelSpaceRect[1]
				&& coords.y <= modelSpaceRect[3])
			return true;
		else
			return false;
	}

	@Override
	public PointF modelHostViewCoordsOfPointAt(int index) {
		// The first two floats are x and y in model space and are passed on without conversion.
		float[] position = MeasurePolygon2D.ModelSpaceCoordsOfVertex(index);
		PointF pt2 = new PointF(position[0], position[1]);
		return pt2;
	}

	@Override
	public boolean isInFrustumPointAt(int index) {
		// No frustum test is made in 2D; every point, edge centre and representative point reports
		// as in view.
		return true;
	}

	@Override
	public boolean isInFrustumEdgeCenterAt(int index) {
		return true;
	}

	@Override
	public PointF modelHostViewCoordsOfEdgeCenterAt(int index) {
		float[] position = MeasurePolygon2D.ModelSpaceCoordsOfEdgeCenter(index);
		PointF pt2 = new PointF(position[0], position[1]);
		return pt2;
	}

	@Override
	public boolean isInFrustumRepresentativePoint() {
		return true;
	}

	@Override
	public PointF modelHostViewCoordsOfRepresentativePoint() {
		float[] position = MeasurePolygon2D.ModelSpaceCoordsOfRepresentativePoint();
		PointF pt2 = new PointF(position[0], position[1]);
		return pt2;
	}

	@Override
	public PointF modelHostViewCoordsOfAppendPlaceholderAnchor() {
		// Native code places the placeholder anchor relative to the currently visible model-space
		// rect.
		float[] position = MeasurePolygon2D.ModelSpaceCoordsOfAppendPlaceholderAnchor(getVisibleModelSpaceRectOfModelHostView());
		PointF pt2 = new PointF(position[0], position[1]);
		return pt2;
	}

	@Override
	public float[] getVisibleModelSpaceRectOfModelHostView() {
		GSViewPager pager = mViewerActivity.getViewer2D().getPager();
		// Uses the tiling view of the page currently shown in the pager, so the rect follows page
		// changes.
		return pager.findTilingView(pager.getCurrentItem()).calculateVisibleRectInModelCoordinates();
	}

	@Override
	public float[] getVisibleScreenSpaceRectOfModelHostView() {
		float visibleModelSpaceRect[] = getVisibleModelSpaceRectOfModelHostView();
		Viewer2D viewer2D = mViewerActivity.getViewer2D();
		// The min corner and the max corner are converted separately and stored as {x0, y0, x1,
		// y1} with no reordering, so the rect keeps whatever orientation the screen conversion
		// produces.
		PointF pivotScreenPoint = viewer2D.modelSpacePointToScreen(new PointF(visibleModelSpaceRect[0],visibleModelSpaceRect[1]));
		PointF anotherPointScreen = viewer2D.modelSpacePointToScreen(new PointF(visibleModelSpaceRect[2],visibleModelSpaceRect[3]));

		float screenCoordsVisibleRect[] = new float[4];
		screenCoordsVisibleRect[0] = pivotScreenPoint.x;
		screenCoordsVisibleRect[2] = anotherPointScreen.x;
		screenCoordsVisibleRect[1] = pivotScreenPoint.y;
		screenCoordsVisibleRect[3] = anotherPointScreen.y;

		return screenCoordsVisibleRect;
	}

	@Override
	public boolean isPointMovingAt(int index) {
		return MeasurePolygon2D.IsVertexMoving(index);
	}

	@Override
	public void setPointMoving(boolean isMoving, int index) {
		// Native state is updated first so that the point count and coordinates read below reflect
		// this change.
		MeasurePolygon2D.SetVertexMoving(index, isMoving);

		// Drawing selection only happens when the document offers at least one measurable drawing.
		if (shouldPresentDrawingSelector()) {
			// Only the very first vertex picks a drawing, and only once the user releases it
			// (isMoving false).
			if (getNumberOfPoints() == 1 && !isMoving) {
				if (isPointApplicable(index)) {
					// Reads vertex 0; with a single vertex this is the same vertex as index.
					PointF pointCoord = modelHostViewCoordsOfPointAt(0);
					
					// Convert the first point to coordinates relative to the current layout size
					GSViewPager pager = mViewerActivity.getViewer2D().getPager();
					GSTilingView currentTilingView = pager.findTilingView(pager.getCurrentItem());
					if (currentTilingView != null) {
						// Despite the variable names, these are the full data-source width and
						// height used as divisors.
						float modeltoBasePageFactor_width = currentTilingView.getDataSourceFullWidth();
						float modeltoBasePageFactor_height = currentTilingView.getDataSourceFullHeight();
						// Normalises to 0..1 fractions of the page with y flipped, e.g. (250, 100)
						// on a 1000 x 400 source becomes (0.25, 0.75). Without a tiling view, the
						// raw model coordinates are passed on.
						pointCoord.set(pointCoord.x / modeltoBasePageFactor_width, 1.0f - pointCoord.y / modeltoBasePageFactor_height);
					}

					// Native code chooses the drawing at that relative position, and the label is
					// then refreshed to show it.
					setDrawingForRelativePosition(pointCoord);
					updateDrawingNameDisplay();
				}
			}
		}
	}

	@Override
	public void updatePointAt(int index, PointF newPositionModelHost) {
		MeasurePolygon2D.UpdateVertex(
				index,
				new float[] { newPositionModelHost.x,
						newPositionModelHost.y }
				);
	}

	@Override
	public void updateAppendPlaceHolderPosition(
			PointF newPositionModelHostView) {
		// no op here
	}

	@Override
	public void insertPointAt(int index, PointF newPositionModelHostView) {
		MeasurePolygon2D.InsertVertex(
				index,
				new float[] { newPositionModelHostView.x,
						newPositionModelHostView.y }
		);
	}

	@Override
	public void deletePointAt(int index) {
		MeasurePolygon2D.DeleteVertex(index);
		// Hides the drawing selector label once the polygon has no vertices left.
		if (getNumberOfPoints() == 0)
			mViewerActivity.getViewer2D().setDrawingSelectorLabelVisible(false);
	}
	
	@Override
	public ArrayList<DrawingData> getMeasurableDrawingData(){
		return MeasurePolygon2D.GetMeasurableDrawingData();
	}
	
	@Override
	public int getDrawingIndex(){
		return MeasurePolygon2D.DrawingIndex();
	}
	
	private boolean shouldPresentDrawingSelector() {
		ArrayList<DrawingData> drawings = MeasurePolygon2D.GetMeasurableDrawingData();
		return (drawings.size() > 0) ? true : false;
	}

	private void setDrawingForRelativePosition(PointF pointPos) {
		MeasurePolygon2D.SetDrawingForRelativePosition(new float[] { pointPos.x, pointPos.y });
	}

	private void updateDrawingNameDisplay() {
		int selectedDrawingIndex = MeasurePolygon2D.DrawingIndex();
		String drawingName;
		String drawingScale;
		// A negative drawing index means paperspace, shown with a fixed 1:1 scale.
		if (selectedDrawingIndex < 0) { // paperspace
			drawingName = mViewerActivity.getResources().getString(R.string.measure_drawing_label_paperscale);
			drawingScale = "1:1";
		} else { // specific drawing
			ArrayList<DrawingData> drawings = MeasurePolygon2D.GetMeasurableDrawingData();
			// The native drawing index is used directly as a position in the measurable-drawing
			// list.
			DrawingData selectedDrawing = drawings.get(selectedDrawingIndex);
			drawingName = selectedDrawing.getDrawingName();
			drawingScale = selectedDrawing.getScaleStr();
		}

		Viewer2D v2d = mViewerActivity.getViewer2D();

		v2d.setDrawingSelectorLabelText(drawingName, drawingScale);
		// The label is made visible every time it is refreshed, including for paperspace.
		v2d.setDrawingSelectorLabelVisible(true);
	}

	@Override
	public Bitmap getLayoutThumbnailData() {
		byte[] bitmapBytes = MeasurePolygon2D.GetLayoutThumbnailData();
		// A null from native code gives a null Bitmap; decodeByteArray also returns null if the
		// bytes cannot be decoded.
		if (bitmapBytes == null)
			return null;
		Bitmap thumbnail = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
		return thumbnail;
	}

	@Override
	public void onDrawingSelectedWithIndex(int drawingIndex) {
		// Order matters: native code switches the drawing first, so the name label and then every
		// measure label read the newly selected drawing.
		MeasurePolygon2D.SetDrawingForIndex(drawingIndex);
		updateDrawingNameDisplay();
		if (mMeasureLabelUpdater != null){
			mMeasureLabelUpdater.updateEveryLabelText();
		}
	}
}
