/*
 * Consumes the purchase with the given token on a background thread. On the UI thread it then
 * calls finish when mResponse is 0, or iabError with the stored code otherwise.
 */
package com.bellano.bimx.iab;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.utils.XLog;

public class IABConsumeShareLinkAsyncTask extends AsyncTask<Void, Void, Void> {

	private final static String						LOG_TAG = "IABShareLinkConsumeAsyncTask";

	private final InAppBillingActivity.IABConsumeShareLinkListener	mListener;

	private final String							mPackageName;

	private final IInAppBillingService				mService;

	private final String							mPurchaseToken;

	/**
	 * Zero means success; otherwise it holds the service's code, or -99 for codes outside the
	 * listed cases.
	 */
	private int										mResponse;

	public IABConsumeShareLinkAsyncTask(InAppBillingActivity.IABConsumeShareLinkListener listener, String packageName,
			IInAppBillingService service, String purchaseToken) {
		super();
		mListener = listener;
		mPackageName = packageName;
		mService = service;
		mPurchaseToken = purchaseToken;
		mResponse = 0;
	}

	@Override
	protected Void doInBackground(Void... params) {
		int apiVersion = 3;
		try {
			XLog.d(LOG_TAG, "Consuming purchase (purchaseToken: " + mPurchaseToken + "')...");

			int response = mService.consumePurchase(apiVersion, mPackageName, mPurchaseToken);

			XLog.d(LOG_TAG, "IAB API consumePurchase () call response code: " + response);

			// Indexing IABRESPONSE by the raw code requires the enum order to match the service
			// codes, with OK at index 0.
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
		catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		if (mResponse == 0) {
			XLog.d(LOG_TAG, "Consume purchase async task finished with success.");
			mListener.finish();
		}
		else {
			XLog.d(LOG_TAG, "Consume purchase async task finished with error.");
			mListener.iabError(mResponse);
		}
	}
}
