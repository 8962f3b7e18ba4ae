/*
 * Stand-in for the native side of hm/hyperdocument/HyperDocumentIndex in nativebimx (the
 * product's engine, not rebuilt): the index of a hypermodel's document (see HyperDoc). The index
 * holds no issues.
 * State kept: none of its own (the document in HyperDoc, found by the private mModelID).
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.HyperDocumentIndex;
import com.bellano.bimx.hm.hyperdocument.Issue;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.hyperdocument.nodes.IndexTree;
import com.bellano.bimx.hm.hyperdocument.nodes.PublisherItemNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.bellano.bimx.hm.hyperdocument.HyperDocumentIndex", isInAndroidSdk = false)
public class ShadowHyperDocumentIndex {

	@RealObject
	private HyperDocumentIndex real;

	@Implementation
	protected IndexTree GetTree() {
		HyperDoc doc = HyperDoc.of(real, HyperDocumentIndex.class);
		return doc != null ? doc.tree() : null;
	}

	@Implementation
	protected List<Issue> GetIssues() {
		return new ArrayList<>();
	}

	@Implementation
	protected IndexNode FindFirstItemWithType(PublisherItemNode.eNodeTypes nodeType) {
		HyperDoc doc = HyperDoc.of(real, HyperDocumentIndex.class);
		return doc != null ? doc.node(doc.first(nodeType == PublisherItemNode.eNodeTypes.eNodeTypes_3D)) : null;
	}
}
