/*
 * Stand-in for the native side of hm/documentnavigation/marker/MarkerPopover in nativebimx (the
 * product's engine, not rebuilt): the documents a 2D marker's destinations point to, grouped by the
 * folder of the open hypermodel's index holding them (HyperDoc.documents).
 * State kept: none.
 */
package standin;

import com.bellano.bimx.hm.documentnavigation.data.CategorizedDocuments;
import com.bellano.bimx.hm.documentnavigation.marker.Destination;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.bellano.bimx.hm.documentnavigation.marker.MarkerPopover", isInAndroidSdk = false)
public class ShadowMarkerPopover {

	@Implementation
	protected static CategorizedDocuments queryDataSource2D(ArrayList<Destination> destinations) {
		HyperDoc doc = HyperDoc.current();
		if (doc == null) {
			return ShadowRelevantDataSource.none();
		}
		List<String> guids = new ArrayList<>();
		List<float[]> zooms = new ArrayList<>();
		for (Destination destination : destinations) {
			guids.add(destination.getBXGuidString());
			zooms.add(destination.getZoomRect() != null ? ShadowPublisherItem2D.bottomFirst(destination.getZoomRect()) : null);
		}
		return doc.documents(guids, zooms);
	}
}
