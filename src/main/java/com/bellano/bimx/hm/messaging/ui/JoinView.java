/*
 * Shows a sign-in form for joining a model's teamwork server and starts the login. The title
 * carries the server's friendly name, which ModelManager looks up by model id as soon as the view
 * is built. The login button checks the username and then the password for emptiness, tells the
 * listener that login is starting, then passes the typed credentials, model id and rejoin flag to
 * the LoginController singleton. The back and help actions hide the keyboard and forward to the
 * listener, so setListener must be called before any tap. The first layout pass focuses the
 * username field and opens the keyboard.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.hm.teamworkclient.LoginController;

public class JoinView extends LinearLayout {
    private LayoutInflater mInflater;

    private LinearLayout mLeftAction;
    private TextView mLeftIcon, mLeftButton, mRightButton;
    private TextView mTitle;
    private EditText mUsername, mPassword;
    private TextView mErrorSection;
    private TextView mForgotSection;
    private Button mLoginButton;
    /**
     * Callbacks to the host: onClickBack from the left action, onHelpClick with this view's model
     * id from the right button, and StartLogin just before credentials are sent.
     */
    public interface JoinViewListerner{
        public void onClickBack();
        public void onHelpClick(int hmId);
        public void StartLogin();
    }

    private int mModelID;
    
    private String mPortalServerName;
    
    private JoinViewListerner mListener;
    private boolean mIsReJoin;

    /**
     * hmId must name a model ModelManager can find, because its friendly name is read on the next
     * lines; showDoneButton only picks the left label and icon; isRejoin is passed through to
     * loginToServer.
     */
    public JoinView(Context context, int hmId, boolean showDoneButton, boolean isRejoin) {
        super(context);
        mIsReJoin = isRejoin;
        mPortalServerName = ModelManager.Get().FindHyperModel(hmId).GetTeamworkFriendlyName();
        mModelID = hmId;
        mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.join_view, this);        
        // On Android, setting a click listener, even null, marks the view clickable, so taps on
        // empty parts of the form are consumed here and do not reach views behind it.
        setOnClickListener(null);

        mLeftAction = (LinearLayout) findViewById(R.id.joinview_leftaction);
        mLeftIcon = (TextView) findViewById(R.id.joinview_lefticon);
        mLeftButton = (TextView) findViewById(R.id.joinview_leftbutton);
        
        // Done mode shows the done label with no icon; otherwise the model-info label keeps its
        // icon.
        if (showDoneButton) {
            mLeftButton.setText(getResources().getString(R.string.joinview_left_button_done_text));
            mLeftIcon.setVisibility(View.GONE);
        } else {
            mLeftButton.setText(getResources().getString(R.string.joinview_left_button_modelinfo_text));
        }
        
        mLeftAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is dismissed through the username field's window token before
                // control goes to the listener.
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mUsername.getWindowToken(), 0);
                
                JoinView.this.mListener.onClickBack();
            }
        });

        mRightButton = (TextView) findViewById(R.id.joinview_rightbutton);

        mRightButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mUsername.getWindowToken(), 0);
                
                JoinView.this.mListener.onHelpClick(mModelID);
                
            }
        });
        
        mTitle = (TextView)findViewById(R.id.join_view_title_text);
        // The joinview_title format string receives the server's friendly name as its argument.
        mTitle.setText(String.format(getContext().getString(R.string.joinview_title), mPortalServerName));
        

        mUsername = (EditText)findViewById(R.id.join_view_username);
        mPassword = (EditText)findViewById(R.id.join_view_password);
        
        mErrorSection = (TextView)findViewById(R.id.join_view_error_section);
        mForgotSection = (TextView)findViewById(R.id.join_view_forgotpwd_section);
        
        mLoginButton = (Button)findViewById(R.id.join_view_button);
        
        mLoginButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Fields are checked in order, so with both empty only the username shows the
                // error; the password is checked only once a username is present, and login starts
                // only when both are non-empty.
                if(mUsername.getText().toString().equals("")){
                    mUsername.setError(getContext().getResources().getString(R.string.joinview_missing_argument));
                } else if(mPassword.getText().toString().equals("")){
                    mPassword.setError(getContext().getResources().getString(R.string.joinview_missing_argument));
                } else {
                    // StartLogin fires before the request, so the host can react to the start
                    // before LoginController is called.
                    JoinView.this.mListener.StartLogin();
                    LoginToServer();
                }
            }
        });

    }
    
    /**
     * The error and forgot-password sections are mutually exclusive; each of these two methods
     * shows one and hides the other.
     */
    public void showErrorSection(){
    	mErrorSection.setVisibility(View.VISIBLE);
    	mForgotSection.setVisibility(View.GONE);
    }
    
    public void showForgotPwdSection(){
    	mErrorSection.setVisibility(View.GONE);
    	mForgotSection.setVisibility(View.VISIBLE);
    }
    
    /**
     * Does no emptiness check of its own and reads the fields' current text, so a direct call
     * sends whatever is typed, empty or not.
     */
    public void LoginToServer(){
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    	
    	LoginController.getInstance().loginToServer(
    			mUsername.getText().toString(),
    			mPassword.getText().toString(),
    			mModelID, mIsReJoin);
    }

    public JoinViewListerner getListener() {
        return mListener;
    }

    public void setListener(JoinViewListerner listener) {
        mListener = listener;
    }
	
    /**
     * onLayout runs on every layout pass; this flag limits the focus request and forced keyboard
     * to the first pass, so later relayouts do not reopen the keyboard.
     */
    private boolean mFirstTime = true;
 
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mFirstTime) {
            mFirstTime = false;
            mUsername.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard even though no touch asked for it.
            imm.showSoftInput(mUsername, InputMethodManager.SHOW_FORCED);
        }
                
    }
}
