/*
 * Stand-in for the store's in-app billing service interface (AIDL com.android.vending.billing.IInAppBillingService,
 * API version 3). The billing service is not rebuilt here: Stub.asInterface hands out a plain local stand-in that
 * answers "nothing purchased". It lists no purchases, knows no prices and refuses every buy as unpaid
 * (BILLING_UNAVAILABLE). Only a test's own call to StandIn.setPurchase puts a purchase on it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A binder that carries this interface is used as it is; any other (there is no store service on this host)
		 * gets the stand-in.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj != null) {
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (iin instanceof IInAppBillingService) {
					return (IInAppBillingService) iin;
				}
			}
			return new StandIn();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/**
	 * The stand-in's answers. Purchases live in a static list that only setPurchase fills (tests) and that
	 * consumePurchase and clearPurchases empty.
	 */
	class StandIn extends Stub {

		private static final int RESULT_OK = 0;
		private static final int RESULT_BILLING_UNAVAILABLE = 3;
		private static final int RESULT_ITEM_ALREADY_OWNED = 7;
		private static final int RESULT_ITEM_NOT_OWNED = 8;

		/** purchase token -> sku */
		private static final Map<String, String> sPurchases = new LinkedHashMap<String, String>();

		/** For tests only: the store reports sku as bought and not yet consumed, under purchaseToken. */
		public static synchronized void setPurchase(String sku, String purchaseToken) {
			sPurchases.put(purchaseToken, sku);
		}

		/** For tests only: back to "nothing purchased". */
		public static synchronized void clearPurchases() {
			sPurchases.clear();
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			// No price list here: an empty details list, as the store gives for products it doesn't know.
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			synchronized (StandIn.class) {
				bundle.putInt("RESPONSE_CODE", sPurchases.containsValue(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_BILLING_UNAVAILABLE);
			}
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> items = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (StandIn.class) {
				for (Map.Entry<String, String> purchase : sPurchases.entrySet()) {
					items.add(purchase.getValue());
					data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + purchase.getValue()
							+ "\",\"purchaseToken\":\"" + purchase.getKey() + "\"}");
					// The stand-in signs nothing.
					signatures.add("");
				}
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (StandIn.class) {
				return sPurchases.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	}
}
