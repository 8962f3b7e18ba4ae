/*
 * Stand-in for the native side of hm/hyperdocument/HyperDocument in nativebimx (the product's
 * engine, not rebuilt): a hypermodel's document read from its index.xml (see HyperDoc). Its
 * publisher items are the 2D and 3D items of the index, in index order.
 * State kept: none of its own (the document in HyperDoc, found by the private mModelID).
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.Address;
import com.bellano.bimx.hm.hyperdocument.Address2D;
import com.bellano.bimx.hm.hyperdocument.Address3D;
import com.bellano.bimx.hm.hyperdocument.HyperDocument;
import com.bellano.bimx.hm.hyperdocument.HyperDocumentIndex;
import com.bellano.bimx.hm.hyperdocument.PublisherItem2D;
import com.bellano.bimx.hm.hyperdocument.PublisherItem3D;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bxengine.utility.BXGuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.bellano.bimx.hm.hyperdocument.HyperDocument", isInAndroidSdk = false)
public class ShadowHyperDocument {

	@RealObject
	private HyperDocument real;

	private HyperDoc doc() {
		return HyperDoc.of(real, HyperDocument.class);
	}

	@Implementation
	protected HyperDocumentIndex GetIndex() {
		HyperDoc doc = doc();
		return doc != null ? doc.index() : null;
	}

	@Implementation
	protected IndexNode FindObject(BXGuid playlistGuid) {
		HyperDoc doc = doc();
		return doc != null ? doc.node(doc.item(playlistGuid)) : null;
	}

	@Implementation
	protected ArrayList<Address3D> Get3DPublisherItems() {
		ArrayList<Address3D> result = new ArrayList<>();
		HyperDoc doc = doc();
		if (doc != null) {
			for (HyperDoc.Item item : doc.items3D) {
				result.add(HyperDoc.address3D(item));
			}
		}
		return result;
	}

	@Implementation
	protected Address GetAddressFromIndexNode(IndexNode selectedNode) {
		HyperDoc doc = doc();
		HyperDoc.Item item = doc != null ? doc.item(selectedNode) : null;
		if (item == null || item.folder) {
			return null;
		}
		return item.is3D ? HyperDoc.address3D(item) : HyperDoc.address2D(item, null);
	}

	@Implementation
	protected ArrayList<Address2D> GetPublisherItems() {
		ArrayList<Address2D> result = new ArrayList<>();
		HyperDoc doc = doc();
		if (doc != null) {
			for (HyperDoc.Item item : doc.items2D) {
				result.add(HyperDoc.address2D(item, null));
			}
		}
		return result;
	}

	@Implementation
	protected Address2D GetPrevious(Address2D address) {
		return step(address, -1);
	}

	@Implementation
	protected Address2D GetNext(Address2D address) {
		return step(address, 1);
	}

	private Address2D step(Address2D address, int direction) {
		HyperDoc doc = doc();
		if (doc == null || address == null) {
			return null;
		}
		List<HyperDoc.Item> items = doc.items2D;
		int index = items.indexOf(doc.item(HyperDoc.guidOf(address.getStringValue()))) ;
		if (index < 0 || index + direction < 0 || index + direction >= items.size()) {
			return null;
		}
		return HyperDoc.address2D(items.get(index + direction), null);
	}

	@Implementation
	protected PublisherItem2D Get2DPublisherItem(BXGuid photoGUID) {
		HyperDoc doc = doc();
		return doc != null ? doc.publisherItem2D(doc.item(photoGUID)) : null;
	}

	@Implementation
	protected PublisherItem3D Get3DPublisherItem(BXGuid item3dGuid) {
		HyperDoc doc = doc();
		return doc != null ? doc.publisherItem3D(doc.item(item3dGuid)) : null;
	}
}
