/*
 * Content kinds: undefined, a view, or a layout.
 */
package com.bellano.bimx.hm.hyperdocument;

public enum ContentType {
	ContentType_Undefined,
	
	ContentType_View,
	ContentType_Layout;
}
