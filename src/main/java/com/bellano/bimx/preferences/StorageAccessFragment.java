/*
 * Shows the storage access options, with one item that opens a transfer site and one that opens a
 * file picker through the listener. It uses its own preferences file and clears the title of the
 * first top-level item. No state is saved, so the listener has to be set again after the fragment
 * is recreated.
 */
package com.bellano.bimx.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bellano.bimx.R;

public class StorageAccessFragment extends PreferenceFragment {
    /**
     * A preferences file separate from the print settings' bimx_preferences, so the two screens
     * keep different stored values.
     */
    public static final String PREFS_NAME = "bimx_preferences_storage_access";
    private Preference transferSite;
    private Preference addFile;
    private SettingsListener mListener;

    /**
     * Moves the spacing from the list's parent onto the list itself, giving equal padding on all
     * sides.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        if (lv != null) {
            int padding = (int)getResources().getDimension(R.dimen.preference_fragment_padding);
            lv.setPadding(padding, padding, padding, padding);
            ViewGroup pv = (ViewGroup) lv.getParent();
            pv.setPadding(0, 0, 0, 0);
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
        addPreferencesFromResource(R.xml.storageaccess_preferences);

        // Both click handlers call mListener directly, so setSettingsListener has to be called
        // before the user can tap either item.
        transferSite = getPreferenceScreen().findPreference("custom_storage_access_transfer_site");
        transferSite.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mListener.openTransferSite();
                return true;
            }
        });

        addFile = getPreferenceScreen().findPreference("custom_storage_access_add_file");
        addFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                mListener.openStorageAccessPicker();
                return true;
            }
        });

        // Relies on the item at index 0 of the storageaccess_preferences XML being the one whose
        // title is cleared.
        Preference syncTitle = getPreferenceScreen().getPreference(0);
        syncTitle.setTitle("");

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setSettingsListener(SettingsListener listener) {
        this.mListener = listener;

    }

    public SettingsListener getListener() {
        return mListener;
    }

}
