/*
 * Stand-in for the native side of measure/MeasurePolygon2D in nativebimx (the product's engine,
 * not rebuilt): the 2D measure polygon in page coordinates (see MeasurePolygon). The measurable
 * drawings of a layout are the <drawing name scale rect="l t r b"/> elements of its first page's
 * contents (HyperDoc; rect in page pixels, y down; scale: the drawing is at 1:scale). Measuring
 * starts in paper space (drawing index -1); the first point picks the drawing it lies in, and
 * lengths are then those of the drawing (paper length times scale). Native angle i is the angle
 * at vertex i + 1 (the Java side asks for vertex v as v - 1).
 * State kept: the polygon, the layout's drawings, the selected drawing and the paper scale.
 */
package standin;

import com.bellano.bimx.measure.DrawingData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

@Implements(className = "com.bellano.bimx.measure.MeasurePolygon2D", isInAndroidSdk = false)
public class ShadowMeasurePolygon2D {

	static final MeasurePolygon POLYGON = new MeasurePolygon();

	private static final ArrayList<DrawingData> drawings = new ArrayList<>();
	private static volatile int drawingIndex = -1;
	private static volatile double paperMetresPerUnit = 1;
	private static volatile File pageFile;

	static void reset() {
		start(null, 1);
	}

	/** A new measure on the layout item (null: none), whose page pixel is metresPerUnit on paper. */
	static synchronized void start(HyperDoc.Item item, double metresPerUnit) {
		POLYGON.clear(metresPerUnit);
		paperMetresPerUnit = metresPerUnit;
		drawingIndex = -1;
		drawings.clear();
		HyperDoc doc = item != null ? HyperDoc.current() : null;
		HyperDoc.Page page = doc != null ? doc.page(item, 1) : null;
		pageFile = page != null ? doc.pageFile(item, 1) : null;
		if (page == null) {
			return;
		}
		float width = page.level(0).getWidth(), height = page.level(0).getHeight();
		for (Element element : doc.pageContents(item, 1, "drawing")) {
			String[] rect = element.getAttribute("rect").trim().split("\\s+");
			float scale = Float.parseFloat(element.getAttribute("scale"));
			DrawingData drawing = new DrawingData();
			Reflect.set(DrawingData.class, drawing, "mDrawingName", element.getAttribute("name"));
			Reflect.set(DrawingData.class, drawing, "mScale", scale);
			Reflect.set(DrawingData.class, drawing, "mScaleStr", "1:" + Math.round(scale));
			// Relative to the page, y up: {left, bottom, right, top}.
			Reflect.set(DrawingData.class, drawing, "mRelativeDrawingRect", new float[] { Float.parseFloat(rect[0]) / width,
					1 - Float.parseFloat(rect[3]) / height, Float.parseFloat(rect[2]) / width, 1 - Float.parseFloat(rect[1]) / height });
			drawings.add(drawing);
		}
	}

	@Implementation
	protected static int DrawingIndex() {
		return drawingIndex;
	}

	@Implementation
	protected static synchronized ArrayList<DrawingData> GetMeasurableDrawingData() {
		return new ArrayList<>(drawings);
	}

	/** -1 (or any index without a drawing): paper. */
	@Implementation
	protected static synchronized void SetDrawingForIndex(int index) {
		drawingIndex = index >= 0 && index < drawings.size() ? index : -1;
		synchronized (POLYGON) {
			POLYGON.metresPerUnit = paperMetresPerUnit * (drawingIndex >= 0 ? drawings.get(drawingIndex).getScale() : 1);
		}
	}

	/** The drawing holding the point given relative to the page, y up; paper if none does. */
	@Implementation
	protected static synchronized void SetDrawingForRelativePosition(float[] absCoords) {
		int index = -1;
		for (int i = 0; i < drawings.size() && index < 0; i++) {
			float[] rect = drawings.get(i).getRelativeDrawingRect();
			if (absCoords[0] >= rect[0] && absCoords[0] <= rect[2] && absCoords[1] >= rect[1] && absCoords[1] <= rect[3]) {
				index = i;
			}
		}
		SetDrawingForIndex(index);
	}

	/** The layout's page image (PNG). */
	@Implementation
	protected static byte[] GetLayoutThumbnailData() {
		try {
			return pageFile != null ? Files.readAllBytes(pageFile.toPath()) : null;
		} catch (IOException e) {
			return null;
		}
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
		return POLYGON.angle(vertexIndex + 1);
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
