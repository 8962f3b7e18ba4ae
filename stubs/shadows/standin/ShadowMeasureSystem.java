/*
 * Stand-in for the native side of measure/MeasureSystem in nativebimx (the product's engine, not
 * rebuilt): starting a measure clears its polygon. A 2D measure starts on the paper of the page, at
 * 1:1 (its drawings: see ShadowMeasurePolygon2D): one coordinate unit, a full-size page pixel, is
 * 1/dpi inch.
 * State kept: none of its own (the polygons of ShadowMeasurePolygon2D / 3D).
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.Address2D;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.measure.MeasureSystem", isInAndroidSdk = false)
public class ShadowMeasureSystem {

	@Implementation
	protected static void startMeasure2D(Address2D address) {
		HyperDoc.Item item = address != null ? HyperDoc.itemOf(address.getStringValue()) : null;
		ShadowMeasurePolygon2D.start(item, item != null ? 0.0254 / item.dpi : 1);
	}

	@Implementation
	protected static void stopMeasure2D() {
		ShadowMeasurePolygon2D.start(null, 1);
	}

	@Implementation
	protected static void startMeasure3D() {
		ShadowMeasurePolygon3D.reset();
	}

	@Implementation
	protected static void stopMeasure3D() {
		ShadowMeasurePolygon3D.reset();
	}
}
