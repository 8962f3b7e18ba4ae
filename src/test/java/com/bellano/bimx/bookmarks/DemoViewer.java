/*
 * Drives the app from the model list to a loaded 3D view of the demo hypermodel, then gives tests
 * taps, drags, waits and view lookups on that viewer. All waiting runs the main looper in 50 ms
 * slices. Once the viewer exists, the screen is redrawn after each slice, so layout and drawing
 * keep up with what the tests assert. The static viewer field is shared state: open3D clears it
 * and sets it, and settle, step, waitFor and setting depend on it.
 */
package com.bellano.bimx.bookmarks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.TestStarts;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserAdapter;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelBase;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper of the bookmark and measure tests: the demo model opened from the model list into the viewer's 3D
 * view as a user does, and the user's hands there. The screen is drawn after each step, as a device draws it.
 */
public final class DemoViewer {

	/**
	 * waitFor skips drawing while this is null; settle, step and setting require it to be set.
	 */
	private static ViewerActivity viewer;

	private DemoViewer() {
	}

	/** With a licence bought (the billing stand-in's purchase) or none; waits for the start's billing answer. */
	public static ViewerActivity open3D(boolean licensed) {
		// Cleared first, so the waits inside modelList do not draw the viewer of an earlier test.
		viewer = null;
		if (licensed) {
			IInAppBillingService.StandIn.setPurchase("full_license", "bookmarks-measure-test");
		}
		ModelBrowserActivity browser = TestStarts.modelList(null).get();
		ListView list = browser.findViewById(R.id.model_list);
		// Waits for the demo row and also for the billing query to end, so the licence state is
		// settled before the model opens.
		waitFor(() -> rowOf(list, HyperModel.class) >= 0 && !BaseApplication.getInstance().isInAppBillingQueryInProgress());
		// The same row index is passed as both position and id.
		list.performItemClick(null, rowOf(list, HyperModel.class), rowOf(list, HyperModel.class));
		waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
		// The intent the browser started is built here by hand, because Robolectric only records
		// started activities and does not launch them.
		viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		settle();
		tap(viewer.findViewById(R.id.preview_image_command_layout));
		// The tap on the preview's command layout opens the model; the wait ends when the 3D
		// viewer reports it loaded.
		waitFor(() -> viewer.getViewer3D().isModelIsLoaded());
		return viewer;
	}

	/** The model list's first row holding a model of the type (the demo is the one hypermodel), or -1. */
	public static int rowOf(ListView list, Class<? extends ModelBase> type) {
		if (list.getAdapter() == null) {
			return -1;
		}
		// The list's adapter is a HeaderViewListAdapter; rows are counted in the
		// ModelBrowserAdapter it wraps.
		ModelBrowserAdapter adapter = (ModelBrowserAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (type.isInstance(adapter.getModel(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Half a second of the main looper, the screen drawn every 50 ms. */
	public static void settle() {
		for (int i = 0; i < 10; i++) {
			step();
		}
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		View screen = viewer.getWindow().getDecorView();
		// Drawing into an offscreen bitmap the size of the decor view runs every visible view's
		// draw code.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** Settles until the condition holds (background work included), at most 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		// Measured on the wall clock, because idleFor moves Robolectric's clock forward without
		// real time passing.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (viewer != null) {
				step();
			}
			try {
				Thread.sleep(10); // real time for the background work (SystemClock.sleep only moves the host's clock)
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void tap(View view) {
		view.performClick();
		settle();
	}

	/** A finger put on the view's centre, moved by (dx, dy) in ten steps and lifted. */
	public static void drag(View view, float dx, float dy) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, dx, dy);
	}

	/**
	 * A finger put at (x, y) of the window, moved by (dx, dy) in ten steps and lifted; (0, 0): a tap. The screen is
	 * drawn once the finger is up.
	 */
	public static void touch(View window, float x, float y, float dx, float dy) {
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// With no movement, only DOWN and UP are sent, which views take as a tap.
		int steps = dx == 0 && dy == 0 ? 0 : 10;
		for (int i = 1; i <= steps; i++) {
			// Moves the clock 50 ms before each event, so a ten-step drag spans about half a
			// second of event time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x + dx * i / 10, y + dy * i / 10, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		settle();
	}

	/** Opens the viewer's settings and taps the item. */
	public static void setting(String key) {
		tap(viewer.findViewById(R.id.viewer_actionbar_settings));
		PreferenceFragment settings = (PreferenceFragment) viewer.getFragmentManager().findFragmentById(R.id.settings_root);
		Preference preference = settings.findPreference(key);
		ListView list = settings.getView().findViewById(android.R.id.list);
		int i = 0;
		// Steps through the positions until it reaches the row holding that same preference
		// object.
		while (list.getItemAtPosition(i) != preference) {
			i++;
		}
		// The row view is built from the adapter and passed in, as a real click on the row would
		// supply it.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
		settle();
	}

	/** The message of the alert showing on top, or null. */
	public static String shownAlertMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked; an alert still open under a newer dialog is not seen.
		return dialog instanceof AlertDialog && dialog.isShowing() ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}

	/** The first view of the type in the tree (depth first). */
	public static <T> T first(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		// The loop condition also stops a leaf view from being walked as a ViewGroup.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = first(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
