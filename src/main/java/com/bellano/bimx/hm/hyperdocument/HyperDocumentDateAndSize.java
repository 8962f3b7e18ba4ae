/*
 * Plain holder of a date string and a size, which default to null and 0.
 */
package com.bellano.bimx.hm.hyperdocument;

public class HyperDocumentDateAndSize {
	public String	date = null;
	public long		size = 0;
	
	public HyperDocumentDateAndSize() {}
}
