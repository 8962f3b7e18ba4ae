/*
 * Store screen built as an expandable list: a full-license group, plus a share-link group when the
 * current model has a transfer-site URL. Buy clicks open the purchase screen through this
 * activity's own InAppBilling connection, and the result arrives in onActivityResult. A bought
 * license is recorded in BaseApplication. A share-link purchase has its details and token saved in
 * PersistentIABData and is consumed through BaseApplication's connection; consumption ends in
 * shareLinkPurchaseConsumed, which builds the link, deletes the file and opens a share chooser.
 * Because the file outlives the activity, a purchase cut short is resumed in the next onCreate.
 */
package com.bellano.bimx.iab;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.bellano.bimx.BaseActivity;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.dialogs.IABAlert;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bimx.utils.XLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store: the full license, and a share link for the current model when it is on a transfer
 * site. A bought share link is consumed and turned into a link with a ticket for that model.
 */
public class InAppBillingActivity extends BaseActivity {

	private static final String LOG_TAG = "InAppBillingActivity";

	public interface IABFullLicenseListener {
		void finish(String price);

		void iabError(int responseCode);
	}

	public interface IABConsumeShareLinkListener {
		void finish();

		void iabError(int responseCode);
	}

	/**
	 * Used when the store answers that a share link is already owned: that earlier, unconsumed
	 * purchase is consumed and used for the current model.
	 */
	public interface IABConsumeAnyOutstandingShareLinkPurchaseListener {
		void finish();

		void iabError(int responseCode);
	}

	public interface IABGetPurchasesListener {
		void onGetPurchasesAsyncTaskFinished(String sku, boolean purchased);

		void onIabError(int responseCode);
	}

	// Group positions in the product list: the share link group is there only for a model on a
	// transfer site.
	private static final int GROUP_FULL_LICENSE = 0;

	/**
	 * The store's purchase screen is started through this activity's own connection, so that the
	 * result comes back to onActivityResult.
	 */
	private InAppBilling mInAppBilling;
	/**
	 * Share-link state kept in a file, so a purchase survives the activity being destroyed while
	 * the store screen or consumption runs.
	 */
	private PersistentIABData mPersistentIABData;
	private IABAdapter mAdapter;
	/**
	 * Kept so the group can be updated in place: index 0 is the description and index 1 the button
	 * text, where null means no button.
	 */
	private List<String> mFullLicenseRows;

	/**
	 * Set in onCreate only when the model has a transfer-site URL, which is the only case in which
	 * the share-link group, and so buyShareLink, exists.
	 */
	private String mShareLinkModelName;
	private String mShareLinkURL;
	private int mShareLinkFolderID;

	private final IABFullLicenseListener mFullLicenseListener = new IABFullLicenseListener() {
		@Override
		public void finish(String price) {
			// Row 1 is null once the license is bought, so a price that arrives late does not
			// bring the buy button back.
			if (price != null && mFullLicenseRows.get(1) != null) {
				mFullLicenseRows.set(1, price);
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void iabError(int responseCode) {
			showIABError(responseCode);
		}
	};

	private final IABConsumeShareLinkListener mConsumeShareLinkListener = new IABConsumeShareLinkListener() {
		@Override
		public void finish() {
			shareLinkPurchaseConsumed();
		}

		@Override
		public void iabError(int responseCode) {
			showIABError(responseCode);
		}
	};

	private final IABConsumeAnyOutstandingShareLinkPurchaseListener mConsumeOutstandingListener = new IABConsumeAnyOutstandingShareLinkPurchaseListener() {
		@Override
		public void finish() {
			shareLinkPurchaseConsumed();
		}

		@Override
		public void iabError(int responseCode) {
			showIABError(responseCode);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_billing);
		setTitle(R.string.iab_title);

		BaseApplication application = BaseApplication.getInstance();

		// A separate connection with no app-start listener; app start is never set, so connecting
		// runs no license check.
		mInAppBilling = new InAppBilling(getApplicationContext(), null);
		mInAppBilling.Connect();

		mPersistentIABData = new PersistentIABData(this);
		// Loaded here because the resume check at the end of onCreate reads its purchase token.
		mPersistentIABData.loadFile();

		// Each product is a group with two rows: its description, and its price on the buy button
		// (null hides the button).
		List<String> groupHeaders = new ArrayList<String>();
		Map<String, List<String>> rows = new HashMap<String, List<String>>();

		String fullLicenseHeader = getString(R.string.iab_full_license_title);
		mFullLicenseRows = new ArrayList<String>();
		if (application.isPurchased()) {
			mFullLicenseRows.add(getString(R.string.iab_full_license_purchased));
			mFullLicenseRows.add(null);
		} else {
			mFullLicenseRows.add(getString(R.string.iab_full_license_description));
			mFullLicenseRows.add(getString(R.string.iab_buy));
		}
		groupHeaders.add(fullLicenseHeader);
		rows.put(fullLicenseHeader, mFullLicenseRows);

		ModelManager modelManager = ModelManager.Get();
		HyperModel hyperModel = modelManager.FindHyperModel(modelManager.GetCurrentHyperModelID());
		mShareLinkURL = ShareLinkUtils.getTransferSiteHyperModelURL(hyperModel);
		if (mShareLinkURL != null) {
			mShareLinkModelName = hyperModel.GetName();
			mShareLinkFolderID = hyperModel.GetCloudFolderID();

			String shareLinkHeader = getString(R.string.iab_share_link_title, mShareLinkModelName);
			List<String> shareLinkRows = new ArrayList<String>();
			shareLinkRows.add(getString(R.string.iab_share_link_description, mShareLinkModelName));
			shareLinkRows.add(getString(R.string.iab_buy));
			groupHeaders.add(shareLinkHeader);
			rows.put(shareLinkHeader, shareLinkRows);
		}

		ExpandableListView listView = (ExpandableListView) findViewById(R.id.iab_list);
		mAdapter = new IABAdapter(this, listView, groupHeaders, rows);
		mAdapter.setListener(new IABAdapter.IABListener() {
			@Override
			public void onItemSelected(int groupPosition, int childPosition) {
				// With at most two groups, any position other than 0 is the share-link group.
				if (groupPosition == GROUP_FULL_LICENSE) {
					buyFullLicense();
				} else {
					buyShareLink();
				}
			}
		});
		listView.setAdapter(mAdapter);

		// The price query and the resumed consumption use the application's connection, which may
		// already be up; this activity's own connection was only just asked to bind.
		if (application.IABIsConnected()) {
			if (!application.isPurchased()) {
				application.getFullLicensePrice(mFullLicenseListener);
			}
			// A share link bought in an earlier visit and not yet consumed is finished now.
			if (mPersistentIABData.getPurchaseToken() != null) {
				application.consumeShareLinkProduct(mConsumeShareLinkListener, mPersistentIABData.getPurchaseToken());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds only this activity's connection; the application's connection stays.
		mInAppBilling.Disconnect();
	}

	private void buyFullLicense() {
		// If this activity's service has not connected yet, for example on a tap right after
		// opening, the click reports 3 (BILLING_UNAVAILABLE) instead of calling buy with a null
		// service.
		int response = mInAppBilling.isConnected() ? mInAppBilling.buyFullLicense(this)
				: InAppBilling.IABRESPONSE.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.ordinal();
		NetLogger.StoreBuyClicked("fullLicense", String.valueOf(response), "--");
		if (response != InAppBilling.IABRESPONSE.BILLING_RESPONSE_RESULT_OK.ordinal()) {
			showIABError(response);
		}
	}

	private void buyShareLink() {
		// Kept until the link is made, so a purchase whose consumption is cut short can be finished
		// on the next visit.
		mPersistentIABData.setModelName(mShareLinkModelName);
		mPersistentIABData.setCloudURL(mShareLinkURL);
		mPersistentIABData.setCloudFolderID(mShareLinkFolderID);
		// Ticket and token are cleared, so the file describes only this purchase until
		// onActivityResult stores its token.
		mPersistentIABData.setShareLinkTicket(null);
		mPersistentIABData.setPurchaseToken(null);
		// Saved before the store screen opens, so the model details survive if the activity is
		// recreated meanwhile.
		mPersistentIABData.saveFile();

		int response = mInAppBilling.isConnected() ? mInAppBilling.buyShareLink(this)
				: InAppBilling.IABRESPONSE.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.ordinal();
		NetLogger.StoreBuyClicked("shareLink", String.valueOf(response), mShareLinkModelName);
		// Code 7 means an earlier share-link purchase was never consumed; it is consumed through
		// the application's connection and ends in shareLinkPurchaseConsumed using the data saved
		// above.
		if (response == InAppBilling.IABRESPONSE.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED.ordinal()) {
			// A share link bought earlier and not used yet: it is used for this model.
			BaseApplication.getInstance().consumeAnyOutstandingShareLinkPurchase(mConsumeOutstandingListener);
		} else if (response != InAppBilling.IABRESPONSE.BILLING_RESPONSE_RESULT_OK.ordinal()) {
			// Nothing was bought, so the saved share-link data is dropped.
			mPersistentIABData.deleteFile();
			showIABError(response);
		}
	}

	/**
	 * The result of the store's purchase screen started by buyFullLicense or buyShareLink.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results of other requests are not purchase results and need nothing more.
		if (requestCode != InAppBilling.REQUEST_CODE_FULL_LICENSE && requestCode != InAppBilling.REQUEST_CODE_SHARE_LINK) {
			return;
		}

		// With no data the purchase counts as cancelled; when data exists but lacks RESPONSE_CODE,
		// the code reads as 0 (OK) and only resultCode decides.
		int responseCode = data != null ? data.getIntExtra("RESPONSE_CODE", 0)
				: InAppBilling.IABRESPONSE.BILLING_RESPONSE_RESULT_USER_CANCELED.ordinal();
		if (resultCode != RESULT_OK || responseCode != InAppBilling.IABRESPONSE.BILLING_RESPONSE_RESULT_OK.ordinal()) {
			if (requestCode == InAppBilling.REQUEST_CODE_SHARE_LINK) {
				mPersistentIABData.deleteFile();
			}
			// For example, resultCode cancelled with no RESPONSE_CODE gives 0, which is shown as
			// user cancelled (1) rather than as OK.
			showIABError(responseCode != 0 ? responseCode : InAppBilling.IABRESPONSE.BILLING_RESPONSE_RESULT_USER_CANCELED.ordinal());
			return;
		}

		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// The null checks come first because verifySignaturePurchase calls getBytes on the data;
		// every way of failing also drops the saved share-link data.
		if (purchaseData == null || dataSignature == null
				|| !BaseApplication.getInstance().verifySignaturePurchase(purchaseData, dataSignature)) {
			XLog.w(LOG_TAG, "Purchase data not verified.");
			if (requestCode == InAppBilling.REQUEST_CODE_SHARE_LINK) {
				mPersistentIABData.deleteFile();
			}
			IABAlert.create(IABAlert.Type.BuyProductError).show(getFragmentManager(), "dialog");
			return;
		}

		if (requestCode == InAppBilling.REQUEST_CODE_FULL_LICENSE) {
			// Records the license, then broadcasts REFRESH with CAN_REFRESH set to true to any
			// receivers of that action.
			BaseApplication.getInstance().purchaseLicense();
			NetLogger.allModelPurchasedProductArrived(new Date(), this);
			Intent intentRefresh = new Intent("REFRESH");
			intentRefresh.putExtra("CAN_REFRESH", true);
			sendBroadcast(intentRefresh);

			// Same rows as for a license bought before opening: the purchased text and no button.
			mFullLicenseRows.set(0, getString(R.string.iab_full_license_purchased));
			mFullLicenseRows.set(1, null);
			mAdapter.notifyDataSetChanged();
		} else {
			try {
				// The token is saved before consuming, so if the activity dies before consumption
				// ends, the next onCreate consumes it again.
				String purchaseToken = new JSONObject(purchaseData).getString("purchaseToken");
				mPersistentIABData.setPurchaseToken(purchaseToken);
				mPersistentIABData.saveFile();
				BaseApplication.getInstance().consumeShareLinkProduct(mConsumeShareLinkListener, purchaseToken);
			} catch (JSONException e) {
				XLog.e(LOG_TAG, "Purchase data without purchase token.", e);
				IABAlert.create(IABAlert.Type.BuyProductError).show(getFragmentManager(), "dialog");
			}
		}
	}

	/**
	 * The bought share link is used up: a ticket for the model is made and the link offered for
	 * sharing.
	 */
	private void shareLinkPurchaseConsumed() {
		// Read from the file, not the fields, because consumption may finish a purchase from an
		// earlier visit that was made for a different model.
		String modelName = mPersistentIABData.getModelName();
		String cloudURL = mPersistentIABData.getCloudURL();
		int cloudFolderID = mPersistentIABData.getCloudFolderID();

		// A null ticket is passed on as null rather than encoded, and a null link is handled
		// below.
		String ticket = ShareLinkUtils.createShareLinkTicket(modelName);
		// The ticket is Base64: encoded for the query, as a bare '+' reads back as a space.
		String shareLink = ShareLinkUtils.buildShareLink(modelName, cloudURL, ticket != null ? Uri.encode(ticket) : null);
		// Deleted before the null check, so a link that fails to build is not retried on the next
		// visit.
		mPersistentIABData.deleteFile();

		if (shareLink == null) {
			NetLogger.shareFatalError("share link not built", modelName, cloudURL, cloudFolderID);
			IABAlert.create(IABAlert.Type.BuyProductError).show(getFragmentManager(), "dialog");
			return;
		}
		NetLogger.shareOneModelPurchasedProductArrived(new Date(), this, modelName, cloudFolderID);

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, modelName);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
		// A chooser lets the user pick the app that sends the link, with the model name as
		// subject.
		startActivity(Intent.createChooser(sendIntent, getString(R.string.iab_share_link_chooser_title)));
	}

	/**
	 * Shows the IABAlert for a billing response code; -99 (a code the tasks don't know) and any
	 * other code shows the general error.
	 */
	private void showIABError(int responseCode) {
		// The code indexes the enum by ordinal, so 4 selects ITEM_UNAVAILABLE; the range check
		// keeps a negative or too-large code from throwing ArrayIndexOutOfBoundsException.
		InAppBilling.IABRESPONSE[] responses = InAppBilling.IABRESPONSE.values();
		InAppBilling.IABRESPONSE response = (responseCode >= 0 && responseCode < responses.length) ? responses[responseCode]
				: InAppBilling.IABRESPONSE.BILLING_RESPONSE_RESULT_ERROR;

		IABAlert.Type type;
		switch (response) {
			case BILLING_RESPONSE_RESULT_USER_CANCELED:
				type = IABAlert.Type.ResponseUserCanceled;
				break;
			case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
			// Service-unavailable and billing-unavailable share one alert.
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				type = IABAlert.Type.ResponseBillingUnavailable;
				break;
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				type = IABAlert.Type.ResponseItemUnavailable;
				break;
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
				type = IABAlert.Type.ResponseDeveloperError;
				break;
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				type = IABAlert.Type.ResponseItemAlreadyOwned;
				break;
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
				type = IABAlert.Type.ResponseItemNotOwned;
				break;
			// OK (0) and ERROR (6) have no case of their own and show the general error.
			default:
				type = IABAlert.Type.ResponseError;
				break;
		}
		IABAlert.create(type).show(getFragmentManager(), "dialog");
	}
}
