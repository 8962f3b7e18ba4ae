/*
 * Adds the HyperModel-specific data on top of ModelBase's shared getters: URLs, file and cloud
 * updates, preview, teamwork details, architect credit and project info. Every method is native,
 * and the class declares no Java fields of its own, so each call is answered by native code.
 */
package com.bellano.bimx.hm.modelmanager;

import com.bellano.bimx.hm.modelbrowser.ProjectInfoItem;

import java.util.ArrayList;

/*****************************************************************************
 * Provides properties and methods related to a HyperModel.
 *****************************************************************************/
public class HyperModel extends ModelBase {
	
	// Access to this object is possible from ModelManager.GetHyperModels()

	// region(public function)
	//-------------------------------------------------------------------------------
	public native String GetURL();
	public native boolean SetAlternatePortalServerURL(String alternatePortalServerURL);
	public native boolean HasUpdate();
	/**
	 * Each element is an HMFileUpdateInfo. ModelManager's DeleteFirstHyperModelFileUpdate and
	 * DeleteHyperModelFileUpdates remove these entries.
	 */
	public native ArrayList<HMFileUpdateInfo> GetFileUpdates();
	public native HMCloudUpdateInfo GetCloudUpdate();
	public native int GetCloudFolderID();
	public native String GetPreviewPath();
	public native boolean HasInfo();
	public native boolean IsDemoModel();
	public native boolean IsTeamwork();
	public native String GetTeamworkPublisherFullName();
	public native String GetTeamworkProjectID();
	public native String GetTeamworkFriendlyName();
	public native String GetArchitectCreditURL();
	public native String GetArchitectCreditPicturePath();
	public native String GetAlternateURL();
	public native ArrayList<ProjectInfoItem> GetProjectInfos();
	// endregion
	
}
