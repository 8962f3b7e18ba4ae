/*
 * Brings a Robolectric test from a fresh install to a usable model list. It writes the settings
 * that the start notices check, grants location, builds ModelBrowserActivity and dismisses the
 * EULA. Order matters in modelList: the settings and the permission must be in place before
 * setup() creates the activity, and the looper is drained before the EULA dialog is looked for.
 */
package com.bellano.bimx;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.utils.SettingsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.robolectric.Shadows.shadowOf;

/** Shared test helper: from the launcher past the start notices to the model list, set the way the app's own buttons do. */
public final class TestStarts {

	private TestStarts() {
	}

	/** Monthly notice shown now, welcome screen passed (its button's two settings), intro panels closed (no weekly-tip download). */
	public static void passNotices(Context context) {
		// Marks the monthly notice as shown at the current time, so it is not due again.
		SettingsHelper.setLegacyVersionInfoLastShownDate(context, Calendar.getInstance());
		SettingsHelper.clearFirstApplicationStartFlagAfterInstall(context);
		SettingsHelper.setAppLastStartWhatsNewVersion(context, 1);
		// Set on the application instance rather than in the settings, so it holds only for the
		// running process.
		BaseApplication.getInstance().setIntroScreensAlreadyShown(true);
	}

	/** Grants the coarse location permission, so MBA shows no explainer and goes on to the EULA. */
	public static void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	/** Presses the accept button of the EULA dialog if it is showing (other dialogs may be over it); true if it did. */
	public static boolean acceptEula() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only an AlertDialog has a positive button to press; every other dialog is passed
			// over.
			Button accept = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE) : null;
			if (accept != null && dialog.isShowing()
					&& RuntimeEnvironment.getApplication().getString(R.string.zr_res_1196).contentEquals(accept.getText())) {
				accept.performClick();
				// Drains the main looper so that whatever the accept click posts has run before
				// the caller looks at the screen.
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	/** passNotices + grantLocation, builds MBA with the intent (null: launcher's) via setup(), accepts the EULA, idles: the model list. */
	public static ActivityController<ModelBrowserActivity> modelList(Intent intent) {
		Context context = RuntimeEnvironment.getApplication();
		passNotices(context);
		grantLocation();
		if (intent == null) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(context, ModelBrowserActivity.class);
		}
		ActivityController<ModelBrowserActivity> controller = Robolectric.buildActivity(ModelBrowserActivity.class, intent).setup();
		// Lets the work posted by setup() run, so the EULA dialog exists before acceptEula looks
		// for it.
		shadowOf(Looper.getMainLooper()).idle();
		acceptEula();
		return controller;
	}
}
