/*
 * Checks on a background thread whether mSku appears in the package's in-app purchases. On the UI
 * thread it reports to InAppBillingActivity.IABGetPurchasesListener: the nonzero code to
 * onIabError, or the SKU and the purchased flag to onGetPurchasesAsyncTaskFinished.
 */
package com.bellano.bimx.iab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class IABGetPurchasesAsyncTask extends AsyncTask<Void, Void, Void> {

	private static final String						INAPP						= "inapp";

	private static final String					RESPONSE_CODE				= "RESPONSE_CODE";
	
	private final static String						PURCHASE_ITEM_LIST			= "INAPP_PURCHASE_ITEM_LIST";

	private final static String						PURCHASE_DATA_LIST			= "INAPP_PURCHASE_DATA_LIST";

	private final static String						DATA_SIGNATURE				= "INAPP_DATA_SIGNATURE";

	private final InAppBillingActivity.IABGetPurchasesListener	mListener;

	private final String							mPackageName;

	private final IInAppBillingService				mService;
	private final String							mSku;
	private boolean									mPurchased;
	/**
	 * Zero means success; otherwise it holds the billing code, or -99 for codes outside the listed
	 * cases.
	 */
	private int										mResponse;

	public IABGetPurchasesAsyncTask(InAppBillingActivity.IABGetPurchasesListener listener, String packageName, IInAppBillingService service, String sku) {
		super();
		mListener = listener;
		mPackageName = packageName;
		mService = service;
		mSku = sku;
		mPurchased = false;
		mResponse = 0;
	}

	@Override
	protected Void doInBackground(Void... params) {
		int apiVersion = 3;
		try {
			Bundle itemsInfo = mService.getPurchases(apiVersion, mPackageName, INAPP, null);
			int responseCode = itemsInfo.getInt(RESPONSE_CODE);
			// The raw response code indexes IABRESPONSE, so the enum order must match the
			// service's codes, with OK at index 0.
			InAppBilling.IABRESPONSE response = InAppBilling.IABRESPONSE.values()[itemsInfo.getInt(RESPONSE_CODE)];
			switch (response) {
				case BILLING_RESPONSE_RESULT_OK:
					ArrayList<String> purchaseList = itemsInfo.getStringArrayList(PURCHASE_ITEM_LIST);
					ArrayList<String> purchaseDataList = itemsInfo.getStringArrayList(PURCHASE_DATA_LIST);
					ArrayList<String> signatureList = itemsInfo.getStringArrayList(DATA_SIGNATURE);

					// When the response is OK, the item list is expected to be present. The scan
					// stops at the first product id equal to mSku.
					for (int i = 0; i < purchaseList.size(); ++i) {
						String productId = purchaseList.get(i);
						if (productId.equals(mSku)) {
							mPurchased = true;
							break;
						}
					}
					break;
				case BILLING_RESPONSE_RESULT_USER_CANCELED:
				case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
				case BILLING_RESPONSE_RESULT_ERROR:
				case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
					mResponse = responseCode;
					break;
				default:
					mResponse = -99;
					break;
			}

		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		if (mResponse != 0) {
			mListener.onIabError(mResponse);
		}
		else {
			mListener.onGetPurchasesAsyncTaskFinished(mSku, mPurchased);
		}
	}
}
