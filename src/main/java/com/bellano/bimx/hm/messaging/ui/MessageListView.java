/*
 * Displays one message thread as a scrollable list, with a back button, a reply button, an
 * optional Done button, a loading overlay, a no-connection overlay and pull-to-refresh. The
 * constructor builds the views through setup and init, then asks the shared TWMessageController to
 * reload the thread. The returned RefreshReturnType decides whether to start a full mail-cache
 * refresh or to pass the thread and its draft to setData. setData merges the new messages with the
 * ones on screen and sorts them. setAdapterData then flattens headers, draft, messages and a "show
 * all" row into the rows the MessageAdapter draws, while updateUI repeats the reload and closes
 * the progress indicators.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.messaging.MessageCellData;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessageSectionHeader;
import com.bellano.bimx.hm.messaging.MessageShowAll;
import com.bellano.bimx.hm.messaging.MessageThread;
import com.bellano.bimx.hm.teamworkclient.Contact;
import com.bellano.bimx.hm.teamworkclient.Message;
import com.bellano.bimx.hm.teamworkclient.TWMailCache.CacheState;
import com.bellano.bimx.hm.teamworkclient.TWMailCache.ProjectState;
import com.bellano.bimx.hm.teamworkclient.TWMessageController;
import com.bellano.bimx.hm.teamworkclient.TWMessageController.RefreshReturnType;
import com.bellano.bimx.utils.UIUtils;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class MessageListView extends RelativeLayout implements OnRefreshListener {


	private Context mContext;
	private LayoutInflater mInflater;
	private RelativeLayout mMessagesView;

	/**
	 * The thread's messages as shown, newest first with outgoing ones moved to the top; setData
	 * replaces this with the list it is given, and compareMessages needs it to be non-null.
	 */
	private ArrayList<Message> mMessages;
	private ArrayList<Contact> mContacts;
	private ArrayList<MessageCellData> mListData;
	/**
	 * Message the view was opened with; updateUI and refresh read its thread id.
	 */
	private Message mMess;
	private MessageAdapter mAdapter;

	private ListView mMessagesList;

	private TextView mMessagesListBack;
	private LinearLayout mMessagesListBackAction;
	private TextView mMessagesListBackIcon;
	private TextView mMessagesListReply;
	private TextView mMessagesListDone;

	/**
	 * While true, the next setAdapterData marks the first message read and then clears this flag,
	 * so that happens once each time it is set.
	 */
	private boolean mOpenFirstMessage;

	private ProgressBar mProgressBar;
	private LinearLayout mProgressView;

	/**
	 * Last non-null thread passed to setData; the reply, draft and show-all handlers read it, so
	 * they rely on setData having received a thread.
	 */
	private MessageThread mThread;
	private Message mDraft;
	/**
	 * When true, setAdapterData appends a MessageShowAll row; it is set from the ShowMore variants
	 * of RefreshReturnType.
	 */
	private boolean mShowAll;
	private LinearLayout mNoConnectionView;
	private TextView mNoConnectionText;

	private PullToRefreshLayout mPullToRefreshLayout;

	public MessageListView(Context context, Message mess) {
		super(context);

		mContext = context;
		mInflater = LayoutInflater.from(context);
		// setup must run first, because handleOnline uses the no-connection views that init looks
		// up, and refreshContent may end in the adapter that setup creates. mMessages gets its
		// empty list before refreshContent because compareMessages reads its size.
		setup();
		mOpenFirstMessage = true;
		mMess = mess;
		mMessages = new ArrayList<Message>();
		handleOnline();
		refreshContent(mess);

	}

	/**
	 * FullRefreshNeed starts a cache refresh with the progress overlay and returns without
	 * touching the list; the four other handled types load the thread and draft, and the adapter
	 * is rebuilt only when setData reports a change.
	 */
	private void refreshContent(Message message) {
		TWMessageController twController = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController();
		mShowAll = false;
		RefreshReturnType returnType = twController.reloadMessagesInThread(message.getThreadId());
		if(returnType.equals(RefreshReturnType.FullRefreshNeed)){
			reloadAction(true);
			return;
		} else if(returnType.equals(RefreshReturnType.RefreshShowMore)||
				returnType.equals(RefreshReturnType.NoRefreshShowMore)){
			mShowAll = true;
			
		}
		
		if(returnType.equals(RefreshReturnType.RefreshNoMoreItem)||
				returnType.equals(RefreshReturnType.RefreshShowMore)||
				returnType.equals(RefreshReturnType.NoRefreshNoMoreItem)||
				returnType.equals(RefreshReturnType.NoRefreshShowMore)){
			if(!setData(twController.getThreadMessages(message.getThreadId()),
					twController.getDraftMessage(message.getThreadId()),mShowAll)){
				refreshData();
			}
		}
	}
	
	/**
	 * Rebuilds the row list from the current fields and hands it to the adapter; it needs setup to
	 * have run, since mAdapter is created there.
	 */
	private void refreshData(){
		setAdapterData();
		mAdapter.setData(mListData, mShowAll);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * A selection sort that puts the newest first: for each index i it finds the latest date from
	 * i to the end (strict after, so the earlier position wins on equal dates) and swaps it into
	 * i. Example: dates 1, 3, 2 become 3, 1, 2 after i = 0 and 3, 2, 1 after i = 1.
	 */
	private void sortMessages() {
		if(mMessages == null){
			return;
		}
		int messagesCount = mMessages.size();
		if (messagesCount > 1) {

			for (int i = 0; i < messagesCount; i++) {

				Message tempMessage = mMessages.get(i);
				int nextIndex = i;

				for (int nextAll = i; nextAll < messagesCount; nextAll++) {
					Message nextMessage = mMessages.get(nextAll);
					if (nextMessage.getDate().after(tempMessage.getDate())) {
						tempMessage = mMessages.get(nextAll);
						nextIndex = nextAll;
					}
				}

				Message tmp = mMessages.get(i);
				mMessages.set(i, tempMessage);
				mMessages.set(nextIndex, tmp);
			}
		}
		
		// Pending (outgoing) messages are moved to the top of the list
		for(int i=0;i<messagesCount;i++){
			// Removing index i and inserting at 0 shifts the entries before i down by one, so
			// index i+1 still holds the next unchecked message; an outgoing message found later
			// lands above those found earlier.
			Message tempMessage = mMessages.get(i);
			
			if(tempMessage.isOut()){
				Log.d("twmial_dev", "This message is in pendig state: "+tempMessage.getMessageText());
				mMessages.remove(i);
				mMessages.add(0, tempMessage);
			}
		}

	}

	/**
	 * Only starts a refresh of the mail cache and leaves the list as it is. The progress overlay
	 * is shown for explicit reloads but not for pull-to-refresh, which has its own indicator.
	 */
	private void reloadAction(boolean showProgress) {
		DocumentNavigation nav = BaseApplication.getInstance().getDocumentNavigation();
		if(showProgress){
			startProgress();
		}

		nav.getTWMessageController().refreshTWMailCache();

	}

	/**
	 * Rows are rebuilt only for RefreshNoMoreItem and RefreshShowMore; the NoRefresh variants and
	 * FullRefreshNeed leave the rows, though mShowAll is still updated. It always ends the
	 * pull-to-refresh and progress indicators and re-evaluates the no-connection overlay.
	 */
	public void updateUI() {
		TWMessageController twController = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController();
		RefreshReturnType returnType = twController.reloadMessagesInThread(mMess.getThreadId());
		if(returnType.equals(RefreshReturnType.RefreshShowMore)||
				returnType.equals(RefreshReturnType.NoRefreshShowMore)){
			mShowAll = true;
			
		} else{
			mShowAll = false;
		}
		
		if(returnType.equals(RefreshReturnType.RefreshNoMoreItem)||
				returnType.equals(RefreshReturnType.RefreshShowMore)){
			if(!setData(twController.getThreadMessages(mMess.getThreadId()),
					twController.getDraftMessage(mMess.getThreadId()),mShowAll)){
				refreshData();
			}
			
		}
		mPullToRefreshLayout.setRefreshComplete();
		stopProgress();
		handleOnline();
	}
	
	/**
	 * Update local data.
	 * @param threadmessages
	 * @param mailToDraft
	 * @param showAll
	 * @return If the setted data equals with the one before or not.
	 */
	public boolean setData(MessageThread threadmessages, Message mailToDraft ,boolean showAll) {

		// A null draft clears any earlier draft row. A null thread leaves messages, contacts and
		// mThread unchanged and makes the method return false, so callers rebuild the rows anyway.
		mDraft = null;
		if(mailToDraft!= null){
			mDraft = mailToDraft;			
		}
		boolean isEqual = false;
		if (threadmessages != null) {	
			mThread = threadmessages;
			isEqual = compareMessages(threadmessages.getMessages());
			mContacts = threadmessages.getRecipients();
			// Sorting runs after compareMessages, so it reorders the list just received.
			sortMessages();
		}
		mShowAll = showAll;		
		return isEqual;
	}

	/**
	 * Carries the open state across a reload by mail id, then adopts the new list. It returns true
	 * only when the count is unchanged and every new message was open before. Example: old ids 5
	 * (open) and 6, new ids 5 and 6: message 5 is reopened, but 6 was not open, so the result is
	 * false.
	 */
	private boolean compareMessages(ArrayList<Message> messages){
		int count = mMessages.size();
		boolean isEqual = count==messages.size();
		
		ArrayList<Integer> openIds = new ArrayList<Integer>();
		for(int i = 0 ; i<count;i++){
			Message message = mMessages.get(i);
			if(message.isOpen()){
				openIds.add(message.getMailId());
			}
		}
		// mMessages now refers to the caller's list, so the setOpen calls below change those
		// Message objects.
		mMessages = messages;
		count = messages.size();
		int openCount = openIds.size();
		for(int i = 0 ; i<count;i++){
			Message message = mMessages.get(i);
			boolean isFound = false;
			for(int j = 0 ; j<openCount;j++){
				if(message.getMailId() == openIds.get(j)){
					message.setOpen(true);
					isFound = true;
				}
				
				
			}
			
			if(!isFound){
				isEqual = false;
			}
		}
		
		
		return isEqual;
	}
	
	
	public void init(){

		// With this view as the root, inflate attaches the layout to it and returns it, so
		// mMessagesView is this view itself.
		mMessagesView = (RelativeLayout) mInflater.inflate(R.layout.message_list_view, this);
		mProgressView = (LinearLayout) mMessagesView.findViewById(R.id.messagelist_progress);
		mProgressBar = (ProgressBar) mMessagesView.findViewById(R.id.messagelist_progressbar);
		mMessagesList = (ListView) mMessagesView.findViewById(R.id.messagelist_list);

		mMessagesView.findViewById(R.id.messagelist_title).setVisibility(View.GONE);
		mMessagesListBackAction = (LinearLayout) findViewById(R.id.messagelist_leftaction);
		mMessagesListBackIcon = (TextView) mMessagesView.findViewById(R.id.messagelist_lefticon);
		mMessagesListBackAction.setBackgroundResource(R.drawable.model_cell_background_selector);
		mMessagesListBack = (TextView) mMessagesView.findViewById(R.id.messagelist_leftbutton);
		mMessagesListDone = (TextView) findViewById(R.id.messagelist_rightbutton);
		mMessagesListReply = (TextView) mMessagesView.findViewById(R.id.messagelist_righticon);

		mNoConnectionView = (LinearLayout) findViewById(R.id.messagelist_noconnection_view);
		mNoConnectionText = (TextView) findViewById(R.id.messagelist_noconnection_text);
		// The cast requires the context to be a ViewerActivity. Only the message list responds to
		// the pull gesture, and this view receives onRefreshStarted.
		mPullToRefreshLayout = new PullToRefreshLayout(mContext);
		ActionBarPullToRefresh.from((ViewerActivity)mContext).insertLayoutInto((ViewGroup) mMessagesView.findViewById(R.id.pull_root_m))
		.theseChildrenArePullable(new int[] {R.id.messagelist_list}).listener(this).setup(mPullToRefreshLayout);
		
	}

	private void setup(){
		// Clearing the children first keeps a second setup call, from refreshShowAll, from
		// stacking another copy of the layout.
		removeAllViews();
		init();

		mMessagesListBackIcon.setText(R.string.ICON_BACK);
		mMessagesListBack.setText(getResources().getString(R.string.messagelist_leftbutton_message));

		mMessagesListBackAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseApplication.getInstance().getDocumentNavigation().getMessageController().getMessageControllerView().popTopWidget();
			}
		});

		// The Done button, which closes the popup, is shown only when not on a tablet.
		if(UIUtils.isTablet(getContext())) {
			mMessagesListDone.setVisibility(View.GONE);
		} else {
			mMessagesListDone.setVisibility(View.VISIBLE);
			mMessagesListDone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseApplication.getInstance().getDocumentNavigation().getMessageController().closePopup();
				}
			});
		}

		mMessagesListReply.setText(R.string.ICON_MESSAGING_REPLY);
		mMessagesListReply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageController controller = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
				controller.prepareReply(mThread);

			}
		});

		// During construction mMessages and mContacts are still null and mShowAll is false, so the
		// adapter starts with no rows.
		setAdapterData();
		mAdapter = new MessageAdapter(mContext, mListData, false,mShowAll);
		mAdapter.setMessageListListener(new MessageListImplement());
		mMessagesList.setAdapter(mAdapter);
		mMessagesList.setDivider(null);
	}

	/**
	 * Row order is fixed: the contacts header, then the thread title header, then the draft, then
	 * the messages, then "show all". openFirstItem skips the header rows.
	 */
	private void setAdapterData() {
		// Contact names are joined with ", "; for example, names A, B and C give the header "A, B,
		// C".
		mListData = new ArrayList<MessageCellData>();
		if (mContacts != null && mContacts.size() > 0) {
			String contactHeader = mContacts.get(0).getName();
			for (int i = 1; i < mContacts.size(); i++) {
				contactHeader = contactHeader + ", " + mContacts.get(i).getName();
				
			}
			MessageSectionHeader sectionHeader = new MessageSectionHeader(contactHeader);
			mListData.add(sectionHeader);
		}

		if (mMessages != null && mMessages.size() > 0) {

			Message firstMessage = mMessages.get(0);
			CharSequence title = firstMessage.threadUsersStringAbbreviated(false, mContext.getResources().getString(R.string.messageitem_content_sender_me));
			MessageSectionHeader sectionHeader = new MessageSectionHeader(title);
			// When the first message has an attachment, it is also shown expanded with its
			// accessory open.
			if (mOpenFirstMessage) {
				BaseApplication.getInstance().getDocumentNavigation().getTWMessageController().setMailRead(firstMessage.getMailId());
				mOpenFirstMessage = false;
				if(firstMessage.getAttachment()!=null){
					firstMessage.setOpen(true);
					firstMessage.setAccessoryOpen(true);
				}
				mMessages.set(0, firstMessage);
			}
			mListData.add(sectionHeader);
			// A draft row is added only when the thread has messages, but the show-all row below
			// does not depend on them.
			if(mDraft!= null){
				mListData.add(mDraft);
			}
			mListData.addAll(mMessages);
		}
		if(mShowAll){
			MessageShowAll showAll = new MessageShowAll();
			mListData.add(showAll);
		}
	}

	/**
	 * Opens and marks as read the first Message row, skipping the header rows before it.
	 */
	public void openFirstItem(){
		// first becomes the index of the first row that is a Message, which is the draft when one
		// exists. Example: contacts header, title header, draft, messages gives 2. If no row is a
		// Message, first equals the size and nothing is changed.
		int first = 0;
		while (mListData != null && first < mListData.size() && !(mListData.get(first) instanceof Message)) {
			first++;
		}
		if (mListData!= null&&mListData.size()> first) {
			((Message)mListData.get(first)).setOpen(true);
			((Message)mListData.get(first)).setReadStatus(true);
			BaseApplication.getInstance().getDocumentNavigation().getTWMessageController().setMailRead(((Message)mListData.get(first)).getMailId());
			
			mAdapter.setData(mListData, mShowAll);
			mAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Callbacks the adapter uses for row actions.
	 */
	public interface MessageListListener{
		void deleteMessage(Message message);
		void onClickDraft(Message message);
		void onShowAllClick();
	}

	public class MessageListImplement implements MessageListListener {

		@Override
		public void deleteMessage(Message message) {
			// Forwards each row action to the shared MessageController; the draft and show-all
			// actions use the thread from the last setData.
			MessageController controller = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
			controller.deleteMessageInMessageList(message);
		}

		@Override
		public void onClickDraft(Message message) {
			MessageController controller = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
			controller.showDraftInNewMessageView(message, true, mThread);
			
		}

		@Override
		public void onShowAllClick() {
			MessageController controller = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
			controller.showAllMessageInThread(mThread.getThreadId());
		}
		
	}

	public void startProgress(){
		mProgressView.setVisibility(View.VISIBLE);
		mProgressBar.setIndeterminate(true);
	}
	/**
	 * Also ends the pull-to-refresh indicator, so both loading states close together.
	 */
	public void stopProgress(){
		mProgressView.setVisibility(View.GONE);
		mProgressBar.setIndeterminate(false);
		mPullToRefreshLayout.setRefreshComplete();
	}

	public void refresh() {

		// Starts a cache refresh, then reloads the thread; on FullRefreshNeed it hands over to
		// reloadAction with the progress overlay, otherwise updateUI shows what is loaded.
		TWMessageController controller = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController();
		controller.refreshTWMailCache();
		TWMessageController twController = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController();
		if (twController != null) {
			RefreshReturnType returnType = twController.reloadMessagesInThread(mMess.getThreadId());
			if(returnType.equals(RefreshReturnType.FullRefreshNeed)){
				reloadAction(true);
				return;
			}
		}
		updateUI();
	}

	public boolean isOpenFirstMessage() {
		return mOpenFirstMessage;
	}

	public void setOpenFirstMessage(boolean openFirstMessage) {
		mOpenFirstMessage = openFirstMessage;
	}
	
	public void refreshShowAll(){
		// Sets the reloaded thread with showAll false, which drops the show-all row, and rebuilds
		// the whole view and adapter through setup before closing the pull-to-refresh and the
		// controller view's progress.
		MessageController controller = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
		TWMessageController twController = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController();
		twController.reloadMessagesInThread(mThread.getThreadId());
		setData(twController.getThreadMessages(mThread.getThreadId()),twController.getDraftMessage(mThread.getThreadId()),false);
		setup();
		mPullToRefreshLayout.setRefreshComplete();
		controller.getMessageControllerView().stopProgress();
	}

	@Override
	public void onRefreshStarted(View view) {

		// Pull-to-refresh shows its own indicator, so the progress overlay is not started here.
		reloadAction(false);

	}
	
	/**
	 * Shows the no-connection overlay with a matching message unless the mail cache state is OK,
	 * or is ProjectError with a project state of OK. Both states are stored as tags on the
	 * overlay, so its click handler passes the states from the latest call.
	 */
	private void handleOnline() {
		final MessageController mc = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
		CacheState mailCacheState = mc.getMailCacheState();
		mNoConnectionView.setTag(R.id.no_connection_overlay_mailcache, mailCacheState);
		switch (mailCacheState) {
		case OK:
			mNoConnectionView.setTag(R.id.no_connection_overlay_projectcache, null);
			mNoConnectionView.setVisibility(View.GONE);
			break;
		case ProjectError:
		{
			ProjectState state = mc.getProjectState();
			mNoConnectionView.setTag(R.id.no_connection_overlay_projectcache, state);
			if (state == ProjectState.OK) {
				mNoConnectionView.setVisibility(View.GONE);
			} else {
				mNoConnectionView.setVisibility(View.VISIBLE);
				mNoConnectionText.setText(mc.errorMessageForProjectState(state));
			}
			break;
		}
		// Any cache state other than OK and ProjectError shows the overlay and clears the project
		// tag.
		default:
			mNoConnectionView.setTag(R.id.no_connection_overlay_projectcache, null);
			mNoConnectionView.setVisibility(View.VISIBLE);
			mNoConnectionText.setText(mc.errorMessageForMailCacheState(mailCacheState));
			break;
		}
		mNoConnectionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				MessageController controller = BaseApplication.getInstance()
						.getDocumentNavigation().getMessageController();
				controller.handleErrorForMailCacheState((CacheState) v.getTag(R.id.no_connection_overlay_mailcache),
						(ProjectState) v.getTag(R.id.no_connection_overlay_projectcache));
			}
		});
	}

}
