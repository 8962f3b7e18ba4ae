/*
 * Stand-in for the native side of measure/MeasurePolygon3D in nativebimx (the product's engine,
 * not rebuilt): the 3D measure polygon. The stand-in has no model geometry, so a point put down
 * stays at its engine-pixel screen position and snaps to nothing (the measure tool drops unsnapped
 * points); lengths and area are those of the points on the screen plane, in pixels. Native angle
 * i is the angle at point i + 1 (the Java side asks for point p as p - 1).
 * State kept: the polygon (see MeasurePolygon).
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.measure.MeasurePolygon3D", isInAndroidSdk = false)
public class ShadowMeasurePolygon3D {

	static final MeasurePolygon POLYGON = new MeasurePolygon();

	static void reset() {
		POLYGON.clear(1);
	}

	@Implementation
	protected static int GetPointCount() {
		return POLYGON.count();
	}

	@Implementation
	protected static float GetArea() {
		return POLYGON.area();
	}

	@Implementation
	protected static float GetTotalLength() {
		return POLYGON.totalLength();
	}

	@Implementation
	protected static float GetEdgeLength(int index) {
		return POLYGON.edgeLength(index);
	}

	@Implementation
	protected static float GetAngleAt(int index) {
		return POLYGON.angle(index + 1);
	}

	@Implementation
	protected static void CreatePointWithScreenCoordinate(int index, float[] coordinate) {
		POLYGON.insert(index, coordinate);
	}

	@Implementation
	protected static void DeletePoint(int index) {
		POLYGON.delete(index);
	}

	@Implementation
	protected static void SetPointMoving(int index, boolean isMoving) {
		POLYGON.setMoving(index, isMoving);
	}

	@Implementation
	protected static boolean IsPointMovingAt(int index) {
		return POLYGON.isMoving(index);
	}

	@Implementation
	protected static void UpdatePointWithScreenCoordinate(int index, float[] coordinate) {
		POLYGON.update(index, coordinate);
	}

	@Implementation
	protected static void UpdateAppendPlaceholderWithScreenCoordinate(float[] coordinate) {
		synchronized (POLYGON) {
			POLYGON.placeholder = coordinate != null && coordinate.length >= 2
					? new float[] { coordinate[0], coordinate[1] } : null;
		}
	}

	@Implementation
	protected static float[] GetScreenSpacePositionOfPoint(int index) {
		return POLYGON.point(index);
	}

	@Implementation
	protected static float[] GetScreenSpacePositionOfEdgeCenter(int index) {
		return POLYGON.edgeCenter(index);
	}

	/** With no points, where the placeholder was last put, else the centre of the screen. */
	@Implementation
	protected static float[] GetScreenSpacePositionOfAppendPlaceholderAnchor() {
		int[] size = ShadowBIMxEngine.screenSize();
		return POLYGON.appendAnchor(new float[] { size[0] / 2f, size[1] / 2f });
	}

	@Implementation
	protected static float[] GetScreenSpacePositionOfRepresentativePoint() {
		return POLYGON.representativePoint();
	}

	@Implementation
	protected static String GetPointAsStringAt(int index) {
		float[] point = POLYGON.point(index);
		return point[0] + ", " + point[1];
	}

	@Implementation
	protected static boolean IsCollinear() {
		return POLYGON.isCollinear();
	}

	@Implementation
	protected static boolean IsUniplanar() {
		return true;
	}

	@Implementation
	protected static boolean IsSelfIntersecting() {
		return POLYGON.isSelfIntersecting();
	}

	@Implementation
	protected static boolean IsInFrustumPoint(int index) {
		return true;
	}

	@Implementation
	protected static boolean IsInFrustumPointEdgeCenter(int index) {
		return true;
	}

	@Implementation
	protected static boolean IsInFrustumPointRepresentativePoint() {
		return true;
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
	protected static int SetSelectionTypeAndIndex(int type, int index) {
		POLYGON.selectionType = type;
		POLYGON.selectionIndex = index;
		return 0;
	}
}
