/*
 * Stand-in for the native side of measure/MeasurePolygon2D in nativebimx (the product's engine,
 * not rebuilt): the 2D measure polygon in page coordinates (see MeasurePolygon). The stand-in
 * reads no drawings from a layout, so measuring is in paper space (drawing index -1).
 * State kept: the polygon.
 */
package standin;

import com.bellano.bimx.measure.DrawingData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(className = "com.bellano.bimx.measure.MeasurePolygon2D", isInAndroidSdk = false)
public class ShadowMeasurePolygon2D {

	static final MeasurePolygon POLYGON = new MeasurePolygon();

	static void reset() {
		POLYGON.clear(1);
	}

	@Implementation
	protected static int DrawingIndex() {
		return -1;
	}

	@Implementation
	protected static ArrayList<DrawingData> GetMeasurableDrawingData() {
		return new ArrayList<>();
	}

	@Implementation
	protected static int GetSelectionType() {
		return POLYGON.selectionType;
	}

	@Implementation
	protected static int GetSelectionIndex() {
		return POLYGON.selectionIndex;
	}

	@Implementation
	protected static int SetSelectionTypeAndIndex(int selectionType, int selectionIndex) {
		POLYGON.selectionType = selectionType;
		POLYGON.selectionIndex = selectionIndex;
		return 0;
	}

	@Implementation
	protected static float EdgeLength(int edgeIndex) {
		return POLYGON.edgeLength(edgeIndex);
	}

	@Implementation
	protected static float Angle(int vertexIndex) {
		return POLYGON.angle(vertexIndex);
	}

	@Implementation
	protected static float Area() {
		return POLYGON.area();
	}

	@Implementation
	protected static float TotalLength() {
		return POLYGON.totalLength();
	}

	@Implementation
	protected static boolean IsSelfIntersecting() {
		return POLYGON.isSelfIntersecting();
	}

	@Implementation
	protected static boolean IsCollinear() {
		return POLYGON.isCollinear();
	}

	@Implementation
	protected static float[] ModelSpaceCoordsOfRepresentativePoint() {
		return POLYGON.representativePoint();
	}

	@Implementation
	protected static float[] ModelSpaceCoordsOfEdgeCenter(int edgeIndex) {
		return POLYGON.edgeCenter(edgeIndex);
	}

	@Implementation
	protected static float[] ModelSpaceCoordsOfVertex(int vertexIndex) {
		return POLYGON.point(vertexIndex);
	}

	/** With no points, the centre of the visible rectangle {minX, minY, maxX, maxY}. */
	@Implementation
	protected static float[] ModelSpaceCoordsOfAppendPlaceholderAnchor(float[] screenCoords) {
		float[] centre = screenCoords != null && screenCoords.length >= 4
				? new float[] { (screenCoords[0] + screenCoords[2]) / 2, (screenCoords[1] + screenCoords[3]) / 2 }
				: new float[2];
		return POLYGON.appendAnchor(centre);
	}

	@Implementation
	protected static int VertexCount() {
		return POLYGON.count();
	}

	@Implementation
	protected static void InsertVertex(int edgeIndex, float[] coords) {
		POLYGON.insert(edgeIndex, coords);
	}

	@Implementation
	protected static void DeleteVertex(int vertexIndex) {
		POLYGON.delete(vertexIndex);
	}

	@Implementation
	protected static void UpdateVertex(int vertexIndex, float[] coords) {
		POLYGON.update(vertexIndex, coords);
	}

	@Implementation
	protected static void SetVertexMoving(int vertexIndex, boolean movingState) {
		POLYGON.setMoving(vertexIndex, movingState);
	}

	@Implementation
	protected static boolean IsVertexMoving(int vertexIndex) {
		return POLYGON.isMoving(vertexIndex);
	}
}
