/*
 * Abstract base for index tree nodes. It keeps an object GUID on the Java side and asks native
 * code for the caption, compound flag, counts of publisher items, subfolders, deleted and updated
 * entries, and the update status.
 */
package com.bellano.bimx.hm.hyperdocument.nodes;

import com.bellano.bimx.hm.modelbrowser.UpdateStatus;
import com.bellano.bxengine.utility.BXGuid;

public abstract class IndexNode {
    private int mModelID;
    private BXGuid mObjectID;

    public BXGuid GetObjectID() {
        return mObjectID;
    }
	
    native public boolean IsCompound();
    native public String GetCaption();
	
    native public int GetPublisherItemCount();
    native public int GetSubFolderCount();
    native public int GetAllSubFolderCount();
    
    native public int GetDeletedCount();
    native public int GetUpdateCount();
    
    native public UpdateStatus GetUpdateStatus();
}
