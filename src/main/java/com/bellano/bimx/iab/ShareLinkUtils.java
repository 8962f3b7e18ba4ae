/*
 * Builds and parses share links that carry a ticket: a Base64-encoded JSON ShareLinkTicket holding
 * a version string, a model name and an expiry date. createShareLinkTicket makes the ticket,
 * getTransferSiteHyperModelURL turns a HyperModel's cloud URL into a link on the share scheme, and
 * buildShareLink appends the ticket to it. On the receiving side extractShareTicket reads the
 * ticket from an incoming Uri and decodeShareTicket reverses the encoding, reporting a
 * DecodeTicketResult code. Only static constants are shared; no mutable state exists.
 */
package com.bellano.bimx.iab;

import android.net.Uri;

import com.bellano.bimx.hm.modelmanager.HyperModel;
import com.bellano.bimx.utils.Base64;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bimx.utils.Strings;
import com.bellano.bimx.utils.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;

public class ShareLinkUtils {

    public static final String				LOG_TAG = "ShareLinkUtils";

    public static final String				SHARE_LINK_SCHEME = "bimxshare";
    /**
     * Written into every ticket and compared as an exact string in decodeShareTicket; any other
     * version decodes as RESULT_INVALID_VERSION.
     */
    private static final String				SHARE_LINK_VERSION = "01";
    /**
     * 36500 days is about one hundred years past the current time.
     */
    private static final int				SHARE_LINK_EXPIRY_TIME_IN_DAYS = 36500;
    public static final String				SHARE_LINK_TICKET_PARAMETER = "ticket";

    public static String createShareLinkTicket(String modelName) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.add(Calendar.DATE, SHARE_LINK_EXPIRY_TIME_IN_DAYS);
		Date expiryDate = calendar.getTime();

		String ticket =  createTicket(modelName, expiryDate);
		return ticket;
    }

	/**
	 * Returns null for a blank model name or when no transfer site URL can be built, so from here
	 * the ticket is always appended to a real link.
	 */
	public static String buildShareLink(HyperModel hyperModel, String ticket) {
		String name = hyperModel.GetName();
		if (name == null || name.trim().isEmpty()) return null;

		String withLink = getTransferSiteHyperModelURL(hyperModel);
		if (withLink == null) return null;

		return buildShareLink(name, withLink, ticket);
	}

    /**
     * A null ticket yields null. With a null withLink the result is the share scheme with host bs
     * and the ticket as its only query parameter; otherwise the ticket is joined with & rather
     * than ?, so withLink must already hold a query string, as the transfer site URL does.
     */
    public static String buildShareLink(String modelName, String withLink, String ticket) {
    	XLog.d(LOG_TAG, "Building share link (modelName='" + modelName + "', withLink='" + withLink + "', andTicket='" + ticket + "')...");

    	if (ticket == null) {
    		return null;
    	} else {
    		XLog.d(LOG_TAG, "Ticket: " + ticket);
    	}

        String shareLink;
    	if (withLink == null)
            shareLink = String.format("%s://bs/?%s=%s", SHARE_LINK_SCHEME, SHARE_LINK_TICKET_PARAMETER, ticket);
    	else
            shareLink = withLink + String.format("&%s=%s", SHARE_LINK_TICKET_PARAMETER, ticket);

        XLog.d(LOG_TAG, "Share link: " + shareLink);
        return shareLink;
    }

    /**
     * Only the share scheme, bimxapplication and http are accepted; any other or missing scheme,
     * or a missing ticket parameter, gives null.
     */
    public static String extractShareTicket(Uri uri) {
        if (uri == null) return null;

        String scheme = uri.getScheme();
        if (Strings.isNullOrEmpty(scheme)) return null;

        if (!scheme.contentEquals(SHARE_LINK_SCHEME) &&
            !scheme.contentEquals("bimxapplication") &&
            !scheme.contentEquals("http")) {

            return null;
        }

        return uri.getQueryParameter(SHARE_LINK_TICKET_PARAMETER);
    }

    /**
     * A link counts as old unless its trsite parameter is exactly 1, so a missing parameter also
     * means old.
     */
    public static boolean isOldSharingLink(Uri uri) {
        String transferSite = uri.getQueryParameter("trsite");
        return transferSite == null || !transferSite.contentEquals("1");
    }

    /**
     * decodeShareTicket sets the ticket only with RESULT_OK and RESULT_INVALID_VERSION; every
     * error result holds a null ticket.
     */
    public static class DecodeTicketResult {
    	public static final int							RESULT_OK = 1;
    	public static final int							RESULT_PARSE_ERROR = 2;
    	public static final int							RESULT_INVALID_DATA = 3;
    	public static final int							RESULT_INVALID_TICKET_VERIFICATION_STRING = 4;
    	public static final int							RESULT_INVALID_VERSION = 5;
    	public static final int							RESULT_UNKNOWN_ERROR = 6;
    	public static final int 						RESULT_OK_ALREADY_REGISTERED = 7;

    	private int				mErrorCode;

		public int getErrorCode() { return mErrorCode; }

    	private ShareLinkTicket	mTicket;

    	public ShareLinkTicket getTicket() { return mTicket; }

    	public DecodeTicketResult(int errorCode) {
    		mErrorCode = errorCode;
    		mTicket = null;
    	}

    	public DecodeTicketResult(int errorCode, ShareLinkTicket ticket) {
    		mErrorCode = errorCode;
    		mTicket = ticket;
    	}
    }

    /**
     * JSON, then UTF-8 bytes, then Base64: decodeShareTicket undoes these steps in reverse. Either
     * checked exception is logged and returns null.
     */
    private static String createTicket(String modelName, Date expiryDate) {
    	XLog.d(LOG_TAG, "Creating ticket (modelName='" + modelName + "', expiryDate='" + expiryDate + "')...");

		try {
	        ShareLinkTicket object = new ShareLinkTicket(SHARE_LINK_VERSION, modelName, expiryDate);
	        String urlEncoded = object.toJSON();

			String encodedJSON = Base64.encodeToString(urlEncoded.getBytes("UTF-8"),false);

	        return encodedJSON;
		} catch (UnsupportedEncodingException e) {
			XLog.e(LOG_TAG, "An exception occurred while creating the ticket object for the share link URL.", e);
			e.printStackTrace();
			return null;
		}
		catch (JSONException e) {
			XLog.e(LOG_TAG, "An exception occurred while creating the ticket object for the share link URL.", e);
			e.printStackTrace();
			return null;
		}
    }

    /**
     * A missing model, a blank URL, a blank name or a folder ID of 0 each return null before any
     * parsing.
     */
    public static String getTransferSiteHyperModelURL(HyperModel hyperModel) {
    	XLog.d(LOG_TAG, "Constructing transfer site hyper-model URL...");

    	String cloudBaseUrl;
    	if (hyperModel == null) {
    		return null;
    	} else {
    		cloudBaseUrl = hyperModel.GetURL();
    		if (cloudBaseUrl == null || cloudBaseUrl.trim().isEmpty())
    			return null;
    	}

    	String modelName = hyperModel.GetName();
    	if (modelName == null || modelName.trim().isEmpty())
    		return null;

    	int folderId = hyperModel.GetCloudFolderID();
    	if (folderId == 0)
    		return null;

    	String transferSiteUrl = null;

    	// Keeps only host, port and path of the cloud URL under the share scheme, dropping user
    	// info, query and fragment; URI leaves the port out when getPort gave -1. For host h, port
    	// 8443, path /p and folder 12 the result has authority h:8443, path /p and query name,
    	// folderId=12, type=HyperModel.
    	try {
			URI cloudRawUrl = new URI(cloudBaseUrl);
			String authority = cloudRawUrl.getHost();
			int port = cloudRawUrl.getPort();
			String path = cloudRawUrl.getPath();
			URI cloudUri = new URI(ShareLinkUtils.SHARE_LINK_SCHEME, null, authority, port, path, null, null);

			Uri uri = Uri.parse(cloudUri.toString());
	    	Uri.Builder builder = uri.buildUpon();
			builder.appendQueryParameter("name", URLEncoder.encode(modelName, "UTF-8"));
			builder.appendQueryParameter("folderId", Integer.toString(folderId));
			builder.appendQueryParameter("type", "HyperModel");
			uri = builder.build();
			transferSiteUrl = uri.toString();
		} catch (URISyntaxException e) {
			XLog.e(LOG_TAG, "Error while constructing transfer site hyper-model URL.");
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			XLog.e(LOG_TAG, "Error while constructing transfer site hyper-model URL.");
			e.printStackTrace();
		}

    	return transferSiteUrl;
    }

    /**
     * Blank input returns null rather than a result object, so callers must null-check. Otherwise
     * Base64, UTF-8, JSON and version are checked in turn and the first failure sets the code.
     */
    public static DecodeTicketResult decodeShareTicket(String ticketContent) {
		if (Strings.isNullOrEmpty(ticketContent)) {
			NetLogger.netLog("modelFromTicket ticket=nil");
			return null;
		}
		String decodedData;
		try {
			byte[] incomingBytes = Base64.decode(ticketContent);
			if (incomingBytes != null)
				decodedData = new String(incomingBytes, "UTF-8");
			else {
				NetLogger.netLog(String.format("modelFromTicket decodedData=nil ticket=%s", ticketContent));
				return new DecodeTicketResult(DecodeTicketResult.RESULT_PARSE_ERROR);
			}
		} catch (UnsupportedEncodingException e) {
			NetLogger.netLog(String.format("modelFromTicket decodedData=nil (exception: %s) ticket=%s", e.getMessage(), ticketContent));
			e.printStackTrace();
			return new DecodeTicketResult(DecodeTicketResult.RESULT_PARSE_ERROR);
		}
		ShareLinkTicket.CreateFromJsonResult json_result = ShareLinkTicket.createFromJSON(decodedData);
		// Code 1 continues; 2, 3 and 4 map to parse error, invalid data and invalid verification
		// string; any other value becomes unknown error.
		if (json_result.getErrorCode() != 1) {
			// Map the JSON parsing error codes onto decode result codes
			switch (json_result.getErrorCode()) {
				case 2: { return new DecodeTicketResult(DecodeTicketResult.RESULT_PARSE_ERROR); }
				case 3: { return new DecodeTicketResult(DecodeTicketResult.RESULT_INVALID_DATA); }
				case 4: { return new DecodeTicketResult(DecodeTicketResult.RESULT_INVALID_TICKET_VERIFICATION_STRING); }
				default: { return new DecodeTicketResult(DecodeTicketResult.RESULT_UNKNOWN_ERROR); }
			}
		}
		ShareLinkTicket ticket = json_result.getTicket();
		// A success code without a ticket is still reported as unknown error.
		if (ticket == null)
		{
			return new DecodeTicketResult(DecodeTicketResult.RESULT_UNKNOWN_ERROR);
		}

		// compareTo is 0 only for equal strings, so 1 or 001 fail; the ticket is still returned
		// for inspection.
		if (ticket.getVersion().compareTo(SHARE_LINK_VERSION) != 0) {
			NetLogger.netLog(String.format("modelFromTicket - invalid version %s %s", ticket.getVersion(), ticketContent));
			return new DecodeTicketResult(DecodeTicketResult.RESULT_INVALID_VERSION, ticket);
		}

		return new DecodeTicketResult(DecodeTicketResult.RESULT_OK, ticket);
	}
}
