/*
 * Part of the stand-in for the native library nativebimx (the product's engine, not rebuilt): the
 * model downloads of the model manager. A download hands its URL to hm/modelmanager/FileDownloader
 * (the project's Java HTTP code) and lists the model as downloading until FileDownloader's end
 * callback; the file then goes to the documents folder as <name>.bimx, and a downloaded hypermodel
 * package is unpacked there. A model that has landed there is reported to the model manager's listener
 * (onOpenIn, the new-model alert). A downloaded hypermodel keeps its URL and cloud folder (ModelStore.setSource).
 * State kept: the downloads running (model entry, kind, name, URL, cloud folder, FileDownloader task), by the id
 * that FileDownloader passes back in its callbacks.
 */
package standin;

import com.bellano.bimx.hm.modelbrowser.BXHyperMerger;
import com.bellano.bimx.hm.modelmanager.FileDownloader;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.BIMxFile;
import com.bellano.bxengine.utility.BXHelper;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

final class Downloads {

	static final class Download {
		final ModelStore.Entry entry;
		final String url;
		final int folderId;
		FileDownloader.Task task;

		Download(ModelStore.Entry entry, String url, int folderId) {
			this.entry = entry;
			this.url = url;
			this.folderId = folderId;
		}
	}

	private static final Map<Integer, Download> running = new HashMap<>();

	private Downloads() {
	}

	static synchronized void reset() {
		running.clear();
	}

	static void start(String url, String name, ModelBase.eTypes type, int folderId) {
		if (TextUtils.isEmpty(name)) {
			name = BXHelper.GetOnlyFileName(Uri.parse(url).getLastPathSegment());
		}
		Download download = new Download(ModelStore.addPending(type, name), url, folderId);
		int id = download.entry.id;
		synchronized (Downloads.class) {
			running.put(id, download);
		}

		FileDownloader.Request request = new FileDownloader.Request();
		request.url = url;
		request.method = "GET";
		FileDownloader.Auth auth = new FileDownloader.Auth();
		Reflect.set(FileDownloader.Auth.class, auth, "method", FileDownloader.AuthenticationMethods.Basic);
		Reflect.set(FileDownloader.Auth.class, auth, "alertLabelsCallbackID", id);
		Reflect.set(FileDownloader.Auth.class, auth, "credentialKey", name);
		download.task = FileDownloader.startTask(request, auth, id, id, id);
	}

	static void cancel(int id) {
		Download download;
		synchronized (Downloads.class) {
			download = running.remove(id);
		}
		if (download != null) {
			download.task.cancel(true);
			ModelStore.remove(id);
		}
	}

	static synchronized Download get(int id) {
		return running.get(id);
	}

	static void started(int id) {
		Download download = get(id);
		if (download != null) {
			download.entry.state = ModelBase.eState.Downloading;
		}
	}

	static void progress(int id, long progress, long total) {
		Download download = get(id);
		if (download != null && total > 0) {
			download.entry.progress = (double) progress / total;
		}
	}

	static void finished(int id, boolean ok, String filePath) {
		Download download;
		synchronized (Downloads.class) {
			download = running.remove(id);
		}
		if (download == null) {
			return;
		}
		ModelStore.Entry entry = download.entry;
		ModelManager manager = ModelManager.Get();
		File file = ok && filePath != null ? new File(filePath) : null;
		if (file == null || !file.isFile()) {
			ModelStore.remove(id);
			if (manager.getListener() != null) {
				manager.getListener().onCommunicationError(false, entry.name);
			}
			return;
		}

		File target = new File(BXHelper.FindNextVersionForFileWithExtensionFixed(
				BIMxFile.ensureBIMxFileExtension(BXHelper.GetPublicDocumentsDirectory() + entry.name)));
		boolean moved = BXHelper.MoveFile(file.getAbsolutePath(), target.getAbsolutePath());
		ModelStore.remove(id);

		if (entry.type != ModelBase.eTypes.HyperModel) {
			ModelStore.scan();
			if (manager.getListener() != null) {
				manager.getListener().onRefreshComplete();
				if (moved) {
					manager.getListener().onOpenIn();
				}
			}
			return;
		}

		File unpacked = new File(ModelStore.documentsDir(), ModelStore.baseName(target));
		BXHyperMerger.mergeresult result = moved ? ModelStore.unpack(target, ModelStore.documentsDir())
				: BXHyperMerger.mergeresult.FileError;
		if (result == BXHyperMerger.mergeresult.Success) {
			target.delete();
			ModelStore.setSource(unpacked, download.url, download.folderId);
		}
		ModelStore.scan();
		if (result == BXHyperMerger.mergeresult.Success && manager.getListener() != null) {
			manager.getListener().onOpenIn();
		}
		ModelManager.UnpackListener listener = manager.getUnpackListener();
		if (listener == null) {
			return;
		}
		switch (result) {
			case Success:
				listener.onUnpackSuccess(id);
				break;
			case OutOfDiskSpace:
				listener.onUnpackOutOfDiskSpace(id);
				break;
			default:
				listener.onUnpackFileError(id);
				break;
		}
	}
}
