/*
 * A Java handle for a HyperModel's cloud update; its native getters report the size, the publish
 * date and whether an update exists.
 */
package com.bellano.bimx.hm.modelmanager;

import com.bellano.bxengine.utility.BXDateTime;

public class HMCloudUpdateInfo {
	
	// Access to this object is possible from HyperModel.GetCloudUpdate()
	
	private int mModelID;
	
	public native long GetSize();
	public native BXDateTime GetPublishDate();
	public native boolean HasCloudUpdate();

}
