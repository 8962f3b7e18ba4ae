/*
 * Binds to the store's billing service and runs purchase queries and purchases over it. Connect
 * starts the binding, and the connection callback later stores the service interface in mService,
 * which every other call reads. While mService is null, isConnected is false. Each query method
 * creates an async task from the package name, the current mService and a product id or token, and
 * the task reports back through the listener it is given. buy opens the store's purchase screen
 * through an activity, and verifySignaturePurchase checks the purchase data that comes back.
 */
package com.bellano.bimx.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.utils.XLog;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Connection to the store's billing service (API version 3); the IAB*AsyncTask classes do the
 * queries on it.
 */
public class InAppBilling {

	private static final String LOG_TAG = "InAppBilling";

	/**
	 * Indexed by values()[responseCode], so each constant's ordinal is its billing response code.
	 */
	public enum IABRESPONSE {
		BILLING_RESPONSE_RESULT_OK,
		BILLING_RESPONSE_RESULT_USER_CANCELED,
		BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE,
		BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
		BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
		BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
		BILLING_RESPONSE_RESULT_ERROR,
		BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
		BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
	}

	public interface IABTeamWorkLicenseListener {
		void teamworkLicenseCheckFailed();

		void teamworkLicensePurchased(boolean purchased);
	}

	/**
	 * Request codes given to startIntentSenderForResult; the activity's onActivityResult uses them
	 * to tell which product a result belongs to.
	 */
	public static final int REQUEST_CODE_FULL_LICENSE = 1001;
	public static final int REQUEST_CODE_SHARE_LINK = 1002;

	/**
	 * Product ids passed to getBuyIntent and to the query tasks.
	 */
	private static final String FULL_LICENSE_SKU = "full_license";
	private static final String SHARE_LINK_SKU = "share_link";
	private static final String TEAMWORK_LICENSE_SKU = "teamwork_license";

	/**
	 * The store's public key of this app is not part of the sources: with none here, no purchase
	 * data verifies.
	 */
	private static final String BASE64_PUBLIC_KEY = "";

	/**
	 * Used for the package name and for binding; InAppBillingActivity passes the application
	 * context here, so the binding is not tied to an activity's views.
	 */
	private final Context mContext;
	/**
	 * Receives the start-up purchase result and is used only when mAppStart is true;
	 * InAppBillingActivity passes null and never sets app start.
	 */
	private final BaseApplication.AppStartListener mAppStartListener;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; InAppBillingActivity checks
	 * isConnected before it calls buyFullLicense or buyShareLink.
	 */
	private IInAppBillingService mService;
	/**
	 * Records whether bindService succeeded, so Disconnect unbinds only a binding that exists;
	 * unbindService on a connection that is not bound throws IllegalArgumentException.
	 */
	private boolean mBound;
	/**
	 * Read only when the service connects, so it must be set before Connect to trigger the
	 * start-up license check.
	 */
	private boolean mAppStart;

	private final ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			XLog.d(LOG_TAG, "billing service connected");
			// The start-up query answers whether the full license was bought.
			if (mAppStart) {
				new IABAppStartIsPurchasesAsyncTask(mAppStartListener, mContext.getPackageName(), mService, FULL_LICENSE_SKU).execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service process went away; isConnected turns false until the system rebinds and
			// calls onServiceConnected again.
			mService = null;
		}
	};

	public InAppBilling(Context context, BaseApplication.AppStartListener appStartListener) {
		mContext = context;
		mAppStartListener = appStartListener;
	}

	public static String getShareLinkSKU() {
		return SHARE_LINK_SKU;
	}

	public void setAppStart(boolean appStart) {
		mAppStart = appStart;
	}

	public boolean getAppStart() {
		return mAppStart;
	}

	public void Connect() {
		// Setting the package makes the service intent explicit; newer Android versions reject
		// implicit intents in bindService.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// bindService returns at once; mService is filled in later on the main thread by
		// onServiceConnected.
		mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void Disconnect() {
		if (mBound) {
			mContext.unbindService(mServiceConn);
			mBound = false;
		}
		// Cleared even when nothing was bound, so isConnected is always false after Disconnect.
		mService = null;
	}

	public boolean isConnected() {
		return mService != null;
	}

	public void getFullLicense(InAppBillingActivity.IABFullLicenseListener listener) {
		new IABFullLicenseAsyncTask(listener, mContext.getPackageName(), mService, FULL_LICENSE_SKU).execute();
	}

	public void consumeShareLinkProduct(InAppBillingActivity.IABConsumeShareLinkListener listener, String purchaseToken) {
		new IABConsumeShareLinkAsyncTask(listener, mContext.getPackageName(), mService, purchaseToken).execute();
	}

	public void consumeAnyOutstandingShareLinkPurchase(InAppBillingActivity.IABConsumeAnyOutstandingShareLinkPurchaseListener listener) {
		new IABConsumeAnyOutstandingShareLinkPurchaseAsyncTask(listener, mContext.getPackageName(), mService).execute();
	}

	public void getPurchases(InAppBillingActivity.IABGetPurchasesListener listener, String sku) {
		new IABGetPurchasesAsyncTask(listener, mContext.getPackageName(), mService, sku).execute();
	}

	/**
	 * Adapts the generic purchase query for the team-work product to the two-method license
	 * listener; any error code becomes teamworkLicenseCheckFailed, and the code itself is dropped.
	 */
	public void getTeamWorkLicense(final IABTeamWorkLicenseListener listener) {
		getPurchases(new InAppBillingActivity.IABGetPurchasesListener() {
			@Override
			public void onGetPurchasesAsyncTaskFinished(String sku, boolean purchased) {
				listener.teamworkLicensePurchased(purchased);
			}

			@Override
			public void onIabError(int responseCode) {
				listener.teamworkLicenseCheckFailed();
			}
		}, TEAMWORK_LICENSE_SKU);
	}

	/**
	 * Starts the store's purchase screen for the full license; its result comes to the activity's
	 * onActivityResult with REQUEST_CODE_FULL_LICENSE. Returns the billing response code.
	 */
	public int buyFullLicense(Context context) {
		return buy(context, FULL_LICENSE_SKU, REQUEST_CODE_FULL_LICENSE);
	}

	/**
	 * As buyFullLicense, for one share link (a consumable product), with REQUEST_CODE_SHARE_LINK.
	 */
	public int buyShareLink(Context context) {
		return buy(context, SHARE_LINK_SKU, REQUEST_CODE_SHARE_LINK);
	}

	private int buy(Context context, String sku, int requestCode) {
		try {
			// The arguments are billing API version 3 and product type "inapp"; the last argument
			// is the developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			XLog.d(LOG_TAG, "getBuyIntent (" + sku + ") response code: " + response);
			// Only an OK bundle carries BUY_INTENT. Any other code, for example 7
			// (ITEM_ALREADY_OWNED), is returned without launching anything, so the caller can act
			// on it.
			if (response == IABRESPONSE.BILLING_RESPONSE_RESULT_OK.ordinal()) {
				// The cast on the next line needs an Activity, whose onActivityResult then gets
				// requestCode; any other kind of context throws ClassCastException.
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			}
			return response;
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
		// A remote failure, or a launch that fails after an OK response, returns 6 (ERROR), which
		// callers show as the general error.
		return IABRESPONSE.BILLING_RESPONSE_RESULT_ERROR.ordinal();
	}

	/**
	 * Checks the store's signature (SHA1withRSA) of the purchase data against the app's public key.
	 */
	public boolean verifySignaturePurchase(String inAppPurchaseData, String inAppDataSignature) {
		try {
			// A malformed key throws IllegalArgumentException (bad Base64) or
			// InvalidKeySpecException (not an X.509 key); both are caught below and give false.
			byte[] decodedKey = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(publicKey);
			// getBytes uses the platform default charset, which is UTF-8 on Android, so the
			// verified bytes are the purchase JSON's text.
			signature.update(inAppPurchaseData.getBytes());
			return signature.verify(Base64.decode(inAppDataSignature, Base64.DEFAULT));
		}
		catch (GeneralSecurityException e) {
			XLog.e(LOG_TAG, "purchase signature not verified", e);
		}
		catch (IllegalArgumentException e) {
			XLog.e(LOG_TAG, "purchase signature not verified", e);
		}
		// Every failure path counts as not verified, so callers treat false as a rejected
		// purchase.
		return false;
	}
}
