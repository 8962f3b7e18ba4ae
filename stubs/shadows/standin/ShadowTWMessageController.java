/*
 * Stand-in for the native teamwork messaging behind hm/teamworkclient/TWMessageController in
 * nativebimx (the product's engine, not rebuilt), on the teamwork client TeamworkClient: the
 * controller's project is read through the session the client has for it. The contacts are the
 * project's members on its server; the threads and their mail are the cached mail visible to the
 * logged-in account (a thread shows as its latest mail, read when all its mail is), the drafts are
 * the device's. Sending and replying go to the server at once, except to recipients who are no
 * longer members: then nothing is sent and their user ids come back as refused. A draft is saved
 * over the draft with the message's id, else over the draft of its thread, and the message takes
 * the draft's id. A thread reloads as changed when its mail differs from the controller's
 * (compareThreads) or it has a draft or pending mail, which may have changed since.
 * State kept: none of its own.
 */
package standin;

import com.bellano.bimx.hm.teamworkclient.Contact;
import com.bellano.bimx.hm.teamworkclient.Message;
import com.bellano.bimx.hm.teamworkclient.MessageUpdatePair;
import com.bellano.bimx.hm.teamworkclient.TWMessageController;
import com.bellano.bimx.hm.teamworkclient.TWMessageController.RefreshReturnType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(className = "com.bellano.bimx.hm.teamworkclient.TWMessageController", isInAndroidSdk = false)
public class ShadowTWMessageController {

	private static final int[] COLORS = { 0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00897B };
	private static final int NORMAL_IMPORTANCE = 2;

	@RealObject
	private TWMessageController real;

	private TeamworkClient.Session session() {
		return TeamworkClient.session(real.getCurrentProjectID());
	}

	@Implementation
	protected boolean refreshContactsFromTWMailCache() {
		TeamworkClient.Session session = session();
		TeamworkServer.Project project = session != null ? TeamworkClient.project(session) : null;
		if (project == null) {
			return false;
		}
		ArrayList<Contact> users = new ArrayList<>();
		Contact me = contact(session.me, session);
		for (TeamworkServer.Account account : project.members) {
			users.add(account == session.me ? me : contact(account, session));
		}
		real.setUsers(users);
		real.setCurrentUser(me);
		return true;
	}

	private static Contact contact(TeamworkServer.Account account, TeamworkClient.Session session) {
		return new Contact(account.fullName, COLORS[account.id % COLORS.length], account == session.me, account.id, account.serverId());
	}

	@Implementation
	protected int getUnreadMailCountNative() {
		TeamworkClient.Session session = session();
		return session != null ? TeamworkClient.unread(session) : 0;
	}

	@Implementation
	protected void refreshTWMailCacheNative() {
		ShadowTWMailCache.refresh();
	}

	/** Adds one entry per thread, newest first; true when the limited list leaves threads out. */
	@Implementation
	protected boolean reloadMessageThreadsNative() {
		TeamworkClient.Session session = session();
		if (session == null) {
			return false;
		}
		Map<String, List<TeamworkServer.Mail>> byThread = new LinkedHashMap<>();
		for (TeamworkServer.Mail mail : TeamworkClient.mails(session)) {
			byThread.computeIfAbsent(mail.threadId, id -> new ArrayList<>()).add(mail);
		}
		List<List<TeamworkServer.Mail>> threads = new ArrayList<>(byThread.values());
		threads.sort(Comparator.comparing((List<TeamworkServer.Mail> thread) -> last(thread).date).reversed());
		boolean more = TeamworkClient.threadsLimited() && threads.size() > TeamworkClient.LIMIT;
		for (List<TeamworkServer.Mail> thread : more ? threads.subList(0, TeamworkClient.LIMIT) : threads) {
			Message entry = message(last(thread), session);
			entry.setThreadMessageNumber(thread.size());
			for (TeamworkServer.Mail mail : thread) {
				if (!mail.readBy.contains(session.me)) {
					entry.setReadStatus(false);
				}
			}
			real.addToMessageThread(entry);
		}
		return more;
	}

	private static TeamworkServer.Mail last(List<TeamworkServer.Mail> thread) {
		return thread.get(thread.size() - 1);
	}

	@Implementation
	protected int reloadMessagesInThreadNative(String threadId) {
		TeamworkClient.Session session = session();
		if (session == null) {
			return RefreshReturnType.FullRefreshNeed.ordinal();
		}
		// a draft or pending mail of the thread may have changed since the last load
		boolean local = false;
		for (TeamworkClient.Draft draft : TeamworkClient.drafts(session.projectId)) {
			if (threadId.equals(draft.threadId)) {
				real.storeDraft(threadId, draft(draft, session));
				local = true;
			}
		}
		List<TeamworkServer.Mail> thread = new ArrayList<>();
		for (TeamworkServer.Mail mail : TeamworkClient.mails(session)) {
			if (mail.threadId.equals(threadId)) {
				thread.add(mail);
				local |= session.pending.contains(mail.id);
			}
		}
		if (thread.isEmpty()) {
			return RefreshReturnType.FullRefreshNeed.ordinal();
		}
		boolean more = TeamworkClient.mailsLimited(threadId) && thread.size() > TeamworkClient.LIMIT;
		ArrayList<Message> messages = new ArrayList<>();
		for (TeamworkServer.Mail mail : more ? thread.subList(thread.size() - TeamworkClient.LIMIT, thread.size()) : thread) {
			messages.add(message(mail, session));
		}
		if (!local && real.compareThreads(threadId, messages)) {
			return (more ? RefreshReturnType.NoRefreshShowMore : RefreshReturnType.NoRefreshNoMoreItem).ordinal();
		}
		real.updateThread(threadId, messages);
		return (more ? RefreshReturnType.RefreshShowMore : RefreshReturnType.RefreshNoMoreItem).ordinal();
	}

	@Implementation
	protected void reloadDraftsNative() {
		TeamworkClient.Session session = session();
		if (session != null) {
			for (TeamworkClient.Draft draft : TeamworkClient.drafts(session.projectId)) {
				real.getDraftList().add(draft(draft, session));
			}
		}
	}

	private Message message(TeamworkServer.Mail mail, TeamworkClient.Session session) {
		Message message = new Message();
		message.setMailId(mail.id);
		message.setThreadId(mail.threadId);
		message.setMessageText(mail.text);
		message.setDate(mail.date);
		message.setImportance(NORMAL_IMPORTANCE);
		message.setReadStatus(mail.readBy.contains(session.me));
		message.setOut(session.pending.contains(mail.id));
		message.setSenderID(mail.sender.serverId());
		message.setSenderName(mail.sender.fullName);
		message.setupSender();
		Set<TeamworkServer.Account> users = new LinkedHashSet<>();
		users.add(mail.sender);
		users.addAll(mail.recipients);
		users.remove(session.me);
		addUsers(message, users, mail.recipients);
		message.setAttachment(mail.attachment);
		message.setDisplayAttachmentIndicator(mail.attachment != null);
		return message;
	}

	private Message draft(TeamworkClient.Draft draft, TeamworkClient.Session session) {
		Message message = new Message();
		message.setDraft(true);
		message.setMailId(draft.id);
		message.setThreadId(draft.threadId);
		message.setMessageText(draft.text);
		message.setDate(draft.date);
		message.setImportance(NORMAL_IMPORTANCE);
		message.setReadStatus(true);
		message.setSenderID(session.me.serverId());
		message.setSenderName(session.me.fullName);
		message.setupSender();
		addUsers(message, draft.receivers, draft.receivers);
		message.setAttachment(draft.attachment);
		message.setDisplayAttachmentIndicator(draft.attachment != null);
		return message;
	}

	/** The thread's users but the logged-in one, and the receivers (by name if no longer contacts). */
	private void addUsers(Message message, Iterable<TeamworkServer.Account> users, List<TeamworkServer.Account> receivers) {
		for (TeamworkServer.Account user : users) {
			message.addThreadUser(user.fullName, user.serverId());
		}
		for (TeamworkServer.Account receiver : receivers) {
			if (real.hasContactWithUserServerID(receiver.serverId())) {
				message.addReceiver(receiver.serverId());
			} else {
				message.addMissingReceiversName(receiver.fullName);
			}
		}
	}

	@Implementation
	protected MessageUpdatePair sendMessageNative(Message anMessage) {
		return post(anMessage, null);
	}

	@Implementation
	protected MessageUpdatePair replyMessageNative(Message anMessage, int baseMailId) {
		String threadId = anMessage.getThreadId();
		TeamworkClient.Session session = session();
		TeamworkServer.Mail base = session != null ? TeamworkClient.mail(session, baseMailId) : null;
		return post(anMessage, threadId == null && base != null ? base.threadId : threadId);
	}

	/** Sends to the thread (a new one when null) unless a receiver is refused. */
	private MessageUpdatePair post(Message message, String threadId) {
		MessageUpdatePair pair = new MessageUpdatePair();
		TeamworkClient.Session session = session();
		TeamworkServer.Project project = session != null ? TeamworkClient.project(session) : null;
		List<TeamworkServer.Account> receivers = new ArrayList<>();
		for (Contact contact : message.getReceivers()) {
			TeamworkServer.Account account = project != null ? member(project, contact.getUserID()) : null;
			if (account == null || !project.members.contains(session.me)) {
				pair.addSecond(contact.getUserID());
			} else {
				receivers.add(account);
			}
		}
		if (pair.getSecond() == null && project != null) {
			TeamworkServer.Mail mail = TeamworkServer.post(project, threadId, session.me, receivers, message.getMessageText(), message.getAttachment());
			session.pending.add(mail.id);
			pair.setFirst(mail.id);
		}
		return pair;
	}

	private static TeamworkServer.Account member(TeamworkServer.Project project, int userId) {
		for (TeamworkServer.Account account : project.members) {
			if (account.id == userId) {
				return account;
			}
		}
		return null;
	}

	@Implementation
	protected MessageUpdatePair updateDraftNative(Message anMessage, int updatedMailID) {
		MessageUpdatePair pair = new MessageUpdatePair();
		TeamworkClient.Session session = session();
		TeamworkServer.Server server = session != null ? TeamworkClient.server(session) : null;
		if (server == null) {
			return pair;
		}
		TeamworkClient.Draft draft = TeamworkClient.draft(session.projectId, anMessage.getMailId(), anMessage.getThreadId());
		draft.threadId = anMessage.getThreadId();
		draft.text = anMessage.getMessageText();
		draft.receivers = new ArrayList<>();
		for (Contact contact : anMessage.getReceivers()) {
			for (TeamworkServer.Account account : server.accounts.values()) {
				if (account.id == contact.getUserID()) {
					draft.receivers.add(account);
				}
			}
		}
		draft.attachment = anMessage.getAttachment();
		draft.date = new Date();
		anMessage.setMailId(draft.id);
		pair.setFirst(draft.id);
		return pair;
	}

	@Implementation
	protected void deleteDraftMailWithId(int mailId) {
		TeamworkClient.deleteDraft(mailId);
	}

	@Implementation
	protected void setMailReadNative(int mailId) {
		TeamworkClient.Session session = session();
		TeamworkServer.Mail mail = session != null ? TeamworkClient.mail(session, mailId) : null;
		if (mail != null) {
			mail.readBy.add(session.me);
		}
	}

	@Implementation
	protected void deleteMailWithIdNative(int mailId) {
		TeamworkClient.Session session = session();
		TeamworkServer.Mail mail = session != null ? TeamworkClient.mail(session, mailId) : null;
		if (mail != null) {
			mail.deletedBy.add(session.me);
		}
	}

	@Implementation
	protected void deleteThreadWithIdNative(String threadId) {
		TeamworkClient.Session session = session();
		if (session != null) {
			for (TeamworkServer.Mail mail : TeamworkClient.mails(session)) {
				if (mail.threadId.equals(threadId)) {
					mail.deletedBy.add(session.me);
				}
			}
		}
	}

	@Implementation
	protected void setLimitedThreadViewNative(boolean load) {
		TeamworkClient.setThreadsLimited(load);
	}

	@Implementation
	protected void setLimitedMailViewNative(String threadId, boolean load) {
		TeamworkClient.setMailsLimited(threadId, load);
	}

	@Implementation
	protected void setAllMailViewsToLimitedNative() {
		TeamworkClient.setAllMailsLimited();
	}

	@Implementation
	protected boolean fetchAllMailsInThreadNative(String threadId) {
		return session() != null;
	}
}
