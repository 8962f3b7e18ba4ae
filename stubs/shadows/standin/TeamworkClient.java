/*
 * Part of the stand-in for the native library nativebimx (the product's engine, not rebuilt): its
 * teamwork client and mail cache on the device. A teamwork hypermodel names its project and the
 * project's portal server in its index.xml (see HyperDoc); the server is reached there, or at the
 * alternate URL set for the model in the server details, and is one of the in-memory
 * TeamworkServer's. Logging in needs an account of that server, its password and membership of the
 * project; it opens a session and fetches the mail. The cache shows the mail fetched at login and at
 * each refresh; mail the app sends goes to the server at once and shows as pending until the next
 * refresh fetches it back. Read and deleted marks are the server's; drafts stay on the device. The
 * thread list and each thread show at most LIMIT entries until the app asks for all of them.
 * State kept: the sessions by project id (server URL, account, fetched and pending mail ids), the
 * drafts, the limited-view flags and the alternate URLs by model id; cleared when the run starts.
 */
package standin;

import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelBase;
import com.bellano.bimx.hm.teamworkclient.LoginState;
import com.bellano.bimx.hm.teamworkclient.TWMailCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class TeamworkClient {

	static final int LIMIT = 10;

	static final class Session {
		final String projectId;
		final String serverUrl;
		final TeamworkServer.Account me;
		final Set<Integer> fetched = new HashSet<>();
		final Set<Integer> pending = new HashSet<>();

		Session(String projectId, String serverUrl, TeamworkServer.Account me) {
			this.projectId = projectId;
			this.serverUrl = serverUrl;
			this.me = me;
		}
	}

	static final class Draft {
		final int id = TeamworkServer.newId();
		final String projectId;
		String threadId;
		String text;
		List<TeamworkServer.Account> receivers;
		HistoryItem attachment;
		Date date;

		Draft(String projectId) {
			this.projectId = projectId;
		}
	}

	private static final Map<String, Session> sessions = new LinkedHashMap<>();
	private static final Map<Integer, Draft> drafts = new LinkedHashMap<>();
	private static final Map<Integer, String> alternateUrls = new HashMap<>();
	private static final Set<String> unlimitedThreads = new HashSet<>();
	private static boolean threadsLimited = true;

	private TeamworkClient() {
	}

	static synchronized void reset() {
		sessions.clear();
		drafts.clear();
		alternateUrls.clear();
		unlimitedThreads.clear();
		threadsLimited = true;
	}

	static synchronized String alternateUrl(int modelId) {
		return alternateUrls.getOrDefault(modelId, "");
	}

	static synchronized void setAlternateUrl(int modelId, String url) {
		alternateUrls.put(modelId, url);
	}

	/** The portal URL the model's project is reached at, null for a model of no teamwork project. */
	static synchronized String serverUrl(int modelId) {
		HyperDoc doc = HyperDoc.forModel(modelId);
		if (doc == null || doc.teamworkProject == null) {
			return null;
		}
		String alternate = alternateUrl(modelId);
		return alternate.isEmpty() ? doc.teamworkServer : alternate;
	}

	/** The portal servers of the teamwork models in the list, in list order. */
	static List<String> portalServers() {
		List<String> servers = new ArrayList<>();
		for (HyperModel model : ModelStore.<HyperModel>models(ModelBase.eTypes.HyperModel)) {
			String url = serverUrl(ModelStore.id(model));
			if (url != null && !servers.contains(url)) {
				servers.add(url);
			}
		}
		return servers;
	}

	static synchronized Session session(String projectId) {
		return projectId != null ? sessions.get(projectId) : null;
	}

	static Session sessionOfModel(int modelId) {
		return session(TWMailCache.getProjectIDForModel(modelId));
	}

	/** Logs in to the model's project; null for a wrong password of an account of the server. */
	static synchronized LoginState join(int modelId, String projectId, String login, String password) {
		String url = serverUrl(modelId);
		TeamworkServer.Server server = url != null ? TeamworkServer.server(url, false) : null;
		if (server == null) {
			return LoginState.lsNetworkError;
		}
		TeamworkServer.Account account = server.accounts.get(login);
		if (account == null) {
			return LoginState.lsAuthError;
		}
		if (!account.password.equals(password)) {
			return null;
		}
		TeamworkServer.Project project = server.projects.get(projectId);
		if (project == null || !project.members.contains(account)) {
			return LoginState.lsProjectNotFound;
		}
		Session session = new Session(projectId, url, account);
		sessions.put(projectId, session);
		fetch(session);
		return LoginState.lsJoined;
	}

	/** Ends the session; its cache and drafts go with it. */
	static synchronized void leave(String projectId) {
		sessions.remove(projectId);
		drafts.values().removeIf(draft -> draft.projectId.equals(projectId));
	}

	/** Whether the model's server can send the login a password reminder: it has that account. */
	static synchronized boolean remind(int modelId, String login) {
		String url = serverUrl(modelId);
		TeamworkServer.Server server = url != null ? TeamworkServer.server(url, false) : null;
		return server != null && server.accounts.containsKey(login);
	}

	/** Fetches the mail of every session's project again. */
	static synchronized void refresh() {
		for (Session session : sessions.values()) {
			fetch(session);
		}
	}

	private static void fetch(Session session) {
		TeamworkServer.Project project = project(session);
		if (project == null || !project.members.contains(session.me)) {
			return;
		}
		session.fetched.clear();
		session.pending.clear();
		for (TeamworkServer.Mail mail : project.mails) {
			if (mail.visibleTo(session.me)) {
				session.fetched.add(mail.id);
			}
		}
	}

	static TeamworkServer.Server server(Session session) {
		return TeamworkServer.server(session.serverUrl, false);
	}

	static TeamworkServer.Project project(Session session) {
		TeamworkServer.Server server = server(session);
		return server != null ? server.projects.get(session.projectId) : null;
	}

	/** The session's cached mail still visible to its account, oldest first. */
	static synchronized List<TeamworkServer.Mail> mails(Session session) {
		List<TeamworkServer.Mail> result = new ArrayList<>();
		TeamworkServer.Project project = project(session);
		if (project != null) {
			for (TeamworkServer.Mail mail : project.mails) {
				if ((session.fetched.contains(mail.id) || session.pending.contains(mail.id)) && mail.visibleTo(session.me)) {
					result.add(mail);
				}
			}
		}
		return result;
	}

	static synchronized TeamworkServer.Mail mail(Session session, int mailId) {
		for (TeamworkServer.Mail mail : mails(session)) {
			if (mail.id == mailId) {
				return mail;
			}
		}
		return null;
	}

	static synchronized int unread(Session session) {
		int count = 0;
		for (TeamworkServer.Mail mail : mails(session)) {
			if (!mail.readBy.contains(session.me)) {
				count++;
			}
		}
		return count;
	}

	/** Unread mail of the sessions on the portal server. */
	static synchronized int unread(String serverUrl) {
		int count = 0;
		for (Session session : sessions.values()) {
			if (session.serverUrl.equals(serverUrl)) {
				count += unread(session);
			}
		}
		return count;
	}

	/** The cache's state: without network if a session's server does not answer, a project error if a project is gone. */
	static synchronized TWMailCache.CacheState cacheState() {
		TWMailCache.CacheState state = TWMailCache.CacheState.OK;
		for (Session session : sessions.values()) {
			if (server(session) == null) {
				return TWMailCache.CacheState.NoNetwork;
			}
			if (projectState(session) != TWMailCache.ProjectState.OK) {
				state = TWMailCache.CacheState.ProjectError;
			}
		}
		return state;
	}

	static synchronized TWMailCache.ProjectState projectState(Session session) {
		if (server(session) == null) {
			return TWMailCache.ProjectState.ServerNotAccessible;
		}
		TeamworkServer.Project project = project(session);
		return project == null || !project.members.contains(session.me) ? TWMailCache.ProjectState.DeletedOrNoViewAccess
				: TWMailCache.ProjectState.OK;
	}

	static synchronized void setThreadsLimited(boolean limited) {
		threadsLimited = limited;
	}

	static synchronized boolean threadsLimited() {
		return threadsLimited;
	}

	static synchronized void setMailsLimited(String threadId, boolean limited) {
		if (limited) {
			unlimitedThreads.remove(threadId);
		} else {
			unlimitedThreads.add(threadId);
		}
	}

	static synchronized void setAllMailsLimited() {
		unlimitedThreads.clear();
	}

	static synchronized boolean mailsLimited(String threadId) {
		return !unlimitedThreads.contains(threadId);
	}

	static synchronized List<Draft> drafts(String projectId) {
		List<Draft> result = new ArrayList<>();
		for (Draft draft : drafts.values()) {
			if (draft.projectId.equals(projectId)) {
				result.add(draft);
			}
		}
		return result;
	}

	/** The draft with the id, else the project's draft of the thread, else a new one. */
	static synchronized Draft draft(String projectId, int id, String threadId) {
		Draft draft = drafts.get(id);
		if (draft == null && threadId != null) {
			for (Draft other : drafts(projectId)) {
				if (threadId.equals(other.threadId)) {
					draft = other;
				}
			}
		}
		if (draft == null) {
			draft = new Draft(projectId);
			drafts.put(draft.id, draft);
		}
		return draft;
	}

	static synchronized void deleteDraft(int id) {
		drafts.remove(id);
	}
}
