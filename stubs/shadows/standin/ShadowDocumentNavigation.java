/*
 * Stand-in for the native side of hm/documentnavigation/DocumentNavigation in nativebimx (the
 * product's engine, not rebuilt): the engine's current 3D item and the 3D history item of the
 * current view (camera position and direction, projection, shading, the loaded model's file name).
 * Without model geometry, the 2D item most relevant to a 3D view is the first 2D item of the
 * index, and the 3D view most relevant to a 2D item is the current 3D item, else the first one.
 * The cut plane, ghost and blonde-mode calls change the engine's flags (ShadowBIMxEngine); the
 * highlighted element and the selection are Selection's.
 * State kept: the current 3D item's address.
 */
package standin;

import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.AddressACObj;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(className = "com.bellano.bimx.hm.documentnavigation.DocumentNavigation", isInAndroidSdk = false)
public class ShadowDocumentNavigation {

	private static volatile String currentAddress3D;

	static void reset() {
		currentAddress3D = null;
	}

	@Implementation
	protected void placeCutPlane() {
		ShadowBIMxEngine.placeCutPlane();
	}

	@Implementation
	protected void hidePlaneButton() {
		ShadowBIMxEngine.hidePlaneButton();
	}

	@Implementation
	protected void turnOff() {
		ShadowBIMxEngine.turnOffPlane();
	}

	@Implementation
	protected void hideGhost() {
		ShadowBIMxEngine.setGhost(null);
	}

	@Implementation
	protected void changeBlonde() {
		ShadowSettings.setBlondeMode(!ShadowSettings.isInBlondeMode());
	}

	@Implementation
	protected String getHighlightedElementGuid() {
		return Selection.current();
	}

	@Implementation
	protected void selectElementNative(String guidString) {
		Selection.select(guidString);
	}

	@Implementation
	protected boolean deselectElementNative(String guidString) {
		return Selection.deselect(guidString);
	}

	@Implementation
	protected void setCurrentPublisherItem3DNative(Address3D address3D) {
		currentAddress3D = address3D != null ? address3D.getStringValue() : null;
	}

	@Implementation
	protected void setCurrentAddress3D(IndexNode address3D) {
		HyperDoc doc = HyperDoc.current();
		Address3D address = doc != null ? HyperDoc.address3D(doc.item(address3D)) : null;
		currentAddress3D = address != null ? address.getStringValue() : null;
	}

	@Implementation
	protected HistoryItem3D getCurrentHistoryItem3D() {
		if (!ShadowBIMxEngine.running()) {
			return null;
		}
		HistoryItem3D item = new HistoryItem3D(Address3D.FromString(currentAddress3D));
		item.setPosition(ShadowCamera.getCameraPosition());
		item.setDirection(ShadowCamera.getCameraView());
		item.setProjectionType(ShadowCamera.isInOrthoMode() ? 1 : 0);
		item.setRenderMode(ShadowSettings.getShadingMode(false));
		String path = ShadowBIMxEngine.loadedPath();
		Reflect.set(HistoryItem3D.class, item, "bimxFileName", path != null ? new File(path).getName() : null);
		return item;
	}

	@Implementation
	protected AddressACObj FindMostRelevant2D(Address3D address3D, boolean scrollBarEnabled) {
		HyperDoc doc = HyperDoc.current();
		HyperDoc.Item item = doc != null ? doc.first(false) : null;
		if (item == null) {
			return null;
		}
		AddressACObj address = new AddressACObj();
		address.setStringValue(HyperDoc.address2D(item, null).getStringValue());
		return address;
	}

	@Implementation
	protected Address3D FindMostRelevant3D(Address2D address2D, Address3D address3D) {
		if (address3D != null) {
			return address3D;
		}
		HyperDoc doc = HyperDoc.current();
		return doc != null ? HyperDoc.address3D(doc.first(true)) : null;
	}
}
