/*
 * Stand-in for the native side of hm/documentnavigation/TransitionCommon in nativebimx (the
 * product's engine, not rebuilt): loading a 3D item's model into the engine (ShadowBIMxEngine) and
 * setting the camera to a 3D history item's position and direction (ShadowCamera); an item that
 * comes with a ghost (the drawing the user came from, see ShadowAddress2D.PickACObjectFromZoom)
 * shows that ghost, selected (ShadowBIMxEngine), and when it is to be animated the engine's fly
 * from the ghost ends FLY_IN_MS later with the animation-finished call (ViewerActivity.
 * animationFinished, engine state FLY_IN_STATE), which lets the navigation go on; until then the
 * camera is animating (ShadowCamera.isAnimating). Between views
 * the engine flies (TransitionMethod FlyIn3D): flyToItem puts the camera at the item and reports
 * the flight's end (ViewerActivity.onFeedbackGalleryFinished, SignalTransitionCompletion).
 * Zooming on a selected element moves the camera to look at it (Selection.lookAt).
 * State kept: none of its own.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.TransitionCommon;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.hm.documentnavigation.TransitionCommon", isInAndroidSdk = false)
public class ShadowTransitionCommon {

	/** The engine's animation state of a fly to an item, one ViewerActivity.animationFinished goes on from. */
	static final int FLY_IN_STATE = 386;
	static final long FLY_IN_MS = 1200;

	@Implementation
	protected boolean load(String scene, int measureUnit, int elementLocalId, int counterOfNavigateElements) {
		return ShadowBIMxEngine.load(scene);
	}

	@Implementation
	protected static void ZoomOnSelectedElement(String scene) {
		Selection.lookAt(scene);
	}

	@Implementation
	protected static int getTransitionMethodForItemImpl(HistoryItem3D historyItem3D) {
		return TransitionCommon.TransitionMethod.FlyIn3D.ordinal();
	}

	@Implementation
	protected static boolean flyToItemImpl(HistoryItem3D historyItem3D, int animationType) {
		camera(historyItem3D);
		ViewerActivity.onFeedbackGalleryFinished(TransitionCommon.PostAnimationAction.SignalTransitionCompletion.ordinal());
		return true;
	}

	@Implementation
	protected boolean setupCameraToItem(HistoryItem3D historyItem3D) {
		if (historyItem3D != null && historyItem3D.getGhost() != null) {
			ShadowBIMxEngine.setGhost(historyItem3D.getGhost().getStringValue());
			if (historyItem3D.isPlayAnimation()) {
				ShadowCamera.setAnimating(true);
				new Handler(Looper.getMainLooper()).postDelayed(() -> {
					ShadowCamera.setAnimating(false);
					ViewerActivity.animationFinished(FLY_IN_STATE);
				}, FLY_IN_MS);
			}
		}
		return camera(historyItem3D);
	}

	private static boolean camera(HistoryItem3D historyItem3D) {
		if (historyItem3D == null || historyItem3D.getPosition() == null || historyItem3D.getDirection() == null) {
			return false;
		}
		ShadowCamera.setCameraPosition(historyItem3D.getPosition());
		ShadowCamera.setCameraView(historyItem3D.getDirection());
		ShadowCamera.setOrthoMode(historyItem3D.getProjectionType() == 1);
		return true;
	}
}
