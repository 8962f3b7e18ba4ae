/*
 * Shared constants for the view cone, gallery and file list preview timings, and data field names.
 */
package com.bellano.bimx;

public class Config {

	public static final int MIN_VIEW_CONE = 40;

	public static final long GALLERY_FIRST_IMAGE_DELAY = 100;
	public static final long GALLERY_IMAGE_DELAY = 100;

	public static final long FILELIST_PREVIEW_ANIMATION_DURATION = 800;
	public static final long FILELIST_PREVIEW_CACHE_WAIT_TIME = 20;
	public static final long FILELIST_PREVIEW_WAIT_TIME = 20;

	/**
	 * Matched as literal strings, so spelling and spacing must stay as written.
	 */
	public static final String DATA_FIELD__ZONE_NUMBER   = "Zone Number";
	public static final String DATA_FIELD__ZONE_NAME     = "Zone Name";
	public static final String DATA_FIELD__ID            = "id";

}
