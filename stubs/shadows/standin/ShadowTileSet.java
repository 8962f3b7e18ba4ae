/*
 * Stand-in for the native side of hm/hyperdocument/TileSet in nativebimx (the product's engine,
 * not rebuilt): the tiles of a 2D item's pages, cut from the page PNGs of the hypermodel folder
 * (see HyperDoc.Page): resolution 0 is the page image, each further one half as large, the last
 * one fitting a 256 px tile; tiles and thumbnails are PNG bytes. The viewer asks each finer
 * resolution for twice the columns and rows of the coarser one: a tile past the page's edge is
 * blank (one transparent pixel). Paper size comes from the page size in pixels and the item's dpi.
 * State kept: none of its own (the page images in HyperDoc, found by the private mModelID and
 * mPublisherItem2DID).
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.TileSet;
import com.bellano.bxengine.utility.BXGuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;

@Implements(className = "com.bellano.bimx.hm.hyperdocument.TileSet", isInAndroidSdk = false)
public class ShadowTileSet {

	private static final float METRES_PER_INCH = 0.0254f;

	@RealObject
	private TileSet real;

	private HyperDoc doc() {
		return HyperDoc.of(real, TileSet.class);
	}

	private HyperDoc.Page page(int pageIndex) {
		HyperDoc doc = doc();
		HyperDoc.Item item = doc != null ? doc.item((BXGuid) Reflect.get(TileSet.class, real, "mPublisherItem2DID")) : null;
		return item != null ? doc.page(item, pageIndex) : null;
	}

	private BufferedImage image(int pageIndex, int resIndex) {
		HyperDoc.Page page = page(pageIndex);
		return page != null ? page.level(resIndex) : null;
	}

	static float paperWidth(HyperDoc doc, HyperDoc.Item item, int pageIndex) {
		HyperDoc.Page page = doc.page(item, pageIndex);
		return page != null ? page.level(0).getWidth() * METRES_PER_INCH / page.dpi : 0;
	}

	@Implementation
	protected int GetNumberOfResolutions(int pageIndex) {
		HyperDoc.Page page = page(pageIndex);
		return page != null ? page.levels.size() : 0;
	}

	@Implementation
	protected int GetNumberOfRows(int pageIndex, int resolutionIndex) {
		BufferedImage image = image(pageIndex, resolutionIndex);
		return image != null ? (image.getHeight() + HyperDoc.TILE_SIZE - 1) / HyperDoc.TILE_SIZE : 0;
	}

	@Implementation
	protected int GetNumberOfColumns(int pageIndex, int resolutionIndex) {
		BufferedImage image = image(pageIndex, resolutionIndex);
		return image != null ? (image.getWidth() + HyperDoc.TILE_SIZE - 1) / HyperDoc.TILE_SIZE : 0;
	}

	@Implementation
	protected int GetTileWidth() {
		return HyperDoc.TILE_SIZE;
	}

	@Implementation
	protected int GetTileHeight() {
		return HyperDoc.TILE_SIZE;
	}

	/** Scale 1 is resolution 0, 1/2 resolution 1, and so on. */
	@Implementation
	protected int ScaleToIndex(double scale) {
		int index = scale > 0 ? (int) Math.round(Math.log(1 / scale) / Math.log(2)) : 0;
		HyperDoc.Page page = page(1);
		int last = page != null ? page.levels.size() - 1 : 0;
		return Math.max(0, Math.min(index, last));
	}

	@Implementation
	protected float GetPaperHeight(int pageIndex) {
		HyperDoc.Page page = page(pageIndex);
		return page != null ? page.level(0).getHeight() * METRES_PER_INCH / page.dpi : 0;
	}

	@Implementation
	protected float GetPaperWidth(int pageIndex) {
		HyperDoc.Page page = page(pageIndex);
		return page != null ? page.level(0).getWidth() * METRES_PER_INCH / page.dpi : 0;
	}

	@Implementation
	protected int GetWidth(int pageIndex, int resIndex) {
		BufferedImage image = image(pageIndex, resIndex);
		return image != null ? image.getWidth() : 0;
	}

	@Implementation
	protected int GetHeight(int pageIndex, int resIndex) {
		BufferedImage image = image(pageIndex, resIndex);
		return image != null ? image.getHeight() : 0;
	}

	@Implementation
	protected byte[] GetTile(int pageIndex, int resIndex, int xIndex, int yIndex) {
		BufferedImage image = image(pageIndex, resIndex);
		int x = xIndex * HyperDoc.TILE_SIZE, y = yIndex * HyperDoc.TILE_SIZE;
		if (image == null || xIndex < 0 || yIndex < 0) {
			return null;
		}
		if (x >= image.getWidth() || y >= image.getHeight()) {
			return HyperDoc.png(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
		}
		return HyperDoc.png(image.getSubimage(x, y, Math.min(HyperDoc.TILE_SIZE, image.getWidth() - x),
				Math.min(HyperDoc.TILE_SIZE, image.getHeight() - y)));
	}

	@Implementation
	protected byte[] GetThumbnail(int pageIndex) {
		HyperDoc.Page page = page(pageIndex);
		return page != null ? HyperDoc.png(page.levels.get(page.levels.size() - 1)) : null;
	}

	@Implementation
	protected int GetMaxDPI(int pageIndex) {
		HyperDoc.Page page = page(pageIndex);
		return page != null ? page.dpi : 0;
	}
}
