/*
 * Stand-in for the native side of hm/elementinfo/ElementPropertiesData in nativebimx (the product's
 * engine, not rebuilt): the properties of an element (or zone) as the 3D items of the open
 * hypermodel hold them (ModelData of each item's model). init names the element and the 3D item the
 * info comes from (its index among the document's 3D items); blocks and properties are that
 * item's. A property is in conflict when 3D items holding the element give it different values;
 * its details list the source item's value (the visible block) and the other items' values.
 * State kept: the element's GUID and the source item's index, set by init.
 */
package standin;

import com.bellano.bimx.hm.elementinfo.ElementProperty;
import com.bellano.bimx.hm.elementinfo.ElementPropertyDetailsBlockData;
import com.bellano.bimx.hm.elementinfo.ElementPropertyDetailsCellData;
import com.bellano.bxengine.utility.BXGuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(className = "com.bellano.bimx.hm.elementinfo.ElementPropertiesData", isInAndroidSdk = false)
public class ShadowElementPropertiesData {

	private BXGuid element;
	private int source = -1;

	private static List<HyperDoc.Item> items3D() {
		HyperDoc doc = HyperDoc.current();
		return doc != null ? doc.items3D : new ArrayList<HyperDoc.Item>();
	}

	private ModelData.Item item(int pubItem3dIndex) {
		List<HyperDoc.Item> items = items3D();
		if (element == null || pubItem3dIndex < 0 || pubItem3dIndex >= items.size()) {
			return null;
		}
		return ModelData.ofItem(items.get(pubItem3dIndex).guid.ToString()).item(element);
	}

	private ModelData.Block block(int pubItem3dIndex, int blockIndex) {
		ModelData.Item item = item(pubItem3dIndex);
		return item != null && blockIndex >= 0 && blockIndex < item.blocks.size() ? item.blocks.get(blockIndex) : null;
	}

	@Implementation
	protected boolean init(BXGuid inProjectID, BXGuid elementGuid, BXGuid searchPubItemGuid) {
		element = inProjectID;
		source = -1;
		List<HyperDoc.Item> items = items3D();
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).guid.equals(elementGuid)) {
				source = i;
			}
		}
		return item(source) != null;
	}

	@Implementation
	protected int getInfoSourcePubItem3dIndex() {
		return item(source) != null ? source : -1;
	}

	@Implementation
	protected int getBlockCount(int pubItem3dIndex) {
		ModelData.Item item = item(pubItem3dIndex);
		return item != null ? item.blocks.size() : 0;
	}

	@Implementation
	protected String getBlockName(int pubItem3dIndex, int blockIndex) {
		ModelData.Block block = block(pubItem3dIndex, blockIndex);
		return block != null ? block.name : null;
	}

	@Implementation
	protected int getPropertyCount(int pubItem3dIndex, int blockIndex) {
		ModelData.Block block = block(pubItem3dIndex, blockIndex);
		return block != null ? block.properties.size() : 0;
	}

	@Implementation
	protected ElementProperty getProperty(int pubItem3dIndex, int blockIndex, int propertyIndex) {
		ModelData.Block block = block(pubItem3dIndex, blockIndex);
		if (block == null || propertyIndex < 0 || propertyIndex >= block.properties.size()) {
			return null;
		}
		ModelData.Property property = block.properties.get(propertyIndex);
		ElementProperty result = new ElementProperty();
		Reflect.set(ElementProperty.class, result, "mKey", property.key);
		Reflect.set(ElementProperty.class, result, "mValue", property.value);
		Reflect.set(ElementProperty.class, result, "mUnit", property.unit);
		return result;
	}

	@Implementation
	protected boolean getConflict(String key) {
		String first = null;
		for (int i = 0; i < items3D().size(); i++) {
			ModelData.Item item = item(i);
			ModelData.Property property = item != null ? item.property(key) : null;
			if (property != null) {
				if (first != null && !first.equals(property.value)) {
					return true;
				}
				first = property.value;
			}
		}
		return false;
	}

	@Implementation
	protected ArrayList<ElementPropertyDetailsBlockData> getDetailsData(String key) {
		ArrayList<ElementPropertyDetailsBlockData> blocks = new ArrayList<>();
		ArrayList<ElementPropertyDetailsCellData> visible = new ArrayList<>(), others = new ArrayList<>();
		List<HyperDoc.Item> items = items3D();
		for (int i = 0; i < items.size(); i++) {
			ModelData.Item item = item(i);
			ModelData.Property property = item != null ? item.property(key) : null;
			if (property != null) {
				ElementPropertyDetailsCellData cell = new ElementPropertyDetailsCellData();
				Reflect.set(ElementPropertyDetailsCellData.class, cell, "mPubItemID", items.get(i).guid);
				Reflect.set(ElementPropertyDetailsCellData.class, cell, "mPubItemTitle", items.get(i).caption);
				Reflect.set(ElementPropertyDetailsCellData.class, cell, "mValue", property.value);
				Reflect.set(ElementPropertyDetailsCellData.class, cell, "mUnit", property.unit);
				(i == source ? visible : others).add(cell);
			}
		}
		for (ArrayList<ElementPropertyDetailsCellData> cells : Arrays.asList(visible, others)) {
			ElementPropertyDetailsBlockData block = new ElementPropertyDetailsBlockData();
			Reflect.set(ElementPropertyDetailsBlockData.class, block, "mIsVisible", cells == visible);
			Reflect.set(ElementPropertyDetailsBlockData.class, block, "mCellDatas", cells);
			blocks.add(block);
		}
		return blocks;
	}
}
