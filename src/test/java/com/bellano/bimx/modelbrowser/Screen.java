/*
 * Helpers that drive the model browser under Robolectric: they advance the main looper, read the
 * model list's rows and a dialog's items, send finger-like touch sequences through the window, and
 * write model files into a folder for the browser to find. Touches and waits advance the main
 * looper themselves, with idle or idleFor, so that posted work and delayed callbacks such as
 * long-press timers have run before the helper returns. The file builders return the file or
 * folder they made, so a test can pass it on. Lookups that find nothing fail with an
 * AssertionError that lists what was there.
 */
package com.bellano.bimx.modelbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bxengine.utility.BXHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers of the model browser tests: what the list shows, touches as a finger gives them, model files. */
public final class Screen {

	/**
	 * Fixed guid string that tests can pass to bimxPackage when they need a known, repeatable
	 * identity.
	 */
	static final String DEMO_GUID = "6B1F4C2E-8D3A-4F5B-9C7E-1A2B3C4D5E6F";

	private Screen() {
	}

	/**
	 * Runs every task that is due on the main looper now; tasks posted with a delay stay queued
	 * until simulated time reaches them.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; simulated and real time pass (background threads run). */
	static void waitFor(BooleanSupplier condition) {
		// Up to 1000 rounds of 10 ms each, about ten seconds. SystemClock.sleep moves
		// Robolectric's clock forward so that delayed looper tasks come due, and Thread.sleep
		// gives background threads real time. The condition is checked again after the loop, so a
		// timeout ends in the "timed out" assertion.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			SystemClock.sleep(10);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure instead of being swallowed, so the wait
				// cannot end silently early.
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	static ListView list(Activity browser) {
		return browser.findViewById(R.id.model_list);
	}

	/** The rows of the model list as shown: section titles and model names. */
	static List<String> rows(Activity browser) {
		ListView list = list(browser);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		// The adapter's count includes footer views, which carry neither title view, so they are
		// left out. A null adapter gives an empty list. Each row is built fresh with a null
		// convertView, so rows scrolled out of sight are read too.
		for (int i = 0; adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView text = row.findViewById(R.id.header_title);
			// A row with header_title is a section title; any other row must have model_cell_name,
			// or the cast result is null and reading it throws.
			rows.add((text != null ? text : (TextView) row.findViewById(R.id.model_cell_name)).getText().toString());
		}
		return rows;
	}

	/** The row view of the model with that name, laid out in the list. */
	static View row(Activity browser, String name) {
		ListView list = list(browser);
		// Unlike rows, this searches only the children the list has laid out, so a model scrolled
		// out of view is reported as missing even though rows lists it.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.model_cell_name);
			if (text != null && name.contentEquals(text.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name + " in " + rows(browser));
	}

	/** A finger's tap on the middle of the view, through the window. */
	static void tap(View view) {
		touch(view, 0);
	}

	static void longPress(View view) {
		touch(view, 1000);
	}

	private static void touch(View view, long holdMillis) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Centre in window coordinates: a view at (100, 200) sized 80 by 40 is touched at (140,
		// 220).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		// The event goes to the root view so that it passes through the whole hierarchy, as a real
		// touch would, instead of being handed straight to the target.
		View window = view.getRootView();
		// uptimeMillis is the time base MotionEvent uses; the up event keeps the down time so both
		// belong to one gesture.
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding 0 gives a 10 ms tap. Holding 1000 ms runs the looper past the platform's
		// long-press timeout, so the long-click callback fires before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis + 10));
		long up = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		// Gives posted click handling and short animations half a second of simulated time to
		// finish after the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A finger dragging the list down by most of its height. */
	static void pull(Activity browser) {
		ListView list = list(browser);
		int[] at = new int[2];
		list.getLocationInWindow(at);
		// Starts 10 px below the list's top edge, in the middle horizontally.
		float x = at[0] + list.getWidth() / 2f, y = at[1] + 10;
		View window = list.getRootView();
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Eight moves 20 ms apart, each 1/10 of the height further down; with a height of 1000 the
		// finger goes from y+100 to y+800 and lifts at y+800. The looper is idled only once, at
		// the end.
		for (int step = 1; step <= 8; step++) {
			window.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y + step * list.getHeight() / 10f, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y + list.getHeight() * 0.8f, 0));
		idle();
	}

	/** The dialog fragment shown by the activity, once it is there. */
	static AlertDialog dialog(Activity activity) {
		// The condition itself idles the looper, so a pending fragment transaction is committed
		// before each lookup.
		waitFor(() -> {
			idle();
			return activity.getFragmentManager().findFragmentByTag("dialog") != null;
		});
		// The casts fail if the fragment tagged "dialog" is not a DialogFragment whose dialog is
		// an AlertDialog.
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
	}

	static File documents() {
		// Returns the path BXHelper reports as its public documents folder, without creating it.
		return new File(BXHelper.GetPublicDocumentsDirectory());
	}

	/** A BIMx package as the publisher writes it: a zip archive of a hypermodel's index and metadata, ending in "KPXB". */
	static File bimxPackage(File dir, String name, String guid, String indexAttributes, String version) throws IOException {
		// indexAttributes is inserted raw, so it must be well-formed XML attribute text; name and
		// guid are not escaped either, so they must not contain quotes or angle brackets.
		String index = "<index guid=\"" + guid + "\" caption=\"" + name + "\" " + indexAttributes + "/>";
		// Written as name + ".bimx"; the zip comment tag is what tells this archive apart from the
		// one model3D writes under the same extension.
		return zip(new File(dir, name + ".bimx"), "KPXB", "index.xml", index, "Metadata.xml",
				"<Metadata><ProjectName>" + name + "</ProjectName><ModelVersion>" + version + "</ModelVersion></Metadata>");
	}

	/** An unpacked hypermodel as the engine keeps it: a folder holding its index and metadata. */
	static File hyperModel(File dir, String name, String indexAttributes) throws IOException {
		File folder = new File(dir, name);
		// The result of mkdirs is ignored: an existing folder is reused and its two files are
		// overwritten.
		folder.mkdirs();
		// A random guid on each call, so two hypermodels made this way never share an identity.
		write(new File(folder, "index.xml"), "<index guid=\"" + java.util.UUID.randomUUID() + "\" caption=\"" + name + "\" " + indexAttributes + "/>");
		write(new File(folder, "Metadata.xml"), "<Metadata><ProjectName>" + name + "</ProjectName></Metadata>");
		return folder;
	}

	static void write(File file, String text) throws IOException {
		// Truncates an existing file, so the text is the whole content afterwards.
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	/** A legacy 3D model: a zip archive holding its Metadata.xml, ending in "ZRES". */
	static File model3D(File dir, String name) throws IOException {
		return zip(new File(dir, name + ".bimx"), "ZRES", "Metadata.xml",
				"<Metadata><ProjectName>" + name + "</ProjectName><Architect>A. Builder</Architect></Metadata>");
	}

	/** A zip archive of the text entries (name, text, name, text...), tagged by its comment. */
	public static File zip(File file, String tag, String... entries) throws IOException {
		// Creates missing parent folders and overwrites an existing archive.
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries alternate name and text: an odd count throws ArrayIndexOutOfBoundsException
			// at the last name, and no entries gives an archive that holds only its comment.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes("UTF-8"));
			}
			// The comment is written in the archive's end record when the stream closes, so it is
			// the last data in the file.
			out.setComment(tag);
		}
		return file;
	}

	/** The items of a dialog's list. */
	static List<String> items(AlertDialog dialog) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			// Items are read through toString, so the dialog's adapter must hold objects whose
			// toString is the shown text.
			items.add(dialog.getListView().getItemAtPosition(i).toString());
		}
		return items;
	}

	/** The texts of the shown text views under the view, in layout order (list rows as the list has laid them out). */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Only each view's own visibility is tested, so an INVISIBLE or GONE view drops its whole
		// subtree, but the ancestors of the starting view are not checked. Empty texts are
		// skipped, and a parent's text comes before its children's texts.
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				texts.add(((TextView) view).getText().toString());
			}
			if (view instanceof android.view.ViewGroup) {
				for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
					texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return texts;
	}

	/** The model details panel. */
	static View details(Activity browser) {
		// The details panel is the nav controller's current view; the assertion fails if it is not
		// shown on screen.
		View panel = ((com.bellano.bimx.BIMxNavControllerView) browser.findViewById(R.id.bimx_navcontroller)).getCurrentView();
		assertTrue(panel.isShown());
		return panel;
	}

	/** The shown text view under the view with that text. */
	static View text(View view, String text) {
		// isShown also checks every ancestor, so a hidden subtree is searched but yields nothing.
		// The search is depth-first and returns the first match in child order, or null.
		if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			View found = text(((android.view.ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
