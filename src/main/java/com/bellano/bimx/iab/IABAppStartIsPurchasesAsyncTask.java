/*
 * Checks on a background thread whether mSku is among the in-app purchases the billing service
 * reports for the package. The result is delivered on the UI thread to the app-start listener. A
 * nonzero mResponse goes to IABError, and otherwise the mPurchased flag goes to IsPurchasedFinish.
 * doInBackground writes both fields and onPostExecute reads them, so no other code should touch
 * them in between.
 */
package com.bellano.bimx.iab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.BaseApplication;

import java.util.ArrayList;

public class IABAppStartIsPurchasesAsyncTask extends AsyncTask<Void, Void, Void> {

	private static final String		INAPP						= "inapp";

	private static final String		RESPONSE_CODE				= "RESPONSE_CODE";

	private static final String		PURCHASE_ITEM_LIST			= "INAPP_PURCHASE_ITEM_LIST";

	private static final String		PURCHASE_DATA_LIST			= "INAPP_PURCHASE_DATA_LIST";

	private static final String		DATA_SIGNATURE				= "INAPP_DATA_SIGNATURE";

	private final BaseApplication.AppStartListener	mListener;

	private final String			mPackageName;

	private final IInAppBillingService	mService;

	private final String			mSku;
	private boolean					mPurchased;
	/**
	 * Zero means success. Otherwise it holds the billing response code, or -99 for a code outside
	 * the listed cases.
	 */
	private int						mResponse;

	public IABAppStartIsPurchasesAsyncTask(BaseApplication.AppStartListener listener, String packageName, IInAppBillingService iInAppBillingService, String sku) {
		super();
		mListener = listener;
		mPackageName = packageName;
		mService = iInAppBillingService;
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
			// The numeric response code is used as an index into the IABRESPONSE values, so the
			// enum's declaration order must match the service's codes. The OK constant must also
			// sit at index 0 for success to be reported.
			InAppBilling.IABRESPONSE response = InAppBilling.IABRESPONSE.values()[itemsInfo.getInt(RESPONSE_CODE)];
			switch (response) {
				case BILLING_RESPONSE_RESULT_OK:
					ArrayList<String> purchaseList = itemsInfo.getStringArrayList(PURCHASE_ITEM_LIST);
					ArrayList<String> purchaseDataList = itemsInfo.getStringArrayList(PURCHASE_DATA_LIST);
					ArrayList<String> signatureList = itemsInfo.getStringArrayList(DATA_SIGNATURE);

					// A null item list leaves mPurchased false. The loop does not stop at a match,
					// but the outcome is the same.
					if (purchaseList != null) {
						for (int index = 0; index < purchaseList.size(); index++) {
							String productId = purchaseList.get(index);
							if (productId.equals(mSku)) {
								mPurchased = true;
							}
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
			mListener.IABError(mResponse);
		}
		else {
			mListener.IsPurchasedFinish(mPurchased);
		}
	}
}
