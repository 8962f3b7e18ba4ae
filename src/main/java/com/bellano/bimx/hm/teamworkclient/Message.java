/*
 * Holds one teamwork mail as shown in the messaging views: its text, UTC date, sender, receivers,
 * flags, attachment and the other users of its thread. People arrive as server user IDs and are
 * resolved to Contact objects through the application's TWMessageController. IDs with no matching
 * contact are kept as plain names in the missing-sender or missing-receiver fields. Each thread
 * user gets a joined flag from the same lookup, and that flag drives the struck-through user line
 * and the missing-user list. The controller's contacts should be loaded before setupSender,
 * addThreadUser, addReceiver or updateReceiversFromThreadUsersButMe run; otherwise every person is
 * treated as missing.
 */
package com.bellano.bimx.hm.teamworkclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.messaging.MessageCellData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Message extends MessageCellData {
	/**
	 * Importance levels in the order setImportance indexes them.
	 */
	public static enum eImportances{
		eImportances_Low,
		eImportances_Normal,
		eImportances_High,
	}
	private String messageText;
	
	private Date date;
	private Contact sender;
	private ArrayList<Contact> receivers;
	private int mailId;
	private boolean isDraft;
	private boolean isSent;

	private boolean isOut;
	private Bitmap mBitmap;
	private HistoryItem attachment;

	boolean readStatus;
	eImportances  importance;
	boolean isOpen;
	boolean isAccessoryOpen;
	private String  mSenderName;
	private String mSenderID;
	String threadId;
	private int threadMessageNumber;
	/**
	 * Names of receivers that could not be resolved to a contact, kept beside receivers so
	 * allUserName can still list them.
	 */
	private ArrayList<String> MissingReceiversName;
	private String missingSenderName;
	private String attachmentText;
	private String attachmentPath;
	boolean displayAttachmentIndicator;
	/**
	 * Other users of the thread, each with a joined flag; filled by addThreadUser or
	 * setThreadUserButMe and read by the thread-line builders below.
	 */
	ArrayList<ThreadUser> threadUsersButMe;
	/**
	 * Shared parser for the server's date strings; the static block sets it to UTC, so parsed
	 * Dates are absolute instants rather than device-local times.
	 */
	public static SimpleDateFormat DATE_PARSER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static {
		DATE_PARSER.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * The lists start empty, so the add methods and loops below never meet a null list unless a
	 * setter replaces one with null.
	 */
	public Message(){
		setReceivers(new ArrayList<Contact>());
		setMissingReceiversName(new ArrayList<String>());
		threadUsersButMe = new ArrayList<ThreadUser>();
	}
	/**
	 * Returns an empty string instead of null, so callers can show the text directly.
	 */
	public String getMessageText() {
		if (messageText == null) {
			return "";
		}
		return messageText;
	}
	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
	public Date getDate() {
		return date;
	}

	/**
	 * Any parse failure, including a null string, is swallowed and leaves the previous date
	 * unchanged.
	 */
	public void setDateString(String date) {
		try {
			this.date = DATE_PARSER.parse(date);
		} catch (Throwable t) {
		}
	}

	public void setDate(Date date) {
		this.date = date;
	}
	
	public Contact getSender() {
		return sender;
	}
	public void setSender(Contact sender) {
		this.sender = sender;
	}
	
	public int getMailId() {
		return mailId;
	}
	public void setMailId(int mailId) {
		this.mailId = mailId;
	}
	public boolean isDraft() {
		return isDraft;
	}
	public void setDraft(boolean isDraft) {
		this.isDraft = isDraft;
	}  
	
	public boolean isSent() {
		return isSent;
	}
	public void setSent(boolean isSent) {
		this.isSent = isSent;
	}

	public boolean isOut() {
		return isOut;
	}
	public void setOut(boolean isOut) {
		this.isOut = isOut;
	}  
	
	public String getThreadId() {
		return threadId;
	}
	
	public HistoryItem getAttachment() {
		return attachment;
	}
    public void setAttachment(HistoryItem attachment) {
        this.attachment = attachment;
    }
	public boolean hasAttachment() {
		return (attachment != null);
	}
	/**
	 * Decodes the attachment's image file on the first call and caches the bitmap. If decoding
	 * yields null, the next call tries again; setBitmapAttachment replaces the cache directly.
	 */
	public Bitmap getBitmapAttachment() {
		if (mBitmap == null) {
			if (attachment != null && attachment.getImagePath() != null) {
				mBitmap = BitmapFactory.decodeFile(attachment.getImagePath());
			}
		}
		return mBitmap;
	}
	
	public void setBitmapAttachment(Bitmap bitmap) {
		mBitmap = bitmap;
	}
	
	public void setReadStatus(boolean status){
		readStatus = status;
	}
	
	public boolean getReadStatus(){
		return readStatus;
	}
	
	/**
	 * Maps the server's 1-based value onto the enum: 1 gives Low, 2 Normal and 3 High. Any other
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	public void setImportance(int importance){
		this.importance = eImportances.values() [importance - 1];
	}
	
	/**
	 * Requires setImportance to have run first, because importance starts as null.
	 */
	public boolean isImportant(){
		if(importance.equals(eImportances.eImportances_High)){
			return true;
		}
		return false;
	}
	
	public void setSenderID(String senderID){
		this.mSenderID = senderID;
	}
	
	public void setSenderName(String senderName){
		this.mSenderName = senderName;
	}
	public String getSenderName(){
		return mSenderName;
	}
	public void setThreadId(String id){
		threadId = id;
	}
	
	/**
	 * Resolves the stored sender ID against the controller's contacts. If no contact matches, or
	 * there is no ID and no sender was set earlier, the sender name is stored as the missing
	 * sender name for allUserName.
	 */
	public void setupSender(){
        if (mSenderID != null) {
            TWMessageController controller = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController();
            sender = controller.findContactWithUserServerID(mSenderID);
        }
        if (sender == null){
	        	setMissingSenderName(mSenderName);
        }
	}
	//ThreadDetails start
	public void clearThreadUsersButMe(){
		threadUsersButMe.clear();
	}
	
	/**
	 * The joined flag is true only when the server ID matches a contact loaded in the controller
	 * at the time of the call.
	 */
	public void addThreadUser(String accountName,String UserServerID){
		boolean joined;
		TWMessageController controller = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController();
        if (controller.findContactWithUserServerID(UserServerID) != null)
        	joined = true;
        else
        	joined = false;
		ThreadUser threadUser = new ThreadUser(accountName,UserServerID,joined);
		threadUsersButMe.add(threadUser);
	}
	
	public void setThreadMessageNumber(int number){
		this.threadMessageNumber = number;
	}
	
	public int getThreadMessageNumber(){
		return this.threadMessageNumber;
	}
	
	/**
	 * IDs without a matching contact are dropped silently; addMissingReceiversName keeps such
	 * names instead.
	 */
	public void addReceiver(String userServerID){
		Contact user = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController().findContactWithUserServerID(userServerID);
		if(user != null){
			getReceivers().add(user);
		}
	}
	
	public void addMissingReceiversName(String name){
		getMissingReceiversName().add(name);
	}
	//Thread Details end
	
	public void setOpen(boolean open){
		isOpen = open;
	}
	
	public boolean isOpen(){
		return isOpen;
	}
	
	public void setAccessoryOpen(boolean open){
		isAccessoryOpen = open;
	}
	
	public boolean isAccessoryOpen(){
		return isAccessoryOpen;
	}
	
	/**
	 * Rebuilds receivers from the thread users: resolvable users become contacts, and the rest are
	 * added to the missing-name list.
	 */
	public void updateReceiversFromThreadUsersButMe(){
		getReceivers().clear();
		TWMessageController controller = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController();
		for(ThreadUser user : threadUsersButMe){
			Contact account = controller.findContactWithUserServerID(user.getUserServerId());
			if(account!=null){
				getReceivers().add(account);
			}
			else {
				getMissingReceiversName().add(user.getName());
			}
		}
	}
	
	public ArrayList<ThreadUser> getThreadUsersButMe(){
		return threadUsersButMe;
	}
	
	public void setThreadUserButMe(ArrayList<ThreadUser> users){
		threadUsersButMe = users;
	}
	
	public ArrayList<Contact> getReceivers() {
		return receivers;
	}
	
	/**
	 * Returns receiver colors in list order, skipping null entries, with the sender's color last;
	 * for example, two receivers and a sender give three colors.
	 */
	public ArrayList<Integer> getReceiversColors() {
		ArrayList<Integer> colors = new ArrayList<Integer>();
		if (getReceivers() != null) {
			int receiverCount = getReceivers().size();
			for (int i = 0; i < receiverCount; i++) {
				Contact contact = getReceivers().get(i);
				if (contact != null) {
					colors.add(contact.getColor());
				}
			}
		}
		if (sender != null) {
			colors.add(sender.getColor());
		}
		return colors;
	}
	
	//Thread View Editor
	
	public CharSequence threadUsersStringAbbreviated(boolean nameInitialOnly,String lastString){
		ArrayList<Integer> strikeThroughExceptions = new ArrayList<Integer>();
		String threadUserString ="";
		for(ThreadUser user : this.threadUsersButMe){
			String threadUserName = user.getName();
			if(!user.isJoined()){
				// The current length is where this name will begin once it is appended.
				strikeThroughExceptions.add(threadUserString.length());
			}
			threadUserString +=threadUserName+", ";
		}
		threadUserString += lastString;
		Spannable spannableString = new SpannableString(threadUserString);
		if(strikeThroughExceptions.size() >0){
			StrikethroughSpan[] strikethroughSpans = new StrikethroughSpan[strikeThroughExceptions.size()];
			int exceptionLength = strikethroughSpans.length;
			for(int i=0; i<exceptionLength ; i++){
				strikethroughSpans[i] = new StrikethroughSpan();
				int previousIndex = strikeThroughExceptions.get(i);
				int nextIndex = threadUserString.indexOf(",",previousIndex);
				spannableString.setSpan(strikethroughSpans[i], previousIndex, nextIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
		
	}
	
	public void setReceivers(ArrayList<Contact> receivers) {
		this.receivers = receivers;
	}
	
	/**
	 * IDs follow receiver order, and the array length equals the receiver count.
	 */
	public int[] getRecipientUserIDs() {
		int userIDs[] = new int[receivers.size()];
		int i = 0;
		for(Contact user : receivers) {
			userIDs[i++] = user.userID;
		}
		return userIDs;
	}
	
	/**
	 * Comma-separated names of thread users who have not joined, with no trailing separator; empty
	 * when everyone has joined.
	 */
	public String missingThreadUsersString(){
		String threadUserString = "";
		ArrayList<String> names = new ArrayList<String>();
		for(ThreadUser user : this.threadUsersButMe){
			if(!user.isJoined()){
				names.add(user.getName());
			}
		}	
		int nameCount = names.size();
		for(int i=0;i< nameCount;i++){
			threadUserString +=names.get(i);
			if(i<nameCount-1){
				threadUserString +=", ";
			}
		}
		return threadUserString;
	}
	
	/**
	 * Looks up the string resource named "zr_res_" plus the key in the app package. getIdentifier
	 * returns 0 for an unknown name, and getString then throws Resources.NotFoundException.
	 */
	public void setAttachmentText(String aTextKey) {
		String lNameSpace = BaseApplication.getInstance().getPackageName();
		String keyAndDot = "zr_res_" + aTextKey;
        int lResID = BaseApplication.getInstance().getResources().getIdentifier(keyAndDot, "string", lNameSpace); 
		attachmentText = BaseApplication.getInstance().getResources().getString(lResID);
	}
	
	public String getAttachmentText(){
		if (attachmentText == null) {
			return "";
		}
		
		return attachmentText;
	}

	public void setDisplayAttachmentIndicator(boolean displayAttachmentIndicator) {
		this.displayAttachmentIndicator = displayAttachmentIndicator;
	}
	
	public boolean displayAttachmentIndicator(){
		return displayAttachmentIndicator;
	}
	
	public ArrayList<String> getMissingReceiversName() {
		return MissingReceiversName;
	}
	
	public void setMissingReceiversName(ArrayList<String> missingReceiversName) {
		MissingReceiversName = missingReceiversName;
	}
	
	/**
	 * Collects receiver names, then missing receiver names, then the sender's name unless it is
	 * already present. Without a sender, a non-empty missing sender name is added under the same
	 * rule. Duplicates among the receivers themselves are kept.
	 */
	public ArrayList<String> allUserName() {
		ArrayList<String> names = new ArrayList<String>();
		Contact account;
		for(int i=0; i<receivers.size() ; i++){
			account = receivers.get(i);
			names.add(account.getName());
		}	
		names.addAll(MissingReceiversName);
		if(sender!=null){
			if(!names.contains(sender.getName())){
				names.add(sender.getName());
			}
		}
		else if((this.getMissingSenderName() != null)&&(!this.getMissingSenderName().equals(""))&&(!names.contains(missingSenderName))){				
				names.add(missingSenderName);
		}
		return names;
	}
	public String getMissingSenderName() {
		return missingSenderName;
	}
	public void setMissingSenderName(String missingSenderName) {
		this.missingSenderName = missingSenderName;
	}
	public String getAttachmentPath() {
		return attachmentPath;
	}
	public void setAttachmentPath(String attachmentPath) {
		this.attachmentPath = attachmentPath;
	}

}
