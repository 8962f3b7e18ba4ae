/*
 * Stand-in for the native callbacks of hm/modelmanager/FileDownloader in nativebimx (the product's
 * engine, not rebuilt): the download started by a model download (see Downloads) reports its
 * start, progress and end back to it, and a server asking for a password gets the labels of the
 * password prompt.
 * State kept: none of its own (the downloads in Downloads).
 */
package standin;

import com.bellano.bimx.hm.modelmanager.FileDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(className = "com.bellano.bimx.hm.modelmanager.FileDownloader", isInAndroidSdk = false)
public class ShadowFileDownloader {

	@Implementation
	protected static void callEndCallback(int endCallbackID, FileDownloader.ResultCodes resultCode, int responseCode,
			String filePath) {
		Downloads.finished(endCallbackID, resultCode == FileDownloader.ResultCodes.OK, filePath);
	}

	@Implementation
	protected static void callProgressCallback(int progressCallbackID, long inProgress, long total) {
		Downloads.progress(progressCallbackID, inProgress, total);
	}

	@Implementation
	protected static void callInitCallback(int initCallbackID, String fileName, long totalLength,
			HashMap<String, String> headers) {
		Downloads.started(initCallbackID);
	}

	/** The prompt is shown on the first refusal only; a wrong password ends the download. */
	@Implementation
	protected static FileDownloader.AuthAlertLabels callAuthAlertLabelsCallback(int authAlertLabelsCallbackID,
			boolean showAlert) {
		Downloads.Download download = Downloads.get(authAlertLabelsCallbackID);
		String name = download != null ? download.entry.name : "";
		FileDownloader.AuthAlertLabels labels = new FileDownloader.AuthAlertLabels();
		Reflect.set(FileDownloader.AuthAlertLabels.class, labels, "showAlert", showAlert);
		Reflect.set(FileDownloader.AuthAlertLabels.class, labels, "title", "Password required");
		Reflect.set(FileDownloader.AuthAlertLabels.class, labels, "message", "Enter the password to download \"" + name + "\".");
		Reflect.set(FileDownloader.AuthAlertLabels.class, labels, "cancelLabel", "Cancel");
		Reflect.set(FileDownloader.AuthAlertLabels.class, labels, "continueLabel", "OK");
		return labels;
	}
}
