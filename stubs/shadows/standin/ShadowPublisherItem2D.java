/*
 * Stand-in for the native side of hm/hyperdocument/PublisherItem2D in nativebimx (the product's
 * engine, not rebuilt): a 2D item of a hypermodel, whose pages are the PNG files <GUID>_<page>.png
 * (pages count from 1) in the hypermodel folder (see HyperDoc). Its title is its index caption; it
 * has no revisions. A page's markers (default ones, whose destinations are found when the index
 * holds them), zone stamps, text links and element links are what its contents file lists (see
 * HyperDoc.pageContents), handed over in the engine's order: rectangles l, t, r, b, but a
 * destination's zoom and a zone's frame l, b, r, t; a stamp x, y, width, height; angles in radians.
 * State kept: none of its own (the document in HyperDoc, found by the private mModelID and
 * mObjectID).
 */
package standin;

import com.bellano.bimx.hm.documentnavigation.marker.Destination;
import com.bellano.bimx.hm.documentnavigation.marker.ElemLink;
import com.bellano.bimx.hm.documentnavigation.marker.Marker2D;
import com.bellano.bimx.hm.documentnavigation.marker.TextLink;
import com.bellano.bimx.hm.documentnavigation.marker.ZoneStamp;
import com.bellano.bimx.hm.hyperdocument.ArchiCADObject;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.hm.hyperdocument.Revision;
import com.bellano.bimx.hm.hyperdocument.TileSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(className = "com.bellano.bimx.hm.hyperdocument.PublisherItem2D", isInAndroidSdk = false)
public class ShadowPublisherItem2D {

	@RealObject
	private PublisherItem2D real;

	private HyperDoc doc() {
		return HyperDoc.of(real, ArchiCADObject.class);
	}

	private HyperDoc.Item item() {
		HyperDoc doc = doc();
		return doc != null ? doc.item(real.GetObjectID()) : null;
	}

	@Implementation
	protected int GetNumberOfPages() {
		HyperDoc.Item item = item();
		return item != null ? doc().pageCount(item) : 0;
	}

	@Implementation
	protected double GetPaperWidth(int pageIndex) {
		HyperDoc.Item item = item();
		return item != null ? ShadowTileSet.paperWidth(doc(), item, pageIndex) : 0;
	}

	@Implementation
	protected TileSet GetTileset() {
		HyperDoc.Item item = item();
		return item != null ? doc().tileSet(item) : null;
	}

	@Implementation
	protected String GetTitle() {
		HyperDoc.Item item = item();
		return item != null ? item.caption : null;
	}

	@Implementation
	protected List<Revision> GetRevisions() {
		return new ArrayList<>();
	}

	private List<Element> contents(int pageIndex, String tag) {
		HyperDoc.Item item = item();
		return item != null ? doc().pageContents(item, pageIndex, tag) : new ArrayList<Element>();
	}

	/** l, t, r, b turned into l, b, r, t. */
	static float[] bottomFirst(float[] rect) {
		return new float[] { rect[0], rect[3], rect[2], rect[1] };
	}

	@Implementation
	protected ArrayList<Marker2D> markersFromPublisherItem(int pageIndex) {
		ArrayList<Marker2D> markers = new ArrayList<>();
		HyperDoc doc = doc();
		for (Element element : contents(pageIndex, "marker")) {
			ArrayList<Destination> destinations = new ArrayList<>();
			for (Element child : ModelData.children(element)) {
				Destination destination = new Destination();
				destination.setBXGuidString(child.getAttribute("guid"));
				destination.setDestinationTypes(doc.item(HyperDoc.guidOf(child.getAttribute("guid"))) != null ? 0 : 1);
				if (child.hasAttribute("zoom")) {
					destination.setZoomRect(bottomFirst(ModelData.floats(child.getAttribute("zoom"))));
				}
				destinations.add(destination);
			}
			Marker2D marker = new Marker2D();
			marker.setMarkerType(0);
			marker.setCenter(ModelData.floats(element.getAttribute("center")));
			marker.setDestinations(destinations);
			markers.add(marker);
		}
		return markers;
	}

	@Implementation
	protected ArrayList<ElemLink> elemLinksFromPublisherItem(int pageIndex) {
		ArrayList<ElemLink> links = new ArrayList<>();
		for (Element element : contents(pageIndex, "elemlink")) {
			ElemLink link = new ElemLink();
			link.setGuids(new ArrayList<>(Arrays.asList(element.getAttribute("guids").split(","))));
			link.setZoomRect(ModelData.floats(element.getAttribute("rect")));
			links.add(link);
		}
		return links;
	}

	@Implementation
	protected ArrayList<TextLink> textLinksFromPublisherItem(int pageIndex) {
		ArrayList<TextLink> links = new ArrayList<>();
		for (Element element : contents(pageIndex, "textlink")) {
			TextLink link = new TextLink();
			link.setText(element.getAttribute("text"));
			link.setZoomRect(ModelData.floats(element.getAttribute("rect")));
			links.add(link);
		}
		return links;
	}

	@Implementation
	protected ArrayList<ZoneStamp> zonesFromPublisherItem(int pageIndex) {
		ArrayList<ZoneStamp> stamps = new ArrayList<>();
		for (Element element : contents(pageIndex, "zone")) {
			ZoneStamp stamp = new ZoneStamp();
			stamp.setZoneId(element.getAttribute("guid"));
			stamp.setStampFrame(ModelData.floats(element.getAttribute("stamp")));
			stamp.setStampAngle(element.hasAttribute("angle") ? Float.parseFloat(element.getAttribute("angle")) : 0);
			stamp.setZoneFrame(bottomFirst(ModelData.floats(element.getAttribute("frame"))));
			stamps.add(stamp);
		}
		return stamps;
	}

	/** Whether the rectangle (full-size pixels of the first page) overlaps the page. */
	@Implementation
	protected boolean isZoomRectVisible(float[] zoomRect) {
		HyperDoc.Item item = item();
		HyperDoc.Page page = item != null ? doc().page(item, 1) : null;
		if (page == null || zoomRect == null || zoomRect.length < 4) {
			return false;
		}
		BufferedImage image = page.level(0);
		float left = Math.min(zoomRect[0], zoomRect[2]), right = Math.max(zoomRect[0], zoomRect[2]);
		float top = Math.min(zoomRect[1], zoomRect[3]), bottom = Math.max(zoomRect[1], zoomRect[3]);
		return right > 0 && bottom > 0 && left < image.getWidth() && top < image.getHeight();
	}
}
