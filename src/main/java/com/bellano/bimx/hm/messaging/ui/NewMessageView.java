/*
 * Compose view for a new message or a reply: it inflates the compose layout, binds its buttons,
 * and keeps the recipients, text and one attachment in fields. fillControls runs from the
 * constructor, from prepare and from refresh, and it shows again whatever those fields hold, so
 * state set before those calls reappears on screen. The capture, camera and gallery buttons show a
 * progress overlay, which setHistoryAttachment or cancelAddExternalAttachment hides. The back
 * action saves a draft through the message controller, and Send goes through the TW message
 * controller; in both, recipients whose IDs the server returns as refused are dropped and named in
 * a dialog.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.dialogs.MessageAlert;
import com.bellano.bimx.dialogs.NewMessageAlert;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem2D;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessagingViewPresenter;
import com.bellano.bimx.hm.teamworkclient.Contact;
import com.bellano.bimx.hm.teamworkclient.Message;
import com.bellano.bimx.hm.teamworkclient.MessageUpdatePair;
import com.bellano.bimx.hm.teamworkclient.TWMessageController;
import com.bellano.bimx.hm.teamworkclient.ThreadUser;
import com.bellano.bimx.utils.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewMessageView extends LinearLayout{
	
	private TextView 	mSend;
	private TextView  	mContactList;
	private TextView  	mBimElementsCount;
	private EditText  	mEditText;
	private ImageView 	mImageView;
	private LinearLayout mActions;
	private LinearLayout mAttachmentView;

	private ImageView 	mOpenAttachment;
	private ImageView 	mMarkAttachment;
	private ImageView 	mRemoveAttachment;	
	private ImageView 	mAddContext;	
	private ImageView 	mAddAttachment;
	private LinearLayout mAttachmentTypes;
	
	private ImageView 	mAddCaptureAttachment;

	private ImageView mAddCameraAttachment;

	private ImageView mAddPhotoAttachment;

	private LinearLayout mProgressView;

	private ProgressBar mProgressBar;

	
	/**
	 * Current recipients. Each assignment replaces the list with a fresh copy rather than sharing
	 * the caller's list, so later removals of refused recipients do not touch the caller's data.
	 */
	private ArrayList<Contact> mContacts = new ArrayList<Contact>();
	
	/**
	 * Attachment item and its image path move together: deleteAttachment and clearAttachment null
	 * both, and setHistoryAttachment sets both. refreshVisibilities picks the attachment layout
	 * from the path alone.
	 */
	private HistoryItem mAttachmentHistoryItem;
	private String mAttachmentPath;
	/**
	 * Text mirrored from the edit field by the text watcher, so a rebuild in fillControls can put
	 * it back.
	 */
	private String mMessageText;
	private String mThreadId;
	
	/**
	 * Controls whether the capture option is offered in the attachment-type panel; refresh
	 * recomputes it from the viewer mode.
	 */
	private boolean mCanAddContext;
	/**
	 * Checked by the Send click handler. The button's enabled state is also set separately in
	 * fillControls and refreshContacts.
	 */
	private boolean mCanSend;
	/**
	 * Only when true does the add-contact button get a listener.
	 */
	private boolean mNewMessage;
	private Message mMessage;
	private boolean mIsInReplyMode;
	/**
	 * Passed to replyMessage and updateDraftMessage whenever mIsInReplyMode is set.
	 */
	private int mOriginalMessageId;
	
	/**
	 * Set to true after the back action or a send, so the host can see through isDraftSaved that
	 * the message was already handled.
	 */
	private Boolean mDraftSaved = false;
	
	/**
	 * Absolute path of the temp file that the camera was asked to write into; getPhotoPath exposes
	 * it to the host.
	 */
	private String mPhotoPath;
	
	/**
	 * Callback for handing a new recipient list to this view; refreshContacts has the same
	 * signature.
	 */
	public interface NewMessageListener {
		public void refreshContacts(ArrayList<Contact> contacts);
	}

	/**
	 * Called back by the mark view with the path of the marked-up image; MarkAttachmentImplement
	 * is the instance this view passes to showMarkView.
	 */
	public interface MarkAttachmentListener {
		public void saveAttachment(String path, String threadId, int markId);
	}

	
	/**
	 * Inflates the compose layout into this view and binds it. mContacts is still empty here, so
	 * fillControls leaves Send disabled until prepare or refreshContacts supplies recipients.
	 */
	public NewMessageView(Context context, boolean newMessage, String threadId, boolean canAddContext) {
		super(context);
		mNewMessage = newMessage;
		mThreadId = threadId;
		mCanAddContext = canAddContext;
		mCanSend = !newMessage;

		LayoutInflater.from(context).inflate(R.layout.message_compose_view, this);
		fillControls();
	}
	
	/**
	 * Loads an existing message into the view. message must not be null, since its text and
	 * attachment are read at once. The attachment path is taken only when hasAttachment is true
	 * and getAttachment returns an item; fillControls then redraws with that text and attachment.
	 */
	public void prepare(ArrayList<Contact> fromReply, Message message, boolean isInReplyMode, int originalMessageId) {
		mIsInReplyMode = isInReplyMode;
		mMessage = message;
		mOriginalMessageId = originalMessageId;
		
		mContacts = new ArrayList<Contact>();
		
		if (fromReply != null){
			mContacts.addAll(fromReply);
		}
		// Sending is possible once there are recipients.
		mCanSend = mContacts.size() > 0;
		
		// Kept in the field so fillControls can put the text into the editor.
		mMessageText = message.getMessageText();
		
		if (message.hasAttachment()) {
			mAttachmentHistoryItem = message.getAttachment();
			if (mAttachmentHistoryItem != null)
			{
				mAttachmentPath = mAttachmentHistoryItem.getImagePath();
			}
		}
		
		fillControls();

	}


	/**
	 * Replaces the recipients with a copy, where null gives an empty list, then updates the names
	 * line. It also sets the Send button's colour and enabled state: any contact makes Send
	 * active, none makes it inactive.
	 */
	public void refreshContacts(ArrayList<Contact> contacts) {
		mContacts = new ArrayList<Contact>();

		if (contacts != null) {
			mContacts.addAll(contacts);
		}
		
		mContactList.setText(buildContactString());
		mCanSend = mContacts.size() > 0;
		mSend.setTextColor(getResources().getColor(mCanSend ? R.color.messagecompose_send_active : R.color.messagecompose_send_inactive));
		mSend.setEnabled(mCanSend);

	}
	
	/**
	 * True after the back action or Send has handled the message, as set by their click handlers.
	 */
	public Boolean isDraftSaved()
	{
		return mDraftSaved;
	}
	
	public String getPhotoPath() {
		return mPhotoPath;
	}
	
	/**
	 * Drops the attachment and rebuilds the whole view through refresh, which also recomputes
	 * mCanAddContext.
	 */
	public void deleteAttachment() {
		mAttachmentPath = null;
		mAttachmentHistoryItem = null;
		refresh();
	}
	
	/**
	 * "Send anyway" after refused recipients: sends mMessage again the way saveNewMessage did,
	 * now addressed to the kept recipients only.
	 */
	public void sendNewMessage() {
		TWMessageController messageController = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController();
		// The returned pair is not inspected here, so a second refusal produces no dialog.
		if (mIsInReplyMode) {
			messageController.replyMessage(mMessage, mOriginalMessageId);
		} else {
			messageController.sendMessage(mMessage);
		}
	}
	
	/**
	 * Stores the current text, recipients and attachment as a draft through the message
	 * controller. Nothing is saved when the text is empty and there is no attachment path.
	 */
	public void saveDraft() {
		if (Strings.isNullOrEmpty(mEditText.getText().toString()) && mAttachmentPath == null) {
			return;
		}
		
		MessageUpdatePair resultPair;
		
		// Repeats the update until a pass returns no refused IDs. Each pass sends the recipient
		// list already reduced by the passes before it.
		while (true) {
			TWMessageController messageController = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController();
			
			if (mIsInReplyMode) {
				mMessage.setSender(messageController.getCurrentUser());
				mMessage.setReceivers(mContacts);
				mMessage.setMessageText(mEditText.getText().toString());
				mMessage.setDraft(true);
				mMessage.setAttachment(mAttachmentHistoryItem);
				
				resultPair = BaseApplication.getInstance().getDocumentNavigation().getMessageController().updateDraftMessage(mMessage,mOriginalMessageId);
			}
			else {
				// A new message starts without a Message object; one is created on the first save
				// and reused afterwards.
				if (mMessage == null) {
					mMessage = new Message();
				}
				
				mMessage.setSender(messageController.getCurrentUser());
				mMessage.setReceivers(mContacts);
				mMessage.setMessageText(mEditText.getText().toString());
				mMessage.setDraft(true);
				mMessage.setAttachment(mAttachmentHistoryItem);
				
				resultPair = BaseApplication.getInstance().getDocumentNavigation().getMessageController().updateDraftMessage(mMessage);
			}
			
			// The second element of the pair holds the IDs of recipients the server refused. They
			// are dropped from the message's receivers and from mContacts.
			ArrayList<Integer> removedUserIds = resultPair.getSecond();
			// Membership is tested with contact.getUserID() boxed as an Object, so the list is
			// searched by value and not by index.
			if (removedUserIds != null && removedUserIds.size() > 0)
			{
				ArrayList<Contact> newContacts = new ArrayList<Contact>();
				ArrayList<Contact> removedContacts = new ArrayList<Contact>();
				for (Contact contact : mContacts)
				{
					if (!removedUserIds.contains( (Object)contact.getUserID()))
					{
						newContacts.add(contact);
					}
					else
					{
						removedContacts.add(contact);
					}
				}
				
				mMessage.setReceivers(newContacts);
				mContacts = newContacts;
				
				// The names dialog is shown only for new messages; in reply mode the refused
				// recipients are removed without telling the user.
				if (!mIsInReplyMode) {
					int removedContactSize = removedContacts.size();
					String names = "";
					
					// Joins the names with ", " and no trailing separator. Null entries are
					// skipped, so if the last entry is null the string ends with ", ".
					for (int i=0; i<removedContactSize; ++i) {
						Contact contact = removedContacts.get(i);
						if (contact != null) {
							names += contact.getName();
							if (i < removedContactSize - 1) {
								names += ", ";
							}
						}
					}
					
					
					// Assumes the context is an Activity; any other context makes this cast throw.
					Activity activity = (Activity)getContext();
					FragmentManager fm = activity.getFragmentManager();
				
					NewMessageAlert dialog = NewMessageAlert.createWithMissingNames(NewMessageAlert.Type.UserRemoved, names);
					dialog.show(fm, "dialog");
				}
			}
			
			if (resultPair.getSecond() == null || resultPair.getSecond().size() <= 0) {
				break;
			}
		};
	}
	
	/**
	 * Hides the progress overlay when an external attachment request ends without a result.
	 */
	public void cancelAddExternalAttachment() {
		stopProgress();
	}
	/**
	 * Looks up every child view and attaches fresh listeners, so calling it again replaces the old
	 * listeners instead of adding more. It then applies the current field state: Send state from
	 * mContacts, attachment preview from mAttachmentPath, editor text from mMessageText, and the
	 * list of thread users who have not joined. It finishes with refreshVisibilities.
	 */
	private void fillControls() {		
		
		
		mProgressView = (LinearLayout) findViewById(R.id.messagecompose_progress);
		mProgressBar = (ProgressBar) findViewById(R.id.messagecompose_progressbar);
		
		mSend = (TextView)findViewById(R.id.messagecompose_send);
		mContactList = (TextView)findViewById(R.id.messagecompose_contactlist);
		mAttachmentTypes = (LinearLayout)findViewById(R.id.messagecomose_actions_attachmenttypes);
		
		mAddContext = (ImageView)findViewById(R.id.messagecompose_actions_attachment);
		
		mAddCaptureAttachment = (ImageView)findViewById(R.id.message_attachment_addcapture);
		mAddCameraAttachment = (ImageView)findViewById(R.id.message_attachment_addcamera);
		mAddPhotoAttachment = (ImageView)findViewById(R.id.message_attachment_addphoto);
		
		mOpenAttachment = (ImageView)findViewById(R.id.messagecompose_actions_openattachment);
		mMarkAttachment = (ImageView)findViewById(R.id.messagecompose_actions_markattachment);
		mRemoveAttachment = (ImageView)findViewById(R.id.messagecompose_actions_removeattachment);		
		mAddAttachment = (ImageView)findViewById(R.id.messagecompose_actions_addattachment);
		
		mAttachmentView = (LinearLayout)findViewById(R.id.messagecompose_attachment_view);
		mImageView = (ImageView)findViewById(R.id.messagecompose_attachment);
		mBimElementsCount = (TextView)findViewById(R.id.messagecompose_attachment_bimelements);
		
		mEditText = (EditText)findViewById(R.id.messagecompose_edittext);

		mActions = (LinearLayout)findViewById(R.id.messagecompose_actions_actionlist);
		
		
		LinearLayout leftAction = (LinearLayout)findViewById(R.id.messagecompose_leftaction);
		TextView leftIcon = (TextView)findViewById(R.id.messagecompose_lefticon);
		
		TextView addContact = (TextView)findViewById(R.id.messagecompose_contactadd);

		TextView leftProjectContact = (TextView)findViewById(R.id.messagecompose_leftproject_contact);
		LinearLayout leftProjectView = (LinearLayout)findViewById(R.id.messagecompose_leftproject_view);

		
		
		// Back action: saves a draft, marks it saved, then pops this compose widget and refreshes
		// the view beneath it.
		leftAction.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideKeyboard();
				
				BaseApplication application = BaseApplication.getInstance();
				
				saveDraft();
				mDraftSaved = true;
				
				application.getDocumentNavigation().getMessageController().getMessageControllerView().popTopWidget();
				application.getDocumentNavigation().getMessageController().getMessageControllerView().refreshActiveView();
			}	
		});
		
		// Sends only when mCanSend is set; saveNewMessage may open a dialog about refused
		// recipients before the widget is popped.
		mSend.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mCanSend) {
					BaseApplication application = BaseApplication.getInstance();
					
					saveNewMessage();
					mDraftSaved = true;
					
					application.getDocumentNavigation().getMessageController().getMessageControllerView().popTopWidget();
					application.getDocumentNavigation().getMessageController().getMessageControllerView().refreshActiveView();
					hideKeyboard();
				}
			}	
		});
		
		if (mNewMessage) {
			addContact.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					hideKeyboard();

					BaseApplication application = BaseApplication.getInstance();
					// Passes the current recipients so the contact list can show them as already
					// chosen.
					application.getDocumentNavigation().getMessageController().showContactList(mContacts);
				}	
			});
		}
		
		// Here Send is enabled from mContacts alone; mCanSend is not consulted.
		if (mContacts != null && mContacts.size() > 0) 
		{
			mContactList.setText(buildContactString());
			mSend.setTextColor(getResources().getColor(R.color.messagecompose_send_active));
			mSend.setEnabled(true);
		}
		else {
			mSend.setTextColor(getResources().getColor(R.color.messagecompose_send_inactive));
			mSend.setEnabled(false);
		}
		
		// Toggles the attachment-type panel. When opening it, the capture option appears only if
		// mCanAddContext is set, and the camera option only if the device reports the camera
		// feature.
		mAddContext.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideKeyboard();
				
				if (mAttachmentTypes.getVisibility() == LinearLayout.VISIBLE) {
					mAttachmentTypes.setVisibility(LinearLayout.GONE);
				}
				else {
					mAttachmentTypes.setVisibility(LinearLayout.VISIBLE);
					mAddCaptureAttachment.setVisibility(mCanAddContext ? LinearLayout.VISIBLE : LinearLayout.GONE);
					
					PackageManager pm = getContext().getPackageManager();
					final boolean hasCameraSupport = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
					mAddCameraAttachment.setVisibility(hasCameraSupport ? LinearLayout.VISIBLE : LinearLayout.GONE);
				}
				
			}	
		});		
		
		final MessageController messageController = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
		Resources resources = getResources();
		// The capture drawable serves as a frame: the controller is asked for a square capture
		// whose side is the frame's shorter edge. The callback then centres that capture in a
		// frame-sized bitmap and draws the frame on top.
		final Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.capture)).getBitmap();
		
		if (bitmap != null)
		{
			final int width = bitmap.getWidth();
			final int height = bitmap.getHeight();
			
			messageController.getCapture(Math.min(width, height), new MessageController.CaptureCallback() {
				
				@Override
				public void captureGenerated(Bitmap capture) {
					Bitmap result = Bitmap.createBitmap(width, height, bitmap.getConfig());
			
					// Centres the capture. For example, a 120×100 frame with a 100×100 capture
					// gives offsets of 10 and 0.
					int leftRight = (width - capture.getWidth()) / 2;
					int topBottom = (height - capture.getHeight()) / 2;
					Matrix matrix = new Matrix();
					matrix.setTranslate(leftRight, topBottom);
					
					Canvas canvas = new Canvas(result);
					
					canvas.drawBitmap(capture, matrix, null);
					canvas.drawBitmap(bitmap, new Matrix(), null);
					
					mAddCaptureAttachment.setImageBitmap(result);
				}
			});

		}
		
		mAddCaptureAttachment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The overlay stays up until the controller's result reaches setHistoryAttachment
				// or cancelAddExternalAttachment hides it.
				startProgress();
				BaseApplication.getInstance().getDocumentNavigation().getMessageController().addAttachment();
			}	
		});

		mAddCameraAttachment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if (context instanceof Activity)
				{
					// Camera flow: the camera is asked to write the full image into a temp file
					// through EXTRA_OUTPUT, and that file's path is kept in mPhotoPath for the
					// host.
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// Ensure that there's a camera activity to handle the intent
					if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
						startProgress();
						Activity activity = (Activity) context;
						File photoFile = null;
						
						try {
							// On API 21 and later the file goes in the app cache and is shared
							// through a FileProvider content URI. Older versions use the public
							// Pictures directory with a plain file URI.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								photoFile = File.createTempFile("BIMxPhotoAttachment_",  ".dat", activity.getCacheDir());
							}
							else {
								File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
								photoFile = File.createTempFile("BIMxPhotoAttachment_",  ".dat", outputDir);
							}
							
							mPhotoPath = photoFile.getAbsolutePath();

						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// If the temp file could not be created, no camera activity is started.
						if (photoFile != null) {
							Uri photoURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? FileProvider.getUriForFile(activity, "com.bellano.bimxlegacy.fileprovider", photoFile) : Uri.fromFile(photoFile);
							takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
							// The host activity's onActivityResult must handle these request codes
							// (camera and gallery).
							activity.startActivityForResult(takePictureIntent, ViewerActivity.REQUEST_PHOTO);
						}
						
					}
				}	
			}	
		});
		
		// Gallery flow: a chooser built on ACTION_GET_CONTENT for images, with ACTION_PICK on the
		// media store added as an extra initial choice.
		mAddPhotoAttachment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if (context instanceof Activity) {
					startProgress();
					Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
					getIntent.setType("image/*");

					Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					pickIntent.setType("image/*");
					
					Intent chooserIntent = Intent.createChooser(getIntent, getResources().getString(R.string.mail_attach_select_image));
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { pickIntent });
					
					((Activity) context).startActivityForResult(chooserIntent, ViewerActivity.REQUEST_IMAGE_FROM_GALLERY);
				}
			}
		});

		
		// The BIM element count is shown only for 3D attachments, using the controller's current
		// selection; other attachments get a count of 0.
		if (mAttachmentPath != null)
		{
			int elementCount = 0;
			
			if (mAttachmentHistoryItem != null) {
				if (mAttachmentHistoryItem instanceof HistoryItem3D) {
					elementCount = BaseApplication.getInstance().getDocumentNavigation().getMessageController().getSelectedElements().size();
				}
			}
			setAttachment(elementCount);
		}
		
		// Tapping the preview toggles the attachment action row and all four of its buttons
		// together.
		mImageView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideKeyboard();

				if (mActions.getVisibility() == LinearLayout.VISIBLE) {
					mActions.setVisibility(LinearLayout.GONE);
					mOpenAttachment.setVisibility(ImageView.GONE);
					mMarkAttachment.setVisibility(ImageView.GONE);
					mRemoveAttachment.setVisibility(ImageView.GONE);
					mAddAttachment.setVisibility(LinearLayout.GONE);
				}
				else {
					mActions.setVisibility(LinearLayout.VISIBLE);
					mOpenAttachment.setVisibility(ImageView.VISIBLE);
					mMarkAttachment.setVisibility(ImageView.VISIBLE);
					mRemoveAttachment.setVisibility(ImageView.VISIBLE);
					mAddAttachment.setVisibility(LinearLayout.VISIBLE);
				}
			}	
		});	
		
		
		// A long press asks to delete the attachment through a confirmation dialog instead of
		// removing it at once.
		mImageView.setOnLongClickListener( new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				showDeleteAttachment();
				return true;
			}
		});

		
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Consumes the keyboard's send action without sending; every other action returns
				// false and gets default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					return true;
				}
				return false;
			}
		});
		
		
		mEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				mMessageText = mEditText.getText().toString();
				
				// Once the text goes past four lines, the field is sized to its line count so it
				// grows with the text.
				if ( mEditText.getLineCount() > 4){
					mEditText.setLines(mEditText.getLineCount());
				}
			}
		});
		
		
		// Max lines is lifted before the text is set, so restored long text is not capped.
		if (mMessageText != null) {
			mEditText.setMaxLines(Integer.MAX_VALUE);
			mEditText.setText(mMessageText);
		}

		mOpenAttachment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only 2D and 3D history items can be opened. After opening, the messages popup is
				// closed when the host context is a MessagingViewPresenter.
				if (mAttachmentHistoryItem != null && (mAttachmentHistoryItem instanceof HistoryItem2D || mAttachmentHistoryItem instanceof HistoryItem3D )) {
					hideKeyboard();
					BaseApplication.getInstance().getDocumentNavigation().openHistoryItem(mAttachmentHistoryItem, null, false);

					if ( getContext() instanceof MessagingViewPresenter) {
						((MessagingViewPresenter)getContext()).removeMessagesPopup();
					}
				}
			}	
		});		

		mMarkAttachment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideKeyboard();
				BaseApplication application = BaseApplication.getInstance();
				// Opens the mark-up view on the current attachment image. MarkAttachmentImplement
				// takes the result back into this view.
				application.getDocumentNavigation().getMessageController().showMarkView(mAttachmentPath, mThreadId, -2, new MarkAttachmentImplement());
			}	
		});		

		mRemoveAttachment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Context context = getContext();
				if (context instanceof Activity){
					Activity activity = (Activity)context;
					MessageAlert dialog = MessageAlert.create(MessageAlert.Type.DeleteAttachment);
					dialog.show(activity.getFragmentManager(), "dialog");
				}
			}	
		});		
		
		// Same toggle as the add-context button but without hiding the keyboard, offered while an
		// attachment is already present.
		mAddAttachment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mAttachmentTypes.getVisibility() == LinearLayout.VISIBLE) {
					mAttachmentTypes.setVisibility(LinearLayout.GONE);
				}
				else {
					mAttachmentTypes.setVisibility(LinearLayout.VISIBLE);
					mAddCaptureAttachment.setVisibility(mCanAddContext ? LinearLayout.VISIBLE : LinearLayout.GONE);
					
					PackageManager pm = getContext().getPackageManager();
					final boolean hasCameraSupport = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
					mAddCameraAttachment.setVisibility(hasCameraSupport ? LinearLayout.VISIBLE : LinearLayout.GONE);
				}
				
			}	
		});	
		
		// Lists thread users, other than the current user, who have not joined. Each name is
		// followed by ", ". The row is only made visible here and is never hidden again by this
		// method.
		if (mMessage != null)
		{
			String users = "";
			List<ThreadUser> userList = mMessage.getThreadUsersButMe();
			
			for (ThreadUser threadUser : userList) {
				if (!threadUser.isJoined()) {
					users += threadUser.getName() + ", ";
				}
			}
			
			if (!Strings.isNullOrEmpty(users)) {
				leftProjectView.setVisibility(LinearLayout.VISIBLE);
				leftProjectContact.setText(users);
			}
		}
			
		
		refreshVisibilities();
	}

	/**
	 * Always collapses the attachment-type panel, then shows either the attachment layout or the
	 * add-attachment button, depending on whether mAttachmentPath is set.
	 */
	private void refreshVisibilities() {
		mAttachmentTypes.setVisibility(LinearLayout.GONE);
		
		if (mAttachmentPath != null) {
			//Attachment view
			mAddContext.setVisibility(LinearLayout.GONE);
			mAttachmentView.setVisibility(LinearLayout.VISIBLE);
			mActions.setVisibility(LinearLayout.VISIBLE);
			mOpenAttachment.setVisibility(ImageView.VISIBLE);
			mMarkAttachment.setVisibility(ImageView.VISIBLE);
			mRemoveAttachment.setVisibility(ImageView.VISIBLE);
			mAddAttachment.setVisibility(LinearLayout.VISIBLE);
		}
		else {
			//Add attachment view
			mAddContext.setVisibility(LinearLayout.VISIBLE);
			mAttachmentView.setVisibility(LinearLayout.GONE);
			mActions.setVisibility(LinearLayout.GONE);
			mOpenAttachment.setVisibility(ImageView.GONE);
			mMarkAttachment.setVisibility(ImageView.GONE);
			mRemoveAttachment.setVisibility(ImageView.GONE);
			mAddAttachment.setVisibility(LinearLayout.GONE);
		}
	}


	/**
	 * Takes the marked-up image path and shows it in the preview. mAttachmentHistoryItem is left
	 * unchanged.
	 */
	private class MarkAttachmentImplement implements MarkAttachmentListener {

		@Override
		public void saveAttachment(String path, String threadId, int markId) {
			mAttachmentPath = path;
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			mImageView.setImageBitmap(bitmap);
		}
		
	}
	
	/**
	 * Same context-is-Activity assumption as the refused-recipients dialog.
	 */
	private void showDeleteAttachment(){
		Activity activity = (Activity)getContext();
		FragmentManager fm = activity.getFragmentManager();
	
		NewMessageAlert dialog = NewMessageAlert.create(NewMessageAlert.Type.DeleteAttachment);
		dialog.show(fm, "dialog");
	}
	
	
	/**
	 * mCanAddContext becomes true only when a viewer activity exists and is in 2D or 3D mode; a
	 * null activity gives false.
	 */
	public void refresh() {
		ViewerActivity activity = BaseApplication.getInstance().getDocumentNavigation().getViewerActivity();
		mCanAddContext = ( activity != null && (activity.getMode().equals(ViewerActivity.MODE.MODE_2D) || activity.getMode().equals(ViewerActivity.MODE.MODE_3D)));
		fillControls();
	}
	
	/**
	 * Unlike deleteAttachment, this clears the preview in place and does not rebuild the view.
	 */
	public void removeAttachment() {
		hideKeyboard();
		clearAttachment();
	}
	
	private void startProgress() {
		mProgressView.setVisibility(VISIBLE);
		mProgressBar.setIndeterminate(true);
	}

	private void stopProgress() {
		mProgressView.setVisibility(GONE);
		mProgressBar.setIndeterminate(false);
	}

	/**
	 * Fills the message with date, sender, text, attachment and recipients, then replies or sends.
	 * For a new message it also records every recipient as a joined thread user. If the server
	 * refuses some recipients, they are marked not joined and removed from the receivers, and a
	 * dialog follows. If nothing is refused and the message was a draft, the draft is deleted by
	 * its mail ID.
	 */
	private void saveNewMessage() {
		TWMessageController messageController = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController();
		
		if (mMessage == null) {
			mMessage = new Message();
		}
		
		mMessage.setDate(new Date());
		mMessage.setSender(messageController.getCurrentUser());
		mMessage.setMessageText(mEditText.getText().toString());
		mMessage.setAttachment(mAttachmentHistoryItem);
		mMessage.setReceivers(mContacts);
		
		MessageUpdatePair resultPair;
		

		if (mIsInReplyMode) {
			resultPair = messageController.replyMessage(mMessage, mOriginalMessageId);
		} else {
			ArrayList<ThreadUser> threadUsers = new ArrayList<ThreadUser>();
		
			// Thread users are keyed by server ID and start as joined, so later refusals can flip
			// them to not joined.
			for (Contact contact: mContacts) {
				ThreadUser threadUser = new ThreadUser(contact.getName(), contact.getUserServerID(), true);
				threadUsers.add(threadUser);
			}
			
			mMessage.setThreadUserButMe(threadUsers);
			resultPair = messageController.sendMessage(mMessage);
		}
		
		// Server removed some contacts?
		ArrayList<Integer> removedUserIds = resultPair.getSecond();
		if (removedUserIds != null && removedUserIds.size() > 0)
		{
			ArrayList<Contact> newContacts = new ArrayList<Contact>();
			for (Contact contact : mContacts)
			{
				// Refused IDs are compared with getUserID, while the matching thread users are
				// found by server ID.
				if (removedUserIds.contains( (Object)contact.getUserID()))
				{
					for (ThreadUser threadUser : mMessage.getThreadUsersButMe())
					{
						if ( threadUser.getUserServerId().equals( contact.getUserServerID()))
						{
							threadUser.setJoined(false);
						}
					}
				}
				else 
				{
					newContacts.add(contact);
				}
			}
			// "Send anyway" sends to the kept recipients only.
			mMessage.setReceivers(newContacts);
			
			// With some recipients left, the dialog names the missing ones from the thread users
			// marked not joined. With none left, a separate all-missing dialog is shown.
			if ( newContacts.size() != 0 )
			{
				Activity activity = (Activity)getContext();
				FragmentManager fm = activity.getFragmentManager();
				
				NewMessageAlert dialog = NewMessageAlert.createWithMissingNames(NewMessageAlert.Type.ContactMissing, mMessage.missingThreadUsersString());
				dialog.show(fm, "dialog");
			}
			else
			{
				Activity activity = (Activity)getContext();
				FragmentManager fm = activity.getFragmentManager();
				
				NewMessageAlert dialog = NewMessageAlert.create(NewMessageAlert.Type.AllContactMissing);
				dialog.show(fm, "dialog");
			}
		}
		else 
		{
				if (mMessage.isDraft()) {
					messageController.deleteDraftMailWithId(mMessage.getMailId());
				}
		}
	}
	/**
	 * Joins names with ", ". Two contacts give "A, B", and no contacts give an empty string.
	 */
	private String buildContactString() {
		StringBuilder stringBuilder = new StringBuilder();
		
		for (int i = 0; i < mContacts.size(); ++i) {	
			if( i > 0)
			{
				stringBuilder.append(", ");
			}
			stringBuilder.append(mContacts.get(i).getName());
		}
		
		return stringBuilder.toString();
	}
	
	/**
	 * Decodes the attachment file into the preview. A positive count shows a label such as "(3)"
	 * followed by the localized elements text; zero hides the label.
	 */
	private void setAttachment(int bimContextElementCount){
		Bitmap bitmap = BitmapFactory.decodeFile(mAttachmentPath);
		mImageView.setImageBitmap(bitmap);
		mImageView.setVisibility(ImageView.VISIBLE);
		
		if (bimContextElementCount > 0) {
			mBimElementsCount.setText(String.format("(%s) %s", String.valueOf(bimContextElementCount), getContext().getResources().getString(R.string.messagecompose_attachment_bimelements_text))); 
			mBimElementsCount.setVisibility(TextView.VISIBLE);
		}
		else {
			mBimElementsCount.setVisibility(TextView.GONE);
		}
		
		refreshVisibilities();
	}
	
	/**
	 * Resets both attachment fields and the preview, then switches back to the add-attachment
	 * layout.
	 */
	private void clearAttachment(){
		mAttachmentHistoryItem = null;
		mAttachmentPath = null;
		mImageView.setImageResource(android.R.color.transparent);
		mImageView.setVisibility(ImageView.GONE);
		mBimElementsCount.setVisibility(TextView.GONE);
		
		refreshVisibilities();
	}
	
	/**
	 * Uses this view's window token, so it only works while the view is attached to a window.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
	}

	/**
	 * Accepts a new history item as the attachment; historyItem must not be null. If the current
	 * attachment and the new item are both 2D or 3D, or there is no current attachment, the new
	 * item simply replaces the old one. Otherwise the new image is drawn as a rounded icon onto
	 * the current image. The result is saved as a PNG over the image file of whichever item is
	 * kept, and that item becomes the attachment. Finally the preview and element count are
	 * updated and the progress overlay is hidden.
	 */
	public void setHistoryAttachment(HistoryItem historyItem) {
		
		boolean elementsOnBase = mAttachmentHistoryItem != null && mAttachmentPath != null
								&& (mAttachmentHistoryItem.is2D() || mAttachmentHistoryItem.is3D()) 
								&& (historyItem.is2D() || historyItem.is3D());
		
		if (mAttachmentHistoryItem != null && mAttachmentPath != null && !elementsOnBase) {
			Bitmap original = BitmapFactory.decodeFile(mAttachmentPath);
			
			
			boolean currentIs2Dor3D = mAttachmentHistoryItem.is2D() || mAttachmentHistoryItem.is3D();
			boolean newIs2Dor3D = historyItem.is2D() || historyItem.is3D();
			
			// The icon is a square a quarter of the base image's width, placed in the top-right
			// corner 20 px in. For an 800 px wide base: size 200, x = 800 − 200 − 20 = 580, y =
			// 20.
			float iconScale = 0.25f;
			float newBitmapMargin = 20;
			float newBitmapSize = original.getWidth() * iconScale;
			
			Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), original.getConfig());
	
			Canvas canvas = new Canvas(result);
			Matrix mainMatrix = new Matrix();
			canvas.drawBitmap(original, mainMatrix, null);
			
			String filePath = historyItem.getImagePath();
			Bitmap toAdd = BitmapFactory.decodeFile(filePath);
			
			Matrix addMatrix = new Matrix();
			float scaleX = newBitmapSize / (float)toAdd.getWidth();
			float scaleY = newBitmapSize / (float)toAdd.getHeight();
			// The larger of the two scales makes the added image cover the square. A 400×300 image
			// gets scale 0.667 and becomes about 267×200, and the clip then cuts off the part
			// beyond 200 px wide.
			float scale = Math.max(scaleX, scaleY);
			addMatrix.postScale(scale, scale);
			
			float x = original.getWidth() - newBitmapSize - newBitmapMargin;
			float y = newBitmapMargin;
			
			addMatrix.postTranslate(x, y);
			
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(4);
			paint.setAntiAlias(true);
			
			Path path = new Path();
			float cornerRadius = 60;
			path.addRoundRect(new RectF(x, y, x + newBitmapSize, y + newBitmapSize), cornerRadius , cornerRadius, Path.Direction.CW);
			canvas.drawPath(path, paint);
			
			// The outline is drawn first, then the canvas is clipped to the same rounded square so
			// the added image keeps the rounded corners.
			canvas.clipPath(path);
			canvas.drawBitmap(toAdd, addMatrix, null);
			
			String writeFilePath = filePath;
			HistoryItem itemToSave = historyItem;
			
			// When the current attachment is 2D or 3D and the new item is not, the composite
			// overwrites the current item's image and that item stays the attachment. In every
			// other case the new item's image file is overwritten and the new item is kept.
			if (currentIs2Dor3D && !newIs2Dor3D) {
				writeFilePath = mAttachmentHistoryItem.getImagePath();
				itemToSave = mAttachmentHistoryItem;
			}
			
			FileOutputStream out = null;
			try {
		       out = new FileOutputStream(writeFilePath);
		       result.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
			       e.printStackTrace();
			} finally {
		       try {
		           if (out != null) {
		               out.close();
		           }
		       } catch (IOException e) {
		           e.printStackTrace();
		       }
			}
			
			mAttachmentHistoryItem = itemToSave;
		}
		else
		{
			mAttachmentHistoryItem = historyItem;
		}
		
		mAttachmentPath = mAttachmentHistoryItem.getImagePath();
		
		// A 3D attachment records the controller's current element selection, and its size becomes
		// the count shown under the preview.
		if (mAttachmentHistoryItem instanceof HistoryItem3D ) {
			MessageController controller = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
			((HistoryItem3D)mAttachmentHistoryItem).setElementGuids(controller.getSelectedElements());
			
			//History item based on base elements
			setAttachment(controller.getSelectedElements().size());
		}
		else
		{
			//History item not based on base elements
			setAttachment(0);
		}
		// Ends the progress overlay started by the capture, camera or gallery buttons.
		stopProgress();
		
		
		
	}

	
}
