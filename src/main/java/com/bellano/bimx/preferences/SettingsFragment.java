/*
 * Builds the app's settings screen from the hm_preferences XML, stored in the shared preferences
 * file named by PREFS_NAME, then removes or configures entries according to context flags.
 * onCreate reads those flags from the saved state if present, else from the fragment arguments,
 * and onSaveInstanceState writes the same keys back, so the flags survive recreation. Tapped
 * entries forward to the SettingsListener given through setSettingsListener; with no listener a
 * tap does nothing. In teamwork mode a receiver for leave-project results is registered on the
 * viewer activity in onResume and unregistered in onPause. A hidden support-log checkbox appears
 * once the listener's counter, driven by taps on the version entry, allows it.
 */
package com.bellano.bimx.preferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.extensions.ExtExtensionManagerActivity;
import com.bellano.bimx.extensions.ExtMenuItem;
import com.bellano.bimx.extensions.ExtensionManager;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bimx.utils.Network;
import com.bellano.bimx.utils.UIUtils;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment {
	
	/**
	 * Bundle keys shared by create(), onSaveInstanceState and onCreate; a key renamed in one place
	 * must be renamed in all three or the flag silently reads as false.
	 */
	public final static String KEY_HYPERMODEL = "KEY_HYPERMODEL";
	public final static String KEY_FROMVIEWER = "KEY_FROMVIEWER";
	public final static String KEY_FROMVIEWER3D = "KEY_FROMVIEWER3D";
	public final static String KEY_ISMODELLOADED = "KEY_ISMODELLOADED";
	public final static String KEY_MODELSETTINGS = "key_modelsettings";
	public final static String KEY_ISTEAMWORK = "KEY_ISTEAMWORK";
	public final static String KEY_HASUPDATE = "KEY_HASUPDATE";
	public final static String KEY_HASUNREADMESSAGE = "KEY_HASUNREADMESSAGE";
	public final static String KEY_SHOULDSHOWEXTENSIONMENUITEMS = "KEY_SHOULDSHOWEXTENSIONMENUITEMS";
	public final static String KEY_ISMEASUREMODE = "KEY_ISMEASUREMODE";
	public final static String KEY_GS_PUBLISHER_ENGINE = "key_gs_publisher_engine";
	
	/**
	 * Extension menu slots are found by this prefix plus an index from 0 to
	 * MaxNumberOfExtensionMenuItems - 1, e.g. "custom_setting_custom_3"; the click handler strips
	 * the prefix to get the index back.
	 */
	private static final String ExtMenuItemPreferenceKeyPrefix = "custom_setting_custom_";
	private static final int MaxNumberOfExtensionMenuItems = 10;

	
	/**
	 * The context flags, filled once in onCreate before any entry is pruned, and written out again
	 * by onSaveInstanceState.
	 */
	private boolean mIsHyperModel;
	private boolean mIsViewer;
	private boolean mIsViewer3D;
	private boolean mIsModelLoaded;
	private Settings.ModelDependentSettings mModelDependentSettings;
	private boolean mIsTeamWork;
	private boolean mHasUpdate;
	private boolean mHasUnreadMessage;
	private boolean mShouldShowExtensionMenuItems;
	private boolean mIsMeasureMode;
	
	/**
	 * Held as a field because once removed from its category it can no longer be found through
	 * findPreference, yet the version-click handler must be able to add it back.
	 */
	private CheckBoxPreference bimxSupportLog;
	
	/**
	 * May be null; every click handler checks it before calling.
	 */
	private SettingsListener mListener;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The list gets the dimen padding on all four sides and its parent's padding is zeroed, so
		// spacing comes only from the list; the null check covers views without android.R.id.list.
		ListView lv = (ListView) view.findViewById(android.R.id.list);
		if (lv != null) {
			int p = (int) getResources().getDimension(R.dimen.preference_fragment_padding);
			lv.setPadding(p, p, p, p);
			((ViewGroup)lv.getParent()).setPadding(0, 0, 0, 0);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The receiver is registered on the static viewer activity, not on this fragment's
		// context, and only while that activity is alive and mIsTeamWork is set; onPause tests the
		// same conditions before unregistering.
		if (ViewerActivity.mViewerActivity != null && !ViewerActivity.mViewerActivity.isFinishing()) {
			if(mIsTeamWork) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("ACTION_LOGINCONTROLLER_LEAVE_SUCCESS");
				intentFilter.addAction("ACTION_LOGINCONTROLLER_LEAVE_ERROR");
				ViewerActivity.mViewerActivity.registerReceiver(mLeaveReceiver, intentFilter);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (ViewerActivity.mViewerActivity != null && !ViewerActivity.mViewerActivity.isFinishing()) {
			if(mIsTeamWork) {
				// The catch covers a pause with no matching registration, e.g. when the activity
				// was already finishing at resume time.
				try {
					ViewerActivity.mViewerActivity.unregisterReceiver(mLeaveReceiver);
				} catch (IllegalArgumentException e) {
					// Receiver was not registered.
				}
			}
		}
	}

	/**
	 * A success broadcast shows a toast; an error broadcast looks up the model by its "modelId"
	 * extra (0 when absent) and shows the leave-project LoginAlert for that model.
	 */
	private BroadcastReceiver mLeaveReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(final Context context, final Intent intent) {
	    	if (ViewerActivity.mViewerActivity != null && !ViewerActivity.mViewerActivity.isFinishing()) {
				if(intent.getAction().equals("ACTION_LOGINCONTROLLER_LEAVE_SUCCESS")) {
					Toast.makeText(ViewerActivity.mViewerActivity, R.string.model_detail_leave_project_toast, Toast.LENGTH_SHORT).show();
				} else if(intent.getAction().equals("ACTION_LOGINCONTROLLER_LEAVE_ERROR")) {
					int modelID = intent.getIntExtra("modelId", 0);
					String modelName = ModelManager.Get().FindModel(modelID).GetName();
					LoginAlert.createWithModelIDAndName(
							LoginAlert.Type.LeaveProject, modelID, modelName)
							.show(getFragmentManager(), "dialog");
				}	    		
	    	}
	    }
	};
	
	/**
	 * Every flag false and no model settings, so onCreate removes the update, share, VR, measure,
	 * print, message and extension menu entries.
	 */
	public static SettingsFragment create() {
		SettingsFragment settingsFragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY_HYPERMODEL, false);
		args.putBoolean(KEY_FROMVIEWER, false);
		args.putBoolean(KEY_FROMVIEWER3D, false);
		args.putBoolean(KEY_ISMODELLOADED, false);
		args.putSerializable(KEY_MODELSETTINGS, null);
		args.putBoolean(KEY_ISTEAMWORK, false);
		args.putBoolean(KEY_HASUPDATE, false);
		args.putBoolean(KEY_HASUNREADMESSAGE, false);
		args.putBoolean(KEY_SHOULDSHOWEXTENSIONMENUITEMS, false);
		args.putBoolean(KEY_ISMEASUREMODE, false);
		settingsFragment.setArguments(args);
		
		return settingsFragment;
	}
	
	/**
	 * The caller's bundle is used as is; any boolean key it lacks reads as false in onCreate.
	 */
	public static SettingsFragment create(Bundle args) {
		SettingsFragment settingsFragment = new SettingsFragment();
		settingsFragment.setArguments(args);
		
		return settingsFragment;
	}
	
	// Save the settings fragment's state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored under the argument keys so onCreate can read either bundle with the same code.
		outState.putBoolean(KEY_HYPERMODEL, mIsHyperModel);
		outState.putBoolean(KEY_FROMVIEWER, mIsViewer);
		outState.putBoolean(KEY_FROMVIEWER3D, mIsViewer3D);
		outState.putBoolean(KEY_ISMODELLOADED, mIsModelLoaded);
	    outState.putSerializable(KEY_MODELSETTINGS, mModelDependentSettings);
	    outState.putBoolean(KEY_ISTEAMWORK, mIsTeamWork);
	    outState.putBoolean(KEY_HASUPDATE, mHasUpdate);
	    outState.putBoolean(KEY_HASUNREADMESSAGE, mHasUnreadMessage);
	    outState.putBoolean(KEY_SHOULDSHOWEXTENSIONMENUITEMS, mShouldShowExtensionMenuItems);
	    outState.putBoolean(KEY_ISMEASUREMODE, mIsMeasureMode);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before inflation so the inflated preferences read and write this file rather than
		// the default one.
		getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
		addPreferencesFromResource(R.xml.hm_preferences);
		
		/* Restore from the saved state, or fall back to the fragment arguments. */
		Bundle argsToUse = savedInstanceState;
		// Saved state wins over the arguments; when both are null every flag stays false and
		// mModelDependentSettings stays null.
		if(argsToUse==null) argsToUse = getArguments();
		
		if (argsToUse != null) {
			mIsHyperModel = argsToUse.getBoolean(KEY_HYPERMODEL);
			mIsViewer = argsToUse.getBoolean(KEY_FROMVIEWER);
			mIsViewer3D = argsToUse.getBoolean(KEY_FROMVIEWER3D);
			mIsModelLoaded = argsToUse.getBoolean(KEY_ISMODELLOADED);
		    mModelDependentSettings =  (Settings.ModelDependentSettings) argsToUse.getSerializable(KEY_MODELSETTINGS);
		    mIsTeamWork = argsToUse.getBoolean(KEY_ISTEAMWORK);	
		    mHasUpdate = argsToUse.getBoolean(KEY_HASUPDATE);
		    mHasUnreadMessage = argsToUse.getBoolean(KEY_HASUNREADMESSAGE);
		    mShouldShowExtensionMenuItems = argsToUse.getBoolean(KEY_SHOULDSHOWEXTENSIONMENUITEMS);
		    mIsMeasureMode = argsToUse.getBoolean(KEY_ISMEASUREMODE);
		}

		// Each lookup result is used without a null check, so every key looked up this way must
		// exist in hm_preferences or onCreate throws.
		Preference preferenceUpdate = getPreferenceScreen().findPreference("custom_setting_update");
		preferenceUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
		    public boolean onPreferenceClick(Preference preference) {
				if (mListener != null) {
					mListener.openUpdate();
				}
		        return true;
		    }
		});
		
		// Cast to BIMxPreference because its icon text is switched later for the unread-message
		// badge.
		final BIMxPreference preferenceMessage = (BIMxPreference) getPreferenceScreen().findPreference("custom_setting_message");
		preferenceMessage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
		    public boolean onPreferenceClick(Preference preference) {
				if (mListener != null) {
					mListener.openMessage();
				}
		        return true;
		    }
		});
		
		Preference preferenceShare = getPreferenceScreen().findPreference("custom_setting_share");
		preferenceShare.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
		    public boolean onPreferenceClick(Preference preference) {
				if (mListener != null) {
					mListener.openShare();
				}
		        return true;
		    }
		});
	
		Preference preferenceVR = getPreferenceScreen().findPreference("custom_setting_vr");
		preferenceVR.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
		    public boolean onPreferenceClick(Preference preference) {
				if (mListener != null) {
					mListener.openVRMode();
				}
		        return true;
		    }
		});

		// Also a BIMxPreference, so its icon can show the selected state while measuring.
		final BIMxPreference preferenceMeasure = (BIMxPreference) getPreferenceScreen().findPreference("custom_setting_measure");
		preferenceMeasure.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
		    public boolean onPreferenceClick(Preference preference) {
				if (mListener != null) {
					mListener.toggleMeasureTool();
				}
		        return true;
		    }
		});
		
		Preference preferencePrint = getPreferenceScreen().findPreference("custom_setting_print");
		preferencePrint.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
		    public boolean onPreferenceClick(Preference preference) {
				if (mListener != null) {
					mListener.openPrintSettings();
				}
		        return true;
		    }
		});
		
        final Preference preferenceAdvanced = getPreferenceScreen().findPreference("custom_setting_advanced");
        preferenceAdvanced.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
            public boolean onPreferenceClick(Preference preference) {
                if (mListener != null) {
                    mListener.openAdvancedSettings();
                }
                return true;
            }
        });
		
		final Preference preferenceHelp = getPreferenceScreen().findPreference("custom_setting_help");
		preferenceHelp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
		    public boolean onPreferenceClick(Preference preference) {
				if (mListener != null) {
					mListener.openHelpActivity();
					// The help request is logged only when a listener exists.
					NetLogger.HelpRequestedFrom("settings");
				}
		        return true;
		    }
		});
		
		Preference preferenceFeedback = getPreferenceScreen().findPreference("custom_setting_feedback");
		preferenceFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
		    public boolean onPreferenceClick(Preference preference) {
				if (mListener != null) {
					mListener.openFeedBack();
				}
		        return true;
		    }
		});
		
		Preference preferenceBIMxRate = getPreferenceScreen().findPreference("custom_setting_bimxrate");
		preferenceBIMxRate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
		    public boolean onPreferenceClick(Preference preference) {
				if (mListener != null) {
					mListener.openBIMxRate();
				}
		        return true;
		    }
		});
		
		Preference preferenceStore = getPreferenceScreen().findPreference("custom_setting_store");
		preferenceStore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
		    public boolean onPreferenceClick(Preference preference) {
				if (mListener != null) {
					mListener.openInAppBillingActivity();
				}
		        return true;
		    }
		});
	
		final Preference preferenceVersion = getPreferenceScreen().findPreference("custom_setting_bimxversion");
		// versionName stays empty when the package lookup fails, and the title is still formatted
		// with it.
		String versionName = "";
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		BaseApplication application = BaseApplication.getInstance();
		String appName = getString(R.string.settings_formatted_version, versionName);
		// Purchased builds get " Legacy", plus " (file)" when the test file was read; a formatted
		// title "T" becomes "T Legacy (file)".
		if (application.isPurchased()) {
			appName += " " + "Legacy";
			if(application.isPurchaseTestFileRead()) {
				appName += " (file)";
			}
		}
		preferenceVersion.setTitle(appName);
		// Each tap asks the listener to bump its counter; true adds the support-log checkbox to
		// "category_settings_more" and false removes it. bimxSupportLog is assigned further down
		// in onCreate, before any tap can happen.
		preferenceVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
		    public boolean onPreferenceClick(Preference preference) {
				if (mListener != null) {
					if (mListener.incrementVerboseLogging()) {
						PreferenceGroup group = (PreferenceGroup) getPreferenceScreen().findPreference("category_settings_more");
						group.addPreference(bimxSupportLog);
					} else {
						PreferenceGroup group = (PreferenceGroup) getPreferenceScreen().findPreference("category_settings_more");
						group.removePreference(bimxSupportLog);
					}
				}
		        return true;
		    }
		});
		
		bimxSupportLog = (CheckBoxPreference) getPreferenceScreen().findPreference("custom_setting_supportlog");
		// newValue is ignored: any change makes the listener start or stop logging, and returning
		// true lets the new checked state be stored.
		bimxSupportLog.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {            
		    public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (mListener != null) {
					mListener.startStopVerboseLogging();
				}
		        return true;
		    }
		});
		
		// The checked state follows whether logging is actually running, not the stored value.
		bimxSupportLog.setChecked(Network.isVerboseLoggingStarted());
		
		// Shown while logging runs or once the counter reaches 3; e.g. with the counter at 2 and
		// logging stopped, the checkbox is removed.
		boolean showStartStopLogging = Network.isVerboseLoggingStarted() || Network.getVerboseLoggingCounter() >= 3;
		
		if (!showStartStopLogging) {
			PreferenceGroup group = (PreferenceGroup) getPreferenceScreen().findPreference("category_settings_more");
			group.removePreference(bimxSupportLog);
		}
		
		// With logging stopped the counter starts again from zero, so taps from an earlier visit
		// don't count; onDestroy does the same.
		if (!Network.isVerboseLoggingStarted()) {
			Network.resetVerboseLoggingCounter();
		}
		
	    boolean isViewerActivity = getActivity() != null && getActivity() instanceof ViewerActivity;
	    boolean tablet = UIUtils.isTablet(getActivity());
	    
	    // Every removal below goes through the screen's first child cast to PreferenceCategory, so
	    // these entries must sit in that first category. The message entry stays only in teamwork
	    // mode, with a badge icon when messages are unread.
	    if (mIsTeamWork) {
	    	if (mHasUnreadMessage) {
				preferenceMessage.setIconText(getString(R.string.ICON_ENVELOPE_WITH_BADGE));
			} else {
				preferenceMessage.setIconText(getString(R.string.ICON_ENVELOPE));
			}
	    } else {
			((PreferenceCategory)getPreferenceScreen().getPreference(0)).removePreference(preferenceMessage);	    	
	    }
	    ExtensionManager extensionManager = ExtensionManager.getInstance();
	    int installedExtensionsCount = extensionManager.getExtensions().size();
	    
	    Preference preferenceInstalledExtensions = getPreferenceScreen().findPreference("custom_setting_installed_extensions");
	    // With no extensions the entry is removed if present; otherwise it is used without a null
	    // check, so the key must exist whenever extensions are installed.
	    if (installedExtensionsCount == 0) {
	    	if(null!=preferenceInstalledExtensions) {
	    		((PreferenceCategory)getPreferenceScreen().getPreference(0)).removePreference(preferenceInstalledExtensions);
	    	}
	    } else {
	    	preferenceInstalledExtensions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {            
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity().getApplicationContext(), ExtExtensionManagerActivity.class);
					startActivity(intent);
	
					return true;
				}
			});  
	    }
	    
	    // Slot i gets the title and click of project menu item i, and slots past the item count
	    // are removed; with 3 items, slots 0 to 2 are bound and 3 to 9 removed, and items past the
	    // tenth get no slot.
	    if (mShouldShowExtensionMenuItems) {
	    	final ArrayList<ExtMenuItem> menuItems = extensionManager.getProjectMenuItems();
		    for (int i = 0; i < MaxNumberOfExtensionMenuItems; i++) {
		    	String menuItemPreferenceKey = ExtMenuItemPreferenceKeyPrefix + String.valueOf(i);
		    	Preference preferenceCustomSetting = getPreferenceScreen().findPreference(menuItemPreferenceKey);
		    	if (preferenceCustomSetting != null) {
		    		if (i < menuItems.size()) {
		    			preferenceCustomSetting.setTitle(menuItems.get(i).getTitle());
		    			preferenceCustomSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference preference) {
								// The index is parsed back from the key and range-checked against
								// menuItems before the item's URL is opened.
								String keyString = preference.getKey().substring(ExtMenuItemPreferenceKeyPrefix.length());
								Integer keyInteger = Integer.valueOf(keyString);
								if(keyInteger!=null && keyInteger>=0 && keyInteger<menuItems.size()) {
									ExtMenuItem menuItem = menuItems.get(keyInteger);
									menuItem.openUrl(getActivity());
								}
								return true;
							}
		    			});
		    		} else {
		    			((PreferenceCategory)getPreferenceScreen().getPreference(0)).removePreference(preferenceCustomSetting);
		    		}
		    	}
		    }
	    } else {
		    // With extension items turned off, every slot that exists is removed.
		    for (int i = 0; i < MaxNumberOfExtensionMenuItems; i++) {
		    	String menuItemPreferenceKey = ExtMenuItemPreferenceKeyPrefix + String.valueOf(i);
		    	Preference preferenceCustomSetting = getPreferenceScreen().findPreference(menuItemPreferenceKey);
		    	if (preferenceCustomSetting != null) {
		    		((PreferenceCategory)getPreferenceScreen().getPreference(0)).removePreference(preferenceCustomSetting);
		    	}
		    }
	    }
	    
	    // Update stays only when an update exists, the host is ViewerActivity, and neither viewer
	    // flag is set.
	    if (!mHasUpdate || !isViewerActivity || mIsViewer || mIsViewer3D) {
			((PreferenceCategory)getPreferenceScreen().getPreference(0)).removePreference(preferenceUpdate);	    	
	    }
		// Share stays only for a hypermodel inside ViewerActivity.
		if (!isViewerActivity || !mIsHyperModel) {
			((PreferenceCategory)getPreferenceScreen().getPreference(0)).removePreference(preferenceShare);	    	
	    }
		// VR stays only for a hypermodel in the 3D viewer, on KitKat or later and not on a tablet.
		if (!mIsViewer3D || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || tablet || !mIsHyperModel) {
			((PreferenceCategory)getPreferenceScreen().getPreference(0)).removePreference(preferenceVR);	    	
	    }
		// Measure stays in the viewer unless the 3D view is in ortho mode; its icon shows the
		// selected form while measure mode is on.
		if (!mIsViewer || (mIsViewer3D && Settings.isInOrthoMode())) {
			((PreferenceCategory)getPreferenceScreen().getPreference(0)).removePreference(preferenceMeasure);
		} else {
			if (mIsMeasureMode) {
				preferenceMeasure.setIconText(getString(R.string.ICON_MENU_MEASURE_SEL));
			} else {
				preferenceMeasure.setIconText(getString(R.string.ICON_MENU_MEASURE));
			}
		}
		// The same KitKat limit as used for VR above.
		if (!mIsViewer || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			((PreferenceCategory)getPreferenceScreen().getPreference(0)).removePreference(preferencePrint);
	    }	    
		
	    // Blanks the first category's title.
	    getPreferenceScreen().getPreference(0).setTitle("");
	    
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Same counter reset as at the end of onCreate, so leaving the screen with logging off
		// forgets the taps.
		if (!Network.isVerboseLoggingStarted()) {
			Network.resetVerboseLoggingCounter();
		}
	}

	/**
	 * Shared preferences file that onCreate points the preference manager at.
	 */
	public final static String PREFS_NAME = "bimx_preferences";

	/**
	 * Set this for entries to do anything; without it taps are consumed but ignored.
	 */
	public void setSettingsListener(SettingsListener listener) {
		mListener = listener;
	}
	
	public SettingsListener getListener() {
		return mListener;
	}
}
