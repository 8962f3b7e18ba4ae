/*
 * Asks the billing service for details of the single SKU mSku and takes the price string from the
 * matching JSON entry. On the UI thread, the price goes to finish, or the nonzero code goes to
 * iabError.
 */
package com.bellano.bimx.iab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IABFullLicenseAsyncTask extends AsyncTask<Void, Void, Void> {

	private static final String						INAPP			= "inapp";

	private static final String				RESPONSE_CODE		= "RESPONSE_CODE";
	
	private static final String				ITEMS_ID_LIST		= "ITEM_ID_LIST";
	private static final String						DETAILS_LIST	= "DETAILS_LIST";

	private static final String						PRODUCT_ID		= "productId";
	private static final String						PRICE			= "price";

	private final InAppBillingActivity.IABFullLicenseListener	mListener;

	private final String							mPackageName;

	private final IInAppBillingService				mService;

	private final String							mSku;
	/**
	 * Stays null if no detail entry matches mSku or a call fails, so finish can receive null.
	 */
	private String									mPrice;
	private int										mResponse;

	public IABFullLicenseAsyncTask(InAppBillingActivity.IABFullLicenseListener listener, String packageName, IInAppBillingService service, String sku) {
		super();
		mListener = listener;
		mPackageName = packageName;
		mService = service;
		mSku = sku;
		mResponse = 0;
	}

	@Override
	protected Void doInBackground(Void... params) {
		int apiVersion = 3;
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.add(mSku);
		Bundle querySkusBundle = new Bundle();
		// The request lists exactly one product id, and the service answers with JSON strings
		// under DETAILS_LIST.
		querySkusBundle.putStringArrayList(ITEMS_ID_LIST, skuList);
		try {
			Bundle itemsInfo = mService.getSkuDetails(apiVersion, mPackageName, INAPP, querySkusBundle);
			int responseCode = itemsInfo.getInt(RESPONSE_CODE);
			InAppBilling.IABRESPONSE response = InAppBilling.IABRESPONSE.values()[itemsInfo.getInt(RESPONSE_CODE)];
			switch (response) {
				case BILLING_RESPONSE_RESULT_OK:
					ArrayList<String> items = itemsInfo.getStringArrayList(DETAILS_LIST);
					// If several entries match mSku, the last one wins. Price is read before the
					// id comparison, so an entry without a price ends the loop through the
					// JSONException handler, even when that entry is for another product.
					for (String item : items) {
						JSONObject itemJson = new JSONObject(item);
						String productId = itemJson.getString(PRODUCT_ID);
						String price = itemJson.getString(PRICE);

						if (productId.equals(mSku)) {
							mPrice = price;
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
		catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		if (mResponse != 0) {
			mListener.iabError(mResponse);
		}
		else {
			mListener.finish(mPrice);
		}
	}
}
