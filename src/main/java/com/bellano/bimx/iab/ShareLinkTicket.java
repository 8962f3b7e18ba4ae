package com.bellano.bimx.iab;

import com.bellano.bimx.hm.SignatureHelper;
import com.bellano.bimx.utils.NetLogger;
import com.bellano.bimx.utils.XLog;
import com.bellano.bxengine.utility.BXHelper;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and checks a share link ticket, which names a model, an expiry time and a format version
 * and is carried as compact JSON. Each ticket gets an eight-hex-digit verification string taken
 * from a SHA-1 of those three fields. createFromJSON reads a ticket back, rebuilds it through the
 * constructor and compares the recomputed string with the one in the JSON. A mismatch or missing
 * field is reported through CreateFromJsonResult instead of an exception. The expiry is rounded to
 * whole seconds before hashing, so a ticket written by toJSON and read back gives the same string.
 */
public class ShareLinkTicket
{
	public static final String LOG_TAG = "ShareLinkTicket";
	public static final String TICKET_CHARSET = "UTF-8";
	
	private static final String JSON_KEY_VERSION = "v";
	private static final String JSON_KEY_MODEL_NAME = "m";
	private static final String JSON_KEY_EXPIRY_DATE_IN_SECONDS = "e";
	private static final String JSON_KEY_VERIFICATION_STRING = "c";
	
	private String mVersion;
	private String mModelName;
	private Date mExpiryDate;
	private String mVerificationString;
	
	public String getVersion ()
	{
		return mVersion;
	}
	
	public String getModelName ()
	{
		return mModelName;
	}
	
	public Date getExpiryDate ()
	{
		return mExpiryDate;
	}
	
	public boolean isExpired ()
	{
		Date now = new Date();
		// A ticket whose expiry equals the current time exactly is not yet expired; only a later
		// moment counts.
		return now.compareTo(mExpiryDate) > 0;
	}
	
	
	/**
	 * Pairs a result code with the ticket; the ticket is null for parse and data errors but
	 * present when only the verification string fails.
	 */
	public static class CreateFromJsonResult
	{
		public static final int RESULT_OK = 1;
		public static final int RESULT_PARSE_ERROR = 2;
		public static final int RESULT_INVALID_DATA = 3;
		public static final int RESULT_INVALID_TICKET_VERIFICATION_STRING = 4;
		
		private int mErrorCode;
		private ShareLinkTicket mTicket;
		
		public int getErrorCode ()
		{
			return mErrorCode;
		}
		public ShareLinkTicket getTicket ()
		{
			return mTicket;
		}
		
		public CreateFromJsonResult (int errorCode)
		{
			mErrorCode = errorCode;
			mTicket = null;
		}
		
		public CreateFromJsonResult (int errorCode, ShareLinkTicket ticket)
		{
			mErrorCode = errorCode;
			mTicket = ticket;
		}
	}
	
	public ShareLinkTicket (String version, String modelName, Date expiryDate) throws UnsupportedEncodingException
	{
		super();
		mVersion = version;
		mModelName = modelName;
		mExpiryDate = expiryDate;
		
		// Computed from the fields passed in, so a ticket built by createFromJSON holds its own
		// computed string, not the one read from the JSON.
		mVerificationString = computeVerificationString();
	}
	
	private String computeVerificationString () throws UnsupportedEncodingException
	{
		XLog.d(LOG_TAG, "Computing verification string for share link ticket...");
		String expirySecondsStr = getExpiryDateInSecondsAsString();
		// The three fields are joined with single spaces, so their exact text, including the
		// rounded seconds, decides the digest.
		String sha1Input = String.format ("%s %s %s", mVersion, mModelName, expirySecondsStr);
		byte[] digest = SignatureHelper.sha1 (sha1Input.getBytes(ShareLinkTicket.TICKET_CHARSET));
		// Four digest bytes are taken in this fixed order; Formatter prints a negative byte as its
		// unsigned value, so each byte gives exactly two hex digits and the string is always eight
		// characters.
		String computedVerificationString = String.format ("%02x%02x%02x%02x", digest[7], digest[3], digest[10], digest[5]);
		return computedVerificationString;
	}
	
	public String toJSON () throws JSONException
	{
		String expirySecondsStr = getExpiryDateInSecondsAsString();
		JSONObject bufObj = new JSONObject();
		bufObj.put(JSON_KEY_VERSION, mVersion);
		bufObj.put(JSON_KEY_MODEL_NAME, mModelName);
		// The expiry is written as the rounded seconds string, the same text used for the hash, so
		// a reader that recomputes from it gets the same digest.
		bufObj.put(JSON_KEY_EXPIRY_DATE_IN_SECONDS, expirySecondsStr);
		bufObj.put(JSON_KEY_VERIFICATION_STRING, mVerificationString);
		
        String json = bufObj.toString();
        XLog.d(LOG_TAG, "Encoded share link ticket JSON: " + json);

		return json;
	}
	
	public static CreateFromJsonResult createFromJSON (String ticket)
	{
		try
		{
			final JSONObject rootObj = new JSONObject(ticket);
			
			// all fields are checked for presence before any of them is read
			if (rootObj.isNull(JSON_KEY_VERSION))
			{
				NetLogger.netLog(String.format("modelFromTicket - versionString=nil %s", ticket));
				return new CreateFromJsonResult(CreateFromJsonResult.RESULT_INVALID_DATA);
			}
			
			if (rootObj.isNull(JSON_KEY_MODEL_NAME))
			{
				NetLogger.netLog(String.format("modelFromTicket - modelName=nil %s", ticket));
				return new CreateFromJsonResult(CreateFromJsonResult.RESULT_INVALID_DATA);
			}
			
			if (rootObj.isNull(JSON_KEY_EXPIRY_DATE_IN_SECONDS))
			{
				NetLogger.netLog(String.format("modelFromTicket - expSecondsStr=nil %s", ticket));
				return new CreateFromJsonResult(CreateFromJsonResult.RESULT_INVALID_DATA);
			}
			
			if (rootObj.isNull(JSON_KEY_VERIFICATION_STRING))
			{
				NetLogger.netLog(String.format("modelFromTicket - validator=nil %s", ticket));
				return new CreateFromJsonResult(CreateFromJsonResult.RESULT_INVALID_DATA);
			}
			
			String versionStr = rootObj.getString(JSON_KEY_VERSION);
			String modelName = rootObj.getString(JSON_KEY_MODEL_NAME);
			// getDouble accepts the numeric string that toJSON writes as well as a plain JSON
			// number.
			double expDateSeconds = rootObj.getDouble(JSON_KEY_EXPIRY_DATE_IN_SECONDS);
			String validator = rootObj.getString(JSON_KEY_VERIFICATION_STRING);
			
			Date expDate = BXHelper.NSDateSecondsToDate(expDateSeconds);
			
			// The constructor recomputes the verification string from the parsed fields;
			// re-formatting rounds the seconds again, so 123.6 becomes "124" before hashing.
			ShareLinkTicket result = new ShareLinkTicket(versionStr, modelName, expDate);
			String compValidator = result.computeVerificationString();
		
			// Exact, case-sensitive comparison, so a verification string in upper-case hex fails
			// even when the digits are the same.
			if (compValidator.compareTo(validator) == 0)
			{
				return new CreateFromJsonResult(CreateFromJsonResult.RESULT_OK, result);
			}
			else
			{
				NetLogger.netLog(String.format("modelFromTicket - validation failed %s", ticket));
				XLog.w(LOG_TAG, "Invalid ticket verification string.");
				return new CreateFromJsonResult(CreateFromJsonResult.RESULT_INVALID_TICKET_VERIFICATION_STRING, result);
			}
		} catch (JSONException ex1) {
			NetLogger.netLog(String.format("modelFromTicket - (exception1) readError=%s ticket=%s", ex1.getMessage(), ticket));
			ex1.printStackTrace();
			// A malformed JSON string and an unsupported charset both map to the same parse error
			// code.
			return new CreateFromJsonResult(CreateFromJsonResult.RESULT_PARSE_ERROR);
		} catch (UnsupportedEncodingException ex2) {
			NetLogger.netLog(String.format("modelFromTicket - (exception2) readError=%s ticket=%s", ex2.getMessage(), ticket));
			ex2.printStackTrace();
			return new CreateFromJsonResult(CreateFromJsonResult.RESULT_PARSE_ERROR);
		}
	}
	
	private String getExpiryDateInSecondsAsString ()
	{
		double expicyDateInSeconds = BXHelper.dateToNSDateSeconds (mExpiryDate);
		// "%.0f" rounds to a whole number with no decimal point, so 123.4 becomes "123" and 123.5
		// becomes "124".
		return String.format ("%.0f", expicyDateInSeconds);
	}
	
	public String toString ()
	{
		String buffer = "";
		buffer += "version: '";
		buffer += mVersion;
		buffer += "'";
		
		buffer += "modelName: '";
		buffer += mModelName;
		buffer += "'";
		buffer += ", ";
		
		buffer += "expiryDateInSeconds: '";
		buffer += getExpiryDateInSecondsAsString();
		buffer += "'";
		buffer += ", ";

		buffer += "expiryDate: '";
		buffer += mExpiryDate;
		buffer += "'";
		buffer += ", ";
		
		buffer += "verificationString: '";
		buffer += mVerificationString;
		buffer += "'";
		String result = "Decoded ticket data: " + buffer;
		return result;
	}
}
