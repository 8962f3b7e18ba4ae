/*
 * Extensions live in two places that install and delete keep in step: the in-memory list
 * mExtensions and one JSON file per extension id, with the source URL of each URL install kept in
 * shared preferences. Every download runs on a new thread, and its result is posted to the main
 * looper, so install and the listeners then run on the main thread;
 * installExtensionFromInputStream instead runs wholly on the caller's thread. The selected element
 * and the current model feed the $(...) substitution. The extension-point getters gather items, in
 * list order, only from extensions whose developer ID is non-empty.
 */
package com.bellano.bimx.extensions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.LicenseManager;
import com.bellano.bimx.hm.elementinfo.ElementPropertiesData;
import com.bellano.bimx.hm.elementinfo.ElementProperty;
import com.bellano.bimx.hm.modelbrowser.ProjectInfoItem;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bxengine.utility.BXGuid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the installed extensions (one JSON file each in the app's files dir, folder "extensions"),
 * installs them from a URL or a stream, and answers the app's extension points with their items.
 * Encoded extensions are refused: the key to decode them is not part of the app.
 */
public class ExtensionManager {

	/**
	 * Gets the stored extension, or null when reading, parsing, writing the file or the encoded
	 * check failed.
	 */
	public interface InstallationListener {
		void onCompletion(ExtExtension extension);
	}

	private static final String TAG = "EXT";

	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still share one
	 * instance.
	 */
	private static ExtensionManager sInstance;

	/**
	 * Replaced as a whole by loadExtensions; install and deleteExtension keep it matching the
	 * stored files, with at most one entry per id.
	 */
	private ArrayList<ExtExtension> mExtensions = new ArrayList<ExtExtension>();
	/**
	 * Bound to the main looper: download results and stream reloads are posted here.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The model whose details the model browser shows; getCurrentHyperModel uses it only while no
	 * document is open.
	 */
	private int mCurrentHyperModelId;
	private String mSelectedElemGuid;
	/**
	 * Null when no element is selected or when its properties could not be initialised.
	 */
	private ElementPropertiesData mSelectedElemProperties;

	public static synchronized ExtensionManager getInstance() {
		if (sInstance == null) {
			sInstance = new ExtensionManager();
		}
		return sInstance;
	}

	private static Context getContext() {
		return BaseApplication.getInstance();
	}

	/**
	 * The folder is created on every call if missing, so listing and writing find it; the result
	 * of mkdirs is not checked.
	 */
	private static File getExtensionsDir() {
		File dir = new File(getContext().getFilesDir(), "extensions");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Maps extension id to the URL it was installed from; stream installs add no entry.
	 */
	private static SharedPreferences getSourcePreferences() {
		return getContext().getSharedPreferences("ext_sources", Context.MODE_PRIVATE);
	}

	// Loading, installing, deleting

	public void loadExtensions() {
		// A fresh list, so a reload drops everything held before, including extensions whose file
		// has gone.
		mExtensions = new ArrayList<ExtExtension>();
		File[] files = getExtensionsDir().listFiles();
		// listFiles gives null when the folder can't be listed; the list then stays empty.
		if (files == null) {
			return;
		}
		// In the order they were installed
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				// Oldest modification time first, ties broken by file name; install rewrites the
				// file, so a reinstalled extension moves to the end on the next load.
				int result = Long.compare(f1.lastModified(), f2.lastModified());
				return result != 0 ? result : f1.getName().compareTo(f2.getName());
			}
		});
		for (File file : files) {
			if (!file.getName().endsWith(".json")) {
				continue;
			}
			try {
				// readString closes the file stream; a file that fails to parse gives null and is
				// skipped, so one bad file does not stop the rest.
				ExtExtension extension = parseExtension(readString(new FileInputStream(file)));
				if (extension != null) {
					mExtensions.add(extension);
				}
			} catch (IOException e) {
				Log.e(TAG, "can't read extension " + file + ": " + e.getMessage());
			}
		}
		Log.d(TAG, "loaded " + mExtensions.size() + " extensions");
	}

	public ArrayList<ExtExtension> getExtensions() {
		// A copy, so callers can't change the manager's list.
		return new ArrayList<ExtExtension>(mExtensions);
	}

	/**
	 * Null for text that is not a JSON object or for an extension with an empty name; encoded
	 * extensions still pass here and are refused by install.
	 */
	private static ExtExtension parseExtension(String text) {
		try {
			ExtExtension extension = new ExtExtension(new JSONObject(text));
			if (extension.getName().length() == 0) {
				Log.e(TAG, "extension has no name");
				return null;
			}
			return extension;
		} catch (JSONException e) {
			Log.e(TAG, "malformed extension: " + e.getMessage());
			return null;
		}
	}

	/** Parses, checks and stores an extension; null when it can't be installed. */
	private ExtExtension install(String text, String sourceUrlString) {
		ExtExtension extension = parseExtension(text);
		if (extension == null) {
			return null;
		}
		if (extension.getIsEncoded()) {
			Log.e(TAG, "extension " + extension.getName() + " is encoded, it can't be decoded here");
			return null;
		}
		try {
			// The file is named by the id, so an extension whose id is already installed
			// overwrites that file instead of adding a second one.
			FileOutputStream out = new FileOutputStream(new File(getExtensionsDir(), extension.getId() + ".json"));
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "can't store extension: " + e.getMessage());
			return null;
		}
		// With no URL any earlier entry stays, so reinstalling from the stored file keeps the
		// original source for later reloads.
		if (sourceUrlString != null) {
			getSourcePreferences().edit().putString(extension.getId(), sourceUrlString).commit();
		}

		// The list is updated only after the file is written, so it never holds an extension that
		// isn't stored; a known id keeps its place and a new one goes last.
		int index = indexOfExtensionWithId(extension.getId());
		if (index >= 0) {
			mExtensions.set(index, extension);
		} else {
			mExtensions.add(extension);
		}
		return extension;
	}

	private int indexOfExtensionWithId(String id) {
		for (int i = 0; i < mExtensions.size(); i++) {
			if (mExtensions.get(i).getId().equals(id)) {
				return i;
			}
		}
		return -1;
	}

	public ExtExtension installExtensionFromInputStream(InputStream is, InstallationListener listener) {
		ExtExtension extension = null;
		try {
			// A read failure leaves extension null; the listener is then called synchronously on
			// the caller's thread.
			extension = install(readString(is), null);
		} catch (IOException e) {
			Log.e(TAG, "can't read extension: " + e.getMessage());
		}
		if (listener != null) {
			listener.onCompletion(extension);
		}
		return extension;
	}

	public void installExtensionFromUrl(final String urlString, final InstallationListener listener) {
		download(urlString, new DownloadListener() {
			public void onDownloaded(String text) {
				// Runs on the main thread; null text means the download failed, and the listener
				// then gets null.
				ExtExtension extension = text != null ? install(text, urlString) : null;
				if (listener != null) {
					listener.onCompletion(extension);
				}
			}
		});
	}

	/** Installs the extension again from where it came from (its stored file when it came from a stream). */
	public void reloadExtension(final ExtExtension extension, final InstallationListener listener) {
		final String sourceUrlString = getSourcePreferences().getString(extension.getId(), null);
		if (sourceUrlString != null) {
			download(sourceUrlString, new DownloadListener() {
				public void onDownloaded(String text) {
					ExtExtension updatedExtension = text != null ? install(text, sourceUrlString) : null;
					// Renamed by its new version: the old one goes
					if (updatedExtension != null && !updatedExtension.getId().equals(extension.getId())) {
						// Reached only when the new version was stored, so a failed download or
						// install leaves the old one in place.
						deleteExtension(extension);
					}
					if (listener != null) {
						listener.onCompletion(updatedExtension);
					}
				}
			});
		} else {
			// Posted rather than run at once, so the listener is called on the main thread after
			// reloadExtension returns, as in the download case.
			mMainHandler.post(new Runnable() {
				public void run() {
					ExtExtension updatedExtension = null;
					try {
						File file = new File(getExtensionsDir(), extension.getId() + ".json");
						// Reinstalling the stored text parses it again and rewrites the file; the
						// null URL adds no source entry.
						updatedExtension = install(readString(new FileInputStream(file)), null);
					} catch (IOException e) {
						Log.e(TAG, "can't read extension: " + e.getMessage());
					}
					if (listener != null) {
						listener.onCompletion(updatedExtension);
					}
				}
			});
		}
	}

	public void deleteExtension(ExtExtension extension) {
		// Also works for an extension missing from the list: its file, source entry and
		// credentials are removed anyway.
		int index = indexOfExtensionWithId(extension.getId());
		if (index >= 0) {
			mExtensions.remove(index);
		}
		new File(getExtensionsDir(), extension.getId() + ".json").delete();
		getSourcePreferences().edit().remove(extension.getId()).commit();
		extension.removeCredentials();
	}

	public boolean isExtensionInstallEnabled() {
		// Asks about the open document's model ID, not mCurrentHyperModelId.
		return LicenseManager.getInstance().isModelLicensed(ModelManager.Get().GetCurrentHyperModelID());
	}

	public boolean isDeveloperIdEnabled(String developerId) {
		// The only check is that the ID is non-empty; getEnabledExtensions filters by this.
		return developerId != null && developerId.length() > 0;
	}

	public void logRefusedToInstallExtensionFromUrl(String urlString) {
		// Downloads only to read the name and developer ID for the log; nothing is installed.
		download(urlString, new DownloadListener() {
			public void onDownloaded(String text) {
				logRefused(text);
			}
		});
	}

	public void logRefusedToInstallExtensionFromInputStream(InputStream is) {
		String text = null;
		try {
			text = readString(is);
		} catch (IOException e) {
			Log.e(TAG, "can't read extension: " + e.getMessage());
		}
		logRefused(text);
	}

	private void logRefused(String text) {
		String name = null;
		String developerId = null;
		if (text != null) {
			try {
				JSONObject json = new JSONObject(text);
				// optString with a null fallback, so missing fields, like unreadable text, reach
				// NetLogger as nulls.
				name = json.optString("name", null);
				developerId = json.optString("developer_id", null);
			} catch (JSONException e) {
				Log.e(TAG, "malformed extension: " + e.getMessage());
			}
		}
		NetLogger.extNotInstalledExtension(name, developerId);
	}

	// Downloading

	private interface DownloadListener {
		/** On the main thread; text is null when the download failed. */
		void onDownloaded(String text);
	}

	private void download(final String urlString, final DownloadListener listener) {
		// One new thread per call, with no limit or queue; several downloads may finish in any
		// order.
		new Thread(new Runnable() {
			public void run() {
				String text = null;
				try {
					StringBuilder body = new StringBuilder();
					int responseCode = httpGet(urlString, null, body);
					// Any status outside 200 to 299 counts as a failure and yields null text.
					if (responseCode >= 200 && responseCode <= 299) {
						text = body.toString();
					} else {
						Log.e(TAG, "download of " + urlString + " returned status code " + responseCode);
					}
				} catch (IOException e) {
					Log.e(TAG, "download of " + urlString + " failed: " + e.getMessage());
				}
				final String result = text;
				// The listener always runs on the main thread, whether the download succeeded or
				// not.
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onDownloaded(result);
					}
				});
			}
		}).start();
	}

	/** A plain GET; fills body when the status is 2xx and returns the status. */
	static int httpGet(String urlString, ExtExtension.Credentials credentials, StringBuilder body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
		try {
			connection.setUseCaches(false);
			if (credentials != null) {
				// The header value is username:password in UTF-8, Base64-encoded with NO_WRAP so
				// it stays on one line.
				connection.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString((credentials.getUsername() + ":" + credentials.getPassword()).getBytes("UTF-8"), Base64.NO_WRAP));
			}
			int responseCode = connection.getResponseCode();
			if (responseCode >= 200 && responseCode <= 299) {
				// For any other status body is left untouched; a 2xx with no content appends an
				// empty string, which parseExtension later refuses.
				body.append(readString(connection.getInputStream()));
			}
			return responseCode;
		} finally {
			// Disconnects in every case, including when reading the body throws.
			connection.disconnect();
		}
	}

	/**
	 * Always closes the stream, even on failure; all bytes are collected first and decoded as
	 * UTF-8 in one step, so a multi-byte character split between two reads is still decoded whole.
	 */
	private static String readString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	// Current model and selected element

	public void setCurrentHyperModelId(int hyperModelId) {
		mCurrentHyperModelId = hyperModelId;
	}

	private HyperModel getCurrentHyperModel() {
		ModelManager modelManager = ModelManager.Get();
		// In the viewer the open model counts; in the model browser the one whose details were shown
		int hyperModelId = modelManager.IsDocumentOpened() ? modelManager.GetCurrentHyperModelID() : mCurrentHyperModelId;
		return modelManager.FindHyperModel(hyperModelId);
	}

	public String getHyperModelName() {
		HyperModel hyperModel = getCurrentHyperModel();
		return hyperModel != null ? hyperModel.GetName() : null;
	}

	private String getProjectInfoValue(String key) {
		// The first item whose key matches ignoring case wins; null when there is no model, no
		// infos or no match.
		HyperModel hyperModel = getCurrentHyperModel();
		ArrayList<ProjectInfoItem> infos = hyperModel != null ? hyperModel.GetProjectInfos() : null;
		if (infos != null) {
			for (ProjectInfoItem info : infos) {
				if (key.equalsIgnoreCase(info.GetKey())) {
					return info.GetValue();
				}
			}
		}
		return null;
	}

	/** The element's properties are read as ElementHelper does: the element, its owner and its repository publisher item. */
	public void setSelectedElemGuid(String elemGuid, String ownerPubItemGuid, String repositoryPubItemGuid) {
		mSelectedElemGuid = elemGuid;
		// Cleared first, so a failed init leaves no properties instead of those of the previous
		// element.
		mSelectedElemProperties = null;
		// Without all three GUIDs only the GUID is kept, and property lookups return nothing.
		if (elemGuid != null && ownerPubItemGuid != null && repositoryPubItemGuid != null) {
			ElementPropertiesData propsData = new ElementPropertiesData();
			if (propsData.init(BXGuid.fromString(elemGuid), BXGuid.fromString(ownerPubItemGuid), BXGuid.fromString(repositoryPubItemGuid))) {
				mSelectedElemProperties = propsData;
			}
		}
	}

	public String getSelectedElemGuid() {
		return mSelectedElemGuid;
	}

	/**
	 * Searches only the info source publisher item, block by block; the first property whose key
	 * matches ignoring case wins, e.g. key "ID" finds a property "id". A negative index means no
	 * source, and the result is null.
	 */
	private ElementProperty findElemProperty(String key) {
		ElementPropertiesData propsData = mSelectedElemProperties;
		if (propsData == null || key == null) {
			return null;
		}
		int pubItemIndex = propsData.getInfoSourcePubItem3dIndex();
		if (pubItemIndex < 0) {
			return null;
		}
		int blockCount = propsData.getBlockCount(pubItemIndex);
		for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
			int propertyCount = propsData.getPropertyCount(pubItemIndex, blockIndex);
			for (int i = 0; i < propertyCount; i++) {
				ElementProperty property = propsData.getProperty(pubItemIndex, blockIndex, i);
				if (property != null && key.equalsIgnoreCase(property.getKey())) {
					return property;
				}
			}
		}
		return null;
	}

	public boolean hasPropertyWithKey(String key) {
		return findElemProperty(key) != null;
	}

	/** The selected element's value for key; an empty string when it has none. */
	public String getElemPropertyValue(String key) {
		// Absent and empty values both give "", so use hasPropertyWithKey to tell them apart.
		ElementProperty property = findElemProperty(key);
		return (property != null && property.getValue() != null) ? property.getValue() : "";
	}

	/**
	 * Replaces $(element_guid), $(elem_id), $(zone_id), $(zone_name), $(hyper_model_name),
	 * $(project_id) and $(project_name), in any letter case; unknown values become empty.
	 */
	public String stringBySubstitutingVariablesInString(String string) {
		// Fast path: text without "$(" is returned as is, without touching the model or
		// properties.
		if (string == null || !string.contains("$(")) {
			return string;
		}
		String result = string;
		// E.g. "x$(ELEM_ID)y" with id property "W-12" becomes "xW-12y"; each variable is replaced
		// everywhere it occurs.
		result = substitute(result, "element_guid", mSelectedElemGuid);
		// Element and zone IDs are the "id" property, as ElementHelper reads them
		result = substitute(result, "elem_id", getElemPropertyValue("id"));
		result = substitute(result, "zone_id", getElemPropertyValue("id"));
		result = substitute(result, "zone_name", getElemPropertyValue("name"));
		result = substitute(result, "hyper_model_name", getHyperModelName());
		result = substitute(result, "project_id", getProjectInfoValue("PROJECTNUMBER"));
		result = substitute(result, "project_name", getProjectInfoValue("PROJECTNAME"));
		return result;
	}

	private static String substitute(String string, String variable, String value) {
		// Pattern.quote makes "$(" and ")" literal, and CASE_INSENSITIVE lets "$(Zone_Name)"
		// match; quoteReplacement keeps "$" or "\" in the value from being read as group
		// references.
		Matcher matcher = Pattern.compile(Pattern.quote("$(" + variable + ")"), Pattern.CASE_INSENSITIVE).matcher(string);
		return matcher.replaceAll(Matcher.quoteReplacement(value != null ? value : ""));
	}

	// Items for the extension points (only extensions with an enabled developer ID take part)

	private ArrayList<ExtExtension> getEnabledExtensions() {
		// Keeps the load and install order of mExtensions, which fixes the order of items at each
		// extension point.
		ArrayList<ExtExtension> extensions = new ArrayList<ExtExtension>();
		for (ExtExtension extension : mExtensions) {
			if (isDeveloperIdEnabled(extension.getDeveloperId())) {
				extensions.add(extension);
			}
		}
		return extensions;
	}

	public ArrayList<ExtMenuItem> getProjectMenuItems() {
		ArrayList<ExtMenuItem> items = new ArrayList<ExtMenuItem>();
		for (ExtExtension extension : getEnabledExtensions()) {
			items.addAll(extension.getProjectMenuItems());
		}
		return items;
	}

	public ArrayList<ExtMenuItem> getElemContextMenuItemsAtPosition(ExtMenuItem.Position position) {
		ArrayList<ExtMenuItem> items = new ArrayList<ExtMenuItem>();
		for (ExtExtension extension : getEnabledExtensions()) {
			for (ExtMenuItem item : extension.getElemContextMenuItems()) {
				// Items keep extension order, then each extension's own order, and only items at
				// the asked position are kept.
				if (item.getPosition() == position) {
					items.add(item);
				}
			}
		}
		return items;
	}

	public ArrayList<ExtElemInfoItem> getElemInfoItemsAtPosition(ExtElemInfoItem.Position position) {
		ArrayList<ExtElemInfoItem> items = new ArrayList<ExtElemInfoItem>();
		for (ExtExtension extension : getEnabledExtensions()) {
			for (ExtElemInfoItem item : extension.getElemInfoItems()) {
				if (item.getPosition() == position) {
					items.add(item);
				}
			}
		}
		return items;
	}

	public ArrayList<ExtModelInfoItem> getModelInfoItems() {
		ArrayList<ExtModelInfoItem> items = new ArrayList<ExtModelInfoItem>();
		for (ExtExtension extension : getEnabledExtensions()) {
			items.addAll(extension.getModelInfoItems());
		}
		return items;
	}

	/** Each extension with an element info URL answers on its own; the listener hears from each. */
	public void fetchElemInfoItems(ExtExtension.FetchElemInfoItemsListener listener) {
		// Every enabled extension is asked, so the listener may be called once per extension, in
		// any order.
		for (ExtExtension extension : getEnabledExtensions()) {
			extension.fetchElemInfoItems(listener);
		}
	}

	public void fetchModelInfoItems(ExtExtension.FetchModelInfoItemsListener listener) {
		for (ExtExtension extension : getEnabledExtensions()) {
			extension.fetchModelInfoItems(listener);
		}
	}

	// Markdown links

	private static final Pattern MARKDOWN_LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)\\s]+)\\)");

	/** Turns each [text](url) in the view's text into "text" linked to url. */
	public void addMarkdownLinks(TextView textView) {
		CharSequence text = textView.getText();
		Matcher matcher = MARKDOWN_LINK.matcher(text);
		// All matches are collected before the builder is edited, because the matcher reads the
		// original text.
		ArrayList<int[]> ranges = new ArrayList<int[]>();
		while (matcher.find()) {
			// Whole match, then label, then url, each as start and end.
			ranges.add(new int[] { matcher.start(), matcher.end(), matcher.start(1), matcher.end(1), matcher.start(2), matcher.end(2) });
		}
		if (ranges.isEmpty()) {
			return;
		}

		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// From the end, so that earlier positions stay valid
		for (int i = ranges.size() - 1; i >= 0; i--) {
			int[] r = ranges.get(i);
			String label = text.subSequence(r[2], r[3]).toString();
			String url = text.subSequence(r[4], r[5]).toString();
			// Links found in the raw text (e.g. the url part) give way to the markdown link
			for (URLSpan span : builder.getSpans(r[0], r[1], URLSpan.class)) {
				builder.removeSpan(span);
			}
			// E.g. "[Help](page) now" becomes "Help now", with a URLSpan to "page" over characters
			// 0 to 4.
			builder.replace(r[0], r[1], label);
			builder.setSpan(new URLSpan(url), r[0], r[0] + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(builder);
		// Without this movement method the URLSpans don't react to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

}
