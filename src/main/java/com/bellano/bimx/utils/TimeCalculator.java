/*
 * Native timer calls keyed by a name string: start, stop, and a long duration query.
 */
package com.bellano.bimx.utils;

public class TimeCalculator {
	
	public static native void start(String name);
	
	public static native void stop(String name);
	
	public static native long duration(String name);
}
