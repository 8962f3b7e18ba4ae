package com.bellano.bimx.viewer;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.internal.xmp.XMPMeta;
import com.android.camera.util.XmpUtil;
import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.CardboardViewerActivity;
import com.bellano.bimx.MultisampleConfigChooser;
import com.bellano.bimx.R;
import com.bellano.bimx.TestStarts;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.ViewerActivity.MODE;
import com.bellano.bimx.bookmarks.DemoViewer;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.engine.Camera;
import com.bellano.bimx.engine.Settings;
import com.bellano.bimx.hm.documentnavigation.tileview.GSTilingView;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ShadowPrintManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The viewer on the demo model opened from the model list: the index, 3D navigation, 2D/3D switching
 * and history, cut plane and ghost, 2D documents, viewer settings, print, share and VR; and the 3D
 * surface's EGL config chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	/**
	 * XMP namespace of the panorama properties that are read back from the shared panorama.
	 */
	private static final String GPANO = "http://ns.google.com/photos/1.0/panorama/";

	/**
	 * Set by open; the VR and multisampling tests use it to drive the viewer's lifecycle by hand.
	 */
	private ActivityController<ViewerActivity> controller;
	private ViewerActivity viewer;

	@After
	public void clearPurchases() {
		IInAppBillingService.StandIn.clearPurchases();
	}

	@Test
	public void indexOpensFoldersPreviewsTogglesFavouriteAndOpensDrawing() {
		open(true);
		assertEquals("Open 3D model", text(R.id.preview_image_command_text));
		View folderItems = viewer.findViewById(R.id.publishers_list);
		// Each tap toggles the folder, so the second tap closes what the first opened and the
		// third opens it again.
		tapText("Layouts");
		tapText("Layouts");
		assertEquals(View.GONE, folderItems.getVisibility());
		tapText("Layouts");
		assertEquals(View.VISIBLE, folderItems.getVisibility());

		View row = tapText("Ground floor plan");
		assertEquals("Ground floor plan", text(R.id.preview_title));
		// The first click adds the drawing as the only favourite and the second removes it again,
		// so the list ends empty.
		row.findViewById(R.id.hdbrowser_publisher_favorite_clickview).performClick();
		assertEquals("Ground floor plan", ModelManager.Get().getBookmarkManager().GetFavoriteList().get(0).getName());
		row.findViewById(R.id.hdbrowser_publisher_favorite_clickview).performClick();
		assertTrue(ModelManager.Get().getBookmarkManager().GetFavoriteList().isEmpty());

		tap(R.id.preview_image_command_layout);
		shown2D();
		assertEquals("Ground floor plan", text(R.id.actionbar_viewer_title));
	}

	@Test
	public void favouriteOfUnlicensedModelIsLockedAndAsksToBuy() {
		open(false);
		View row = tapText("Ground floor plan");
		row.findViewById(R.id.hdbrowser_publisher_favorite_clickview).performClick();
		settle();
		// Without a licence, the click shows the purchase message instead of adding the favourite.
		assertEquals(viewer.getString(R.string.model_inapp_purchased_message), shadowOf(shownAlert()).getMessage().toString());
		assertTrue(ModelManager.Get().getBookmarkManager().GetFavoriteList().isEmpty());
	}

	@Test
	public void gesturesAndJoystickMoveTheCameraFitFramesTheModelAndDoubleTapGoesHome() {
		open3D(false);
		float[] home = Camera.getCameraPosition();
		View touch = viewer.findViewById(R.id.touch_interceptor_id);
		// The drag is 80 px right and 40 px down, which gives 20 degrees of yaw and -10 degrees of
		// pitch: a quarter of a degree per pixel, with the vertical sign flipped.
		drag(touch, 100, 100, 180, 140);
		assertEquals(20, Camera.getCameraPitchYawRoll()[1], 0.01);
		assertEquals(-10, Camera.getCameraPitchYawRoll()[0], 0.01);
		// The fingers spread from 100 px apart to 200 px apart, which moves the camera nearer, so
		// its z falls below the home position.
		pinch(touch, 160, 200, 50, 100);
		assertTrue(Camera.getCameraPosition()[2] < home[2]);

		float[] before = Camera.getCameraPosition();
		Rect joystick = viewer.getViewer3D().getJoystick().getBounds();
		// Starting on the joystick's centre and pushing 100 px up moves the camera forward instead
		// of turning it.
		drag(touch, joystick.centerX(), joystick.centerY(), joystick.centerX(), joystick.centerY() - 100);
		assertTrue(Camera.getCameraPosition()[2] < before[2]);
		assertTrue("a hypermodel opens flying: forward follows the pitch", Camera.getCameraPosition()[1] < before[1]);

		tap(R.id.viewer_actionbar_bookmark);
		tap(R.id.tool_bar_button_fit_to_screen);
		// Fit to screen puts the camera 30 units from the origin; length gives that distance.
		assertEquals(30, length(Camera.getCameraPosition()), 0.01);
		// Closes the popup opened from the bookmark button before the double tap.
		back();
		doubleTap(touch, 10, 10);
		assertArrayEquals(home, Camera.getCameraPosition(), 0.001f);
	}

	@Test
	public void switchesBetween3DAnd2DBacksThroughHistoryAndLeaves() {
		open3D(false);
		tap(R.id.viewer3d_open2d_layout);
		shown2D();
		assertEquals("Ground floor plan", text(R.id.actionbar_viewer_title));
		tap(R.id.viewer2d_open3d);
		waitFor(() -> viewer.getMode() == MODE.MODE_3D && !viewer.getViewer3D().isInAnimation());
		assertEquals("3D model", text(R.id.actionbar_viewer_title));

		// Back first steps through the viewer's history (2D, then 3D, then the index), and only
		// then closes the activity and stops the engine.
		back();
		assertEquals(MODE.MODE_2D, viewer.getMode());
		back();
		assertEquals(MODE.MODE_3D, viewer.getMode());
		back();
		assertEquals(MODE.TREE, viewer.getMode());
		back();
		assertTrue(viewer.isFinishing());
		assertFalse(BIMxEngine.isRunning());
	}

	@Test
	public void the2DIconIsIgnoredWhileTheFlyInto3DRunsAndBackAfterItReturnsTo3D() {
		open3D(false);
		tap(R.id.viewer3d_open2d_layout);
		shown2D();
		// No settle after the click, so the fly into 3D is still running when the next tap
		// arrives.
		viewer.findViewById(R.id.viewer2d_open3d).performClick();
		// The ghost becomes visible once the fly has started; until the animation ends, the 2D
		// icon has to do nothing.
		waitFor(() -> viewer.getMode() == MODE.MODE_3D && BIMxEngine.IsGhostVisible());
		tap(R.id.viewer3d_open2d_layout);
		assertEquals("tapped during the fly", MODE.MODE_3D, viewer.getMode());
		waitFor(() -> !viewer.getViewer3D().isInAnimation());
		tap(R.id.viewer3d_open2d_layout);
		shown2D();
		// the drawing, open before, fits itself to the screen on a thread of its own: it ends in this test
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getSimpleName().equals("ZoomThread")));
		back();
		assertEquals(MODE.MODE_3D, viewer.getMode());
	}

	@Test
	public void cutPlanePopupAndGhostPopupActOnTheirPlanes() {
		open3D(false);
		// Turning on the cut plane shows the plane button; turning the plane off hides it again.
		tap(R.id.viewer3d_cutplane_layout);
		assertTrue(viewer.findViewById(R.id.plane_button).isShown());
		tap(R.id.plane_button);
		tap(R.id.planeview_changeblonde);
		assertTrue(BIMxEngine.IsInBlondeMode());
		tap(R.id.plane_button);
		tap(R.id.planeview_turnoff);
		assertFalse(BIMxEngine.IsPlaneVisible());
		assertFalse(viewer.findViewById(R.id.plane_button).isShown());

		tap(R.id.viewer3d_open2d_layout);
		shown2D();
		tap(R.id.viewer2d_open3d);
		// After coming back from the drawing, the plane button is shown again, and its popup
		// offers the jump back to that drawing.
		waitFor(() -> viewer.getMode() == MODE.MODE_3D && viewer.findViewById(R.id.plane_button).isShown());
		tap(R.id.plane_button);
		tap(R.id.ghostview_jump);
		shown2D();
		assertEquals("Ground floor plan", text(R.id.actionbar_viewer_title));
	}

	@Test
	public void drawingPagesZoomPanMinimapAndMagnifier() {
		open(true);
		tapText("Ground floor plan");
		tap(R.id.preview_image_command_layout);
		shown2D();
		// Toggles the minimap setting, so the minimap appears once the page is zoomed in.
		advanced("settings_map");
		GSTilingView page = page();
		Canvas frame = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
		page.draw(frame);
		// The frame is drawn onto an off-screen canvas only to count the text drawn on it, which
		// has to be none.
		assertEquals("no debug text on the page", 0, shadowOf(frame).getTextHistoryCount());
		float fit = page.getScale();
		View minimap = (View) page.getPager().getViewRootForPage(0).findViewById(R.id.minimap).getParent();
		View touch = page.getTouchInterceptorView();

		// The fingers go from 80 px apart to 240 px apart, a ratio of 3, so the scale becomes
		// three times the fit.
		pinch(touch, 160, 200, 40, 120);
		assertEquals(3 * fit, page.getScale(), 0.01);
		assertEquals(View.VISIBLE, minimap.getVisibility());
		float[] zoom = page.getZoomRect().clone();
		drag(touch, 160, 200, 120, 160);
		// A drag up and to the left moves the zoom rectangle's left edge to the right.
		assertTrue(page.getZoomRect()[0] > zoom[0]);
		// A double tap zooms back to the fit scale, and with no zoom the minimap is hidden again.
		doubleTap(touch, 160, 200);
		waitFor(() -> Math.abs(page.getScale() - fit) < 0.01);
		settle();
		assertEquals(View.GONE, minimap.getVisibility());

		// The first call turns on measuring; the second call, below, turns it off again, so the
		// page swipe that follows isn't taken as measuring.
		settings("custom_setting_measure");
		View handle = page.getPager().getViewRootForPage(0).findViewById(R.id.measure_pan_tool_handle);
		View magnifier = page.getPager().getViewRootForPage(0).findViewById(R.id.measure_glass_content_view);
		// The magnifier is visible only while the handle is being dragged, and becomes invisible
		// when the finger lifts.
		touch(handle, MotionEvent.ACTION_DOWN, 10, 10);
		touch(handle, MotionEvent.ACTION_MOVE, 30, 30);
		settle();
		assertEquals(View.VISIBLE, magnifier.getVisibility());
		touch(handle, MotionEvent.ACTION_UP, 30, 30);
		settle();
		assertEquals(View.INVISIBLE, magnifier.getVisibility());
		settings("custom_setting_measure");

		// A 280 px swipe to the left turns to the next page, whose title is then shown in the
		// action bar.
		drag(page.getPager(), 300, 200, 20, 200);
		waitFor(() -> "Section A-A".contentEquals(text(R.id.actionbar_viewer_title)));
	}

	@Test
	public void advancedSettingsFromTheViewerReachTheEngine() {
		open3D(false);
		// Switches fly mode off and orthographic projection on; the joystick is hidden in
		// orthographic projection and shown again in perspective.
		advanced("settings_flymode", "settings_projection_ortho");
		assertTrue(Camera.isInOrthoMode());
		assertEquals(View.INVISIBLE, viewer.getViewer3D().getJoystick().getVisibility());
		advanced("settings_projection_perspective");
		assertFalse(Camera.isInOrthoMode());
		assertEquals(View.VISIBLE, viewer.getViewer3D().getJoystick().getVisibility());
		settings("custom_setting_advanced", "settings_shading");
		ListView shadings = shownAlert().getListView();
		// Item 1 of the shading list is hidden line; the two backs close the advanced page and the
		// settings popup.
		shadings.performItemClick(shadings.getChildAt(1), 1, 1);
		back();
		back();
		assertEquals(Settings.ShadingMode.HIDDEN_LINE, Settings.getShadingMode(false));

		// A 40 px downward drag tilts the camera, so walking forward could only keep the height
		// while fly mode is off.
		drag(viewer.findViewById(R.id.touch_interceptor_id), 100, 100, 100, 140);
		float[] before = Camera.getCameraPosition();
		Rect joystick = viewer.getViewer3D().getJoystick().getBounds();
		drag(viewer.findViewById(R.id.touch_interceptor_id), joystick.centerX(), joystick.centerY(), joystick.centerX(), joystick.centerY() - 100);
		assertTrue(Camera.getCameraPosition()[2] < before[2]);
		assertEquals("fly mode off: walking keeps the height", before[1], Camera.getCameraPosition()[1], 0.001);
	}

	@Test
	public void printsTheDrawingAndThe3DViewToPdfWithLicence() throws Exception {
		open(true);
		tapText("Ground floor plan");
		tap(R.id.preview_image_command_layout);
		shown2D();
		// The first key opens the print page, and the second taps the item with the same key on
		// that page, which starts the job.
		settings("custom_setting_print", "custom_setting_print");
		String pdf = printed("Ground floor plan.pdf");
		assertTrue(pdf.startsWith("%PDF-") && pdf.contains("/Count 1"));
		// The drawing is printed as its 256x256 tiles, and the 3D view is printed as one image as
		// wide as the surface.
		assertTrue("the page's tiles", pdf.contains("%image 256x256"));

		tap(R.id.viewer2d_open3d);
		waitFor(() -> viewer.getMode() == MODE.MODE_3D);
		settings("custom_setting_print", "custom_setting_print");
		assertTrue(printed("3D model.pdf").contains("%image " + viewer.getViewer3D().getSurfaceWidth() + "x"));
	}

	@Test
	public void printAsksToBuyWithoutLicence() {
		open3D(false);
		// The job count is taken before the attempt, so that it can be shown to stay the same.
		int jobs = ShadowPrintManager.jobs().size();
		settings("custom_setting_print");
		assertEquals(viewer.getString(R.string.model_inapp_purchased_message_print), shadowOf(shownAlert()).getMessage().toString());
		// The print page is never opened without a licence.
		assertFalse(shown() instanceof com.bellano.bimx.preferences.SettingsPrint);
		assertEquals(jobs, ShadowPrintManager.jobs().size());
	}

	@Test
	public void sharesA3DScreenshotAndItsPanoramaThroughTheFileProvider() throws Exception {
		open3D(false);
		// A gyroscope is added to the shadow sensor manager before sharing, on the same device as
		// the panorama checked below.
		shadowOf((SensorManager) viewer.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		settings("custom_setting_share");
		waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		// The chooser wraps the send intent, which holds the subject and the screenshot's content
		// URI.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("HyperDemo | 3D model", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.bellano.bimxlegacy.fileprovider", image.getAuthority());
		// left open: closing a ParcelFileDescriptor needs java.io opened to reflection on this JVM
		Bitmap shot = BitmapFactory.decodeStream(viewer.getContentResolver().openInputStream(image));
		assertEquals(viewer.getViewer3D().getSurfaceWidth(), shot.getWidth());

		// The app that takes 360 images gets the panorama, marked as one in its XMP.
		Uri panorama = chooser.getBundleExtra(Intent.EXTRA_REPLACEMENT_EXTRAS).getBundle("com.facebook.katana").getParcelable(Intent.EXTRA_STREAM);
		// XmpUtil reads a file path, so the content stream is first copied to a temporary file.
		File copy = File.createTempFile("panorama", ".jpg");
		Files.copy(viewer.getContentResolver().openInputStream(panorama), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		XMPMeta xmp = XmpUtil.extractOrCreateXMPMeta(copy.getPath());
		assertEquals("equirectangular", xmp.getPropertyString(GPANO, "ProjectionType"));
		assertEquals(4096, (int) xmp.getPropertyInteger(GPANO, "FullPanoWidthPixels"));
		// The panorama is 4096 by 2048, the 2:1 shape of an equirectangular image.
		assertEquals(2048, BitmapFactory.decodeFile(copy.getPath()).getHeight());
	}

	@Test
	public void vrModeStartsAtTheViewersCameraAndTheViewerComesBackThere() {
		open3D(false);
		// The 80 px drag sets a yaw of 20 degrees, and the joystick push moves the camera away
		// from the model's start, so both can be recognised after VR.
		drag(viewer.findViewById(R.id.touch_interceptor_id), 100, 100, 180, 100);
		Rect joystick = viewer.getViewer3D().getJoystick().getBounds();
		drag(viewer.findViewById(R.id.touch_interceptor_id), joystick.centerX(), joystick.centerY(), joystick.centerX(), joystick.centerY() - 100);
		float[] camera = Camera.getCameraPosition();
		String model = viewer.getNavigation().getCurrentPublisherItem3D().GuidString();

		settings("custom_setting_vr");
		Intent vr = shadowOf(viewer).getNextStartedActivity();
		assertEquals(CardboardViewerActivity.class.getName(), vr.getComponent().getClassName());
		assertEquals(model, vr.getStringExtra("modelGuid"));
		assertArrayEquals(camera, vr.getFloatArrayExtra("cameraPosition"), 0.001f);
		// Pause, set up the new activity, then stop: the order Android uses when one activity
		// starts another, so the engine is never stopped in between.
		controller.pause();
		ActivityController<CardboardViewerActivity> cardboard = Robolectric.buildActivity(CardboardViewerActivity.class, vr).setup();
		controller.stop();
		settle();
		assertTrue(BIMxEngine.isRunning());
		cardboard.get().onBackPressed();
		cardboard.pause().stop().destroy();
		settle();
		// Leaving VR stops the engine, so the viewer must restart it when it comes back.
		assertFalse(BIMxEngine.isRunning());

		controller.restart().start().resume();
		waitFor(() -> BIMxEngine.isRunning() && viewer.getViewer3D().isModelIsLoaded());
		settle();
		assertEquals(MODE.MODE_3D, viewer.getMode());
		// The viewer comes back at VR's last camera position, with the yaw it had before VR.
		assertArrayEquals(CardboardViewerActivity.getLastCameraPosition(), Camera.getCameraPosition(), 0.001f);
		assertEquals(20, Camera.getCameraPitchYawRoll()[1], 0.01);
	}

	@Test
	public void surfaceIsMultisampledOnlyWithoutSmoothContours() {
		open(false);
		assertTrue(multisampled());
		// Turns smooth contours on; the setting is still in force when the viewer is opened a
		// second time, which then asks for no multisampling.
		advanced("settings_smooth_contours");
		back();
		// open leaves the viewer on the index, so a single back finishes it.
		assertTrue(viewer.isFinishing());
		controller.pause().stop().destroy();

		open(false);
		assertFalse(multisampled());
	}

	// --- the viewer's surface and its EGL config chooser

	/** Whether the surface's config chooser asks for multisampling (EGL itself is a device: it isn't asked). */
	private boolean multisampled() {
		// Both the chooser and its flag are private fields, read by reflection.
		GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(viewer.getViewer3D().getES2Surface(), "mEGLConfigChooser");
		assertTrue(chooser instanceof MultisampleConfigChooser);
		return ReflectionHelpers.getField(chooser, "mMultisample");
	}

	// --- getting there

	/** Licensed: the store answers a full licence (set before the app asks); then the model list, the demo tapped, the viewer. */
	private void open(boolean licensed) {
		// Cleared first so that frame does not draw the previous activity's window while the model
		// list starts.
		viewer = null;
		if (licensed) {
			// Set before the model list starts, so that the app's first purchase query already
			// finds the licence.
			IInAppBillingService.StandIn.setPurchase("full_license", "viewer-test");
		}
		ModelBrowserActivity browser = TestStarts.modelList(null).get();
		// The demo row is looked up only after the billing query has ended.
		waitFor(() -> !BaseApplication.getInstance().isInAppBillingQueryInProgress());
		ListView list = browser.findViewById(R.id.model_list);
		waitFor(() -> DemoViewer.rowOf(list, HyperModel.class) >= 0);
		list.performItemClick(null, DemoViewer.rowOf(list, HyperModel.class), DemoViewer.rowOf(list, HyperModel.class));
		waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
		// The viewer is built from the intent that the model list started, so it gets the same
		// extras as on a device.
		controller = Robolectric.buildActivity(ViewerActivity.class, shadowOf(browser).getNextStartedActivity()).setup();
		viewer = controller.get();
		settle();
	}

	/** From the index, the preselected 3D model opened with the preview's command. */
	private void open3D(boolean licensed) {
		open(licensed);
		tap(R.id.preview_image_command_layout);
		waitFor(() -> viewer.getViewer3D().isModelIsLoaded());
		settle();
	}

	/** The 2D viewer in front, its fade-in over (it hides the 3D viewer at the end). */
	private void shown2D() {
		// The 3D viewer is set to gone only when the fade-in ends, so this waits for the whole
		// transition and not just the mode change.
		waitFor(() -> viewer.getMode() == MODE.MODE_2D && viewer.getViewer3D().getVisibility() == View.GONE);
	}

	// --- the user's hands

	private void tap(int id) {
		viewer.findViewById(id).performClick();
		settle();
	}

	/** Taps the (clickable parent of the) text; returns what was tapped. */
	private View tapText(String label) {
		// Label text views are often not clickable themselves, so the loop climbs to the nearest
		// clickable parent.
		View view = find(viewer.getWindow().getDecorView(), label);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		settle();
		return view;
	}

	private void back() {
		viewer.onBackPressed();
		settle();
	}

	/** Opens the settings popup and taps the listed items, each in the page then shown. */
	private void settings(String... keys) {
		// The settings button has a different id on the index than in the viewer.
		tap(viewer.getMode() == MODE.TREE ? R.id.tree_actionbar_settings : R.id.viewer_actionbar_settings);
		for (String key : keys) {
			// Each key is looked up on the page shown at that moment, so one key can open a page
			// and the next key can tap an item on it.
			PreferenceFragment fragment = shown();
			Preference preference = fragment.findPreference(key);
			ListView list = fragment.getView().findViewById(android.R.id.list);
			int i = 0;
			// Rows are matched to the preference by identity, and the row view is built by the
			// adapter so that a click listener gets a real view.
			while (list.getItemAtPosition(i) != preference) {
				i++;
			}
			list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
			settle();
		}
	}

	/** The advanced settings page of the settings popup: taps the items, then closes both pages. */
	private void advanced(String... keys) {
		String[] items = new String[keys.length + 1];
		items[0] = "custom_setting_advanced";
		System.arraycopy(keys, 0, items, 1, keys.length);
		settings(items);
		// Two backs close the advanced page and then the settings popup.
		back();
		back();
	}

	private PreferenceFragment shown() {
		Fragment shown = null;
		for (Fragment fragment : viewer.getFragmentManager().getFragments()) {
			// When pages are stacked, the last visible preference fragment is the one in front; if
			// none is visible, the result is null.
			if (fragment.isVisible() && fragment instanceof PreferenceFragment) {
				shown = fragment;
			}
		}
		return (PreferenceFragment) shown;
	}

	private static AlertDialog shownAlert() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no modifier keys; the event is recycled once
		// it has been dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** One finger down, moved in two steps, up; a tap when it doesn't move. */
	private void drag(View view, float x0, float y0, float x1, float y1) {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		// The midpoint gives the gesture detectors two moves, so they see movement before the
		// finger lifts.
		touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(view, MotionEvent.ACTION_MOVE, x1, y1);
		touch(view, MotionEvent.ACTION_UP, x1, y1);
		settle();
	}

	/** Two taps in quick succession (the looper's clock doesn't move between them). */
	private void doubleTap(View view, float x, float y) {
		// No settle between the taps, so the looper clock stands still and the second tap falls
		// inside the double-tap timeout.
		for (int i = 0; i < 2; i++) {
			touch(view, MotionEvent.ACTION_DOWN, x, y);
			touch(view, MotionEvent.ACTION_UP, x, y);
		}
		settle();
	}

	/** Two fingers on a horizontal line around the centre, moving from the distance from to to. */
	private void pinch(View view, float cx, float cy, float from, float to) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// Puts pointer index 1 into the action, so pointer-down and pointer-up refer to the second
		// finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP };
		// Each finger's offset from the centre; for 40 to 120 the fingers are 80, 80, 160, 240,
		// 240 and 240 px apart.
		float[] distances = { from, from, (from + to) / 2, to, to, to };
		for (int i = 0; i < actions.length; i++) {
			at[0].x = cx - distances[i];
			at[1].x = cx + distances[i];
			at[0].y = at[1].y = cy;
			// Only the first down and the last up carry a single pointer; every other event has
			// both fingers.
			int pointers = i == 0 || i == actions.length - 1 ? 1 : 2;
			// Event time moves forward 20 ms per step, so the scale detectors get increasing
			// timestamps.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, actions[i], pointers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		settle();
	}

	// --- waiting and looking

	/** Lets the looper and the app's own threads (animations, tile loading) run for 300 ms; then the screen is drawn. */
	private void settle() {
		// Real time, not looper time: each frame sleeps at least 8 ms, so 300 ms is at most about
		// 37 frames.
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			frame();
		}
	}

	private void waitFor(BooleanSupplier condition) {
		// Fails after 10 s of real time, with the message "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			frame();
		}
	}

	/** 16 ms of the looper, a little real time for the app's threads, and the window drawn as a display would. */
	private void frame() {
		// The main looper moves 16 ms per frame while the app's threads get the 8 ms of sleep.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		try {
			Thread.sleep(8);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		View window = viewer != null ? viewer.getWindow().getDecorView() : null;
		// Drawn only after layout, since a window of zero width cannot back a bitmap.
		if (window != null && window.getWidth() > 0) {
			window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	/** The contents of the print job's PDF once the spooler has it. */
	private String printed(String name) throws Exception {
		waitFor(() -> {
			List<ShadowPrintManager.Job> jobs = ShadowPrintManager.jobs();
			// Waits until the newest job has this name and a finished PDF file, so that an earlier
			// job is never read.
			return !jobs.isEmpty() && name.equals(jobs.get(jobs.size() - 1).name) && jobs.get(jobs.size() - 1).pdf != null;
		});
		List<ShadowPrintManager.Job> jobs = ShadowPrintManager.jobs();
		// Read as US-ASCII, which keeps one character per byte, so the ASCII markers can be found
		// with startsWith and contains.
		return new String(Files.readAllBytes(jobs.get(jobs.size() - 1).pdf.toPath()), StandardCharsets.US_ASCII);
	}

	private GSTilingView page() {
		return viewer.getViewer2D().getPager().findTilingView(viewer.getViewer2D().getPager().getCurrentItem());
	}

	private CharSequence text(int id) {
		return ((TextView) viewer.findViewById(id)).getText();
	}

	private static float length(float[] v) {
		// The Euclidean length of a 3-vector, which is the distance from the origin for a camera
		// position.
		return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	private static View find(View view, String text) {
		// Depth first, the first shown text view whose text equals the label wins; if none
		// matches, the result is null.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
