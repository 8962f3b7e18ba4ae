/*
 * Stand-in for the native side of hm/hyperdocument/Address2D in nativebimx (the product's engine,
 * not rebuilt): an address of a 2D item of the open hypermodel document with an optional zoom
 * rectangle in full-size page pixels (see HyperDoc). The stand-in knows no model elements: the
 * object picked from any zoom is the drawing's own plane (its ghost in 3D), addressed by the item.
 * State kept: none (the string value of the Java object).
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.AddressACObj;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.hm.hyperdocument.Address2D", isInAndroidSdk = false)
public class ShadowAddress2D extends ShadowAddress {

	@Implementation
	protected static Address2D FromString(String addressString) {
		HyperDoc.Item item = HyperDoc.itemOf(addressString);
		return HyperDoc.address2D(item, HyperDoc.zoomOf(addressString));
	}

	@Implementation
	protected static Address2D CreateAddress2D(Address2D source, float[] zoomRect) {
		return source != null ? HyperDoc.address2D(HyperDoc.itemOf(source.getStringValue()), zoomRect) : null;
	}

	@Implementation
	protected AddressACObj PickACObjectFromZoom() {
		if (item() == null) {
			return null;
		}
		AddressACObj address = new AddressACObj();
		address.setStringValue(HyperDoc.address2D(item(), null).getStringValue());
		return address;
	}

	@Implementation
	protected PublisherItem2D GetPublisherItem2D() {
		HyperDoc doc = HyperDoc.current();
		return doc != null ? doc.publisherItem2D(item()) : null;
	}

	@Implementation
	protected String GetName() {
		HyperDoc.Item item = item();
		return item != null ? item.caption : null;
	}

	@Implementation
	protected float[] GetZoomRect(int resolutionIndex) {
		float[] zoomRect = HyperDoc.zoomOf(value());
		if (zoomRect == null) {
			return new float[4];
		}
		float scale = 1f / (1 << Math.max(0, resolutionIndex));
		for (int i = 0; i < 4; i++) {
			zoomRect[i] *= scale;
		}
		return zoomRect;
	}
}
