/*
 * Stand-in for the native side of hm/modelmanager/HyperModel in nativebimx (the product's engine,
 * not rebuilt): an unpacked hypermodel in the documents folder. It has no cloud update and no
 * architect credit; its updates are the packages of
 * the same hypermodel in the documents folder (see ModelStore); its project infos are the entries of
 * the Metadata.xml beside its index. A model published from a teamwork project names the project
 * and its portal server in its index.xml (see HyperDoc); its URL is that server's, its alternate URL
 * the one set in the server details (kept by TeamworkClient). A downloaded one has the URL and cloud folder
 * it was downloaded from (ModelStore.source).
 * State kept: none of its own (the model's entry in ModelStore).
 */
package standin;

import com.bellano.bimx.hm.modelbrowser.ProjectInfoItem;
import com.bellano.bimx.hm.modelmanager.HMCloudUpdateInfo;
import com.bellano.bimx.hm.modelmanager.HMFileUpdateInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

@Implements(className = "com.bellano.bimx.hm.modelmanager.HyperModel", isInAndroidSdk = false)
public class ShadowHyperModel extends ShadowModelBase {

	private HyperDoc doc() {
		return HyperDoc.forModel(GetID());
	}

	@Implementation
	protected String GetURL() {
		HyperDoc doc = doc();
		return doc != null && doc.teamworkProject != null ? doc.teamworkServer : ModelStore.source(entry()).getProperty("url", "");
	}

	@Implementation
	protected int GetCloudFolderID() {
		return Integer.parseInt(ModelStore.source(entry()).getProperty("folderId", "0"));
	}

	@Implementation
	protected boolean IsTeamwork() {
		HyperDoc doc = doc();
		return doc != null && doc.teamworkProject != null;
	}

	@Implementation
	protected String GetTeamworkProjectID() {
		HyperDoc doc = doc();
		return doc != null ? doc.teamworkProject : null;
	}

	@Implementation
	protected String GetTeamworkFriendlyName() {
		HyperDoc doc = doc();
		return doc != null && doc.teamworkProject != null ? android.net.Uri.parse(doc.teamworkServer).getHost() : null;
	}

	@Implementation
	protected String GetTeamworkPublisherFullName() {
		HyperDoc doc = doc();
		return doc != null && doc.teamworkProject != null ? doc.teamworkPublisher : null;
	}

	@Implementation
	protected String GetAlternateURL() {
		return TeamworkClient.alternateUrl(GetID());
	}

	/** The URL the teamwork client reaches the model's portal server at instead (see TeamworkClient). */
	@Implementation
	protected boolean SetAlternatePortalServerURL(String alternatePortalServerURL) {
		TeamworkClient.setAlternateUrl(GetID(), alternatePortalServerURL);
		return true;
	}

	@Implementation
	protected String GetArchitectCreditPicturePath() {
		return "";
	}

	@Implementation
	protected boolean HasUpdate() {
		return !ModelStore.updates(GetID()).isEmpty();
	}

	@Implementation
	protected ArrayList<HMFileUpdateInfo> GetFileUpdates() {
		ArrayList<HMFileUpdateInfo> updates = new ArrayList<>();
		for (int i = 0; i < ModelStore.updates(GetID()).size(); i++) {
			HMFileUpdateInfo update = new HMFileUpdateInfo();
			Reflect.set(HMFileUpdateInfo.class, update, "mModelID", GetID());
			Reflect.set(HMFileUpdateInfo.class, update, "mUpdateIndex", i);
			updates.add(update);
		}
		return updates;
	}

	@Implementation
	protected HMCloudUpdateInfo GetCloudUpdate() {
		HMCloudUpdateInfo update = new HMCloudUpdateInfo();
		Reflect.set(HMCloudUpdateInfo.class, update, "mModelID", GetID());
		return update;
	}

	@Implementation
	protected boolean HasInfo() {
		return ModelStore.metadata(entry()) != null;
	}

	@Implementation
	protected ArrayList<ProjectInfoItem> GetProjectInfos() {
		return ModelStore.projectInfos(entry());
	}
}
