/*
 * Stand-in for the native side of hm/hyperdocument/Address3D in nativebimx (the product's engine,
 * not rebuilt): an address of a 3D item of the open hypermodel document; its file is the item's
 * <GUID>.bimx in the hypermodel folder (see HyperDoc).
 * State kept: none (the string value of the Java object).
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.PublisherItem3D;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.hm.hyperdocument.Address3D", isInAndroidSdk = false)
public class ShadowAddress3D extends ShadowAddress {

	@Implementation
	protected static Address3D FromString(String addressString) {
		return HyperDoc.address3D(HyperDoc.itemOf(addressString));
	}

	@Implementation
	protected String GetName() {
		HyperDoc.Item item = item();
		return item != null ? item.caption : null;
	}

	@Implementation
	protected PublisherItem3D GetPublisherItem3D() {
		HyperDoc doc = HyperDoc.current();
		return doc != null ? doc.publisherItem3D(item()) : null;
	}

	@Implementation
	protected String GetPhysicalPath() {
		HyperDoc doc = HyperDoc.current();
		HyperDoc.Item item = item();
		return doc != null && item != null ? doc.physicalPath(item) : null;
	}
}
