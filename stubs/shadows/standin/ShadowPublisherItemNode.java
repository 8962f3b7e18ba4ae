/*
 * Stand-in for the native side of hm/hyperdocument/nodes/PublisherItemNode in nativebimx (the
 * product's engine, not rebuilt): a 2D or 3D item of a hypermodel's index.xml; its file is the
 * item's <GUID>.bimx (3D) or first page <GUID>_1.png (2D) in the hypermodel folder (see HyperDoc).
 * State kept: none of its own.
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.nodes.PublisherItemNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.bellano.bimx.hm.hyperdocument.nodes.PublisherItemNode", isInAndroidSdk = false)
public class ShadowPublisherItemNode extends ShadowIndexNode {

	@Implementation
	protected String GetPhysicalPath() {
		HyperDoc.Item item = item();
		return item != null ? doc().physicalPath(item) : null;
	}

	@Implementation
	protected PublisherItemNode.eNodeTypes GetNodeType() {
		HyperDoc.Item item = item();
		return item != null && item.is3D ? PublisherItemNode.eNodeTypes.eNodeTypes_3D
				: PublisherItemNode.eNodeTypes.eNodeTypes_2D;
	}
}
