/*
 * Tests the demo model through DemoViewer by tapping in the 3D view and on 2D plan pages, then
 * checking popups, the clipboard, started intents and the engine camera. Plan taps are given in
 * page pixels and converted to window coordinates through the tiling view's offset and scale; 3D
 * taps are given in pixels of the touch interceptor. Two tests rewrite the demo's files in the
 * public documents folder before the app starts, so the model list picks up the change. The
 * helpers find views by their shown text and climb parents to reach rows, list children or
 * clickable views.
 */
package com.bellano.bimx.elements;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.BIMInfoActivity;
import com.bellano.bimx.R;
import com.bellano.bimx.TestStarts;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.ViewerActivity.MODE;
import com.bellano.bimx.bookmarks.DemoViewer;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.engine.Camera;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;
import com.bellano.bimx.hm.documentnavigation.tileview.MarkerOverlayView;
import com.bellano.bimx.hm.documentnavigation.tileview.TextLinkOverlayView;
import com.bellano.bimx.hm.documentnavigation.tileview.ZoneOverlayView;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.hm.modelmanager.BIMx3DModel;
import com.bellano.bimx.modelbrowser.Screen;
import com.bellano.bimx.utils.SettingsHelper;
import com.bellano.bxengine.utility.BXHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Element selection and info, zones, markers, text and element links, presentation and gallery on
 * the demo model: its 3D model holds a front wall facing the
 * home view, a door, a window, a slab, the zone "Living room", a 3D marker and two gallery stills;
 * its floor plan a marker to "Section A-A", the zone's stamp, a text link and a link to the door.
 */
@RunWith(RobolectricTestRunner.class)
public class ElementsTest {

	/**
	 * The GUIDs of the demo's front wall and door, in the form the engine reports and the
	 * selection list holds.
	 */
	private static final String WALL = "1C2D3E4F-5A6B-4C7D-8E9F-0A1B2C3D4E01";
	private static final String DOOR = "1C2D3E4F-5A6B-4C7D-8E9F-0A1B2C3D4E02";

	private ViewerActivity viewer;

	@After
	public void clearPurchases() {
		// Any test may buy a licence; clearing it keeps the next test unlicensed.
		IInAppBillingService.StandIn.clearPurchases();
	}

	@Test
	public void tappedElementGetsItsButtonWhosePopupShowsItsProperties() {
		viewer = DemoViewer.open3D(false);
		tapCentre();
		assertTrue(viewer.findViewById(R.id.bimelement_button).isShown());
		// The centre of the 3D view hits the front wall, which faces the home view.
		assertEquals(WALL, viewer.getViewer3D().getHighlightedElementGUID());
		// The top-left corner of the view shows sky, so this tap clears the element button.
		tap3D(0, 0);
		assertFalse("the sky is no element", viewer.findViewById(R.id.bimelement_button).isShown());
		tapCentre();
		DemoViewer.tap(viewer.findViewById(R.id.bimelement_button));
		assertEquals("Go to", text(viewer.findViewById(R.id.bimelementview_goto)));
		assertTrue("the element has metadata, so its link can be copied", viewer.findViewById(R.id.bimelementview_copy_hyperlink).isShown());
		DemoViewer.tap(viewer.findViewById(R.id.bimelementview_info));
		View info = viewer.findViewById(R.id.marker_targets_display);
		assertEquals("W-01", text(info.findViewById(R.id.element_properties_title)));
		// row joins the texts of the list row, so the value is matched inside the text that
		// follows the label.
		assertTrue(row(info, "Height").contains("2.70 m"));
	}

	@Test
	public void pickedElementIsGoneToSelectedListedAndLinked() {
		viewer = DemoViewer.open3D(false);
		tapCentre();
		DemoViewer.tap(viewer.findViewById(R.id.bimelement_button));
		DemoViewer.tap(viewer.findViewById(R.id.bimelementview_goto));
		// Go to leaves the camera at x = 0 and brings its z below 15.
		assertEquals(0, Camera.getCameraPosition()[0], 0.01);
		assertTrue("closer to the wall than the home view", Camera.getCameraPosition()[2] < 15);

		tapCentre();
		DemoViewer.tap(viewer.findViewById(R.id.bimelement_button));
		DemoViewer.tap(viewer.findViewById(R.id.bimelementview_select));
		// Select puts exactly the wall's GUID into the message controller's selection.
		assertEquals(Collections.singletonList(WALL), viewer.getNavigation().getMessageController().getSelectedElements());
		// The zone label area gains a "Selected: 1" entry; the tap goes to its nearest clickable
		// parent.
		DemoViewer.tap(clickable(withText(viewer.findViewById(R.id.zonelabel_container), "Selected: 1")));
		assertNotNull(withText(viewer.getWindow().getDecorView(), "W-01"));
		DemoViewer.tap(viewer.findViewById(R.id.selectedelementview_copyhyperlink));
		ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
		String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		// The copied link holds the hypermodel name and the lower-case GUID, followed by the
		// camera position.
		assertTrue(link, link.startsWith("bimxapplication://showElementIn3dContext?hypermodel=HyperDemo&element_guids="
				+ WALL.toLowerCase() + "&cameraPos="));
	}

	@Test
	public void plainModelShowsElementInfoOnAPageOfItsOwn() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File documents = new File(BXHelper.GetPublicDocumentsDirectory());
		documents.mkdirs();
		// The demo archive's inner .bimx is written out as House.bimx, so the model list holds it
		// as a plain 3D model.
		try (ZipInputStream demo = new ZipInputStream(context.getAssets().open("extract/HyperDemo.bimx"))) {
			for (ZipEntry entry = demo.getNextEntry(); entry != null; entry = demo.getNextEntry()) {
				if (entry.getName().endsWith(".bimx")) {
					// Files.copy reads only the current entry from the ZipInputStream, since the
					// stream ends each read at the entry's end.
					Files.copy(demo, new File(documents, "House.bimx").toPath());
				}
			}
		}
		ModelBrowserActivity browser = TestStarts.modelList(null).get();
		ListView list = browser.findViewById(R.id.model_list);
		idleUntil(() -> DemoViewer.rowOf(list, BIMx3DModel.class) >= 0);
		list.performItemClick(null, DemoViewer.rowOf(list, BIMx3DModel.class), 0);
		idleUntil(() -> shadowOf(browser).peekNextStartedActivity() != null);
		viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		idleUntil(() -> viewer.getViewer3D().isModelIsLoaded());
		View surface = viewer.findViewById(R.id.touch_interceptor_id);
		long now = SystemClock.uptimeMillis();
		// DOWN and UP at the same time and place make a tap at the centre of the 3D view.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, surface.getWidth() / 2f, surface.getHeight() / 2f, 0));
		idleUntil(() -> viewer.findViewById(R.id.bimelement_button).isShown());
		viewer.findViewById(R.id.bimelement_button).performClick();
		idleUntil(() -> viewer.findViewById(R.id.bimelementview_info) != null);
		viewer.findViewById(R.id.bimelementview_info).performClick();
		// For a plain model, the info button starts BIMInfoActivity, which is built here from the
		// recorded intent.
		idleUntil(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		BIMInfoActivity info = Robolectric.buildActivity(BIMInfoActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
		assertEquals("Front wall", text(info.findViewById(R.id.infopopup_name)));
		// The info page's labels end in a colon, unlike the popup's.
		assertTrue(row(info.findViewById(R.id.infopopup_list), "Height:").contains("2.70 m"));
	}

	@Test
	public void zoneLabelIn3DShowsTheZoneInfo() {
		// Zones are switched on before the viewer opens, so the zone label is there to tap.
		SettingsHelper.setZoneEnabled(RuntimeEnvironment.getApplication(), true);
		viewer = DemoViewer.open3D(false);
		DemoViewer.tap(clickable(withText(viewer.findViewById(R.id.zonelabel_container), "Living room")));
		assertTrue(row(viewer.findViewById(R.id.marker_targets_display), "Area").contains("16.31 m²"));
	}

	@Test
	public void zoneStampIn2DShowsTheZoneInfoAndGoesTo3D() {
		SettingsHelper.setZoneEnabled(RuntimeEnvironment.getApplication(), true);
		GSTilingView plan = openPlan();
		// (320, 250) is the centre of the zone's stamp on the plan page.
		tapPage(plan, 320, 250);
		View info = viewer.findViewById(R.id.marker_targets_display);
		assertTrue(row(info, "Name").contains("Living room"));
		// The stamp's 3D icon switches the viewer to 3D mode.
		DemoViewer.tap(info.findViewById(R.id.element_properties_title3d_icon));
		DemoViewer.waitFor(() -> viewer.getMode() == MODE.MODE_3D);
	}

	@Test
	public void zoneStampReachingPastBothSidesOfTheViewStillShowsTheZoneInfo() {
		SettingsHelper.setZoneEnabled(RuntimeEnvironment.getApplication(), true);
		GSTilingView plan = openPlan();
		// Six view pixels a page unit: the stamp, 80 units wide, is wider than the view around its centre.
		plan.setGlobalOffsetAndScale(plan.getWidth() / 2f - 320 * 6, plan.getHeight() / 2f - 250 * 6,
				6 * plan.getDataSourceFullWidth() / plan.getScaledWidth());
		tapPage(plan, 320, 250);
		assertTrue(row(viewer.findViewById(R.id.marker_targets_display), "Name").contains("Living room"));
	}

	@Test
	public void markerOnThePlanOpensItsTargetOrShowsItIn3D() {
		GSTilingView plan = openPlan();
		// (780, 80) on the plan page is the marker to "Section A-A".
		tapPage(plan, 780, 80);
		DemoViewer.tap(viewer.findViewById(R.id.open_button));
		DemoViewer.waitFor(() -> "Section A-A".equals(text(viewer.findViewById(R.id.actionbar_viewer_title))));

		viewer.onBackPressed();
		DemoViewer.waitFor(() -> "Ground floor plan".equals(text(viewer.findViewById(R.id.actionbar_viewer_title))));
		// page() gives the current page again, rather than reusing the plan from before the
		// navigation.
		tapPage(page(), 780, 80);
		DemoViewer.tap(viewer.findViewById(R.id.show_in_3d_button));
		DemoViewer.waitFor(() -> viewer.getMode() == MODE.MODE_3D && BIMxEngine.IsGhostVisible());
	}

	@Test
	public void markerIn3DListsItsTarget() {
		SettingsHelper.setMarkerEnabled(RuntimeEnvironment.getApplication(), true);
		viewer = DemoViewer.open3D(false);
		// Markers are enabled before the viewer opens, so the 3D marker at (247, 181) of the view
		// takes the tap.
		tap3D(247, 181);
		assertEquals("Section A-A", text(viewer.findViewById(R.id.marker_targets_display).findViewById(R.id.item_title)));
	}

	@Test
	public void textLinkCopiesItsAddress() {
		GSTilingView plan = openPlan();
		// (1020, 775) on the page falls on the text link.
		tapPage(plan, 1020, 775);
		DemoViewer.tap(viewer.findViewById(R.id.textlinkpopupbutton_copy));
		ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("www.example.com", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void textLinkOpensItsAddress() {
		GSTilingView plan = openPlan();
		tapPage(plan, 1020, 775);
		DemoViewer.tap(viewer.findViewById(R.id.textlinkpopupbutton_open));
		Intent browse = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// The opened address gains the http scheme that the copied text lacks.
		assertEquals("http://www.example.com", browse.getDataString());
	}

	@Test
	public void elementLinkShowsTheElementIn3D() {
		GSTilingView plan = openPlan();
		tapPage(plan, 640, 615);
		DemoViewer.tap(withText(viewer.findViewById(R.id.viewer2d_tooltipframelayout), "Show element in 3D"));
		DemoViewer.waitFor(() -> viewer.getMode() == MODE.MODE_3D
				&& viewer.getNavigation().getMessageController().getSelectedElements().contains(DOOR));
		assertEquals("looking at the door", 2, Camera.getCameraPosition()[0], 0.01);
	}

	@Test
	public void galleryTabListsTheStillsAndOneTakesTheCameraThere() {
		viewer = DemoViewer.open3D(false);
		ViewGroup card = openGallery();
		ImageView preview = (ImageView) previewOf(card, "Garden corner");
		// The preview counts as the still's picture when its top-left pixel is not black.
		assertNotEquals("the still's picture, not a blank one", Color.BLACK, ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(0, 0));
		DemoViewer.tap(preview);
		// Taking the still moves the camera to the still's saved position and direction.
		assertArrayEquals(new float[] { -12, 1.6f, -9 }, Camera.getCameraPosition(), 0.001f);
		assertArrayEquals(new float[] { 0.8f, 0, 0.6f }, Camera.getCameraView(), 0.001f);
	}

	@Test
	public void galleryTabListsAStillTheEngineDrawsNoPictureFor() throws Exception {
		// The demo's 3D model given a last still saved without a camera.
		addToDemoGallery("<still label=\"Unplaced\"/>");

		viewer = DemoViewer.open3D(false);
		// openGallery waits only for the two original stills; the new one is looked up afterwards.
		assertNotNull(withText(openGallery(), "Unplaced"));
	}

	@Test
	public void presentationStepsThroughTheStills() {
		viewer = DemoViewer.open3D(true);
		openGallery();
		DemoViewer.tap(viewer.findViewById(R.id.tool_bar_button_start_presentation));
		assertTrue(viewer.isInPresentationMode());
		// The presentation opens at the first still, Entrance, at (2, 1.6, 10); the next step goes
		// to the Garden corner still.
		assertArrayEquals(new float[] { 2, 1.6f, 10 }, Camera.getCameraPosition(), 0.001f);
		DemoViewer.tap(viewer.findViewById(R.id.jump_to_next_presentation_item));
		assertArrayEquals(new float[] { -12, 1.6f, -9 }, Camera.getCameraPosition(), 0.001f);
		DemoViewer.tap(viewer.findViewById(R.id.close_presentation_mode));
		assertFalse(viewer.isInPresentationMode());
	}

	@Test
	public void presentationPlaysAMovieAndItsSeekBarTakesTheCameraToAFrame() throws Exception {
		// The demo's 3D model given a last gallery item, a movie of five frames walking up to the front wall.
		StringBuilder frames = new StringBuilder();
		// z runs from 10 down to 6: five frames one unit apart, all facing −z toward the wall.
		for (int z = 10; z >= 6; z--) {
			frames.append("<frame position=\"0 1.6 ").append(z).append("\" direction=\"0 0 -1\"/>");
		}
		addToDemoGallery("<movie label=\"Walk\">" + frames + "</movie>");
		viewer = DemoViewer.open3D(true);
		// Played in the gallery first: the presentation takes the movies' frame count from the engine's current movie.
		DemoViewer.tap(previewOf(openGallery(), "Walk"));
		assertArrayEquals("the gallery played it to its end", new float[] { 0, 1.6f, 6 }, Camera.getCameraPosition(), 0.001f);

		DemoViewer.tap(viewer.findViewById(R.id.tool_bar_button_start_presentation));
		// Two steps pass the two stills and land on the movie.
		DemoViewer.tap(viewer.findViewById(R.id.jump_to_next_presentation_item));
		DemoViewer.tap(viewer.findViewById(R.id.jump_to_next_presentation_item));
		assertArrayEquals("the movie's first frame", new float[] { 0, 1.6f, 10 }, Camera.getCameraPosition(), 0.001f);
		// The seek bar's steps 0-299: the stills at 0 and 100, the movie's frame f at 200 + f * 20.
		SeekBar seekBar = viewer.findViewById(R.id.presentation_mode_seekbar);
		DemoViewer.tap(viewer.findViewById(R.id.presentation_mode_play_pause));
		assertArrayEquals("played to its last frame", new float[] { 0, 1.6f, 6 }, Camera.getCameraPosition(), 0.001f);
		// 280 = 200 + 4 × 20, the step of the last frame, f = 4.
		assertEquals("the seek bar followed it", 280, seekBar.getProgress());

		// Paused (the showcase would play on after the seek), then a tap on the seek bar at frame 2's step.
		DemoViewer.tap(viewer.findViewById(R.id.presentation_mode_play_pause));
		int[] at = new int[2];
		seekBar.getLocationInWindow(at);
		// The track is the width between the paddings, and the seek bar's steps 0 to 299 are
		// spread over it.
		float track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		// Frame 2's step is 240 = 200 + 2 × 20, so x lies 240/299 of the way along the track from
		// the left padding; touch with (0, 0) makes this a tap.
		DemoViewer.touch(viewer.getWindow().getDecorView(), at[0] + seekBar.getPaddingLeft() + track * 240 / 299, at[1] + seekBar.getHeight() / 2f, 0, 0);
		// Frame 2 is z = 10 − 2 = 8.
		assertArrayEquals("frame 2", new float[] { 0, 1.6f, 8 }, Camera.getCameraPosition(), 0.001f);
		assertEquals(240, seekBar.getProgress());
	}

	/** The demo unpacked by hand into the documents folder, its 3D model's gallery given the item last. */
	private static void addToDemoGallery(String item) throws Exception {
		File demo = new File(BXHelper.GetPublicDocumentsDirectory(), "HyperDemo");
		demo.mkdirs();
		// Every entry of the demo archive is copied into a HyperDemo folder under the documents
		// directory.
		try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("extract/HyperDemo.bimx"))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				Files.copy(in, new File(demo, entry.getName()).toPath());
			}
		}
		File model = new File(demo, "3A7C9E1B-5D2F-4A6C-8E0B-2D4F6A8C0E1B.bimx");
		String metadata, scene;
		// Both entries are read and the zip is closed before Screen.zip writes the same file
		// again.
		try (ZipFile zip = new ZipFile(model)) {
			metadata = new String(zip.getInputStream(zip.getEntry("Metadata.xml")).readAllBytes(), StandardCharsets.UTF_8);
			scene = new String(zip.getInputStream(zip.getEntry("Model.xml")).readAllBytes(), StandardCharsets.UTF_8);
		}
		// The item goes just before the closing </model> tag, so it becomes the model's last
		// child.
		Screen.zip(model, "ZRES", "Metadata.xml", metadata, "Model.xml", scene.replace("</model>", item + "</model>"));
	}

	/** The main looper run (without DemoViewer, whose screen is the demo's) until the condition holds, at most 20 s. */
	private static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10); // real time for the background work (SystemClock.sleep only moves the host's clock)
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Markers and zones shown, the demo in 3D, then the 3D view's "2D" icon: the floor plan, its links loaded. */
	private GSTilingView openPlan() {
		SettingsHelper.setMarkerEnabled(RuntimeEnvironment.getApplication(), true);
		viewer = DemoViewer.open3D(false);
		DemoViewer.tap(viewer.findViewById(R.id.viewer3d_open2d_layout));
		// Waits for 2D mode and for the current page to reach ACTIVE_IDLE before its overlays are
		// looked up.
		DemoViewer.waitFor(() -> viewer.getMode() == MODE.MODE_2D && page() != null && page().getState() == GSTilingView.PageState.ACTIVE_IDLE);
		GSTilingView plan = page();
		// The overlays are siblings of the tiling view, found through its parent.
		ViewGroup overlays = (ViewGroup) plan.getParent();
		MarkerOverlayView markers = overlays.findViewById(R.id.marker_overlay);
		ZoneOverlayView zones = overlays.findViewById(R.id.zone_overlay);
		TextLinkOverlayView links = overlays.findViewById(R.id.text_link_overlay);
		// The tests tap markers, zones, text links and element links, so all four must be loaded
		// before the plan is returned.
		DemoViewer.waitFor(() -> markers.markersLoaded() && zones.zonesLoaded() && links.textLinksLoaded() && links.elemLinksLoaded());
		return plan;
	}

	private GSTilingView page() {
		// The tiling view of the pager's current item; it can be null, which is why openPlan's
		// wait checks it.
		return viewer.getViewer2D().getPager().findTilingView(viewer.getViewer2D().getPager().getCurrentItem());
	}

	/** A tap on the page's pixel (u, v). */
	private void tapPage(GSTilingView page, float u, float v) {
		// k is view pixels per page pixel: the scaled width times the current scale, over the full
		// data width. For example, a 2000-unit page scaled to 1000 at scale 1 gives k = 0.5, so u
		// = 320 lands 160 pixels past the offset.
		float k = page.getScaledWidth() * page.getScale() / page.getDataSourceFullWidth();
		int[] at = new int[2];
		page.getLocationInWindow(at);
		// Settles before the call below reads the page's offsets, so a pending scroll or zoom has
		// already been applied.
		DemoViewer.settle();
		DemoViewer.touch(viewer.getWindow().getDecorView(), at[0] + page.getGlobalOffsetX() + u * k, at[1] + page.getGlobalOffsetY() + v * k, 0, 0);
	}

	/** A tap at (x, y) of the 3D view. */
	private void tap3D(float x, float y) {
		int[] at = new int[2];
		viewer.findViewById(R.id.touch_interceptor_id).getLocationInWindow(at);
		// x and y are relative to the touch interceptor and are shifted by its place in the
		// window.
		DemoViewer.touch(viewer.getWindow().getDecorView(), at[0] + x, at[1] + y, 0, 0);
	}

	private void tapCentre() {
		View view = viewer.findViewById(R.id.touch_interceptor_id);
		tap3D(view.getWidth() / 2f, view.getHeight() / 2f);
	}

	/** The bookmark card pulled up on its gallery tab, its stills listed. */
	private ViewGroup openGallery() {
		DemoViewer.tap(viewer.findViewById(R.id.viewer_actionbar_bookmark));
		DemoViewer.tap(viewer.findViewById(R.id.bottom_bar_button_gallery));
		DemoViewer.drag(viewer.findViewById(R.id.title_bar), 0, -250);
		ViewGroup card = viewer.getBookmarkCardView();
		DemoViewer.waitFor(() -> withText(card, "Entrance") != null && withText(card, "Garden corner") != null);
		return card;
	}

	/** The view or its nearest parent that takes clicks. */
	private static View clickable(View view) {
		// Climbs from a found text to the view that handles the click, as with the zone labels and
		// the selection entry.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static View previewOf(ViewGroup card, String title) {
		View row = withText(card, title);
		// Climbs from the title to the first ancestor that contains a preview_image, which is its
		// row.
		while (row.findViewById(R.id.preview_image) == null) {
			row = (View) row.getParent();
		}
		return row.findViewById(R.id.preview_image);
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** The shown view under root with the text (depth first), or null. */
	private static View withText(View root, String text) {
		// A hidden subtree is skipped whole, so a text in a closed panel is never found.
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The texts of the list row whose first text is the label, joined by spaces. */
	private static String row(View root, String label) {
		View row = withText(root, label);
		// Climbs to the list's direct child, the whole row, so every text beside the label is
		// included.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		return texts(row).trim();
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			// Each text is prefixed with a space and row trims the leading one; for example, texts
			// "Height" and "2.70 m" give "Height 2.70 m".
			return " " + ((TextView) view).getText();
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			result.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return result.toString();
	}
}
