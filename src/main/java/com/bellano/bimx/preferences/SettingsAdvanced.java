/*
 * Fragment that shows advanced_preferences backed by the named shared-preferences file. Its model
 * flags and model-dependent settings come from create's arguments or from the saved state. The
 * shading item appears only when a model and its settings are present, and its summary and choice
 * dialog use the model's supported modes. The perspective and ortho checkboxes act as a radio pair
 * through SettingsRadioListHelper, and ortho disables the view-cone item. An outside change
 * listener is registered only between onResume and onPause.
 */
package com.bellano.bimx.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bellano.bimx.R;
import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.utils.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Preference screen for the display and navigation settings. Every change lands in the
 * "bimx_preferences" file, where the listener given to setPreferenceChangeListener sees it.
 */
public class SettingsAdvanced extends PreferenceFragment {

    private static final String PREFS_NAME = "bimx_preferences";
    private static final String KEY_HYPERMODEL = "KEY_HYPERMODEL";
    private static final String KEY_FROMVIEWER = "KEY_FROMVIEWER";
    private static final String KEY_ISMODELLOADED = "KEY_ISMODELLOADED";
    private static final String KEY_MODELSETTINGS = "key_modelsettings";
    /**
     * These flags and the model settings come from the arguments on first creation and from the
     * saved state after recreation, so both must use the same keys.
     */
    private boolean isHyperModel;
    private boolean isViewer;
    private boolean isModelLoaded;
    private Settings.ModelDependentSettings mModelDependentSettings;

    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;

    /**
     * Without model settings (no model loaded) the shading item is left out, as its choices come
     * from the model.
     */
    public static SettingsAdvanced create(boolean isHyperModel, boolean isViewer, boolean isModelLoaded, Settings.ModelDependentSettings modelDependentSettings) {
        SettingsAdvanced settingsAdvanced = new SettingsAdvanced();
        Bundle args = new Bundle();
        args.putBoolean(KEY_HYPERMODEL, isHyperModel);
        args.putBoolean(KEY_FROMVIEWER, isViewer);
        args.putBoolean(KEY_ISMODELLOADED, isModelLoaded);
        // A null settings object is allowed and leads onCreate to remove the shading item.
        args.putSerializable(KEY_MODELSETTINGS, modelDependentSettings);
        settingsAdvanced.setArguments(args);
        return settingsAdvanced;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_HYPERMODEL, isHyperModel);
        outState.putBoolean(KEY_FROMVIEWER, isViewer);
        outState.putBoolean(KEY_ISMODELLOADED, isModelLoaded);
        outState.putSerializable(KEY_MODELSETTINGS, mModelDependentSettings);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView lv = (ListView) view.findViewById(android.R.id.list);
        if (lv != null) {
            // getDimension returns pixels as a float, and the cast truncates; for example, 16.5
            // becomes 16.
            int padding = (int)getResources().getDimension(R.dimen.preference_fragment_padding);
            lv.setPadding(padding, padding, padding, padding);
            // The parent's padding is zeroed so the inset comes from the list alone, not from both
            // views.
            ViewGroup pv = (ViewGroup) lv.getParent();
            pv.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource, so the items read and write the file that
        // SettingsHelper reads.
        getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
        addPreferencesFromResource(R.xml.advanced_preferences);

        Bundle argsBundle = null;
        // After recreation the saved state is used in place of the arguments.
        if (savedInstanceState != null) {
            argsBundle = savedInstanceState;
        } else {
            argsBundle = getArguments();
        }

        // With neither bundle, all flags stay false and the settings null, so the shading item is
        // removed.
        if (argsBundle != null) {
            isHyperModel = argsBundle.getBoolean(KEY_HYPERMODEL);
            isViewer = argsBundle.getBoolean(KEY_FROMVIEWER);
            isModelLoaded = argsBundle.getBoolean(KEY_ISMODELLOADED);
            mModelDependentSettings = (Settings.ModelDependentSettings) argsBundle.getSerializable(KEY_MODELSETTINGS);
        }

        // Shading
        final Preference shading = findPreference(SettingsHelper.KEY_SETTINGS_SHADING);
        // Needs both a loaded model and its settings; the summary is the stored mode's label, or
        // null when the model does not list that mode.
        if (isModelLoaded && mModelDependentSettings != null) {
            shading.setSummary(getShadingLabel(SettingsHelper.getShading(getActivity())));
            shading.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showShadingDialog(shading);
                    return true;
                }
            });
        } else {
            ((PreferenceGroup) findPreference("category_settings_display")).removePreference(shading);
        }

        // Projection: perspective and ortho act as radio buttons. Ortho locks the view cone.
        final Preference viewCone = findPreference(SettingsHelper.KEY_SETTINGS_CAMERA_VIEW_CONE);
        // Starts from the stored projection value; after that, the radio handler keeps the
        // view-cone item in step with the selection.
        viewCone.setEnabled(SettingsHelper.getProjection(getActivity()) != 1);

        // Both checkboxes get the same key list, so the helper treats them as one group.
        ArrayList<String> list = new ArrayList<String>();
        list.add(SettingsHelper.KEY_SETTINGS_PROJECTION_PERSPECTIVE);
        list.add(SettingsHelper.KEY_SETTINGS_PROJECTION_ORTHO);

        // One handler serves both buttons and receives the key of the selected item.
        SettingsRadioItemSelectionChangedHandler projectionHandler = new SettingsRadioItemSelectionChangedHandler() {
            @Override
            public void onRadioItemSelected(String key) {
                viewCone.setEnabled(!SettingsHelper.KEY_SETTINGS_PROJECTION_ORTHO.equals(key));
            }
        };
        SettingsRadioListHelper.setupRadioListButton(this, (CheckBoxPreference) findPreference(SettingsHelper.KEY_SETTINGS_PROJECTION_PERSPECTIVE), list, projectionHandler);
        SettingsRadioListHelper.setupRadioListButton(this, (CheckBoxPreference) findPreference(SettingsHelper.KEY_SETTINGS_PROJECTION_ORTHO), list, projectionHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPreferenceChangeListener != null) {
            // Registered only while resumed, so changes made while paused are not reported; the
            // listener must be set before onResume to be registered at all.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPreferenceChangeListener != null) {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        }
    }

    /**
     * The listener is registered while the screen is resumed; the shared preferences keep only a
     * weak reference, so this fragment holds it.
     */
    public void setPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferenceChangeListener = listener;
    }

    /**
     * Lists the shading modes the model supports (labels and values line up by position) and
     * stores the chosen value.
     */
    private void showShadingDialog(final Preference shading) {
        // The value at each position pairs with the label at the same position. The initial check
        // is the index of the stored mode, or -1 (nothing checked) when the model does not list
        // it.
        final List<Integer> values = mModelDependentSettings.getSupportedShadingModesValues();
        // Copied into a CharSequence list, the element type the adapter is built with.
        List<CharSequence> labels = new ArrayList<CharSequence>(mModelDependentSettings.getSupportedShadingModesLabel());
        ShadingAdapter adapter = new ShadingAdapter(getActivity(), R.layout.shading_listitem, labels, mModelDependentSettings);

        new AlertDialog.Builder(getActivity())
                .setTitle(shading.getTitle())
                .setSingleChoiceItems(adapter, values.indexOf(SettingsHelper.getShading(getActivity())), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the clicked row's position; for example, clicking the second
                        // row stores values.get(1).
                        SettingsHelper.setShading(getActivity(), values.get(which));
                        shading.setSummary(getShadingLabel(values.get(which)));
                        // Dismissed here because a single-choice click does not close the dialog
                        // by itself.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Looks the label up at the mode's position in the value list; returns null when the model
     * lists no such mode, and setSummary(null) shows no summary.
     */
    private String getShadingLabel(int shadingMode) {
        int index = mModelDependentSettings.getSupportedShadingModesValues().indexOf(shadingMode);
        return index >= 0 ? mModelDependentSettings.getSupportedShadingModesLabel().get(index) : null;
    }
}
