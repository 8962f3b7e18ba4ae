/*
 * Shows the conversation list: drafts and conversation threads, each sorted and under its own
 * section header, plus an optional show-all row, inside a pull-to-refresh list. A refresh starts
 * from the constructor, a pull gesture or refresh(); it marks a background task as running and
 * asks the TW message controller to refresh its mail cache. updateUI then takes threads and drafts
 * from the MessageController, rebuilds the rows and clears the running flag. Row taps and deletes
 * reach the application's MessageController through ConversationsImplement. handleOnline shows an
 * error banner when the mail or project cache is not OK, and tapping the banner hands the stored
 * states back to the controller.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.content.Context;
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
import com.bellano.bimx.hm.teamworkclient.Message;
import com.bellano.bimx.hm.teamworkclient.TWMailCache;
import com.bellano.bimx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ConversationListView extends RelativeLayout implements OnRefreshListener {

	private Context mContext;
	private ArrayList<Message> mConversations;
	private ArrayList<Message> mDrafts;
	private LayoutInflater mInflater;
	private RelativeLayout mConversationView;
	private TextView mConversationListTitle;
	private LinearLayout mConversationListLeftView;
	private TextView mConversationListNew;
	private TextView mConversationListDone;
	private ListView mConversationList;
	private LinearLayout mProgressView;
	private ProgressBar mProgressBar;
	private ArrayList<MessageCellData> mListData;
	private MessageAdapter mAdapter;
	/**
	 * True from reloadAction until updateUI. refreshContent checks it so that a second request
	 * made during a refresh does not start another cache refresh.
	 */
	private boolean mBackgroundTaskInProgress = false;
	private PullToRefreshLayout mPullToRefreshLayout;
	private LinearLayout mNoConnectionView;
	private TextView mNoConnectionText;
	/**
	 * Controls whether a trailing show-all row is appended. It starts false, so the adapter built
	 * in setup has no such row until setData supplies a value.
	 */
	private boolean mShowAll;

	public ConversationListView(Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// The lists are still null at this point. reloadAdapterData treats null as empty, so the
		// list has no rows until the first refresh arrives.
		setup();
		refreshContent();
	}

	/**
	 * Both lists are sorted in place, so they must be non-null, and the caller's own lists end up
	 * reordered.
	 */
	public void setData(ArrayList<Message> data, ArrayList<Message> drafts, boolean showAll) {
		mConversations = data;
		sortMessages(mConversations);
		mDrafts = drafts;
		sortMessages(mDrafts);
		mShowAll = showAll;
		handleOnline();
		refreshAdapter();
	}

	/*
	 * Sort messages: outgoing ones first, then incoming ones, each group newest first.
	 */
	private void sortMessages(ArrayList<Message> messages) {
		Collections.sort(messages, new Comparator<Message>() {

			@Override
			public int compare(Message lhs, Message rhs) {
				// Order outgoing messages before incoming ones.
				if (rhs.isOut() && !lhs.isOut()) {
					return 1;
				}
				else if (!rhs.isOut() && lhs.isOut()) {
					return -1;
				}
				else {
					// Two messages in the same direction are compared with the arguments swapped,
					// which sorts by date descending. If lhs is older than rhs, rhs.compareTo(lhs)
					// is positive, lhs moves after rhs, and the newest message comes first.
					return rhs.getDate().compareTo(lhs.getDate());
				}
			}
		});
	}

	void init() {
		// Inflating with this view as root attaches the layout and returns this view itself, which
		// is why the result can be cast to RelativeLayout.
		mConversationView = (RelativeLayout) mInflater.inflate(R.layout.message_list_view, this);
		mProgressView = (LinearLayout) mConversationView.findViewById(R.id.messagelist_progress);
		mProgressBar = (ProgressBar) mConversationView.findViewById(R.id.messagelist_progressbar);
		mConversationList = (ListView) mConversationView.findViewById(R.id.messagelist_list);

		mConversationListTitle = (TextView) mConversationView.findViewById(R.id.messagelist_title);
		mConversationListTitle.setText(getResources().getString(R.string.messagelist_title_conv));

		findViewById(R.id.messagelist_leftbutton).setVisibility(View.GONE);
		mConversationListLeftView = (LinearLayout) mConversationView.findViewById(R.id.messagelist_leftaction);

		mConversationListNew = (TextView) mConversationView.findViewById(R.id.messagelist_lefticon);
		mConversationListNew.setBackgroundResource(R.drawable.model_cell_background_selector);

		mConversationListDone = (TextView) mConversationView.findViewById(R.id.messagelist_rightbutton);
		mConversationListDone.setText(getResources().getString(R.string.messagelist_rightbutton_conv));

		mNoConnectionView = (LinearLayout) findViewById(R.id.messagelist_noconnection_view);
		mNoConnectionText = (TextView) findViewById(R.id.messagelist_noconnection_text);
	}

	private void setup() {
		// Clearing the children first stops a repeated setup from stacking a second copy of the
		// layout.
		removeAllViews();
		init();

		mConversationListNew.setText(R.string.ICON_MESSAGING_COMPOSE);
		mConversationListNew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseApplication.getInstance().getDocumentNavigation().getMessageController().newMessage();
			}
		});


		// On tablets the done button is hidden. On phones it pops the top widget off the message
		// controller's view.
		if (UIUtils.isTablet(getContext())) {
			mConversationListDone.setVisibility(View.GONE);
		}
		else {
			mConversationListDone.setVisibility(View.VISIBLE);
			mConversationListDone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BaseApplication.getInstance().getDocumentNavigation().getMessageController()
							.getMessageControllerView().popTopWidget();
				}
			});
		}

		findViewById(R.id.messagelist_righticon).setVisibility(View.GONE);
		mPullToRefreshLayout = new PullToRefreshLayout(mContext);
		// The context must be a ViewerActivity for this cast to succeed. Only the list is
		// pullable, and a pull calls onRefreshStarted on this view.
		ActionBarPullToRefresh.from(((ViewerActivity) mContext)).insertLayoutInto((ViewGroup) findViewById(R.id.pull_root_m))
				.theseChildrenArePullable(R.id.messagelist_list).listener(this).setup(mPullToRefreshLayout);

		reloadAdapterData();
		mAdapter = new MessageAdapter(mContext, mListData, true, mShowAll);
		mAdapter.setConversationListener(new ConversationsImplement());
		mConversationList.setAdapter(mAdapter);
		mConversationList.setDivider(null);
	}

	private void reloadAdapterData() {
		// A new list is built on each call, so the adapter must be handed the new reference. For
		// example, 2 drafts, 3 threads and show-all give 8 rows: draft header, 2 drafts,
		// conversation header, 3 threads and the show-all row. Null messages are skipped, and a
		// section with no messages gets no header.
		mListData = new ArrayList<MessageCellData>();

		if (mDrafts != null && mDrafts.size() > 0) {
			MessageSectionHeader headerD = new MessageSectionHeader(getResources()
					.getString(R.string.messagelist_conv_draft).toUpperCase());
			mListData.add(headerD);

			for (int i = 0; i < mDrafts.size(); i++) {
				Message m = mDrafts.get(i);
				if (m != null) {
					mListData.add(m);
				}
			}
		}

		if (mConversations != null && mConversations.size() > 0) {
			MessageSectionHeader headerC = new MessageSectionHeader(getResources()
					.getString(R.string.messagelist_conv_conversation).toUpperCase());
			mListData.add(headerC);

			for (int i = 0; i < mConversations.size(); i++) {
				Message m = mConversations.get(i);
				if (m != null) {
					mListData.add(m);
				}
			}
		}

		if (mShowAll) {
			MessageShowAll showAll = new MessageShowAll();
			mListData.add(showAll);
		}
	}

	// On pull to refresh reload thread messages
	@Override
	public void onRefreshStarted(View view) {
		// The pull gesture shows its own indicator, so the centre progress view is not started.
		reloadAction(false);
	}

	private void reloadAction(boolean startProgress) {
		DocumentNavigation docNav = BaseApplication.getInstance().getDocumentNavigation();
		mBackgroundTaskInProgress = true;
		if (startProgress) {
			startProgress();
		}
		// This only starts the cache refresh. The rows are rebuilt later, when updateUI is called.
		docNav.getTWMessageController().refreshTWMailCache();
	}

	public void updateUI() {
		// The value returned by reloadMessageThreads decides whether the show-all row appears.
		boolean showAll = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController()
				.reloadMessageThreads();

		MessageController messageController = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
		setData(messageController.getThreadMessages(), messageController.getDraftMessages(), showAll);

		mBackgroundTaskInProgress = false;
		// stopProgress is called next as well, so this ends both the pull indicator and the
		// progress view, whichever one started the refresh.
		mPullToRefreshLayout.setRefreshComplete();
		stopProgress();
		handleOnline();
	}

	public void refreshContent() {
		// During a running refresh this only hides the progress view instead of starting a second
		// refresh.
		if (mBackgroundTaskInProgress) {
			stopProgress();
		}
		else {
			reloadAction(true);
		}
	}

	public void startProgress() {
		mProgressView.setVisibility(View.VISIBLE);
		mProgressBar.setIndeterminate(true);
	}

	public void stopProgress() {
		mProgressView.setVisibility(View.GONE);
		mProgressBar.setIndeterminate(false);
		// This also ends any pull-to-refresh indicator, so one call closes both kinds of refresh
		// feedback.
		mPullToRefreshLayout.setRefreshComplete();
	}

	public interface ConversationsListViewListener {
		void onItemClick(Message msg);

		void onDraftClick(Message msg);

		void deleteThread(Message msg);

		void onShowAllClick();

		void deleteDraft(int position);
	}

	public void setFavoriteListViewListener(ConversationsListViewListener listener) {
		mConversationsListener = listener;
	}

	public ConversationsListViewListener getFavoriteListViewListener() {
		return mConversationsListener;
	}

	/**
	 * This field is used only by the getter and setter. In setup the adapter is wired to a new
	 * ConversationsImplement, not to this field.
	 */
	private ConversationsListViewListener mConversationsListener;

	/**
	 * Forwards each adapter action to the application's MessageController. deleteDraft passes on
	 * the position it receives unchanged.
	 */
	public class ConversationsImplement implements ConversationsListViewListener {

		@Override
		public void onItemClick(Message msg) {
			BaseApplication.getInstance().getDocumentNavigation().getMessageController().showMessageThread(msg);
		}

		@Override
		public void onDraftClick(Message msg) {
			BaseApplication.getInstance().getDocumentNavigation().getMessageController().showDraftMessage(msg);
		}

		@Override
		public void deleteThread(Message msg) {
			BaseApplication.getInstance().getDocumentNavigation().getMessageController()
					.deleteMessageInConversationList(msg);
		}

		@Override
		public void onShowAllClick() {
			BaseApplication.getInstance().getDocumentNavigation().getMessageController().showAllThreadMessage();
		}

		@Override
		public void deleteDraft(int position) {
			BaseApplication.getInstance().getDocumentNavigation().getMessageController().deleteDraft(position);
		}
	}

	/**
	 * Unlike setData, this neither sorts the lists nor rechecks the connection state, and it keeps
	 * the current show-all flag.
	 */
	public void refreshConversationView(ArrayList<Message> messageThreads, ArrayList<Message> messageDrafts) {
		mConversations = messageThreads;
		mDrafts = messageDrafts;
		refreshAdapter();
	}

	public void refresh() {
		// An empty thread list starts a full cache refresh with the progress view. Otherwise the
		// threads are reloaded through the controller and shown at once. mConversations must
		// already be set when this runs.
		if (mConversations.size() == 0) {
			reloadAction(true);
		}
		else {
			BaseApplication application = BaseApplication.getInstance();
			mConversations = application.getDocumentNavigation().getMessageController().reloadAndGetThreadMessages();
			mDrafts = application.getDocumentNavigation().getMessageController().getDraftMessages();
			setData(mConversations, mDrafts, mShowAll);
		}
	}

	public void refreshShowAll() {
		BaseApplication application = BaseApplication.getInstance();
		mConversations = application.getDocumentNavigation().getMessageController().reloadAndGetThreadMessages();
		mDrafts = application.getDocumentNavigation().getMessageController().getDraftMessages();
		// Passing false removes the show-all row and also stores false in mShowAll, which later
		// refreshes keep.
		setData(mConversations, mDrafts, false);
	}

	private void refreshAdapter() {
		reloadAdapterData();
		// The adapter holds its own reference, so the rebuilt list must be handed over before
		// notifyDataSetChanged.
		mAdapter.setData(mListData, mShowAll);
		mAdapter.notifyDataSetChanged();
	}

	/*
	 * Handle if mailcache or projectcache state not OK, than show the error
	 * message to the user.
	 */
	private void handleOnline() {
		MessageController controller = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
		TWMailCache.CacheState cacheState = controller.getMailCacheState();
		// The states are kept as tags on the banner so that its click handler reports the ones
		// from the latest check. The project tag is set only in the ProjectError case and cleared
		// in the others.
		mNoConnectionView.setTag(R.id.no_connection_overlay_mailcache, cacheState);
		switch (cacheState) {
		case OK:
			mNoConnectionView.setTag(R.id.no_connection_overlay_projectcache, null);
			mNoConnectionView.setVisibility(View.GONE);
			break;
		case ProjectError:
			TWMailCache.ProjectState projectState = controller.getProjectState();
			mNoConnectionView.setTag(R.id.no_connection_overlay_projectcache, projectState);
			// A ProjectError whose project state is OK still hides the banner.
			if (!(projectState == TWMailCache.ProjectState.OK)) {
				mNoConnectionView.setVisibility(View.VISIBLE);
				mNoConnectionText.setText(controller.errorMessageForProjectState(projectState));
			}
			else {
				mNoConnectionView.setVisibility(View.GONE);
			}
			break;
		default:
			mNoConnectionView.setTag(R.id.no_connection_overlay_projectcache, null);
			mNoConnectionView.setVisibility(View.VISIBLE);
			mNoConnectionText.setText(controller.errorMessageForMailCacheState(cacheState));
			break;
		}
		// The listener is set again on every call. It reads the tags when the banner is clicked,
		// not the values present here.
		mNoConnectionView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseApplication.getInstance().getDocumentNavigation().getMessageController()
						.handleErrorForMailCacheState((TWMailCache.CacheState) v.getTag(R.id.no_connection_overlay_mailcache),
								(TWMailCache.ProjectState) v.getTag(R.id.no_connection_overlay_projectcache));
			}
		});
	}
}
