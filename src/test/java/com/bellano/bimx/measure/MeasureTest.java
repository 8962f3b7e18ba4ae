/*
 * Exercises the measure tool in the viewer's 2D and 3D views on the demo model. Points are put by
 * dragging the tool's handle so that the glass above it lands where wanted. The tests then compare
 * the controller's label texts in the order edge lengths, angles, total length, area, plus in 2D
 * the drawing label's name and scale. The 2D test first writes a drawing onto the demo's floor
 * plan page so measuring can use its scale, then switches the drawing selector to paper. Purchases
 * are cleared after each test so licence state does not carry over.
 */
package com.bellano.bimx.measure;

import android.graphics.PointF;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.bookmarks.DemoViewer;
import com.bellano.bimx.hm.documentnavigation.GSViewPager;
import com.bellano.bxengine.utility.BXHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Measuring in 2D and 3D (the tool, its labels, the point popup, the drawing selector) and its licence gate. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

	/**
	 * Set by each test from DemoViewer.open3D; the helpers below read the 2D or 3D views through
	 * it.
	 */
	private ViewerActivity viewer;

	@After
	public void restore() {
		// Clears billing purchases so one test's licence state cannot reach the next test.
		IInAppBillingService.StandIn.clearPurchases();
	}

	@Test
	public void measuresOnTheFloorPlanInItsDrawingOrOnPaperAndThePointPopupDeletesAPoint() throws Exception {
		// The argument decides the licence; the last test passes false to show the purchase
		// message instead.
		viewer = DemoViewer.open3D(true);
		// The drawing has to be on the page before the 2D view opens and reads it.
		placeDrawingOnFloorPlan();
		DemoViewer.tap(viewer.findViewById(R.id.viewer3d_open2d_layout));
		// The switch to 2D completes later, so the test waits for the mode to change.
		DemoViewer.waitFor(() -> viewer.getMode() == ViewerActivity.MODE.MODE_2D);
		DemoViewer.setting("custom_setting_measure");
		// The 2D handle is found on the current page's root view, not on the activity layout.
		View handle = pager().getViewRootForPage(pager().getCurrentItem()).findViewById(R.id.measure_pan_tool_handle);
		// The handle dragged up puts the glass above it off the page: no point.
		DemoViewer.drag(handle, 0, -60);
		assertEquals(0, points().getNumberOfPoints());
		// Each of these three drags stays on the page and puts a point: two edges, one angle, a
		// total of 1.693 + 4.760 = 6.453 m, and an area.
		DemoViewer.drag(handle, -60, 40);
		DemoViewer.drag(handle, 0, 40);
		DemoViewer.drag(handle, 60, 0);
		// The first point picked the drawing it lies in; lengths are the drawing's.
		assertEquals(Arrays.asList("1.693 m", "4.760 m", "155.51°", "∑: 6.453 m", "Area: 1.67 m²", "Ground floor 1:40"), labels());

		// The drawing selector: on paper, at 1:1, every label is measured again.
		DemoViewer.tap(viewer.findViewById(R.id.drawing_selector_label));
		ListView drawings = viewer.findViewById(R.id.measure_drawing_selector_listview);
		// Two choices are offered, the floor plan's drawing and paper; item 1 picks paper.
		assertEquals(2, drawings.getCount());
		drawings.performItemClick(drawings.getChildAt(1), 1, 1);
		// Done applies the choice, and the labels are measured again.
		DemoViewer.tap(viewer.findViewById(R.id.drawing_selector_done_button));
		String paper = viewer.getString(R.string.measure_drawing_label_paperscale) + " 1:1";
		// At 1:1 each length is the drawing length divided by the drawing's scale 40.4949, so
		// 1.693 gives 0.042 and 4.760 gives 0.118; the angle stays 155.51° and the area falls to
		// 0.00.
		assertEquals(Arrays.asList("0.042 m", "0.118 m", "155.51°", "∑: 0.159 m", "Area: 0.00 m²", paper), labels());

		// The first point tapped opens its popup; its delete button closes it and deletes the point.
		PointF first = controller().getCoordinateConverter().modelSpacePointToScreen(points().modelHostViewCoordsOfPointAt(0));
		int[] page = new int[2];
		pager().findTilingView(pager().getCurrentItem()).getLocationInWindow(page);
		DemoViewer.touch(viewer.getWindow().getDecorView(), page[0] + first.x, page[1] + first.y, 0, 0);
		assertTrue(viewer.isMeasurePopupOn());
		DemoViewer.tap(viewer.findViewById(R.id.measurepopupbutton_delete));
		// Delete closes the popup and removes its button from the layout, which the null lookup
		// checks.
		assertFalse(viewer.isMeasurePopupOn());
		assertNull(viewer.findViewById(R.id.measurepopupbutton_delete));
		// Two points: one length; no total length or area.
		assertEquals(Arrays.asList("0.118 m", "∑: 0.118 m (hidden)", "Area: 0.00 m² (hidden)", paper), labels());
	}

	@Test
	public void measureIn3DSnapsToTheModelDropsAPointOnNoElementAndTurnsOff() {
		viewer = DemoViewer.open3D(true);
		DemoViewer.setting("custom_setting_measure");
		// Turning the setting on in 3D enters measure mode and shows the handle.
		assertTrue(viewer.getViewer3D().isInMeasureMode());
		View handle = viewer.getViewer3D().findViewById(R.id.measure_pan_tool_handle);
		assertEquals(View.VISIBLE, handle.getVisibility());
		// From the home view the door (1.14 m by 2.10 m) shows at x 191 to 216, y 198 to 244 on the surface:
		// points put a few pixels inside its corners snap to them.
		putPoint(handle, 194, 241);
		putPoint(handle, 213, 241);
		putPoint(handle, 213, 201);
		// Above the front wall there is no element: the point is dropped.
		putPoint(handle, 236, 60);
		// The three door points stay; the fourth, with no element under it, is not added.
		assertEquals(3, viewer.getViewer3D().getMeasureController().getDelegate().getNumberOfPoints());
		// The snapped corners give 1.140 and 2.100 at 90°, a total of 3.240 m, and a triangle area
		// of 1.140 × 2.100 / 2 = 1.197, shown as 1.20 m².
		assertEquals(Arrays.asList("1.140 m", "2.100 m", "90.00°", "∑: 3.240 m", "Area: 1.20 m²"),
				texts(viewer.getViewer3D().getMeasureController()));
		// The door's width is labelled at the middle of its sill; turning the view takes the label along.
		MeasureLabel width = viewer.getViewer3D().getMeasureController().getEdgeLengthLabels().get(0);
		// 203.5 is halfway between 191 and 216, the door's x range, with one pixel of tolerance.
		assertEquals(203.5f, width.getCenter().x, 1);
		// Dragging on the touch interceptor turns the 3D view; the label's centre must then move
		// more than 20 px.
		DemoViewer.drag(viewer.findViewById(R.id.touch_interceptor_id), 60, 0);
		assertNotEquals(203.5f, width.getCenter().x, 20);
		// The same setting again leaves measure mode and hides the handle as INVISIBLE, not GONE.
		DemoViewer.setting("custom_setting_measure");
		assertFalse(viewer.getViewer3D().isInMeasureMode());
		assertEquals(View.INVISIBLE, handle.getVisibility());
	}

	@Test
	public void unlicensedModelAsksToBuyInsteadOfMeasuring() {
		viewer = DemoViewer.open3D(false);
		DemoViewer.setting("custom_setting_measure");
		// Without the licence, the setting shows the purchase message instead of entering measure
		// mode.
		assertEquals(viewer.getString(R.string.model_inapp_purchased_message_measure), DemoViewer.shownAlertMessage());
		assertFalse(viewer.getViewer3D().isInMeasureMode());
	}

	/** The demo's floor plan with its drawing placed on the layout: 70 page pixels a metre, as in its 3D model. */
	private static void placeDrawingOnFloorPlan() throws Exception {
		// Reads the demo floor plan page and adds a drawing element just before its closing page
		// tag.
		File page = new File(BXHelper.GetPublicDocumentsDirectory(), "HyperDemo/9F8E7D6C-5B4A-4392-8170-6F5E4D3C2B1A_1.xml");
		String xml = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
		// The scale 40.4949 is the divisor behind the paper lengths checked above.
		Files.write(page.toPath(), xml.replace("</page>", "  <drawing name=\"Ground floor\" scale=\"40.4949\" rect=\"130 100 870 640\"/>\n</page>")
				.getBytes(StandardCharsets.UTF_8));
	}

	private GSViewPager pager() {
		return viewer.getViewer2D().getPager();
	}

	private MeasureController controller() {
		return viewer.getViewer2D().getMeasureController();
	}

	private MeasureControllerDelegate points() {
		return controller().getDelegate();
	}

	/** Drags the 3D measure handle so that the glass over it, where the next point goes, is at (x, y) of the surface. */
	private void putPoint(View handle, float x, float y) {
		// The glass position is read on every call because it moves with the handle; dragging by
		// the difference lands it on the target, so glass at (200, 150) and target (194, 241) give
		// a drag of (-6, 91).
		PointF glass = viewer.getViewer3D().getMeasureController().getAppendPlaceholderPosition();
		DemoViewer.drag(handle, x - glass.x, y - glass.y);
	}

	/** The measure's labels (lengths, angles, total length, area) and the drawing label's name and scale. */
	private List<String> labels() {
		// The drawing label's name and scale, joined by a space, follow the measure labels.
		List<String> texts = texts(controller());
		texts.add(((TextView) viewer.findViewById(R.id.drawing_selector_label_name)).getText() + " "
				+ ((TextView) viewer.findViewById(R.id.drawing_selector_label_scale)).getText());
		return texts;
	}

	/** The texts of the measure's labels: lengths, angles, total length, area; hidden ones marked. */
	private static List<String> texts(MeasureController controller) {
		// Copying into a new list leaves the controller's own list unchanged while angles, total
		// and area are appended.
		List<MeasureLabel> labels = new ArrayList<>(controller.getEdgeLengthLabels());
		labels.addAll(controller.getAngleLabels());
		labels.add(controller.getTotalLengthLabel());
		labels.add(controller.getAreaLabel());
		List<String> texts = new ArrayList<>();
		for (MeasureLabel label : labels) {
			// Hidden labels stay in the list, so a test can tell a hidden total from a missing
			// one.
			texts.add(label.getText() + (label.isVisible() ? "" : " (hidden)"));
		}
		return texts;
	}
}
