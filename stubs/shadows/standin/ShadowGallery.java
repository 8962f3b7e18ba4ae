/*
 * Stand-in for the native side of engine/Gallery in nativebimx (the product's engine, not rebuilt):
 * the gallery of the loaded model, its stills and movies (ModelData), in the model's order. Starting
 * or loading an item makes it the current one and puts the camera at its camera (ShadowCamera): a
 * still's position and direction, a movie's frame (loadItem's time; its last argument, which its
 * caller gives as "start playback", plays a movie). A playing movie moves on by a frame with each
 * frame drawn (ShadowBIMxEngine.drawFrame), the camera following its path, and stops at its last
 * frame, or starts again from the first in loop mode; trackToPosition moves its current frame
 * towards a frame by the given frames per drawn frame. getRecordedFrames is the current movie's
 * frame count (0 for a still). Animating the camera back to the movie's position plays on from
 * there. The engine draws nothing, so an item's image is the clear colour of the surface (as the
 * screenshots of ShadowBIMxEngine); a still without a camera can't be drawn and has no image, and
 * starting it leaves the camera where it is.
 * State kept: the current item, its current frame, the playing and loop flags and the frame being
 * tracked to with its speed (all cleared when a model loads).
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(className = "com.bellano.bimx.engine.Gallery", isInAndroidSdk = false)
public class ShadowGallery {

	private static final int CLEAR_COLOUR = 0xFFF2F2F2;

	private static int current = -1;
	private static float frame, target = -1, speed;
	private static boolean playing, loop;

	static synchronized void reset() {
		current = -1;
		frame = speed = 0;
		target = -1;
		playing = loop = false;
	}

	private static ModelData.GalleryItem item(int index) {
		List<ModelData.GalleryItem> gallery = ModelData.loaded().gallery;
		return index >= 0 && index < gallery.size() ? gallery.get(index) : null;
	}

	/** The current movie's frames (none when the current item is no movie). */
	private static List<ModelData.Camera> frames() {
		ModelData.GalleryItem item = item(current);
		return item != null && item.movie ? item.cameras : Collections.emptyList();
	}

	private static void show(ModelData.Camera camera) {
		ShadowCamera.setCameraPosition(camera.position);
		ShadowCamera.setCameraView(camera.direction);
	}

	/** Makes the item current at the frame, the camera there; a movie plays if play is set. */
	private static synchronized void load(int index, int at, boolean play) {
		ModelData.GalleryItem item = item(index);
		if (item == null) {
			return;
		}
		current = index;
		target = -1;
		frame = Math.max(0, Math.min(at, item.cameras.size() - 1));
		playing = item.movie && play;
		if (!item.cameras.isEmpty()) {
			show(item.cameras.get((int) frame));
		}
	}

	/** A frame drawn: the current movie moves towards the frame tracked to, or on while playing. */
	static synchronized void onFrame() {
		List<ModelData.Camera> frames = frames();
		if (frames.isEmpty()) {
			return;
		}
		if (target >= 0) {
			frame = Math.abs(target - frame) <= speed ? target : frame + Math.signum(target - frame) * speed;
			if (frame == target) {
				target = -1;
			}
		} else if (playing && frame < frames.size() - 1) {
			frame++;
		} else if (playing && loop) {
			frame = 0;
		} else {
			playing = false;
			return;
		}
		show(frames.get(Math.round(frame)));
	}

	@Implementation
	protected static int getItemsNumber() {
		return ModelData.loaded().gallery.size();
	}

	@Implementation
	protected static String getGalleryItemLabel(int item) {
		ModelData.GalleryItem galleryItem = item(item);
		return galleryItem != null ? galleryItem.label : null;
	}

	@Implementation
	protected static boolean isVideo(int item) {
		return item(item) != null && item(item).movie;
	}

	@Implementation
	protected static int[] getGalleryImageData(int w, int h, int index, boolean skipUiDrawHint) {
		if (item(index) == null || item(index).cameras.isEmpty() || w <= 0 || h <= 0) {
			return null;
		}
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, CLEAR_COLOUR);
		return pixels;
	}

	@Implementation
	protected static void startAtIndex(int item) {
		load(item, 0, true);
	}

	@Implementation
	protected static void loadItem(int item, int time, boolean animateToCameraSate, boolean snapWithoutAnimation) {
		load(item, time, snapWithoutAnimation);
	}

	@Implementation
	protected static synchronized void playPauseAtIndex(int item) {
		if (item == current && !frames().isEmpty()) {
			playing = !playing;
		} else {
			startAtIndex(item);
		}
	}

	@Implementation
	protected static synchronized void pauseAtIndex(int item) {
		if (item == current) {
			playing = false;
		}
	}

	@Implementation
	protected static synchronized void pausePlayback() {
		playing = false;
	}

	@Implementation
	protected static synchronized void resumePlayback() {
		playing = !frames().isEmpty();
	}

	@Implementation
	protected static synchronized void stop() {
		playing = false;
		target = -1;
	}

	@Implementation
	protected static synchronized boolean isPlaying() {
		return playing;
	}

	@Implementation
	protected static synchronized void setLoopModeEnabled(boolean enable) {
		loop = enable;
	}

	@Implementation
	protected static synchronized boolean isLoopModeEnabled() {
		return loop;
	}

	@Implementation
	protected static synchronized int getRecordedFrames() {
		return frames().size();
	}

	@Implementation
	protected static synchronized int getCurrentFrame() {
		return Math.round(frame);
	}

	@Implementation
	protected static synchronized void trackToPosition(int pos, float distance) {
		if (!frames().isEmpty()) {
			target = Math.max(0, Math.min(pos, frames().size() - 1));
			speed = distance;
		}
	}

	@Implementation
	protected static synchronized void animateCameraBackToCurrentMoviePosition(boolean animate) {
		if (!frames().isEmpty()) {
			show(frames().get(Math.round(frame)));
			playing |= animate;
		}
	}
}
