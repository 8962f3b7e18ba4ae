/*
 * Stand-in for the native side of hm/modelviewer/Marker3DManager in nativebimx (the product's
 * engine, not rebuilt): the 3D markers of the loaded model (ModelData), each a button on the
 * surface where its position shows (ModelData.project). On every ping the listener hears of the
 * buttons that came into view (onAddButton, then updateButtonData with one target per destination:
 * the 2D address with its zoom), moved (onButtonUpdated) or left the view (onRemoveButton); disable
 * and destruct take them all off, refresh sets them up anew. A button's targets are the documents
 * of the open hypermodel they point to (HyperDoc.documents). Buttons are numbered by the markers'
 * order in the model.
 * State kept: per manager, the buttons shown and where.
 */
package standin;

import com.bellano.bimx.hm.documentnavigation.data.CategorizedDocuments;
import com.bellano.bimx.hm.documentnavigation.marker.MarkerButtonTarget;
import com.bellano.bimx.hm.hyperdocument.Address;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.modelviewer.Marker3DManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.bellano.bimx.hm.modelviewer.Marker3DManager", isInAndroidSdk = false)
public class ShadowMarker3DManager {

	@RealObject
	private Marker3DManager real;

	private final Map<Integer, int[]> shown = new HashMap<>();

	private Marker3DManager.Marker3DManagerListener listener() {
		return (Marker3DManager.Marker3DManagerListener) Reflect.get(Marker3DManager.class, real, "mMarker3DManagerListener");
	}

	@Implementation
	protected synchronized void ping() {
		int[] size = ShadowBIMxEngine.screenSize();
		List<ModelData.Marker> markers = ModelData.loaded().markers;
		for (int id = 0; id < markers.size(); id++) {
			float[] point = ModelData.project(markers.get(id).position);
			int[] at = point != null && point[0] >= 0 && point[0] <= size[0] && point[1] >= 0 && point[1] <= size[1]
					? new int[] { Math.round(point[0]), Math.round(point[1]) } : null;
			int[] was = shown.get(id);
			if (at == null && was != null) {
				shown.remove(id);
				listener().onRemoveButton(id);
			} else if (at != null && was == null) {
				shown.put(id, at);
				listener().onAddButton(id, at[0], at[1]);
				listener().updateButtonData(id, targets(markers.get(id)));
			} else if (at != null && (at[0] != was[0] || at[1] != was[1])) {
				shown.put(id, at);
				listener().onButtonUpdated(id, at[0], at[1]);
			}
		}
	}

	private static ArrayList<MarkerButtonTarget> targets(ModelData.Marker marker) {
		ArrayList<MarkerButtonTarget> targets = new ArrayList<>();
		HyperDoc doc = HyperDoc.current();
		for (ModelData.Destination destination : marker.destinations) {
			Address2D address = doc != null ? HyperDoc.address2D(doc.item(HyperDoc.guidOf(destination.guid)), destination.zoom) : null;
			if (address != null) {
				MarkerButtonTarget target = new MarkerButtonTarget();
				Reflect.set(MarkerButtonTarget.class, target, "mAddress", address);
				targets.add(target);
			}
		}
		return targets;
	}

	@Implementation
	protected synchronized void disable() {
		for (Integer id : new ArrayList<>(shown.keySet())) {
			shown.remove(id);
			listener().onRemoveButton(id);
		}
	}

	@Implementation
	protected void destructNativeObject() {
		disable();
	}

	@Implementation
	protected synchronized void refresh() {
		disable();
		ping();
		listener().onRefreshFinished();
	}

	@Implementation
	protected CategorizedDocuments resolveButtonTargetList(ArrayList<MarkerButtonTarget> targetArray) {
		HyperDoc doc = HyperDoc.current();
		if (doc == null) {
			return ShadowRelevantDataSource.none();
		}
		List<String> guids = new ArrayList<>();
		List<float[]> zooms = new ArrayList<>();
		for (MarkerButtonTarget target : targetArray) {
			String value = ((Address) Reflect.get(MarkerButtonTarget.class, target, "mAddress")).getStringValue();
			guids.add(value);
			zooms.add(HyperDoc.zoomOf(value));
		}
		return doc.documents(guids, zooms);
	}

	@Implementation
	protected CategorizedDocuments getTargetListForButton(int id) {
		List<ModelData.Marker> markers = ModelData.loaded().markers;
		return resolveButtonTargetList(id >= 0 && id < markers.size() ? targets(markers.get(id)) : new ArrayList<MarkerButtonTarget>());
	}
}
