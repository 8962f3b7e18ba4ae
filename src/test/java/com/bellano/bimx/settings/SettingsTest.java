/*
 * Robolectric tests that open the model browser's settings from its action bar and tap preferences
 * as a user would. They check which items are listed, how the advanced screen stores the
 * projection choice, that back returns to the same settings fragment, and that the hidden
 * support-log item appears only after three taps on the version. shownSettings and click idle the
 * main looper before they read fragments, so any fragment transaction the last tap queued has been
 * committed.
 */
package com.bellano.bimx.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.bellano.bimx.R;
import com.bellano.bimx.TestStarts;
import com.bellano.bimx.iab.InAppBillingActivity;
import com.bellano.bimx.preferences.SettingsAdvanced;
import com.bellano.bimx.preferences.SettingsFragment;
import com.bellano.bimx.utils.Network;
import com.bellano.bimx.utils.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings from the model list, the advanced settings, the store item and the support log switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void advancedSettingAndStoreFromModelListSettings() {
		Activity browser = TestStarts.modelList(null).get();
		browser.findViewById(R.id.modelbrowser_actionbar_settings).performClick();
		SettingsFragment settings = (SettingsFragment) shownSettings(browser);
		// The print item is not offered in the settings opened from the model list.
		assertNull(settings.findPreference("custom_setting_print"));

		click(settings, "custom_setting_advanced");
		SettingsAdvanced advanced = (SettingsAdvanced) shownSettings(browser);
		// Ticking ortho stores projection 1, unchecks perspective and disables the view-cone
		// setting, so the two projections act as exclusive choices.
		click(advanced, SettingsHelper.KEY_SETTINGS_PROJECTION_ORTHO);
		assertEquals(1, SettingsHelper.getProjection(browser));
		assertFalse(((CheckBoxPreference) advanced.findPreference(SettingsHelper.KEY_SETTINGS_PROJECTION_PERSPECTIVE)).isChecked());
		assertFalse(advanced.findPreference(SettingsHelper.KEY_SETTINGS_CAMERA_VIEW_CONE).isEnabled());

		browser.onBackPressed();
		// Fragment equality is identity, so this proves back popped the advanced screen and shows
		// the very same settings instance again.
		assertEquals(settings, shownSettings(browser));
		click(settings, "custom_setting_store");
		Intent store = shadowOf(browser).getNextStartedActivity();
		assertEquals(InAppBillingActivity.class.getName(), store.getComponent().getClassName());
	}

	@Test
	public void threeTapsOnVersionOfferTheSupportLog() {
		Activity browser = TestStarts.modelList(null).get();
		browser.findViewById(R.id.modelbrowser_actionbar_settings).performClick();
		PreferenceFragment settings = shownSettings(browser);
		assertNull(settings.findPreference("custom_setting_supportlog"));

		// The support-log item is absent until the version has been tapped three times.
		for (int tap = 0; tap < 3; tap++) {
			click(settings, "custom_setting_bimxversion");
		}
		// Each tap on the support-log item toggles verbose logging: on, then off.
		click(settings, "custom_setting_supportlog");
		assertTrue(Network.isVerboseLoggingStarted());
		click(settings, "custom_setting_supportlog");
		assertFalse(Network.isVerboseLoggingStarted());
	}

	private static PreferenceFragment shownSettings(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_root);
	}

	/** Taps the item in the settings list. */
	private static void click(PreferenceFragment fragment, String key) {
		// Idling first lets the list's adapter reflect the latest preference changes before the
		// item is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Preference preference = fragment.findPreference(key);
		ListView list = fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Items are matched by identity with the Preference object. A key with no preference,
			// or a preference that is not listed, ends in fail.
			if (list.getItemAtPosition(i) == preference) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				// Idles so that work posted by the preference's click handler, such as a fragment
				// change, has run before the test goes on.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(key + " is not listed");
	}
}
