/*
 * Stand-in for the native side of hm/hyperdocument/PublisherItem2D in nativebimx (the product's
 * engine, not rebuilt): a 2D item of a hypermodel, whose pages are the PNG files <GUID>_<page>.png
 * (pages count from 1) in the hypermodel folder (see HyperDoc). Its title is its index caption; it
 * has no revisions, and the stand-in reads no markers, element links, text links or zones from it.
 * State kept: none of its own (the document in HyperDoc, found by the private mModelID and
 * mObjectID).
 */
package standin;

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

import java.awt.image.BufferedImage;
import java.util.ArrayList;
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

	@Implementation
	protected ArrayList<Marker2D> markersFromPublisherItem(int pageIndex) {
		return new ArrayList<>();
	}

	@Implementation
	protected ArrayList<ElemLink> elemLinksFromPublisherItem(int pageIndex) {
		return new ArrayList<>();
	}

	@Implementation
	protected ArrayList<TextLink> textLinksFromPublisherItem(int pageIndex) {
		return new ArrayList<>();
	}

	@Implementation
	protected ArrayList<ZoneStamp> zonesFromPublisherItem(int pageIndex) {
		return new ArrayList<>();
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
