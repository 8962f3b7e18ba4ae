/*
 * Stand-in for the native side of hm/modelmanager/ModelBase in nativebimx (the product's engine,
 * not rebuilt): a model's properties, read from its entry in ModelStore (file or folder in the
 * documents folder, found by the private mModelID the native side fills in).
 * State kept: none of its own.
 */
package standin;

import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bxengine.utility.BXDateTime;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.bellano.bimx.hm.modelmanager.ModelBase", isInAndroidSdk = false)
public class ShadowModelBase {

	@RealObject
	private ModelBase real;

	ModelStore.Entry entry() {
		return ModelStore.entry(real);
	}

	@Implementation
	protected int GetID() {
		return ModelStore.id(real);
	}

	@Implementation
	protected String GetName() {
		ModelStore.Entry entry = entry();
		return entry != null ? entry.name : "";
	}

	@Implementation
	protected String GetPath() {
		ModelStore.Entry entry = entry();
		return entry != null && entry.file != null ? entry.file.getAbsolutePath() : "";
	}

	@Implementation
	protected long GetSize() {
		ModelStore.Entry entry = entry();
		return entry != null ? ModelStore.size(entry.file) : 0;
	}

	@Implementation
	protected double GetProgress() {
		ModelStore.Entry entry = entry();
		return entry != null ? entry.progress : 0;
	}

	@Implementation
	protected ModelBase.eTypes GetType() {
		ModelStore.Entry entry = entry();
		return entry != null ? entry.type : ModelBase.eTypes.Unknown;
	}

	@Implementation
	protected ModelBase.eSources GetSource() {
		return ModelBase.eSources.File;
	}

	@Implementation
	protected ModelBase.eState GetState() {
		ModelStore.Entry entry = entry();
		return entry != null ? entry.state : ModelBase.eState.Unknown;
	}

	@Implementation
	protected boolean IsInProgressState() {
		ModelStore.Entry entry = entry();
		return entry != null && entry.state != ModelBase.eState.Ready;
	}

	@Implementation
	protected BXDateTime GetPublishDate() {
		ModelStore.Entry entry = entry();
		return ModelStore.date(entry != null ? entry.file : null);
	}
}
