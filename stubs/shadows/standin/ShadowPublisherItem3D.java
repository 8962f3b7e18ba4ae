/*
 * Stand-in for the native side of hm/hyperdocument/PublisherItem3D in nativebimx (the product's
 * engine, not rebuilt): a 3D item of a hypermodel, whose model is the file <GUID>.bimx in the
 * hypermodel folder (see HyperDoc), handed out as a BIMx3DModel that the model list does not show.
 * It has the elements its model's Model.xml lists (ModelData).
 * State kept: none of its own.
 */
package standin;

import com.bellano.bimx.hm.hyperdocument.ArchiCADObject;
import com.bellano.bimx.hm.hyperdocument.PublisherItem3D;
import com.bellano.bimx.hm.modelmanager.BIMx3DModel;
import com.bellano.bxengine.utility.BXGuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.bellano.bimx.hm.hyperdocument.PublisherItem3D", isInAndroidSdk = false)
public class ShadowPublisherItem3D {

	@RealObject
	private PublisherItem3D real;

	@Implementation
	protected BIMx3DModel Get3DModel() {
		HyperDoc doc = HyperDoc.of(real, ArchiCADObject.class);
		HyperDoc.Item item = doc != null ? doc.item(real.GetObjectID()) : null;
		return item != null ? (BIMx3DModel) ModelStore.inner(doc.modelFile(item)).model : null;
	}

	@Implementation
	protected boolean HasElement(BXGuid element) {
		HyperDoc doc = HyperDoc.of(real, ArchiCADObject.class);
		HyperDoc.Item item = doc != null ? doc.item(real.GetObjectID()) : null;
		return item != null && ModelData.of(doc.modelFile(item).getAbsolutePath()).item(element) != null;
	}
}
