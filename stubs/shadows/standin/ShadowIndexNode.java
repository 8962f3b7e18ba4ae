/*
 * Stand-in for the native side of hm/hyperdocument/nodes/IndexNode in nativebimx (the product's
 * engine, not rebuilt): a folder or item of a hypermodel's index.xml (see HyperDoc), counted from
 * the tree. A model read from its folder has no pending update, so every node is unchanged.
 * State kept: none of its own (the node in HyperDoc, found by the private mModelID and mObjectID).
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.nodes.IndexNode;
import com.bellano.bimx.hm.modelbrowser.UpdateStatus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.bellano.bimx.hm.hyperdocument.nodes.IndexNode", isInAndroidSdk = false)
public class ShadowIndexNode {

	@RealObject
	private IndexNode real;

	HyperDoc doc() {
		return HyperDoc.of(real, IndexNode.class);
	}

	HyperDoc.Item item() {
		HyperDoc doc = doc();
		return doc != null ? doc.item(real) : null;
	}

	@Implementation
	protected boolean IsCompound() {
		HyperDoc.Item item = item();
		return item != null && item.folder;
	}

	@Implementation
	protected String GetCaption() {
		HyperDoc.Item item = item();
		return item != null ? item.caption : null;
	}

	@Implementation
	protected int GetPublisherItemCount() {
		return count(item(), false, true);
	}

	@Implementation
	protected int GetSubFolderCount() {
		return count(item(), true, false);
	}

	@Implementation
	protected int GetAllSubFolderCount() {
		return count(item(), true, true);
	}

	@Implementation
	protected UpdateStatus GetUpdateStatus() {
		return UpdateStatus.UpdateStatus_NoChange;
	}

	private static int count(HyperDoc.Item item, boolean folders, boolean nested) {
		int count = 0;
		if (item != null) {
			for (HyperDoc.Item child : item.children) {
				if (child.folder == folders) {
					count++;
				}
				if (nested) {
					count += count(child, folders, true);
				}
			}
		}
		return count;
	}
}
