/*
 * Base for publisher items, identified by an object GUID.
 */
package com.bellano.bimx.hm.hyperdocument;

import com.bellano.bxengine.utility.BXGuid;

public class ArchiCADObject {
	private int mModelID;
	private BXGuid mObjectID;

	public BXGuid GetObjectID() {
		return mObjectID;
	}
	
	@Override
	public boolean equals(Object other) {
		
		// Equality compares only the GUID and ignores the model ID; instanceof also accepts
		// subclasses.
		if (other instanceof ArchiCADObject) {
			ArchiCADObject otherAcObj = (ArchiCADObject) other;
			return GetObjectID().equals(otherAcObj.GetObjectID());
		}
		
		return false;
	}
}
