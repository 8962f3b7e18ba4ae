/*
 * Part of the stand-in for the native library nativebimx (the product's engine, not rebuilt): the
 * teamwork servers its teamwork client talks to, kept in memory. A server is known by its portal
 * URL and keeps accounts (login, password, full name), projects (id and member accounts) and the
 * projects' mail threads. Servers, accounts, projects and members exist only when a test sets them
 * up through the public static methods below, like a fixture; mail comes from the app's sends and
 * replies, or from a test's own send as another member. For each mail the server keeps who has read
 * it (its sender has) and who has deleted it.
 * State kept: the servers, their accounts, projects and mail; cleared when the run starts
 * (ShadowModelManager.StartRun).
 */
package standin;

import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TeamworkServer {

	static final class Account {
		final int id;
		final String login;
		final String password;
		final String fullName;

		Account(int id, String login, String password, String fullName) {
			this.id = id;
			this.login = login;
			this.password = password;
			this.fullName = fullName;
		}

		/** The user's id on the server as the client library names it. */
		String serverId() {
			return "user-" + id;
		}
	}

	static final class Mail {
		final int id;
		final String threadId;
		final Account sender;
		final List<Account> recipients;
		final String text;
		final Date date;
		final HistoryItem attachment;
		final Set<Account> readBy = new HashSet<>();
		final Set<Account> deletedBy = new HashSet<>();

		Mail(int id, String threadId, Account sender, List<Account> recipients, String text, HistoryItem attachment, Date date) {
			this.id = id;
			this.threadId = threadId;
			this.sender = sender;
			this.recipients = recipients;
			this.text = text;
			this.attachment = attachment;
			this.date = date;
			readBy.add(sender);
		}

		/** Sent or received by the account and not deleted by it. */
		boolean visibleTo(Account account) {
			return (sender == account || recipients.contains(account)) && !deletedBy.contains(account);
		}
	}

	static final class Project {
		final Set<Account> members = new LinkedHashSet<>();
		final List<Mail> mails = new ArrayList<>();
	}

	static final class Server {
		final Map<String, Account> accounts = new LinkedHashMap<>();
		final Map<String, Project> projects = new LinkedHashMap<>();
	}

	private static final Map<String, Server> servers = new LinkedHashMap<>();
	// accounts, mails and drafts share one id sequence, so a draft id is never a mail id
	private static int nextId = 1;
	private static int nextThread = 1;
	// each mail is later than the one before
	private static long lastTime;

	private TeamworkServer() {
	}

	/** An account on the server at the portal URL (the server is set up with its first account). */
	public static synchronized void addAccount(String serverUrl, String login, String password, String fullName) {
		server(serverUrl, true).accounts.put(login, new Account(newId(), login, password, fullName));
	}

	/** The project on the server and the logins of its members (an account left out has left it). */
	public static synchronized void setProject(String serverUrl, String projectId, String... memberLogins) {
		Server server = server(serverUrl, true);
		Project project = server.projects.computeIfAbsent(projectId, id -> new Project());
		project.members.clear();
		for (String login : memberLogins) {
			project.members.add(server.accounts.get(login));
		}
	}

	/** A member sends a mail that starts a new thread, as from another device. */
	public static synchronized void send(String serverUrl, String projectId, String fromLogin, String text, String... toLogins) {
		Server server = server(serverUrl, false);
		List<Account> recipients = new ArrayList<>();
		for (String login : toLogins) {
			recipients.add(server.accounts.get(login));
		}
		post(server.projects.get(projectId), null, server.accounts.get(fromLogin), recipients, text, null);
	}

	static synchronized void reset() {
		servers.clear();
		nextId = 1;
		nextThread = 1;
		lastTime = 0;
	}

	static synchronized int newId() {
		return nextId++;
	}

	/** The server at the URL, null if none answers there. */
	static synchronized Server server(String url, boolean create) {
		return create ? servers.computeIfAbsent(url, u -> new Server()) : servers.get(url);
	}

	/** Adds a mail to the thread (a new thread when null); returns it. */
	static synchronized Mail post(Project project, String threadId, Account sender, List<Account> recipients, String text, HistoryItem attachment) {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		Mail mail = new Mail(newId(), threadId != null ? threadId : "thread-" + nextThread++, sender, recipients, text, attachment,
				new Date(lastTime));
		project.mails.add(mail);
		return mail;
	}
}
