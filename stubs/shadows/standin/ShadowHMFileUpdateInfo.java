/*
 * Stand-in for the native side of hm/modelmanager/HMFileUpdateInfo in nativebimx (the product's
 * engine, not rebuilt): one file update of a hypermodel, a package of the same hypermodel in the
 * documents folder (see ModelStore.updates), found by the model id and update index the native side
 * fills in.
 * State kept: none of its own.
 */
package standin;

import com.bellano.bimx.hm.modelmanager.HMFileUpdateInfo;
import com.bellano.bxengine.utility.BXDateTime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.util.ArrayList;

@Implements(className = "com.bellano.bimx.hm.modelmanager.HMFileUpdateInfo", isInAndroidSdk = false)
public class ShadowHMFileUpdateInfo {

	@RealObject
	private HMFileUpdateInfo real;

	private File file() {
		ArrayList<ModelStore.Entry> updates = ModelStore.updates(Reflect.getInt(HMFileUpdateInfo.class, real, "mModelID"));
		int index = Reflect.getInt(HMFileUpdateInfo.class, real, "mUpdateIndex");
		return index < updates.size() ? updates.get(index).file : null;
	}

	@Implementation
	protected long GetSize() {
		return ModelStore.size(file());
	}

	@Implementation
	protected String GetPath() {
		File file = file();
		return file != null ? file.getAbsolutePath() : "";
	}

	@Implementation
	protected BXDateTime GetPublishDate() {
		return ModelStore.date(file());
	}
}
