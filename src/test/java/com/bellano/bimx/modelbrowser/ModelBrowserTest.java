/*
 * Robolectric tests that drive the model browser as a user would and check the rows, menus,
 * details and started intents that result. Each test starts the browser through
 * TestStarts.modelList and waits until the demo hypermodel is listed. It then writes packages or
 * models into documents(), makes the list rescan them, and acts on rows with the Screen helpers.
 * Deep-link tests send VIEW intents to the running browser with follow, then build a
 * ViewerActivity from the intent it starts. Camera and billing results are read from static state,
 * so the licensed tests clear their purchase when they end.
 */
package com.bellano.bimx.modelbrowser;

import android.app.Application;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.TestStarts;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.engine.Camera;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static com.bellano.bimx.modelbrowser.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The model list, open, context menu, details, unpack and deep links, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ModelBrowserTest {

	/**
	 * The test application, used to resolve the string resources the assertions compare against.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Blocks until the browser's first scan has listed HyperDemo, so later steps never act on an
	 * empty or half-built list.
	 */
	private ModelBrowserActivity listWithDemo(ActivityController<ModelBrowserActivity> controller) {
		ModelBrowserActivity browser = controller.get();
		waitFor(() -> rows(browser).contains("HyperDemo"));
		return browser;
	}

	// An empty list gets the demo model; packages, hypermodels and 3D models show after a pull,
	// the refresh icon and a resume.
	@Test
	public void listShowsDemoThenModelsRefreshedByPullIconAndResume() throws Exception {
		// Passing null starts the list with no launching intent.
		ActivityController<ModelBrowserActivity> controller = TestStarts.modelList(null);
		ModelBrowserActivity browser = listWithDemo(controller);
		assertEquals(Arrays.asList(app.getString(R.string.modellist_hyper_models), "HyperDemo"), rows(browser));

		// Written after the first scan, so these files only appear once the list refreshes.
		bimxPackage(documents(), "Villa", "11111111-2222-3333-4444-555555555555", "", "1");
		model3D(documents(), "Tower");
		pull(browser);
		// Rows come in fixed groups, each header followed by its models: packages, then
		// hypermodels, then 3D models.
		assertEquals(Arrays.asList(app.getString(R.string.modellist_packages), "Villa",
				app.getString(R.string.modellist_hyper_models), "HyperDemo",
				app.getString(R.string.modellist_3d_models), "Tower"), rows(browser));

		model3D(documents(), "Barn");
		// Each of the three refresh paths gets a new file written just before it, so a passing row
		// proves that path rescanned the folder.
		browser.getActionBar().getCustomView().findViewById(R.id.menu_refresh).performClick();
		idle();
		assertTrue(rows(browser).contains("Barn"));

		model3D(documents(), "Shed");
		// Pausing and resuming alone must rescan, with no pull or tap involved.
		controller.pause().resume();
		idle();
		assertTrue(rows(browser).contains("Shed"));
	}

	// A tap on a hypermodel opens it (progress to 100) into the viewer; a tap on a 3D model opens its file in 3D.
	@Test
	public void tapOpensHyperModelAndLegacy3DModelInTheViewer() throws Exception {
		ModelBrowserActivity browser = listWithDemo(TestStarts.modelList(null));
		tap(row(browser, "HyperDemo"));
		// Opening a hypermodel runs in the background, so the test polls until the viewer intent
		// has been started.
		waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		idle();
		assertEquals("HyperDemo", ((TextView) viewer.getActionBar().getCustomView().findViewById(R.id.tree_actionbar_title)).getText());

		model3D(documents(), "Tower");
		pull(browser);
		tap(row(browser, "Tower"));
		Intent intent = shadowOf(browser).getNextStartedActivity();
		// A 3D model is passed to the viewer by its absolute file path in the model_path extra.
		assertEquals(new File(documents(), "Tower.bimx").getAbsolutePath(), intent.getStringExtra("model_path"));
		viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
		idle();
		// A 3D model's title sits in a different action-bar view than a hypermodel's.
		assertEquals("Tower", ((TextView) viewer.getActionBar().getCustomView().findViewById(R.id.actionbar_viewer_title)).getText());
	}

	// A long press shows the model's actions; info opens its details, delete removes the model.
	@Test
	public void contextMenuInfoAndDelete() throws Exception {
		ModelBrowserActivity browser = listWithDemo(TestStarts.modelList(null));
		model3D(documents(), "Tower");
		pull(browser);
		longPress(row(browser, "HyperDemo"));
		// A hypermodel with no pending update offers only delete and info, in that order.
		AlertDialog menu = dialog(browser);
		assertEquals(Arrays.asList(app.getString(R.string.model_activity_context_menu_delete),
				app.getString(R.string.model_activity_context_menu_info)), items(menu));
		// Item 1 is info.
		shadowOf(menu).clickOnItem(1);
		idle();
		// The first three detail texts are the name, the open row and the name again.
		assertEquals(Arrays.asList("HyperDemo", "Open", "HyperDemo"), texts(details(browser)).subList(0, 3));
		browser.onBackPressed();
		idle();

		longPress(row(browser, "Tower"));
		// Item 0 is delete. It removes both the row and the .bimx file behind it.
		shadowOf(dialog(browser)).clickOnItem(0);
		idle();
		assertEquals(Arrays.asList(app.getString(R.string.modellist_hyper_models), "HyperDemo"), rows(browser));
		assertFalse(new File(documents(), "Tower.bimx").exists());
	}

	/**
	 * A package that carries the demo's GUID with a higher version is shown as an update to
	 * HyperDemo: the long press then offers refresh in place of info. A package with a new GUID
	 * offers unpack instead.
	 */
	@Test
	public void contextMenuOffersUpdateForAnUpdatedHyperModelAndUnpackForAPackage() throws Exception {
		ModelBrowserActivity browser = listWithDemo(TestStarts.modelList(null));
		bimxPackage(documents(), "HyperDemo 2", DEMO_GUID, "", "2");
		bimxPackage(documents(), "Villa", "11111111-2222-3333-4444-555555555555", "", "1");
		pull(browser);
		assertFalse("an update is no model of its own", rows(browser).contains("HyperDemo 2"));
		longPress(row(browser, "HyperDemo"));
		AlertDialog menu = dialog(browser);
		assertEquals(Arrays.asList(app.getString(R.string.model_activity_context_menu_delete),
				app.getString(R.string.model_activity_context_menu_refresh)), items(menu));
		// Closed first so that only Villa's menu is open when the next dialog is read.
		menu.dismiss();
		longPress(row(browser, "Villa"));
		assertEquals(Arrays.asList(app.getString(R.string.model_activity_context_menu_delete),
				app.getString(R.string.model_activity_context_menu_unpack)), items(dialog(browser)));
	}

	// The info button opens the details (project info, the update from a file); its update row updates the model.
	@Test
	public void infoButtonShowsDetailsAndTheUpdateRowUpdates() throws Exception {
		ModelBrowserActivity browser = listWithDemo(TestStarts.modelList(null));
		File update = bimxPackage(documents(), "HyperDemo 2", DEMO_GUID, "", "2");
		pull(browser);
		// The info button, unlike a tap on the row, opens the details without opening the model.
		tap(row(browser, "HyperDemo").findViewById(R.id.model_cell_info_button));
		List<String> details = texts(details(browser));
		// Entries 4 to 10 describe the pending update, its size given as the package file's length
		// in bytes.
		assertEquals(Arrays.asList("UPDATE FROM A FILE", "Update", "Updated documents", "1", "Size", update.length() + " bytes",
				"Published"), details.subList(4, 11));
		assertEquals("PROJECT INFO", details.get(12));

		// The update runs in the background and consumes the package file, so its disappearance
		// marks the end.
		tap(text(details(browser), app.getString(R.string.hdbrowser_activity_start_update_dialog_pozitive)));
		waitFor(() -> !update.exists());
		idle();
		// With no update pending, the row's update button is hidden.
		assertEquals(View.GONE, row(browser, "HyperDemo").findViewById(R.id.model_cell_update_button).getVisibility());
		tap(row(browser, "HyperDemo").findViewById(R.id.model_cell_info_button));
		// After the update the details report version 2, where the next test expects 1 once the
		// update is deleted.
		assertEquals(Arrays.asList("ModelVersion", "2"), texts(details(browser)).subList(7, 9));
	}

	/**
	 * Deleting the pending updates from the details removes the update package and leaves the
	 * installed model at version 1.
	 */
	@Test
	public void longPressOnTheUpdateRowsDeletesTheUpdatesAndKeepsTheModel() throws Exception {
		ModelBrowserActivity browser = listWithDemo(TestStarts.modelList(null));
		File update = bimxPackage(documents(), "HyperDemo 2", DEMO_GUID, "", "2");
		pull(browser);
		// The row's update button also opens the details.
		tap(row(browser, "HyperDemo").findViewById(R.id.model_cell_update_button));
		longPress(text(details(browser), app.getString(R.string.model_detail_update_count_title)));
		AlertDialog choice = dialog(browser);
		// A long press on the update-count row offers update or delete. Item 1 is delete.
		assertEquals(Arrays.asList(app.getString(R.string.model_detail_dialog_update), app.getString(R.string.model_detail_dialog_delete)), items(choice));
		shadowOf(choice).clickOnItem(1);
		idle();
		assertFalse(update.exists());
		assertEquals(View.GONE, row(browser, "HyperDemo").findViewById(R.id.model_cell_update_button).getVisibility());
		tap(row(browser, "HyperDemo").findViewById(R.id.model_cell_info_button));
		assertEquals(Arrays.asList("ModelVersion", "1"), texts(details(browser)).subList(7, 9));
	}

	/**
	 * Teamwork attributes written into a hypermodel add a teamwork section before PROJECT INFO,
	 * showing the server by host alone.
	 */
	@Test
	public void detailsOfATeamworkHyperModelShowTheProjectServerAndPublisher() throws Exception {
		ModelBrowserActivity browser = listWithDemo(TestStarts.modelList(null));
		hyperModel(documents(), "Studio", "teamworkProject=\"P-7\" teamworkServer=\"http://127.0.0.1:9/\" teamworkPublisher=\"Ann Lee\"");
		pull(browser);
		tap(row(browser, "Studio").findViewById(R.id.model_cell_info_button));
		assertEquals(Arrays.asList("TEAMWORK PROJECT", app.getString(R.string.model_detail_teamwork_join), "127.0.0.1", "Server",
				app.getString(R.string.model_detail_tmwork_publishedby), "Ann Lee", "PROJECT INFO"), texts(details(browser)).subList(4, 11));
	}

	// A tap on a BIMx package unpacks it into a hypermodel.
	@Test
	public void tapOnAPackageUnpacksItIntoAHyperModel() throws Exception {
		ModelBrowserActivity browser = listWithDemo(TestStarts.modelList(null));
		File villa = bimxPackage(documents(), "Villa", "11111111-2222-3333-4444-555555555555", "", "1");
		pull(browser);
		tap(row(browser, "Villa"));
		// Unpacking moves Villa from the packages group to the hypermodels group and consumes the
		// package file.
		waitFor(() -> rows(browser).equals(Arrays.asList(app.getString(R.string.modellist_hyper_models), "HyperDemo", "Villa")));
		assertFalse(villa.exists());
	}

	/**
	 * A file that is no valid archive is still listed by its .bimx name. Unpacking it from the
	 * menu reports it as corrupted and deletes it.
	 */
	@Test
	public void aDamagedPackageUnpackedFromTheMenuIsReportedAndRemoved() throws Exception {
		ModelBrowserActivity browser = listWithDemo(TestStarts.modelList(null));
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(documents(), "Broken.bimx"))) {
			out.write("no archive KPXB".getBytes("UTF-8"));
		}
		pull(browser);
		longPress(row(browser, "Broken"));
		// Item 1 is unpack in a package's menu.
		shadowOf(dialog(browser)).clickOnItem(1);
		waitFor(() -> !rows(browser).contains("Broken"));
		assertEquals(app.getString(R.string.modelbrowser_dialog_file_corrupted_title), shadowOf(dialog(browser)).getTitle());
		assertFalse(new File(documents(), "Broken.bimx").exists());
	}

	// Links into a model open it in the viewer with the elements, camera and layout they name.
	@Test
	public void deepLinksOpenTheHyperModelInTheViewer() {
		ActivityController<ModelBrowserActivity> controller = TestStarts.modelList(null);
		listWithDemo(controller);
		String link = "bimxapplication://showElementIn3dContext?hypermodel=HyperDemo&element_guids=G1,G2&cameraPos=1,2,3&viewDirection=4,5,6";
		// The link goes to the running browser, which opens the viewer for the named hypermodel.
		Intent viewer = follow(controller, link);
		assertArrayEquals(new String[] { "G1", "G2" }, viewer.getStringArrayExtra("openInElementIDs"));
		// Each coordinate triple (x, y, z) arrives as (x, z, -y): cameraPos 1,2,3 becomes 1,3,-2
		// and viewDirection 4,5,6 becomes 4,6,-5.
		assertArrayEquals(new float[] { 1, 3, -2, 4, 6, -5 }, viewer.getFloatArrayExtra("cameraPositionAndViewDirectionToSet"), 0);
		assertEquals(link, viewer.getStringExtra("originalUrl"));

		// A contents link names no elements, so it yields an empty array rather than none.
		assertEquals(0, follow(controller, "bimxapplication://showHypermodelContents?hypermodel=HyperDemo").getStringArrayExtra("openInElementIDs").length);

		String layout = "9F8E7D6C-5B4A-4392-8170-6F5E4D3C2B1A";
		viewer = follow(controller, "bimxapplication://show2dDocument?hypermodel=HyperDemo&layoutGuid=" + layout);
		assertEquals(layout, viewer.getStringExtra("layoutGuid"));
		// With no purchase recorded, the viewer opened from the layout link shows the
		// external-link alert in place of the layout.
		ViewerActivity unpaid = Robolectric.buildActivity(ViewerActivity.class, viewer).setup().get();
		assertEquals(app.getString(R.string.dialog_external_link_opening_alert), shadowOf(dialog(unpaid)).getMessage());
	}

	/**
	 * With a licence the viewer applies the link's camera, converted the same way: 1,-3,2 becomes
	 * 1,2,3 and 0,1,0 becomes 0,0,-1.
	 */
	@Test
	public void deepLinkWithALicencePutsTheCameraWhereItSays() {
		openLicensed("cameraPos=1,-3,2&viewDirection=0,1,0");
		assertArrayEquals(new float[] { 1, 2, 3 }, Camera.getCameraPosition(), 0.001f);
		assertArrayEquals(new float[] { 0, 0, -1 }, Camera.getCameraView(), 0.001f);
	}

	/**
	 * With only a position and no viewDirection, the camera is placed at 5,1.05,7.5 and turned
	 * towards the linked element. The expected view -0.6,0,-0.8 is a unit vector.
	 */
	@Test
	public void deepLinkWithAPointToLookFromTurnsTheCameraToTheElement() {
		openLicensed("cameraPos=5,-7.5,1.05");
		assertArrayEquals(new float[] { 5, 1.05f, 7.5f }, Camera.getCameraPosition(), 0.001f);
		assertArrayEquals("towards the door's centre", new float[] { -0.6f, 0, -0.8f }, Camera.getCameraView(), 0.001f);
	}

	/** Follows a link to the demo's door with the camera query, with the full licence, to the running list. */
	private void openLicensed(String camera) {
		// Records a full_license purchase before the list starts, so the billing query started
		// with the browser finds it.
		IInAppBillingService.StandIn.setPurchase("full_license", "deep-link-test");
		try {
			ActivityController<ModelBrowserActivity> controller = TestStarts.modelList(null);
			listWithDemo(controller);
			// The licence check must finish before the link is followed, or the viewer would treat
			// the link as unlicensed.
			waitFor(() -> !BaseApplication.getInstance().isInAppBillingQueryInProgress());
			ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, follow(controller, "bimxapplication://showElementIn3dContext?"
					+ "hypermodel=HyperDemo&element_guids=1c2d3e4f-5a6b-4c7d-8e9f-0a1b2c3d4e02&" + camera)).setup().get();
			// The camera is read only once the viewer has selected the linked element.
			waitFor(() -> !viewer.getNavigation().getMessageController().getSelectedElements().isEmpty());
		} finally {
			// Always cleared, because the purchase is static state that would license every later
			// test.
			IInAppBillingService.StandIn.clearPurchases();
		}
	}

	/**
	 * A link naming an absent hypermodel and a link with no hypermodel parameter are each answered
	 * by an alert in the browser, and neither starts the viewer.
	 */
	@Test
	public void linkToAMissingOrUnnamedHyperModelIsRefused() {
		ActivityController<ModelBrowserActivity> controller = TestStarts.modelList(null);
		ModelBrowserActivity browser = listWithDemo(controller);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bimxapplication://showHypermodelContents?hypermodel=Annex")));
		assertEquals(app.getString(R.string.show_elem_hm_missing_title), shadowOf(dialog(browser)).getTitle());
		// Dismissed first so the second alert can be told apart from the first.
		dialog(browser).dismiss();
		idle();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bimxapplication://showElementIn3dContext?element=G1")));
		assertEquals(app.getString(R.string.show_elem_malformed_url_title), shadowOf(dialog(browser)).getTitle());
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	/** Sends the link to the running browser; the viewer intent it starts. */
	private static Intent follow(ActivityController<ModelBrowserActivity> controller, String link) {
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		// Polls because the browser starts the viewer only after it has handled the link.
		waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
		return viewer;
	}
}
