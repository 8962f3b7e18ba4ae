/*
 * Reads and writes app settings and one-time flags in one private SharedPreferences file,
 * "bimx_preferences", through static methods that each open that file anew and keep no state of
 * their own. Each getter supplies its own default when a key is absent. Each setter writes
 * synchronously with commit(). Several numeric settings are stored as strings and parsed on read,
 * and the camera view cone is stored offset by 40. Projection, print area and print scale are each
 * kept as a pair of boolean keys written together.
 */
package com.bellano.bimx.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.preferences.PrintArea;
import com.bellano.bimx.preferences.PrintScale;

import java.util.Calendar;

public class SettingsHelper {

	/**
	 * Despite the PARAM prefix, this is used as a boolean preference key by isResictedNavigation,
	 * like the KEY_ constants.
	 */
	public static final String PARAM_RESTRICTED_NAVIGATION = "restrictednavigation";

	/**
	 * Each key string is the name under which a value is stored, so changing one makes saved
	 * values unreachable and the getters fall back to their defaults.
	 */
	public static final String KEY_SETTINGS_BIMINFO = "settings_display_biminfo";
	
	/**
	 * Holds an integer as a string, parsed by isJoystickLeftHanded.
	 */
	public static final String KEY_SETTINGS_JOYSTICK = "settings_joystick";
	public static final String KEY_SETTINGS_ZONESHOW = "zones_show";
	public static final String KEY_SETTINGS_MARKERSHOW = "markers_show";
	public static final String KEY_SETTINGS_STEREO_3D = "settings_stereo_3d";
	public static final String KEY_SETTINGS_SMOOTH_CONTOURS = "settings_smooth_contours";
	/**
	 * This key string must keep its exact spelling to match values already stored under it.
	 */
	public static final String KEY_SETTINGS_REVERESE_DIRECTIONS = "settings_reverese_directions";
	/**
	 * Also an integer kept as a string; see getNavigationSpeed.
	 */
	public static final String KEY_SETTINGS_NAVIGATION_SPEED = "settings_navigation_speed";
	public static final String KEY_SETTINGS_FLYMODE = "settings_flymode";

	public static final String KEY_SETTINGS_UNITS_KEY = "settings_units_key";
	public static final String KEY_SETTINGS_CLIPMODE = "settings_clipmode";

	public static final String KEY_SETTINGS_SHADING = "settings_shading";

	/**
	 * Perspective and ortho together form one setting: setProjection writes both, and
	 * getProjection maps them to 0, 1 or -1.
	 */
	public static final String KEY_SETTINGS_PROJECTION_PERSPECTIVE = "settings_projection_perspective";
	public static final String KEY_SETTINGS_PROJECTION_ORTHO = "settings_projection_ortho";
	public static final String KEY_SETTINGS_SHOW_WEEKLY_TIPS = "settings_show_weekly_tips";

	public static final String KEY_SETTINGS_SHOWMAP = "settings_map";

	public static final String KEY_SETTINGS_CAMERA_HEIGHT = "settings_camera_height";
	public static final String KEY_SETTINGS_CAMERA_RADIUS = "settings_camera_radius";

	/**
	 * Holds the view cone minus 40, not the cone itself; see getCameraViewCone.
	 */
	public static final String KEY_SETTINGS_CAMERA_VIEW_CONE = "settings_camera_view_cone";

	public static final String KEY_FIRSTSTART_HM = "first_start_hm";
	public static final String KEY_FIRST_2D_ITEM_OPEN_IN_DEMO = "first_time_2dopen";
	public static final String KEY_LAST_APP_START_VERSION_CODE = "last_app_start_version_code";
	public static final String KEY_LAST_APP_START_WHATSNEW_VERSION = "last_app_start_whatsnew_version";

	/**
	 * Written as a complementary pair by setPrintArae; only the current-zoom flag is consulted on
	 * read.
	 */
	public static final String KEY_SETTINGS_PRINT_AREA_ENTIRE_DRAWING = "settings_print_area_entire_drawing";
	public static final String KEY_SETTINGS_PRINT_AREA_CURRENT_ZOOM = "settings_print_area_current_zoom";

	/**
	 * Written as a complementary pair by setPrintScale; only the fit-to-page flag is consulted on
	 * read.
	 */
	public static final String KEY_SETTINGS_PRINT_SCALE_ORIGINAL = "settings_print_scale_original";
	public static final String KEY_SETTINGS_PRINT_SCALE_FIT_TO_PAGE = "settings_print_scale_fit_to_page";

	public static final String KEY_IS_FIRST_APPLICATION_START_AFTER_INSTALL = "is_first_application_start_after_install";
	public static final String KEY_LEGACY_VERSION_INFO_LAST_SHOWN = "legacy_version_info_last_shown";
	public static final String KEY_LAST_WEEKLY_TIP_HASH = "last_weekly_tip_hash";

	public static final String KEY_ALREADY_ASKED_FOR_COARSE_LOCATION_PERMISSION = "already_asked_for_coarse_location_permission";
	public static final String KEY_ALREADY_ASKED_FOR_WRITE_EXTERNAL_STORAGE = "already_asked_for_write_external_storage_permission";

	public static final String KEY_FILESCAN_FINISHED = "filescan_finished9";


	/**
	 * The value is a string, and parseInt throws NumberFormatException if the stored text is not a
	 * decimal integer. With the default "0" an unset key gives false; only a stored "1" gives
	 * true.
	 */
	public static boolean isJoystickLeftHanded(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		String joystick = preferences.getString ( KEY_SETTINGS_JOYSTICK, "0" );

		return Integer.parseInt ( joystick ) == 1; // 1 is left
	}

	/**
	 * Defaults to true, so tips stay on until setWeeklyTipsEnabled stores false.
	 */
	public static boolean isWeeklyTipsEnabled(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		return preferences.getBoolean ( KEY_SETTINGS_SHOW_WEEKLY_TIPS, true );
	}

	/**
	 * The boolean that commit() returns is not checked.
	 */
	public static void setWeeklyTipsEnabled(Context context, boolean value){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		Editor edit = preferences.edit ();

		edit.putBoolean ( KEY_SETTINGS_SHOW_WEEKLY_TIPS, value );
		edit.commit ();
	}

	/**
	 * Markers and zones default to off when their key is absent.
	 */
	public static boolean isMarkerEnabled(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		return preferences.getBoolean ( KEY_SETTINGS_MARKERSHOW, false );
	}

	public static void setMarkerEnabled(Context context, boolean value){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		Editor edit = preferences.edit ();

		edit.putBoolean ( KEY_SETTINGS_MARKERSHOW, value );
		edit.commit ();
	}

	public static boolean isZoneEnabled(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		return preferences.getBoolean ( KEY_SETTINGS_ZONESHOW, false );
	}

	public static void setZoneEnabled(Context context, boolean value){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		Editor edit = preferences.edit ();

		edit.putBoolean ( KEY_SETTINGS_ZONESHOW, value );
		edit.commit ();
	}

	/**
	 * This class has no setter for the stereo, smooth-contour or reverse-direction keys, so it
	 * only reads them.
	 */
	public static boolean isStereo3DEnabled(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		return preferences.getBoolean( KEY_SETTINGS_STEREO_3D, false );
	}

	public static boolean isSmoothContoursEnabled(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		return preferences.getBoolean ( KEY_SETTINGS_SMOOTH_CONTOURS, false );
	}

	public static boolean isReverseDirectionEnabled(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		return preferences.getBoolean ( KEY_SETTINGS_REVERESE_DIRECTIONS, false );
	}

	/**
	 * Parsed from a string preference; an unset key gives 1, and a non-numeric stored string
	 * throws NumberFormatException.
	 */
	public static int getNavigationSpeed(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		String s = preferences.getString ( KEY_SETTINGS_NAVIGATION_SPEED, "1" );

		return Integer.parseInt ( s );
	}

	/**
	 * An unset key yields -1, which callers receive as is.
	 */
	public static int getInfoUnits(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		String s = preferences.getString( KEY_SETTINGS_UNITS_KEY, "-1" );

		return Integer.parseInt ( s );
	}

	public static boolean getClipMode(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );

		return preferences.getBoolean ( KEY_SETTINGS_CLIPMODE, false );
	}

	/**
	 * BIM info display defaults to true, unlike most flags here.
	 */
	public static boolean isBIMInfoEnabled(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );

		return preferences.getBoolean ( KEY_SETTINGS_BIMINFO, true );
	}

	public static boolean isFlyModeEnabled(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		return preferences.getBoolean ( KEY_SETTINGS_FLYMODE, false );
	}

	/**
	 * Reads the PARAM_RESTRICTED_NAVIGATION key; an absent key gives false.
	 */
	public static boolean isResictedNavigation(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		return preferences.getBoolean ( PARAM_RESTRICTED_NAVIGATION, false );
	}


	/**
	 * Shading is an integer stored as a string, with default 0.
	 */
	public static int getShading(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		String s = preferences.getString ( KEY_SETTINGS_SHADING, "0" );

		return Integer.parseInt ( s );
	}

	/**
	 * Stored with putString so that getShading's getString finds a string. A putInt here would
	 * make getString throw ClassCastException. Example: 2 is stored as "2" and read back as 2.
	 */
	public static void setShading(Context context, int newValue){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		Editor edit = preferences.edit ();
		edit.putString ( KEY_SETTINGS_SHADING, String.valueOf ( newValue ) );
		edit.commit ();
	}


	/**
	 * Perspective is tested first, so if both flags were true the result would be 0, and neither
	 * flag set gives -1. Example: perspective false and ortho true returns 1.
	 */
	public static int getProjection(Context context){
		int projection = -1;
		// Each branch reopens the file by name; getSharedPreferences returns the same cached
		// instance for a given name within a process.
		if ( context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE ).getBoolean ( KEY_SETTINGS_PROJECTION_PERSPECTIVE, false ) ) {
			projection = 0;
		} else if ( context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE ).getBoolean ( KEY_SETTINGS_PROJECTION_ORTHO, false ) ) {
			projection = 1;
		}

		return projection;
	}

	/**
	 * Both flags go out in one commit, so at most one is true. Any projectionType other than 0 or
	 * 1 clears both, and getProjection then returns -1.
	 */
	public static void setProjection(Context context, int projectionType){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		Editor edit = preferences.edit ();

		edit.putBoolean ( KEY_SETTINGS_PROJECTION_PERSPECTIVE, projectionType == 0 );
		edit.putBoolean ( KEY_SETTINGS_PROJECTION_ORTHO, projectionType == 1 );

		edit.commit ();
	}


	/**
	 * The stored value is cone minus 40, so 40 is added back on read. The default is
	 * Settings.getDefaultCameraViewCone() cast to int with 40 subtracted, so an unset key returns
	 * that int default. Example: a stored 20 returns 60.
	 */
	public static int getCameraViewCone(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		int cone = preferences.getInt ( KEY_SETTINGS_CAMERA_VIEW_CONE, (int)Settings.getDefaultCameraViewCone () - 40);

		return cone + 40;
	}

	/**
	 * Inverse of getCameraViewCone: a cone of 60 is stored as 20. Cones below 40 are stored as
	 * negative values and round-trip unchanged.
	 */
	public static void setCameraViewCone(Context context, int cone){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		Editor edit = preferences.edit ();
		edit.putInt ( KEY_SETTINGS_CAMERA_VIEW_CONE, cone - 40 );
		edit.commit ();
	}


	/**
	 * Height and radius are string preferences parsed on read. An unset height gives 2 and an
	 * unset radius gives -1, and either throws NumberFormatException on non-numeric text.
	 */
	public static int getCameraHeight(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		String s = preferences.getString ( KEY_SETTINGS_CAMERA_HEIGHT, "2" );

		return Integer.parseInt ( s );
	}

	public static int getCameraRadius(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		String s = preferences.getString ( KEY_SETTINGS_CAMERA_RADIUS, "-1" );

		return Integer.parseInt( s );
	}

	/**
	 * The map is off when the key is absent.
	 */
	public static boolean isMapEnabled(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		return preferences.getBoolean ( KEY_SETTINGS_SHOWMAP, false );
	}


	/**
	 * Defaults to true until setFirstStartHM stores false.
	 */
	public static boolean isFirstStartHM(Context context){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		return preferences.getBoolean ( KEY_FIRSTSTART_HM, true );
	}

	public static void setFirstStartHM(Context context, boolean value){
		SharedPreferences preferences = context.getSharedPreferences ( "bimx_preferences" , Context.MODE_PRIVATE );
		Editor edit = preferences.edit ();

		edit.putBoolean ( KEY_FIRSTSTART_HM, value );
		edit.commit ();
	}


	/**
	 * Both permission flags default to false, and only their matching setters change them.
	 */
	public static boolean hasAlreadyAskedForCoarseLocationPermission(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_ALREADY_ASKED_FOR_COARSE_LOCATION_PERMISSION, false);
	}

	public static void setAlreadyAskedForCoarseLocationPermission(Context context, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean(KEY_ALREADY_ASKED_FOR_COARSE_LOCATION_PERMISSION, value);
		edit.commit();
	}


	public static boolean hasAlreadyAskedForWriteExternalStoragePermission(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_ALREADY_ASKED_FOR_WRITE_EXTERNAL_STORAGE, false);
	}

	public static void setAlreadyAskedForWriteExternalStoragePermission(Context context, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean(KEY_ALREADY_ASKED_FOR_WRITE_EXTERNAL_STORAGE, value);
		edit.commit();
	}


	/**
	 * True when the key was never written. After clearFirstApplicationStartFlagAfterInstall stores
	 * false, this returns false.
	 */
	public static boolean isFirstApplicationStartAfterInstall(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		return preferences.getBoolean(KEY_IS_FIRST_APPLICATION_START_AFTER_INSTALL, true);
	}

    /**
     * Stores the calendar as epoch milliseconds, so its time zone is not kept. A null date throws
     * NullPointerException.
     */
    public static void setLegacyVersionInfoLastShownDate(Context context, Calendar date) {
        SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
        Editor edit = preferences.edit();
        edit.putLong(KEY_LEGACY_VERSION_INFO_LAST_SHOWN, date.getTimeInMillis());
        edit.commit();
    }

    /**
     * A fresh Calendar in the default zone is set from the stored millis. When nothing was stored,
     * the default 0 gives the epoch start, which is earlier than any real stored time.
     */
    public static Calendar legacyVersionInfoLastShownDate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);

        Calendar date =  Calendar.getInstance();
        long timeInMillis = preferences.getLong(KEY_LEGACY_VERSION_INFO_LAST_SHOWN, 0);
        date.setTimeInMillis(timeInMillis);

        return date;
    }

	public static void clearFirstApplicationStartFlagAfterInstall(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean(KEY_IS_FIRST_APPLICATION_START_AFTER_INSTALL, false);
		edit.commit();
	}


	/**
	 * The contains check skips the edit and commit when the key is absent. The key is removed
	 * outright rather than set to some value.
	 */
	public static void removeAppLastStartVersionCodeKey(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);

		if (preferences.contains(KEY_LAST_APP_START_VERSION_CODE)) {
			Editor edit = preferences.edit();
			edit.remove (KEY_LAST_APP_START_VERSION_CODE);
			edit.commit();
		}
	}


	/**
	 * Returns 0 when no version has been stored.
	 */
	public static int getAppLastStartWhatsNewVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		return preferences.getInt(KEY_LAST_APP_START_WHATSNEW_VERSION, 0);
	}

	public static void setAppLastStartWhatsNewVersion(Context context, int version) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putInt (KEY_LAST_APP_START_WHATSNEW_VERSION, version);
		edit.commit();
	}


	/**
	 * Returns null, not an empty string, when no hash has been stored.
	 */
	public static String getLastWeeklyTipHash (Context context) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);

		return preferences.getString(KEY_LAST_WEEKLY_TIP_HASH, null);
	}

	public static void setLastWeeklyTipHash(Context context, String hash) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putString(KEY_LAST_WEEKLY_TIP_HASH, hash);
		edit.commit();
	}


	/**
	 * False until setFileScanFinished stores true under this exact key string.
	 */
	public static boolean isFileScanFinished (Context context) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);

		return preferences.getBoolean( KEY_FILESCAN_FINISHED, false);
	}

	public static void setFileScanFinished(Context context, boolean value) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean( KEY_FILESCAN_FINISHED, value);
		edit.commit();
	}


	/**
	 * Only the current-zoom flag is read; an absent or false flag gives EntireDrawing.
	 */
	public static PrintArea getPrintArea(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		if (preferences.getBoolean(KEY_SETTINGS_PRINT_AREA_CURRENT_ZOOM, false)) {
			return PrintArea.CurrentZoom;
		}
		else
		{
			return PrintArea.EntireDrawing;
		}
	}

	/**
	 * Writes both flags as complements in one commit. Any value other than CurrentZoom, null
	 * included, selects the entire drawing.
	 */
	public static void setPrintArae(Context context, PrintArea value) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean(KEY_SETTINGS_PRINT_AREA_ENTIRE_DRAWING, value != PrintArea.CurrentZoom);
		edit.putBoolean(KEY_SETTINGS_PRINT_AREA_CURRENT_ZOOM, value == PrintArea.CurrentZoom);
		edit.commit();
	}


	/**
	 * Only the fit-to-page flag is read; an absent or false flag gives Original.
	 */
	public static PrintScale getPrintScale(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		if (preferences.getBoolean(KEY_SETTINGS_PRINT_SCALE_FIT_TO_PAGE, false)) {
			return PrintScale.FitToPage;
		}
		else
		{
			return PrintScale.Original;
		}
	}

	/**
	 * Writes both flags as complements in one commit. Any value other than FitToPage, null
	 * included, selects the original scale.
	 */
	public static void setPrintScale(Context context, PrintScale value) {
		SharedPreferences preferences = context.getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE);
		Editor edit = preferences.edit();
		edit.putBoolean(KEY_SETTINGS_PRINT_SCALE_ORIGINAL, value != PrintScale.FitToPage);
		edit.putBoolean(KEY_SETTINGS_PRINT_SCALE_FIT_TO_PAGE, value == PrintScale.FitToPage);
		edit.commit();
	}
}
