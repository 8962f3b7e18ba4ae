/*
 * Runs the model list screen: ModelBrowserAdapter lists stored models, taps open them in
 * ViewerActivity, and downloads, unpacks, updates, copies and streamed imports are started through
 * ModelManager, the application's event handler and async tasks held on BaseApplication. Their
 * results come back as broadcasts to receivers that live between onResume and onPause, or as
 * listener callbacks. A BIMxNavControllerView stacks detail, login, server, password, what's-new
 * and weekly tip panels over the list, while settings and storage actions use a fragment back
 * stack. Open-in links, external files and saved state are held in fields and replayed once the
 * list and UI are ready.
 */
package com.bellano.bimx.hm.modelbrowser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.bellano.bimx.BIMxNavControllerView;
import com.bellano.bimx.BaseActivity;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.FirstTimeStartAsyncTask;
import com.bellano.bimx.GSEula;
import com.bellano.bimx.HelpViewer;
import com.bellano.bimx.LegacyWelcomeActivity;
import com.bellano.bimx.LicenseManager;
import com.bellano.bimx.ModelCopyAsyncTask;
import com.bellano.bimx.ModelStreamAsyncTask;
import com.bellano.bimx.NewFeaturesView;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.WeeklyTipView;
import com.bellano.bimx.WelcomeScreenActivity;
import com.bellano.bimx.dialogs.LoginAlert;
import com.bellano.bimx.dialogs.ModelBrowserAlert;
import com.bellano.bimx.dialogs.ModelHandlingAlert;
import com.bellano.bimx.dialogs.OpenInShowElemAlert;
import com.bellano.bimx.engine.Resources;
import com.bellano.bimx.extensions.ExtExtension;
import com.bellano.bimx.extensions.ExtensionManager;
import com.bellano.bimx.gspnsclient.GSPnsClient;
import com.bellano.bimx.gspnsclient.NotificationUtils;
import com.bellano.bimx.hm.documentnavigation.BookmarkManager;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.messaging.ui.ForgotPasswordView;
import com.bellano.bimx.hm.messaging.ui.JoinView;
import com.bellano.bimx.hm.messaging.ui.ServerDetailsView;
import com.bellano.bimx.hm.modelmanager.BIMx3DModel;
import com.bellano.bimx.hm.modelmanager.BIMxPackage;
import com.bellano.bimx.hm.modelmanager.CompatBIMx3DModel;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.modelviewer.ProgressView;
import com.bellano.bimx.hm.survey.MarketSegmentation;
import com.bellano.bimx.hm.survey.SurveyResults;
import com.bellano.bimx.hm.teamworkclient.LoginController;
import com.bellano.bimx.hm.teamworkclient.LoginProcess;
import com.bellano.bimx.hm.teamworkclient.LoginState;
import com.bellano.bimx.hm.teamworkclient.TWMailCache;
import com.bellano.bimx.iab.InAppBillingActivity;
import com.bellano.bimx.iab.ShareLinkUtils;
import com.bellano.bimx.preferences.PrintArea;
import com.bellano.bimx.preferences.PrintScale;
import com.bellano.bimx.preferences.SettingsAdvanced;
import com.bellano.bimx.preferences.SettingsFragment;
import com.bellano.bimx.preferences.SettingsListener;
import com.bellano.bimx.preferences.SettingsPrint;
import com.bellano.bimx.preferences.StorageAccessFragment;
import com.bellano.bimx.utils.BIMxFile;
import com.bellano.bimx.utils.FeedBack;
import com.bellano.bimx.utils.FileScanner;
import com.bellano.bimx.utils.FileSystem;
import com.bellano.bimx.utils.MarketUtils;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bimx.utils.Network;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bimx.utils.Strings;
import com.bellano.bimx.utils.UIUtils;
import com.bellano.bimx.utils.WeeklyTipHelper;
import com.bellano.bimx.utils.XLog;
import com.bellano.bxengine.utility.BXHelper;
import com.haarman.supertooltips.ToolTip;
import com.haarman.supertooltips.ToolTipRelativeLayout;
import com.haarman.supertooltips.ToolTipView;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements many listener interfaces so that panels, fragments, dialogs and background tasks all
 * call back into this one activity, which owns the shared navigation, progress and popup state.
 */
public class ModelBrowserActivity extends BaseActivity implements
		MessagingViewPresenter,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		OnRefreshListener,
		CopyListener,
		StreamListener,
		SettingsListener,
		View.OnTouchListener,
		ModelDetailView.ModelDetailViewListener,
		ModelBrowserAdapter.ModelCellListener,
		JoinView.JoinViewListerner,
		ServerDetailsView.ServerDetailListener,
		ForgotPasswordView.ForgotPassowrdListener,
		LoginAlert.LoginAlertListener {

	/**
	 * Selects which action bar the phone layout shows; on tablets settings and model actions
	 * appear in a tooltip and the mode stays BROWSER.
	 */
	public enum MODE {
		BROWSER, SETTINGS, MODEL_ACTION
	}

	public MODE getMode() {
		return mMode;
	}

	public void setMode(MODE mode) {
		mMode = mode;
	}

	public boolean isSettingsPopupOn() {
		return mSettingsPopupOn;
	}


	public boolean isModelActionPopupOn() {
		return mModelActionPopupOn;
	}

	/**
	 * Intent extra read in onCreate; when true, reloadAdapter skips the intro popups for this
	 * activity instance.
	 */
	public static final String INTENT_EXTRA_WELCOME_SCREEN_WAS_SHOWN = "welcome_screen_was_shown";

	public static final String KEY_PREUPDATE_POPUP_DISPLAYED = "preupdate_popup_displayed";

	/**
	 * Constructed with this activity; reloadAdapter refills it and attaches it to mListView again
	 * on every reload.
	 */
	private ModelBrowserAdapter mAdapter = new ModelBrowserAdapter(this);
	private static final String TAG = "ModelBrowserActivity";
	private ListView mListView;
	/**
	 * Model chosen by a long click, which modelCellAction then acts on; onSaveInstanceState keeps
	 * only its name so onCreate can look it up again.
	 */
	private ModelBase mSelectedModel;
	/**
	 * Polling thread that reloads the list while tasks run; at most one exists, started by
	 * onResume or watchProgress and cancelled by onPause or stopProgressIfNeeded.
	 */
	private UpdateThread mUpdaterThread;
	/**
	 * Lets onWeeklyTipCheckFinished trigger one extra refresh while the list is still empty.
	 */
	private boolean firstReload = true;
	private ModelBrowserActionbar mActionBar;
	private SettingsFragment mSettingHM;
	private SettingsAdvanced mAdvancedSettings;
	private boolean mSettingsPopupOn;
	private boolean mSettingAdvancedShow;
	private boolean mSettingsPrintShow;
	private boolean mModelActionPopupOn;
	private MODE mMode;
	private PullToRefreshLayout mPullToRefreshLayout;
	private BIMxNavControllerView mNavigationController;
	/**
	 * One-shot open-in values: openModel sets them for a HyperModel, and mHyperModelOpenReceiver
	 * moves them into the viewer intent at 100 percent and then clears them.
	 */
	private float[] mCameraPositionAndViewDirectionToSet;
	private String[] mOpenInElementGuids;
	private Uri mOriginalUrl;
	private SettingsPrint mPrintSettings;

	/**
	 * Keeps the EULA from appearing twice when both onCreate and onRequestPermissionsResult reach
	 * it.
	 */
	private boolean mEULAHasBeenShown = false;

	private boolean mWelcomeScreenWasShown = false;
	/**
	 * Cleared after the first reload that is not a first start, so the intro popup choice runs
	 * once per activity instance even though reloadAdapter runs every 800 ms while tasks are
	 * active.
	 */
	private boolean mDisplayIntroPopupIfNecessary = true;

	/**
	 * Handles list-level model manager broadcasts: open-in download finished, refresh complete,
	 * and the periodic watch tick.
	 */
	BroadcastReceiver mGeneralReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("MODELMANAGER_ACTION_ONDOWNLOAD_OPENIN"
					.equals(action)) {
				// A finished open-in download may have been the last running task, so polling is
				// stopped before the list is reloaded.
				stopProgressIfNeeded();
				reloadAdapter();
				showDownloadAlertOpenIn();
			} else if ("MODELMANAGER_ACTION_ONREFRESHCOMPLETE"
					.equals(action)) {
				mPullToRefreshLayout.setRefreshComplete();
				reloadAdapter();

				// App start events are logged only while the file BaseApplication.output sits in
				// the cache directory; deleting it on the first pass keeps later refreshes from
				// logging again.
				File d = getCacheDir();
				if (d.exists()) {

					for (File f : d.listFiles()) {
						if (f.equals(BaseApplication.output)) {
							f.delete();
							NetLogger
									.appLauncherWithOptions(getApplicationContext());
							ModelManager manager = ModelManager.Get();
							ArrayList<HyperModel> hyper = manager.GetHyperModels();
							ArrayList<BIMx3DModel> dos = manager
									.GetBIMx3DModels();
							boolean notificationsAvail=NotificationUtils.IsNotificationEnabled(getApplicationContext());
							NetLogger.appStart(
                                    getAppType(),
                                    hyper.size(), dos.size(),getApplicationContext(),notificationsAvail);

						}
					}
				}

				// Set by the download, unpack and update starters so that polling begins only
				// after this refresh has put the new entry into the list.
				if (mWatchProgressAfterRefresh) {
					watchProgress();
					mWatchProgressAfterRefresh = false;
				}
				// When the bottom panel at index 0 is shown, mModelDetailView is updated in place;
				// showModelDetail pushes it as the first widget.
				if (mNavigationController!=null &&
						mNavigationController.getDisplayedChild() == 0)
					mModelDetailView.updateTWModelData();

			} else if ("MODELMANAGER_ACTION_UPDATE_WATCH"
					.equals(action)) {

				// Compares the current HyperModels with the snapshot taken by
				// refreshHyperModelMetadata. A new id, or a change in update flag, state or size,
				// stops the scan and calls onRefreshComplete on the event handler. Example: a
				// model stored with size 100 that now reports 120 counts as changed.
				ArrayList<HyperModel> hyperModels = ModelManager.Get()
						.GetHyperModels();
				boolean hyperModelUpdated = false;

				if (hyperModels != null) {
					for (HyperModel model : hyperModels) {

						boolean hyperModelFound = mHyperModelMetadata != null
								&& mHyperModelMetadata
										.containsKey(model.GetID());

						HyperModelMetadata oldData = null;
						if (hyperModelFound) {
							oldData = mHyperModelMetadata
									.get(model.GetID());
						}

						if (!hyperModelFound
								|| (hyperModelFound && model != null
										&& oldData != null && (model
										.HasUpdate() != oldData.hasUpdate
										|| !model.GetState().equals(
                                                oldData.state) || model
										.GetSize() != oldData.size))) {
							hyperModelUpdated = true;
							break;
						}

					}
				}
				if (hyperModelUpdated) {
					BaseApplication.getInstance().getModelManagerEventHandler().onRefreshComplete();
				}
				// Requested on every tick with 1000L, whether or not anything changed.
				BaseApplication.getInstance().getModelManagerEventHandler().onWatchUpdate(1000L);
			}
		}
	};

	/**
	 * Unpack outcomes: merge and file errors show a corrupted-file alert and delete the model, a
	 * disk-full error keeps the model, success refreshes the list; progress updates are ignored
	 * here.
	 */
	BroadcastReceiver mUnpackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int modelId = intent.getIntExtra("model_id", -1);
			if ("MODELMANAGER_ACTION_ONUNPACKMERGEERROR"
					.equals(action)) {
				stopProgressIfNeeded();
				ModelHandlingAlert.createWithModelID(
						ModelHandlingAlert.Type.FileCorrupted, modelId).show(
						getFragmentManager(), "dialog");
				ModelManager.Get().DeleteModel(modelId);
			} else if ("MODELMANAGER_ACTION_ONUNPACKFILEERROR"
					.equals(action)) {
				stopProgressIfNeeded();
				ModelHandlingAlert.createWithModelID(
						ModelHandlingAlert.Type.FileCorrupted, modelId).show(
						getFragmentManager(), "dialog");
				ModelManager.Get().DeleteModel(modelId);
			} else if ("MODELMANAGER_ACTION_ONUNPACKOUTOFDISKSPACE"
					.equals(action)) {
				stopProgressIfNeeded();
				ModelHandlingAlert.createWithModelID(
						ModelHandlingAlert.Type.UnpackDiskFull, modelId).show(
						getFragmentManager(), "dialog");
			} else if ("MODELMANAGER_ACTION_ONUNPACKSUCCESS"
					.equals(action)) {
				stopProgressIfNeeded();
				refresh(false);
			} else if ("MODELMANAGER_ACTION_ONUNPACKPROGRESSUPDATE"
					.equals(action)) {
			}
		}
	};

	BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int modelId = intent.getIntExtra("model_id", -1);
			// Polling is stopped first for every action, because each one reports the end of an
			// update task.
			stopProgressIfNeeded();
			if ("MODELMANAGER_ACTION_ONUPDATEFILECORRUPTED"
					.equals(action)) {
				ModelHandlingAlert.createWithModelID(
						ModelHandlingAlert.Type.FileCorrupted, modelId).show(
						getFragmentManager(), "dialog");
			} else if ("MODELMANAGER_ACTION_ONUPDATEFILENOTENOUGHSPACE"
					.equals(action)) {
				ModelHandlingAlert.createWithModelID(
						ModelHandlingAlert.Type.UpdateDiskFull, modelId).show(
						getFragmentManager(), "dialog");
			} else if ("MODELMANAGER_ACTION_ONUPDATESUCCESS"
					.equals(action)) {
				refresh(false);
			}
		}
	};

	/**
	 * Progress of opening a HyperModel; each broadcast moves the shared progress bar, and only the
	 * one reporting 100 launches the viewer.
	 */
	BroadcastReceiver mHyperModelOpenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int p = intent
					.getIntExtra("KEY_PERCENT", 0);

			setProgressBar(p);

			if (p == 100) {
				BaseApplication app = BaseApplication.getInstance();
				ModelManager manager = ModelManager.Get();
				// The bookmark manager is replaced with one for the opened model's name before the
				// viewer is started.
				manager.setBookmarkManager(new BookmarkManager(manager
						.getModelBase().GetName()));
				app.getDocumentNavigation().initializeTWMessageForCurrentProject();
				Intent i = new Intent();
				i.setClass(ModelBrowserActivity.this, ViewerActivity.class);

				// Each optional value is merged into the same extras bundle and its field is
				// cleared, so it applies to this open only.
				if (mOpenInElementGuids != null) {

					Bundle extras = new Bundle();
					extras.putStringArray("openInElementIDs",
							mOpenInElementGuids);

					i.putExtras(extras);
					mOpenInElementGuids = null;

				}
				if (mCameraPositionAndViewDirectionToSet != null) {
					Bundle extras = i.getExtras();
					if (extras == null) {
						extras = new Bundle();
					}
					extras.putFloatArray("cameraPositionAndViewDirectionToSet",
							mCameraPositionAndViewDirectionToSet);

					i.putExtras(extras);
					mCameraPositionAndViewDirectionToSet = null;

				}

				if (mOriginalUrl != null) {
					Bundle extras = i.getExtras();
					if (extras == null) {
						extras = new Bundle();
					}
					extras.putString("originalUrl", mOriginalUrl.toString());

					i.putExtras(extras);
					mOriginalUrl = null;

				}

				if (mLayoutGuid != null) {
					Bundle extras = i.getExtras();
					if (extras == null) {
						extras = new Bundle();
					}
					extras.putString("layoutGuid", mLayoutGuid);
					i.putExtras(extras);
					mLayoutGuid = null;
				}

				// Request code 1 is matched in onActivityResult, which starts an update of the
				// current HyperModel when the viewer returns update=true.
				startActivityForResult(i, 1);

			}
		}
	};

	/**
	 * Only the error state is acted on; it writes into mForgotPassword, which
	 * showForgotPasswordView sets.
	 */
	BroadcastReceiver mForgotPwdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LoginProcess.ForgotPwState f = (LoginProcess.ForgotPwState) intent
					.getSerializableExtra("state");
			switch (f) {
			case fsForgotPasswordError:
				mForgotPassword.setErrorTitle();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Login results from LoginController; on success the panel stack is unwound back towards the
	 * model detail and the list is refreshed.
	 */
	BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"ACTION_LOGINCONTROLLER_LOGIN_SUCCESS")) {
				mNavigationController.stopProgress();
				if (mNavigationController.getVisibility() == View.VISIBLE) {
					// Index 2 pops two panels and index 1 pops one before refreshing; index 0 only
					// refreshes. Since top is read once, the index-1 branch does not run again
					// after the two pops.
					int top = mNavigationController.getDisplayedChild();

					if (top == 2) {
						mNavigationController.popTopWidget();
						mNavigationController.popTopWidget();
						mNavigationController.refreshActiveView();
					}

					if (top == 1) {
						mNavigationController.popTopWidget();
						mNavigationController.refreshActiveView();
					} else if (top == 0) {
						mNavigationController.refreshActiveView();
					}
				}
				refresh(false);
			} else if (intent.getAction().equals(
					"ACTION_LOGINCONTROLLER_LOGIN_ERROR")) {
				// With close=true the top panel is popped after the alert; otherwise only the
				// spinner stops so the user can retry in the same panel.
				boolean close = intent.getBooleanExtra("close", false);
				LoginState loginState = (LoginState) intent
						.getSerializableExtra("state");

				switch (loginState) {
				case lsNetworkError:
					LoginAlert.create(LoginAlert.Type.NetworkError).show(
							getFragmentManager(), "dialog");
					break;
				case lsLicenseError:
					LoginAlert.create(LoginAlert.Type.LicenseError).show(
							getFragmentManager(), "dialog");
					break;
				case lsProjectNotFound:
					// The project-not-found alert needs GetTeamworkFriendlyName, so it is shown
					// only when the current model is a HyperModel.
					ModelBase mb = ModelManager.Get().getModelBase();
					if (mb != null && mb instanceof HyperModel) {
						HyperModel dm = (HyperModel) mb;
						LoginAlert
								.createWithServerName(
										LoginAlert.Type.ProjectNotFound,
										dm.GetTeamworkFriendlyName()).show(
										getFragmentManager(), "dialog");
					}

					break;
				case lsAuthError:
					mJoinView.showErrorSection();

					break;
				default:
					break;
				}
				if (close) {
					mNavigationController.stopProgress();
					mNavigationController.popTopWidget();
					mNavigationController.refreshActiveView();
				} else {
					mNavigationController.stopProgress();
				}
			} else if (intent.getAction().equals(
					"ACTION_LOGINCONTROLLER_LOGIN_ERROR_PWD")) {
				boolean close = intent.getBooleanExtra("close", false);
				LoginProcess.ForgotPwState state = (LoginProcess.ForgotPwState) intent
						.getSerializableExtra("state");
				mJoinView.showForgotPwdSection();
				if (close) {
					mNavigationController.stopProgress();
					mNavigationController.popTopWidget();
					mNavigationController.refreshActiveView();
				} else {
					mNavigationController.stopProgress();
				}

			} else if (intent
					.getAction()
					.equals("ACTION_LOGINCONTROLLER_IABTEAMWORK_ALERT")) {
				LoginAlert.create(LoginAlert.Type.TeamworkLicenseError).show(
						getFragmentManager(), "dialog");
				mNavigationController.stopProgress();
			}

		}
	};

	/**
	 * Leave results: success starts the leave display when the detail panel is at index 0, an
	 * error names the model in an alert, and both refresh the list and stop the spinner.
	 */
	BroadcastReceiver mLeaveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"ACTION_LOGINCONTROLLER_LEAVE_SUCCESS")) {
				refresh(false);
				mNavigationController.stopProgress();
                if ( mNavigationController.getVisibility() == View.VISIBLE) {
                    if ( mNavigationController.getDisplayedChild()==0)
					    mModelDetailView.startShowLeave();
					mNavigationController.refreshActiveView();
				}
			} else if (intent.getAction().equals(
					"ACTION_LOGINCONTROLLER_LEAVE_ERROR")) {
				int modelId = intent.getIntExtra("modelId", 0);
				ModelManager manager = ModelManager.Get();
				ModelBase mb = manager.FindModel(modelId);
				LoginAlert.createWithModelIDAndName(LoginAlert.Type.LeaveProject, modelId, mb.GetName()).show(getFragmentManager(), "dialog");
				refresh(false);

				mNavigationController.stopProgress();
				if (mNavigationController.getVisibility() == View.VISIBLE) {
					mNavigationController.refreshActiveView();
				}
			}
		}
	};
	private BroadcastReceiver mCheckUnreadTWMessage;

	/**
	 * Set while the detail or survey panel is shown; hideDetailsPopup checks and clears it before
	 * the intro flags.
	 */
	private boolean mInfoEnable;

	public boolean ismInfoEnable() {
		return mInfoEnable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A month is added to the stored date, so the legacy welcome screen replaces this one once
		// more than a month has passed since it was last shown.
		Calendar currentDate = Calendar.getInstance();

		Calendar lastVersionInfoDate = SettingsHelper
				.legacyVersionInfoLastShownDate(this);

		lastVersionInfoDate.add(Calendar.MONTH, 1);

		if (currentDate.after(lastVersionInfoDate)) {
			// super.onCreate still runs on the redirect path, since an Activity whose onCreate
			// returns without calling it fails.
			super.onCreate(savedInstanceState);
			startActivity(new Intent(this, LegacyWelcomeActivity.class));
			finish();
			return;
		}

		if (SettingsHelper.isFirstApplicationStartAfterInstall(this)) {
			super.onCreate(savedInstanceState);
			startActivity(new Intent(this, WelcomeScreenActivity.class));
			finish();
			return;
		}

		// The theme is set before super.onCreate and setContentView so that the views are inflated
		// with it.
		setTheme(R.style.BIMXActionBarTheme);
		Intent i = getIntent();
		mWelcomeScreenWasShown = (i != null && i.getBooleanExtra(
				INTENT_EXTRA_WELCOME_SCREEN_WAS_SHOWN, false));
		// True when the permission is granted or was asked for before; then the EULA shows now,
		// otherwise it waits for onRequestPermissionsResult.
		boolean permissionGranted = checkLocationPermission();
		if (permissionGranted && !mEULAHasBeenShown) {
			mEULAHasBeenShown = true;
			ShowGSEula();
		}
		BaseApplication app = BaseApplication.getInstance();
		ModelManager manager = ModelManager.Get();
		// Stored model state is refreshed before the restore below looks models up by name.
		manager.refreshStoredState();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.model_browser_activity);

		// Captured before the asynchronous token callback; the device token is stored and the push
		// client initialised only when Play services report SUCCESS and a token arrived.
		final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						String newGSPNSToken = instanceIdResult.getToken();

						if (resultCode == ConnectionResult.SUCCESS && newGSPNSToken!=null) {
							TWMailCache.SetDeviceToken(newGSPNSToken);
							GSPnsClient.Init();
						}
					}
				});


		// Log events kept in files are sent once per process; the flag on the application object
		// is set before sending.
		if (!app.isFlurryInitialized()) {
			app.setFlurryInitialized(true);
			BaseApplication.sendLogEventsFromFiles();
		}

		// The logo animation plays only on a fresh start; after a restore the corner logo is drawn
		// without it.
		mLogoAnimated = savedInstanceState != null
				&& savedInstanceState.getBoolean(KEY_LOGO_ANIMATED, false);
		brandLogo((WebView) findViewById(R.id.model_list_background),
				!mLogoAnimated);
		mListView = (ListView) findViewById(R.id.model_list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnTouchListener(this);

		// The footer is added as not selectable, so tapping it does not reach onItemClick as a
		// model row.
		TextView footer = (TextView) LayoutInflater.from(this).inflate(
				R.layout.model_browser_list_footer_view, null);
		mListView.addFooterView(footer, null, false);

		mActionBar = new ModelBrowserActionbar(this);
		mMode = MODE.BROWSER;
		mActionBar.update();

		mNavigationController = (BIMxNavControllerView) findViewById(R.id.bimx_navcontroller);
		mNavigationController.setPresenter(this);

		if (UIUtils.isTablet(this)) {
			mNavigationController.showBG();
		}

		// Panels are built once with the navigation controller's context and reused for every
		// push.
		mModelDetailView = new ModelDetailView(mNavigationController
				.getContext());

		mMarketSegmentation = new MarketSegmentation(mNavigationController
				.getContext());
		mNewFeaturesView = new NewFeaturesView(mNavigationController
				.getContext());
		mNewFeaturesView.setModelBrowserActivity(this);
		mWeeklyTipView = new WeeklyTipView(mNavigationController.getContext());
		mWeeklyTipView.setModelBrowserActivity(this);

		TWMailCache.Start();

		// Open-in links are handled only on a fresh start, so a recreate does not handle the same
		// link twice.
		if (savedInstanceState == null) {

			Intent ii = getIntent();
			if (ii != null) {
				handleOpenIn(ii);
			}
		}

		// Only model_list starts the pull, and onRefreshStarted then asks for a refresh with
		// server push.
		mPullToRefreshLayout = new PullToRefreshLayout(this);

		ActionBarPullToRefresh.from(this).insertLayoutInto(
				(ViewGroup) findViewById(R.id.pull_root))
				.theseChildrenArePullable(R.id.model_list).listener(this)
				.setup(mPullToRefreshLayout);

		mModelBrowserOverLay = (RelativeLayout) findViewById(R.id.model_browser_overlay);
		mModelBrowserTooltip = (ToolTipRelativeLayout) findViewById(R.id.model_browser_tooltipframelayout);

		// The saved panel name is the simple class name written by onSaveInstanceState; the stack
		// is rebuilt by pushing the same panels in order on top of the detail panel for
		// ModelManager's current model.
		if (savedInstanceState != null) {
			String navControllerChild = savedInstanceState
					.getString("navControllerChild");

			if (navControllerChild != null) {
				if (navControllerChild.equals("ModelDetailView")) {
					showModelDetail(manager.getModelBase());
				} else if (navControllerChild.equals("JoinView")) {
					showModelDetail(manager.getModelBase());
					showJoinView(manager.getModelBase().GetID());
				} else if (navControllerChild.equals("ServerDetailsView")) {
					showModelDetail(manager.getModelBase());
					showServerDetails(manager.getModelBase());
				} else if (navControllerChild.equals("ForgotPasswordView")) {
					showModelDetail(manager.getModelBase());
					showJoinView(manager.getModelBase().GetID());
					showForgotPasswordView(manager.getModelBase().GetID());
				} else if (navControllerChild.equals("MarketSegmentation")) {
				}
			}

			// Fragments restored by the framework are popped, one per saved level (advanced,
			// print, then the main settings), and onShowSettings builds them again from the saved
			// flags.
			if (savedInstanceState.getBoolean("settings_on")) {
				mSettingAdvancedShow = savedInstanceState.getBoolean("settings_advanced", false);
				if(mSettingAdvancedShow){
					getFragmentManager().popBackStack();
				}
				mSettingsPrintShow = savedInstanceState.getBoolean("settings_print", false);
				if(mSettingsPrintShow){
					getFragmentManager().popBackStack();
				}
				getFragmentManager().popBackStack();
				onShowSettings();
			}

			boolean modelActionOn = savedInstanceState
					.getBoolean(KEY_MODEL_ACTION_ON, false);
			// Same pattern for the storage access fragment: the restored one is popped and
			// onShowModelActions adds it again.
			if (modelActionOn) {
				mModelActionPopupOn = true;
				getFragmentManager().popBackStack();
				onShowModelActions();
			}

			// The selection is restored by name; the id is tested against each model kind and the
			// last matching kind wins.
			if (savedInstanceState.containsKey("selectedModelName")) {
				String selModelName = savedInstanceState
						.getString("selectedModelName");
				int selectedId = manager.FindHyperModelWithName(selModelName);

				if (manager.IsHyperModel(selectedId)) {
					mSelectedModel = manager.FindHyperModel(selectedId);
				}
				if (manager.IsBIMx3DModel(selectedId)) {
					mSelectedModel = manager.FindBIMx3DModel(selectedId);
				}
				if (manager.IsBIMxPackage(selectedId)) {
					mSelectedModel = manager.FindBIMxPackage(selectedId);
				}
			}
		}

		// Runs last so that a file or content intent from a fresh start is stored for onResume to
		// import.
		checkExternallyOpenedFile(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();

        // A leftover progress bar is removed when the loader is not initialised.
        if (!getModelManagerEventHandler().isLoaderInitialized())
            BaseApplication.ProgressView().removeProgressBar();

		// Receivers are active only while resumed; the refresh asks the server only when a push
		// message arrived, and that flag is then cleared.
		registerReceivers();
		refresh(GSPnsClient.mMessageReceived);
		GSPnsClient.mMessageReceived=false;

		// Running tasks at resume restart polling, because onPause cancelled the previous thread.
		if (BaseApplication.getInstance().getModelManagerEventHandler()
				.getRunningTaskCount() > 0) {
			mUpdaterThread = new UpdateThread(this);
			mUpdaterThread.start();
		}
		// Files chosen while paused are imported here because onCreate and onActivityResult only
		// store them, and onActivityResult runs before onResume. Each pending value is cleared so
		// it is imported once; only picker results carry versioning.
		if (mExternalFile != null) {
			startCopyProgress();

			copyFile(mExternalFile.getAbsolutePath(),
					BXHelper.GetPublicDocumentsDirectory(), mExternalFileVersioning);
			mExternalFile = null;
			mExternalFileVersioning = false;
		}

		if (mExternalStream != null) {
			startStreamProgress();

			streamFile(mExternalStream,
					BXHelper.GetPublicDocumentsDirectory(), mExternalStreamVersioning);
			mExternalStream = null;
			mExternalStreamVersioning = false;
		}

		// The copy and stream tasks live on BaseApplication, so after a recreate the new activity
		// shows progress again and becomes their listener.
		if (BaseApplication.getInstance().getCopyAsyncTask() != null) {
			startCopyProgress();
			BaseApplication.getInstance().getCopyAsyncTask()
					.setCopyListener(this);
		}
		if (BaseApplication.getInstance().getStreamAsyncTask() != null) {
			startStreamProgress();
			BaseApplication.getInstance().getStreamAsyncTask()
					.setStreamListener(this);
		}
		BaseApplication.getInstance().getModelManagerEventHandler().onWatchUpdate(1000L);
		TWMailCache.SetAllThreadViewToLimited();
		TWMailCache.SetAllMailViewToLimited();
		BaseApplication.getInstance().getDocumentNavigation().setCurrentPublisherItem3D(null);


		// An extension link waits while the billing query runs, under a progress bar; the REFRESH
		// receiver installs it later.
		if (mDelayedExtensionInstallUrlString != null) {
			if (BaseApplication.getInstance().isInAppBillingQueryInProgress()) {
				BaseApplication.ProgressView().initProgressBar();
			} else {
				installExtensionFromUrlString(mDelayedExtensionInstallUrlString);
				mDelayedExtensionInstallUrlString = null;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume: receivers and polling stop whenever the screen is paused.
		unregisterReceivers();
		if (mUpdaterThread != null) {
			mUpdaterThread.cancel();
			mUpdaterThread = null;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The shared progress view is removed when the screen is no longer visible; it may be null
		// at this point.
		ProgressView progressView = BaseApplication.ProgressView();
		if (progressView != null) {
			progressView.removeProgressBar();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Popup flags are cleared and a running weekly tip hash download is cancelled with false.
		mSettingsPopupOn = false;
		mSettingAdvancedShow = false;
		mSettingsPrintShow = false;
		mModelActionPopupOn = false;
		if (mWeeklyTipDownloadHashTask != null) {
			mWeeklyTipDownloadHashTask.cancel(false);
			mWeeklyTipDownloadHashTask = null;
		}
	}

	private int mBrandLogoLeft = 0;
	private int mBrandLogoRight = 0;

	/**
	 * Opens the logo link only for touches inside the horizontal band computed by brandLogo, and
	 * only once that band has a non-negative left below its right. Example: with left 822 and
	 * right 1069, x = 900 opens the link and x = 500 does not.
	 */
	public boolean brandLogoTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mBrandLogoLeft >= 0 && mBrandLogoLeft < mBrandLogoRight) {
				// The touch x is made relative to the view's left edge before the band test.
				int x = (int) (event.getX() - v.getLeft());
				if (mBrandLogoLeft <= x && x <= mBrandLogoRight) {
					try {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://www.vendor.example/?utm_source=bimx&utm_medium=app&utm_content=logo&utm_campaign=android")));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
			}
		}

		return false;
	}

	private static final String KEY_LOGO_ANIMATED = "logo_animated";
	private boolean mLogoAnimated;

	/**
	 * Builds the HTML page for the background WebView: with animation a centred logo appears and
	 * is then swapped for a corner logo by timers, without it only the corner logo is drawn. All
	 * sizes scale with the longer screen side over twice the density.
	 */
	private void brandLogo(WebView v, boolean animate) {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);

		// Worked numbers: a 1080 x 1920 screen at 480 dpi gives mult = 1920 / 960 * 0.28 = 0.56,
		// so the corner logo is 118 x 17 px, the centre logo 304 x 80 px and the margin 11 px.
		float dpiMult = 2 * displayMetrics.densityDpi;
		float mult = (Math.max(size.x, size.y) / dpiMult) * 0.28f;

		int cornerLogoWidth = (int) (212.0f * mult);
		int cornerLogoHeight = (int) (31.0f * mult);
		int centerLogoWidth = (int) (543.0f * mult);
		int centerLogoHeight = (int) (144.0f * mult);
		int margin = (int) (20.0f * mult);

		StringBuilder html = new StringBuilder();
		html.append("<html>");

		html.append("<head>");
		// With animation the page waits 2500 ms after load, shows the centre logo, and after
		// another 2500 ms replaces it with the corner logo.
		if (animate) {
			html.append("<script type='text/javascript'>");
			html.append("function secondPhase() {");
			html.append("\tdocument.getElementById('logo_corner').style.display = 'block';");
			html.append("\tdocument.getElementById('logo_center').style.display = 'none';");
			html.append("}");

			html.append("function loadHandler() {");
			html.append("\tdocument.getElementById('logo_corner').style.display = 'none';");
			html.append("\tdocument.getElementById('logo_center').style.display = 'block';");
			html.append("\tsetTimeout(secondPhase, 2500);");
			html.append("}");
			html.append("</script>");
		}

		html.append("</head>");

		html.append("<body style='background-color:#EDEDF2;' ");

		if (animate) {
			html.append("onload='setTimeout(loadHandler, 2500);'");
		}

		html.append(">");

		html.append("<div id='logo_corner' style='display:");
		if (animate) {
			html.append("none");
		} else {
			html.append("block");
		}

		// The corner logo is anchored at left:100% and pulled back by its width plus the margin,
		// which places it at the top right.
		html.append(";position:absolute;z-index:-1;"
				+ "left:100%;top:0%;"
				+ "width:");
		html.append(cornerLogoWidth);
		html.append("px;");
		html.append("height:");
		html.append(cornerLogoHeight);
		html.append("px;");
		html.append("margin-left:");
		html.append(-cornerLogoWidth - margin);
		html.append("px;");
		html.append("margin-top:");
		html.append(margin);
		html.append("px'>");

		// The touch band covers twice the logo width plus two margins measured from the right
		// edge. With width 1080, logo 118 and margin 11: left = 1080 - 236 - 22 = 822, right =
		// 1080 - 11 = 1069.
		mBrandLogoLeft = size.x - 2 * cornerLogoWidth - 2 * margin;
		mBrandLogoRight = size.x - margin;

		html.append("<img src='gs_logo_corner.gif'");
		html.append(" style='");
		html.append("width:");
		html.append(cornerLogoWidth);
		html.append("px;");
		html.append("height:");
		html.append(cornerLogoHeight);
		html.append("px;");
		html.append("' />");
		html.append("</div>");

		if (animate) {
			html.append("<div id='logo_center' style='display:none;position:absolute;z-index:-1;"
					+ "left:50%;top:");

			// Phones in landscape put the centre logo lower, at 80 percent of the height.
			if (!UIUtils.isTablet(this)
					&& this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				html.append("80%");
			} else {
				html.append("50%");
			}

			html.append(";"
					+ "width:");
			html.append(centerLogoWidth);
			html.append("px;");
			html.append("height:");
			html.append(centerLogoHeight);
			html.append("px;");
			html.append("margin-left:");
			// Negative half-size margins centre the logo on its left and top point.
			html.append(-centerLogoWidth / 2);
			html.append("px;");
			html.append("margin-top:");
			html.append(-centerLogoHeight / 2);
			html.append("px'>");

			html.append("<img src='gs_logo_center.gif'");
			html.append(" style='");
			html.append("width:");
			html.append(centerLogoWidth);
			html.append("px;");
			html.append("height:");
			html.append(centerLogoHeight);
			html.append("px;");
			html.append("' />");
			html.append("</div>");
		}

		html.append("</body>");
		html.append("</html>");

		// JavaScript is enabled only when the timer script is in the page.
		if (animate) {
			v.getSettings().setJavaScriptEnabled(true);
		}

		v.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		// API 19 and above draw the WebView on a hardware layer, older versions on a software
		// layer.
		if (Build.VERSION.SDK_INT >= 19) {
			v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// The base URL lets the relative image names resolve to the app's drawable resources.
		v.loadDataWithBaseURL("file:///android_res/drawable/",
				html.toString(), "text/html", "UTF-8", null);

		// Saved by onSaveInstanceState so a recreated activity skips the animation.
		mLogoAnimated = true;
	}

	private static final int PERMISSION_REQUEST_BIMX = 12324;

	/**
	 * Returns true when coarse location is granted or the user was already asked, and false while
	 * the explanation dialog is shown. OK in that dialog starts the system request with
	 * PERMISSION_REQUEST_BIMX.
	 */
	private boolean checkLocationPermission() {
		String title;
		String message;
		String ok;
		String[] permissionList;
		boolean permissionGranted;

		permissionGranted = true;
		int grantCoarseLocation = ContextCompat.checkSelfPermission(
				ModelBrowserActivity.this,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		if (grantCoarseLocation != PackageManager.PERMISSION_GRANTED) {
			permissionGranted = false;
		}

		// check whether the user has already been asked for the coarse
		// location permission
		boolean alreadyAsked = SettingsHelper
				.hasAlreadyAskedForCoarseLocationPermission(this);

		if (!permissionGranted && !alreadyAsked) {

			title = getString(R.string.allow_permission_dialog_title);
			// Html.fromHtml turns the br tags into the line breaks between heading and body.
			message = getString(R.string.allow_permission_dialog_heading_one)
					+ "<br />" + "<br />"
					+ getString(R.string.allow_permission_dialog_body_location);

			ok = getString(R.string.allow_permission_dialog_ok);
			permissionList = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };

			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ActivityCompat.requestPermissions(ModelBrowserActivity.this,
							permissionList, PERMISSION_REQUEST_BIMX);
				}
			};
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(title);
			builder.setMessage(Html.fromHtml(message));
			builder.setPositiveButton(ok, okListener);
			// the negative button has no caption
			builder.setNegativeButton(null, cancelListener);

			AlertDialog dialog = builder.create();
			dialog.setIcon(R.drawable.legacy_alert_icon);
			dialog.show();
			return false;

		}
		return true;
	}

	/**
	 * Marks coarse location as asked when the system returned one result per requested permission,
	 * then shows the EULA if onCreate held it back.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_BIMX: {

			// Empty arrays or mismatched lengths leave the asked flag unset, so the explanation
			// dialog can appear again on a later start.
			if (permissions.length > 0
					&& (grantResults.length == permissions.length)) {
				for (String permission : permissions) {
					if ((Manifest.permission.ACCESS_COARSE_LOCATION.compareTo(permission) == 0)) {
						SettingsHelper
								.setAlreadyAskedForCoarseLocationPermission(
										this, true);
					}
				}
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		if (!mEULAHasBeenShown) {
			mEULAHasBeenShown = true;
			ShowGSEula();
		}
	}

	/**
	 * Logs a HyperModel open with source type, cloud folder id, license string, publish date and
	 * whether an architect credit picture path is set, using -- for unknown fields and -NULL- as
	 * type when the id is not a HyperModel.
	 */
	public void logStartHyperModel(HyperModel model) {

		int modelID = model.GetID();
		if (ModelManager.Get().IsHyperModel(modelID)) {
			String type = "--";
			String folder = "--";
	
			if (model.GetSource() == ModelBase.eSources.Cloud) {
				type = "cloud";
				folder = String.format("%d", model.GetCloudFolderID());
			} else {
				type = "file";
	
			}
	
			String lic = "--";
			String pubDate = "--";
	
			lic = LicenseManager.getInstance().licenseStringForModel(modelID);
			if (model.GetPublishDate() != null) {
				pubDate = model.GetPublishDate().getString();
			}
			String hasCleanUp = "--";
			if (model.GetArchitectCreditPicturePath().length() > 0) {
				hasCleanUp = "YES";
			}
	
			NetLogger.HypermodelOpened(type, folder, lic, pubDate, hasCleanUp);
	
		} else {
			NetLogger.HypermodelOpened("-NULL-", "--", "--", "--", "--");
	
		}
	}

	/**
	 * Pending imports from outside the app; versioning is true only for files chosen through the
	 * storage picker.
	 */
	private static final String SCHEME_FILE = "file";
	private static final String SCHEME_CONTENT = "content";
	private static final int ACTIVITY_STORAGE_ACCESS_REQUEST_CODE = 100;

	private File mExternalFile;
	private boolean mExternalFileVersioning;
	private Uri mExternalStream;
	private boolean mExternalStreamVersioning;

	private String mDelayedExtensionInstallUrlString;
	private WeeklyTipView mWeeklyTipView;
	private boolean mWeeklyTipViewVisible;

	/**
	 * Stores a launch intent's file or content URI for onResume to import; only a fresh start
	 * counts.
	 */
	private void checkExternallyOpenedFile(Bundle savedInstanceState) {
		Intent intent = getIntent();
		Uri intentData = intent.getData();
		// Only handle the launch intent on a fresh start, not after a restore
		if (savedInstanceState == null && intentData != null
				&& intentData.getScheme().equals(SCHEME_FILE)) {
			String fileUrlString = intentData.toString().replaceAll(" ", "%20");
			mExternalFile = new File(URI.create(fileUrlString));

			Resources.isOutDated(mExternalFile.getAbsolutePath());
		}

		if (savedInstanceState == null && intentData != null
				&& intentData.getScheme().equals(SCHEME_CONTENT)) {
			mExternalStream = intentData;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		handleOpenIn(intent);
	}

	/**
	 * Handles ACTION_VIEW links: element and document hosts are retried until the model list is
	 * ready, installExtension stores its url for onResume, and the rest apply share tickets and
	 * start a download chosen by the type parameter.
	 */
	private void handleOpenIn(Intent intent) {
		boolean shouldHandleOpenIn = Intent.ACTION_VIEW.equals(intent.getAction());
		if (!shouldHandleOpenIn) {
			return;
		}

		Uri uri = Uri.parse(intent.getDataString());
		Log.d("EXT", "handleOpenIn, uri=" + uri.toString());

		String host = uri.getHost();
		if (!Strings.isNullOrEmpty(host)
				&& (host.equalsIgnoreCase("showElementIn3dContext")
						|| host.equalsIgnoreCase("showHypermodelContents") || host
							.equalsIgnoreCase("show2dDocument"))) {
			// Retried on a background thread because openAndShowURL refuses until ModelManager's
			// first refresh has ended.
			new Thread(new TryShowingElemAgain(uri)).start();
			return;
		} else if (!Strings.isNullOrEmpty(host)
				&& host.equalsIgnoreCase("installExtension")) {
			String extensionUrlString = uri.getQueryParameter("url");
			if (!Strings.isNullOrEmpty(extensionUrlString)) {
				mDelayedExtensionInstallUrlString = extensionUrlString;
			}
		}

		String folderID = uri.getQueryParameter("folderId");
		int cloudFolderId = 0;
		if (!Strings.isNullOrEmpty(folderID)) {
			// folderId must be numeric; a missing value leaves 0, which later skips saving the
			// share link.
			cloudFolderId = Integer.parseInt(folderID);
		}

		String protocol = uri.getQueryParameter("protocol");
		if(Strings.isNullOrEmpty(protocol)){
			protocol = "https";
		}
		protocol += "://";
		String ticket = ShareLinkUtils.extractShareTicket(uri);
		if (!Strings.isNullOrEmpty(ticket)) {
			ShareLinkUtils.DecodeTicketResult result = LicenseManager.getInstance()
					.applyTicket(ticket, cloudFolderId);

			if (result != null) {
				// Error codes 1 and 7 count as an old ticket; only then, with an old-style link
				// and a positive folder id, is the share link saved, with an empty callback.
				boolean oldTicket = (result.getErrorCode() == 1 || result
						.getErrorCode() == 7);
				if (oldTicket && ShareLinkUtils.isOldSharingLink(uri)) {
					String shareUrl = protocol
							+ uri.getHost() + uri.getPath();

					if (!Strings.isNullOrEmpty(shareUrl) && (cloudFolderId > 0)) {
						ModelManager.Get().SaveSharelink(shareUrl,
								cloudFolderId, ticket,
								new ModelManager.SaveSharelinkCallback() {
									@Override
									public void Run(
											ModelManager.ShareLinkResult result, String modelList) {}
								});
					}
				}

				LicenseManager.getInstance().showTicketDialog(result,
						getFragmentManager());
			}
		}

		String type = uri.getQueryParameter("type");
		if (!Strings.isNullOrEmpty(type)) {
			if (type.equalsIgnoreCase("HyperModel")) {
				downloadHyperModel(protocol, uri);
			} else if (type.equalsIgnoreCase("3D")) {
				download3DModel(protocol, uri);
			}
		}
	}

	private void download3DModel(String protocol, Uri uri) {
		String name = uri.getQueryParameter("name");

		if (Strings.isNullOrEmpty(name)) {
			return;
		}

		if (!Network.IsNetworkAvailable()) {
			ModelHandlingAlert.createWithModelName(
					ModelHandlingAlert.Type.NoInternetConnection, name).show(
					getFragmentManager(), "dialog");
			return;
		}

		int port = uri.getPort();
		String portString = "";
		if (port > 0 && port != 80) {
			portString = ":" + String.valueOf(port);
		}

		String urlString = protocol
				+ uri.getHost() + portString + uri.getPath();

		BaseApplication.getInstance().getModelManagerEventHandler().download3DModel(urlString, name);

		// The flag makes the next refresh-complete broadcast start polling so the new row shows
		// its progress.
		mWatchProgressAfterRefresh = true;
		refresh(false);
	}

	/**
	 * Uses the same URL rule as download3DModel and also needs a numeric folderId.
	 */
	private void downloadHyperModel(String protocol, Uri uri) {
		String name = uri.getQueryParameter("name");
		String folderID = uri.getQueryParameter("folderId");

		if (Strings.isNullOrEmpty(name) || Strings.isNullOrEmpty(folderID)) {
			return;
		}

		if (!Network.IsNetworkAvailable()) {
			ModelHandlingAlert.createWithModelName(
					ModelHandlingAlert.Type.NoInternetConnection, name).show(
					getFragmentManager(), "dialog");
		}

		int port = uri.getPort();

		String portString = "";
		if (port > 0 && port != 80) {
			portString = ":" + String.valueOf(port);
		}

		String urlString = protocol
				+ uri.getHost() + portString + uri.getPath();

		int folderId = Integer.parseInt(folderID);
		BaseApplication.getInstance().getModelManagerEventHandler().downloadHyperModel(urlString, name,
				folderId);
		mWatchProgressAfterRefresh = true;
		refresh(false);

	}

	/**
	 * Returns false while ModelManager's first refresh has not ended so the caller retries;
	 * otherwise it posts the work to the UI thread and returns true whatever the URL holds.
	 */
	private boolean openAndShowURL(final Uri url) {

		if (!ModelManager.Get().IsFirstRefreshEnded()) {
			return false;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (url.getScheme().equalsIgnoreCase("bimxapplication")) {
					String host = url.getHost();
					if (host.equalsIgnoreCase("showElementIn3dContext") ||
                            host.equalsIgnoreCase("showHypermodelContents") ||
                            host.equalsIgnoreCase("show2dDocument")
					) {
						String modelName = url.getQueryParameter("hypermodel");
                        // element_guids is read first and element is the fallback. Guids are
                        // comma-separated, so a,b gives two entries and no value gives an empty
                        // array.
                        String guidsString = url.getQueryParameter("element_guids");
						if ( guidsString == null) {
                            guidsString = url.getQueryParameter("element");
                        }
						String cameraPositionString = url
								.getQueryParameter("cameraPos");
						String viewVectorString = url
								.getQueryParameter("viewDirection");

						String layoutGuid = url.getQueryParameter("layoutGuid");

						if (modelName == null) {
							OpenInShowElemAlert
									.create(OpenInShowElemAlert.ShowElemError.MalformedURL)
									.show(getFragmentManager(), "dialog");
							return;
						}

						String[] guids = new String[0];
						if ( guidsString != null) {
                            guids = TextUtils.split(guidsString,",");
                        }

						ModelManager manager = ModelManager.Get();
						int modelID = manager.FindHyperModelWithName(modelName);

						// An id greater than 0 counts as a match; any other value shows the
						// missing-hypermodel alert.
						if (modelID > 0) {
							HyperModel model = manager.FindHyperModel(modelID);
							openModel(
									model,
									guids,
									parseCameraPositionAndOrientation(
											cameraPositionString,
											viewVectorString), url, layoutGuid);
						} else {
							OpenInShowElemAlert
							.create(OpenInShowElemAlert.ShowElemError.HypermodelMissing)
							.show(getFragmentManager(), "dialog");
						}
					}
				}
			}
		});
		return true;
	}

	/**
	 * Each failed attempt sleeps 200 ms and starts a fresh thread, so attempts repeat every 200 ms
	 * until the first refresh ends, with no limit on their number.
	 */
	private class TryShowingElemAgain implements Runnable {
		private Uri mUri;

		public TryShowingElemAgain(Uri uri) {
			mUri = uri;
		}

		@Override
		public void run() {
			if (!openAndShowURL(mUri)) {
				try {
					Thread.sleep(200);

					new Thread(new TryShowingElemAgain(mUri)).start();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * When extension install is enabled, shows a progress bar, installs from the URL and reports
	 * the outcome in a dialog whose OK asks the new extension for its credentials; otherwise shows
	 * a purchase alert and logs the refusal.
	 */
	private void installExtensionFromUrlString(String urlString) {
		if (ExtensionManager.getInstance().isExtensionInstallEnabled()) {

			if (BaseApplication.ProgressView() != null
					&& !BaseApplication.ProgressView().isProgressBarVisible()) {
				BaseApplication.ProgressView().initProgressBar();
			}

			final ModelBrowserActivity context = this;
			ExtensionManager.getInstance().installExtensionFromUrl(urlString,
					new ExtensionManager.InstallationListener() {
						@Override
						public void onCompletion(
								final ExtExtension installedExtension) {

							if (BaseApplication.ProgressView() != null
									&& BaseApplication.ProgressView()
											.isProgressBarVisible()) {
								BaseApplication.ProgressView()
										.removeProgressBar();
							}

							AlertDialog.Builder builder = new AlertDialog.Builder(
									context);
							builder.setTitle("Extensions");
							if (installedExtension != null) {
								builder.setMessage("Successfully installed extension: "
										+ installedExtension.getName());

                                NetLogger.extLoadedExtension(installedExtension.getName(),
                                        installedExtension.getDeveloperId(),
                                        installedExtension.getIsEncoded());
                            } else {
								builder.setMessage("Failed to install extension");
							}

							builder.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											if (installedExtension != null) {
												installedExtension
														.askUserToInputAllCredentials(context);
											}
										}
									});

							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
		} else {
			int currentModelID = ModelManager.Get().GetCurrentHyperModelID();
			LicenseManager.getInstance().purchaseAlert(currentModelID,
					LicenseManager.PurchaseAlertCause.ExtensionInstall, getFragmentManager());
			ExtensionManager.getInstance()
					.logRefusedToInstallExtensionFromUrl(urlString);
		}
	}

	/**
	 * Snapshot of the values the watch tick compares; state is held as Object and compared with
	 * equals.
	 */
	private static class HyperModelMetadata {
		HyperModelMetadata(Object state, long size, boolean hasUpdate) {
			this.state = state;
			this.size = size;
			this.hasUpdate = hasUpdate;
		}

		public Object state = null;
		public long size = 0;
		public boolean hasUpdate = false;
	}

	private HashMap<Integer, HyperModelMetadata> mHyperModelMetadata;

	/**
	 * Rebuilds the snapshot from scratch; it stays null when there are no HyperModels, and the
	 * watch tick then treats every model it later sees as new.
	 */
	private void refreshHyperModelMetadata() {
		mHyperModelMetadata = null;

		ArrayList<HyperModel> hyperModels = ModelManager.Get()
				.GetHyperModels();

		if (hyperModels != null) {
			for (HyperModel model : hyperModels) {
				if (mHyperModelMetadata == null) {
					mHyperModelMetadata = new HashMap<Integer, HyperModelMetadata>();
				}

				mHyperModelMetadata.put(model.GetID(),
						new HyperModelMetadata(model.GetState(), model
								.GetSize(), model.HasUpdate()));
			}
		}
	}

	/**
	 * Reloads the list while keeping its scroll position: the list state is saved before the
	 * adapter is reset and restored after.
	 */
	private void reloadAdapter() {
		ModelManager.Get().refreshStoredState();
		refreshHyperModelMetadata();
		Parcelable state = mListView.onSaveInstanceState();
		mAdapter.reloadData();
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.onRestoreInstanceState(state);
		int count = mAdapter.getCount();

		// Any stored 3D model, HyperModel or import ends first-start mode.
		if (mAdapter.hasLegacy3DModel() || mAdapter.hasHyperModel() || mAdapter.hasImport()) {
			SettingsHelper.setFirstStartHM(this, false);
		}

		// An empty list starts the demo unpack task, which reports through FirstTimeImplement.
		if (count <= 0) {
			new FirstTimeStartAsyncTask(new FirstTimeImplement(), getApplicationContext()).execute();
		}

		boolean isFirstStart = SettingsHelper.isFirstStartHM(this);

		// A first start only clears the flag; intro popups wait for a later reload.
		if (isFirstStart) {
			SettingsHelper.setFirstStartHM(this, false);

		} else if (mDisplayIntroPopupIfNecessary) {
			mDisplayIntroPopupIfNecessary = false;

			// Shows the what's-new panel when its stored version is old; otherwise starts the
			// weekly tip hash download, cancelling any earlier one, and the result arrives in
			// onWeeklyTipCheckFinished.
			if (!BaseApplication.getInstance().wereIntroScreensAlreadyShown()
					&& !mWelcomeScreenWasShown) {
				if (!showNewFeaturesViewAfterAppUpdate()) {
					if (mWeeklyTipDownloadHashTask != null) {
						mWeeklyTipDownloadHashTask.cancel(false);
						mWeeklyTipDownloadHashTask = null;
					}

					mWeeklyTipDownloadHashTask = WeeklyTipHelper.startHashDownloadAsync(this);
				} else {
					showNewFeaturesView();
				}
			}
		}
	}

	private WeeklyTipHelper.DownloadHashTask mWeeklyTipDownloadHashTask;

    /**
     * A non-null hash shows the tip panel when tips are enabled, or else stores the hash as seen
     * and marks the intro screens shown. A null hash marks them shown and refreshes an empty list
     * once.
     */
    public void onWeeklyTipCheckFinished(String currentHash) {
        mWeeklyTipDownloadHashTask = null;
        if (currentHash != null) {
            if (SettingsHelper.isWeeklyTipsEnabled(this)) {
                showWeeklyTipView(currentHash);

            } else {
                SettingsHelper.setLastWeeklyTipHash(this, currentHash);
                BaseApplication app = BaseApplication.getInstance();
                app.sendWeeklyTipLog();
                app.setIntroScreensAlreadyShown(true);
            }

        } else {
            BaseApplication.getInstance().setIntroScreensAlreadyShown(true);
            if (firstReload && mAdapter.getCount() <= 0) {
                firstReload = false;
                refresh(false);
            }
        }
    }

    private NewFeaturesView mNewFeaturesView;
    private boolean mNewFeaturesViewVisible;

    /**
     * Checks whether the what's-new screen still has to be shown.
     *
     * @return TRUE if the stored what's-new version is older than the current one, else FALSE
     */
    private boolean showNewFeaturesViewAfterAppUpdate() {
        // just removes the former key
        SettingsHelper.removeAppLastStartVersionCodeKey(this);

        // A stored value of 0 is below 1 so the panel shows; hideDetailsPopup stores 1, after
        // which this returns false.
        final int dialogVersionCodeOfWhatsNewSplashScreen = 1;

        // check the new key
        int lastStartWhatsNewVersion = SettingsHelper.getAppLastStartWhatsNewVersion(this);
        return (lastStartWhatsNewVersion < dialogVersionCodeOfWhatsNewSplashScreen);
    }

    public boolean isNewFeaturesViewVisible() {
        return mNewFeaturesViewVisible;
    }

    /**
     * Phones hide the list and action bar for a full-screen panel; tablets dim the action bar and
     * show the panel over the list. Pull to refresh is off while the panel is up.
     */
    private void showNewFeaturesView() {
        mNewFeaturesViewVisible = true;

        mPullToRefreshLayout.setEnabled(false);

        if (!UIUtils.isTablet(this)) {
            mListView.setVisibility(View.GONE);
            mActionBar.hide();
        } else {
            mActionBar.setOverlayVisibilty(true);
        }

        mNavigationController.pushWidget(mNewFeaturesView, false);
        mNavigationController.setVisibility(View.VISIBLE);
    }

    public void hideNewFeaturesView() {
        hideDetailsPopup();
    }

    public boolean isWeeklyTipViewVisible() {
        return mWeeklyTipViewVisible;
    }

    private void showWeeklyTipView(String weeklyTipHash) {
        mWeeklyTipViewVisible = true;

        // The tip log is sent when the panel is shown, and the hash chooses the tip to load.
        BaseApplication.getInstance().sendWeeklyTipLog();

        mPullToRefreshLayout.setEnabled(false);
        mWeeklyTipView.loadWeeklyTip(weeklyTipHash);

        if (!UIUtils.isTablet(this)) {
            mListView.setVisibility(View.GONE);
            mActionBar.hide();
        } else {
            mActionBar.setOverlayVisibilty(true);
        }

        mNavigationController.pushWidget(mWeeklyTipView, false);
        mNavigationController.setVisibility(View.VISIBLE);
    }

    public void hideWeeklyTipView() {
        hideDetailsPopup();
    }

	private void ShowGSEula() {
		// The EULA's completion Runnable is empty; a Handler bound to the current thread is passed
		// along.
		new GSEula(this, new Runnable() {
			@Override
			public void run() {

			}
		}, new Handler()).show();
	}

	/**
	 * Saves the top panel by its simple class name, the popup flags, the selected model's name and
	 * the logo flag; the detail panel's model is written back to ModelManager for onCreate to use.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		ModelManager manager = ModelManager.Get();

		if (mNavigationController.getVisibility() == View.VISIBLE) {
			View child = mNavigationController.getCurrentView();
			String className = child.getClass().getSimpleName();

			outState.putString("navControllerChild", className);

			if (className.equals("MarketSegmentation")) {
				((MarketSegmentation) child).saveInstanceState(outState);
			}

			manager.setModelBase (mModelDetailView.getData());
		}

		if (mSettingsPopupOn) {
			outState.putBoolean("settings_on", true);
            outState.putBoolean("settings_advanced", mSettingAdvancedShow);
            outState.putBoolean("settings_print", mSettingsPrintShow);
		}

		if (mModelActionPopupOn) {
			outState.putBoolean(KEY_MODEL_ACTION_ON, mModelActionPopupOn);
		}

		if (mSelectedModel != null) {
			outState.putString("selectedModelName", mSelectedModel.GetName());
		}

		if (mLogoAnimated) {
			outState.putBoolean(KEY_LOGO_ANIMATED, mLogoAnimated);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Server push counts only when the network is available; example: a push with no network does
	 * a plain refresh with false.
	 */
	public void refresh(boolean serverPush) {
		ModelManager.Get()
				.DoRefresh(Network.IsNetworkAvailable() && serverPush);
	}

	// -- start project loading --
	private boolean mWatchProgressAfterRefresh;

	private static final String KEY_MODEL_ACTION_ON = "model_action_on";
	private static final int ANIMATION_OVERLAY_DURATION = 1000;
	private ToolTipRelativeLayout mModelBrowserTooltip;
	private ToolTipView mToolip;
	private RelativeLayout mModelBrowserOverLay;

	/**
	 * Opens a model by kind: HyperModels load through the event handler and reach the viewer via
	 * mHyperModelOpenReceiver, packages unpack, compat 3D models are copied into the documents
	 * directory, and BIMx3DModels start the viewer directly. Models in progress or with a format
	 * version error are not opened.
	 */
	private void openModel(ModelBase data, String[] openInElementGuids,
			float[] cameraPositionAndViewDirectionToSet, Uri originalUrl,
			String layoutGuid) {
		// Pending open-in values are cleared first so that an early return or a non-HyperModel
		// never passes stale ones to the viewer.
		mOpenInElementGuids = null;
		mCameraPositionAndViewDirectionToSet = null;
		mLayoutGuid = null;
		ModelManager manager = ModelManager.Get();
		if (data.IsInProgressState()) {
			return;
		}

		if (data.HasFormatVersionError()) {
			ModelHandlingAlert.create(ModelHandlingAlert.Type.WrongFormatVersion)
					.show(getFragmentManager(), "dialog");
			return;
		}

		// The current document is closed before the new model becomes ModelManager's base.
		manager.CloseCurrentDocument();
		manager.setModelBase(data);
		mModelDetailView.setActivity(this);
		mModelDetailView.setData(data);

		if (data instanceof HyperModel) {
			startProgressBar(data.GetName(), true);

			if (data.IsInProgressState()) {
				return;
			}

			SharedPreferences.Editor editor = getSharedPreferences(
					"bimx_preferences", Context.MODE_PRIVATE).edit();
			
			editor.putBoolean("settings_flymode", true);
            
            if(getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE).getBoolean("markers_show", true) &&
            		!getSharedPreferences("bimx_preferences", Context.MODE_PRIVATE).getBoolean("markers_show", false)){
            	editor.putBoolean(
            			"markers_show", true);
            }

			editor.commit();

			HyperModel hyperModel = (HyperModel) data;
			logStartHyperModel(hyperModel);
			// Stored just before loading starts; the open receiver consumes them at 100 percent.
			mOpenInElementGuids = openInElementGuids;
			mCameraPositionAndViewDirectionToSet = cameraPositionAndViewDirectionToSet;
			mOriginalUrl = originalUrl;
			mLayoutGuid = layoutGuid;

			getModelManagerEventHandler().startWithHypermodel(hyperModel);
		} else if (data instanceof BIMxPackage) {
			unpackBIMxPackage((BIMxPackage) data);
		} else if (data instanceof CompatBIMx3DModel) {
			FileScanner.fileImported(data.GetPath());

			startCopyProgress();
			copyFile(data.GetPath(),
					BXHelper.GetPublicDocumentsDirectory(),
					false);
		} else if (data instanceof BIMx3DModel) {
			String path = data.GetPath();

			if (data.IsInProgressState()) {
				return;
			}

			File f;

			// #PKGPATH# marks a path inside the app's data directory. Example:
			// #PKGPATH#demo/m.bimx resolves to demo/m.bimx under FileSystem.getDataDir.
			if (path.startsWith("#PKGPATH#")) {
				f = new File(FileSystem.getDataDir(this), path.replace(
						"#PKGPATH#", ""));
			} else {
				f = new File(path);
			}

			// 3D viewer settings are reset to perspective, fly mode, no clipping, no stereo and
			// shading 0 before every open.
			SharedPreferences.Editor editor = getSharedPreferences(
					"bimx_preferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("settings_stereo_3d", false);
			editor.putBoolean("settings_flymode", true);
			editor.putBoolean("settings_clipmode", false);
			editor.putBoolean("settings_projection_perspective", true);
			editor.putBoolean("settings_projection_ortho", false);
			editor.putString("settings_shading", "0");
			editor.commit();

			Map<BIMxFile.Metadata, String> metadata = new HashMap<BIMxFile.Metadata, String>();
			metadata.put(BIMxFile.Metadata.ProjectName, data.GetName());
			Intent intent = ViewerActivity.startWithIntent(this,
					f.getAbsolutePath(), metadata);
			intent.putExtra("viewer_mode", ViewerActivity.MODE.MODE_3D.ordinal());
			startActivity(intent);

		}
	}

	private String mLayoutGuid;

	private int _touchPosX;
	private int _touchPosY;

	/**
	 * Records the last touch point and returns false so the list still handles the event;
	 * onItemClick uses the point to detect taps on a cell's info areas.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		_touchPosX = (int) event.getX();
		_touchPosY = (int) event.getY();

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap on the info or update-info area runs that action instead of opening the model.
		if (view instanceof ModelCellView) {
			ModelCellView mcv = (ModelCellView) view;
			if(mcv.isInfoTouched(_touchPosX, _touchPosY)){
				mcv.clickInfo();
				return;
			}else if(mcv.isUpdateInfoTouched(_touchPosX, _touchPosY)){
				mcv.clickUpdateInfo();
				return;				
			}
		}

		ModelBase data = mAdapter.getModel(position);
		if (data != null) {
			openModel(data, null, null, null, null);
		}
	}

	/**
	 * Builds the context menu: delete always, then refresh for a HyperModel with an update or info
	 * when it has some, info for 3D models with info, unpack for packages. Compat 3D models get no
	 * menu and the method returns false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		ModelBase data = mAdapter.getModel(position);
		if (data == null) {
			return false;
		}

		mSelectedModel = data;

		ArrayList<String> actions = new ArrayList<String>();
		actions.add(getApplicationContext().getString(
				R.string.model_activity_context_menu_delete));

		if (mSelectedModel instanceof HyperModel) {
			if (((HyperModel) mSelectedModel).HasUpdate()) {
				actions.add(getApplicationContext().getString(
						R.string.model_activity_context_menu_refresh));
			} else {
				if (((HyperModel) mSelectedModel).HasInfo()) {
					actions.add(getApplicationContext().getString(
							R.string.model_activity_context_menu_info));
				}
			}
		} else if (mSelectedModel instanceof BIMx3DModel) {
			if (((BIMx3DModel) mSelectedModel).HasInfo()) {
				actions.add(getApplicationContext().getString(
						R.string.model_activity_context_menu_info));
			}
		} else if (mSelectedModel instanceof BIMxPackage) {
			actions.add(getApplicationContext().getString(
					R.string.model_activity_context_menu_unpack));
		} else if (mSelectedModel instanceof CompatBIMx3DModel) {
			return false;
		}

		ModelHandlingAlert.createWithActions(ModelHandlingAlert.Type.ContextMenu,
				actions).show(getFragmentManager(), "dialog");

		return true;
	}

	/**
	 * Matches the chosen label against the same strings used to build the menu, so labels and this
	 * mapping must change together. Refresh and info both open the detail panel.
	 */
	public void modelCellAction(String action) {
		if (action.equals(getString(R.string.model_activity_context_menu_delete))) {
			ModelManager.Get().DeleteModel(mSelectedModel.GetID());
			refresh(false);
		} else if (action.equals(getString(R.string.model_activity_context_menu_refresh))) {
			showModelDetail(mSelectedModel);
		} else if (action.equals(getString(R.string.model_activity_context_menu_info))) {
			showModelDetail(mSelectedModel);
		} else if (action.equals(getString(R.string.model_activity_context_menu_unpack))) {

			unpackBIMxPackage((BIMxPackage)mSelectedModel);

			refresh(false);
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		refresh(true);
	}
	
	/**
	 * Shows the settings fragment: on tablets inside a tooltip whose LinearLayout carries id 10001
	 * as container, on phones in settings_root with SETTINGS mode. Advanced and print fragments
	 * are stacked on top when their flags are set, as after a restore.
	 */
	public void onShowSettings() {
		removeActivePopup();

		int containerId = R.id.settings_root;
		if (UIUtils.isTablet(this)) {
			LinearLayout root = new LinearLayout(this);
			root.setId(10001);

			// 300 dp converted to pixels; at density 3.0 that is 900 px.
			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 300,
					getResources().getDisplayMetrics());

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					width, ViewGroup.LayoutParams.WRAP_CONTENT);
			root.setLayoutParams(layoutParams);

			mToolip = mModelBrowserTooltip
					.showToolTipForView(
							new ToolTip().enableSideArrow(false)
									.withContentView(root).withColor(Color.WHITE)
									.withShadow(true),
							mActionBar.getSettingIcon());
			showOverlay();
			containerId = 10001;
		} else {
			findViewById(R.id.settings_root).setVisibility(View.VISIBLE);
			mMode = MODE.SETTINGS;
			mActionBar.update();
		}
		mSettingsPopupOn = true;

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mSettingHM = SettingsFragment.create();
		mSettingHM.setSettingsListener(this);		
		ft.add(containerId, mSettingHM);
		ft.addToBackStack("settings");
		ft.commit();
		if(mSettingAdvancedShow){
			FragmentTransaction fa = getFragmentManager().beginTransaction();
			mAdvancedSettings = SettingsAdvanced.create(false, false, false, null);
			fa.hide(mSettingHM);
			fa.add(containerId, mAdvancedSettings);
			fa.addToBackStack("AdvancedSettings");
			fa.commit();
		}
		if(mSettingsPrintShow){
			FragmentTransaction fa = getFragmentManager().beginTransaction();
			mPrintSettings = SettingsPrint.create(false, false,false, false, null);
			fa.hide(mSettingHM);
			fa.add(containerId, mPrintSettings);
			fa.addToBackStack("PrintSettings");
			fa.commit();
		}
	}

	/**
	 * Same container rules as onShowSettings, holding the storage access fragment and using
	 * MODEL_ACTION mode on phones.
	 */
	public void onShowModelActions() {
		removeActivePopup();

		int containerId = R.id.settings_root;
		if (UIUtils.isTablet(this)) {
			LinearLayout root = new LinearLayout(this);
			root.setId(10001);

			int width = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 300,
					getResources().getDisplayMetrics());

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					width, ViewGroup.LayoutParams.WRAP_CONTENT);
			root.setLayoutParams(layoutParams);

			mToolip = mModelBrowserTooltip
					.showToolTipForView(
							new ToolTip().enableSideArrow(false)
									.withContentView(root).withColor(Color.WHITE)
									.withShadow(true),
							mActionBar.getModelActionIcon());
			showOverlay();
			containerId = 10001;
		} else {
			findViewById(R.id.settings_root).setVisibility(View.VISIBLE);
			mMode = MODE.MODEL_ACTION;
			mActionBar.update();
		}

		mModelActionPopupOn = true;

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		mStorageAccess = new StorageAccessFragment();
		mStorageAccess.setSettingsListener(this);
		
		ft.add(containerId, mStorageAccess);
		ft.addToBackStack("StorageAcces");

		ft.commit();
	}

	/**
	 * Pops up to three back stack entries, matching main settings plus advanced or print, then
	 * removes the tooltip and overlay on tablets or hides settings_root on phones. Nothing happens
	 * when neither popup is marked on.
	 */
	public void removeActivePopup() {
		if (mSettingsPopupOn || mModelActionPopupOn) {
			mSettingsPopupOn = false;
			mSettingAdvancedShow = false;
			mSettingsPrintShow = false;
			mModelActionPopupOn = false;
			if (getFragmentManager().getBackStackEntryCount() > 2) {
				getFragmentManager().popBackStackImmediate();
			}
			if (getFragmentManager().getBackStackEntryCount() > 1) {
				getFragmentManager().popBackStackImmediate();
			}	
			if (getFragmentManager().getBackStackEntryCount() > 0) {
				getFragmentManager().popBackStackImmediate();				
			}

			
			if (UIUtils.isTablet(this)) {
				if (mToolip != null) {
					mToolip.remove();
					mToolip = null;
				}

				hideOverlay();
			} else {
				findViewById(R.id.settings_root).setVisibility(View.GONE);

				mMode = MODE.BROWSER;
				mActionBar.update();
			}

		}
	}

	/**
	 * Back closes, in order, the advanced or print level, the whole popup, the top navigation
	 * panel, and only then the activity; onKeyDown already consumes back while the navigation
	 * controller is visible.
	 */
	@Override
	public void onBackPressed() {
		if(mSettingAdvancedShow){
			getFragmentManager().popBackStack();
			mSettingAdvancedShow = false;
			return;
		}
		if(mSettingsPrintShow){
			getFragmentManager().popBackStack();
			mSettingsPrintShow = false;
			return;
		}
		if (mSettingsPopupOn || mModelActionPopupOn) {
			removeActivePopup();
			return;
		}

		if (mNavigationController != null
				&& mNavigationController.getVisibility() == View.VISIBLE) {
			mNavigationController.popTopWidget();
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void removeMessagesPopup() {
		hideDetails();
	}

	private void deleteHyperModelUpdate(HyperModel model) {
		// The detail panel is closed before its model's update files are deleted.
		hideDetails();
		getModelManagerEventHandler().deleteHyperModelUpdateFiles(model);
	}

	private MarketSegmentation mMarketSegmentation;

	public void hideDetails() {
		hideDetailsPopup();
	}

	/**
	 * Clears only the first set flag among info, what's-new and weekly tip; what's-new also stores
	 * version 1 so it does not return. Then hides and resets the navigation controller, closes the
	 * soft keyboard and restores the list and action bar.
	 */
	private void hideDetailsPopup() {
		BaseApplication app = BaseApplication.getInstance();
		if (mInfoEnable) {
			mInfoEnable = false;
		} else if (mNewFeaturesViewVisible) {
			mNewFeaturesViewVisible = false;
			SettingsHelper.setAppLastStartWhatsNewVersion(this, 1);
			app.setIntroScreensAlreadyShown(true);

		} else if (mWeeklyTipViewVisible) {
			mWeeklyTipViewVisible = false;
			mWeeklyTipView.onDialogDismissed();
			app.setIntroScreensAlreadyShown(true);
		}

		mPullToRefreshLayout.setEnabled(true);
		mNavigationController.setVisibility(View.GONE);
		mNavigationController.resetController();

		if (this.getCurrentFocus() != null) {

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					0);

		}

		mListView.setVisibility(View.VISIBLE);
		mActionBar.setOverlayVisibilty(false);
		mActionBar.show();
	}

	public void unpackBIMxPackage(BIMxPackage model) {
		// The refresh is requested before the unpack starts, with the flag set so polling begins
		// on the refresh-complete broadcast.
		mWatchProgressAfterRefresh = true;
		refresh(false);

		getModelManagerEventHandler().unpackBIMxPackage(model);
	}

	/**
	 * Closes the panels, starts the update, and sets polling to begin after the refresh lists the
	 * model's new state.
	 */
	private void updateHyperModel(HyperModel model) {
		hideDetails();
		getModelManagerEventHandler().updateHyperModel(model);
		mWatchProgressAfterRefresh = true;
		refresh(false);
	}

	/**
	 * Synchronized with stopProgressIfNeeded so concurrent calls never start a second polling
	 * thread.
	 */
	private synchronized void watchProgress() {
		if (mUpdaterThread == null) {
			mUpdaterThread = new UpdateThread(this);
			mUpdaterThread.start();
		}
	}

	/**
	 * Stops polling only when the event handler reports no running task.
	 */
	private synchronized void stopProgressIfNeeded() {
		if (getModelManagerEventHandler().getRunningTaskCount() <= 0) {
			if (mUpdaterThread != null) {
				mUpdaterThread.cancel();
				mUpdaterThread = null;

			}
		}
	}

	public void startProgressBar(String modelTitle, boolean isHyperModel) {
		// initialize progress bar

		String title;

		if (isHyperModel) {
			title = getString(R.string.model_loading_progress_title);
		} else {
			title = getString(R.string.model_loading_progress_title_3d);
		}

		// Example: a HyperModel named Villa gives the loading title followed by "Villa" in quotes.
		title += " \"" + modelTitle + "\"";

		BaseApplication.ProgressView().initProgressBar(title);
	}

	public void setProgressBar(int progress) {
		BaseApplication.ProgressView().invalidateProgressBar(progress);
	}

	/**
	 * Posts reloadAdapter to the UI thread every 800 ms until cancel is called; cancel only sets a
	 * flag, so one more reload can still be posted after it.
	 */
	private class UpdateThread extends Thread {
		private boolean mCanceled = false;
		private final Context mContext;

		public UpdateThread(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			super.run();

			while (!mCanceled) {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadAdapter();

					}
				});

				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public synchronized void cancel() {
			mCanceled = true;
		}
	}

	private static final boolean DISABLE_MARKET_SEGMENTATION = true;
	private ModelDetailView mModelDetailView;

	// Overlay
	private void showOverlay() {
		// Fades the overlay in over 1000 ms; tapping it closes the active popup.
		Animation a;
		a = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		a.setDuration(ANIMATION_OVERLAY_DURATION);
		a.setStartOffset(0);

		a.setStartTime(System.currentTimeMillis());

		mModelBrowserOverLay.startAnimation(a);
		mModelBrowserOverLay.setVisibility(View.VISIBLE);
		mModelBrowserOverLay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeActivePopup();
			}
		});
		mActionBar.setOverlayVisibilty(true);
	}

	private void hideOverlay() {
		mModelBrowserOverLay.setVisibility(View.GONE);
		mActionBar.setOverlayVisibilty(false);
	}

	private ForgotPasswordView mForgotPassword;

	/**
	 * Pushed with true like the join and server panels, unlike the detail and intro panels, which
	 * are pushed with false.
	 */
	private void showForgotPasswordView(int modelId) {

		mForgotPassword = new ForgotPasswordView(this);
		mForgotPassword.setModelId(modelId);

		mForgotPassword.setListener(this);

		mNavigationController.pushWidget(mForgotPassword, true);
	}

	private JoinView mJoinView;

	/**
	 * Join panel for the model id with cloud folder and first login both off; login errors update
	 * it through mLoginReceiver.
	 */
	private void showJoinView(int id) {
		boolean isCloudFolder = false;
		boolean isFirstLogin = false;
		mJoinView = new JoinView(mNavigationController.getContext(), id,
				isCloudFolder, isFirstLogin);
		mJoinView.setListener(this);
		mNavigationController.pushWidget(mJoinView, true);
	}

    /**
     * Shows the survey only when surveyResults.dat holds no answer under MarketSegmentation; the
     * first button logs and stores a non-null result, and both buttons close the panel.
     */
    private void showMarketSegmentation(Bundle savedInstanceState) {
        final String resultFile = BXHelper.GetPrivateDocumentsDirectory() + "surveyResults.dat";

		String key = "MarketSegmentation";
		String alreadyAnswered = SurveyResults.getResult(resultFile, key);

		if (!Strings.isNullOrEmpty(alreadyAnswered))
			return;

		mInfoEnable = true;

		mPullToRefreshLayout.setEnabled(false);

		mMarketSegmentation.prepare(this, savedInstanceState,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideDetails();
						String result = mMarketSegmentation.surveyResult();
						if (result != null) {
							NetLogger.SurveyWithID("MarketSegmentation", result);
                            SurveyResults.storeResult(resultFile,"MarketSegmentation", result);

						}

					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						hideDetails();

					}
				});

		mNavigationController.pushWidget(mMarketSegmentation, false);
		mNavigationController.setVisibility(View.VISIBLE);
	}

	// --copy-- start

	public void startCopyProgress() {
		// Cancel on the progress bar calls SetCancel on the copy task held by BaseApplication.
		BaseApplication.ProgressView().initProgressBar(
				R.string.modelbrowser_load_copy_text, new Runnable() {
					@Override
					public void run() {
						BaseApplication.getInstance().getCopyAsyncTask()
								.SetCancel();
					}
				});
	}

	/**
	 * Copies a file into a directory, naming it after the source's last path component and, with
	 * versioning, the next free version. Both paths go through Uri.getEncodedPath; an empty path
	 * or a missing source removes the progress bar and returns false. The task is kept on
	 * BaseApplication so it outlives this activity.
	 */
	public boolean copyFile(String from, String to, boolean isExternalFile) {
		// Plain concatenation, so the directory must end with a separator; example: /docs/ plus
		// a.bimx gives /docs/a.bimx.
		to += BXHelper.GetPathLastComponent(from);

		if (isExternalFile) {
			to = BXHelper.FindNextVersionForFileWithExtensionFixed(
					BIMxFile.ensureBIMxFileExtension(to));
		}

		from = Uri.parse(from).getEncodedPath();
		if (TextUtils.isEmpty(from)) {
			Log.e(TAG, String.format(
					"Cannot move file! invalid from:  '%s'", from));
			BaseApplication.ProgressView().removeProgressBar();
			return false;
		}

		to = Uri.parse(to).getEncodedPath();
		if (TextUtils.isEmpty(to)) {
			Log.e(TAG, String.format("Cannot move file! invalid to:  '%s'", to));
			BaseApplication.ProgressView().removeProgressBar();
			return false;
		}

		if (!(new File(from).exists())) {
			Log.e(TAG, String.format(
					"Cannot move file, doesn't exist:  '%s'", from));
			BaseApplication.ProgressView().removeProgressBar();
			return false;
		}

		BaseApplication app = BaseApplication.getInstance();
		app.setCopyAsyncTask(new ModelCopyAsyncTask(from, to, this));
		app.getCopyAsyncTask().execute(new Void[0]);

		return true;
	}

	@Override
	public void updateCopyProgressBar(final int progress) {
		// Called from the copy task, so the progress update is moved to the UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressBar(progress);
			}
		});
	}

	@Override
	public void onCopyFinished(boolean cancel) {
		if (!cancel) {
			XLog.e(TAG, "File Copy failed!");
		}
		// The task is cleared on BaseApplication before the progress bar goes, so onResume does
		// not attach to a finished task.
		BaseApplication app = BaseApplication.getInstance();
		app.setCopyAsyncTask(null);

		BaseApplication.ProgressView().removeProgressBar();
		refresh(false);
	}

	// --copy-- end

	// --stream-- start

	private void startStreamProgress() {
		BaseApplication.ProgressView().initProgressBar(
				R.string.modelbrowser_load_stream_text, new Runnable() {
					@Override
					public void run() {
						BaseApplication.getInstance().getStreamAsyncTask()
								.SetCancel();
					}
				});

	}

	/**
	 * The stream task writes from the content URI into the directory with the given versioning
	 * flag, and is kept on BaseApplication like the copy task.
	 */
	private void streamFile(Uri uri, String to, boolean versioning) {
		BaseApplication app = BaseApplication.getInstance();
		app.setStreamAsyncTask(new ModelStreamAsyncTask(uri, getApplicationContext(), to,
                this, versioning) );
		app.getStreamAsyncTask().execute(new Void[0]);
	}

	@Override
	public void updateStreamProgressBar(final int progress) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setProgressBar(progress);
			}
		});
	}

	@Override
	public void onStreamFinished(boolean cancel, String fileName) {
		if (!cancel) {
			XLog.e(TAG, "File Stream failed!");
		}

		// The file is deleted when the flag is false or when it fails the BIMx file check; only
		// the second case with the flag true shows the invalid-document alert.
		if (fileName != null) {
			File file = new File(fileName);
			if (!cancel || (!BIMxFile.isBIMxFile(file))) {
				file.delete();
				if ( cancel ) {
					showInvalidDocumentAlert();
				}
			}
		}

		BaseApplication.ProgressView().removeProgressBar();
		BaseApplication app = BaseApplication.getInstance();
		app.setStreamAsyncTask(null);

		refresh(false);
	}

	@Override
	public void onModelDetailCancelAction() {
		hideDetails();
	}

	@Override
	public void onModelDetailOpenAction(ModelBase model) {
		hideDetails();
		openModel(model, null, null, null, null);
	}

	/**
	 * Looks the model up by name across all kinds, the last matching kind winning; only a
	 * HyperModel leads to an update.
	 */
	public void onModelDetailUpdateAction(String modelName) {
		ModelManager manager = ModelManager.Get();
		int id = manager.FindHyperModelWithName(modelName);
		ModelBase hyperModel = null;
		if (manager.IsHyperModel(id)) {
			hyperModel= manager.FindHyperModel(id);
		}
		if (manager.IsBIMx3DModel(id)) {
			hyperModel= manager.FindBIMx3DModel(id);
		}
		if (manager.IsBIMxPackage(id)) {
			hyperModel = manager.FindBIMxPackage(id);
		}
		onModelDetailUpdateAction(hyperModel);
	}

	@Override
	public void onModelDetailLongclickUpdateAction(ModelBase model) {
		ModelBrowserAlert.createWithModelName(ModelBrowserAlert.Type.LongCLick, model.GetName())
				.show(getFragmentManager(), "dialog");
	}

	@Override
	public void onModelDetailUpdateAction(ModelBase model) {
        if (model instanceof HyperModel ) {
			updateHyperModel((HyperModel) model);
        }
	}

	/**
	 * Only a HyperModel has its update files deleted; the list refreshes in every case.
	 */
	public void onModelDetailDeleteAction(String modelName) {
		ModelManager manager = ModelManager.Get();
		int id = manager.FindHyperModelWithName(modelName);
		ModelBase hyperModel = null;
		if (manager.IsHyperModel(id)) {
			hyperModel= manager.FindHyperModel(id);
		} else if (manager.IsBIMx3DModel(id)) {
			hyperModel= manager.FindBIMx3DModel(id);
		} else if (manager.IsBIMxPackage(id)) {
			hyperModel = manager.FindBIMxPackage(id);
		}
        if (hyperModel != null && hyperModel instanceof HyperModel) {
			deleteHyperModelUpdate((HyperModel) hyperModel);
		}
		refresh(false);
	}

	@Override
	public void onModelDetailLoginClick(ModelBase model) {
		showJoinView(model.GetID());
	}

	@Override
	public void onModelDetailLogoutClick(ModelBase model) {
		// The spinner stays until mLeaveReceiver receives a leave result.
		mNavigationController.startProgress();
		LoginController.getInstance().LeaveFromServer(model.GetID(), false);

	}

	@Override
	public void showServerDetails(ModelBase model) {
		// The model is cast to HyperModel, so only HyperModels may be passed here.
		mServerDetailsView = new ServerDetailsView(getApplication());
		mServerDetailsView.setData((HyperModel) model);
		mServerDetailsView.setListener(this);

		mNavigationController.pushWidget(mServerDetailsView, true);
	}

	private ServerDetailsView mServerDetailsView;
	@Override
	public void hideLeaveOverLay() {
		// The detail view is touched, so the work is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mModelDetailView.hideLeaveOverLay();
			}
		});
	}

	/**
	 * Makes the model current in ModelManager and ExtensionManager, then pushes the detail panel
	 * with the same layout rules as the intro panels.
	 */
	@Override
	public void showModelDetail(ModelBase model) {
		ModelManager.Get().setModelBase(model);

		mInfoEnable = true;
		mPullToRefreshLayout.setEnabled(false);
		ExtensionManager.getInstance().setCurrentHyperModelId(model.GetID());

		mModelDetailView.setActivity(this);
		mModelDetailView.setData(model);
		mModelDetailView.setListener(this);

		if (!UIUtils.isTablet(this)) {
			mListView.setVisibility(View.GONE);
			mActionBar.hide();
		} else {
			mActionBar.setOverlayVisibilty(true);
		}

		mNavigationController.pushWidget(mModelDetailView, false);
		mNavigationController.setVisibility(View.VISIBLE);
	}

	@Override
	public void fileAlreadyExist() {
	}

	private StorageAccessFragment mStorageAccess;
	@Override
	public void cancelDownloading(ModelBase model) {
		// Cancels the download, stops polling if no other task runs, and refreshes the list.
		getModelManagerEventHandler().cancelDownload(model);

		stopProgressIfNeeded();
		refresh(false);
	}

	/**
	 * Callbacks from FirstTimeStartAsyncTask; the progress bar work is posted to the UI thread in
	 * each of them.
	 */
	public interface FirstTimeListener {
		void initProgress();

		void onProgress(int progress);

		void onUnpackFinish(boolean cancel);
	}
	
	public class FirstTimeImplement implements FirstTimeListener {
		public FirstTimeImplement() {
		}

		@Override
		public void initProgress() {
			runOnUiThread(new Runnable() {
				public void run() {
					BaseApplication.ProgressView().initProgressBar(null);
				}
			});
		}

		@Override
		public void onProgress(final int progress) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					BaseApplication.ProgressView().invalidateProgressBar(
							progress);
				}

			});

		}

		@Override
		public void onUnpackFinish(boolean cancel) {
			if (!cancel) {
				XLog.e(TAG, "Demo model unpack failed");
			}
			reloadAdapter();
			BXHelper.EraseFile(BXHelper.GetPublicDocumentsDirectory()
					+ "HyperDemo.bimx");

			BaseApplication.ProgressView().removeProgressBar();

			refresh(false);
		}

	}

	@Override
	public boolean onTouchHeader(View v, MotionEvent event) {
		return brandLogoTouch(v, event);
	}

	@Override
	public void StartLogin() {
		// The spinner is stopped by mLoginReceiver when a login result arrives.
		mNavigationController.startProgress();
	}

	@Override
	public void onClickBack() {
		mNavigationController.popTopWidget();
	}

	@Override
	public void onHelpClick(int cloudFolderID) {
		showForgotPasswordView(cloudFolderID);
	}

	

	@Override
	public void onSendPwd(String serverName) {
	}

	@Override
	public void onBackClick() {
		mNavigationController.popTopWidget();
	}

	/**
	 * Two pops: with detail, join and forgot-password panels stacked, this returns to the detail
	 * panel.
	 */
	@Override
	public void onDoneClick() {
		mNavigationController.popTopWidget();
		mNavigationController.popTopWidget();
	}

	@Override
	public void openSever(Uri uri) {
		// A failure to start a viewer for the server URI is only logged.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (Throwable e) {
			XLog.e(TAG, "openServer failed!");
		}
	}

	@Override
	public void callBack() {
		mNavigationController.popTopWidget();
		mNavigationController.refreshActiveView();
	}

	/**
	 * Counts taps until verbose logging may start: the third call returns true while logging is
	 * off; once it runs, the result is always false.
	 */
	@Override
	public boolean incrementVerboseLogging() {
		if(!Network.isVerboseLoggingStarted()){
			Network.incrementVerboseLoggingCounter();
			return (Network.getVerboseLoggingCounter() >= 3);
		}
		return false;
	}

	@Override
	public void startStopVerboseLogging() {
		if(Network.isVerboseLoggingStarted()){
			Network.stopVerboseLogging();
		}else{
			Network.startVerboseLogging();
		}
	}

	/**
	 * Parses the camera position and optional view vector, accepting %2C as a comma, and swaps Y
	 * and Z with a sign flip for the viewer. Unparsable parts are dropped, and any count other
	 * than 3 or 6 gives null.
	 */
	private float[] parseCameraPositionAndOrientation(String cameraPosition,
			String viewVector) {
		if (cameraPosition == null) {
			return null;
		}

		ArrayList<Float> flist = new ArrayList<Float>();

		String[] fstrings = cameraPosition.replace("%2C", ",")
				.replace("%2c", ",").split(",");

		for (String fstring : fstrings) {
			try {
				float f = Float.parseFloat(fstring);
				flist.add(f);
			} catch (NumberFormatException e) {
				Log.e("OpenIn", "can't parse string to float: " + fstring);
			}
		}

		if (viewVector != null) {
			fstrings = viewVector.replace("%2C", ",").replace("%2c", ",")
					.split(",");

			for (String fstring : fstrings) {
				try {
					float f = Float.parseFloat(fstring);
					flist.add(f);
				} catch (NumberFormatException e) {
					Log.e("OpenIn", "can't parse string to float: " + fstring);
				}
			}
		}

		final float[] ret;

		// convert to viewer coordinate system (Y <-> Z)
		if (flist.size() == 3) {
			ret = new float[3];
			ret[0] = flist.get(0);
			ret[1] = flist.get(2);
			ret[2] = -flist.get(1);
		} else if (flist.size() == 6) {
			ret = new float[6];
			ret[0] = flist.get(0);
			ret[1] = flist.get(2);
			ret[2] = -flist.get(1);
			ret[3] = flist.get(3);
			ret[4] = flist.get(5);
			ret[5] = -flist.get(4);
		} else {
			ret = null;
		}

		return ret;
	}

	private String getAppType() {
		return "Free";
	}

	/**
	 * Hides the main settings fragment and stacks the advanced one in the same container, 10001 on
	 * tablets; onBackPressed pops it and clears the flag.
	 */
	@Override
	public void openAdvancedSettings() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		boolean isHyperModel = ModelManager.Get().getModelBase() instanceof HyperModel;
		mAdvancedSettings = SettingsAdvanced.create(false, false, false, null);
		int containerId = UIUtils.isTablet(this) ? 10001 : R.id.settings_root;
		ft.hide(mSettingHM);
		ft.add(containerId, mAdvancedSettings);
		ft.addToBackStack("AdvancedSettings");
		ft.commit();
		mSettingAdvancedShow = true;
	}

	/**
	 * Same stacking as openAdvancedSettings for the print fragment, which also reports back
	 * through this listener.
	 */
	@Override
	public void openPrintSettings() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		boolean isHyperModel = ModelManager.Get().getModelBase() instanceof HyperModel;
		mPrintSettings = SettingsPrint.create(false, false, false, false, null);
		mPrintSettings.setSettingsListener(this);
		int containerId = UIUtils.isTablet(this) ? 10001 : R.id.settings_root;
		ft.hide(mSettingHM);
		ft.add(containerId, mPrintSettings);
		ft.addToBackStack("PrintSettings");
		ft.commit();
		mSettingsPrintShow = true;
	}

	@Override
	public void printCurrentDocument(PrintArea area, PrintScale scale) {
		removeActivePopup();
	}

	@Override
	public void openTransferSite() {
		// The popup is closed before the site opens in a new task.
		removeActivePopup();

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.bimx_site)));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Any openable file may be chosen; onActivityResult checks that it is a BIMx file and stores
	 * it for import in onResume.
	 */
	@Override
	public void openStorageAccessPicker() {
		removeActivePopup();
		
		Intent intent = new Intent();
		intent.setType("*/*")
		      .setAction(Intent.ACTION_GET_CONTENT)
		      .addCategory(Intent.CATEGORY_OPENABLE);

		startActivityForResult(intent, ACTIVITY_STORAGE_ACCESS_REQUEST_CODE);
	}

	@Override
	public void openInAppBillingActivity() {
		Intent intent = new Intent(this, InAppBillingActivity.class);
		LicenseManager.getInstance().showStoreToUser("menu");
		startActivity(intent);
	}

	@Override
	public void openBIMxRate() {
		startActivity(MarketUtils.getMarketIntentForThis(this));
	}

	@Override
	public void openHelpActivity() {
		startActivity(HelpViewer.getIntent(this));
	}

	@Override
	public void openFeedBack() {
		FeedBack.feedBack(this);
	}


	@Override
	public void openShare() {
	}

	@Override
	public void openMessage() {
	}

	@Override
	public void openUpdate() {
	}

	@Override
	public void openVRMode() {
	}

	@Override
	public void toggleMeasureTool() {
	}

	/**
	 * Back is consumed here while a navigation panel is shown, before onBackPressed runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mNavigationController != null
					&& mNavigationController.getVisibility() == View.VISIBLE) {
				mNavigationController.popTopWidget();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Nine receivers are registered on every resume; the unread-message and REFRESH receivers are
	 * new objects each time, and unregisterReceivers releases all nine.
	 */
	private void registerReceivers() {

		final IntentFilter generalFilter = new IntentFilter();
		generalFilter
				.addAction("MODELMANAGER_ACTION_ONDOWNLOAD_OPENIN");
		generalFilter
				.addAction("MODELMANAGER_ACTION_ONREFRESHCOMPLETE");
		generalFilter.addAction("MODELMANAGER_ACTION_UPDATE_WATCH");

		registerReceiver(mGeneralReceiver, generalFilter);

		IntentFilter unpackFilter = new IntentFilter();
		unpackFilter
				.addAction("MODELMANAGER_ACTION_ONUNPACKMERGEERROR");
		unpackFilter
				.addAction("MODELMANAGER_ACTION_ONUNPACKFILEERROR");
		unpackFilter
				.addAction("MODELMANAGER_ACTION_ONUNPACKOUTOFDISKSPACE");
		unpackFilter
				.addAction("MODELMANAGER_ACTION_ONUNPACKSUCCESS");
		unpackFilter
				.addAction("MODELMANAGER_ACTION_ONUNPACKPROGRESSUPDATE");

		registerReceiver(mUnpackReceiver, unpackFilter);

		IntentFilter updateFilter = new IntentFilter();
		updateFilter
				.addAction("MODELMANAGER_ACTION_ONUPDATEFILECORRUPTED");
		updateFilter
				.addAction("MODELMANAGER_ACTION_ONUPDATEFILENOTENOUGHSPACE");
		updateFilter.addAction("MODELMANAGER_ACTION_ONUPDATESUCCESS");

		registerReceiver(mUpdateReceiver, updateFilter);

		IntentFilter hyperModelOpenFilter = new IntentFilter();
		hyperModelOpenFilter
				.addAction("MODELMANAGER_ACTION_ONHYPERMODELOPEN_SUCCESS");
		registerReceiver(mHyperModelOpenReceiver, hyperModelOpenFilter);

		IntentFilter leaveFilter = new IntentFilter();
		leaveFilter
				.addAction("ACTION_LOGINCONTROLLER_LEAVE_SUCCESS");
		leaveFilter
				.addAction("ACTION_LOGINCONTROLLER_LEAVE_ERROR");
		registerReceiver(mLeaveReceiver, leaveFilter);

		IntentFilter loginFilter = new IntentFilter();
		loginFilter
				.addAction("ACTION_LOGINCONTROLLER_LOGIN_SUCCESS");
		loginFilter
				.addAction("ACTION_LOGINCONTROLLER_LOGIN_ERROR");
		loginFilter
				.addAction("ACTION_LOGINCONTROLLER_LOGIN_ERROR_PWD");
		loginFilter
				.addAction("ACTION_LOGINCONTROLLER_IABTEAMWORK_ALERT");
		registerReceiver(mLoginReceiver, loginFilter);

		IntentFilter forgotPwdFilter = new IntentFilter();
		forgotPwdFilter
				.addAction("ACTION_LOGINCONTROLLER_FORGOTPASSWORD_FINISH");
		registerReceiver(mForgotPwdReceiver, forgotPwdFilter);

		IntentFilter unreadMsgFilter = new IntentFilter();
		unreadMsgFilter.addAction("ACTION_UNREAD_COUNT_CHANGE");
		unreadMsgFilter.addAction("ACTION_TWMAIL_REFRESH_MAIL_CACHE");
		unreadMsgFilter
				.addAction("ACTION_TWMAIL_VALIDITY_CHECKER_CALLBACK");
		unreadMsgFilter.addAction("ACTION_TWMAIL_REFRESH_UI");

		mCheckUnreadTWMessage = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloads the list only when it holds a HyperModel, and refreshes the detail panel
				// when it is at index 0.
				if (mAdapter.hasHyperModel()) {
					reloadAdapter();
				}
				
				if ( mNavigationController!=null  &&mNavigationController.getDisplayedChild() == 0)
					mModelDetailView.updateTWModelData();					

			}
		};

		registerReceiver(mCheckUnreadTWMessage, unreadMsgFilter);

		IntentFilter refresh = new IntentFilter("REFRESH");
		// Refreshes the title and installs an extension link that onResume held back during the
		// billing query.
		mRefreshReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				mActionBar.getBrowserActionBar().refreshTitle();
				if (mDelayedExtensionInstallUrlString != null) {
					installExtensionFromUrlString(mDelayedExtensionInstallUrlString);
					mDelayedExtensionInstallUrlString = null;
				}
			}
		};

		registerReceiver(mRefreshReceiver, refresh);

	}

	private BroadcastReceiver mRefreshReceiver;

	private void unregisterReceivers() {
		unregisterReceiver(mGeneralReceiver);
		unregisterReceiver(mUnpackReceiver);
		unregisterReceiver(mUpdateReceiver);
		unregisterReceiver(mHyperModelOpenReceiver);
		unregisterReceiver(mLeaveReceiver);
		unregisterReceiver(mLoginReceiver);
		unregisterReceiver(mForgotPwdReceiver);
		unregisterReceiver(mCheckUnreadTWMessage);
		unregisterReceiver(mRefreshReceiver);
	}

	/**
	 * Passes open-in download completion on as a DOWNLOAD_FINISHED broadcast from the application
	 * context.
	 */
	private void showDownloadAlertOpenIn() {
		Intent intent = new Intent("DOWNLOAD_FINISHED");
		getApplicationContext().sendBroadcast(intent);
	}

	/**
	 * Leaves the project only when a login process exists for the id; nothing happens otherwise.
	 */
	@Override
	public void onLeaveProjectAlertPositive(DialogInterface dialog, int modelID) {
		LoginProcess process = LoginController.getInstance().createLoginProcess(modelID);
		if (process != null) {
			process.leaveByProjectID(true);
			if ( mNavigationController.getVisibility() == View.VISIBLE) {
				mNavigationController.refreshActiveView();
			}
			refresh(false);
		}
	}

	/**
	 * Storage picker results are validated and stored for onResume, which runs after this method;
	 * request code 1 is the viewer returning.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ModelBrowserActivity.ACTIVITY_STORAGE_ACCESS_REQUEST_CODE: {
				if (resultCode == RESULT_OK && (data != null)) {
					Uri targetUri = data.getData();

					if (targetUri != null) {
						String targetScheme = targetUri.getScheme();
						String targetPath = targetUri.getPath();

						// A file URI must carry the BIMx extension and pass the content check
						// before it is kept.
						if (targetScheme.equalsIgnoreCase(SCHEME_FILE)) {
							if (targetPath != null) {
								File file = new File(targetPath);

								if ( BIMxFile.hasBIMxFileExtension(targetPath) && BIMxFile.isBIMxFile(file) ) {
									mExternalFile = file;
									mExternalFileVersioning = true;
								} else {
									file.delete();
									showInvalidDocumentAlert();
								}

							} else {
								XLog.e(TAG, "missing path; ignoring uri: " + targetUri);
							}
						} else if (targetScheme.equalsIgnoreCase(SCHEME_CONTENT)) {
							// For content URIs either the display name or the path must carry the
							// BIMx extension; the cursor is closed in every case.
							Cursor cursor = null;
							String name = null;
							try {
								cursor = getContentResolver().query(targetUri, null, null, null, null);
								if ((cursor == null) || !cursor.moveToFirst()) {
									XLog.e(TAG, "failed to get cursor: " + targetUri);
								} else {
									int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
									if (nameIndex >= 0) {
										name = cursor.getString(nameIndex);
									}

									boolean nameValid = (name != null) && BIMxFile.hasBIMxFileExtension(name);
									boolean pathValid = (targetPath != null) && BIMxFile.hasBIMxFileExtension(targetPath);

									if ( nameValid || pathValid ) {
										mExternalStream = targetUri;
										mExternalStreamVersioning = true;
									} else {
										showInvalidDocumentAlert();
									}
								}
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
						} else {
							XLog.e(TAG, "unrecognized scheme: " + targetScheme);
						}
					} else {
						XLog.e(TAG, "missing uri: " + data);
					}

				}
				break;
			}

			case 1: {
				if (resultCode == RESULT_OK) {
					// check if update needed
					if (data.getBooleanExtra("update", false)) {
						updateHyperModel((HyperModel) ModelManager.Get().getModelBase());
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	private void showInvalidDocumentAlert() {
		ModelBrowserAlert.create(ModelBrowserAlert.Type.FailedToImport).show(getFragmentManager(), "dialog");
	}

	/**
	 * Removes only the first row whose model name equals name; a null name or null adapter is
	 * ignored.
	 */
	public void removeModelFromList(String name) {
		if (name != null) {
			if (mAdapter != null) {
				int size = mAdapter.getCount();

				for (int i = 0; i < size; ++i) {
					ModelBase model = mAdapter.getModel(i);

					if (model != null && model.GetName().equals(name)) {
						mAdapter.remove(i);
						return;
					}
				}
			}
		}
	}
}
