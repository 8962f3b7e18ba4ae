/*
 * Part of the stand-in for the native library nativebimx (the product's engine, not rebuilt): the
 * engine's current element and its selection. A tap on the 3D view picks the nearest element of the
 * loaded model under it (ModelData) and reports it the way the engine does: the element's GUID to
 * ViewerActivity.elementHighlighted and the element button at the tap to
 * ViewerActivity.showBimElementButton. The current element stays until another one is picked
 * (cancelling the highlight only ends its display). The selection holds GUIDs, the same one as often
 * as it was selected (GUIDs in upper case). The stand-in keeps no selection groups.
 * State kept: the current element's GUID and the selected GUIDs.
 */
package standin;

import com.bellano.bimx.ViewerActivity;
import com.bellano.bxengine.utility.BXGuid;

import java.util.ArrayList;
import java.util.List;

final class Selection {

	private static String current;
	private static final List<String> selected = new ArrayList<>();

	private Selection() {
	}

	static synchronized void reset() {
		current = null;
		selected.clear();
		ModelData.reset();
	}

	/** A tap at (x, y) on the surface: 1 when it picked an element, 0 when it hit none. */
	static int click(float x, float y) {
		ModelData.Item item = ModelData.loaded().pick(x, y);
		if (item == null) {
			return 0;
		}
		synchronized (Selection.class) {
			current = item.guid.ToString();
		}
		ViewerActivity.elementHighlighted(item.guid.ToString());
		ViewerActivity.showBimElementButton(true, x, y);
		return 1;
	}

	static synchronized String current() {
		return current;
	}

	static ModelData.Item currentItem() {
		String guid = current();
		return guid != null ? ModelData.loaded().item(guid) : null;
	}

	static synchronized void select(String guid) {
		if (guid != null) {
			selected.add(BXGuid.fromString(guid).ToString());
		}
	}

	/** Takes one entry of the GUID off the selection; false when there was none. */
	static synchronized boolean deselect(String guid) {
		return guid != null && selected.remove(BXGuid.fromString(guid).ToString());
	}

	static synchronized void deselectAll() {
		selected.clear();
	}

	static synchronized boolean isCurrentSelected() {
		return current != null && selected.contains(current);
	}

	/** Moves the camera to look at the loaded model's elements with these GUIDs. */
	static void lookAt(String... guids) {
		ModelData data = ModelData.loaded();
		List<ModelData.Item> items = new ArrayList<>();
		for (String guid : guids) {
			ModelData.Item item = guid != null ? data.item(guid) : null;
			if (item != null) {
				items.add(item);
			}
		}
		ModelData.lookAt(items);
	}
}
