/*
 * Keeps the Java-side teamwork mail state for one project and portal server: contacts, thread
 * summaries, messages per thread, global drafts and unsent drafts per thread. Reload methods clear
 * the Java collections and then call native code to rebuild them; the collections are filled
 * through methods such as addToMessageThread, updateThread and setUsers. Start registers for the
 * cache refresh broadcast, which triggers a contact reload, an unread-count update and a UI
 * refresh broadcast; Stop unregisters it. Read and delete operations recompute the unread count
 * and broadcast ACTION_UNREAD_COUNT_CHANGE.
 */
package com.bellano.bimx.hm.teamworkclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.hm.messaging.MessageThread;

import java.util.ArrayList;
import java.util.HashMap;

public class TWMessageController {
    /**
     * Contacts used by every ID lookup here and in Message; null until setUsers is called.
     */
    private ArrayList<Contact> mUsers;
    /**
     * Thread summaries, one Message per thread, in insertion order.
     */
    private ArrayList<Message> mMessageThreads;
    private ArrayList<Message> draftList;
    /**
     * Unsent draft per thread ID; each thread holds one entry, and a later storeDraft replaces the
     * earlier one.
     */
    private HashMap<String, Message> threadDraftList;
    private Contact mCurrentUser;
    /**
     * Messages per thread ID; updateThread creates an entry on demand.
     */
    private HashMap<String, MessageThread> mMessageThreadList;
    private BroadcastReceiver mReceiver;
    /**
     * Cached unread count; stays 0 until onUnreadMailCountChange first runs.
     */
    private int unreadMailsCnt;
    public int getUnreadMailsCnt() {
		return unreadMailsCnt;
	}
    
    private String mCurrentProjectID;
	/**
	 * The order of these constants matters because reloadMessagesInThread uses the native result
	 * as an index into values().
	 */
	public enum RefreshReturnType{
		FullRefreshNeed,
		NoRefreshShowMore,
		NoRefreshNoMoreItem,
		RefreshShowMore,
		RefreshNoMoreItem,
	}
	
	private int mCurrentPortalServerID;
	
    public TWMessageController(String currentProjectID, int currentPortalServerID){
    	mMessageThreadList = new HashMap<String, MessageThread>();
        mMessageThreads = new ArrayList<Message>();
        draftList = new ArrayList<Message>();
    	threadDraftList = new HashMap<String, Message>();
    	mCurrentProjectID = currentProjectID;
    	mCurrentPortalServerID = currentPortalServerID;
    }
    
    /**
     * Registers a receiver for ACTION_TWMAIL_REFRESH_MAIL_CACHE, the broadcast sent by
     * TWMailCache.onRefreshTWMailCache. Synchronizing on this keeps Start and Stop from
     * interleaving on mReceiver.
     */
    public void Start () {
    	synchronized (this) {
	    	mReceiver = new BroadcastReceiver() {
				@Override public void onReceive (Context context, Intent intent) {
					onRefreshTWMailCache ();
				}
			};
			IntentFilter intentFilter = new IntentFilter("ACTION_TWMAIL_REFRESH_MAIL_CACHE");
	    	BaseApplication.getInstance().registerReceiver(mReceiver, intentFilter);    		
    	}
    }
    
    public void Stop () {
    	synchronized (this) {
    		// Unregisters only when a receiver is held and then clears the field, so a second Stop
    		// does nothing.
    		if (mReceiver != null) {
    			BaseApplication.getInstance().unregisterReceiver(mReceiver);
    			mReceiver = null;
    		}
    	}
    }
    
    public int getCurrentPortalServerID()
    {
    	return mCurrentPortalServerID;
    }
    
    public void setCurrentUser(Contact userServerId) {
    	this.mCurrentUser = userServerId;
    }
    
    public Contact getCurrentUser () {
    	return (mCurrentUser);
    }
    
    public String getCurrentProjectID(){
    	return mCurrentProjectID;
    }
    
    /**
     * Runs on each cache refresh broadcast. It reloads contacts, recomputes the unread count
     * (which sends its own broadcast), then tells the UI to refresh.
     */
    void onRefreshTWMailCache () {
    	refreshContactsFromTWMailCache ();
    	this.onUnreadMailCountChange ();
    	Intent refreshUIIntent = new Intent("ACTION_TWMAIL_REFRESH_UI");
    	BaseApplication.getInstance().sendBroadcast(refreshUIIntent);
    }
      
    public void setUsers(ArrayList<Contact> users) {
    	this.mUsers = users;
    }
    
    public ArrayList<Contact> getUsers() {
    	return mUsers;
    }
    
    /**
     * Contacts are refreshed first, so findContactWithUserServerID works on the current list
     * during the rebuild. Both thread collections are cleared so the native reload starts from
     * empty, and drafts are reloaded afterwards. Returns the native result.
     */
    public boolean reloadMessageThreads() {
    	refreshContactsFromTWMailCache ();
    	mMessageThreadList.clear();
    	mMessageThreads.clear();
    	boolean success = reloadMessageThreadsNative();
    	reloadDrafts();
    	return success;
    }
    
    /**
     * Maps the native result by ordinal: 0 is FullRefreshNeed, 2 NoRefreshNoMoreItem and 4
     * RefreshNoMoreItem. A value outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    public RefreshReturnType reloadMessagesInThread(String threadId) {
    	//remove the draft mail for that threadid, if exist
    	threadDraftList.remove(threadId);
    	refreshContactsFromTWMailCache ();
    	int retIdx = reloadMessagesInThreadNative(threadId);
        return RefreshReturnType.values()[retIdx];
    }
    
    public void addToMessageThread(Message threadMessageMail) {
    	mMessageThreads.add(threadMessageMail);
    }
    
    /**
     * Returns a shallow copy, so adding to or removing from it leaves the controller's list
     * untouched; getThreads returns the live list instead.
     */
    public ArrayList<Message> getMessageThreads() {
    	return new ArrayList<Message>(this.mMessageThreads);
    }
    
    /**
     * Linear search returning the first contact whose server ID equals id; returns null for a null
     * id, a missing contact list or no match.
     */
    public Contact findContactWithUserServerID(final String id) {
        if (id == null) return null;
    	Contact lRet = null;
        if (mUsers != null) {
        	for (Contact lContact: mUsers) {
        		if (id.equals(lContact.getUserServerID())) {
        			lRet = lContact;
        			break;
        		}
        	}	
        }
        return (lRet);
    }
    
    public boolean hasContactWithUserServerID(final String id) {
    	return (findContactWithUserServerID(id) != null);
    }
    
    /**
     * Returns null when the thread is unknown or has no message list; otherwise returns the first
     * message with the given mail ID.
     */
    public Message findMailInList(String threadId, final int mailID) {
        MessageThread thread = mMessageThreadList.get(threadId);
        if (thread == null) return null;
        ArrayList<Message> threadMessage = thread.getMessages();
        if (threadMessage != null) {
            for (Message element : threadMessage) {
            	if (element.getMailId() == mailID) return (element);
            }
        }
    	return (null);
    }
    
    /**
     * Creates and registers the thread on first use, then replaces its whole message list.
     */
    public void updateThread(String threadId, ArrayList<Message> messageList) {
        MessageThread thread = mMessageThreadList.get(threadId);
        if (thread == null) {
        	thread = new MessageThread();
            thread.setThreadId(threadId);
            mMessageThreadList.put(threadId, thread);
        }
        
        thread.setMessages(messageList);
    }
    
    
    /**
     * True only when the stored thread exists, both lists have the same nonzero length, and their
     * last messages list the same thread users in the same order with equal joined flags. Example:
     * 3 stored and 3 incoming messages whose last entries both hold A joined and B not joined give
     * true; if B has joined in the incoming list, the result is false.
     */
    public boolean compareThreads(String threadId, ArrayList<Message> anotherList) {
        MessageThread thread = mMessageThreadList.get(threadId);
        if (thread==null) return false;
        int threadMessageNumber = thread.getMessages().size();
        if((threadMessageNumber == anotherList.size())&&(threadMessageNumber!=0)){
            Message threadLastElement = thread.getMessages().get(threadMessageNumber-1);
            Message lastElementAnotherList = anotherList.get(anotherList.size()-1);
            ArrayList<ThreadUser> threadUserLast = threadLastElement.getThreadUsersButMe();
            ArrayList<ThreadUser> threadUserAnotherList = lastElementAnotherList.getThreadUsersButMe();
            if(threadUserLast.size() != threadUserAnotherList.size()) return false;
            for(int i=0; i < threadUserAnotherList.size() ; i++ ){
                ThreadUser user = threadUserAnotherList.get(i);
                ThreadUser anotherUser = threadUserLast.get(i);
                if(!user.getUserServerId().equals(anotherUser.getUserServerId()) ||
                		(user.isJoined()!=anotherUser.isJoined())){
                	return false;
                }
            }
            return true;
        }
    	return (false);
    }
    
    public void storeDraft(String threadId, Message draft) {
    	threadDraftList.put(threadId, draft);
    }

    public void reloadDrafts() {
    	// Cleared before the native reload, so that reload refills the list from empty.
    	draftList.clear();
    	reloadDraftsNative();
    }
    
    public ArrayList<Message> getDraftList(){
    	return draftList;
    }

    private void setDraftList(ArrayList<Message> list){
    	draftList = list;
    }
    
    public MessageThread getThreadMessages(String threadId) {
    	return mMessageThreadList.get(threadId);
    }
    
    public Message getDraftMessage(String threadId) {
    	return threadDraftList.get(threadId);
    }
    
    public ArrayList<Message> getThreads () {
    	return mMessageThreads;
    }   
    
    //cpp and other function callback start
    public native int getUnreadMailCountNative();
    private native boolean reloadMessageThreadsNative();
    private native int reloadMessagesInThreadNative(String threadId);
    private native void reloadDraftsNative();
    private native MessageUpdatePair saveDraftNative(Message anMessage,int updatedMailID);
    private native void deleteThreadWithIdNative(String threadId);
    private native void deleteMailWithIdNative(int mailId);
    private native void refreshTWMailCacheNative();
    private native MessageUpdatePair replyMessageNative(Message anMessage,int baseMailId); 
    private native MessageUpdatePair sendMessageNative(Message anMessage);
    private native MessageUpdatePair updateDraftNative(Message anMessage,int updatedMailID);
    private native void setMailReadNative(int mailId);
    private native void setLimitedMailViewNative(String threadId,boolean load);
    private native void setAllMailViewsToLimitedNative();
    private native boolean fetchAllMailsInThreadNative(String threadId);
    public native void deleteDraftMailWithId(int mailId);
    public native boolean refreshContactsFromTWMailCache();
    
    public native void setLimitedThreadViewNative(boolean load);
    public native int getSessionID();
    //cpp and other function callback end
    
    public MessageUpdatePair sendMessage(Message anMessage){
        return sendMessageNative(anMessage);
    }
    
    public MessageUpdatePair replyMessage(Message anMessage,int baseMailId){
        return replyMessageNative(anMessage,baseMailId);
    }
    
    private void saveDraft(Message aDraft){
        saveDraftNative(aDraft,-2);
    }
    
    private void saveDraft(Message aDraft,int updatedMailId){
        saveDraftNative(aDraft,updatedMailId);
    }
    
    public MessageUpdatePair updateDraft(Message aDraft,int updatedMailId){
        return updateDraftNative(aDraft,updatedMailId);
    }
    
    public MessageUpdatePair updateDraft(Message aDraft){
    	return updateDraftNative(aDraft,-2);
    }

    /**
     * Stores the native count before broadcasting, so receivers of ACTION_UNREAD_COUNT_CHANGE read
     * the new value through getUnreadMailsCnt.
     */
    private void onUnreadMailCountChange () {
    	this.unreadMailsCnt = this.getUnreadMailCountNative();
    	Intent changeUnreadMailCountIntent = new Intent("ACTION_UNREAD_COUNT_CHANGE");
    	BaseApplication.getInstance().sendBroadcast(changeUnreadMailCountIntent);
    }
    
    
    /**
     * The count is recomputed after the native change, so the broadcast reflects the mail just
     * marked read.
     */
    public void setMailRead(int aMailId){
        setMailReadNative(aMailId);
    	this.onUnreadMailCountChange ();
    }
    
    public void setLimitedMailView(String threadId, boolean load){
        setLimitedMailViewNative(threadId, load);
    }
    
    public void setAllMailViewsToLimited() {
    	this.setAllMailViewsToLimitedNative();
    }
    
    public boolean fetchAllMailsInThread(String threadId) {
    	return (fetchAllMailsInThreadNative(threadId));
    }

    /**
     * Deleting can remove unread mail, so the count is recomputed after the native delete.
     */
    public void deleteThreadWithId(String threadId){
        deleteThreadWithIdNative(threadId);
    	this.onUnreadMailCountChange ();
    }

    public void deleteMailWithId(int mailId){
        deleteMailWithIdNative(mailId);
    	this.onUnreadMailCountChange ();
    }
    
    public void refreshTWMailCache(){
        refreshTWMailCacheNative();
    }
    
    public void setLimitedThreadView(boolean load){
        setLimitedThreadViewNative(load);
    }
}
