/*
 * Stand-in for the native side of hm/modelviewer/Label3DManager in nativebimx (the product's
 * engine, not rebuilt): the zone labels of the loaded 3D model, one per zone of its Model.xml
 * (ModelData), in the file's order, whatever the view.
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
		ArrayList<ZoneLabelInfo> labels = new ArrayList<>();
		for (ModelData.Item item : ModelData.loaded().items) {
			if (item.isZone()) {
				ZoneLabelInfo label = new ZoneLabelInfo();
				label.setGuid(item.guid.ToString());
				label.setName(item.name);
				labels.add(label);
			}
		}
		return labels;
	}
}
