/*
 * Stand-in for the native side of hm/documentnavigation/RelevantDataSource in nativebimx (the
 * product's engine, not rebuilt): the documents relevant to the current 3D view or 2D zoom. The
 * stand-in reads no cross references (markers, elements) from a model, so there are none.
 * State kept: none.
 */
package standin;

import com.bellano.bimx.hm.documentnavigation.data.CategorizedDocuments;
import com.bellano.bimx.hm.documentnavigation.data.DocumentCategory;
import com.bellano.bimx.hm.hyperdocument.Address2D;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(className = "com.bellano.bimx.hm.documentnavigation.RelevantDataSource", isInAndroidSdk = false)
public class ShadowRelevantDataSource {

	@Implementation
	protected static CategorizedDocuments queryDataSource2D(float[] zoomRect, Address2D address2d) {
		return none();
	}

	@Implementation
	protected static CategorizedDocuments queryDataSource3D() {
		return none();
	}

	static CategorizedDocuments none() {
		CategorizedDocuments documents = new CategorizedDocuments();
		Reflect.set(CategorizedDocuments.class, documents, "mCategories", new ArrayList<DocumentCategory>());
		return documents;
	}
}
