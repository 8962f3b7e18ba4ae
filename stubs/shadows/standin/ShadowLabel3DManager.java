/*
 * Stand-in for the native side of hm/modelviewer/Label3DManager in nativebimx (the product's
 * engine, not rebuilt): the zone labels of the loaded 3D model. The stand-in reads no zones from a
 * model, so there are none.
 * State kept: none.
 */
package standin;

import com.bellano.bimx.hm.modelviewer.ZoneLabelInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(className = "com.bellano.bimx.hm.modelviewer.Label3DManager", isInAndroidSdk = false)
public class ShadowLabel3DManager {

	@Implementation
	protected static ArrayList<ZoneLabelInfo> getCurrentZoneLabelsInfoInRawFormat() {
		return new ArrayList<>();
	}
}
