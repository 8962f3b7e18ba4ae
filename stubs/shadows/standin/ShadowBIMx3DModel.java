/*
 * Stand-in for the native side of hm/modelmanager/BIMx3DModel in nativebimx (the product's engine,
 * not rebuilt): a 3D model file; its project infos are the entries of the Metadata.xml it holds.
 * State kept: none of its own (the model's entry in ModelStore).
 */
package standin;

import com.bellano.bimx.hm.modelbrowser.ProjectInfoItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(className = "com.bellano.bimx.hm.modelmanager.BIMx3DModel", isInAndroidSdk = false)
public class ShadowBIMx3DModel extends ShadowModelBase {

	@Implementation
	protected boolean HasInfo() {
		return ModelStore.metadata(entry()) != null;
	}

	@Implementation
	protected ArrayList<ProjectInfoItem> GetProjectInfos() {
		return ModelStore.projectInfos(entry());
	}
}
