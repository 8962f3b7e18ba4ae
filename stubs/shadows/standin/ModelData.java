/*
 * Part of the stand-in for the native library nativebimx (the product's engine, not rebuilt): the
 * content of a 3D model file (a .bimx ending in "ZRES"), read from the Model.xml it holds: elements
 * (a type, a name, a box in metres with y up, properties in named blocks; properties outside a
 * block form an unnamed one; a Zone element is a zone), 3D markers (a position and the 2D pages
 * they point to) and the gallery's items in their order: stills (<still>: a label and a camera, a
 * position and a direction, if saved with one) and movies (<movie label="...">: a camera path, one
 * <frame position="x y z" direction="x y z"/> child per recorded frame). A model without Model.xml
 * has none.
 * The engine draws nothing, so where things show on the surface is worked out from the camera
 * (ShadowCamera): a perspective view along its direction, the view cone (ShadowSettings) being the
 * vertical angle, on the screen size last set (ShadowBIMxEngine). A tap picks the nearest element
 * whose box the ray through it meets, and a 3D measure point snaps to that box's corners and edges.
 * State kept: the model files read so far.
 */
package standin;

import com.bellano.bxengine.utility.BXGuid;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class ModelData {

	static final String MODEL_FILE = "Model.xml";
	/** How near a box corner must show to where a measure point is put for the point to snap to it. */
	static final float SNAP_PIXELS = 12;

	static final class Property {
		final String key, value, unit;

		Property(Element element) {
			key = element.getAttribute("key");
			value = element.getAttribute("value");
			unit = element.getAttribute("unit");
		}
	}

	static final class Block {
		final String name;
		final List<Property> properties = new ArrayList<>();

		Block(String name) {
			this.name = name;
		}
	}

	static final class Item {
		final BXGuid guid;
		final String type, name;
		final float[] box;
		final List<Block> blocks = new ArrayList<>();

		Item(Element element) {
			guid = BXGuid.fromString(element.getAttribute("guid"));
			type = element.getAttribute("type");
			name = element.getAttribute("name");
			box = floats(element.getAttribute("box"));
			Block loose = null;
			for (Element child : children(element)) {
				if ("block".equals(child.getTagName())) {
					Block block = new Block(child.getAttribute("name"));
					for (Element property : children(child)) {
						block.properties.add(new Property(property));
					}
					blocks.add(block);
				} else {
					if (loose == null) {
						loose = new Block("");
						blocks.add(0, loose);
					}
					loose.properties.add(new Property(child));
				}
			}
		}

		boolean isZone() {
			return "Zone".equals(type);
		}

		boolean hasProperties() {
			for (Block block : blocks) {
				if (!block.properties.isEmpty()) {
					return true;
				}
			}
			return false;
		}

		Property property(String key) {
			for (Block block : blocks) {
				for (Property property : block.properties) {
					if (property.key.equalsIgnoreCase(key)) {
						return property;
					}
				}
			}
			return null;
		}

		float[] centre() {
			return new float[] { (box[0] + box[3]) / 2, (box[1] + box[4]) / 2, (box[2] + box[5]) / 2 };
		}
	}

	/** A 2D page an engine marker points to: the item's GUID and an optional rectangle (l, t, r, b). */
	static final class Destination {
		final String guid;
		final float[] zoom;

		Destination(Element element) {
			guid = element.getAttribute("guid");
			zoom = element.hasAttribute("zoom") ? floats(element.getAttribute("zoom")) : null;
		}
	}

	static final class Marker {
		final float[] position;
		final List<Destination> destinations = new ArrayList<>();

		Marker(Element element) {
			position = floats(element.getAttribute("position"));
			for (Element child : children(element)) {
				destinations.add(new Destination(child));
			}
		}
	}

	static final class Camera {
		final float[] position, direction;

		Camera(Element element) {
			position = floats(element.getAttribute("position"));
			direction = floats(element.getAttribute("direction"));
		}
	}

	/** A still (its camera; none if saved without one) or a movie (its frames' cameras). */
	static final class GalleryItem {
		final String label;
		final boolean movie;
		final List<Camera> cameras = new ArrayList<>();

		GalleryItem(Element element) {
			label = element.getAttribute("label");
			movie = "movie".equals(element.getTagName());
			for (Element camera : movie ? children(element) : List.of(element)) {
				if (camera.hasAttribute("position") && camera.hasAttribute("direction")) {
					cameras.add(new Camera(camera));
				}
			}
		}
	}

	private static final ModelData NONE = new ModelData(null);
	private static final Map<String, ModelData> read = new HashMap<>();

	final List<Item> items = new ArrayList<>();
	final List<Marker> markers = new ArrayList<>();
	final List<GalleryItem> gallery = new ArrayList<>();

	private ModelData(Element root) {
		if (root == null) {
			return;
		}
		for (Element child : children(root)) {
			switch (child.getTagName()) {
				case "element":
					items.add(new Item(child));
					break;
				case "marker":
					markers.add(new Marker(child));
					break;
				case "still":
				case "movie":
					gallery.add(new GalleryItem(child));
					break;
				default:
					break;
			}
		}
	}

	static synchronized void reset() {
		read.clear();
	}

	/** The content of the model file at path (none for no file or no Model.xml). */
	static synchronized ModelData of(String path) {
		if (path == null) {
			return NONE;
		}
		ModelData data = read.get(path);
		if (data == null) {
			data = NONE;
			byte[] xml = ModelStore.readEntry(new File(path), MODEL_FILE);
			if (xml != null) {
				try {
					data = new ModelData(DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(xml)).getDocumentElement());
				} catch (Exception e) {
					data = NONE;
				}
			}
			read.put(path, data);
		}
		return data;
	}

	/** The content of the model the engine has loaded. */
	static ModelData loaded() {
		return of(ShadowBIMxEngine.loadedPath());
	}

	/** The content of a 3D item of the open hypermodel, by its GUID string (an address's). */
	static ModelData ofItem(String itemGuid) {
		HyperDoc doc = HyperDoc.current();
		HyperDoc.Item item = doc != null ? doc.item(HyperDoc.guidOf(itemGuid)) : null;
		return item != null && item.is3D ? of(doc.modelFile(item).getAbsolutePath()) : NONE;
	}

	Item item(String guid) {
		return item(BXGuid.fromString(guid));
	}

	Item item(BXGuid guid) {
		for (Item item : items) {
			if (item.guid.equals(guid)) {
				return item;
			}
		}
		return null;
	}

	boolean hasProperties() {
		for (Item item : items) {
			if (item.hasProperties()) {
				return true;
			}
		}
		return false;
	}

	// The view: camera basis, projection onto the surface and picking

	private static float[] sub(float[] a, float[] b) {
		return new float[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static float dot(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	/** Forward, right and up unit vectors of the camera (world up is y). */
	private static float[][] basis() {
		float[] f = ShadowCamera.getCameraView();
		float length = (float) Math.hypot(f[0], f[2]);
		float[] r = length > 0 ? new float[] { -f[2] / length, 0, f[0] / length } : new float[] { 1, 0, 0 };
		float[] u = { r[1] * f[2] - r[2] * f[1], r[2] * f[0] - r[0] * f[2], r[0] * f[1] - r[1] * f[0] };
		return new float[][] { f, r, u };
	}

	private static float halfViewTan() {
		return (float) Math.tan(Math.toRadians(ShadowSettings.getCameraViewCone() / 2));
	}

	/** Where a point shows on the surface (pixels, y down), or null when it is behind the camera. */
	static float[] project(float[] point) {
		int[] size = ShadowBIMxEngine.screenSize();
		float[][] b = basis();
		float[] d = sub(point, ShadowCamera.getCameraPosition());
		float depth = dot(d, b[0]);
		if (depth <= 0.01f || size[0] <= 0 || size[1] <= 0) {
			return null;
		}
		float t = halfViewTan(), aspect = (float) size[0] / size[1];
		float x = dot(d, b[1]) / (depth * t * aspect), y = dot(d, b[2]) / (depth * t);
		return new float[] { (x + 1) / 2 * size[0], (1 - y) / 2 * size[1] };
	}

	/** The direction of the ray from the camera through the pixel (a step of it is a metre ahead), or null with no screen. */
	private static float[] ray(float x, float y) {
		int[] size = ShadowBIMxEngine.screenSize();
		if (size[0] <= 0 || size[1] <= 0) {
			return null;
		}
		float[][] b = basis();
		float t = halfViewTan(), nx = (2 * x / size[0] - 1) * t * size[0] / size[1], ny = (1 - 2 * y / size[1]) * t;
		float[] dir = new float[3];
		for (int i = 0; i < 3; i++) {
			dir[i] = b[0][i] + b[1][i] * nx + b[2][i] * ny;
		}
		return dir;
	}

	/** The nearest element (zones are picked by their labels) whose box the ray through the pixel meets. */
	Item pick(float x, float y) {
		float[] dir = ray(x, y);
		return dir != null ? nearest(ShadowCamera.getCameraPosition(), dir) : null;
	}

	private Item nearest(float[] eye, float[] dir) {
		Item nearest = null;
		float nearestDistance = Float.MAX_VALUE;
		for (Item item : items) {
			float distance = item.isZone() ? -1 : hit(eye, dir, item.box);
			if (distance >= 0 && distance < nearestDistance) {
				nearest = item;
				nearestDistance = distance;
			}
		}
		return nearest;
	}

	/**
	 * Where a measure point put at the pixel snaps to, on the box of the element picked there: the box's
	 * corner nearest to where the ray meets the box when it shows within SNAP_PIXELS of the pixel, else
	 * the nearest point on the box's edges; null when no element is under the pixel.
	 */
	float[] snap(float x, float y) {
		float[] dir = ray(x, y), eye = ShadowCamera.getCameraPosition();
		Item item = dir != null ? nearest(eye, dir) : null;
		if (item == null) {
			return null;
		}
		float distance = hit(eye, dir, item.box);
		float[] at = new float[3], corner = new float[3], away = new float[3];
		int free = 0;
		for (int i = 0; i < 3; i++) {
			at[i] = eye[i] + dir[i] * distance;
			corner[i] = at[i] - item.box[i] < item.box[i + 3] - at[i] ? item.box[i] : item.box[i + 3];
			away[i] = Math.abs(at[i] - corner[i]);
			free = away[i] > away[free] ? i : free;
		}
		float[] shown = project(corner);
		if (shown != null && Math.hypot(shown[0] - x, shown[1] - y) <= SNAP_PIXELS) {
			return corner;
		}
		// the edge along the axis on which the point is farthest from the corner
		float[] edge = corner.clone();
		edge[free] = at[free];
		return edge;
	}

	/** The point a metre ahead of the camera on the ray through the pixel (the camera's with no screen). */
	static float[] ahead(float x, float y) {
		float[] dir = ray(x, y), point = ShadowCamera.getCameraPosition();
		for (int i = 0; dir != null && i < 3; i++) {
			point[i] += dir[i];
		}
		return point;
	}

	/** Ray parameter where the ray enters the box, or -1 if it misses (slab test). */
	private static float hit(float[] eye, float[] dir, float[] box) {
		float near = 0, far = Float.MAX_VALUE;
		for (int i = 0; i < 3; i++) {
			if (Math.abs(dir[i]) < 1e-9f) {
				if (eye[i] < box[i] || eye[i] > box[i + 3]) {
					return -1;
				}
				continue;
			}
			float t1 = (box[i] - eye[i]) / dir[i], t2 = (box[i + 3] - eye[i]) / dir[i];
			near = Math.max(near, Math.min(t1, t2));
			far = Math.min(far, Math.max(t1, t2));
			if (near > far) {
				return -1;
			}
		}
		return near;
	}

	/** Moves the camera back along its direction until the items' boxes fill the view cone. */
	static void lookAt(List<Item> items) {
		if (items.isEmpty()) {
			return;
		}
		float[] box = items.get(0).box.clone();
		for (Item item : items) {
			for (int i = 0; i < 3; i++) {
				box[i] = Math.min(box[i], item.box[i]);
				box[i + 3] = Math.max(box[i + 3], item.box[i + 3]);
			}
		}
		float radius = (float) Math.sqrt(Math.pow(box[3] - box[0], 2) + Math.pow(box[4] - box[1], 2) + Math.pow(box[5] - box[2], 2)) / 2;
		float distance = radius / (float) Math.sin(Math.toRadians(ShadowSettings.getCameraViewCone() / 2));
		float[] view = ShadowCamera.getCameraView();
		float[] position = new float[3];
		for (int i = 0; i < 3; i++) {
			position[i] = (box[i] + box[i + 3]) / 2 - view[i] * distance;
		}
		ShadowCamera.setCameraPosition(position);
	}

	static float[] floats(String text) {
		String[] parts = text.trim().split("\\s+");
		float[] values = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Float.parseFloat(parts[i]);
		}
		return values;
	}

	static List<Element> children(Element element) {
		List<Element> result = new ArrayList<>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}
}
