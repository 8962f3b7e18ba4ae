/*
 * Stand-in for the native teamwork mail cache behind hm/teamworkclient/TWMailCache in nativebimx
 * (the product's engine, not rebuilt). The portal servers are those the teamwork hypermodels in the
 * model list name (see HyperDoc). The stand-in speaks no teamwork server protocol, so it reaches
 * none: the cache is without network, a refresh ends at once with nothing fetched, and no project
 * is joined.
 * State kept: none of its own.
 */
package standin;

import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bimx.hm.teamworkclient.TWMailCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.bellano.bimx.hm.teamworkclient.TWMailCache", isInAndroidSdk = false)
public class ShadowTWMailCache {

	/** Index of the model's portal server among the teamwork models' servers, -1 if none. */
	@Implementation
	protected static int FindPortalServerByURL(int modelID) {
		HyperDoc model = HyperDoc.forModel(modelID);
		if (model == null || model.teamworkProject == null) {
			return -1;
		}
		List<String> servers = new ArrayList<>();
		for (HyperModel hyperModel : ModelStore.<HyperModel>models(ModelBase.eTypes.HyperModel)) {
			HyperDoc doc = HyperDoc.forModel(ModelStore.id(hyperModel));
			if (doc != null && doc.teamworkProject != null && !servers.contains(doc.teamworkServer)) {
				servers.add(doc.teamworkServer);
			}
		}
		return servers.indexOf(model.teamworkServer);
	}

	@Implementation
	protected static void DoRefresh() {
		refreshEnded();
	}

	@Implementation
	protected static TWMailCache.ProjectState getProjectState(int modelID) {
		return TWMailCache.ProjectState.ServerNotAccessible;
	}

	@Implementation
	protected static TWMailCache.CacheState getMailCacheState() {
		return TWMailCache.CacheState.NoNetwork;
	}

	/** Tells the mail cache's listeners that a refresh has ended. */
	static void refreshEnded() {
		try {
			Method method = TWMailCache.class.getDeclaredMethod("onRefreshTWMailCache");
			method.setAccessible(true);
			method.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
