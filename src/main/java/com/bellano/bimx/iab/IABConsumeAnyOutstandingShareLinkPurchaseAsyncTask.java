/*
 * Finds an unconsumed in-app purchase whose JSON productId equals InAppBilling.getShareLinkSKU()
 * and consumes it with its purchaseToken. The result is reported on the UI thread: finish when
 * mResponse is 0, iabError otherwise. Only consumePurchase sets mResponse.
 */
package com.bellano.bimx.iab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.utils.XLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IABConsumeAnyOutstandingShareLinkPurchaseAsyncTask extends AsyncTask<Void, Void, Void> {

	private final static String						LOG_TAG = "IABConsumeAnyOutstandingShareLinkPurchaseAsyncTask";

	private final InAppBillingActivity.IABConsumeAnyOutstandingShareLinkPurchaseListener	mListener;

	private final String							mPackageName;

	private final IInAppBillingService				mService;

	/**
	 * Stays 0 when getPurchases fails, when no matching purchase exists, or when a JSON or remote
	 * error occurs; in all those cases the listener gets finish.
	 */
	private int										mResponse;

	public IABConsumeAnyOutstandingShareLinkPurchaseAsyncTask(InAppBillingActivity.IABConsumeAnyOutstandingShareLinkPurchaseListener listener, String packageName,
			IInAppBillingService service) {
		super();
		mListener = listener;
		mPackageName = packageName;
		mService = service;
		mResponse = 0;
	}

	@Override
	protected Void doInBackground(Void... params) {
		int apiVersion = 3;
		try {
			String mShareLinkSKU = InAppBilling.getShareLinkSKU();
			
			XLog.d(LOG_TAG, "Consuming any purchases of SKU '" + mShareLinkSKU + "'...");

			Bundle itemsInfo = mService.getPurchases(apiVersion, mPackageName, "inapp", null);
			int responseCode = itemsInfo.getInt("RESPONSE_CODE");

			XLog.d(LOG_TAG, "IAB API getPurchases () call response code: " + responseCode);

			// A non-OK response from getPurchases is only logged; it never reaches the listener as
			// an error.
			if (InAppBilling.IABRESPONSE.values()[responseCode] == InAppBilling.IABRESPONSE.BILLING_RESPONSE_RESULT_OK) {

				ArrayList<String> purchaseItemList = itemsInfo.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = itemsInfo.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				
				boolean found = false;
				// The scan walks the JSON data list rather than the item id list, because the
				// purchase token is only present in the JSON.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					
					// A JSONException from any entry ends the whole scan and is caught below.
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					if ((sku != null) && (sku.equals(mShareLinkSKU))) {
						XLog.d(LOG_TAG, "Found a non-consumed purchase for SKU '" + mShareLinkSKU + "'.");
						String token = jo.getString("purchaseToken");
						if (token != null) {
							consumePurchase(token);
							found = true;
						}
						// The loop stops at the first SKU match whether or not it was consumed, so
						// at most one purchase is consumed per run.
						break;
					}
				}
				if (!found) {
					XLog.d(LOG_TAG, "No outstanding consumable purchase found for SKU '" + mShareLinkSKU + "'.");
				}
			}

		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Throws RemoteException to doInBackground's handler, which leaves mResponse unchanged.
	 */
	private void consumePurchase(String token) throws RemoteException {
		int apiVersion = 3;

		XLog.d(LOG_TAG, "Consuming purchase (purchaseToken: '" + token + "')...");

		int response = mService.consumePurchase(apiVersion, mPackageName, token);

		XLog.d(LOG_TAG, "IAB API consumePurchase () call response code: " + response);

		// For OK, response is the OK ordinal, which onPostExecute needs to be 0 for success. The
		// other listed codes are stored as they are, and anything else becomes -99.
		switch (InAppBilling.IABRESPONSE.values()[response]) {
			case BILLING_RESPONSE_RESULT_OK:
			case BILLING_RESPONSE_RESULT_USER_CANCELED:
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
			case BILLING_RESPONSE_RESULT_ERROR:
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
				mResponse = response;
				break;
			default:
				mResponse = -99;
				break;
		}
	}

	@Override
	protected void onPostExecute(Void unused) {
		if (mResponse == 0) {
			XLog.d(LOG_TAG, "Consume any outstanding purchase async task finished with success.");
			mListener.finish();
		}
		else {
			XLog.d(LOG_TAG, "Consume any outstanding purchase async task finished with error.");
			mListener.iabError(mResponse);
		}
	}
}
