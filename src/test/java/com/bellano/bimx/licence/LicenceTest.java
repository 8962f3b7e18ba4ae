/*
 * Drives the licence flows end to end under Robolectric: share links the store builds after a
 * purchase, the tickets inside them, the extension purchase alert, and the registry that keeps
 * applied tickets. Tests set up hypermodel folders, a saved purchase record and purchases on the
 * billing service. They then open the model list or the store and read back the dialogs shown and
 * the answers of the LicenseManager singleton. Billing answers arrive from background work, so
 * helpers poll the main looper until an answer or a dialog appears. Purchases are cleared after
 * each test because the billing service keeps them between tests.
 */
package com.bellano.bimx.licence;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ExpandableListView;

import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.LicenseManager;
import com.bellano.bimx.R;
import com.bellano.bimx.TestStarts;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.iab.InAppBilling;
import com.bellano.bimx.iab.InAppBillingActivity;
import com.bellano.bimx.iab.PersistentIABData;
import com.bellano.bimx.iab.ShareLinkTicket;
import com.bellano.bimx.iab.ShareLinkUtils;
import com.bellano.bimx.iab.ShareLinkUtils.DecodeTicketResult;
import com.bellano.bimx.utils.Base64;
import com.bellano.bxengine.utility.BXHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Share-link tickets, the licence gate and store, and the ticket and registry rules. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * LicenseManager.getInstance() returns one shared instance, so the tests ask the same object
	 * the app consults when it decides licensing.
	 */
	private final LicenseManager licences = LicenseManager.getInstance();

	@After
	public void clearPurchases() {
		// Purchases set on the billing service stay until cleared; without this, a share-link
		// purchase from one test would let the next test's store build a link.
		IInAppBillingService.StandIn.clearPurchases();
	}

	@Test
	public void shareLinkBoughtInStoreGrantsItsModelWhenOpened() throws Exception {
		model("Tower");
		// Two models, so the test can show that the link's licence covers only the model it was
		// bought for.
		model("Annex");
		String link = shareLinkFromStore("Tower");

		// The link reaches the model list as an ACTION_VIEW intent, the way a tapped link would
		// arrive.
		TestStarts.modelList(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		AlertDialog dialog = shown(R.string.inapp_sharelink_message_full_access_title);
		// The full-access dialog names the granted model in its message text.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Tower"));
		assertTrue(licences.isModelLicensed(ModelManager.Get().FindHyperModelWithName("Tower")));
		assertFalse(licences.isModelLicensed(ModelManager.Get().FindHyperModelWithName("Annex")));
	}

	@Test
	public void extensionLinkWithoutLicenceShowsPurchaseAlertAndStoreRefusesUnpaid() {
		TestStarts.modelList(new Intent(Intent.ACTION_VIEW,
				Uri.parse("bimxapplication://installExtension?url=" + Uri.encode("http://127.0.0.1:9/ext.zip"))));
		// Waiting for the start-up query makes the app count as unpurchased, so the alert offers
		// the store instead of going on with the install.
		settleBilling();
		shown(R.string.dialog_extension_install_alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button starts the store; running the looper lets that start be recorded
		// before it is read.
		idle();
		Intent storeIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(InAppBillingActivity.class.getName(), storeIntent.getComponent().getClassName());

		InAppBillingActivity store = Robolectric.buildActivity(InAppBillingActivity.class, storeIntent).setup().get();
		ExpandableListView products = store.findViewById(R.id.iab_list);
		// This path lists exactly one product group, and its child row holds the price to tap.
		assertEquals(1, products.getExpandableListAdapter().getGroupCount());
		products.expandGroup(0);
		idle();
		// The billing service holds no purchase here, so tapping the price brings the
		// billing-unavailable dialog and the app stays unpurchased.
		store.findViewById(R.id.iab_child_price).performClick();
		assertNotNull(shown(R.string.iab_response_billing_unavalible));
		assertFalse(BaseApplication.getInstance().isPurchased());
	}

	@Test
	public void storeBuildsNoShareLinkWithoutPurchase() {
		settleBilling();
		// A purchase record is saved, but the billing service owns no share-link item, so the
		// store reports item not owned and starts no share chooser.
		leftShareLinkPurchase("Tower");
		InAppBillingActivity store = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
		assertNotNull(waitFor(() -> find(R.string.iab_response_item_not_owned)));
		assertNull(shadowOf(store).getNextStartedActivity());
	}

	@Test
	public void tamperedAndExpiredTicketsShowTheirDialogsAndRegisterNothing() throws Exception {
		model("Tower");
		// This ticket expired one day (86400000 ms) before now, and its verification string was
		// made for that expiry.
		String expired = ticket(new ShareLinkTicket("01", "Tower", new Date(System.currentTimeMillis() - 86400000L)).toJSON());
		// The expiry moved into the future no longer fits the ticket's verification string.
		String extended = ticket(json(expired).put("e", "999999999").toString());

		// The altered ticket is refused as an invalid code even though its expiry now lies ahead.
		ActivityController<ModelBrowserActivity> browser = TestStarts.modelList(shareLink(extended));
		assertNotNull(shown(R.string.inapp_sharelink_message_invalid_code_title));
		// The same list activity gets the second link through newIntent, as happens with a link
		// opened while the list is showing.
		browser.newIntent(shareLink(expired));
		assertNotNull(shown(R.string.inapp_sharelink_message_expired_title));
		// Licensing is read only after the start-up query has answered, so the purchased state the
		// app has before that cannot mask what the tickets did.
		settleBilling();
		assertFalse(licences.isModelLicensed(ModelManager.Get().FindHyperModelWithName("Tower")));
	}

	@Test
	public void expiryTravelsAsSecondsSince2001Utc() throws Exception {
		Date expiry = new Date(1577836800000L); // 2020-01-01 00:00:00 UTC
		String json = new ShareLinkTicket("01", "Tower", expiry).toJSON();
		// The "e" field is a decimal string of whole seconds counted from the epoch the test name
		// gives, not Java's millisecond value.
		assertEquals("599529600", new JSONObject(json).getString("e"));

		DecodeTicketResult result = ShareLinkUtils.decodeShareTicket(ticket(json));
		assertEquals(DecodeTicketResult.RESULT_OK, result.getErrorCode());
		// Decoding gives back the exact Date for a whole-second expiry, and because that expiry is
		// past, isExpired is true.
		assertEquals(expiry, result.getTicket().getExpiryDate());
		assertTrue(result.getTicket().isExpired());
	}

	@Test
	public void registeredLicenceHoldsOnlyForItsNameOnThisDevice() throws Exception {
		model("Tower");
		model("Annex");
		// The ticket is cut out of the link the store built, so it carries the model name and the
		// folder id 12 from the saved purchase record.
		String ticket = ShareLinkUtils.extractShareTicket(Uri.parse(shareLinkFromStore("Tower")));
		assertEquals(DecodeTicketResult.RESULT_OK, licences.applyTicket(ticket, 12).getErrorCode());
		// Applying the same ticket a second time finds the existing entry and answers
		// RESULT_OK_ALREADY_REGISTERED instead of failing.
		assertEquals(DecodeTicketResult.RESULT_OK_ALREADY_REGISTERED, licences.applyTicket(ticket, 12).getErrorCode());
		ModelManager models = ModelManager.Get();
		assertTrue(licences.isModelLicensed(models.FindHyperModelWithName("Tower")));

		// The stored entry renamed to another model: its checksum no longer fits.
		SharedPreferences registry = app.getSharedPreferences("bimx_licenses", Context.MODE_PRIVATE);
		// All entries are kept as one string under "models" in the "bimx_licenses" preferences;
		// the test edits that string directly.
		String stored = registry.getString("models", null);
		// commit() writes synchronously, so the next licence check already reads the edited entry.
		registry.edit().putString("models", stored.replace("\"Tower\"", "\"Annex\"")).commit();
		assertFalse(licences.isModelLicensed(models.FindHyperModelWithName("Annex")));
		// The entry as it was, on another device.
		registry.edit().putString("models", stored).commit();
		// Only the device's ANDROID_ID changes here; the entry is the original, so the false
		// answer shows the entry is bound to the device id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
		assertFalse(licences.isModelLicensed(models.FindHyperModelWithName("Tower")));
	}

	@Test
	public void ticketIsTakenOnlyFromShareLinkSchemes() {
		for (String scheme : new String[] { "bimxshare", "bimxapplication", "http" }) {
			// Each of these schemes gives back the raw "ticket" query value.
			assertEquals("abc", ShareLinkUtils.extractShareTicket(Uri.parse(scheme + "://host/m?ticket=abc")));
		}
		// https is not among the schemes taken, so the same query gives null.
		assertNull(ShareLinkUtils.extractShareTicket(Uri.parse("https://host/m?ticket=abc")));
	}

	/**
	 * The store's share-link path: a share link bought for the model (the purchase set on the billing stand-in,
	 * the record that buyShareLink and the purchase result leave) is finished when the store opens; returns the link.
	 */
	private String shareLinkFromStore(String modelName) {
		// Billing is settled first so the store opens with the real purchase state; then the
		// purchase and the matching record get the same token.
		settleBilling();
		IInAppBillingService.StandIn.setPurchase(InAppBilling.getShareLinkSKU(), "token-" + modelName);
		leftShareLinkPurchase(modelName);
		InAppBillingActivity store = Robolectric.buildActivity(InAppBillingActivity.class).setup().get();
		// The store finishes the share link by itself and starts a chooser; polling waits for that
		// start because the billing answers come from background tasks.
		Intent chooser = waitFor(() -> shadowOf(store).getNextStartedActivity());
		// The link is the EXTRA_TEXT of the intent wrapped in the chooser's EXTRA_INTENT.
		return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
	}

	private void leftShareLinkPurchase(String modelName) {
		// Saves the record the store reads when it opens: model name, cloud URL, folder id 12, and
		// a token made of "token-" plus the name, which shareLinkFromStore also sets on the
		// billing service.
		PersistentIABData bought = new PersistentIABData(app);
		bought.setModelName(modelName);
		bought.setCloudURL("bimxshare://127.0.0.1:9/models/" + modelName + "?name=" + modelName + "&folderId=12&type=HyperModel");
		bought.setCloudFolderID(12);
		bought.setPurchaseToken("token-" + modelName);
		bought.saveFile();
	}

	/** An unpacked hypermodel in the documents folder. */
	private static void model(String name) throws Exception {
		// Only an index.xml is written; its caption carries the name, and the guid is fixed, so
		// every model made here shares one guid.
		File dir = new File(BXHelper.GetPublicDocumentsDirectory(), name);
		dir.mkdirs();
		try (FileWriter index = new FileWriter(new File(dir, "index.xml"))) {
			index.write("<index guid=\"0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0\" caption=\"" + name + "\"/>");
		}
	}

	private static String ticket(String json) throws Exception {
		// Turns ticket JSON into the Base64 text a link carries; json below undoes this.
		return Base64.encodeToString(json.getBytes("UTF-8"), false);
	}

	private static JSONObject json(String ticket) throws Exception {
		return new JSONObject(new String(Base64.decode(ticket), "UTF-8"));
	}

	private static Intent shareLink(String ticket) {
		// The ticket is URL-encoded because Base64 text can hold characters that would end or
		// change a query value.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("bimxshare://bs/?ticket=" + Uri.encode(ticket)));
	}

	/** The start-up billing query answers (until then the app counts as purchased). */
	private static void settleBilling() {
		// The supplier returns null while the query runs, so waitFor keeps polling; true ends it.
		waitFor(() -> BaseApplication.getInstance().isInAppBillingQueryInProgress() ? null : true);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the billing tasks' answers give a value. */
	private static <T> T waitFor(Supplier<T> value) {
		// Allows at most 1000 rounds of running the looper and sleeping 10 ms, about ten seconds,
		// before failing with "no answer"; the sleep gives background billing threads time to post
		// results.
		for (int i = 0; i < 1000; i++) {
			idle();
			T result = value.get();
			if (result != null) {
				return result;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no answer");
	}

	private AlertDialog shown(int text) {
		AlertDialog dialog = find(text);
		// The expected text becomes the failure message, so a missing dialog names what was
		// awaited.
		assertNotNull(app.getString(text), dialog);
		return dialog;
	}

	/** The showing dialog with this title or message. */
	private AlertDialog find(int text) {
		// Pending main-looper work runs first, so a dialog posted just before is already showing.
		idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Dismissed dialogs stay in the shown list, so isShowing keeps them out.
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				CharSequence title = shadowOf((AlertDialog) dialog).getTitle();
				CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
				// A dialog matches when the text equals either its title or its message;
				// String.valueOf turns a missing title into the text "null" rather than failing.
				if (app.getString(text).equals(String.valueOf(title)) || app.getString(text).equals(String.valueOf(message))) {
					return (AlertDialog) dialog;
				}
			}
		}
		return null;
	}
}
