/*
 * The single process-wide entry point to the model manager. A static initializer calls NativeInit,
 * and the singleton is created when the class loads; Get returns it. Most operations are native:
 * finding, listing, downloading, refreshing, unpacking, updating, opening documents and handling
 * share links. The Java side mostly stores listener and helper objects for other code to fetch,
 * such as the password prompt FileDownloader uses. DeleteModel is the one Java-side operation:
 * after the native delete, it removes the per-model preferences file of a HyperModel.
 */
package com.bellano.bimx.hm.modelmanager;

import android.content.Context;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.hm.documentnavigation.BookmarkManager;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;

import java.io.File;
import java.util.ArrayList;

/*****************************************************************************
 * Provides methods related to the modell manager.
 *****************************************************************************/
public class ModelManager {
	
	// region(public function)
	//-------------------------------------------------------------------------------
	public void DeleteModel(int inModelID) {
		
		// Stays null for non-HyperModels, which skips the preferences cleanup below.
		String hyperModelName = null;
		
		// The name is read before the native delete, while the model can still be looked up by ID,
		// because it is needed afterwards to locate the file.
		if (IsHyperModel(inModelID)) {
			HyperModel hyperModel = FindHyperModel(inModelID);
			hyperModelName = hyperModel.GetName();
		}
		
		NativeDeleteModel(inModelID);
		
		if (hyperModelName != null) {
			// Remove the shared preferences file of the deleted HyperModel
			
			Context context = BaseApplication.getInstance().getApplicationContext();
			// Android keeps SharedPreferences XML files in shared_prefs, a sibling of the files
			// directory, so the path is built from the parent of getFilesDir. Example: a
			// HyperModel named "Tower" maps to shared_prefs/HyperModel_Tower.xml.
			String preferenceFolderPath = context.getFilesDir().getParent() + "/shared_prefs/";
			
			File prefFile = new File(preferenceFolderPath + "HyperModel_" + hyperModelName + ".xml");
			
			// A missing file is simply skipped, and the result of delete is ignored.
			if (prefFile.exists())
				prefFile.delete();
		}
		
	}


	// -----------------------------------------------------------------------------
	public static ModelManager Get() {
		
		// Returns the instance created at class load, so it is non-null once the class is
		// initialized. All listeners and helpers are set on this one object.
		return mSingletonInstance;
		
	}
	
	// endregion
	
	// region(types)
	//-------------------------------------------------------------------------------
	public interface ModelManagerListener {
		
		public void onCommunicationError(boolean iosNetworkError, String message);
		public void onRefreshComplete();
		public void onFileCorruptedAlert(String message);
		public void onDiskFullAlert(String message);

		/**
		 * FileDownloader calls this synchronously from its background thread. It passes
		 * cancelLabel as defaultButtonTitle and continueLabel as otherButtonTitles. A null or
		 * empty return stops the authentication retry.
		 */
		public String onGetPassword(String title, String message, String defaultButtonTitle, String otherButtonTitles);
		public void onOpenIn();

	}


	//-------------------------------------------------------------------------------
	public interface UnpackListener {
		
		public void onUnpackSuccess(int modelID);
		public void onUnpackProgressUpdate(int modelID);
		public void onUnpackMergeError(int modelID);
		public void onUnpackFileError(int modelID);
		public void onUnpackOutOfDiskSpace(int modelID);
		
	}


	//-------------------------------------------------------------------------------
	public interface UpdateListener {
		
		public void onUpdateSuccess(int modelID);
		public void onUpdateFileCorrupted(int modelID);
		public void onUpdateFileNotEnoughSpace(int modelID);
		
	}


	//-------------------------------------------------------------------------------
	public interface HyperModelOpenListener {

		public void onProgress(int modelID);

	}


	//-------------------------------------------------------------------------------
	public enum ShareLinkResult {
		/**
		 * Delivered as the result argument of SaveSharelinkCallback.Run and
		 * QuerySharelinkCallback.Run.
		 */
		Unknown,
		InternalError,
		NetworkError,
		SharelinkExistsAlready,
		SharelinkNotFound,
		SharelinkSaveSuccess,
		SharelinkSaveError,
		HypermodelNotFound,
		EmptySharelinkSended
	}
	// endregion

	// region(functors)
	//-------------------------------------------------------------------------------
	public interface SaveSharelinkCallback {

		/**
		 * Handed to the native SaveSharelink, and receives its result with a message.
		 */
		void Run(final ShareLinkResult result, final String message);

	}

	//-------------------------------------------------------------------------------
	public interface QuerySharelinkCallback {

		/**
		 * Handed to the native QuerySharelink. In addition to the result and message, it receives
		 * a hypermodelInfo string.
		 */
		void Run(final ShareLinkResult result, final String hypermodelInfo, final String message);

	}
	// endregion
	
	// region(init)
	//-------------------------------------------------------------------------------
	static {
		
		// Java runs static initializers in textual order, so NativeInit runs once at class load,
		// before the mSingletonInstance initializer further down creates the instance.
		NativeInit();
		
	}
	// endregion
	
	// region(native)
	//-------------------------------------------------------------------------------
	private native static void NativeInit();
	
	
	//-------------------------------------------------------------------------------
	private native void NativeDeleteModel(int inModelID);
	
	/**
	 * Takes a model ID like the Find methods. Native code handles the cancel.
	 */
	public native void CancelModelDownload(int modelID);
	
	public native ModelBase FindModel(int stModelID);

	public native int GetCurrentHyperModelID();
	
	public native HyperDocument GetCurrentDocument();
	
	public native void CloseCurrentDocument();
	
	public native void QuerySharelink(String sharelinkURL, int nRequestType, QuerySharelinkCallback queryCallback);
	
	public native void SaveSharelink(String sharelinkURL, int nRequestType, String email, SaveSharelinkCallback saveCallback);
	
	public native void DoRefresh(boolean refreshAllModels);
	
	public native void DoRefreshModel(int nModelUniqueID, boolean bShowProgress);
	
	public native void StartRun();
	
	/**
	 * The typed Find methods sit beside the Is checks below. DeleteModel calls IsHyperModel first
	 * and only then FindHyperModel.
	 */
	public native BIMxPackage FindBIMxPackage(int modelID);
	
	public native HyperModel FindHyperModel(int modelID);
	
	public native int FindHyperModelWithName(String hyperModelFriendlyName);
	
	public native BIMx3DModel FindBIMx3DModel(int modelID);
	
	public native boolean IsHyperModel(int stModelID);
	
	public native boolean IsBIMxPackage(int stModelID);
	
	public native boolean IsBIMx3DModel(int stModelID);
	
	public native ArrayList<BIMxPackage> GetBIMxPackages();
	
	public native ArrayList<HyperModel> GetHyperModels();
	
	public native ArrayList<BIMx3DModel> GetBIMx3DModels();
	
	public native boolean IsDocumentOpened();
	
	public native boolean IsFirstRefreshEnded();
	
	public native void UnpackBIMxPackage(int modelID);
	
	public native void DownloadHyperModel(String url, String alternateUrl, int cloudFolderID);
	
	public native void DownloadBIMx3DModel(String url, String SHA1);
	
	public native ArrayList<BIMxPackage> GetBIMxPackagesFromStoredState();
	
	public native ArrayList<HyperModel> GetHyperModelsFromStoredState();
	
	public native ArrayList<BIMx3DModel> GetBIMx3DModelsFromStoredState();
	
	public native void refreshStoredState();
	
	public native void DeleteHyperModelCloudUpdate(int stModelID);
	
	/**
	 * bDeleteFile is passed straight through to native code together with the model ID.
	 */
	public native void DeleteFirstHyperModelFileUpdate(int stModelID, boolean bDeleteFile);
	
	public native void DeleteHyperModelFileUpdates(int stModelID);
	
	public native boolean OpenDocumentOfHyperModel(int stModelID);
	
	public native boolean UpdateHyperModel(int stModelID);
	
	// endregion
	
	// region(private)
	private static ModelManager mSingletonInstance = new ModelManager();
	
	/**
	 * Null until setModelManagerListener is called. FileDownloader.authenticateUser calls
	 * getListener().onGetPassword without a null check, so this must be set before any download
	 * can receive a 401.
	 */
	private ModelManagerListener mModelManagerListener;
	
	private UnpackListener mUnpackListener;
	
	private UpdateListener mUpdateListener;
	
	/**
	 * Only stored and returned here, for other code to share through the singleton.
	 */
	private BookmarkManager mBookmarkManager;
	
	private HyperModelOpenListener mHyperModelOpenListener;
	
	/**
	 * Holds whatever model was last passed to setModelBase; within this class, only the getter
	 * reads it.
	 */
	private ModelBase modelBase;
	// endregion

	// region(get functions)
	//-------------------------------------------------------------------------------
	public ModelManagerListener getListener() {
		// May return null if no listener was set.
		return mModelManagerListener;
	}
	
	
	//-------------------------------------------------------------------------------
	public UnpackListener getUnpackListener() {
		return mUnpackListener;
	}
	
	
	//-------------------------------------------------------------------------------
	public UpdateListener getUpdateListener() {
		return mUpdateListener;
	}
	// endregion
	
	// region(set functions)
	//-------------------------------------------------------------------------------
	public void setModelManagerListener(ModelManager.ModelManagerListener modelManagerListener) {
		// Replaces any earlier listener; only one ModelManagerListener is held at a time.
		mModelManagerListener = modelManagerListener;
	}
	
	
	//-------------------------------------------------------------------------------
	public void setUnpackListener(ModelManager.UnpackListener unpackListener) {
		// The same single-slot rule applies to the unpack, update and open listeners.
		mUnpackListener = unpackListener;
	}

	
	//-------------------------------------------------------------------------------
	public void setUpdateListener(ModelManager.UpdateListener updateListener) {
		mUpdateListener = updateListener;
	}
	// endregion
	
	// region(set2 functions)
	//-------------------------------------------------------------------------------
	public HyperModelOpenListener getHyperModelOpenListener() {
		return mHyperModelOpenListener;
	}


	//-------------------------------------------------------------------------------
	public BookmarkManager getBookmarkManager() {
		return mBookmarkManager;
	}
	// endregion
	
	// region(set3 functions)
	//-------------------------------------------------------------------------------
	public void setHyperModelOpenListener(ModelManager.HyperModelOpenListener hyperModelOpenListener) {
		this.mHyperModelOpenListener = hyperModelOpenListener;
	}


	//-------------------------------------------------------------------------------
	public void setBookmarkManager(BookmarkManager mBookmarkManager) {
		// The parameter has the field's name, so "this." is needed to assign the field instead of
		// the parameter.
		this.mBookmarkManager = mBookmarkManager;
	}
	// endregion
	
	// region(set4 functions)
	//-------------------------------------------------------------------------------
	public ModelBase getModelBase() {
		return modelBase;
	}
	
	//-------------------------------------------------------------------------------
	public void setModelBase(ModelBase modelBase) {
		// Replaces the stored model. Passing null clears it, and getModelBase then returns null.
		this.modelBase = modelBase;
	}


	
	// endregion
	
}
