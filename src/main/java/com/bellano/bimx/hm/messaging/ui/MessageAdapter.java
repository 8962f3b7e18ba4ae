/*
 * Binds a list of messaging cells (section headers, messages and a show-all row) to list rows in
 * one of two modes that are fixed at construction: a conversation list or the message list of a
 * single thread. Cells are copied into a position-keyed map of wrappers. Each wrapper also holds
 * attachment image bytes, which a background thread per cell loads and then reports by posting
 * notifyDataSetChanged to the main thread, so that getView rebinds the row with the image. Taps,
 * long presses and attachment actions go to whichever listener is set, to the app's document
 * navigation for opening attachments, or to alert dialogs shown through the Activity's fragment
 * manager. Expanding a message row marks it read, and the row's child views are stored as view
 * tags so click handlers and animateMessageContentView can reach them later.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.dialogs.MessageAlert;
import com.bellano.bimx.hm.documentnavigation.TransitionItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem;
import com.bellano.bimx.hm.documentnavigation.history.HistoryItem3D;
import com.bellano.bimx.hm.messaging.MessageCellData;
import com.bellano.bimx.hm.messaging.MessageController;
import com.bellano.bimx.hm.messaging.MessageSectionHeader;
import com.bellano.bimx.hm.messaging.MessageShowAll;
import com.bellano.bimx.hm.teamworkclient.Contact;
import com.bellano.bimx.hm.teamworkclient.Message;
import com.bellano.bimx.utils.UIUtils;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class MessageAdapter extends BaseAdapter {
    /**
     * Used for inflating, for resources and for dialogs; DeleteMessageOrThread and
     * showMissingItemAlert cast it to Activity, so it must be an Activity whenever those can run.
     */
    private final Context mContext;
    /**
     * May be null. Every call through it inside getView and the show-all handler checks for null
     * first, but deleteConversation dereferences it directly.
     */
    private ConversationListView.ConversationsListViewListener mConversationListener;
    /**
     * May be null. getView and the show-all handler check it, deleteMessage does not, and
     * DeleteMessageOrThread prefers it over the conversation listener when both are set.
     */
    private MessageListView.MessageListListener mMessageListListener;
    /**
     * Final, so the mode never changes for this adapter. True gives conversation-list rows with a
     * thread icon and taps forwarded to the listener. False gives message-list rows that expand on
     * tap, show attachment previews and show a join/leave line.
     */
    private final boolean mFromConversationList;
    /**
     * When true, getView counts one more row at the end as not followed by another message and
     * hides the placeholder one position earlier.
     */
    private boolean mShowAll;
    
    /**
     * Keys are row positions 0 to n-1, filled in order by copyCellDataList. This is why getCount
     * can return the size and get(position) finds the cell for a row.
     */
    private final ConcurrentHashMap<Integer, CellInfo> mData = new ConcurrentHashMap<Integer, CellInfo>();
    
    /**
     * Keeps per-cell image state apart from the row views, because ListView reuses row views for
     * other positions while this state must stay with its cell.
     */
    private class CellInfo {
        public final MessageCellData data;
        /**
         * Written by the loader thread and read by getView on the main thread; volatile makes the
         * finished PNG bytes visible across the two threads. Null means the image is not loaded
         * yet or its decode produced no bitmap.
         */
        public volatile byte[] imageData;
        /**
         * Set once by startLoadImage and never cleared. Each cell therefore starts at most one
         * loader for as long as the cell exists, even if that load yields no bitmap.
         */
        public Thread imageLoader;
        
        public CellInfo(MessageCellData data) {
            this.data = data;
        }
    };
    
    /**
     * One shared instance is set on every show-all row. Any listener that is null is skipped, so
     * the same handler works in both modes.
     */
    private final View.OnClickListener mOnShowAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mConversationListener != null) {
                mConversationListener.onShowAllClick();
            }
            if (mMessageListListener != null) {
                mMessageListListener.onShowAllClick();
            }
        }
    };
    
    /**
     * The list is copied right away by copyCellDataList, which reads its size, so it must not be
     * null. Either listener can be attached later through the setters.
     */
    public MessageAdapter(Context ctx, ArrayList<MessageCellData> list, boolean isFromConversationList, boolean showAll) {
        super();
        mContext = ctx;
        mFromConversationList = isFromConversationList;
        mShowAll = showAll;
        copyCellDataList(list);
    }
    
    @Override
    public int getCount() {
        return mData.size();
    }
    
    /**
     * Returns the CellInfo wrapper rather than the MessageCellData itself, so a caller must read
     * its data field to reach the cell.
     */
    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }
    
    /**
     * Ids are plain positions. After setData replaces the contents, the same id names whatever
     * cell now sits at that position.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Must match the three values getItemViewType returns (0, 1, 2). ListView then hands getView a
     * convertView only from a row of the same type, and getView reuses it without checking which
     * layout it holds.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }
    
    /**
     * Header cells map to 0 and show-all cells to 2. Every other cell maps to 1, and getView casts
     * those to Message.
     */
    @Override
    public int getItemViewType(int position) {
        CellInfo cinfo = mData.get(position);
        if (cinfo.data instanceof MessageSectionHeader) {
            return 0;
        } else if (cinfo.data instanceof MessageShowAll) {
            return 2;
        } else {
            return 1;
        }
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row of the same type. Each branch must therefore
        // reset any child state it changes, or a value bound for an earlier position stays
        // visible.
        View view = convertView;
        int viewType = getItemViewType(pos);
        if (viewType == 0) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.message_sectionheader_view, null);
            }
            
            MessageSectionHeader header = (MessageSectionHeader) mData.get(pos).data;
            TextView text = (TextView) view.findViewById(R.id.messageheader_text);
            text.setText(header.getLabel());
            
            // Clears any listener on the header row, so tapping a header triggers no action.
            view.setOnClickListener(null);
        } else if (viewType == 1) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.message_item_view, null);
            }
            
            CellInfo cinfo = mData.get(pos);
            // Each type-1 cell is cast to Message here. A MessageCellData of another subclass that
            // is neither header nor show-all would throw ClassCastException.
            final Message message = (Message) cinfo.data;
            TextView contactsView = (TextView) view.findViewById(R.id.message_contacts);
            ContactDrawView icon = (ContactDrawView) view.findViewById(R.id.message_icon);
            // Runs in both modes. The message-list branch below draws the contact again for rows
            // that are open.
            drawToContact(icon, contactsView, message, mFromConversationList);
            
            TextView messageView = (TextView) view.findViewById(R.id.message_content);
            LinearLayout contentView = (LinearLayout) view.findViewById(R.id.message_content_layout);
            // Prefixes the body with the sender name or the "me" label, giving for example "Ann:
            // see level 2". With no sender name the body is shown alone.
            messageView.setText(formatUserAndContent(getSender(message.getSender()), message.getMessageText()));
            
            TextView attachmentTextView = (TextView) view.findViewById(R.id.message_attachment_text);
            attachmentTextView.setText(message.getAttachmentText());
            // The attachment text line is shown only while the message is open, and the expand and
            // collapse handlers switch it again.
            if (message.isOpen()) {
                attachmentTextView.setVisibility(View.VISIBLE);
                
            } else {
                attachmentTextView.setVisibility(View.GONE);
            }
            
            final TextView dateView = (TextView) view.findViewById(R.id.message_date);
            final TextView draftView = (TextView) view.findViewById(R.id.message_draft);
            final TextView pendingView = (TextView) view.findViewById(R.id.message_pending);
            final TextView importanceView = (TextView) view.findViewById(R.id.message_importance_icon);
            final LinearLayout attachmentViewLayout = (LinearLayout) view.findViewById(R.id.message_attachment_view);
            final View attachmentUnderlineView = view.findViewById(R.id.messageitem_attachment_underline);
            final AttachmentView attachmentView = (AttachmentView) view.findViewById(R.id.message_attachment);
            final TextView attachmentViewText = (TextView) view.findViewById(R.id.messagecompose_attachment_bimelements);
            final View attachmentSeparatorView = view.findViewById(R.id.message_attachment_separator);
            final TextView attachmentIconView = (TextView) view.findViewById(R.id.message_attachment_icon);
            
            if (message.isImportant()) {
                importanceView.setVisibility(View.VISIBLE);
            } else {
                importanceView.setVisibility(View.GONE);
            }
            
            if (message.displayAttachmentIndicator()) {
                attachmentIconView.setVisibility(View.VISIBLE);
            } else {
                attachmentIconView.setVisibility(View.GONE);
            }
            
            final LinearLayout convViewLayout = (LinearLayout) view.findViewById(R.id.message_actions_conv);
            final View convUnderLinView = view.findViewById(R.id.messageitem_actions_underline);
            
            // Incoming messages show a date, while outgoing ones show the pending label instead.
            // The draft check that follows overrides both and leaves only the draft label visible,
            // whatever the message's direction.
            if (!message.isOut()) {
                long time = System.currentTimeMillis();
                Date now = new Date(time);
                // "Yesterday" is taken as exactly 24 hours before now, then compared by calendar
                // day in the device's local zone. The displayed time is formatted in the same
                // zone.
                Date yesterday = new Date(time - 24L * 60 * 60 * 1000);
                String todayText;
                
                // Date.getDate, getMonth and getYear give the calendar day, month and year in the
                // default time zone. getYear counts from 1900 on both sides, so the comparisons
                // still hold.
                int today = now.getDate();
                int month = now.getMonth();
                int year = now.getYear();
                
                Date emailDate = message.getDate();
                int emailDay = emailDate.getDate();
                int emailMonth = emailDate.getMonth();
                int emailYear = emailDate.getYear();
                
                // Worked case: viewed at 00:30, a message from 00:10 the same day shows "00:10".
                // One from 23:50 the evening before is not today, but it shares the calendar day
                // of the instant 24 hours back (00:30 the previous day), so it shows the yesterday
                // label. Anything older shows the month abbreviation, two-digit day and four-digit
                // year.
                if (emailDay == today && month == emailMonth && year == emailYear) {
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    sdf.setTimeZone(TimeZone.getDefault());
                    todayText = sdf.format(emailDate);
                } else if (emailDay == yesterday.getDate() && emailMonth == yesterday.getMonth()
                        && emailYear == yesterday.getYear()) {
                    todayText = mContext.getResources().getString(R.string.messageitem_date_yesterday);
                } else {
                    // SimpleDateFormat built from a pattern alone uses the default locale, so the
                    // month abbreviation follows the device language.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                    sdf.setTimeZone(TimeZone.getDefault());
                    todayText = sdf.format(emailDate);
                }
                dateView.setText(todayText);
                dateView.setVisibility(View.VISIBLE);
                draftView.setVisibility(View.GONE);
                pendingView.setVisibility(View.GONE);
            } else {
                dateView.setVisibility(View.GONE);
                draftView.setVisibility(View.GONE);
                pendingView.setVisibility(View.VISIBLE);
            }
            if (message.isDraft()) {
                dateView.setVisibility(View.GONE);
                draftView.setVisibility(View.VISIBLE);
                pendingView.setVisibility(View.GONE);
            }
            
            View contentPlaceholder = view.findViewById(R.id.message_placeholder_view);
            View contentPlaceholderSeparator = view.findViewById(R.id.message_placeholder_separator);
            
            final LinearLayout contactleftView = (LinearLayout) view.findViewById(R.id.message_contactleft_view);
            final TextView contactleftTextView = (TextView) view.findViewById(R.id.message_contactleft_text);
            
            // The join/leave line, the placeholder, the attachment preview and the open/closed
            // layout appear only in the message list.
            if (!mFromConversationList) {
                // Compares this message's participants with the message in the row above. The
                // result is empty or null when nothing changed or when the row above is not a
                // message.
                String extraInfo = getExtraContactInfo(pos);
                if (TextUtils.isEmpty(extraInfo)) {
                    contactleftView.setVisibility(View.GONE);
                } else {
                    contactleftTextView.setText(extraInfo);
                    contactleftView.setVisibility(View.VISIBLE);
                }
                
                // Example: with 5 rows and mShowAll true, positions 0 to 2 show the placeholder
                // and separator, and position 3 and the row after it hide them. With mShowAll
                // false, only the last row hides them.
                if (pos < getCount() - (mShowAll ? 2 : 1)) {
                    contentPlaceholder.setVisibility(View.VISIBLE);
                    contentPlaceholderSeparator.setVisibility(View.VISIBLE);
                } else {
                    contentPlaceholder.setVisibility(View.GONE);
                    contentPlaceholderSeparator.setVisibility(View.GONE);
                }
                
                if (message.displayAttachmentIndicator()) {
                    // inJustDecodeBounds reads only the stored width and height without allocating
                    // pixels, so the row can be sized before the full image is loaded.
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(message.getAttachment().getImagePath(), bmOptions);
                    // The preview height is the image's height-to-width ratio times a target
                    // width. That width is 300 minus the margin value, converted from dp to
                    // pixels. Example: a 400x300 image gives ratio 0.75; with a margin value of 20
                    // on a density-2 screen the width is 560 px and the height becomes 420 px.
                    float ratio = (float) bmOptions.outHeight / (float) bmOptions.outWidth;
                    ViewGroup.LayoutParams lp = attachmentView.getLayoutParams();
                    int sidePaddings = (int) mContext.getResources().getDimension(R.dimen.messageitem_attachmentview_margin_left); 
                    int widthPixels = 300 - sidePaddings;  
                    float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthPixels, mContext.getResources().getDisplayMetrics());
                    int height = (int) (ratio * width);
                    lp.height = height;
                    attachmentView.setLayoutParams(lp);
                    
                    // Bytes cached by an earlier load are decoded right here on the main thread.
                    // Otherwise a background load starts, and its later notifyDataSetChanged
                    // rebinds this row with the bytes it cached.
                    byte[] imageData = cinfo.imageData;
                    if (imageData != null) {
                        attachmentView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
                    } else {
                        startLoadImage(pos);
                    }
                    attachmentSeparatorView.setVisibility(View.VISIBLE);
                    
                } else {
                    // With no attachment indicator, zero height collapses the preview. The null
                    // bitmap drops any image left on a recycled row, and the action row and
                    // underlines are hidden.
                    ViewGroup.LayoutParams lp = attachmentView.getLayoutParams();
                    lp.height = 0;
                    attachmentView.setLayoutParams(lp);
                    attachmentUnderlineView.setVisibility(View.GONE);
                    convViewLayout.setVisibility(View.GONE);
                    convUnderLinView.setVisibility(View.GONE);
                    attachmentView.setImageBitmap(null);
                }
                
                // Open rows allow up to 100 lines and show the attachment panel and action row
                // when there is an attachment. Closed rows clip the body to 3 lines and hide all
                // of these.
                if (message.isOpen()) {
                    messageView.setMaxLines(100);
                    messageView.setText(formatUserAndContent(getSender(message.getSender()), message.getMessageText()));
                    if (message.getAttachment() != null) {
                        attachmentViewLayout.setVisibility(View.VISIBLE);
                        if (message.getAttachment() instanceof HistoryItem3D) {
                            // For a 3D attachment the label counts its element GUIDs; 4 GUIDs give
                            // "(4) " followed by the resource text. Other attachments hide this
                            // label.
                            attachmentViewText.setText(String.format("(%s) %s", String
                                    .valueOf(((HistoryItem3D) message.getAttachment()).getElementGuids().size()), mContext
                                    .getResources().getString(R.string.messagecompose_attachment_bimelements_text)));
                            attachmentViewText.setVisibility(View.VISIBLE);
                        } else {
                            attachmentViewText.setVisibility(View.GONE);
                        }
                        attachmentUnderlineView.setVisibility(View.VISIBLE);
                        convViewLayout.setVisibility(View.VISIBLE);
                        convUnderLinView.setVisibility(View.VISIBLE);
                    }
                    drawToContact(icon, contactsView, message, mFromConversationList);
                } else {
                    messageView.setMaxLines(3);
                    messageView.setText(formatUserAndContent(getSender(message.getSender()), message.getMessageText()));
                    attachmentViewLayout.setVisibility(View.GONE);
                    attachmentViewText.setVisibility(View.GONE);
                    attachmentUnderlineView.setVisibility(View.GONE);
                    attachmentSeparatorView.setVisibility(View.GONE);
                    convViewLayout.setVisibility(View.GONE);
                    convUnderLinView.setVisibility(View.GONE);
                }
                
            } else {
                // Conversation rows never show the placeholder but always show its separator.
                contentPlaceholder.setVisibility(View.GONE);
                contentPlaceholderSeparator.setVisibility(View.VISIBLE);
            }
            
            final TextView listIcon = (TextView) view.findViewById(R.id.message_list_icon);
            if (mFromConversationList) {
                // A thread with more than one message gets the many-messages icon, and a single
                // message gets the one-message icon.
                if (message.getThreadMessageNumber() > 1) {
                    listIcon.setText(R.string.ICON_MESSAGING_MANYMSG);
                } else {
                    listIcon.setText(R.string.ICON_MESSAGING_ONEMSG);
                }
            } else {
                listIcon.setVisibility(View.GONE);
            }
            
            // The preview image is tappable only in the message list. The handler reads the
            // attachment from the captured message when it is tapped, not when the row is bound.
            if (!mFromConversationList) {
                attachmentView.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        HistoryItem attachmentHistoryItem = message.getAttachment();
                        // There are three outcomes. An openable item is opened; a 2D or 3D item
                        // that cannot be opened raises the missing-item alert; any other item is
                        // ignored.
                        if (BaseApplication.getInstance().getDocumentNavigation().canOpenHistoryItem(attachmentHistoryItem)) {
                            if (attachmentHistoryItem instanceof HistoryItem3D) {
                                // The TransitionItem carries a Runnable that selects the message's
                                // BIM elements, and it is handed to openHistoryItem with the item.
                                // The selection therefore belongs to the opening transition and is
                                // not called directly here.
                                TransitionItem openTransition = new TransitionItem("MessageAdapter::getView()", new Runnable() {
                                    public void run() {
                                        selectObjectsInMessage(message);
                                    }
                                }, BaseApplication.getInstance().getDocumentNavigation());
                                BaseApplication.getInstance().getDocumentNavigation()
                                        .openHistoryItem(attachmentHistoryItem, openTransition, false);
                            } else {
                                // Non-3D items get setCalculateScale(true) before opening and have
                                // no transition or element selection.
                                attachmentHistoryItem.setCalculateScale(true);
                                BaseApplication.getInstance().getDocumentNavigation()
                                        .openHistoryItem(attachmentHistoryItem, null, false);
                            }
                        } else if (attachmentHistoryItem.is2D() || (attachmentHistoryItem).is3D()) {
                            showMissingItemAlert();
                        }
                        
                    }
                });
            }
            
            // In the conversation list, a tap forwards the message to the conversation listener,
            // using the draft callback for drafts and the item callback otherwise.
            if (mFromConversationList) {
                if (message.isDraft()) {
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mConversationListener != null) {
                                mConversationListener.onDraftClick(message);
                            }
                        }
                    });
                } else {
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mConversationListener != null) {
                                mConversationListener.onItemClick(message);
                            }
                        }
                    });
                }
            } else {
                // In the message list, a draft tap goes to the listener, while other messages
                // toggle open and closed in place.
                if (message.isDraft()) {
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mMessageListListener != null) {
                                mMessageListListener.onClickDraft(message);
                            }
                        }
                    });
                    
                } else {
                    // These tags let the click handler read the child views back from the clicked
                    // view v. Because v is this same row, they are the views found above for the
                    // current bind.
                    view.setTag(R.id.messageitem_contact_icon_id, icon);
                    view.setTag(R.id.messageitem_contact_text_id, contactsView);
                    view.setTag(R.id.messageitem_content_text_id, messageView);
                    view.setTag(R.id.messageitem_contentview_id, contentView);
                    view.setTag(R.id.messageitem_attachment_view_id, attachmentViewLayout);
                    view.setTag(R.id.messagecompose_attachment_bimelements, attachmentViewText);
                    view.setTag(R.id.messageitem_attachment_underline_id, attachmentUnderlineView);
                    view.setTag(R.id.messageitem_conv_view_id, convViewLayout);
                    view.setTag(R.id.messageitem_actions_underline, convUnderLinView);
                    view.setTag(R.id.messageitem_attachment_id, attachmentView);
                    view.setTag(R.id.messageitem_attachment_separator, attachmentSeparatorView);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContactDrawView icon = (ContactDrawView) v.getTag(R.id.messageitem_contact_icon_id);
                            TextView contactsText = (TextView) v.getTag(R.id.messageitem_contact_text_id);
                            TextView contentText = (TextView) v.getTag(R.id.messageitem_content_text_id);
                            LinearLayout contentLayout = (LinearLayout) v.getTag(R.id.messageitem_contentview_id);
                            LinearLayout attachmentViewLayout = (LinearLayout) v.getTag(R.id.messageitem_attachment_view_id);
                            TextView attachmentViewText = (TextView) v.getTag(R.id.messagecompose_attachment_bimelements);
                            View attachmentUnderlineView = (View) v.getTag(R.id.messageitem_attachment_underline_id);
                            LinearLayout conversationView = (LinearLayout) v.getTag(R.id.messageitem_conv_view_id);
                            View conversationUnderlineView = (View) v.getTag(R.id.messageitem_actions_underline);
                            AttachmentView attachmentView = (AttachmentView) v.getTag(R.id.messageitem_attachment_id);
                            View attachmentSeparatorView = (View) v.getTag(R.id.messageitem_attachment_separator);
                            
                            // The tap toggles the open flag stored on the message, so the next
                            // getView for this position binds the same state.
                            if (message.isOpen()) {
                                message.setOpen(false);
                                attachmentUnderlineView.setVisibility(View.GONE);
                                conversationUnderlineView.setVisibility(View.GONE);
                                
                                // The body is reset to 3 lines only when it now wraps past 3 lines
                                // or the message has an attachment. A short message without an
                                // attachment keeps its text as it is.
                                if (contentText.getLineCount() > 3 || message.getAttachment() != null) {
                                    contentText.setMaxLines(3);
                                    contentText.setText(formatUserAndContent(getSender(message.getSender()), message
                                            .getMessageText()));
                                }
                                attachmentViewLayout.setVisibility(View.GONE);
                                // attachmentTextView is the local view captured from this getView
                                // call, not read from a tag.
                                attachmentTextView.setVisibility(View.GONE);
                                attachmentViewText.setVisibility(View.GONE);
                                attachmentUnderlineView.setVisibility(View.GONE);
                                conversationView.setVisibility(View.GONE);
                                conversationUnderlineView.setVisibility(View.GONE);
                            } else {
                                message.setOpen(true);
                                // Copies the same child views onto the attachment view under the
                                // separate _a ids. animateMessageContentView reads them back from
                                // there, so all of these tags must be set before it is called
                                // below.
                                attachmentView.setTag(R.id.messageitem_contact_icon_id_a, icon);
                                attachmentView.setTag(R.id.messageitem_contact_text_id_a, contactsText);
                                attachmentView.setTag(R.id.messageitem_content_text_id_a, contentText);
                                attachmentView.setTag(R.id.messageitem_contentview_id_a, contentLayout);
                                attachmentView.setTag(R.id.messageitem_attachment_view_id_a, attachmentViewLayout);
                                attachmentView.setTag(R.id.messagecompose_attachment_bimelements, attachmentViewText);
                                attachmentView.setTag(R.id.messageitem_attachment_underline_id_a, attachmentUnderlineView);
                                attachmentView.setTag(R.id.messageitem_conv_view_id_a, conversationView);
                                attachmentView.setTag(R.id.messageitem_convaction_underline_id_a, conversationUnderlineView);
                                attachmentView.setTag(R.id.messageitem_attachment_separator_a, attachmentSeparatorView);
                                // The message is marked read locally and through the teamwork
                                // message controller by its mail id before the redraw.
                                // drawToContact inside animateMessageContentView then sees the new
                                // read status.
                                message.setReadStatus(true);
                                BaseApplication.getInstance().getDocumentNavigation().getTWMessageController()
                                        .setMailRead(message.getMailId());
                                MessageAdapter.this.animateMessageContentView(attachmentView, message);
                                // The attachment text line reappears only when the text is
                                // non-empty. isEmpty is called on it directly, so
                                // getAttachmentText must not return null here.
                                if (!message.getAttachmentText().isEmpty()) {
                                    attachmentTextView.setVisibility(View.VISIBLE);
                                }
                            }
                            
                        }
                    });
                }
            }
            
            // A long press on any message row in either mode opens the delete confirmation for
            // that message through DeleteMessageOrThread.
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DeleteMessageOrThread(message);
                    // Returning true consumes the long press, so the row's click does not also
                    // fire.
                    return true;
                }
            });
            
            // Delete disabled for attachment
            attachmentViewLayout.setOnLongClickListener(null);
            
            // The open action label is chosen only for messages with an attachment. An openable
            // item gets the open text, an unopenable 2D or 3D item gets the missing text, and any
            // other item hides the label.
            TextView openView = (TextView) view.findViewById(R.id.message_actions_conv_open);
            HistoryItem attachment = message.getAttachment();
            if (attachment != null) {
                if (BaseApplication.getInstance().getDocumentNavigation().canOpenHistoryItem(attachment)) {
                    openView.setText(mContext.getResources().getString(R.string.message_actions_conv_open));
                } else {
                    if (attachment.is2D() || attachment.is3D()) {
                        openView.setText(mContext.getResources().getString(R.string.message_actions_conv_missing));
                    } else {
                        openView.setVisibility(View.GONE);
                    }
                }
            }
            // Follows the same three outcomes as a tap on the preview image, but first checks for
            // a null attachment. On phones it also closes the message popup after opening a non-3D
            // item.
            openView.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    HistoryItem attachmentHistoryItem = message.getAttachment();
                    if (attachmentHistoryItem != null) {
                        if (BaseApplication.getInstance().getDocumentNavigation().canOpenHistoryItem(attachmentHistoryItem)) {
                            if (attachmentHistoryItem instanceof HistoryItem3D) {
                                TransitionItem openTransition = new TransitionItem("MessageAdapter::getView::onClick()", new Runnable() {
                                    public void run() {
                                        selectObjectsInMessage(message);
                                    }
                                }, BaseApplication.getInstance().getDocumentNavigation());
                                BaseApplication.getInstance().getDocumentNavigation()
                                        .openHistoryItem(attachmentHistoryItem, openTransition, false);
                            } else {
                                attachmentHistoryItem.setCalculateScale(true);
                                BaseApplication.getInstance().getDocumentNavigation()
                                        .openHistoryItem(attachmentHistoryItem, null, false);
                                // isTablet false means a phone layout, where the message popup
                                // would otherwise stay over the opened document.
                                if (!UIUtils.isTablet(mContext)) {
                                    BaseApplication.getInstance().getDocumentNavigation().getMessageController().closePopup();
                                }
                            }
                        } else if (attachmentHistoryItem.is2D() || (attachmentHistoryItem).is3D()) {
                            showMissingItemAlert();
                        }
                    }
                    
                }
            });
            
            TextView enlargeView = (TextView) view.findViewById(R.id.message_actions_conv_enlarge);
            // Passes the whole message to the message controller's enlarge view, but only when it
            // has an attachment.
            enlargeView.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (message.getAttachment() != null) {
                        BaseApplication.getInstance().getDocumentNavigation().getMessageController().showEnlarge(message);
                    }
                }
            });
            
        } else if (viewType == 2) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(R.layout.message_showall_view, null);
            }
            
            // Show-all rows carry no data; they only get the shared listener.
            view.setOnClickListener(mOnShowAllClickListener);
        }
        return view;
    }
    
    // Decodes the attachment image in the background, caches it as PNG bytes and refreshes the list.
    private void startLoadImage(int pos) {
        // The thread holds the CellInfo itself rather than the position. If setData replaces the
        // map while it runs, the bytes land in the discarded cell and only the refresh takes
        // effect.
        final CellInfo cinfo = mData.get(pos);
        if (cinfo.imageLoader == null) {
            // The image path is read on the calling main thread. Only the full decode and PNG
            // encoding run on the new thread.
            final String url = ((Message) cinfo.data).getAttachment().getImagePath();
            cinfo.imageLoader = new Thread(new Runnable() {
                @Override
                public void run() {
                    // decodeFile returns null for a missing or undecodable file. Nothing is cached
                    // or posted then, and because imageLoader stays set, later binds do not start
                    // another load for this cell.
                    Bitmap bitmap = BitmapFactory.decodeFile(url);
                    if (bitmap != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The image is re-encoded as PNG, which is lossless, so the quality value
                        // 100 has no effect. The bytes are kept instead of the Bitmap, the Bitmap
                        // is recycled at once to free its pixels, and each later bind decodes a
                        // fresh Bitmap from the bytes.
                        bitmap.compress(CompressFormat.PNG, 100, stream);
                        cinfo.imageData = stream.toByteArray();
                        bitmap.recycle();
                        // Adapter changes must be reported on the main thread, so the refresh is
                        // posted to the main looper instead of being called from the loader
                        // thread.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
            cinfo.imageLoader.start();
        }
    }
    
    /**
     * Forwards the deletion to the message-list listener, which must be set before this is called
     * because it is used without a null check.
     */
    public void deleteMessage(Message message) {
        mMessageListListener.deleteMessage(message);
    }
    
    /**
     * Drafts are deleted by mail id, and other messages by deleting their whole thread. The
     * conversation listener must be set, as it is used without a null check.
     */
    public void deleteConversation(Message message) {
        if (message.isDraft()) {
            mConversationListener.deleteDraft(message.getMailId());
        } else {
            mConversationListener.deleteThread(message);
        }
    }
    
    public void setConversationListener(ConversationListView.ConversationsListViewListener listener) {
        mConversationListener = listener;
    }
    
    public void setMessageListListener(MessageListView.MessageListListener listener) {
        mMessageListListener = listener;
    }
    
    /**
     * Replaces every cell and the show-all flag, which also discards cached image bytes and loader
     * state. It does not call notifyDataSetChanged, so the list redraws only when that is called.
     */
    public void setData(ArrayList<MessageCellData> list, boolean showAll) {
        mShowAll = showAll;
        copyCellDataList(list);
    }
    
    /**
     * Clearing first removes keys past the new size. For example, refilling 5 cells with 3 leaves
     * only keys 0 to 2, and getCount becomes 3.
     */
    private void copyCellDataList(ArrayList<MessageCellData> list) {
        mData.clear();
        for (int i = 0; i < list.size(); i++) {
            mData.put(i, new CellInfo(list.get(i)));
        }
    }
    
    /**
     * Redraws a row in its open state from the child views stored as _a tags on the attachment
     * view by the click handler. Each tag must be present, because every view read here is used
     * without a null check.
     */
    private void animateMessageContentView(AttachmentView view, Message message) {
        TextView contentText = (TextView) view.getTag(R.id.messageitem_content_text_id_a);
        LinearLayout attachmentViewLayout = (LinearLayout) view.getTag(R.id.messageitem_attachment_view_id_a);
        TextView attachmentViewText = (TextView) view.getTag(R.id.messagecompose_attachment_bimelements);
        LinearLayout conversationView = (LinearLayout) view.getTag(R.id.messageitem_conv_view_id_a);
        View conversationUnderlineView = (View) view.getTag(R.id.messageitem_convaction_underline_id_a);
        ContactDrawView icon = (ContactDrawView) view.getTag(R.id.messageitem_contact_icon_id_a);
        TextView contactsText = (TextView) view.getTag(R.id.messageitem_contact_text_id_a);
        View attachmentUnderlineView = (View) view.getTag(R.id.messageitem_attachment_underline_id_a);
        View attachmentSeparatorView = (View) view.getTag(R.id.messageitem_attachment_separator_a);
        
        contentText.setMaxLines(100);
        contentText.setText(formatUserAndContent(getSender(message.getSender()), message.getMessageText()));
        // The separator appears when the body wraps past 3 lines or the message has an attachment.
        // The attachment case also shows the panel, the action row and both underlines.
        if (contentText.getLineCount() > 3) {
            attachmentSeparatorView.setVisibility(View.VISIBLE);
        }
        if (message.getAttachment() != null) {
            attachmentSeparatorView.setVisibility(View.VISIBLE);
            attachmentViewLayout.setVisibility(View.VISIBLE);
            // Uses the same "(count) label" format as getView; for example, 2 element GUIDs give
            // "(2) " followed by the resource text.
            if (message.getAttachment() instanceof HistoryItem3D) {
                attachmentViewText.setText(String.format("(%s) %s",
                        String.valueOf(((HistoryItem3D) message.getAttachment()).getElementGuids().size()),
                        mContext.getResources().getString(R.string.messagecompose_attachment_bimelements_text)));
                attachmentViewText.setVisibility(View.VISIBLE);
            } else {
                attachmentViewText.setVisibility(View.GONE);
            }
            attachmentUnderlineView.setVisibility(View.VISIBLE);
            conversationView.setVisibility(View.VISIBLE);
            conversationUnderlineView.setVisibility(View.VISIBLE);
        }
        // Draws the contact again so the icon reflects the read status set just before this call.
        drawToContact(icon, contactsText, message, mFromConversationList);
    }
    
    /**
     * Returns the content alone when the user is null or empty, and otherwise "user: content"; for
     * example, "Ann" and "hi" give "Ann: hi".
     */
    private CharSequence formatUserAndContent(String user, String content) {
        if (TextUtils.isEmpty(user)) {
            return content;
        } else {
            return String.format("%s: %s", user, content);
        }
    }
    
    /**
     * Worked case: the row above has users A and B, and this row has A and C. Then joins is "C"
     * and leaves is "B", and each list is followed by its label string. Position 0 returns null,
     * and a non-message neighbour returns the empty string.
     */
    private String getExtraContactInfo(int position) {
        String joins = null;
        String leaves = null;
        
        if (position <= 0) {
            return null;
        }
        
        Message current = null;
        Message previous = null;
        
        MessageCellData currentData = mData.get(position).data;
        MessageCellData previousData = mData.get(position - 1).data;
        
        if (currentData instanceof Message && previousData instanceof Message) {
            current = (Message) currentData;
            previous = (Message) previousData;
            
            ArrayList<String> joinedUsers = diff(current, previous);
            // A null diff becomes a null string, which the isEmpty checks below skip.
            joins = joinedUsers != null ? TextUtils.join(", ", joinedUsers) : null;
            
            ArrayList<String> leavedUsers = diff(previous, current);
            leaves = leavedUsers != null ? TextUtils.join(", ", leavedUsers) : null;
        }
        
        // Both parts are appended with no separator between them, and the result is "" when
        // neither list has names.
        String text = "";
        if (!TextUtils.isEmpty(joins)) {
            text += String.format("%s %s", joins, mContext.getResources().getString(R.string.message_item_contactleft_text));
        }
        if (!TextUtils.isEmpty(leaves)) {
            text += String
                    .format("%s %s", leaves, mContext.getResources().getString(R.string.message_item_contactjoin_text));
        }
        
        return text;
    }
    
    /**
     * Returns the names in first that second lacks, in first's order and with duplicates kept. It
     * returns null rather than an empty list when there are none. contains scans list2 for each
     * name, so the cost is the product of the two sizes.
     */
    private ArrayList<String> diff(Message first, Message second) {
        ArrayList<String> list1 = first.allUserName();
        ArrayList<String> list2 = second.allUserName();
        
        ArrayList<String> diff = null;
        for (String s : list1) {
            if (!list2.contains(s)) {
                if (diff == null) {
                    diff = new ArrayList<String>();
                }
                diff.add(s);
            }
        }
        return diff;
    }
    
    /**
     * The conversation list shows the thread's users and the receivers' colours. The message list
     * shows the sender, or the "me" label, with the sender's colour. In both modes the photo is
     * turned off and the view is invalidated so the custom drawing uses the new data.
     */
    private void drawToContact(ContactDrawView drawview, TextView toObject, Message message, boolean fromConversationList) {
        if (fromConversationList) {
            // A draft with no other users in its thread shows the no-recipient label instead of an
            // empty user list.
            if (message.isDraft() && message.getThreadUsersButMe().size() == 0) {
                toObject.setText(R.string.messageitem_content_norecipient);
            } else {
                toObject.setText(message.threadUsersStringAbbreviated(false, mContext.getResources().getString(
                        R.string.messageitem_content_sender_me)));
            }
            drawview.setData(message.getReceiversColors(), message.getReadStatus());
            drawview.setShowPhoto(false);
            drawview.invalidate();
        } else {
            toObject.setText(senderNameOrMe(message));
            // With no sender, setData is skipped and only the photo flag and redraw are applied.
            if (message.getSender() != null) {
                drawview.setData(message.getSender().getColor(), message.getReadStatus());
            }
            drawview.setShowPhoto(false);
            drawview.invalidate();
        }
    }
    
    /**
     * Matches the current user by name. For example, a sender named "Ann" while the current user
     * is "Ann" gives the "me" label. A null sender or name yields null, which formatUserAndContent
     * treats as no prefix.
     */
    private String getSender(Contact sender) {
        String result = null;
        if (sender != null) {
            result = sender.getName();
        }
        Contact currentUser = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController().getCurrentUser();
        if (currentUser != null && result != null && result.equals(currentUser.getName())) {
            result = mContext.getResources().getString(R.string.messageitem_content_sender_me);
        }
        return result;
    }
    
    /**
     * The message-list listener takes priority when both listeners are set, and no dialog is shown
     * when neither is set. The dialog is shown through the Activity's fragment manager under the
     * tag "dialog".
     */
    private void DeleteMessageOrThread(Message message) {
        FragmentManager fragmentManager = ((Activity) mContext).getFragmentManager();
        if (mMessageListListener != null) {
            MessageAlert.create(MessageAlert.Type.DeleteMessage, this, message).show(fragmentManager, "dialog");
        } else if (mConversationListener != null) {
            MessageAlert.create(MessageAlert.Type.DeleteConversation, this, message).show(fragmentManager, "dialog");
        }
    }
    
    /**
     * Reached only from branches that checked the attachment is a HistoryItem3D, so the cast
     * holds. The old selection is cleared first, so the result is exactly this message's elements,
     * and each GUID is upper-cased before it is added; for example, "a1b2" becomes "A1B2".
     */
    private void selectObjectsInMessage(Message message) {
        MessageController ctrl = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
        ctrl.clearSelection();
        for (String elementGuid : ((HistoryItem3D) message.getAttachment()).getElementGuids()) {
            ctrl.addSelectedElement(elementGuid.toUpperCase());
        }
        ctrl.refreshBimElementSelectView();
    }
    
    /**
     * Shares the Activity requirement on mContext and the "dialog" fragment tag with
     * DeleteMessageOrThread.
     */
    private void showMissingItemAlert() {
        FragmentManager fragmentManager = ((Activity) mContext).getFragmentManager();
        MessageAlert.create(MessageAlert.Type.MissingItem).show(fragmentManager, "dialog");
    }
    
    /**
     * Matches the current user by server id rather than by name as getSender does, and requires
     * getCurrentUser to be non-null whenever the message has a sender. A message without a sender
     * falls back to its stored missing-sender name.
     */
    private String senderNameOrMe(Message message) {
        if (message.getSender() != null) {
            Contact currentUser = BaseApplication.getInstance().getDocumentNavigation().getTWMessageController().getCurrentUser();
            if (message.getSender().getUserServerID().equals(currentUser.getUserServerID())) {
                return mContext.getResources().getString(R.string.messageitem_content_sender_me);
            } else {
                return message.getSenderName();
            }
        } else {
            return message.getMissingSenderName();
        }
    }
}
