/*
 * Tests the viewer's bookmark card on the demo model through DemoViewer taps and drags. Each test
 * opens the viewer afresh, with or without a bought licence, and the purchase is cleared after
 * each test. The helpers read state in two ways: listed() takes the titles from the card's visible
 * list, and storedFavourites() reads the model's bookmark storage through a fresh BookmarkManager.
 * The assertions therefore compare what the user sees with what was saved.
 */
package com.bellano.bimx.bookmarks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.BookmarkManager;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.GSBitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The bookmark card (favourites, history, gallery tab) and its licence gate. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkCardTest {

	/**
	 * Set by each test before any helper that reads it is called.
	 */
	private ViewerActivity viewer;

	@After
	public void clearPurchases() {
		// Runs after every test, so a licence bought by one test never carries into the next.
		IInAppBillingService.StandIn.clearPurchases();
	}

	@Test
	public void favouritesRenamedHiddenAndDeletedAfterADragAreTheRowsMoved() {
		viewer = DemoViewer.open3D(true);
		DemoViewer.tap(viewer.findViewById(R.id.viewer_actionbar_bookmark));
		for (String name : new String[] { "A", "B", "C" }) {
			addFavourite(name);
		}
		// The card pulled up by its title bar shows its list; in edit mode A is dragged below C.
		DemoViewer.drag(viewer.findViewById(R.id.title_bar), 0, -250);
		DemoViewer.tap(viewer.findViewById(R.id.switch_to_edit_mode_button));
		ViewGroup rows = viewer.findViewById(R.id.drag_item_recycler_view);
		// Dragging A's handle 170 pixels down carries it past both B and C, so the stored order
		// becomes B, C, A.
		DemoViewer.drag(row(rows, "A").findViewById(R.id.drag_handle), 0, 170);
		assertEquals(Arrays.asList("B", "C", "A"), storedFavourites());

		// The row is looked up again by title, because the drag has reordered the recycler view's
		// children.
		View moved = row(rows, "A");
		DemoViewer.tap(moved.findViewById(R.id.item_title));
		EditText title = moved.findViewById(R.id.item_title_edit_box);
		title.setText("Z");
		// IME_ACTION_DONE commits the edited title, as the keyboard's Done key would.
		title.onEditorAction(EditorInfo.IME_ACTION_DONE);
		DemoViewer.tap(row(rows, "B").findViewById(R.id.visibility_toggle_button));
		DemoViewer.tap(row(rows, "C").findViewById(R.id.delete_button));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DemoViewer.settle();
		// Z is the renamed A; C is gone, and B keeps its place but is stored as hidden.
		assertEquals(Arrays.asList("B (hidden)", "Z"), storedFavourites());

		// Out of edit mode the hidden favourite is left out.
		DemoViewer.tap(viewer.findViewById(R.id.close_edit_mode_button));
		assertEquals(Arrays.asList("Z"), listed());
	}

	@Test
	public void historyReopensTheViewLeftAndTheGalleryTabHidesAStill() {
		viewer = DemoViewer.open3D(true);
		DemoViewer.tap(viewer.findViewById(R.id.viewer3d_open2d_layout));
		// The 2D fade-in is over once it has hidden the 3D viewer.
		DemoViewer.waitFor(() -> viewer.getMode() == ViewerActivity.MODE.MODE_2D && viewer.getViewer3D().getVisibility() == View.GONE);
		openCard();
		DemoViewer.tap(viewer.findViewById(R.id.bottom_bar_button_history));
		assertEquals(Arrays.asList("3D model"), listed());
		// Taking the history entry's preview reopens the 3D view that was left.
		DemoViewer.tap(list().getChildAt(0).findViewById(R.id.preview_image));
		DemoViewer.waitFor(() -> viewer.getMode() == ViewerActivity.MODE.MODE_3D);

		// The card stays, back at its navigation height.
		DemoViewer.drag(viewer.findViewById(R.id.title_bar), 0, -250);
		DemoViewer.tap(viewer.findViewById(R.id.bottom_bar_button_gallery));
		DemoViewer.waitFor(() -> list().getChildCount() > 0);
		assertEquals(Arrays.asList("Entrance", "Garden corner"), listed());
		DemoViewer.tap(viewer.findViewById(R.id.switch_to_edit_mode_button));
		DemoViewer.tap(row(viewer.findViewById(R.id.drag_item_recycler_view), "Garden corner").findViewById(R.id.visibility_toggle_button));
		DemoViewer.tap(viewer.findViewById(R.id.close_edit_mode_button));
		assertEquals(Arrays.asList("Entrance"), listed());

		// Closed, the card recycles the history's preview images and holds on to none of them.
		Map<String, GSBitmap> previews = ReflectionHelpers.getField(ReflectionHelpers.getField(viewer.getBookmarkCardView(), "mHistoryPreviewImageStore"), "mBitmaps");
		assertFalse(previews.isEmpty());
		DemoViewer.tap(viewer.findViewById(R.id.close_button));
		// The map is held by reference, so the wait sees the card emptying it after the close.
		DemoViewer.waitFor(previews::isEmpty);
	}

	@Test
	public void unlicensedModelAsksToBuyInsteadOfAddingAFavourite() {
		viewer = DemoViewer.open3D(false);
		DemoViewer.tap(viewer.findViewById(R.id.viewer_actionbar_bookmark));
		DemoViewer.tap(viewer.findViewById(R.id.tool_bar_button_add_favorite));
		assertEquals(viewer.getString(R.string.model_inapp_purchased_message_favorite), DemoViewer.shownAlertMessage());
		// Nothing reaches the bookmark manager behind the purchase prompt.
		assertTrue(ModelManager.Get().getBookmarkManager().GetFavoriteList().isEmpty());
	}

	/** The bookmark button, the card pulled up by its title bar to show its list. */
	private void openCard() {
		DemoViewer.tap(viewer.findViewById(R.id.viewer_actionbar_bookmark));
		DemoViewer.drag(viewer.findViewById(R.id.title_bar), 0, -250);
	}

	private ListView list() {
		return viewer.findViewById(R.id.bookmark_normal_list);
	}

	/** The titles of the card's list. */
	private List<String> listed() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getChildCount(); i++) {
			titles.add(((TextView) list().getChildAt(i).findViewById(R.id.item_title)).getText().toString());
		}
		return titles;
	}

	private void addFavourite(String name) {
		// The count taken before the tap lets the wait below tell when the new favourite has been
		// stored.
		int count = ModelManager.Get().getBookmarkManager().GetFavoriteList().size();
		DemoViewer.tap(viewer.findViewById(R.id.tool_bar_button_add_favorite));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The add dialog's first EditText, found depth first, takes the name.
		DemoViewer.first(dialog.getWindow().getDecorView(), EditText.class).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DemoViewer.waitFor(() -> ModelManager.Get().getBookmarkManager().GetFavoriteList().size() > count);
		// Settles again, so the list has redrawn with the new row before the next add.
		DemoViewer.settle();
	}

	/** The edit list's row showing the title. */
	private static View row(ViewGroup rows, String title) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			// contentEquals is used because getText returns a CharSequence, which need not be a
			// String.
			if (title.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.item_title)).getText())) {
				return rows.getChildAt(i);
			}
		}
		// Fails the test naming the missing title, rather than returning null to the caller.
		throw new AssertionError("no row " + title);
	}

	/** The favourites as the model's bookmark storage has them. */
	private static List<String> storedFavourites() {
		List<String> names = new ArrayList<>();
		// A new BookmarkManager for the model's name reads what was saved, independent of the
		// instance ModelManager holds.
		for (HistoryItem item : new BookmarkManager(ModelManager.Get().getModelBase().GetName()).GetFavoriteList()) {
			// Hidden favourites are marked, so one list comparison checks order, names and
			// visibility together.
			names.add(item.getName() + (item.isVisible() ? "" : " (hidden)"));
		}
		return names;
	}
}
