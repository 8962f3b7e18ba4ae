/*
 * Stand-in for the native side of engine/BIMxEngine in nativebimx (the product's engine and
 * renderer, not rebuilt). A model loads when its file is a 3D model (a .bimx ending in "ZRES"); the
 * engine then runs until destroy. It draws nothing, so a frame never changes and a screenshot of
 * the surface is its clear colour (the light grey ES2ViewerSurface clears to).
 * State kept: the running flag, the file of the loaded model, the screen size and the stored
 * screenshot.
 */
package standin;

import com.bellano.bimx.Viewer3D;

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

	static synchronized void reset() {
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
	protected static int[] getScreenshot(int w, int h, boolean skipUiDrawHint) {
		return screen(w, h);
	}

	@Implementation
	protected static int[] getScreenshotARGBVerticalFlipped(int width, int height, boolean skipUiDrawHint) {
		return screen(width, height);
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

	private static int[] screen(int w, int h) {
		if (w <= 0 || h <= 0) {
			return null;
		}
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, CLEAR_COLOUR);
		return pixels;
	}
}
