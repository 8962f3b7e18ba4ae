/*
 * Stand-in for the native side of measure/MeasurePolygon3D in nativebimx (the product's engine,
 * not rebuilt): the 3D measure polygon, its points in model coordinates (metres, y up). A point
 * given at a screen position (engine pixels, y up) snaps to the corners and edges of the box of the
 * loaded model's element under it (ModelData.snap); with no element there it is unsnapped, a metre
 * ahead of the camera on the ray through that position (the measure tool drops unsnapped points).
 * Lengths, angles and area are those of the points in the model; the screen positions asked back
 * are the points projected with the current camera (ModelData.project), so they follow the model
 * when the camera moves. Native angle i is the angle at point i + 1 (the Java side asks for point p
 * as p - 1).
 * State kept: the polygon (see MeasurePolygon) and whether each point snapped.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.bellano.bimx.measure.MeasurePolygon3D", isInAndroidSdk = false)
public class ShadowMeasurePolygon3D {

	static final MeasurePolygon POLYGON = new MeasurePolygon();

	private static final List<Boolean> snapped = new ArrayList<>();

	static void reset() {
		synchronized (POLYGON) {
			POLYGON.clear(1);
			snapped.clear();
		}
	}

	/** Puts point index (a new one when adding) where the screen position snaps to. */
	private static void place(int index, float[] coordinate, boolean adding) {
		if (coordinate == null || coordinate.length < 2) {
			return;
		}
		float x = coordinate[0], y = ShadowBIMxEngine.screenSize()[1] - coordinate[1];
		float[] point = ModelData.loaded().snap(x, y);
		boolean snap = point != null;
		point = snap ? point : ModelData.ahead(x, y);
		synchronized (POLYGON) {
			if (adding) {
				POLYGON.insert(index, point);
				snapped.add(Math.max(0, Math.min(index, snapped.size())), snap);
			} else if (index >= 0 && index < snapped.size()) {
				POLYGON.update(index, point);
				snapped.set(index, snap);
			}
		}
	}

	/** Where a model point shows, in engine pixels (y up); below the screen's left when behind the camera. */
	private static float[] screen(float[] point) {
		float[] at = ModelData.project(point);
		return at != null ? new float[] { at[0], ShadowBIMxEngine.screenSize()[1] - at[1] } : new float[] { -1, -1 };
	}

	private static boolean inFrustum(float[] point) {
		float[] at = ModelData.project(point);
		int[] size = ShadowBIMxEngine.screenSize();
		return at != null && at[0] >= 0 && at[0] <= size[0] && at[1] >= 0 && at[1] <= size[1];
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
		place(index, coordinate, true);
	}

	@Implementation
	protected static void DeletePoint(int index) {
		synchronized (POLYGON) {
			if (index >= 0 && index < snapped.size()) {
				POLYGON.delete(index);
				snapped.remove(index);
			}
		}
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
		place(index, coordinate, false);
	}

	@Implementation
	protected static void UpdateAppendPlaceholderWithScreenCoordinate(float[] coordinate) {
		synchronized (POLYGON) {
			POLYGON.placeholder = coordinate != null && coordinate.length >= 2
					? new float[] { coordinate[0], coordinate[1] } : null;
		}
	}

	@Implementation
	protected static boolean IsPointSnapped(int index) {
		synchronized (POLYGON) {
			return index >= 0 && index < snapped.size() && snapped.get(index);
		}
	}

	@Implementation
	protected static float[] GetScreenSpacePositionOfPoint(int index) {
		return screen(POLYGON.point(index));
	}

	@Implementation
	protected static float[] GetScreenSpacePositionOfEdgeCenter(int index) {
		return screen(POLYGON.edgeCenter(index));
	}

	/** With no points, where the placeholder was last put (else the centre of the screen); else the end point appended to. */
	@Implementation
	protected static float[] GetScreenSpacePositionOfAppendPlaceholderAnchor() {
		int[] size = ShadowBIMxEngine.screenSize();
		synchronized (POLYGON) {
			float[] anchor = POLYGON.appendAnchor(new float[] { size[0] / 2f, size[1] / 2f });
			return POLYGON.count() > 0 ? screen(anchor) : anchor;
		}
	}

	@Implementation
	protected static float[] GetScreenSpacePositionOfRepresentativePoint() {
		return screen(POLYGON.representativePoint());
	}

	@Implementation
	protected static String GetPointAsStringAt(int index) {
		float[] point = POLYGON.point(index);
		return point[0] + ", " + point[1] + ", " + point[2];
	}

	@Implementation
	protected static boolean IsCollinear() {
		return POLYGON.isCollinear();
	}

	@Implementation
	protected static boolean IsUniplanar() {
		return POLYGON.isUniplanar();
	}

	@Implementation
	protected static boolean IsSelfIntersecting() {
		return POLYGON.isSelfIntersecting();
	}

	@Implementation
	protected static boolean IsInFrustumPoint(int index) {
		return inFrustum(POLYGON.point(index));
	}

	@Implementation
	protected static boolean IsInFrustumPointEdgeCenter(int index) {
		return inFrustum(POLYGON.edgeCenter(index));
	}

	@Implementation
	protected static boolean IsInFrustumPointRepresentativePoint() {
		return inFrustum(POLYGON.representativePoint());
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
