/*
 * Stand-in for the native side of hm/modelviewer/ElemInfoHelper in nativebimx (the product's
 * engine, not rebuilt): what a 3D item of the open hypermodel (key: its GUID) knows of an element,
 * read from its model's Model.xml (ModelData). An element the model holds has metadata; its
 * properties are its custom info; a model whose elements have properties carries BIM info. Of the
 * element kinds, the app tells windows (4) and doors (5) apart; any other answers 0.
 * State kept: none.
 */
package standin;

import com.bellano.bimx.hm.modelviewer.ElemInfoHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.hm.modelviewer.ElemInfoHelper", isInAndroidSdk = false)
public class ShadowElemInfoHelper {

	@Implementation
	protected static boolean HasMetadataIn(String guid, String key) {
		return ModelData.ofItem(key).item(guid) != null;
	}

	@Implementation
	protected static boolean HasCustomInfoIn(String guid, String key) {
		ModelData.Item item = ModelData.ofItem(key).item(guid);
		return item != null && item.hasProperties();
	}

	@Implementation
	protected static boolean HasLegacyInfoIn(String guid) {
		return ModelData.ofItem(guid).hasProperties();
	}

	@Implementation
	protected static int GetElementACType(String id) {
		ModelData.Item item = id != null ? ModelData.loaded().item(id) : null;
		if (item == null) {
			return ElemInfoHelper.ACElementType_Invalid;
		}
		return "Window".equals(item.type) ? ElemInfoHelper.ACElementType_Window
				: "Door".equals(item.type) ? ElemInfoHelper.ACElementType_Door : ElemInfoHelper.ACElementType_Invalid;
	}
}
