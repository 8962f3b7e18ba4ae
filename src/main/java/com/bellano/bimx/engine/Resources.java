/*
 * Two static native calls: resource bytes by path, and an int status.
 */
package com.bellano.bimx.engine;

public class Resources {
	
	public static native byte[] getResourceExtU(String path, String fileName, boolean bUseJar);
	public static native int isOutDated(String tbxPath);
	
}
