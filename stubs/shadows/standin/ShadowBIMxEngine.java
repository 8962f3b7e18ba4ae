/*
 * Stand-in for the native side of engine/BIMxEngine in nativebimx (the product's engine and
 * renderer, not rebuilt). A model loads when its file is a 3D model (a .bimx ending in "ZRES"), with
 * the camera at its home view (ShadowCamera) and no gallery item current (ShadowGallery); the
 * engine then runs until destroy. It draws nothing, so a frame never changes and a screenshot of
 * the surface, or a panorama, is its clear colour (the light grey ES2ViewerSurface clears to); a
 * frame drawn moves the gallery's current movie on (ShadowGallery).
 * The cut plane and the ghost (a 2D drawing's plane shown in 3D, see ShadowTransitionCommon) are
 * flags: setCutPlane places the cut plane and selects it, and the engine then shows the plane
 * button at the screen's centre (ViewerActivity.showPlaneButton); a ghost arriving selects itself
 * the same way. DocumentNavigation's plane calls (ShadowDocumentNavigation) change them.
 * The current element and the selection are Selection's; going to elements moves the camera to
 * look at them (ModelData.lookAt); a deep link's camera sets the camera's position and view direction,
 * and a deep link's point to look from puts the camera there, looking at the centre of the element's
 * box (an element the model does not hold leaves the camera where it was).
 * State kept: the running flag, the file of the loaded model, the screen size, the stored
 * screenshot, the cut plane and ghost flags (visible, selected, the ghost's drawing), the blonde
 * mode and whether the plane button is shown.
 */
package standin;

import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.hyperdocument.AddressACObj;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Arrays;

@Implements(className = "com.bellano.bimx.engine.BIMxEngine", isInAndroidSdk = false)
public class ShadowBIMxEngine {

	private static final int CLEAR_COLOUR = 0xFFF2F2F2;

	private static volatile boolean running;
	private static volatile String loadedPath;
	private static int[] storedScreenshot;
	private static int[] screenSize = new int[2];

	private static boolean planeVisible, planeSelected, ghostSelected, planeButtonShown;
	private static String ghost;

	static synchronized void reset() {
		planeVisible = planeSelected = ghostSelected = planeButtonShown = false;
		ghost = null;
		running = false;
		loadedPath = null;
		storedScreenshot = null;
		screenSize = new int[2];
	}

	/** Loads the 3D model file at path, reporting the load's end; also used by TransitionCommon.load. */
	static boolean load(String path) {
		boolean ok = path != null && ModelStore.RESOURCE_TAG.equals(ModelStore.tag(new File(path)));
		if (ok) {
			loadedPath = new File(path).getAbsolutePath();
			running = true;
			ShadowCamera.homeView(false);
			ShadowCamera.setAnimating(false);
			ShadowGallery.reset();
			Viewer3D.updateProgressBar(1.0f);
		}
		return ok;
	}

	static boolean running() {
		return running;
	}

	static String loadedPath() {
		return loadedPath;
	}

	static synchronized int[] screenSize() {
		return screenSize.clone();
	}

	@Implementation
	protected static synchronized void setScreenSize(int ww, int wh) {
		screenSize = new int[] { ww, wh };
	}

	@Implementation
	protected static void destroy() {
		running = false;
		loadedPath = null;
		synchronized (ShadowBIMxEngine.class) {
			storedScreenshot = null;
			planeVisible = planeSelected = ghostSelected = planeButtonShown = false;
			ghost = null;
		}
	}

	@Implementation
	protected static boolean isRunning() {
		return running;
	}

	@Implementation
	protected static boolean loadModel(int index, int unityInIQumIntValue, String plnFilePath) {
		return load(plnFilePath);
	}

	@Implementation
	protected static boolean drawFrame(boolean forceRedraw) {
		ShadowGallery.onFrame();
		return false;
	}

	@Implementation
	protected static int[] getScreenshot(int w, int h, boolean skipUiDrawHint) {
		return screen(w, h);
	}

	@Implementation
	protected static int[] getScreenshotARGBVerticalFlipped(int width, int height, boolean skipUiDrawHint) {
		return screen(width, height);
	}

	/** The panorama of the unchanging frame: an equirectangular image four edges wide, two high. */
	@Implementation
	protected static int[] createPanoramaImageWithEdgeResolution(int width) {
		return screen(width * 4, width * 2);
	}

	@Implementation
	protected static synchronized int[] getStoredScreenshot() {
		return storedScreenshot;
	}

	@Implementation
	protected static synchronized void storeScreenshot(int w, int h, boolean skipUiDrawHint) {
		storedScreenshot = screen(w, h);
	}

	@Implementation
	protected static synchronized void releaseStoredScreenshot() {
		storedScreenshot = null;
	}

	@Implementation
	protected static synchronized void setCutPlane() {
		placeCutPlane();
	}

	static synchronized void placeCutPlane() {
		planeVisible = planeSelected = true;
		ghostSelected = false;
		showPlaneButton(true);
	}

	/** A ghost (the drawing's address string) arrives selected; null takes it away. */
	static synchronized void setGhost(String drawing) {
		ghost = drawing;
		ghostSelected = drawing != null;
		if (drawing != null) {
			planeSelected = false;
		}
		showPlaneButton(drawing != null || planeButtonShown);
	}

	static synchronized void turnOffPlane() {
		planeVisible = planeSelected = false;
	}

	static synchronized void hidePlaneButton() {
		planeSelected = ghostSelected = false;
		if (planeButtonShown) {
			showPlaneButton(false);
		}
	}

	private static void showPlaneButton(boolean show) {
		planeButtonShown = show;
		ViewerActivity.showPlaneButton(show, screenSize[0] / 2f, screenSize[1] / 2f);
	}

	@Implementation
	protected static synchronized boolean IsPlaneVisible() {
		return planeVisible;
	}

	@Implementation
	protected static synchronized boolean IsPlaneSelected() {
		return planeSelected;
	}

	@Implementation
	protected static synchronized boolean IsGhostVisible() {
		return ghost != null;
	}

	@Implementation
	protected static synchronized boolean IsGhostSelected() {
		return ghostSelected;
	}

	@Implementation
	protected static synchronized AddressACObj GetGhostUserData() {
		if (ghost == null) {
			return null;
		}
		AddressACObj address = new AddressACObj();
		address.setStringValue(ghost);
		return address;
	}

	@Implementation
	protected static boolean IsInBlondeMode() {
		return ShadowSettings.isInBlondeMode();
	}

	// The current element and the selection (Selection, the element helper's part)

	@Implementation
	protected static boolean isCurrentElementIsMarked() {
		return Selection.isCurrentSelected();
	}

	@Implementation
	protected static void gotoElem() {
		Selection.lookAt(Selection.current());
	}

	/** A deep link's camera: its position and view direction. */
	@Implementation
	protected static boolean changeCameraPosition(float camX, float camY, float camZ, float postureAngle1, float postureAngle2, float postureAngle3) {
		ShadowCamera.setCameraPosition(new float[] { camX, camY, camZ });
		ShadowCamera.setCameraView(new float[] { postureAngle1, postureAngle2, postureAngle3 });
		return true;
	}

	/** A deep link's point to look from: the camera goes there and looks at the element's centre. */
	@Implementation
	protected static boolean changeCameraPositionAndLookAtElem(float camX, float camY, float camZ, String strGuid) {
		ModelData.Item item = strGuid != null ? ModelData.loaded().item(strGuid) : null;
		if (item == null) {
			return false;
		}
		float[] centre = item.centre();
		return changeCameraPosition(camX, camY, camZ, centre[0] - camX, centre[1] - camY, centre[2] - camZ);
	}

	@Implementation
	protected static boolean changeCameraPositionToLookAtElems(String[] strGuid) {
		Selection.lookAt(strGuid);
		return true;
	}

	@Implementation
	protected static boolean hasMobileCamera() {
		return running;
	}

	@Implementation
	protected static boolean deselectAll() {
		Selection.deselectAll();
		return true;
	}

	@Implementation
	protected static void adToMessageNoTWmodelNative() {
		Selection.select(Selection.current());
	}

	@Implementation
	protected static void removeFromMessageNoTWmodelNative() {
		while (Selection.deselect(Selection.current())) {
		}
	}

	@Implementation
	protected static int getSelectionGroupIndexOfElement(String guidStr) {
		return -1;
	}

	@Implementation
	protected static String getSelectionGroupName(int index) {
		return "";
	}

	private static int[] screen(int w, int h) {
		if (w <= 0 || h <= 0) {
			return null;
		}
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, CLEAR_COLOUR);
		return pixels;
	}
}
