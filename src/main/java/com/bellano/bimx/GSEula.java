/*
 * Shows the licence dialog once per install and records the outcome in the static validEula: 0
 * while undecided, 1 after decline, and 2 after accept or when acceptance was already stored.
 * Accepting stores a flag in the default shared preferences and posts the caller's runnable on its
 * handler; declining finishes the activity. After show, the dialog text is rebuilt as HTML from
 * string resources with one clickable link, whose spans are then restyled.
 */
package com.bellano.bimx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.bellano.bimx.utils.XLog;

public class GSEula {

	private final static String TAG = "EULA>>>";

	private Activity mActivity;
	private String EULA_PREFIX = "eula_";
    public static int validEula = 0;
	private Runnable mRunnable;
	private Handler mHandler;

	public GSEula (Activity context, Runnable runnable, Handler handler)
	{
		mActivity = context;
		mRunnable = runnable;
		mHandler = handler;
	}
	
	/**
	 * Returns null when the package manager cannot find this package.
	 */
	private PackageInfo getPackageInfo ()
	{
		PackageInfo pi = null;
		try
		{
			pi = mActivity.getPackageManager ().getPackageInfo (mActivity.getPackageName (), PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace ();
		}

		return pi;
	}

	/**
	 * Sets underline on and colours links opaque blue.
	 */
	public class BlueUnderlinedURLSpan extends URLSpan
	{
		public BlueUnderlinedURLSpan (String s) { super (s); }

		@Override
		public void updateDrawState (TextPaint ds) {
			super.updateDrawState (ds);
			ds.setUnderlineText (true);
			ds.setColor (0xff0000ff);
		}
	}
	/** Replaces the URL spans of the text view with BlueUnderlinedURLSpan spans.
	 * @param textView input
	 */
	private void restyleLinks (TextView textView)
	{
		// The cast relies on the text being Spannable, which the setMovementMethod call in show
		// ensures before this runs.
		Spannable s = (Spannable) textView.getText ();
		XLog.d (TAG, "length: %d", s.length ());
		URLSpan[] spans = s.getSpans (0, s.length (), URLSpan.class);
		XLog.d (TAG, "string before: %s", s);
		// Each URL span is swapped for a BlueUnderlinedURLSpan over the same start and end,
		// keeping its URL, and the new span gets flag value 0.
		for (URLSpan span: spans) {																				    
			int start = s.getSpanStart (span);
			int end = s.getSpanEnd (span);
			XLog.d (TAG, "start - end: %d ... %d", start, end);
			s.removeSpan (span);
			XLog.d (TAG, "string remove: %s", s);
			span = new BlueUnderlinedURLSpan (span.getURL ());
			s.setSpan (span, start, end, 0);
			XLog.d (TAG, "string set: %s", s);
		}
		XLog.d (TAG, "string after: %s", s);
		textView.setText (s);
	}
	
	
	public void show ()
	{
		PackageInfo versionInfo = getPackageInfo ();

		// The key has a fixed suffix and no version, so acceptance is remembered across app
		// versions.
		final String eulaKey = EULA_PREFIX + "1";

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (mActivity);
		boolean hasBeenShown = prefs.getBoolean (eulaKey, false);

        // Reset on every call; it stays 0 until one of the buttons is pressed.
        validEula = 0;

		if (! hasBeenShown)
		{
			String title = mActivity.getString (R.string.app_name) + " v" + versionInfo.versionName;
			// Overwritten below once the dialog is shown.
			String message = "abc";

			AlertDialog dialog = new AlertDialog.Builder (mActivity).setTitle (title).setMessage (message).setPositiveButton (R.string.zr_res_1196, new DialogInterface.OnClickListener ()
			{
					public void onClick (DialogInterface dialogInterface, int i)
					{
						// Mark the EULA as accepted.
						SharedPreferences.Editor editor = prefs.edit ();
						editor.putBoolean (eulaKey, true);
						editor.commit ();

                        validEula = 2;
						mHandler.postAtTime (mRunnable, 30);
						dialogInterface.dismiss ();
					}
			}).setNegativeButton (R.string.zr_res_1197, new DialogInterface.OnClickListener () 
			{
				public void onClick (DialogInterface dialog, int which) {
	                // Close the activity as they have declined the EULA
					validEula = 1;
	                mActivity.finish ();
	            }
			}).create ();
			
			dialog.setIcon (R.drawable.legacy_alert_icon);
			dialog.show ();

			// The message view exists only after show(), so styling and text replacement happen
			// here.
			TextView textView = (TextView) dialog.findViewById (android.R.id.message);
			textView.setTextColor (Color.BLACK);
			textView.setBackgroundColor (mActivity.getResources ().getColor (R.color.eula_dialog_bgcolor));
			
			// make a link clickable
			
			String heading = mActivity.getString (R.string.zr_res_1191);
			String message0 = "<p>" + heading + "</p>";
			String message1 = mActivity.getString (R.string.zr_res_1192) + " ";
			String message2 = mActivity.getString (R.string.zr_res_1193);
			String message3 = mActivity.getString (R.string.zr_res_1194);
			String message4 = mActivity.getString (R.string.zr_res_1195);

			// Builds a paragraph holding the heading, then message1 with its trailing space, a
			// link whose href is message2 and whose visible text is message3, then message4.
			String message5 = message1 + "<a href=\"" + message2 + "\">" + message3 + "</a>" + message4;
			String messageHTML = message0 + message5;
			
			textView.setText(Html.fromHtml (messageHTML));
			textView.setMovementMethod (LinkMovementMethod.getInstance () );
			restyleLinks (textView);
			
			dialog.setCanceledOnTouchOutside (false);
		}
		else 
		{
            validEula = 2;
		}
	}
	

}
