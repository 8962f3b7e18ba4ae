/*
 * Stand-in for the native side of measure/MeasureEdgeStore in nativebimx (the product's engine,
 * not rebuilt): the model edges the 3D measure snaps to. They are the edges of the loaded model's
 * element boxes (ModelData), read with the model, so loading succeeds at once.
 * State kept: whether the edge data is loaded.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.measure.MeasureEdgeStore", isInAndroidSdk = false)
public class ShadowMeasureEdgeStore {

	private static volatile boolean loaded;

	static void reset() {
		loaded = false;
	}

	@Implementation
	protected boolean isEdgeDataLoaded() {
		return loaded;
	}

	@Implementation
	protected boolean loadEdgeData() {
		loaded = true;
		return true;
	}

	@Implementation
	protected void unloadEdgeData() {
		loaded = false;
	}
}
