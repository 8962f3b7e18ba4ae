/*
 * Stand-in for the native side of hm/hyperdocument/nodes/IndexTree in nativebimx (the product's
 * engine, not rebuilt): navigation in the index tree of a hypermodel's index.xml (see HyperDoc).
 * State kept: none of its own (the document in HyperDoc, found by the private mModelID).
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexTree;
import com.bellano.bxengine.utility.BXGuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;

@Implements(className = "com.bellano.bimx.hm.hyperdocument.nodes.IndexTree", isInAndroidSdk = false)
public class ShadowIndexTree {

	@RealObject
	private IndexTree real;

	private HyperDoc doc() {
		return HyperDoc.of(real, IndexTree.class);
	}

	@Implementation
	protected ArrayList<IndexNode> getChildNodes(IndexNode node) {
		HyperDoc doc = doc();
		HyperDoc.Item item = doc != null ? doc.item(node) : null;
		return item != null ? doc.nodes(item.children) : new ArrayList<IndexNode>();
	}

	@Implementation
	protected IndexNode FindNode(BXGuid guid) {
		HyperDoc doc = doc();
		return doc != null ? doc.node(doc.item(guid)) : null;
	}

	@Implementation
	protected IndexNode getRoot() {
		HyperDoc doc = doc();
		return doc != null ? doc.node(doc.root) : null;
	}

	@Implementation
	protected IndexNode getParent(IndexNode node) {
		HyperDoc doc = doc();
		HyperDoc.Item item = doc != null ? doc.item(node) : null;
		return item != null ? doc.node(item.parent) : null;
	}
}
