/*
 * Builds the print options screen: a group choosing the print area, a group choosing the scale,
 * and a print button that passes both choices to a listener. The five launch values come from the
 * arguments written by create, or from the saved state after recreation, and onSaveInstanceState
 * writes them back under the same keys. Items are fetched by position, so the category and item
 * order in the print_preferences XML must match the indexes used here. Each checkbox pair is made
 * to behave as a radio group by SettingsRadioListHelper.
 */
package com.bellano.bimx.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bellano.bimx.R;
import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bimx.utils.XLog;

import java.util.ArrayList;

public class SettingsPrint extends PreferenceFragment {

    public static final String LOG_TAG = "SettingsPrint";

    private static final String PREFS_NAME = "bimx_preferences";
    /**
     * The same four keys, plus KEY_MODELSETTINGS, are used for the arguments, the saved state and
     * the read in onCreate, so any bundle reaches the fields the same way.
     */
    private static final String KEY_HYPERMODEL = "KEY_HYPERMODEL";
    private static final String KEY_FROMVIEWER = "KEY_FROMVIEWER";
    private static final String KEY_FROMVIEWER3D = "KEY_FROMVIEWER3D";
    private static final String KEY_ISMODELLOADED = "KEY_ISMODELLOADED";
    private boolean isHyperModel;
    private boolean isViewer;
    private boolean isViewer3D;
    private boolean isModelLoaded;
    private static final String KEY_MODELSETTINGS = "key_modelsettings";
    private Settings.ModelDependentSettings mModelDependentSettings;

    // Listener to customized options
    private SettingsListener mListener;

    // Controlled Print buttons
    private CheckBoxPreference printAreaEntireDrawing;
    private CheckBoxPreference printAreaCurrentZoom;
    private CheckBoxPreference scaleOriginal;
    private CheckBoxPreference scaleFitToPage;

    private Preference printButton;

    /**
     * Arguments are set on the new instance instead of being passed to a constructor, so the
     * values live in a Bundle and are still there when the framework recreates the fragment; the
     * model settings must be Serializable to fit in it.
     */
    public static SettingsPrint create(boolean isHyperModel, boolean isViewer, boolean isViewer3D, boolean isModelLoaded, Settings.ModelDependentSettings modelDependentSettings) {
        SettingsPrint settingsPrint = new SettingsPrint();
        Bundle args = new Bundle();
        args.putBoolean(KEY_HYPERMODEL, isHyperModel);
        args.putBoolean(KEY_FROMVIEWER, isViewer);
        args.putBoolean(KEY_FROMVIEWER3D, isViewer3D);
        args.putBoolean(KEY_ISMODELLOADED, isModelLoaded);
        args.putSerializable(KEY_MODELSETTINGS, modelDependentSettings);
        settingsPrint.setArguments(args);
        return settingsPrint;
    }

    /**
     * Writes the current field values, so a recreated fragment reads them from savedInstanceState
     * instead of the original arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_HYPERMODEL, isHyperModel);
        outState.putBoolean(KEY_FROMVIEWER, isViewer);
        outState.putBoolean(KEY_FROMVIEWER3D, isViewer3D);
        outState.putBoolean(KEY_ISMODELLOADED, isModelLoaded);
        outState.putSerializable(KEY_MODELSETTINGS, mModelDependentSettings);
    }

    /**
     * Moves the spacing from the list's parent onto the list itself, giving the same padding on
     * all four sides; when no android.R.id.list view exists, nothing changes.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource so the checkbox values are read from and
        // written to this named preferences file.
        getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
        addPreferencesFromResource(R.xml.print_preferences);

        // A saved state takes priority over the arguments; if both are null, every flag stays
        // false and the model settings stay null.
        Bundle argsBundle = null;
        if (savedInstanceState != null) {
            argsBundle = savedInstanceState;
        } else {
            argsBundle = getArguments();
        }

        if (argsBundle != null) {
            isHyperModel = argsBundle.getBoolean(KEY_HYPERMODEL);
            isViewer = argsBundle.getBoolean(KEY_FROMVIEWER);
            isViewer3D = argsBundle.getBoolean(KEY_FROMVIEWER3D);
            isModelLoaded = argsBundle.getBoolean(KEY_ISMODELLOADED);
            mModelDependentSettings = (Settings.ModelDependentSettings) argsBundle.getSerializable(KEY_MODELSETTINGS);
        }


        ArrayList<String> list;

        // Print Area
        list = new ArrayList<String>();
        list.add("settings_print_area_entire_drawing");
        list.add("settings_print_area_current_zoom");

        // Category 0 must hold the two area checkboxes in this order, or the casts or the chosen
        // items will be wrong.
        PreferenceCategory pa = (PreferenceCategory)getPreferenceScreen().getPreference(0);
        printAreaEntireDrawing = (CheckBoxPreference)pa.getPreference(0);
        printAreaCurrentZoom   = (CheckBoxPreference)pa.getPreference(1);

        // In the 3D viewer both area choices are locked and current zoom is forced on; otherwise
        // entire drawing is selected. Because setChecked stores the value, any earlier choice is
        // replaced each time the fragment is created.
        if (isViewer3D) {
            printAreaEntireDrawing.setEnabled(false);
            printAreaEntireDrawing.setSelectable(false);
            printAreaEntireDrawing.setChecked(false);
            printAreaCurrentZoom.setEnabled(false);
            printAreaCurrentZoom.setSelectable(false);
            printAreaCurrentZoom.setChecked(true);
        } else {
            printAreaEntireDrawing.setSelectable(true);
            printAreaEntireDrawing.setChecked(true);
            printAreaCurrentZoom.setSelectable(true);
            printAreaCurrentZoom.setChecked(false);
        }

        // Both buttons get the same key list, so checking either one unchecks the other.
        SettingsRadioListHelper.setupRadioListButton(this, printAreaEntireDrawing, list, null);
        SettingsRadioListHelper.setupRadioListButton(this, printAreaCurrentZoom, list, null);

        // Scale
        list = new ArrayList<String>();
        list.add("settings_print_scale_original");
        list.add("settings_print_scale_fit_to_page");

        PreferenceCategory pc = (PreferenceCategory)getPreferenceScreen().getPreference(1);
        scaleOriginal   = (CheckBoxPreference)pc.getPreference(0);
        scaleFitToPage  = (CheckBoxPreference)pc.getPreference(1);

        if (isViewer3D) {
            scaleOriginal.setEnabled(false);
            scaleOriginal.setSelectable(false);
            scaleFitToPage.setEnabled(false);
            scaleFitToPage.setSelectable(false);
        }
        // Fit to page is selected on every creation, in the 3D viewer as well, where the scale
        // items are also locked.
        scaleOriginal.setChecked(false);
        scaleFitToPage.setChecked(true);

        SettingsRadioListHelper.setupRadioListButton(this, scaleOriginal, list, null);
        SettingsRadioListHelper.setupRadioListButton(this, scaleFitToPage, list, null);

        // Print Button
        printButton = getPreferenceScreen().findPreference("custom_setting_print");
        // Reads the stored area and scale through SettingsHelper when clicked, so it sees whatever
        // the radio groups last saved; with no listener set, the click is only logged. Returning
        // true marks the click as handled.
        printButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PrintArea printArea = SettingsHelper.getPrintArea(getActivity());
                PrintScale printScale = SettingsHelper.getPrintScale(getActivity());
                XLog.d(LOG_TAG, "Document printing initiated (printArea: " + printArea + ", printScale: " + printScale);
                if (mListener != null) {
                    mListener.printCurrentDocument(printArea, printScale);
                }
                return true;
            }
        });
    }

    public SettingsListener getListener() {
        return mListener;
    }

    /**
     * Can be set after creation, since the listener is only read when the print button is clicked.
     */
    public void setSettingsListener(SettingsListener listener) {
        this.mListener = listener;
    }

}
