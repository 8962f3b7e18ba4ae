/*
 * Static native queries for element metadata, custom and legacy info by guid, and element lookup
 * and type by id, plus three int element-type constants.
 */
package com.bellano.bimx.hm.modelviewer;

import com.bellano.bimx.hm.elementinfo.BXElement;

public class ElemInfoHelper {
	static native public boolean HasMetadataIn(String guid, String key);
	static native public boolean HasCustomInfoIn(String guid, String key);
	static native public boolean HasLegacyInfoIn(String guid);
	static native public BXElement FindElement(String id);
	
	static native public int GetElementACType(String id);

	public final static int ACElementType_Invalid	= 0;
	public final static int ACElementType_Window	= 4;
	public final static int ACElementType_Door	= 5;
};
