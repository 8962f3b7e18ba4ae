/*
 * Stand-in for the native side of hm/elementinfo/ElementPropertiesController in nativebimx (the
 * product's engine, not rebuilt): after going from a 2D zone stamp to 3D, the camera is fitted to
 * the zone's box in the loaded model (ModelData.lookAt).
 * State kept: none.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinearLayout;

@Implements(className = "com.bellano.bimx.hm.elementinfo.ElementPropertiesController", isInAndroidSdk = false)
public class ShadowElementPropertiesController extends ShadowLinearLayout {

	@Implementation
	protected void completeAnimationWithFitToZone(String zoneId) {
		Selection.lookAt(zoneId);
	}
}
