/*
 * Selects the build type at compile time and exposes it as three mutually exclusive boolean flags.
 */
package com.bellano.bimx;

/**
 * This class provides the type of the current build.
 */
public final class Build {

	// DO NOT CHANGE THESE!!!!!!!!!
	private static final int BUILD_TYPE_RELEASE = 1;
	private static final int BUILD_TYPE_TEST = 2;
	private static final int BUILD_TYPE_DEBUG = 3;
	// ---------------------------------

	private static final int BUILD_TYPE = BUILD_TYPE_TEST;
	
	/**
	 * Exactly one of these flags is true; with the current setting only TEST_BUILD holds.
	 */
	public static final boolean DEBUG_BUILD = BUILD_TYPE == BUILD_TYPE_DEBUG;
	public static final boolean TEST_BUILD = BUILD_TYPE == BUILD_TYPE_TEST;
	public static final boolean RELEASE_BUILD = BUILD_TYPE == BUILD_TYPE_RELEASE;

	private Build() { }

}
