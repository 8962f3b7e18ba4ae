/*
 * Stand-in for the native side of BIMInfo in nativebimx (the product's engine, not rebuilt): the
 * info of an element of the loaded model (ModelData), the engine's current element (Selection) or
 * one named by its GUID. The header gives the element's type (label, and icon name), and its name;
 * the rows are its properties in order, a value followed by its unit.
 * State kept: none.
 */
package standin;

import com.bellano.bimx.BIMInfoElement;
import com.bellano.bimx.BIMInfoHeader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(className = "com.bellano.bimx.BIMInfo", isInAndroidSdk = false)
public class ShadowBIMInfo {

	@Implementation
	protected static BIMInfoHeader getSelectedInfoHeader() {
		return header(Selection.currentItem());
	}

	@Implementation
	protected static ArrayList<BIMInfoElement> getSelectedElementInfo() {
		return rows(Selection.currentItem());
	}

	@Implementation
	protected static BIMInfoHeader getElementInfoHeaderByGuid(String guid) {
		return header(guid != null ? ModelData.loaded().item(guid) : null);
	}

	@Implementation
	protected static ArrayList<BIMInfoElement> getElementInfoByGuid(String guid) {
		return rows(guid != null ? ModelData.loaded().item(guid) : null);
	}

	private static BIMInfoHeader header(ModelData.Item item) {
		if (item == null) {
			return null;
		}
		BIMInfoHeader header = new BIMInfoHeader();
		header.setLabel(item.type);
		header.setName(item.name);
		header.setIconName(item.type);
		return header;
	}

	private static ArrayList<BIMInfoElement> rows(ModelData.Item item) {
		ArrayList<BIMInfoElement> rows = new ArrayList<>();
		if (item != null) {
			for (ModelData.Block block : item.blocks) {
				for (ModelData.Property property : block.properties) {
					rows.add(new BIMInfoElement(property.key, property.unit.isEmpty() ? property.value : property.value + " " + property.unit));
				}
			}
		}
		return rows;
	}
}
