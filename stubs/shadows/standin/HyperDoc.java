/*
 * Part of the stand-in for the native library nativebimx (the product's engine, not rebuilt):
 * a hypermodel's document as the native side reads it from the unpacked hypermodel folder.
 * index.xml is the index tree: <index guid caption> holding <folder guid caption> and
 * <item guid type="2D"|"3D" caption [dpi]> elements (the root may name the teamwork project the
 * model was published from: teamworkProject, teamworkServer (its portal server's URL),
 * teamworkPublisher); a 3D item is the file <GUID>.bimx, a 2D item
 * has one PNG per page, <GUID>_1.png, <GUID>_2.png, ..., drawn at dpi dots per inch (72 if absent).
 * 2D pages are cut into 256 px PNG tiles, resolution 0 being the page image and each further one
 * half as large, down to the one that fits a tile. What lies on a page (markers, zone stamps, text
 * and element links, in its pixels) is in <GUID>_<page>.xml beside its image, if any; the documents
 * a set of links points to are grouped by the folder holding them.
 * State kept: the documents read so far (by model id), which one is open, the Java objects handed
 * out for their nodes, and the page images and page contents read.
 */
package standin;

import com.bellano.bimx.hm.documentnavigation.data.CategorizedDocuments;
import com.bellano.bimx.hm.documentnavigation.data.DocumentCategory;
import com.bellano.bimx.hm.documentnavigation.data.DocumentPreviewCellData;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.ArchiCADObject;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.HyperDocumentIndex;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.hm.hyperdocument.PublisherItem3D;
import com.bellano.bimx.hm.hyperdocument.TileSet;
import com.bellano.bimx.hm.hyperdocument.nodes.FolderNode;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexTree;
import com.bellano.bimx.hm.hyperdocument.nodes.PublisherItemNode;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bxengine.utility.BXGuid;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

final class HyperDoc {

	static final int TILE_SIZE = 256;
	private static final int MAX_RESOLUTIONS = 9;

	static final class Item {
		final BXGuid guid;
		final String caption;
		final boolean folder;
		final boolean is3D;
		final int dpi;
		final Item parent;
		final List<Item> children = new ArrayList<>();
		IndexNode node;

		Item(Element element, Item parent) {
			this.guid = BXGuid.fromString(element.getAttribute("guid"));
			this.caption = element.getAttribute("caption");
			this.folder = !"item".equals(element.getTagName());
			this.is3D = "3D".equals(element.getAttribute("type"));
			this.dpi = element.hasAttribute("dpi") ? Integer.parseInt(element.getAttribute("dpi")) : 72;
			this.parent = parent;
		}
	}

	/** One page image and its halved copies, index = resolution. */
	static final class Page {
		final int dpi;
		final List<BufferedImage> levels = new ArrayList<>();

		Page(BufferedImage image, int dpi) {
			this.dpi = dpi;
			levels.add(image);
			while (levels.size() < MAX_RESOLUTIONS) {
				BufferedImage last = levels.get(levels.size() - 1);
				if (last.getWidth() <= TILE_SIZE && last.getHeight() <= TILE_SIZE) {
					break;
				}
				int w = Math.max(1, (last.getWidth() + 1) / 2), h = Math.max(1, (last.getHeight() + 1) / 2);
				BufferedImage half = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = half.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				g.drawImage(last, 0, 0, w, h, null);
				g.dispose();
				levels.add(half);
			}
		}

		BufferedImage level(int resolution) {
			return levels.get(Math.max(0, Math.min(resolution, levels.size() - 1)));
		}
	}

	private static final Map<Integer, HyperDoc> docs = new HashMap<>();
	private static int currentId;

	final int modelId;
	final File dir;
	final Item root;
	final String teamworkProject;
	final String teamworkServer;
	final String teamworkPublisher;
	final Map<BXGuid, Item> byGuid = new HashMap<>();
	final List<Item> items2D = new ArrayList<>();
	final List<Item> items3D = new ArrayList<>();
	private final Map<File, Page> pages = new HashMap<>();
	private final Map<File, List<Element>> pageContents = new HashMap<>();

	private HyperDoc(int modelId, File dir) throws Exception {
		this.modelId = modelId;
		this.dir = dir;
		Element index = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(dir, ModelStore.INDEX_FILE)).getDocumentElement();
		root = new Item(index, null);
		teamworkProject = index.hasAttribute("teamworkProject") ? index.getAttribute("teamworkProject") : null;
		teamworkServer = index.getAttribute("teamworkServer");
		teamworkPublisher = index.getAttribute("teamworkPublisher");
		add(root, index);
	}

	private void add(Item item, Element element) {
		byGuid.put(item.guid, item);
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element childElement = (Element) children.item(i);
			Item child = new Item(childElement, item);
			item.children.add(child);
			if (!child.folder) {
				(child.is3D ? items3D : items2D).add(child);
			}
			add(child, childElement);
		}
	}

	static synchronized void reset() {
		docs.clear();
		currentId = 0;
	}

	/** Reads the document of a hypermodel and makes it the open one; false if it cannot be read. */
	static synchronized boolean open(int modelId) {
		HyperDoc doc = forModel(modelId);
		currentId = doc != null ? modelId : 0;
		return doc != null;
	}

	static synchronized void close() {
		currentId = 0;
	}

	static synchronized void forget(int modelId) {
		docs.remove(modelId);
		if (currentId == modelId) {
			currentId = 0;
		}
	}

	static synchronized HyperDoc current() {
		return currentId != 0 ? docs.get(currentId) : null;
	}

	static synchronized HyperDoc forModel(int modelId) {
		HyperDoc doc = docs.get(modelId);
		if (doc == null) {
			ModelStore.Entry entry = ModelStore.entry(modelId);
			if (entry == null || entry.type != ModelBase.eTypes.HyperModel || entry.file == null) {
				return null;
			}
			try {
				doc = new HyperDoc(modelId, entry.file);
			} catch (Exception e) {
				return null;
			}
			docs.put(modelId, doc);
		}
		return doc;
	}

	static int modelId(Object object, Class<?> owner) {
		return Reflect.getInt(owner, object, "mModelID");
	}

	static HyperDoc of(Object object, Class<?> owner) {
		return forModel(modelId(object, owner));
	}

	Item item(BXGuid guid) {
		return guid != null ? byGuid.get(guid) : null;
	}

	Item item(IndexNode node) {
		return node != null ? item(node.GetObjectID()) : null;
	}

	synchronized IndexNode node(Item item) {
		if (item == null) {
			return null;
		}
		if (item.node == null) {
			item.node = item.folder ? new FolderNode() : new PublisherItemNode();
			Reflect.set(IndexNode.class, item.node, "mModelID", modelId);
			Reflect.set(IndexNode.class, item.node, "mObjectID", item.guid);
		}
		return item.node;
	}

	ArrayList<IndexNode> nodes(List<Item> items) {
		ArrayList<IndexNode> result = new ArrayList<>();
		for (Item item : items) {
			result.add(node(item));
		}
		return result;
	}

	/** Depth-first, in index order. */
	Item first(boolean is3D) {
		List<Item> items = is3D ? items3D : items2D;
		return items.isEmpty() ? null : items.get(0);
	}

	File modelFile(Item item) {
		return new File(dir, item.guid.ToString() + ".bimx");
	}

	File pageFile(Item item, int page) {
		return new File(dir, item.guid.ToString() + "_" + page + ".png");
	}

	int pageCount(Item item) {
		int count = 0;
		while (pageFile(item, count + 1).isFile()) {
			count++;
		}
		return count;
	}

	String physicalPath(Item item) {
		return (item.is3D ? modelFile(item) : pageFile(item, 1)).getAbsolutePath();
	}

	synchronized Page page(Item item, int page) {
		File file = pageFile(item, page);
		Page result = pages.get(file);
		if (result == null && file.isFile()) {
			try {
				BufferedImage image = ImageIO.read(file);
				if (image != null) {
					result = new Page(image, item.dpi);
					pages.put(file, result);
				}
			} catch (IOException e) {
				return null;
			}
		}
		return result;
	}

	/** The elements with the tag in what lies on a page (none if the page has no contents file). */
	synchronized List<Element> pageContents(Item item, int page, String tag) {
		File file = new File(dir, item.guid.ToString() + "_" + page + ".xml");
		List<Element> contents = pageContents.get(file);
		if (contents == null) {
			contents = new ArrayList<>();
			if (file.isFile()) {
				try {
					contents = ModelData.children(DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(file).getDocumentElement());
				} catch (Exception e) {
					contents = new ArrayList<>();
				}
			}
			pageContents.put(file, contents);
		}
		List<Element> result = new ArrayList<>();
		for (Element element : contents) {
			if (element.getTagName().equals(tag)) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * The 2D items that links point to (GUIDs, each with a zoom rectangle l, t, r, b or null), one
	 * cell per item holding its rectangles as (l, b, r, t), grouped by the folder holding the item,
	 * in order of first mention; GUIDs not in the index are left out. Every item can be shown in 3D
	 * when the document has a 3D item.
	 */
	CategorizedDocuments documents(List<String> guids, List<float[]> zooms) {
		Map<Item, DocumentPreviewCellData> cells = new LinkedHashMap<>();
		Map<String, ArrayList<DocumentPreviewCellData>> folders = new LinkedHashMap<>();
		for (int i = 0; i < guids.size(); i++) {
			Item item = item(guidOf(guids.get(i)));
			if (item == null || item.folder || item.is3D) {
				continue;
			}
			DocumentPreviewCellData cell = cells.get(item);
			if (cell == null) {
				cell = new DocumentPreviewCellData();
				Reflect.set(DocumentPreviewCellData.class, cell, "mPublisherItemID", item.guid.ToString());
				Reflect.set(DocumentPreviewCellData.class, cell, "mZoomRects", new ArrayList<float[]>());
				Reflect.set(DocumentPreviewCellData.class, cell, "mCanShowIn3D", !items3D.isEmpty());
				cells.put(item, cell);
				String folder = item.parent != null ? item.parent.caption : "";
				if (!folders.containsKey(folder)) {
					folders.put(folder, new ArrayList<DocumentPreviewCellData>());
				}
				folders.get(folder).add(cell);
			}
			float[] zoom = zooms.get(i);
			if (zoom != null) {
				cell.getZoomRects().add(new float[] { zoom[0], zoom[3], zoom[2], zoom[1] });
			}
		}
		ArrayList<DocumentCategory> categories = new ArrayList<>();
		for (Map.Entry<String, ArrayList<DocumentPreviewCellData>> folder : folders.entrySet()) {
			DocumentCategory category = new DocumentCategory();
			Reflect.set(DocumentCategory.class, category, "mTitle", folder.getKey());
			Reflect.set(DocumentCategory.class, category, "mCellDatas", folder.getValue());
			categories.add(category);
		}
		CategorizedDocuments documents = new CategorizedDocuments();
		Reflect.set(CategorizedDocuments.class, documents, "mCategories", categories);
		return documents;
	}

	static byte[] png(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	// Java objects the native side hands out, with their ids filled in

	HyperDocument document() {
		HyperDocument document = new HyperDocument();
		Reflect.set(HyperDocument.class, document, "mModelID", modelId);
		return document;
	}

	HyperDocumentIndex index() {
		HyperDocumentIndex index = new HyperDocumentIndex();
		Reflect.set(HyperDocumentIndex.class, index, "mModelID", modelId);
		return index;
	}

	IndexTree tree() {
		IndexTree tree = new IndexTree();
		Reflect.set(IndexTree.class, tree, "mModelID", modelId);
		return tree;
	}

	PublisherItem2D publisherItem2D(Item item) {
		if (item == null || item.folder || item.is3D) {
			return null;
		}
		PublisherItem2D result = new PublisherItem2D();
		Reflect.set(ArchiCADObject.class, result, "mModelID", modelId);
		Reflect.set(ArchiCADObject.class, result, "mObjectID", item.guid);
		return result;
	}

	PublisherItem3D publisherItem3D(Item item) {
		if (item == null || item.folder || !item.is3D) {
			return null;
		}
		PublisherItem3D result = new PublisherItem3D();
		Reflect.set(ArchiCADObject.class, result, "mModelID", modelId);
		Reflect.set(ArchiCADObject.class, result, "mObjectID", item.guid);
		return result;
	}

	TileSet tileSet(Item item) {
		TileSet result = new TileSet();
		Reflect.set(TileSet.class, result, "mModelID", modelId);
		Reflect.set(TileSet.class, result, "mPublisherItem2DID", item.guid);
		return result;
	}

	// Addresses: the string value is the item's GUID, for 2D optionally followed by ";" and the
	// zoom rectangle (4 floats, full-size pixels)

	static Address2D address2D(Item item, float[] zoomRect) {
		if (item == null || item.folder || item.is3D) {
			return null;
		}
		Address2D address = new Address2D();
		String value = item.guid.ToString();
		if (zoomRect != null && zoomRect.length >= 4) {
			value += ";" + zoomRect[0] + "," + zoomRect[1] + "," + zoomRect[2] + "," + zoomRect[3];
		}
		address.setStringValue(value);
		return address;
	}

	static Address3D address3D(Item item) {
		if (item == null || item.folder || !item.is3D) {
			return null;
		}
		Address3D address = new Address3D();
		address.setStringValue(item.guid.ToString());
		return address;
	}

	static BXGuid guidOf(String addressString) {
		if (addressString == null) {
			return null;
		}
		int end = addressString.indexOf(';');
		return BXGuid.fromString(end < 0 ? addressString : addressString.substring(0, end));
	}

	static float[] zoomOf(String addressString) {
		int start = addressString != null ? addressString.indexOf(';') : -1;
		if (start < 0) {
			return null;
		}
		String[] parts = addressString.substring(start + 1).split(",");
		float[] zoomRect = new float[4];
		for (int i = 0; i < 4; i++) {
			zoomRect[i] = Float.parseFloat(parts[i]);
		}
		return zoomRect;
	}

	/** The item an address string names in the open document, or null. */
	static Item itemOf(String addressString) {
		HyperDoc doc = current();
		return doc != null ? doc.item(guidOf(addressString)) : null;
	}
}
