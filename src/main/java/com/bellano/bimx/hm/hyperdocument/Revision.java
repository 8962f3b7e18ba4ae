/*
 * Native-backed revision tied to a 2D publisher item ID, listing its issue GUIDs and its own ID
 * string.
 */
package com.bellano.bimx.hm.hyperdocument;

import com.bellano.bxengine.utility.BXGuid;

import java.util.List;

public class Revision {
	private int mModelID;
	private int mIndex;
	private BXGuid mPublisherItem2DID;
	
	native public List<BXGuid> GetIssueIDs();
	native public String GetID();
}
