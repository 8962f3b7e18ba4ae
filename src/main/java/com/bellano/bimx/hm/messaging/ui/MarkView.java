/*
 * Shows an image attachment full screen and, in mark mode, lets the user draw over it and save the
 * result. The image at the given path is loaded into a MarkDrawView and kept as PNG bytes; touch
 * events become strokes, four colour buttons set the pen and swap their icons, and undo and clear
 * edit the stroke list. Save renders the strokes over the kept bytes, writes the result back to
 * the same path, hands that path with the thread and message ids to the listener, and closes the
 * screen through MessageController. With showMark false the left button reads back and closes the
 * screen without saving, and the title and clear button are hidden.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.hm.messaging.MessageController;

import java.io.ByteArrayOutputStream;

public class MarkView extends LinearLayout {
    private TextView mMarkTitle;
    private MarkDrawView mImageView; 
    private LinearLayout mMarkActions;
    private TextView mMarkActionRed;
    private TextView mMarkActionYellow;
    private TextView mMarkActionGreen;
    private TextView mMarkActionBlue;
    private TextView mMarkActionUndo;
    private TextView mSave;
    private TextView mClear;
    private LayoutInflater mInflate;
    /**
     * Receives the saved image path with the thread and message ids; it must be set before save is
     * tapped in mark mode.
     */
    private NewMessageView.MarkAttachmentListener mListener;
    /**
     * Time in milliseconds of the last recorded touch sample, used to thin out move events.
     */
    private long myTimer;
    private String mPath;
    /**
     * PNG bytes of the unmarked image, used as the background when saving; stays null if the file
     * could not be decoded.
     */
    private byte[] mBitmapData;
    private boolean mShowMark;
    private String mThreadId;
    private int mMsgId;


    public MarkView(Context context, String path, boolean showMark) {
        super(context);
        mInflate = LayoutInflater.from(context);
        mPath = path;
        mShowMark = showMark;
        init();
    }

    /**
     * These ids are only passed on to saveAttachment, so they must be set before save is tapped.
     */
    public void setMessageData( String threadId, int msgId) {
        mThreadId = threadId;
        mMsgId = msgId;
    }

    private void init() {
        mInflate.inflate(R.layout.message_mark_view, this);
        mMarkTitle = (TextView) findViewById(R.id.mark_title);
        mImageView = (MarkDrawView) findViewById(R.id.mark_image);
        mMarkActions = (LinearLayout) findViewById(R.id.mark_actions_layout);
        mMarkActionRed = (TextView) findViewById(R.id.mark_action_red);
        mMarkActionRed.setText(R.string.ICON_MESSAGING_MARKUP_PEN);
        // Each colour handler sets the pen colour and gives only the chosen button the pen icon.
        // It can reference the buttons assigned further down because clicks only arrive after init
        // has finished.
        mMarkActionRed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageView.setColor(getResources().getColor(R.color.messagemark_actions_red_tcolor));
                mMarkActionRed.setText(R.string.ICON_MESSAGING_MARKUP_PEN);
                mMarkActionBlue.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
                mMarkActionGreen.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
                mMarkActionYellow.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
            }
        });
        mMarkActionYellow = (TextView) findViewById(R.id.mark_action_yellow);
        mMarkActionYellow.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
        mMarkActionYellow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageView.setColor(getResources().getColor(R.color.messagemark_actions_yellow_tcolor));
                mMarkActionRed.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
                mMarkActionBlue.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
                mMarkActionGreen.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
                mMarkActionYellow.setText(R.string.ICON_MESSAGING_MARKUP_PEN);
            }
        });
        mMarkActionGreen = (TextView) findViewById(R.id.mark_action_green);
        mMarkActionGreen.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
        mMarkActionGreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageView.setColor(getResources().getColor(R.color.messagemark_actions_green_tcolor));
                mMarkActionRed.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
                mMarkActionBlue.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
                mMarkActionGreen.setText(R.string.ICON_MESSAGING_MARKUP_PEN);
                mMarkActionYellow.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
            }
        });
        mMarkActionBlue = (TextView) findViewById(R.id.mark_action_blue);
        mMarkActionBlue.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
        mMarkActionBlue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageView.setColor(getResources().getColor(R.color.messagemark_actions_blue_tcolor));
                mMarkActionRed.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
                mMarkActionBlue.setText(R.string.ICON_MESSAGING_MARKUP_PEN);
                mMarkActionGreen.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
                mMarkActionYellow.setText(R.string.ICON_MESSAGING_MARKUP_POTTY);
            }
        });
        mMarkActionUndo = (TextView) findViewById(R.id.mark_action_undo);
        mMarkActionUndo.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Removes the newest committed stroke, and invalidate redraws the view without it.
                mImageView.removeLast();
                mImageView.invalidate();
            }
        });
        // The draw view saves to the same path the image is loaded from, so saving overwrites the
        // original file.
        mImageView.setImagePath(mPath);
        // The file is re-encoded to PNG bytes now, so saveRenderedBitmap works from an unmarked
        // copy even after the file is replaced. An unreadable file shows no image and saves none.
        Bitmap bitPic = BitmapFactory.decodeFile(mPath);
        if (bitPic != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitPic.compress(Bitmap.CompressFormat.PNG, 100, stream);
            mBitmapData = stream.toByteArray();
        }
        // A null bitmap from an unreadable file leaves the view without an image.
        mImageView.setImageBitmap(bitPic);
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN starts a stroke with its first point, MOVE adds sampled points, and UP or
                // CANCEL add a final point and commit the stroke. A tap without movement therefore
                // gives a two-point stroke. Returning true consumes the event so that later moves
                // of the gesture are delivered.
                switch(event.getActionMasked()){
                case MotionEvent.ACTION_DOWN:
                    Point current = new Point((int)event.getX(), (int)event.getY());
                    mImageView.addPoint(current);
                    myTimer = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // sample move points at most every 30 ms
                    if(System.currentTimeMillis()-myTimer > 30 ){
                        // Example: with the last sample at 0 ms, moves at 20 and 31 ms record only
                        // the one at 31 ms, which becomes the new reference.
                        current = new Point((int)event.getX(), (int)event.getY());
                        mImageView.addPoint(current);
                        mImageView.invalidate();
                        myTimer = System.currentTimeMillis();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    current = new Point((int)event.getX(), (int)event.getY());
                    mImageView.addPoint(current);
                    mImageView.invalidate();
                    // The final point is added before endPath, so it is included in the committed
                    // stroke.
                    mImageView.endPath();
                    myTimer = 0;
                    break;
                }
                return true;
            }
        });
        mSave = (TextView) findViewById(R.id.mark_leftbutton);
        if(mShowMark){
            mSave.setText(R.string.messagemark_leftbutton_text_save);
        } else {
            mSave.setText(R.string.messagemark_leftbutton_text_back);            
        }
        mSave.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                MessageController mc = BaseApplication.getInstance().getDocumentNavigation().getMessageController();
                // Only mark mode with decoded bytes saves; saveRenderedBitmap returns the written
                // path. In either mode the controller then leaves the mark view and pops it from
                // the widget stack.
                if(mShowMark && mBitmapData != null){
                    mListener.saveAttachment(mImageView.saveRenderedBitmap(mBitmapData), mThreadId, mMsgId);
                }
                mc.backMarkView();
                mc.getMessageControllerView().popTopWidget();
            }
        });
        mClear = (TextView) findViewById(R.id.mark_rightbutton);
        mClear.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Clearing applies only in mark mode; outside it the button is hidden as well.
                if(mShowMark){
                    mImageView.clearAll();
                    mImageView.invalidate();
                }
            }
        });
        // Mark mode starts with the pen in Color.RED, not the red resource colour the red button
        // sets, and shows the colour bar; view mode hides the title and clear button.
        if(mShowMark){
            mImageView.setColor(Color.RED);
            mMarkActions.setVisibility(View.VISIBLE);
        } else {
            mMarkTitle.setVisibility(View.GONE);
            mClear.setVisibility(View.GONE);
        }
    }

    public void refresh() {
    }

    public void setListener(NewMessageView.MarkAttachmentListener listener) {
        mListener = listener;
    }

}
