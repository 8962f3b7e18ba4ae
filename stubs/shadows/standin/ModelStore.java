/*
 * Part of the stand-in for the native library nativebimx (the product's engine, not rebuilt):
 * the model manager's registry of models. Models are what lies in
 * BXHelper.GetPublicDocumentsDirectory(), told apart the way utils/BIMxFile reads a file (its last
 * 4 bytes): a .bimx ending in "KPXB" is a BIMx package (a packed hypermodel, itself a zip archive),
 * a .bimx ending in "ZRES" is a 3D model (a zip archive holding Metadata.xml), and a folder holding
 * index.xml is an unpacked hypermodel (index.xml, the 3D models as <GUID>.bimx, the 2D pages as
 * <GUID>_<page>.png, optional Metadata.xml; a downloaded one also source.properties, the URL and cloud
 * folder it came from, as the engine's registry keeps them past a restart). A package holding a hypermodel that is unpacked here
 * already (the same guid on its index) is a file update of that hypermodel, not a model of its own.
 * State kept: for each model found, an id given on first sight, its file, name, state and the Java
 * object handed out; downloads still running have an entry without a file. Rebuilt from the folder
 * on every scan.
 */
package standin;

import com.bellano.bimx.hm.modelbrowser.BXHyperMerger;
import com.bellano.bimx.hm.modelbrowser.ProjectInfoItem;
import com.bellano.bimx.hm.modelmanager.BIMx3DModel;
import com.bellano.bimx.hm.modelmanager.BIMxPackage;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bxengine.utility.BXDateTime;
import com.bellano.bxengine.utility.BXHelper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

final class ModelStore {

	static final String PACKAGE_TAG = "KPXB";
	static final String RESOURCE_TAG = "ZRES";
	static final String INDEX_FILE = "index.xml";
	static final String METADATA_FILE = "Metadata.xml";
	private static final String SOURCE_FILE = "source.properties";
	private static final String EXTENSION = ".bimx";

	static final class Entry {
		final int id;
		final ModelBase.eTypes type;
		final ModelBase model;
		File file;
		String name;
		volatile ModelBase.eState state = ModelBase.eState.Ready;
		volatile double progress;
		boolean listed = true;
		int updateOf;

		Entry(int id, ModelBase.eTypes type) {
			this.id = id;
			this.type = type;
			if (type == ModelBase.eTypes.HyperModel) {
				model = new HyperModel();
			} else if (type == ModelBase.eTypes.BIMxPackage) {
				model = new BIMxPackage();
			} else {
				model = new BIMx3DModel();
			}
			Reflect.set(ModelBase.class, model, "mModelID", id);
		}
	}

	private static final Map<String, Integer> idsByPath = new HashMap<>();
	private static final Map<Integer, Entry> entries = new LinkedHashMap<>();
	private static int nextId = 1;

	private ModelStore() {
	}

	static synchronized void reset() {
		idsByPath.clear();
		entries.clear();
		nextId = 1;
	}

	static File documentsDir() {
		return new File(BXHelper.GetPublicDocumentsDirectory());
	}

	/** Rebuilds the list from the documents folder; running downloads stay listed. */
	static synchronized void scan() {
		Set<Integer> found = new HashSet<>();
		File[] files = documentsDir().listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				ModelBase.eTypes type = typeOf(file);
				if (type == null) {
					continue;
				}
				Integer id = idsByPath.get(file.getAbsolutePath());
				Entry entry = id != null ? entries.get(id) : null;
				if (entry == null || entry.type != type) {
					entry = new Entry(nextId++, type);
					idsByPath.put(file.getAbsolutePath(), entry.id);
					entries.put(entry.id, entry);
				}
				entry.file = file;
				entry.name = baseName(file);
				found.add(entry.id);
			}
		}
		entries.values().removeIf(entry -> entry.file != null
				&& (entry.listed ? !found.contains(entry.id) : !entry.file.exists()));
		idsByPath.values().removeIf(id -> !entries.containsKey(id));
		matchUpdates();
	}

	private static void matchUpdates() {
		Map<String, Integer> hyperModels = new HashMap<>();
		for (Entry entry : entries.values()) {
			String guid = entry.listed && entry.type == ModelBase.eTypes.HyperModel && entry.file != null
					? indexGuid(read(new File(entry.file, INDEX_FILE))) : null;
			if (guid != null) {
				hyperModels.put(guid, entry.id);
			}
		}
		for (Entry entry : entries.values()) {
			if (entry.type == ModelBase.eTypes.BIMxPackage && entry.file != null) {
				String guid = indexGuid(readEntry(entry.file, INDEX_FILE));
				Integer target = guid != null ? hyperModels.get(guid) : null;
				entry.updateOf = target != null ? target : 0;
				entry.listed = target == null;
			}
		}
	}

	/** The file updates of a hypermodel, oldest first. */
	static synchronized ArrayList<Entry> updates(int id) {
		ArrayList<Entry> updates = new ArrayList<>();
		for (Entry entry : entries.values()) {
			if (entry.updateOf == id && id != 0 && entry.file.isFile()) {
				updates.add(entry);
			}
		}
		updates.sort((a, b) -> Long.compare(a.file.lastModified(), b.file.lastModified()));
		return updates;
	}

	/** The guid on the root of an index.xml, upper-case; null if there is none. */
	private static String indexGuid(byte[] index) {
		try {
			String guid = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(index)).getDocumentElement().getAttribute("guid");
			return guid.isEmpty() ? null : guid.toUpperCase();
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] read(File file) {
		try (InputStream in = new FileInputStream(file)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	static synchronized Entry entry(int id) {
		return entries.get(id);
	}

	static synchronized Entry entry(ModelBase model) {
		return entries.get(id(model));
	}

	static int id(ModelBase model) {
		return Reflect.getInt(ModelBase.class, model, "mModelID");
	}

	@SuppressWarnings("unchecked")
	static synchronized <T extends ModelBase> ArrayList<T> models(ModelBase.eTypes type) {
		ArrayList<T> result = new ArrayList<>();
		for (Entry entry : entries.values()) {
			if (entry.listed && entry.type == type) {
				result.add((T) entry.model);
			}
		}
		return result;
	}

	static synchronized Entry findByName(String name) {
		for (Entry entry : entries.values()) {
			if (entry.listed && entry.name.equals(name)) {
				return entry;
			}
		}
		return null;
	}

	/** The 3D model file of a hypermodel's 3D item: a model the list does not show. */
	static synchronized Entry inner(File file) {
		Integer id = idsByPath.get(file.getAbsolutePath());
		Entry entry = id != null ? entries.get(id) : null;
		if (entry == null) {
			entry = new Entry(nextId++, ModelBase.eTypes.BIMx3DModel);
			entry.file = file;
			entry.name = baseName(file);
			entry.listed = false;
			idsByPath.put(file.getAbsolutePath(), entry.id);
			entries.put(entry.id, entry);
		}
		return entry;
	}

	/** An entry for a model that has no file yet (a download). */
	static synchronized Entry addPending(ModelBase.eTypes type, String name) {
		Entry entry = new Entry(nextId++, type);
		entry.name = name;
		entry.state = ModelBase.eState.Waiting;
		entries.put(entry.id, entry);
		return entry;
	}

	static synchronized void remove(int id) {
		Entry entry = entries.remove(id);
		if (entry != null && entry.file != null) {
			idsByPath.remove(entry.file.getAbsolutePath());
		}
	}

	static void delete(int id) {
		Entry entry = entry(id);
		if (entry == null) {
			return;
		}
		entry.state = ModelBase.eState.Deleting;
		if (entry.file != null) {
			deleteRecursive(entry.file);
		}
		remove(id);
	}

	static ModelBase.eTypes typeOf(File file) {
		if (file.isDirectory()) {
			return new File(file, INDEX_FILE).isFile() ? ModelBase.eTypes.HyperModel : null;
		}
		if (!file.getName().endsWith(EXTENSION)) {
			return null;
		}
		String tag = tag(file);
		if (PACKAGE_TAG.equals(tag)) {
			return ModelBase.eTypes.BIMxPackage;
		}
		if (RESOURCE_TAG.equals(tag)) {
			return ModelBase.eTypes.BIMx3DModel;
		}
		return null;
	}

	/** The last 4 bytes of a file, the format tag utils/BIMxFile checks. */
	static String tag(File file) {
		if (!file.isFile() || file.length() < 4) {
			return null;
		}
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			byte[] footer = new byte[4];
			in.seek(file.length() - 4);
			in.readFully(footer);
			return new String(footer, "US-ASCII");
		} catch (IOException e) {
			return null;
		}
	}

	static String baseName(File file) {
		String name = file.getName();
		if (file.isFile() && name.endsWith(EXTENSION)) {
			name = name.substring(0, name.length() - EXTENSION.length());
		}
		return name;
	}

	static long size(File file) {
		if (file == null) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += size(child);
			}
		}
		return size;
	}

	static BXDateTime date(File file) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long time = file != null ? file.lastModified() : System.currentTimeMillis();
		return new BXDateTime(format.format(new Date(time)));
	}

	/**
	 * Unpacks a BIMx package (a zip archive ending in "KPXB") into targetDir/<package name>/.
	 * A package without index.xml is no hypermodel.
	 */
	static BXHyperMerger.mergeresult unpack(File source, File targetDir) {
		if (!PACKAGE_TAG.equals(tag(source))) {
			return BXHyperMerger.mergeresult.FileError;
		}
		return unpackInto(source, new File(targetDir, baseName(source)));
	}

	/** Applies a file update: the package is unpacked over the hypermodel's folder (a merge). */
	static BXHyperMerger.mergeresult update(File source, File dir) {
		if (readEntry(source, INDEX_FILE) == null) {
			return BXHyperMerger.mergeresult.FileError;
		}
		return unpackInto(source, dir);
	}

	private static BXHyperMerger.mergeresult unpackInto(File source, File dir) {
		boolean hasIndex = false;
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(source))) {
			dir.mkdirs();
			ZipEntry zipEntry;
			while ((zipEntry = zip.getNextEntry()) != null) {
				if (zipEntry.isDirectory()) {
					continue;
				}
				String name = new File(zipEntry.getName()).getName();
				try (OutputStream out = new FileOutputStream(new File(dir, name))) {
					copy(zip, out);
				}
				hasIndex |= INDEX_FILE.equals(name);
			}
		} catch (IOException e) {
			return dir.getUsableSpace() == 0 ? BXHyperMerger.mergeresult.OutOfDiskSpace
					: BXHyperMerger.mergeresult.FileError;
		}
		if (!hasIndex) {
			deleteRecursive(dir);
			return BXHyperMerger.mergeresult.FileError;
		}
		return BXHyperMerger.mergeresult.Success;
	}

	/** One entry of a zip archive (a .bimx file), or null. */
	static byte[] readEntry(File archive, String name) {
		try (ZipFile zip = new ZipFile(archive)) {
			ZipEntry zipEntry = zip.getEntry(name);
			if (zipEntry == null) {
				return null;
			}
			try (InputStream in = zip.getInputStream(zipEntry)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				return out.toByteArray();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Records where the unpacked hypermodel in dir was downloaded from. */
	static void setSource(File dir, String url, int folderId) {
		Properties source = new Properties();
		source.setProperty("url", url);
		source.setProperty("folderId", Integer.toString(folderId));
		try (OutputStream out = new FileOutputStream(new File(dir, SOURCE_FILE))) {
			source.store(out, null);
		} catch (IOException e) {
			// the model stays, without its source
		}
	}

	/** Where a hypermodel was downloaded from (url, folderId); empty for one that did not come from a download. */
	static Properties source(Entry entry) {
		Properties source = new Properties();
		if (entry != null && entry.file != null && new File(entry.file, SOURCE_FILE).isFile()) {
			try (InputStream in = new FileInputStream(new File(entry.file, SOURCE_FILE))) {
				source.load(in);
			} catch (IOException e) {
				source.clear();
			}
		}
		return source;
	}

	/** The Metadata.xml of a model: inside a .bimx archive, or beside the index of a hypermodel. */
	static byte[] metadata(Entry entry) {
		if (entry == null || entry.file == null) {
			return null;
		}
		if (entry.file.isDirectory()) {
			File file = new File(entry.file, METADATA_FILE);
			return file.isFile() ? read(file) : null;
		}
		return readEntry(entry.file, METADATA_FILE);
	}

	/** One project info item per element of the model's Metadata.xml, key being its name upper-case. */
	static ArrayList<ProjectInfoItem> projectInfos(Entry entry) {
		ArrayList<ProjectInfoItem> infos = new ArrayList<>();
		byte[] metadata = metadata(entry);
		if (metadata == null) {
			return infos;
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(metadata)).getDocumentElement();
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				String value = child.getTextContent().trim();
				if (child.getNodeType() != Node.ELEMENT_NODE || value.isEmpty()) {
					continue;
				}
				ProjectInfoItem item = new ProjectInfoItem();
				Reflect.set(ProjectInfoItem.class, item, "mName", child.getNodeName());
				Reflect.set(ProjectInfoItem.class, item, "mKey", child.getNodeName().toUpperCase());
				Reflect.set(ProjectInfoItem.class, item, "mValue", value);
				infos.add(item);
			}
		} catch (Exception e) {
			infos.clear();
		}
		return infos;
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[16384];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}
}
