/*
 * A horizontal popup bar whose copy and open buttons act on the text of one text link. init
 * inflates the bar's layout and wires both buttons. Each click handler first asks the viewer
 * activity to remove the popup, then runs TextLinkDataDetector over the link text and acts only on
 * the first part it detects. Copy puts that part on the clipboard, while open starts an e-mail
 * chooser or a view intent for a URL. setViewerActivity and setTextLink must be called before any
 * button is tapped, because both handlers dereference those fields.
 */
package com.bellano.bimx.hm.documentnavigation.tileview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.datadetector.DetectedDataPart;
import com.bellano.bimx.datadetector.TextLinkDataDetector;
import com.bellano.bimx.hm.documentnavigation.marker.TextLink;
import com.bellano.bimx.utils.XLog;

public class TextLinkPopupView extends LinearLayout
{
	private static final String LOG_TAG = "TextLinkPopupView";
	
	private ViewerActivity mActivity;
	private TextLink mTextLink;
	private View mCopyButtonSeparator;
	private View mCopyButton;
	private View mOpenButton;
	
	
	//region properties
	
	public ViewerActivity getViewerActivity()
	{
		return mActivity;
	}
	
	public void setViewerActivity(ViewerActivity aActivity)
	{
		mActivity = aActivity;
	}
	
	public TextLink getTextLink()
	{
		return mTextLink;
	}
	
	public void setTextLink(TextLink aTextLink)
	{
		mTextLink = aTextLink;
	}
	
	//endregion
	
	
	//region lifecycle
	
	public TextLinkPopupView(Context context) 
	{
		super(context);
		// Every constructor runs init, so the child views and their listeners exist however the
		// view is created.
		init();
	}
	
	public TextLinkPopupView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TextLinkPopupView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	//endregion
	
	
	//region init
	
	private void init()
	{
		setOrientation(LinearLayout.HORIZONTAL);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflating with this view as the root attaches the layout's children directly to this
		// LinearLayout, so the findViewById calls below can find them.
		inflater.inflate(R.layout.view_textlinkpopupview, this);
		
	    mCopyButton = findViewById(R.id.textlinkpopupbutton_copy);
	    mCopyButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				// The popup is removed before anything is copied, so it closes even when nothing
				// is detected.
				mActivity.removeTextLinkPopup();

				ClipboardManager clipboardManager = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);

				String value = mTextLink.getText();

				// Before Honeycomb the whole link text is copied with setText. Later versions copy
				// only the first detected e-mail or URL part, and copy nothing when no part is
				// detected.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					clipboardManager.setText(value);
				}
				else
				{
					DetectedDataPart firstDetectableLink = TextLinkDataDetector.getFirstDetectableLink(value);

					if (firstDetectableLink != null)
					{
						// The label stays empty for any data type other than Email or URL.
						String typeString = "";
						
						switch (firstDetectableLink.getDataType())
						{
						case Email: typeString = "E-mail"; break;
						case URL: typeString = "URL"; break;
						}

						ClipData clipData = ClipData.newPlainText(typeString, firstDetectableLink.getText());
						
						clipboardManager.setPrimaryClip(clipData);
					}
				}
			}
	    });
	    
	    mCopyButtonSeparator = findViewById(R.id.textlinkpopupbutton_copy_separator);
	    
	    mOpenButton= findViewById(R.id.textlinkpopupbutton_open);
	    mOpenButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				mActivity.removeTextLinkPopup();
				// Text with no detectable link makes this tap do nothing beyond closing the popup.
				DetectedDataPart firstDetectableLink = TextLinkDataDetector.getFirstDetectableLink(mTextLink.getText());
				
				if (firstDetectableLink != null)
				{
					String sendIntentTitle;
					Intent intent;
					Throwable error;

					switch (firstDetectableLink.getDataType())
					{
					case Email:
						{
							String emailAddress = firstDetectableLink.getText();
							
							try
							{
								XLog.d(LOG_TAG, "Invoking e-mail sending intent... E-mail address: " + emailAddress);
								intent = new Intent(Intent.ACTION_SENDTO);
								intent.setType("message/rfc822");
								intent.setData(Uri.parse("mailto:" + emailAddress));
								
								// The title comes from a string resource with any "..." stripped,
								// so "Send mail..." becomes "Send mail".
								sendIntentTitle = getContext().getResources().getString(R.string.datadetector_send_mail_intent_title);
								sendIntentTitle = sendIntentTitle.replace("...", "");
								
								// Start the email sending activity
								getContext().startActivity(Intent.createChooser(intent, sendIntentTitle));
							}
							catch (Exception ex)
							{
								// A failure to start the chooser is logged together with the
								// address instead of being passed on to the caller.
								error = ex;

								StringBuilder logMessage = new StringBuilder();

								logMessage.append("An error occurred while invoking an e-mail sending intent... ");
								logMessage.append("E-mail address: ");
								logMessage.append(emailAddress);

								XLog.e(LOG_TAG, logMessage.toString(), error);
								ex.printStackTrace();
							}
						}
						break;
						
					case URL:
						{
							String urlAddress = firstDetectableLink.getText();

							try
							{
								if (!urlAddress.contains("://"))
								{
									urlAddress = "http://" + urlAddress;
								}

								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAddress));
								getContext().startActivity(intent); 
							}
							catch (Exception ex)
							{
								error = ex;

								StringBuilder logMessage = new StringBuilder();

								logMessage.append("An error occurred while sending a browser intent... ");
								logMessage.append("URL: ");
								logMessage.append(urlAddress);

								XLog.e(LOG_TAG, logMessage.toString(), error);
								ex.printStackTrace();
							}
						}
						break;
						
					// Detected types other than Email and URL are ignored.
					default:
						break;
					}
				}
			}
	    });
	}
	
	//endregion
}
