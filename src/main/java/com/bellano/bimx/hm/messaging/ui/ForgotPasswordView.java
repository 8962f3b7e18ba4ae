/*
 * Shows a forgot-password form with a username field, a send button, and back and done actions in
 * a title bar. Send hides the keyboard and calls LoginController.forgotPassword with the model id
 * set through setModelId. Back and done hide the keyboard and notify the ForgotPassowrdListener,
 * which must be set before either is tapped. The keyboard opens on the first layout pass only.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.teamworkclient.LoginController;

public class ForgotPasswordView extends LinearLayout {

	private Context mContext;
	private LayoutInflater mInflater;
	private TextView mLeftButton;
	private TextView mLeftIcon;
	private TextView mRightButton;
	private LinearLayout mLeftAction;
	private ForgotPassowrdListener mListener;
	private TextView mTitle;

	private EditText mUserNameEdit;
	private Button mSendButton;

	/**
	 * This value is passed to forgotPassword on send and stays 0 if setModelId is never called.
	 */
	private int mModelId;

	/**
	 * Set in init and cleared on the first layout, so the keyboard is forced open once rather than
	 * on every relayout.
	 */
	private boolean mFirstTime;

	public interface ForgotPassowrdListener {
		void onBackClick();
		void onDoneClick();
		void onSendPwd(String username);
	}

	public ForgotPasswordView(Context context, AttributeSet attrs) {
		// All three constructors store the context and inflater and then run init, so the layout
		// exists whichever constructor the framework uses.
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		init();
	}

	public ForgotPasswordView(Context context) {
		super(context);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		init();
	}

	public ForgotPasswordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mInflater = LayoutInflater.from(context);
		init();
	}

	private void init() {
		mFirstTime = true;

		mInflater.inflate(R.layout.forgot_password_view, this);

		mTitle = ((TextView) findViewById(R.id.forgotpassword_title));

		mLeftAction = ((LinearLayout) findViewById(R.id.forgotpassword_leftaction));
		mLeftAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// The keyboard is closed through the username field's window token before the
				// listener runs.
				mgr.hideSoftInputFromWindow(mUserNameEdit.getWindowToken(), 0);
				mListener.onBackClick();
			}
		});

		mLeftIcon = ((TextView) findViewById(R.id.forgotpassword_lefticon));
		mLeftButton = ((TextView) findViewById(R.id.forgotpassword_leftbutton));

		mRightButton = ((TextView) findViewById(R.id.forgotpassword_rightbutton));
		mRightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(mUserNameEdit.getWindowToken(), 0);
				mListener.onDoneClick();
			}
		});

		mUserNameEdit = (EditText) findViewById(R.id.forgotpassword_email);
		mSendButton = (Button) findViewById(R.id.forgotpassword_send_button);
		mSendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(mUserNameEdit.getWindowToken(), 0);
				// The username is sent exactly as entered, with no trimming and no check for empty
				// text.
				LoginController.getInstance().forgotPassword(mModelId, mUserNameEdit.getText().toString());
			}
		});

	}

	public void setListener(ForgotPassowrdListener listener) {
		mListener = listener;
	}

	public void setModelId(int modelId) {
		mModelId = modelId;
	}
	
	public void setErrorTitle() {
		mTitle.setText(getContext().getResources().getString(R.string.forgotpassword_title_errror));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// When the view first layout the keyboard has to be openned
		if (mFirstTime) {
			mFirstTime = false;
			// The field takes focus before showSoftInput, since the input method attaches to the
			// focused view. SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
			// each button handler does.
			mUserNameEdit.requestFocus();

			InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(mUserNameEdit, InputMethodManager.SHOW_FORCED);
		}
	}
}
