/*
 * Shows a welcome screen with two ways forward: opening the app's store page or continuing to the
 * model browser. Both buttons first record the current date through SettingsHelper, so the date is
 * saved whichever way the user leaves.
 */
package com.bellano.bimx

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity
import com.bellano.bimx.utils.SettingsHelper
import java.util.Calendar

class LegacyWelcomeActivity : Activity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_legacy_welcome)

		val messageText = findViewById<TextView>(R.id.legacy_version_info_link)
		val text = getString(R.string.zr_res_2569)
		// The bare <a> tag in the string resource gets a mailto target before HTML parsing, so the
		// link only appears if the resource contains exactly "<a>".
		messageText.text = Html.fromHtml(text.replace("<a>", "<a href='mailto:support@company.example'>"))
		// Without a LinkMovementMethod the parsed link is displayed, but tapping it does nothing.
		messageText.setMovementMethod(LinkMovementMethod())

		val downloadButton = findViewById<TextView>(R.id.legacy_version_info_download_bimx_button)
		downloadButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				// The date is saved before the launch, so it is stored even when no app can open
				// the store link.
				saveTheDate()
				val intent = Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.bellano.bimx"))
				try
				{
					startActivity(intent)
				}
				catch (e: ActivityNotFoundException) {
					// no app can open the store link; ignore
				}

			}
		})

		val continueButton = findViewById<TextView>(R.id.legacy_version_info_continue_button)
		continueButton.setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View?) {
				saveTheDate()
				val intent: Intent = Intent(this@LegacyWelcomeActivity, ModelBrowserActivity::class.java)
				// No finish() call follows, so this screen stays on the back stack under the model
				// browser.
				startActivity(intent)
			}
		})
	}

	private fun saveTheDate() {
		SettingsHelper.setLegacyVersionInfoLastShownDate(this, Calendar.getInstance())
	}
}
