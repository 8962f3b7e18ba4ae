/*
 * A Java handle for one file update of a model; its native getters return the update's size, path
 * and publish date.
 */
package com.bellano.bimx.hm.modelmanager;

import com.bellano.bxengine.utility.BXDateTime;

public class HMFileUpdateInfo {
	
	// Access to this object is possible from HyperModel.GetFileUpdates()
	
	private int mModelID;
	private int mUpdateIndex;
	
	public native long GetSize();
	public native String GetPath();
	public native BXDateTime GetPublishDate();

}
