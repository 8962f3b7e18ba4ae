/*
 * Stand-in for the native teamwork mail cache behind hm/teamworkclient/TWMailCache in nativebimx
 * (the product's engine, not rebuilt), on the teamwork client TeamworkClient. The portal servers are
 * those the teamwork hypermodels in the model list are reached at, in list order; a server's unread
 * count is the unread cached mail of the projects joined there. A refresh fetches the joined
 * projects' mail again, as a later task on the main thread (it would take a network round), and
 * then tells the app (onRefreshTWMailCache).
 * State kept: none of its own.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

import com.bellano.bimx.hm.teamworkclient.TWMailCache;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.List;

@Implements(className = "com.bellano.bimx.hm.teamworkclient.TWMailCache", isInAndroidSdk = false)
public class ShadowTWMailCache {

	/** Index of the model's portal server among the teamwork models' servers, -1 if none. */
	@Implementation
	protected static int FindPortalServerByURL(int modelID) {
		String url = TeamworkClient.serverUrl(modelID);
		return url != null ? TeamworkClient.portalServers().indexOf(url) : -1;
	}

	@Implementation
	protected static int unreadMailCount(int portalServerIndex) {
		List<String> servers = TeamworkClient.portalServers();
		return portalServerIndex >= 0 && portalServerIndex < servers.size() ? TeamworkClient.unread(servers.get(portalServerIndex)) : 0;
	}

	@Implementation
	protected static void DoRefresh() {
		refresh();
	}

	/** Fetches the joined projects' mail, as a network round later on the main thread, then tells the app. */
	static void refresh() {
		new Handler(Looper.getMainLooper()).post(() -> {
			TeamworkClient.refresh();
			refreshEnded();
		});
	}

	@Implementation
	protected static boolean IsJoined(int modelID) {
		return TeamworkClient.sessionOfModel(modelID) != null;
	}

	/** Called with a project id (LoginController.loginStateOfModel). */
	@Implementation
	protected static boolean IsJoined(String acPortalServerURL) {
		return TeamworkClient.session(acPortalServerURL) != null;
	}

	@Implementation
	protected static TWMailCache.ProjectState getProjectState(int modelID) {
		TeamworkClient.Session session = TeamworkClient.sessionOfModel(modelID);
		return session != null ? TeamworkClient.projectState(session) : TWMailCache.ProjectState.OK;
	}

	@Implementation
	protected static TWMailCache.CacheState getMailCacheState() {
		return TeamworkClient.cacheState();
	}

	@Implementation
	protected static void SetAllThreadViewToLimited() {
		TeamworkClient.setThreadsLimited(true);
	}

	@Implementation
	protected static void SetAllMailViewToLimited() {
		TeamworkClient.setAllMailsLimited();
	}

	@Implementation
	protected static String findUserFullNameForModel(int modelIndex) {
		TeamworkClient.Session session = TeamworkClient.sessionOfModel(modelIndex);
		return session != null ? session.me.fullName : null;
	}

	/** Tells the mail cache's listeners that a refresh has ended. */
	private static void refreshEnded() {
		try {
			Method method = TWMailCache.class.getDeclaredMethod("onRefreshTWMailCache");
			method.setAccessible(true);
			method.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
