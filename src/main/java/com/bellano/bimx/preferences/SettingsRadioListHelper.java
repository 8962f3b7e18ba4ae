/*
 * Makes a set of checkbox preferences act as one radio group. Each checkbox gets a change listener
 * that unchecks every other key in the shared list and then tells an optional handler which key
 * was selected.
 */
package com.bellano.bimx.preferences;

import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.ArrayList;

/**
 * Manages logic of setting radio button values for control groups.
 */
public class SettingsRadioListHelper {

    public static void setupRadioListButton(final PreferenceFragment preferenceFragment, CheckBoxPreference preference, final ArrayList<String> radioButtonKeys, final SettingsRadioItemSelectionChangedHandler selectionChangedHandler) {
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // we have to make sure only one button at a time is checked!
                String key = preference.getKey();
                // The changed key itself is skipped, and keys with no preference in the fragment
                // are ignored.
                for (int i = 0; i < radioButtonKeys.size(); i++) {
                    if (!key.equals(radioButtonKeys.get(i))) {
                        Preference p = preferenceFragment.findPreference(radioButtonKeys.get(i));
                        if (p != null) {
                            ((CheckBoxPreference) p).setChecked(false);
                        }
                    }
                }
                // The handler runs only when a box is being checked. Returning newValue rejects a
                // change to unchecked, so tapping the selected box cannot leave the group empty.
                if (((Boolean)newValue) && selectionChangedHandler != null) {
                    selectionChangedHandler.onRadioItemSelected(key);
                }
                // newValue is a boolean value!
                return (((Boolean)newValue));
            }
        });
    }
}
