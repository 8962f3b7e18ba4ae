/*
 * Stand-in for the native side of hm/hyperdocument/Address in nativebimx (the product's engine,
 * not rebuilt): an address into the open hypermodel document, held in its string value as the
 * item's GUID, for 2D optionally followed by ";" and a zoom rectangle (see HyperDoc).
 * State kept: none (the string value of the Java object).
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.Address;
import com.bellano.bxengine.utility.BXGuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.bellano.bimx.hm.hyperdocument.Address", isInAndroidSdk = false)
public class ShadowAddress {

	@RealObject
	private Address real;

	String value() {
		return real.getStringValue();
	}

	HyperDoc.Item item() {
		return HyperDoc.itemOf(value());
	}

	@Implementation
	protected BXGuid GetPublisherItemGUID() {
		return HyperDoc.guidOf(value());
	}

	@Implementation
	protected String GuidString() {
		return value();
	}
}
