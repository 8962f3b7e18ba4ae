/*
 * A model type whose info flag, project info list and preview path all come from native methods;
 * ModelDetailView builds its list from that info list.
 */
package com.bellano.bimx.hm.modelmanager;

import com.bellano.bimx.hm.modelbrowser.ProjectInfoItem;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;

public class BIMx3DModel extends ModelBase
{
	private BXGuid mPublisherItem3DID;
	
	public native boolean HasInfo();
	public native ArrayList<ProjectInfoItem> GetProjectInfos();
	public native String GetPreviewPath();
}
