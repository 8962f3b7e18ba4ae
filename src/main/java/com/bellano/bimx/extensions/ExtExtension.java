/*
 * Parses one extension's JSON into item lists, records which URLs want basic authentication, keeps
 * credentials for them in per-extension SharedPreferences, and fetches extra info items from the
 * extension's servers. The constructor fills the static lists and mAuthenticatedUrlStrings and
 * derives mId. mId names the preferences file, so credentials follow the extension when it is
 * installed again. Fetches run on a plain thread and post their outcome to the main looper; a 401
 * or 403 reaches the caller's onUnauthorized, which can call showAuthenticationAlert and then
 * fetch again. The item getters merge static and fetched items, with the static items first.
 */
package com.bellano.bimx.extensions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One installed extension, read from its JSON file:
 * <pre>
 * {
 *   "name": "...", "developer_id": "...", "encoded": false,
 *   "project_menu_items":      [ {"title", "url", "style", "upload_image": {"url", "method", "authentication"}} ],
 *   "elem_context_menu_items": [ {"title", "url", "position", "style", "shown_only_if", "upload_image"} ],
 *   "elem_info_items":  [ {"key", "value", "position"} ],
 *   "model_info_items": [ {"key", "value"} ],
 *   "elem_info":  {"url", "authentication"},
 *   "model_info": {"url", "authentication"}
 * }
 * </pre>
 * The "elem_info" and "model_info" URLs answer with more items, as a JSON array or as an object
 * holding an "elem_info_items" / "model_info_items" array. Credentials are kept per extension and
 * per server (scheme and authority of a URL).
 */
public class ExtExtension {

	/**
	 * Tells the caller whether the user entered new credentials, which are already stored when
	 * onRetry runs, or gave up.
	 */
	public interface AuthenticationDialogListener {
		void onRetry();
		void onCancel();
	}

	/**
	 * Called on the main thread, at most once per fetch; onSuccess comes after the fetched items
	 * are stored, and a superseded fetch gets no onSuccess.
	 */
	public interface FetchElemInfoItemsListener {
		void onSuccess();
		void onUnauthorized(ExtExtension extension);
		void onError(Error error);
	}

	/**
	 * Called on the main thread once per fetch; every answer is delivered, with none dropped as
	 * superseded.
	 */
	public interface FetchModelInfoItemsListener {
		void onSuccess();
		void onUnauthorized(ExtExtension extension);
		void onError(Error error);
	}

	/**
	 * A username and password read together; getCredentials never builds one with a missing half.
	 */
	public static class Credentials {
		private String mUsername;
		private String mPassword;

		Credentials(String username, String password) {
			mUsername = username;
			mPassword = password;
		}

		public String getUsername() {
			return mUsername;
		}

		public String getPassword() {
			return mPassword;
		}
	}

	private String mId;
	private String mName;
	private String mDeveloperId;
	private boolean mIsEncoded;

	private ArrayList<ExtMenuItem> mProjectMenuItems = new ArrayList<ExtMenuItem>();
	private ArrayList<ExtMenuItem> mElemContextMenuItems = new ArrayList<ExtMenuItem>();
	/**
	 * Items from the extension's JSON stay fixed; the fetched lists are replaced on each fetch and
	 * appended after them by the getters.
	 */
	private ArrayList<ExtElemInfoItem> mElemInfoItems = new ArrayList<ExtElemInfoItem>();
	private ArrayList<ExtModelInfoItem> mModelInfoItems = new ArrayList<ExtModelInfoItem>();
	private ArrayList<ExtElemInfoItem> mFetchedElemInfoItems = new ArrayList<ExtElemInfoItem>();
	private ArrayList<ExtModelInfoItem> mFetchedModelInfoItems = new ArrayList<ExtModelInfoItem>();
	// Counts elem info fetches; only the answer to the latest one is kept
	private int mElemInfoFetchGeneration;

	/**
	 * Null when the JSON has no non-empty URL; the fetch methods then do nothing.
	 */
	private String mElemInfoUrlString;
	private String mModelInfoUrlString;
	// URLs whose server wants basic authentication, asked for by askUserToInputAllCredentials
	private ArrayList<String> mAuthenticatedUrlStrings = new ArrayList<String>();

	/**
	 * The opt getters return "", false or null for missing keys, so a sparse JSON still
	 * constructs; array entries that are not objects are skipped.
	 */
	ExtExtension(JSONObject json) {
		mName = json.optString("name");
		mDeveloperId = json.optString("developer_id");
		mIsEncoded = json.optBoolean("encoded");

		addMenuItems(json.optJSONArray("project_menu_items"), ExtMenuItem.Type.ProjectInfo, mProjectMenuItems);
		addMenuItems(json.optJSONArray("elem_context_menu_items"), ExtMenuItem.Type.ElemContext, mElemContextMenuItems);

		JSONArray elemInfoItems = json.optJSONArray("elem_info_items");
		if (elemInfoItems != null) {
			for (int i = 0; i < elemInfoItems.length(); i++) {
				JSONObject item = elemInfoItems.optJSONObject(i);
				if (item != null) {
					mElemInfoItems.add(new ExtElemInfoItem(item));
				}
			}
		}

		JSONArray modelInfoItems = json.optJSONArray("model_info_items");
		if (modelInfoItems != null) {
			for (int i = 0; i < modelInfoItems.length(); i++) {
				JSONObject item = modelInfoItems.optJSONObject(i);
				if (item != null) {
					mModelInfoItems.add(new ExtModelInfoItem(item));
				}
			}
		}

		JSONObject elemInfo = json.optJSONObject("elem_info");
		// An elem_info object with an empty url is ignored entirely, its authentication included.
		if (elemInfo != null && elemInfo.optString("url").length() > 0) {
			mElemInfoUrlString = elemInfo.optString("url");
			addAuthenticatedUrl(elemInfo);
		}

		JSONObject modelInfo = json.optJSONObject("model_info");
		if (modelInfo != null && modelInfo.optString("url").length() > 0) {
			mModelInfoUrlString = modelInfo.optString("url");
			addAuthenticatedUrl(modelInfo);
		}

		// Same name and developer ID: the same extension, installed again over the old one
		mId = md5Hex(mDeveloperId + "\n" + mName);
	}

	/**
	 * Each menu item gets its type and this extension; its upload_image URL joins the
	 * authenticated list when that object asks for basic authentication.
	 */
	private void addMenuItems(JSONArray items, ExtMenuItem.Type type, ArrayList<ExtMenuItem> out) {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null) {
				ExtMenuItem menuItem = new ExtMenuItem(item, this);
				menuItem.setType(type);
				out.add(menuItem);
				addAuthenticatedUrl(item.optJSONObject("upload_image"));
			}
		}
	}

	private void addAuthenticatedUrl(JSONObject json) {
		// "authentication" is matched ignoring case, so "Basic" also counts; a URL seen twice is
		// listed twice, and askUserToInputAllCredentials asks only once per server.
		if (json != null && json.optString("authentication").equalsIgnoreCase("basic") && json.optString("url").length() > 0) {
			mAuthenticatedUrlStrings.add(json.optString("url"));
		}
	}

	/**
	 * Lower-case hex of the MD5 of the UTF-8 bytes, 32 characters; if hashing fails, the decimal
	 * String.hashCode of s is returned instead.
	 */
	private static String md5Hex(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff turns the signed byte into 0–255, so the byte -1 prints as "ff" and 10
				// prints as "0a".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(s.hashCode());
		}
	}

	String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getDeveloperId() {
		return mDeveloperId;
	}

	public boolean getIsEncoded() {
		return mIsEncoded;
	}

	public String getElemInfoUrlString() {
		return mElemInfoUrlString;
	}

	public String getModelInfoUrlString() {
		return mModelInfoUrlString;
	}

	ArrayList<ExtMenuItem> getProjectMenuItems() {
		return mProjectMenuItems;
	}

	ArrayList<ExtMenuItem> getElemContextMenuItems() {
		return mElemContextMenuItems;
	}

	ArrayList<ExtElemInfoItem> getElemInfoItems() {
		// A new list on every call, static items first and then the latest fetched ones; changing
		// it leaves the extension's lists untouched.
		ArrayList<ExtElemInfoItem> items = new ArrayList<ExtElemInfoItem>(mElemInfoItems);
		items.addAll(mFetchedElemInfoItems);
		return items;
	}

	ArrayList<ExtModelInfoItem> getModelInfoItems() {
		ArrayList<ExtModelInfoItem> items = new ArrayList<ExtModelInfoItem>(mModelInfoItems);
		items.addAll(mFetchedModelInfoItems);
		return items;
	}

	// Credentials

	private SharedPreferences getCredentialsPreferences() {
		// One preferences file per extension id, so removeCredentials clears only this extension's
		// logins.
		return BaseApplication.getInstance().getSharedPreferences("ext_credentials_" + mId, Context.MODE_PRIVATE);
	}

	/** The server a URL belongs to: one login serves every URL of the same scheme and authority. */
	private static String protectionSpace(String urlString) {
		Uri uri = Uri.parse(urlString);
		if (uri.getScheme() == null || uri.getAuthority() == null) {
			return urlString;
		}
		return uri.getScheme().toLowerCase() + "://" + uri.getAuthority().toLowerCase();
	}

	public boolean hasCredentials() {
		// True when anything at all is stored, for any server.
		return !getCredentialsPreferences().getAll().isEmpty();
	}

	public void removeCredentials() {
		// commit writes synchronously before returning.
		getCredentialsPreferences().edit().clear().commit();
	}

	public Credentials getCredentials(String urlString) {
		if (urlString == null) {
			return null;
		}
		String space = protectionSpace(urlString);
		SharedPreferences prefs = getCredentialsPreferences();
		String username = prefs.getString("username " + space, null);
		String password = prefs.getString("password " + space, null);
		// Both halves must be present, or the server counts as having no credentials.
		if (username == null || password == null) {
			return null;
		}
		return new Credentials(username, password);
	}

	private void setCredentials(String urlString, String username, String password) {
		String space = protectionSpace(urlString);
		getCredentialsPreferences().edit()
				.putString("username " + space, username)
				.putString("password " + space, password)
				.commit();
	}

	private interface CredentialsDialogListener {
		void onEntered(String username, String password);
		void onCancel();
	}

	private void showCredentialsDialog(Activity activity, String title, String message, Credentials oldCredentials, int positiveButtonRes,
			final CredentialsDialogListener listener) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp in pixels; at density 2.0 this gives 32 px at the sides and 16 px at the top.
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding / 2, padding, 0);

		final EditText usernameField = new EditText(activity);
		usernameField.setHint(R.string.ext_username_hint);
		usernameField.setSingleLine(true);
		layout.addView(usernameField);

		final EditText passwordField = new EditText(activity);
		passwordField.setHint(R.string.ext_password_hint);
		passwordField.setSingleLine(true);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(passwordField);

		// Only the username is prefilled; the password field always starts empty.
		if (oldCredentials != null) {
			usernameField.setText(oldCredentials.getUsername());
		}

		// Each way of closing gives exactly one callback: OK calls onEntered, the Cancel button
		// calls onCancel, and back or an outside tap calls onCancel through the cancel listener.
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setView(layout)
				.setPositiveButton(positiveButtonRes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Empty fields are passed on, and stored, as empty strings.
						listener.onEntered(usernameField.getText().toString(), passwordField.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listener.onCancel();
					}
				})
				.show();
	}

	/** Asks, one server after the other, for the credentials of the servers that want them and have none stored yet. */
	public void askUserToInputAllCredentials(Activity activity) {
		LinkedHashSet<String> spaces = new LinkedHashSet<String>();
		ArrayList<String> urlStrings = new ArrayList<String>();
		for (String urlString : mAuthenticatedUrlStrings) {
			// Servers that already have credentials are skipped; getCredentials maps the URL to
			// its server.
			if (getCredentials(urlString) == null && spaces.add(protectionSpace(urlString))) {
				urlStrings.add(urlString);
			}
		}
		askForCredentials(activity, urlStrings, 0);
	}

	private void askForCredentials(final Activity activity, final ArrayList<String> urlStrings, final int index) {
		// Each dialog's callback starts the next one, so the dialogs appear one at a time; the
		// chain ends past the last index.
		if (index >= urlStrings.size()) {
			return;
		}
		final String urlString = urlStrings.get(index);
		String message = activity.getResources().getString(R.string.ext_credentials_message, protectionSpace(urlString));
		showCredentialsDialog(activity, mName, message, null, android.R.string.ok, new CredentialsDialogListener() {
			public void onEntered(String username, String password) {
				setCredentials(urlString, username, password);
				askForCredentials(activity, urlStrings, index + 1);
			}

			// Cancel skips only this server; the remaining servers are still asked.
			public void onCancel() {
				askForCredentials(activity, urlStrings, index + 1);
			}
		});
	}

	/** The server of urlString refused the request: asks for new credentials, stores them and lets the caller retry. */
	public void showAuthenticationAlert(Activity activity, final String urlString, int stringRes, final AuthenticationDialogListener listener) {
		// The stored username for this server is prefilled, and stringRes labels the positive
		// button.
		String message = activity.getResources().getString(R.string.ext_authentication_message, protectionSpace(urlString));
		showCredentialsDialog(activity, activity.getResources().getString(R.string.ext_authentication_title), message, getCredentials(urlString), stringRes,
				new CredentialsDialogListener() {
					public void onEntered(String username, String password) {
						setCredentials(urlString, username, password);
						// The listener may be null, and the credentials are stored anyway.
						if (listener != null) {
							listener.onRetry();
						}
					}

					public void onCancel() {
						if (listener != null) {
							listener.onCancel();
						}
					}
				});
	}

	// Fetching info items (in the background, results on the main thread)

	private interface FetchResultListener {
		void onResult(JSONArray items);
		void onUnauthorized();
		void onError(Error error);
	}

	private void fetchItems(final String urlString, final String arrayKey, final FetchResultListener listener) {
		final String url = ExtensionManager.getInstance().stringBySubstitutingVariablesInString(urlString);
		// Credentials are looked up by the URL as configured, before substitution, which is the
		// same string that setCredentials stored under.
		final Credentials credentials = getCredentials(urlString);
		// A handler on the main looper, so every listener callback runs on the main thread
		// whichever thread started the fetch.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				JSONArray items = null;
				Error error = null;
				boolean unauthorized = false;
				try {
					StringBuilder body = new StringBuilder();
					int responseCode = ExtensionManager.httpGet(url, credentials, body);
					// 401 and 403 both count as needing new credentials.
					if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
						unauthorized = true;
					} else if (responseCode < 200 || responseCode > 299) {
						error = new Error("HTTP status " + responseCode + " from " + url);
					} else {
						String text = body.toString().trim();
						// A body starting with "[" is the array itself; otherwise the body is an
						// object whose arrayKey array is used, and an object without that key
						// gives no items rather than an error.
						if (text.startsWith("[")) {
							items = new JSONArray(text);
						} else {
							items = new JSONObject(text).optJSONArray(arrayKey);
							if (items == null) {
								items = new JSONArray();
							}
						}
					}
				} catch (IOException e) {
					error = new Error(e.getMessage(), e);
				} catch (JSONException e) {
					error = new Error(e.getMessage(), e);
				}

				// Copied into finals for the posted Runnable; exactly one outcome is delivered,
				// with unauthorized taking precedence over an error.
				final JSONArray resultItems = items;
				final Error resultError = error;
				final boolean resultUnauthorized = unauthorized;
				handler.post(new Runnable() {
					public void run() {
						if (resultUnauthorized) {
							listener.onUnauthorized();
						} else if (resultError != null) {
							listener.onError(resultError);
						} else {
							listener.onResult(resultItems);
						}
					}
				});
			}
		}).start();
	}

	void fetchElemInfoItems(final FetchElemInfoItemsListener listener) {
		if (mElemInfoUrlString == null) {
			return;
		}
		// Items fetched for an earlier element are dropped at once
		mFetchedElemInfoItems = new ArrayList<ExtElemInfoItem>();
		// Pre-increment makes the first fetch generation 1; each later call bumps the counter, so
		// an answer to an earlier call sees a different number.
		final int generation = ++mElemInfoFetchGeneration;
		fetchItems(mElemInfoUrlString, "elem_info_items", new FetchResultListener() {
			public void onResult(JSONArray items) {
				ArrayList<ExtElemInfoItem> fetched = new ArrayList<ExtElemInfoItem>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.optJSONObject(i);
					if (item != null) {
						fetched.add(new ExtElemInfoItem(item));
					}
				}
				// Only successes are filtered; onUnauthorized and onError from a superseded fetch
				// still reach the listener.
				if (generation != mElemInfoFetchGeneration) {
					return;
				}
				mFetchedElemInfoItems = fetched;
				listener.onSuccess();
			}

			public void onUnauthorized() {
				listener.onUnauthorized(ExtExtension.this);
			}

			public void onError(Error error) {
				listener.onError(error);
			}
		});
	}

	void fetchModelInfoItems(final FetchModelInfoItemsListener listener) {
		if (mModelInfoUrlString == null) {
			return;
		}
		// There is no generation check here: overlapping model info fetches each store their
		// answer, and the last one to arrive is kept.
		mFetchedModelInfoItems = new ArrayList<ExtModelInfoItem>();
		fetchItems(mModelInfoUrlString, "model_info_items", new FetchResultListener() {
			public void onResult(JSONArray items) {
				ArrayList<ExtModelInfoItem> fetched = new ArrayList<ExtModelInfoItem>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.optJSONObject(i);
					if (item != null) {
						fetched.add(new ExtModelInfoItem(item));
					}
				}
				mFetchedModelInfoItems = fetched;
				listener.onSuccess();
			}

			public void onUnauthorized() {
				listener.onUnauthorized(ExtExtension.this);
			}

			public void onError(Error error) {
				listener.onError(error);
			}
		});
	}

}
