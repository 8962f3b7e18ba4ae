/*
 * Native-backed issue record giving a date, name, issued flag, issue ID string and GUID; Java
 * holds only the model ID and GUID fields.
 */
package com.bellano.bimx.hm.hyperdocument;

import com.bellano.bxengine.utility.BXDateTime;
import com.bellano.bxengine.utility.BXGuid;

public class Issue {
	private int mModelID;
	private BXGuid mID;
	
	native public BXDateTime GetDate();
	native public String GetName();	
	native public boolean IsIssued();
	native public String GetIssueID();
	native public BXGuid GetID();
}
