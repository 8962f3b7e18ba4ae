/*
 * Stand-in for the native side of hm/modelmanager/ModelManager in nativebimx (the product's engine,
 * not rebuilt). The models are those found in the documents folder (see ModelStore); a refresh
 * reads the folder again and reports the end to the listener; the open document is the index of an
 * unpacked hypermodel (see HyperDoc), and opening it reports progress 100 to the open listener.
 * Updating a hypermodel applies its file updates (see ModelStore) and reports to the update listener.
 * Saving a share link posts its ticket and folder to the share URL (Network.executeTask with server
 * trust) on a thread of its own, as the engine's network thread does, and hands the outcome to the
 * callback.
 * Starting the run (BaseApplication.onCreate, once per application) begins with a clean stand-in:
 * nothing loaded, opened, measured or playing, no teamwork server or session.
 * State kept: whether a refresh has ended; the model list lives in ModelStore, the open document
 * in HyperDoc, downloads in Downloads.
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.modelbrowser.BXHyperMerger;
import com.bellano.bimx.hm.modelmanager.BIMx3DModel;
import com.bellano.bimx.hm.modelmanager.BIMxPackage;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

@Implements(className = "com.bellano.bimx.hm.modelmanager.ModelManager", isInAndroidSdk = false)
public class ShadowModelManager {

	private static volatile boolean firstRefreshEnded;

	@RealObject
	private ModelManager real;

	@Implementation
	protected void StartRun() {
		firstRefreshEnded = false;
		ModelStore.reset();
		HyperDoc.reset();
		Downloads.reset();
		ShadowBIMxEngine.reset();
		ShadowCamera.reset();
		ShadowGallery.reset();
		ShadowSettings.reset();
		ShadowDocumentNavigation.reset();
		ShadowMeasurePolygon2D.reset();
		ShadowMeasurePolygon3D.reset();
		ShadowMeasureEdgeStore.reset();
		Selection.reset();
		TeamworkServer.reset();
		TeamworkClient.reset();
		FileProviderCache.clear();
	}

	@Implementation
	protected void NativeDeleteModel(int inModelID) {
		HyperDoc.forget(inModelID);
		ModelStore.delete(inModelID);
	}

	@Implementation
	protected void CancelModelDownload(int modelID) {
		Downloads.cancel(modelID);
	}

	@Implementation
	protected ModelBase FindModel(int stModelID) {
		ModelStore.Entry entry = ModelStore.entry(stModelID);
		return entry != null ? entry.model : null;
	}

	@Implementation
	protected int GetCurrentHyperModelID() {
		HyperDoc doc = HyperDoc.current();
		return doc != null ? doc.modelId : 0;
	}

	@Implementation
	protected HyperDocument GetCurrentDocument() {
		HyperDoc doc = HyperDoc.current();
		return doc != null ? doc.document() : null;
	}

	@Implementation
	protected void CloseCurrentDocument() {
		HyperDoc.close();
	}

	@Implementation
	protected void DoRefresh(boolean refreshAllModels) {
		ModelStore.scan();
		firstRefreshEnded = true;
		ModelManager.ModelManagerListener listener = real.getListener();
		if (listener != null) {
			listener.onRefreshComplete();
		}
	}

	/** The caller passes the cloud folder as the request type and the ticket as the email: both are posted as a form. */
	@Implementation
	protected void SaveSharelink(String sharelinkURL, int nRequestType, String email, ModelManager.SaveSharelinkCallback saveCallback) {
		Thread thread = new Thread(() -> {
			Network.CommunicationStorage storage = new Network.CommunicationStorage(false, 0, Network.AuthenticationMethods.ServerTrust);
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			String form = "folderId=" + nRequestType + "&ticket=" + URLEncoder.encode(email, StandardCharsets.UTF_8);
			Network.executeTask(sharelinkURL, "POST", headers, form.getBytes(StandardCharsets.UTF_8), storage);
			ModelManager.ShareLinkResult result = !storage.isFailedWithError() ? ModelManager.ShareLinkResult.SharelinkSaveSuccess
					: storage.getStatusCode() == 0 ? ModelManager.ShareLinkResult.NetworkError : ModelManager.ShareLinkResult.SharelinkSaveError;
			byte[] body = storage.getBody();
			saveCallback.Run(result, body != null ? new String(body, StandardCharsets.UTF_8) : null);
		});
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected BIMxPackage FindBIMxPackage(int modelID) {
		return (BIMxPackage) find(modelID, ModelBase.eTypes.BIMxPackage);
	}

	@Implementation
	protected HyperModel FindHyperModel(int modelID) {
		return (HyperModel) find(modelID, ModelBase.eTypes.HyperModel);
	}

	/** Looks in the documents folder as it is now. */
	@Implementation
	protected int FindHyperModelWithName(String hyperModelFriendlyName) {
		ModelStore.scan();
		ModelStore.Entry entry = ModelStore.findByName(hyperModelFriendlyName);
		return entry != null ? entry.id : 0;
	}

	@Implementation
	protected BIMx3DModel FindBIMx3DModel(int modelID) {
		return (BIMx3DModel) find(modelID, ModelBase.eTypes.BIMx3DModel);
	}

	@Implementation
	protected boolean IsHyperModel(int stModelID) {
		return find(stModelID, ModelBase.eTypes.HyperModel) != null;
	}

	@Implementation
	protected boolean IsBIMxPackage(int stModelID) {
		return find(stModelID, ModelBase.eTypes.BIMxPackage) != null;
	}

	@Implementation
	protected boolean IsBIMx3DModel(int stModelID) {
		return find(stModelID, ModelBase.eTypes.BIMx3DModel) != null;
	}

	@Implementation
	protected ArrayList<BIMxPackage> GetBIMxPackages() {
		return ModelStore.models(ModelBase.eTypes.BIMxPackage);
	}

	@Implementation
	protected ArrayList<HyperModel> GetHyperModels() {
		return ModelStore.models(ModelBase.eTypes.HyperModel);
	}

	@Implementation
	protected ArrayList<BIMx3DModel> GetBIMx3DModels() {
		return ModelStore.models(ModelBase.eTypes.BIMx3DModel);
	}

	@Implementation
	protected boolean IsDocumentOpened() {
		return HyperDoc.current() != null;
	}

	@Implementation
	protected boolean IsFirstRefreshEnded() {
		return firstRefreshEnded;
	}

	/** Runs on the caller's worker thread; the package file is gone once it is unpacked. */
	@Implementation
	protected void UnpackBIMxPackage(int modelID) {
		ModelStore.Entry entry = ModelStore.entry(modelID);
		ModelManager.UnpackListener listener = real.getUnpackListener();
		if (entry == null || entry.type != ModelBase.eTypes.BIMxPackage) {
			if (listener != null) {
				listener.onUnpackFileError(modelID);
			}
			return;
		}
		entry.state = ModelBase.eState.Unpacking;
		BXHyperMerger.mergeresult result = ModelStore.unpack(entry.file, ModelStore.documentsDir());
		entry.state = ModelBase.eState.Ready;
		if (result == BXHyperMerger.mergeresult.Success) {
			entry.file.delete();
			ModelStore.scan();
		}
		if (listener == null) {
			return;
		}
		switch (result) {
			case Success:
				listener.onUnpackSuccess(modelID);
				break;
			case MergeError:
				listener.onUnpackMergeError(modelID);
				break;
			case OutOfDiskSpace:
				listener.onUnpackOutOfDiskSpace(modelID);
				break;
			default:
				listener.onUnpackFileError(modelID);
				break;
		}
	}

	/** Runs on the caller's worker thread: applies the file updates, oldest first, then tells the update listener. */
	@Implementation
	protected boolean UpdateHyperModel(int stModelID) {
		ModelStore.Entry entry = ModelStore.entry(stModelID);
		if (entry == null || entry.type != ModelBase.eTypes.HyperModel) {
			return false;
		}
		entry.state = ModelBase.eState.Updating;
		BXHyperMerger.mergeresult result = BXHyperMerger.mergeresult.Success;
		for (ModelStore.Entry update : ModelStore.updates(stModelID)) {
			result = ModelStore.update(update.file, entry.file);
			if (result != BXHyperMerger.mergeresult.Success) {
				break;
			}
			update.file.delete();
		}
		entry.state = ModelBase.eState.Ready;
		HyperDoc.forget(stModelID);
		ModelStore.scan();
		ModelManager.UpdateListener listener = real.getUpdateListener();
		if (listener != null) {
			if (result == BXHyperMerger.mergeresult.Success) {
				listener.onUpdateSuccess(stModelID);
			} else if (result == BXHyperMerger.mergeresult.OutOfDiskSpace) {
				listener.onUpdateFileNotEnoughSpace(stModelID);
			} else {
				listener.onUpdateFileCorrupted(stModelID);
			}
		}
		return result == BXHyperMerger.mergeresult.Success;
	}

	@Implementation
	protected void DeleteHyperModelFileUpdates(int stModelID) {
		for (ModelStore.Entry update : ModelStore.updates(stModelID)) {
			update.file.delete();
		}
		ModelStore.scan();
	}

	@Implementation
	protected void DownloadHyperModel(String url, String alternateUrl, int cloudFolderID) {
		Downloads.start(url, alternateUrl, ModelBase.eTypes.HyperModel, cloudFolderID);
	}

	@Implementation
	protected void DownloadBIMx3DModel(String url, String SHA1) {
		Downloads.start(url, SHA1, ModelBase.eTypes.BIMx3DModel, 0);
	}

	@Implementation
	protected ArrayList<BIMxPackage> GetBIMxPackagesFromStoredState() {
		return ModelStore.models(ModelBase.eTypes.BIMxPackage);
	}

	@Implementation
	protected ArrayList<HyperModel> GetHyperModelsFromStoredState() {
		return ModelStore.models(ModelBase.eTypes.HyperModel);
	}

	@Implementation
	protected ArrayList<BIMx3DModel> GetBIMx3DModelsFromStoredState() {
		return ModelStore.models(ModelBase.eTypes.BIMx3DModel);
	}

	@Implementation
	protected void refreshStoredState() {
		ModelStore.scan();
	}

	@Implementation
	protected boolean OpenDocumentOfHyperModel(int stModelID) {
		if (!IsHyperModel(stModelID) || !HyperDoc.open(stModelID)) {
			return false;
		}
		ModelManager.HyperModelOpenListener listener = real.getHyperModelOpenListener();
		if (listener != null) {
			listener.onProgress(100);
		}
		return true;
	}

	private static ModelBase find(int modelID, ModelBase.eTypes type) {
		ModelStore.Entry entry = ModelStore.entry(modelID);
		return entry != null && entry.type == type ? entry.model : null;
	}
}
