/*
 * Stand-in for the native side of hm/documentnavigation/TransitionCommon in nativebimx (the
 * product's engine, not rebuilt): loading a 3D item's model into the engine (ShadowBIMxEngine) and
 * setting the camera to a 3D history item's position and direction (ShadowCamera).
 * State kept: none of its own.
 */
package standin;

import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.hm.documentnavigation.TransitionCommon", isInAndroidSdk = false)
public class ShadowTransitionCommon {

	@Implementation
	protected boolean load(String scene, int measureUnit, int elementLocalId, int counterOfNavigateElements) {
		return ShadowBIMxEngine.load(scene);
	}

	@Implementation
	protected boolean setupCameraToItem(HistoryItem3D historyItem3D) {
		if (historyItem3D == null || historyItem3D.getPosition() == null || historyItem3D.getDirection() == null) {
			return false;
		}
		ShadowCamera.setCameraPosition(historyItem3D.getPosition());
		ShadowCamera.setCameraView(historyItem3D.getDirection());
		ShadowCamera.setOrthoMode(historyItem3D.getProjectionType() == 1);
		return true;
	}
}
