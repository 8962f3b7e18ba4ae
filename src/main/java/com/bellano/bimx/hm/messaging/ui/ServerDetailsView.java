/*
 * Shows the details of one server taken from a HyperModel: its uppercased friendly name, a
 * description, and an editable URL that is stored as the model's alternate portal URL when
 * changed. A restore button clears that alternate URL, an open button passes the typed URL to the
 * listener, and the back action hides the keyboard before calling the listener. setData must be
 * called before user interaction, since every click handler is attached there, and setListener
 * before open or back is tapped.
 */
package com.bellano.bimx.hm.messaging.ui;

import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellano.bimx.R;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.teamworkclient.LoginController;
import com.bellano.bimx.hm.teamworkclient.LoginProcess;
import com.bellano.bimx.hm.teamworkclient.LoginState;

public class ServerDetailsView extends LinearLayout {

	private LayoutInflater mInflater;

	private Context mContext;
	private LinearLayout mLeftAction;
	private TextView mLeftIcon;
	private TextView mLeftButton;


	private EditText mUrl;
	private TextView mTitle;
	private TextView mDescription;

	private Button mOpenServerButton;
	private Button mRestoreServerButton;



	private ServerDetailListener mListener;

	public ServerDetailsView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public ServerDetailsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public ServerDetailsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	/**
	 * Every constructor runs this, so the child views exist before setData.
	 */
	private void init() {
		mInflater = LayoutInflater.from(mContext);
		mInflater.inflate(R.layout.server_details_view, this);

		mLeftAction = (LinearLayout) findViewById(R.id.server_detail_leftaction);
		mLeftIcon = (TextView) findViewById(R.id.server_detail_lefticon);
		mLeftButton = (TextView) findViewById(R.id.server_detail_leftbutton);
		mTitle = (TextView) findViewById(R.id.server_detail_title);
		mUrl = (EditText) findViewById(R.id.server_detail_url);
		mOpenServerButton = (Button) findViewById(R.id.server_detail_open_button);
		mRestoreServerButton = (Button) findViewById(R.id.server_detail_restore_button);
		mDescription= (TextView) findViewById(R.id.server_detail_description);
		
	}

	public void setData(final HyperModel m) {
		mLeftAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		mTitle.setText(m.GetTeamworkFriendlyName().toUpperCase());

		// An alternate URL, when set, is shown instead of the main one, and the restore button
		// appears. The text is set before the watcher is added, so this initial fill stores
		// nothing.
		String alternateurl = m.GetAlternateURL();
		final String url = m.GetURL();
		
		if(alternateurl.equals("")){
			mUrl.setText(url);
		}else{
			mUrl.setText(alternateurl);
			mRestoreServerButton.setVisibility(View.VISIBLE);
		}
		mUrl.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// After each edit, the field's text is stored as the alternate URL, except when it
				// equals the main URL while no alternate is set. The restore button is shown only
				// when the model accepts the value.
				String alternateUrl = mUrl.getText().toString();
				if(!alternateUrl.equals(m.GetURL())||!(m.GetAlternateURL()).equals("")){
					if(m.SetAlternatePortalServerURL(alternateUrl)){
						mRestoreServerButton.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		LoginController controller = LoginController.getInstance();
		LoginProcess proc = controller.createLoginProcess(m.GetID());
		if (proc != null) {
			// The login state integer is used as an index into LoginState's values, so it must be
			// a valid ordinal. Once joined, the URL can no longer be edited or restored.
			LoginState theState = LoginState.values()[proc.getLoginState()];
			if (theState.equals(LoginState.lsJoined)) {
				mUrl.setEnabled(false);				
				mRestoreServerButton.setVisibility(View.GONE);
			}
		}

		mOpenServerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Parses whatever the field holds at click time; mListener must be set by then.
				android.net.Uri uri = android.net.Uri.parse(mUrl.getText().toString());
				mListener.openSever(uri);
			}
		});
		
		mRestoreServerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting the text fires the watcher first, and with the alternate still set, the
				// watcher stores the main URL as the alternate. Clearing follows, and if the model
				// refuses it, the field goes back to the stored alternate.
				mUrl.setText(m.GetURL());
				
				if(m.SetAlternatePortalServerURL("")){
					mRestoreServerButton.setVisibility(View.GONE);
				}else{
					mUrl.setText(m.GetAlternateURL());
				}
			}
		});
		
		String currentDescription = getResources().getString(R.string.server_detail_dersciption);
		// Every '@' in the resource text becomes 's' before String.format inserts the friendly
		// name.
		currentDescription = currentDescription.replace("@", "s");
		String description = String.format(currentDescription, m.GetTeamworkFriendlyName());
		mDescription.setText(description);		

	}

	/**
	 * Hides the keyboard before handing back, so it does not stay open after the view is left.
	 */
	protected void goBack() {
		InputMethodManager mgr = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(getWindowToken(), 0);

		mListener.callBack();
	}

	public void setListener(ServerDetailListener listener) {
		mListener = listener;
	}

	/**
	 * Set through setListener; callBack runs on back, and openSever receives the URL parsed from
	 * the field.
	 */
	public interface ServerDetailListener {
		void callBack();
		void openSever(Uri link);
	}
}
