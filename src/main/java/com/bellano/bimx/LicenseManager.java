/*
 * Decides whether a model may use gated features and drives the purchase flow around that
 * decision. isModelLicensed first accepts a full purchase, then looks the model up by id and
 * checks its name in a ProductRegistry loaded from storage. purchaseAlert records the blocked
 * feature in mStoreSource, shows the alert and logs it. The alert's buttons come back through
 * mLicenseAlertListener, whose store buttons go through openStore, which logs the request with
 * that source and resets it. applyTicket and showTicketDialog work as a pair: the first decodes,
 * registers and logs a ticket, and the second shows the matching dialog.
 */
package com.bellano.bimx;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.bellano.bimx.dialogs.LicenseAlert;
import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.hm.modelmanager.ModelManager;
import com.bellano.bimx.iab.InAppBillingActivity;
import com.bellano.bimx.iab.ProductRegistry;
import com.bellano.bimx.iab.ShareLinkTicket;
import com.bellano.bimx.iab.ShareLinkUtils;
import com.bellano.bimx.utils.NetLogger;

import java.util.Date;

/**
 * The per-model license check: a model is licensed by the full license bought in the store, or by
 * a share-link ticket registered for its name in the ProductRegistry.
 */
public class LicenseManager {

	/**
	 * Each constant names the LicenseAlert.Type of the same name.
	 */
	public enum PurchaseAlertCause {
		Bookmarking, ExternalLinkOpening, Printing, Favorite, Measure, ExtensionInstall, StartPresentation
	}

	/**
	 * Created lazily; getInstance is synchronized, so two threads never create two instances.
	 */
	private static LicenseManager INSTANCE;

	/**
	 * The gated feature that last showed a purchase alert; reported with the next store request.
	 */
	private String mStoreSource = "--";

	/**
	 * One shared listener handed out by getLicenseAlertListener; both callbacks that lead to the
	 * store go through openStore, so the store request is always logged.
	 */
	private final LicenseAlert.LicenseAlertListener mLicenseAlertListener = new LicenseAlert.LicenseAlertListener() {
		@Override
		public void onDefaultPositive(DialogInterface dialog, Context context) {
			openStore(context);
		}

		@Override
		public void onDefaultNegative(DialogInterface dialog, Context context) {
			// The dialog closes itself.
		}

		@Override
		public void onTeamworkPositive(DialogInterface dialog, ViewerActivity activity) {
			// Joining the Teamwork project goes through the messages popup.
			activity.openMessage();
		}

		@Override
		public void onTeamworkNeutral(DialogInterface dialog, Context context) {
			openStore(context);
		}

		@Override
		public void onTeamworkNegative(DialogInterface dialog, Context context) {
			// The dialog closes itself.
		}
	};

	public static synchronized LicenseManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new LicenseManager();
		}
		return INSTANCE;
	}

	public LicenseAlert.LicenseAlertListener getLicenseAlertListener() {
		return mLicenseAlertListener;
	}

	public boolean isModelLicensed(int modelId) {
		// A full purchase licenses every model without looking it up.
		if (BaseApplication.getInstance().isPurchased()) {
			return true;
		}
		HyperModel hyperModel = ModelManager.Get().FindHyperModel(modelId);
		// An id with no HyperModel counts as unlicensed.
		if (hyperModel == null) {
			return false;
		}
		// Share-link licences are keyed by the model's name, not its id, so models with the same
		// name share one licence.
		return loadProductRegistry().isModelLicensed(hyperModel.GetName());
	}

	/**
	 * The license kind reported with the model open event: "full", "sharelink" or "none".
	 */
	public String licenseStringForModel(int modelId) {
		if (BaseApplication.getInstance().isPurchased()) {
			return "full";
		}
		// isModelLicensed repeats the purchase check, which is false by this point, so a true
		// answer can only come from a ticket.
		return isModelLicensed(modelId) ? "sharelink" : "none";
	}

	/**
	 * Shows the LicenseAlert for the cause; a Teamwork model shown in the viewer gets the variant
	 * that also offers joining the project.
	 */
	public void purchaseAlert(int modelId, PurchaseAlertCause cause, FragmentManager fragmentManager) {
		HyperModel hyperModel = ModelManager.Get().FindHyperModel(modelId);
		// The Teamwork variant is used only when the viewer is in front, because its positive
		// button calls ViewerActivity.openMessage.
		boolean isTeamWork = hyperModel != null && hyperModel.IsTeamwork()
				&& BaseApplication.getInstance().getForegroundActivity() instanceof ViewerActivity;

		// Stored before the alert is shown, so a store opened from this alert reports the cause.
		mStoreSource = cause.name();
		// Type.valueOf throws IllegalArgumentException for a cause with no Type of the same name,
		// so the two enums have to be kept in step.
		LicenseAlert.create(LicenseAlert.Type.valueOf(cause.name()), isTeamWork).show(fragmentManager, "dialog");
		NetLogger.purchaseAlertForModel(cause.name());
	}

	/**
	 * Logs the store request; the caller starts InAppBillingActivity.
	 */
	public void showStoreToUser(String calledFrom) {
		NetLogger.StoreRequested(calledFrom, mStoreSource, BaseApplication.getInstance().isPurchased() ? "YES" : "NO");
		// Reset, so that a later store visit not caused by an alert reports "--".
		mStoreSource = "--";
	}

	/**
	 * Decodes a share-link ticket and, when it is valid and not expired, registers its model in the
	 * ProductRegistry. Returns null for an empty ticket; RESULT_OK_ALREADY_REGISTERED when the model
	 * was registered before; an expired ticket keeps RESULT_OK and registers nothing.
	 */
	public ShareLinkUtils.DecodeTicketResult applyTicket(String ticket, int folderId) {
		ShareLinkUtils.DecodeTicketResult result = ShareLinkUtils.decodeShareTicket(ticket);
		if (result == null) {
			return null;
		}
		// Any result other than OK is logged without a model name and returned as it is.
		if (result.getErrorCode() != ShareLinkUtils.DecodeTicketResult.RESULT_OK) {
			NetLogger.applyTicket("invalid", null, folderId);
			return result;
		}

		ShareLinkTicket shareLinkTicket = result.getTicket();
		String modelName = shareLinkTicket.getModelName();
		if (shareLinkTicket.isExpired()) {
			NetLogger.applyTicket("expired", modelName, folderId);
			return result;
		}

		Context context = BaseApplication.getInstance();
		ProductRegistry productRegistry = loadProductRegistry();
		// Applying the same model's ticket a second time stores nothing new and returns a new
		// result carrying the already-registered code.
		if (productRegistry.isModelLicensed(modelName)) {
			NetLogger.applyTicket("registered", modelName, folderId);
			return new ShareLinkUtils.DecodeTicketResult(ShareLinkUtils.DecodeTicketResult.RESULT_OK_ALREADY_REGISTERED, shareLinkTicket);
		}
		// Registered with the current time and then saved to storage before the success is logged.
		productRegistry.registerProLicenseFor(modelName, new Date());
		productRegistry.save(context);
		NetLogger.applyTicket("valid", modelName, folderId);
		return result;
	}

	public void showTicketDialog(ShareLinkUtils.DecodeTicketResult result, FragmentManager fragmentManager) {
		ShareLinkTicket ticket = result.getTicket();
		// Already-registered counts as valid, so applying a ticket again still shows full access.
		boolean valid = result.getErrorCode() == ShareLinkUtils.DecodeTicketResult.RESULT_OK
				|| result.getErrorCode() == ShareLinkUtils.DecodeTicketResult.RESULT_OK_ALREADY_REGISTERED;

		LicenseAlert alert;
		// Order matters: an expired ticket still carries RESULT_OK from applyTicket, so the expiry
		// test has to come after the validity test and before full access.
		if (!valid || ticket == null) {
			alert = LicenseAlert.create(LicenseAlert.Type.ShareLinkInvalidCode);
		} else if (ticket.isExpired()) {
			alert = LicenseAlert.create(LicenseAlert.Type.ShareLinkExpired, ticket.getModelName());
		} else {
			alert = LicenseAlert.create(LicenseAlert.Type.ShareLinkFullAccess, ticket.getModelName());
		}
		alert.show(fragmentManager, "dialog");
	}

	/**
	 * Read anew on each call, so a registration made by applyTicket is seen at once.
	 */
	private ProductRegistry loadProductRegistry() {
		ProductRegistry productRegistry = new ProductRegistry();
		productRegistry.load(BaseApplication.getInstance());
		return productRegistry;
	}

	private void openStore(Context context) {
		// FLAG_ACTIVITY_NEW_TASK lets the store start from a context that may not be an activity.
		Intent intent = new Intent(context, InAppBillingActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		showStoreToUser("alert");
		context.startActivity(intent);
	}
}
