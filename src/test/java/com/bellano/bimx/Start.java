/*
 * Launches the app as the home screen would and prints the resulting view tree to standard output.
 * The test resolves the launcher activity through the package manager and follows any chain of
 * activities that finish inside onCreate. It then drives the remaining activity through its full
 * lifecycle and drains the main looper. Finally it prints the activity's window and each dialog
 * still showing, indenting each child level by two spaces.
 */
package com.bellano.bimx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under its host, Robolectric: resolves the MAIN/LAUNCHER activity from the manifest,
 * starts it as Android would and prints what the screen shows. Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Throws if no launcher activity is declared; when there are several, the first one the
		// package manager returns is taken.
		ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		Intent intent = launcher.setClassName(context, info.activityInfo.name);
		Activity activity;
		// As Android does: an activity that finishes in onCreate goes no further, and the one it started comes up.
		while (true) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
			activity = controller.get();
			// Only an activity that survives create is taken through start, postCreate, resume and
			// visible.
			if (!activity.isFinishing()) {
				controller.start().postCreate(null).resume().visible();
				break;
			}
			// The next pass builds the activity that the finishing one started.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		// Runs work posted during resume, such as dialogs being shown, before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView(), "");
			}
		}
	}

	private static void print(View view, String indent) {
		// A view that is not visible is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() == View.NO_ID ? "" : name(view);
		String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
		// A view with neither an id nor text is not printed, but its children are still visited.
		if (!id.isEmpty() || !text.isEmpty()) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + (text.isEmpty() ? "" : " \"" + text + "\""));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	private static String name(View view) {
		try {
			// An id that has no resource entry makes the lookup throw; the raw number is then
			// printed after '#'.
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "#" + view.getId();
		}
	}
}
