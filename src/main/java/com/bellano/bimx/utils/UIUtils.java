package com.bellano.bimx.utils;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.Preference;

/**
 * UI related static utility functions.
 */
public class UIUtils {
	
	/**
	 * Get whether the current platform is Honeycomb or better.
	 * 
	 * @return True if it is Honeycomb or better, false if not.
	 */
	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}


	/**
	 * True on Android 7.0 (API 24) or newer.
	 */
	public static boolean isN() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * Determines if the device is a tablet (i.e. it has a large screen).
	 * 
	 * @param context The calling context.
	 * @return True if this device is a tablet.
	 */
	public static boolean isTablet(Context context) {
		// 600dp smallest width is the usual threshold for a tablet layout.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
	
	/**
	 * Get the settings dialog's action name for the specified context.
	 * Different actions are needed for phones and tablets.
	 * 
	 * @param context The calling context.
	 * @return The action name.
	 */
	public static String getSettingsAction(Context context) {
		if (isHoneycomb() && isTablet(context))
			return "com.bellano.bimx.settings.tablet";
		else
			return "com.bellano.bimx.settings.phone";
	}


	/**
	 * Shows the current entry as the summary and updates it whenever the value changes.
	 */
	public static void setupListPreferenceSummary(ListPreference pref) {
		pref.setSummary(pref.getEntry());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p, Object newValue) {
				ListPreference selected = (ListPreference) p;
				int index = 0;

				// If newValue matches no entry value, index ends at the array length and the
				// lookup below throws ArrayIndexOutOfBoundsException.
				for (CharSequence entryValue : selected.getEntryValues()) {
					if (entryValue.equals(newValue)) {
						break;
					}
					index++;
				}

				p.setSummary(selected.getEntries()[index]);
				// Returning true lets the new value be saved.
				return true;
			}
		});
	}
}
