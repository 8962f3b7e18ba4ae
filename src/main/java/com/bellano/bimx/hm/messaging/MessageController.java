/*
 * Drives the messaging popup of the open project through a stack view, BIMxNavControllerView, onto
 * which it pushes the join (login), conversation list, thread, new-message, contact-selector and
 * mark views. Message data comes from the TWMessageController that DocumentNavigation holds; most
 * methods fetch that controller again, call it, and then push a widget or refresh the active one.
 * openController either shows the existing stack again or, when the stack is empty, reads the
 * project's login state and builds either the conversation list or the join view. It also captures
 * 2D or 3D viewer images as attachments, doing the 3D part on the viewer's queue and the final
 * step on the UI thread. It maps mail-cache and project states to strings or alert dialogs, and
 * keeps a list of selected element GUIDs mirrored into the navigation selection.
 */
package com.bellano.bimx.hm.messaging;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.bellano.bimx.BIMxNavControllerView;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.Viewer3D;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.dialogs.CacheErrorAlert;
import com.bellano.bimx.dialogs.ProjectErrorAlert;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.hm.documentnavigation.DocumentNavigation;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.messaging.tasks.LoginToServerAsyncTask;
import com.bellano.bimx.hm.messaging.ui.ContactSelectorView;
import com.bellano.bimx.hm.messaging.ui.ConversationListView;
import com.bellano.bimx.hm.messaging.ui.ForgotPasswordView;
import com.bellano.bimx.hm.messaging.ui.JoinView;
import com.bellano.bimx.hm.messaging.ui.MarkView;
import com.bellano.bimx.hm.messaging.ui.MessageListView;
import com.bellano.bimx.hm.messaging.ui.NewMessageView;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.teamworkclient.Contact;
import com.bellano.bimx.hm.teamworkclient.LoginController;
import com.bellano.bimx.hm.teamworkclient.LoginProcess;
import com.bellano.bimx.hm.teamworkclient.LoginState;
import com.bellano.bimx.hm.teamworkclient.Message;
import com.bellano.bimx.hm.teamworkclient.MessageUpdatePair;
import com.bellano.bimx.hm.teamworkclient.TWMailCache;
import com.bellano.bimx.hm.teamworkclient.TWMessageController;
import com.bellano.bimx.hm.teamworkclient.ThreadUser;
import com.bellano.bimx.utils.UIUtils;
import com.bellano.bxengine.utility.BXHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class MessageController implements JoinView.JoinViewListerner, ForgotPasswordView.ForgotPassowrdListener {

    /**
     * Longest side in pixels of a 2D screenshot attachment in addAttachment; for example,
     * 1600x1200 is scaled to 800x600.
     */
    private static final int MAX_CAPTURE_SIZE = 800;

    /**
     * Listener informed of requests raised by user interaction.
     */
    public interface MessageControllerListener {

        public void onHelpClicked();

    }

    /**
     * Set through setListener; onHelpClick calls it with no null check, so it must be set before
     * the join view can raise a help click.
     */
    private MessageControllerListener   mListener;

    /**
     * The stack every show method pushes onto; resetController empties it, so displayLogin and
     * reloadMessageList leave their view as the only widget.
     */
    private BIMxNavControllerView mMessageControllerView;

    private JoinView mJoinView;
    private ConversationListView mConversationListView;
    /**
     * Created by showMessageThread; showAllMessageInThread uses it with no null check, so a thread
     * must have been shown first.
     */
    private MessageListView mMessageList;
    /**
     * Captured as the current user in reloadMessageList and set as the sender by both
     * showDraftInNewMessageView overloads; it is null until a reload has run.
     */
    private Contact senderContact;
    /**
     * The editor most recently created; addAttachment and NewMessageImplement write into it, so a
     * new-message view must exist before either runs.
     */
    private NewMessageView mNewMessage;
    private ContactSelectorView mContactListView;
    private MarkView    mMarkView;

    private LoginToServerAsyncTask mLoginAsyncTask;

    private boolean loggedIn;

    /**
     * GUIDs of elements picked for a message; addSelectedElement appends without checking, so the
     * same GUID can appear more than once.
     */
    private ArrayList<String> selectedElements = new ArrayList<String>();

    /**
     * The context is cast to ViewerActivity for the presenter, so it must be a ViewerActivity or
     * construction throws ClassCastException.
     */
    public MessageController(Context context) {
        mMessageControllerView = new BIMxNavControllerView(context);
        mMessageControllerView.setPresenter((ViewerActivity)context);
        loggedIn = false;
    }

    public void openController() {
        ModelManager modelManager = ModelManager.Get();
        // A non-empty stack means the popup was built earlier, so the current view is refreshed
        // and shown again instead of being rebuilt.
        if(mMessageControllerView.isEmpty()==false){
            mMessageControllerView.refreshActiveView();
            mMessageControllerView.setVisibility(View.VISIBLE);
        }else{
            int hModelID = modelManager.getModelBase().GetID();
            LoginProcess loginProcess = LoginController.getInstance().createLoginProcess(hModelID);
            // With no login process for this model, the messages popup is removed from the viewer
            // and nothing is pushed.
            if(loginProcess==null){
                ViewerActivity activity = BaseApplication.getInstance().getDocumentNavigation().getViewerActivity();
                if(activity!=null){
                    activity.removeMessagesPopup();
                }
               return;
            }
            // The login process reports its state as an int, which is used as an index into
            // LoginState.values(), so the enum order must match those codes.
            LoginState state = LoginState.values()[loginProcess.getLoginState()];
            // Any state not listed here falls through the switch and pushes nothing, leaving the
            // stack empty.
            switch(state){
                case lsJoined:
                    DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
                    // The project's message controller is set up first, because reloadMessageList
                    // does nothing when getTWMessageController returns null.
                    documentNavigation.initializeTWMessageForCurrentProject();
                    reloadMessageList();
                    break;
                case lsLicenseError:
                case lsLeft:
                case lsNetworkError:
                case lsAuthError:
                case lsProjectNotFound:
                    displayLogin(false);
                    break;
                }
            }
    }

    @Override
    public void onSendPwd(String username) {

    }

    void onRefreshTWMailCache(){

    }

    /**
     * Rebuilds the stack with a fresh join view as its only widget; authFailed is passed on to the
     * view, and handleErrorForMailCacheState passes true after an authentication failure or a
     * forced leave.
     */
    public void displayLogin(boolean authFailed) {
        ModelManager modelManager = ModelManager.Get();
        int HModelID = modelManager.getModelBase().GetID();
        mJoinView = new JoinView(mMessageControllerView.getContext(), HModelID, true, authFailed);
        mJoinView.setListener(this);
        mMessageControllerView.resetController();
        mMessageControllerView.pushWidget(mJoinView, true);
    }

    /**
     * Gives an empty string when no document is open, otherwise the current hyper model's teamwork
     * friendly name; it is used only to fill server-name alerts.
     */
    private String serverName(){
        ModelManager modelManager = ModelManager.Get();
        if(!modelManager.IsDocumentOpened()){
            return "";
        }
        return modelManager.FindHyperModel(modelManager.GetCurrentHyperModelID()).GetTeamworkFriendlyName();
    }


    public boolean isLoggedIn(){
        return isLogged();
    }

    /**
     * Declared native, so its body lives in a native library bound through JNI.
     */
    native boolean isLogged();

    /**
     * Starts the progress indicator and hands the credentials to LoginController; nothing in this
     * method stops the indicator again.
     */
    public void loginToServer(String username, String password, int HModelID, boolean savePassword) {
        getMessageControllerView().startProgress();
        LoginController.getInstance().loginToServer(username, password, HModelID, savePassword);
    }


    @Override
    public void StartLogin() {
        mMessageControllerView.startProgress();
    }

    /**
     * Steps run in a set order: contacts are refreshed from the mail cache, the current user is
     * kept as senderContact, and the threads are reloaded. reloadMessageThreads returns the flag
     * that tells the new conversation list whether to drop its activity indicator. The fresh list
     * then replaces the whole stack.
     */
    public void reloadMessageList() {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        if (twMessageController != null) {
            twMessageController.refreshContactsFromTWMailCache();
            senderContact = twMessageController.getCurrentUser();
            boolean doRemoveActivityIndicator = twMessageController.reloadMessageThreads();
            mConversationListView = new ConversationListView(mMessageControllerView.getContext());
            mConversationListView.setData(getThreadMessages(), getDraftMessages(), doRemoveActivityIndicator);
            mMessageControllerView.resetController();
            mMessageControllerView.pushWidget(mConversationListView, false);
        }
    }

    public BIMxNavControllerView getMessageControllerView() {
        return mMessageControllerView;
    }

    public void setMessageControllerView(BIMxNavControllerView mMessageControllerView) {
        this.mMessageControllerView = mMessageControllerView;
    }

    public void showMessageThread(Message message) {
        mMessageList = new MessageListView(mMessageControllerView.getContext(), message);
        // The first item is opened before the view is pushed, so the thread appears with its first
        // message expanded.
        mMessageList.openFirstItem();
        mMessageControllerView.pushWidget(mMessageList, true);
    }

    /**
     * Reuses the thread's saved draft if one exists. Otherwise it builds a reply from the last
     * message in the thread: the same thread id, the same participants minus the current user, the
     * current user as sender, and the last message's mail id. lastMailId is the last message's
     * mail id in both branches; for mails 10, 11 and 12 it is 12. It stays 0 when the thread has
     * no messages, and in that case a new draft is left blank.
     */
    public void prepareReply(MessageThread threadMessage) {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        Message draftMessage = twMessageController.getDraftMessage(threadMessage.getThreadId());
        int lastMailId = 0;
        if (draftMessage == null) {
            draftMessage = new Message();
            ArrayList<Message> msgs = threadMessage.getMessages();
            if (msgs != null) {
                int cnt = msgs.size();
                if (cnt > 0) {
                    Message msg = msgs.get(cnt - 1);
                    draftMessage.setThreadId(threadMessage.getThreadId());
                    ArrayList<ThreadUser> tmpButMe = msg.getThreadUsersButMe();
                    draftMessage.setThreadUserButMe(tmpButMe);
                    draftMessage.setSender(twMessageController.getCurrentUser());
                    draftMessage.setMailId(msg.getMailId());
                    lastMailId = msg.getMailId();
                    ArrayList<Contact> contact = new ArrayList<Contact>();
                    for (ThreadUser user : tmpButMe) {
                        // Participants are mapped from server user id to contact; any with no
                        // matching contact are dropped from the receivers.
                        Contact mailContact = twMessageController.findContactWithUserServerID(user.getUserServerId());
                        if (mailContact != null) {
                            contact.add(mailContact);
                        }
                    }

                    draftMessage.setReceivers(contact);
                }
            }
        }
        else{
            ArrayList<Message> msgs = threadMessage.getMessages();
            if (msgs != null) {
                int cnt = msgs.size();
                if (cnt > 0) {
                    Message msg = threadMessage.getMessages().get(cnt - 1);
                    lastMailId = msg.getMailId();
                }
            }
        }
        mNewMessage = new NewMessageView(mMessageControllerView.getContext(), false, draftMessage.getThreadId(),hasViewer());
        mNewMessage.prepare(draftMessage.getReceivers(), draftMessage, true, lastMailId);
        mMessageControllerView.pushWidget(mNewMessage, true);
    }

    /**
     * True only when a viewer activity exists and its mode is neither TREE nor INITIAL; each
     * NewMessageView gets this flag.
     */
    private boolean hasViewer(){
        ViewerActivity activity = BaseApplication.getInstance().getDocumentNavigation().getViewerActivity();
        if(activity!=null && !activity.getMode().equals(ViewerActivity.MODE.TREE) && ! activity.getMode().equals(ViewerActivity.MODE.INITIAL)){
            return true;
        }
        return false;
    }

    public ArrayList<Contact> getContacts(){
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        return twMessageController.getUsers();
    }

    public void showContactList(ArrayList<Contact> contacts) {
        mContactListView = new ContactSelectorView(mMessageControllerView.getContext());
        // A null list leaves the selector without data; the listener sends the checked contacts
        // back into the current editor.
        if(contacts!=null) {
            mContactListView.setData(contacts);
        }
        mContactListView.setNewMessageListener(new NewMessageImplement());
        mMessageControllerView.pushWidget(mContactListView, true);
    }

    public void newMessage() {
        // A null thread id starts a new conversation rather than a reply.
        mNewMessage = new NewMessageView(mMessageControllerView.getContext(), true, null,hasViewer());
        mMessageControllerView.pushWidget(mNewMessage, true);
        mMessageControllerView.refreshActiveView();
    }

    /**
     * A draft whose thread still exists after reloading the threads opens that thread's view, with
     * the draft passed as the message. Drafts with no thread id, or whose thread is gone, open in
     * the editor instead.
     */
    public void showDraftMessage(Message message) {
        if (message.getThreadId() != null) {
            ArrayList<Message> mails = reloadAndGetThreadMessages();
            if (mails != null && mails.size() > 0) {
                int count = mails.size();
                for (int i = 0; i < count; i++) {
                    Message mail = mails.get(i);
                    if (mail.getThreadId().equals(message.getThreadId())) {
                        showMessageThread(message);
                        return;
                    }
                }
            }
        }
        showDraftInNewMessageView(message, false, message.getThreadId());
    }

    /**
     * Opens a draft with lastMailId 0 and the sender taken from the last reloadMessageList.
     */
    public void showDraftInNewMessageView(Message message, boolean modifyDraft, String threadId) {
        mNewMessage = new NewMessageView(mMessageControllerView.getContext(), true,threadId,hasViewer());
        message.setSender(senderContact);
        mNewMessage.prepare(message.getReceivers(), message, modifyDraft, 0);
        mMessageControllerView.pushWidget(mNewMessage, true);
    }

    /**
     * Like the overload above, except that lastMailId is the mail id of the thread's last message,
     * or 0 when the thread has none.
     */
    public void showDraftInNewMessageView(Message message, boolean modifyDraft, MessageThread mThread) {
        mNewMessage = new NewMessageView(mMessageControllerView.getContext(), true,mThread.getThreadId(),hasViewer());
        int lastMailId = 0;
        if(mThread!=null){
            ArrayList<Message> mailMessages = mThread.getMessages();
            if(mailMessages!=null){
                int count = mailMessages.size();
                if(count>0){
                    lastMailId = mailMessages.get(count-1).getMailId();
                }
            }
        }
        message.setSender(senderContact);
        mNewMessage.prepare(message.getReceivers(), message, modifyDraft, lastMailId);
        mMessageControllerView.pushWidget(mNewMessage, true);
    }

    /**
     * Saves the draft through the message controller and returns its update result; the overload
     * below also passes the mail id the draft follows.
     */
    public MessageUpdatePair updateDraftMessage(Message draft) {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        return twMessageController.updateDraft(draft);
    }

    public MessageUpdatePair updateDraftMessage(Message draft, int prevMailId) {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        return twMessageController.updateDraft(draft, prevMailId);
    }

    /**
     * Returns the controller's current thread list without reloading; reloadAndGetThreadMessages
     * reloads it first.
     */
    public ArrayList<Message> getThreadMessages() {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        return twMessageController.getThreads();
    }

    public ArrayList<Message> reloadAndGetThreadMessages() {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        twMessageController.reloadMessageThreads();
        return twMessageController.getThreads();
    }

    /**
     * Returns the current draft list; reloadAndGetDraftMessages reloads drafts from the controller
     * before returning it.
     */
    public ArrayList<Message> getDraftMessages() {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        return twMessageController.getDraftList();
    }

    public ArrayList<Message> reloadAndGetDraftMessages() {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        twMessageController.reloadDrafts();
        return twMessageController.getDraftList();
    }

    /**
     * Drafts are ignored here; for any other message the whole thread with its thread id is
     * deleted and the visible view is refreshed.
     */
    public void deleteMessageInConversationList(Message message) {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        if (!message.isDraft()) {
            twMessageController.deleteThreadWithId(message.getThreadId());
            mMessageControllerView.refreshActiveView();
        }
    }

    public MessageThread findThreadByThreadId(String threadId){
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        return twMessageController.getThreadMessages(threadId);
    }

    /**
     * Deletes a single mail by mail id, using the draft or the sent-mail call as the flag
     * dictates, then asks the mail cache to refresh.
     */
    public void deleteMessageInMessageList(Message message) {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        if (message.isDraft()) {
            twMessageController.deleteDraftMailWithId(message.getMailId());
        } else {
            twMessageController.deleteMailWithId(message.getMailId());
        }
        TWMailCache.DoRefresh();
    }

    /**
     * The project's message controller is set up and the message list rebuilt first, as when the
     * popup opens on a joined project, so the new message view sits directly above the
     * conversation list before the attachment is captured.
     */
    public void createNewMessageWithAttachment() {
        BaseApplication.getInstance().getDocumentNavigation().initializeTWMessageForCurrentProject();
        reloadMessageList();
        mNewMessage = new NewMessageView(mMessageControllerView.getContext(), true, null,hasViewer());
        mMessageControllerView.pushWidget(mNewMessage, true);
        mMessageControllerView.refreshActiveView();
        addAttachment();
    }



    /**
     * Writes the image as tiling_N.png, with N from 0 to 9999, into mark_images under the private
     * documents folder; mkdirs does nothing if the folder exists. A file with the same name is
     * deleted first, so the write replaces it. PNG is lossless, so the quality value of 90 has no
     * effect. A failed write is only printed, and the path is still stored on the item.
     */
    public void setBitmapAttachment(HistoryItem item, Bitmap image) {
        File directory = new File(BXHelper.GetPrivateDocumentsDirectory(), "mark_images");
        directory.mkdirs();
        String fileName = "tiling_" + new Random().nextInt(10000) + ".png";
        File file = new File(directory, fileName);
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        item.setImagePath(file.getAbsolutePath());
    }

    /**
     * Receives the finished, resized capture; getCapture calls it on the calling thread for 2D and
     * on the UI thread for 3D.
     */
    public static interface CaptureCallback {
        void captureGenerated(Bitmap bmp);
    }

    /**
     * Does nothing, and never calls the callback, when maxSize is 0 or less, when there is no
     * viewer activity, when the mode is neither 2D nor 3D, or when the 3D capture yields no
     * history item. A 2D capture is taken and resized at once. A 3D capture is queued on the 3D
     * viewer, then decoded from its saved image file and resized on the UI thread.
     */
    public void getCapture(final int maxSize, final CaptureCallback callback) {
        final ViewerActivity viewerActivity = BaseApplication.getInstance().getDocumentNavigation().getViewerActivity();
        if (maxSize > 0&& viewerActivity!=null) {

            if (viewerActivity.getMode().equals(ViewerActivity.MODE.MODE_2D)) {

                Bitmap bitmap = viewerActivity.getViewer2D().getCaptureScreen();
                resizeCapture(maxSize, bitmap, callback);
            } else
            if(viewerActivity.getMode().equals(ViewerActivity.MODE.MODE_3D)){
                viewerActivity.getViewer3D().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        viewerActivity.getNavigation().captureHistoryItem3D(true, null);
                        final HistoryItem3D history3D = viewerActivity.getNavigation().getCapturedHistory3D(true);
                        if (history3D != null) {
                            viewerActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Bitmap bitmap = BitmapFactory.decodeFile(history3D.getImagePath());
                                    resizeCapture(maxSize, bitmap, callback);

                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Scales the bitmap so its longer side equals maxSize and keeps the aspect ratio. With
     * 1600x900 and a maxSize of 800, the ratio is 0.5 and the result is 800x450. A bitmap already
     * within the size is passed on unchanged.
     */
    private void resizeCapture(int maxSize, Bitmap bitmap, CaptureCallback callback) {
        int resizedHeight;
        int resizedWidth;
        int maxDimension;
        float ratio;

        resizedHeight = bitmap.getHeight();
        resizedWidth = bitmap.getWidth();

        maxDimension = resizedHeight > resizedWidth ? resizedHeight : resizedWidth;
        ratio = maxSize / (float) maxDimension;

        if (ratio < 1f) {
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (ratio * resizedWidth), (int) (ratio * resizedHeight), true);
            // The input is recycled once a scaled copy exists, so callers must not use the bitmap
            // they passed in after this call.
            if (bitmap != newBitmap) {
                bitmap.recycle();
            }
            callback.captureGenerated(newBitmap);
        } else {
            callback.captureGenerated(bitmap);
        }
    }

    /**
     * Attaches a view of the current document to the editor in mNewMessage. In 2D, the screen is
     * captured, shrunk so its longer side is at most MAX_CAPTURE_SIZE, saved to a file, and
     * attached with the current history item. In 3D, the history item captured on the viewer's
     * queue, which already has its own image, is attached on the UI thread.
     */
    public void addAttachment() {
        if (BaseApplication.getInstance().getDocumentNavigation().getViewerActivity() != null) {
            ViewerActivity viewerActivity = BaseApplication.getInstance().getDocumentNavigation().getViewerActivity();
            if (viewerActivity.getMode().equals(ViewerActivity.MODE.MODE_2D)) {
                HistoryItem item = BaseApplication.getInstance().getDocumentNavigation().getHistoryItemFromCurrentDocument();

                Bitmap tmpBitmap = viewerActivity.getViewer2D().getCaptureScreen();
                int height = tmpBitmap.getHeight();
                int width = tmpBitmap.getWidth();
                // ratio starts as the target size and becomes a scale factor once it is divided by
                // the longer side. For 1000x2000 it is 800/2000 = 0.4, which gives 400x800; the
                // int multiplications truncate any fraction.
                float ratio = MAX_CAPTURE_SIZE;
                if(height>width){
                    if(height>MAX_CAPTURE_SIZE){
                        ratio /= (float)height;
                        width *= ratio;
                        height *= ratio;
                        tmpBitmap = Bitmap.createScaledBitmap(tmpBitmap,width,height,false);
                    }
                }else{
                    if(width>MAX_CAPTURE_SIZE){
                        ratio /=(float)width;
                        width *= ratio;
                        height *= ratio;
                        tmpBitmap = Bitmap.createScaledBitmap(tmpBitmap,width,height,false);
                    }
                }

                setBitmapAttachment(item, tmpBitmap);
                mNewMessage.setHistoryAttachment(item);
            } else if (viewerActivity.getMode().equals(ViewerActivity.MODE.MODE_3D)) {
                final ViewerActivity activity = viewerActivity;
                activity.getViewer3D().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        activity.getNavigation().captureHistoryItem3D(true, null);
                        final HistoryItem3D history3D = activity.getNavigation().getCapturedHistory3D(true);
                        if (history3D != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mNewMessage.setHistoryAttachment(history3D);
                                }
                            });
                        }
                    }
                });

            }
        }
    }

    /**
     * Opens the attachment image in a MarkView with false as its third argument, where
     * showMarkView passes true; on tablets the popup is first resized to match the image's
     * orientation.
     */
    public void showEnlarge(Message message) {
        if(message.getAttachment()!=null){
            if(UIUtils.isTablet(mMessageControllerView.getContext())){
                Bitmap b = BitmapFactory.decodeFile(message.getAttachment().getImagePath());
                ViewerActivity activity = BaseApplication.getInstance().getDocumentNavigation().getViewerActivity();
                if(activity!=null && b!=null){
                    // On tablets the popup is resized by orientation: wider-than-tall images use
                    // the landscape call; an unreadable image leaves the size as it is.
                    if(b.getWidth() > b.getHeight()){
                        activity.modifyPopupSize(false, false);
                    }else {
                        activity.modifyPopupSize(true, false);
                    }
                }
            }
            mMarkView = new MarkView(mMessageControllerView.getContext(),message.getAttachment().getImagePath(),false);
        }
        mMessageControllerView.pushWidget(mMarkView, true);
    }

    public void showMarkView(Message message) {
        if(message.getAttachment()!=null) {
            mMarkView = new MarkView(mMessageControllerView.getContext(),message.getAttachment().getImagePath(),true);
        }
        mMessageControllerView.pushWidget(mMarkView, true);
    }

    /**
     * On tablets the popup is resized to the image orientation, as in showEnlarge; the listener,
     * message text and line count are passed on to the mark view.
     */
    public void showMarkView(String filePath, String messageText, int lineCount, NewMessageView.MarkAttachmentListener listener){
        if(UIUtils.isTablet(mMessageControllerView.getContext())) {
            Bitmap b = BitmapFactory.decodeFile(filePath);
            ViewerActivity activity = BaseApplication.getInstance().getDocumentNavigation().getViewerActivity();
            if(activity!=null && b!=null){
                if(b.getWidth() > b.getHeight()){
                    activity.modifyPopupSize(false, false);
                }else {
                    activity.modifyPopupSize(true, false);
                }
            }
        }
        mMarkView = new MarkView(mMessageControllerView.getContext(),filePath,true);
        mMarkView.setListener(listener);
        mMarkView.setMessageData(messageText, lineCount);
        mMessageControllerView.pushWidget(mMarkView, true);
    }

    @Override
    public void onClickBack() {
        // Pops one widget, the same as onBackClick.
        mMessageControllerView.popTopWidget();

    }

    @Override
    public void onHelpClick(int HModelID) {
        mListener.onHelpClicked();
    }


    public void setListener(MessageControllerListener listener) {
        mListener = listener;
    }

    public void closePopup(){
        mMessageControllerView.closePopup();
    }

    @Override
    public void onBackClick() {
       mMessageControllerView.popTopWidget();
    }

    @Override
    public void onDoneClick() {
        // Closes the whole popup rather than popping one level.
        closePopup();
    }

    /**
     * Deletes a draft by mail id and refreshes the visible view so the change shows at once.
     */
    public void deleteDraft(int mailId){
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        twMessageController.deleteDraftMailWithId(mailId);
        mMessageControllerView.refreshActiveView();
    }

    /**
     * Turns off the limited mail view for the thread and fetches every mail in it before the
     * message list redraws.
     */
    public void showAllMessageInThread(String threadId){
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        twMessageController.setLimitedMailView(threadId,false);
        twMessageController.fetchAllMailsInThread(threadId);
        mMessageList.refreshShowAll();
    }

    /**
     * Turns off the limited thread view and redraws the conversation list; it needs
     * reloadMessageList to have created that list.
     */
    public void showAllThreadMessage(){
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        TWMessageController twMessageController = documentNavigation.getTWMessageController();
        twMessageController.setLimitedThreadView(false);
        mConversationListView.refreshShowAll();
    }

    /**
     * Either view may not exist yet, so each one is updated only if it has been created.
     */
    public void threadMessageRefreshFinish(){
        if(mMessageList!=null){
            mMessageList.updateUI();
        }
        if(mConversationListView!=null){
            mConversationListView.updateUI();
        }
    }

    /**
     * Inner class bound to this controller, so checked contacts from the selector always go to
     * whichever editor mNewMessage holds at that moment.
     */
    public class NewMessageImplement implements NewMessageView.NewMessageListener{

        @Override
        public void refreshContacts(ArrayList<Contact> checkedContact) {
            mNewMessage.refreshContacts(checkedContact);
        }
    }

    /**
     * Only NoNetwork yields a message; OK and every other cache state give null.
     */
    public String errorMessageForMailCacheState(TWMailCache.CacheState cacheState){
        if(cacheState==TWMailCache.CacheState.OK){
            return null;
        }
        if(cacheState==TWMailCache.CacheState.NoNetwork){
            return mMessageControllerView.getResources().getString(R.string.messagelist_noconnection);
        }
        return null;
    }

    /**
     * Maps each listed project state to its string resource; OK and any state not listed give
     * null.
     */
    public String errorMessageForProjectState(TWMailCache.ProjectState projectState){
        if(projectState==TWMailCache.ProjectState.OK){
            return null;
        }
        if(projectState==TWMailCache.ProjectState.ServerNotAccessible){
            return mMessageControllerView.getResources().getString(R.string.messagelist_nointernet);
        }
        if(projectState==TWMailCache.ProjectState.AuthenticateFailed){
            return mMessageControllerView.getResources().getString(R.string.messagelist_wrong_auth);
        }
        if(projectState==TWMailCache.ProjectState.DeletedOrNoViewAccess){
            return mMessageControllerView.getResources().getString(R.string.messagelist_project_no_avalibe);
        }
        if(projectState==TWMailCache.ProjectState.ProjectLocked){
            return mMessageControllerView.getResources().getString(R.string.messagelist_project_locked);
        }
        if(projectState==TWMailCache.ProjectState.ForceLeave){
            return mMessageControllerView.getResources().getString(R.string.messagelist_project_forced_leaved);
        }
        if(projectState==TWMailCache.ProjectState.NoFreeLicense){
            return mMessageControllerView.getResources().getString(R.string.messagelist_project_license_error);
        }
        if(projectState==TWMailCache.ProjectState.MailboxAccessError){
            return mMessageControllerView.getResources().getString(R.string.messagelist_cannot_access_mailbox);
        }
        return null;
    }

    /**
     * A ProjectError cache state with an authentication failure or a forced leave shows the join
     * view with authFailed set, and no dialog. Otherwise the project state picks the alert first.
     * The cache NoNetwork alert appears only when the project state matches none of the listed
     * cases, and each dialog is shown with the tag "dialog".
     */
    public void handleErrorForMailCacheState(TWMailCache.CacheState cacheState, TWMailCache.ProjectState projectState){
        if(cacheState==TWMailCache.CacheState.ProjectError){
            if((projectState==TWMailCache.ProjectState.AuthenticateFailed) || (projectState==TWMailCache.ProjectState.ForceLeave)){
                displayLogin(true);
                return;
            }
        }
        // The view's context is cast to Activity to reach its fragment manager.
        FragmentManager manager =   ((Activity)mMessageControllerView.getContext()).getFragmentManager();
        if(projectState==TWMailCache.ProjectState.ServerNotAccessible){
                    ProjectErrorAlert
                            .createWithServerName(
                                    ProjectErrorAlert.Type.ServerNotAccessible,
                                    serverName()
                            )
                            .show(manager, "dialog");
        } else if(projectState==TWMailCache.ProjectState.AuthenticateFailed){
            ProjectErrorAlert.create(
                    ProjectErrorAlert.Type.AuthenticateFailed
            ).show(manager, "dialog");
        }else if(projectState==TWMailCache.ProjectState.DeletedOrNoViewAccess){
                ProjectErrorAlert
                        .createWithServerName(
                                ProjectErrorAlert.Type.DeletedOrNoViewAccess,
                                serverName()
                        )
                        .show(manager, "dialog");
        } else if(projectState==TWMailCache.ProjectState.ProjectLocked){
            ProjectErrorAlert.create(
                    ProjectErrorAlert.Type.ProjectLocked
            ).show(manager, "dialog");
        }else if(projectState==TWMailCache.ProjectState.ForceLeave){
            ProjectErrorAlert.create(
                    ProjectErrorAlert.Type.ForceLeave
            ).show(manager, "dialog");
        }else if(projectState==TWMailCache.ProjectState.MailboxAccessError){
            ProjectErrorAlert.create(
                    ProjectErrorAlert.Type.MailboxAccessError
            ).show(manager, "dialog");
        } else if(cacheState==TWMailCache.CacheState.NoNetwork){
            CacheErrorAlert.create(
                    CacheErrorAlert.Type.NoNetwork
            ).show(manager, "dialog");
        }
    }

    public TWMailCache.CacheState getMailCacheState(){
        return TWMailCache.getMailCacheState();
    }
    /**
     * Reads the project state for the hyper model that is current at the time of the call.
     */
    public TWMailCache.ProjectState getProjectState(){
        return TWMailCache.getProjectState(ModelManager.Get().GetCurrentHyperModelID());
    }

    /**
     * On tablets it resets the popup size with the second flag set, the call used when leaving a
     * mark view; on phones it does nothing.
     */
    public void backMarkView(){
        if(UIUtils.isTablet(mMessageControllerView.getContext())){
            ViewerActivity activity = BaseApplication.getInstance().getDocumentNavigation().getViewerActivity();
            if(activity!=null){
                activity.modifyPopupSize(false, true);
            }
        }
    }

    /**
     * Adds the element that is highlighted at present; a null GUID makes this do nothing.
     */
    public void addHighlightedToSelection() {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        addSelectedElement(documentNavigation.getHighlightedElementGuid());
    }

    public void removeHighlightedFromSelection() {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        removeSelectedElement(documentNavigation.getHighlightedElementGuid());
    }

    /**
     * Appends the GUID, selects it in the navigation, and reports the new list size to the 3D
     * viewer.
     */
    public void addSelectedElement(String guid) {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        if(guid!=null) {
            selectedElements.add(guid);
            documentNavigation.selectElement(guid);
            refreshBimElementSelectView();
        }
    }

    /**
     * A null GUID is ignored; otherwise the element is deselected in the navigation until nothing
     * is left to deselect.
     */
    public void removeSelectedElement(String guid) {
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        if(guid!=null) {
            // deselect every selection entry of the element
            while (documentNavigation.deselectElement(guid)) {

            }
            // ArrayList.remove drops only the first matching entry from the list.
            selectedElements.remove(guid);
            refreshBimElementSelectView();
        }
    }

    /**
     * Reapplies every stored GUID to the navigation selection without telling the viewer about the
     * count.
     */
    public void refreshBimElementSelect(){
        DocumentNavigation documentNavigation = BaseApplication.getInstance().getDocumentNavigation();
        for(String guid: selectedElements){
            documentNavigation.selectElement(guid);
        }
    }

    /**
     * The count reported is the list size, so it includes any repeated GUIDs.
     */
    public void refreshBimElementSelectView(){
        ViewerActivity activity = BaseApplication.getInstance().getDocumentNavigation().getViewerActivity();
        if(activity!=null){
            activity.getViewer3D().bimElementSelectChanged(selectedElements.size());
        }
    }

    /**
     * Empties the list and clears the whole engine selection at once, rather than deselecting each
     * GUID, then closes the selected-element popup and reports a count of 0.
     */
    public void clearSelection() {
        selectedElements.clear();
        BIMxEngine.deselectAll();

        ViewerActivity activity = BaseApplication.getInstance().getDocumentNavigation().getViewerActivity();
        if(activity!=null){
            Viewer3D viewer3D = activity.getViewer3D();
            if(viewer3D!=null){
                viewer3D.removeSelectedBimElementPopup();
                viewer3D.bimElementSelectChanged(0);
            }
        }

    }

    /**
     * Returns the field itself, not a copy, so any change a caller makes also changes this
     * controller's selection list.
     */
    public ArrayList<String> getSelectedElements() {
        return selectedElements;
    }

    public NewMessageView getNewMessageView(){
        return mNewMessage;
    }
}
