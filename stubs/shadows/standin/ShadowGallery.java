/*
 * Stand-in for the native side of engine/Gallery in nativebimx (the product's engine, not rebuilt):
 * the gallery of the loaded model, its stills (ModelData), in the model's order. Starting or loading
 * an item puts the camera at the still's position and direction (ShadowCamera); a still plays no
 * movie. The engine draws nothing, so an item's image is the clear colour of the surface (as the
 * screenshots of ShadowBIMxEngine); a still without a camera can't be drawn and has no image, and
 * starting it leaves the camera where it is.
 * State kept: none (the stills are the model's).
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;

@Implements(className = "com.bellano.bimx.engine.Gallery", isInAndroidSdk = false)
public class ShadowGallery {

	private static final int CLEAR_COLOUR = 0xFFF2F2F2;

	private static ModelData.Still still(int item) {
		List<ModelData.Still> stills = ModelData.loaded().stills;
		return item >= 0 && item < stills.size() ? stills.get(item) : null;
	}

	@Implementation
	protected static int getItemsNumber() {
		return ModelData.loaded().stills.size();
	}

	@Implementation
	protected static String getGalleryItemLabel(int item) {
		ModelData.Still still = still(item);
		return still != null ? still.label : null;
	}

	@Implementation
	protected static int[] getGalleryImageData(int w, int h, int index, boolean skipUiDrawHint) {
		if (still(index) == null || still(index).position == null || w <= 0 || h <= 0) {
			return null;
		}
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, CLEAR_COLOUR);
		return pixels;
	}

	@Implementation
	protected static void startAtIndex(int item) {
		ModelData.Still still = still(item);
		if (still != null && still.position != null) {
			ShadowCamera.setCameraPosition(still.position);
			ShadowCamera.setCameraView(still.direction);
		}
	}

	@Implementation
	protected static void loadItem(int item, int time, boolean animateToCameraSate, boolean snapWithoutAnimation) {
		startAtIndex(item);
	}

	@Implementation
	protected static void playPauseAtIndex(int item) {
		startAtIndex(item);
	}
}
