/*
 * Stand-in for the native side of measure/MeasureEdgeStore in nativebimx (the product's engine,
 * not rebuilt): the model edges the 3D measure snaps to. The stand-in has no model geometry, so
 * loading finds no edges and succeeds at once.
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
