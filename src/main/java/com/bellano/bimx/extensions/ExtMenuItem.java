/*
 * A menu entry defined by extension JSON, with title, URL, side, presentation style, conditions
 * for showing it, and an optional screenshot upload. openUrl opens the URL directly when no upload
 * URL is set or the viewer is not in 3D mode. Otherwise it queues an ExtUploadScreenshotTask on
 * the 3D viewer. That task reports back through the Listener callbacks: success then opens the
 * URL, and an authentication failure offers a retry that runs openUrl again.
 * isShownForSelectedElem tests the conditions against ExtensionManager's current selection.
 * setType should be called first, since the type picks the selected element or the project name
 * and the logged extension point.
 */
package com.bellano.bimx.extensions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.WebViewActivity;
import com.bellano.bimx.utils.NetLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtMenuItem implements ExtUploadScreenshotTask.Listener {

	public enum Position {
		Left,
		Right
	};

	public enum PresentationStyle {
		Browser,
		Modal,
		Popover,
	};

	public enum Type {
		ElemContext,
		ProjectInfo
	}

	/**
	 * Owning extension; supplies the upload credentials and the authentication alert. openUrl
	 * tolerates null here.
	 */
	private ExtExtension mExtension;

	private String mTitle;
	private String mUrlString;
	private Position mPosition;
	private PresentationStyle mPresentationStyle;
	private Type mType;

	/**
	 * The three "shown_only_if" condition lists; an empty list means that condition is not set.
	 */
	private ArrayList<String> mElemGuids;
	private ArrayList<String> mIsPresent;
	private ArrayList<JSONObject> mEquals;

	/**
	 * Stay null when the JSON has no "upload_image"; a null or empty URL makes openUrl skip the
	 * upload.
	 */
	private String mUploadImageUrlString;
	private String mUploadImageMethod;
	private String mUploadImageAuthentication;

	/**
	 * Activity from the last openUrl call; the upload callbacks use it for dialogs and retries.
	 */
	private Activity mActivity;
	/**
	 * Boxed so that null means no source rectangle was given; the popover sends its geometry only
	 * when all four are set.
	 */
	private Float mSourceViewLeft;
	private Float mSourceViewTop;
	private Float mSourceViewWidth;
	private Float mSourceViewHeight;

	public ExtMenuItem(JSONObject json, ExtExtension extension) {
		mExtension = extension;

		mTitle = json.optString("title");
		mUrlString = json.optString("url");

		mPosition = Position.Right;
		if (json.optString("position").compareToIgnoreCase("left") == 0) {
			mPosition = Position.Left;
		}

		// Modal is the default; any style other than "browser" or "popover", including a missing
		// one, keeps Modal.
		mPresentationStyle = PresentationStyle.Modal;
		String style = json.optString("style");
		if (style != null) {
			if (style.compareToIgnoreCase("browser") == 0) {
				mPresentationStyle = PresentationStyle.Browser;
			} else if (style.compareToIgnoreCase("popover") == 0) {
				mPresentationStyle = PresentationStyle.Popover;
			}
		}

		mElemGuids = new ArrayList<String>();
		mIsPresent = new ArrayList<String>();
		mEquals = new ArrayList<JSONObject>();

		JSONObject shownOnlyIf = json.optJSONObject("shown_only_if");
		if (shownOnlyIf != null) {
			JSONArray elemGuids = shownOnlyIf.optJSONArray("element_guids");
			if (elemGuids != null) {
				for (int i = 0; i < elemGuids.length(); i++) {
					String elemGuid = elemGuids.optString(i);
					// Empty entries are skipped, so ["", "abc"] stores only "abc".
					if (elemGuid.length() > 0) {
						mElemGuids.add(elemGuid);
					}
				}
			}

			JSONObject metadata = shownOnlyIf.optJSONObject("metadata");
			if (metadata != null) {

				JSONArray isPresent = metadata.optJSONArray("is_present");
				if (isPresent != null) {
					for (int i = 0; i < isPresent.length(); i++) {
						String key = isPresent.optString(i);
						if (key.length() > 0) {
							mIsPresent.add(key);
						}
					}
				}

				JSONArray equals = metadata.optJSONArray("equals");
				if (equals != null) {
					for (int i = 0; i < equals.length(); i++) {
						JSONObject item = equals.optJSONObject(i);
						// An "equals" entry is kept only if both its key and its value are
						// non-empty strings.
						if (item != null && item.optString("key").length() > 0 && item.optString("value").length() > 0) {
							mEquals.add(item);
						}
					}
				}
			}
		}

		JSONObject uploadImage = json.optJSONObject("upload_image");
		if (uploadImage != null) {
			// Within "upload_image", missing fields become empty strings rather than null.
			mUploadImageUrlString = uploadImage.optString("url");
			mUploadImageMethod = uploadImage.optString("method");
			mUploadImageAuthentication = uploadImage.optString("authentication");
		}
	}

	public String getTitle() {
		return mTitle;
	}

	public String getUrlString() {
		return mUrlString;
	}

	public Position getPosition() {
		return mPosition;
	}

	public PresentationStyle getPresentationStyle() {
		return mPresentationStyle;
	}

	/**
	 * Until set the type is null; openUrl then sends neither a selected element nor a project
	 * name, and the log reports "MoreOptionsMenu".
	 */
	public void setType(Type t) {
		mType = t;
	}

	public void openUrl(Activity activity) {
		if (activity == null) {
			Log.e("EXT", "can't open URL because activity == null, url=" + mUrlString);
			return;
		}

		// Kept for the asynchronous upload callbacks and for retrying.
		mActivity = activity;

		if (mUploadImageUrlString == null || mUploadImageUrlString.length() == 0 || !ViewerActivity.mViewerActivity.isIn3DMode()) {
			// No upload
			// Not in 3D mode (it should be but just to be sure)
			openUrlInternal(mActivity);
		} else {
			if (mType == Type.ProjectInfo) {
				ViewerActivity.mViewerActivity.removeSettingsPopup();
			}

			// The screenshot is sized to the 3D surface as currently laid out.
			int widthPix = ViewerActivity.mViewerActivity.getViewer3D().getES2Surface().getWidth();
			int heightPix = ViewerActivity.mViewerActivity.getViewer3D().getES2Surface().getHeight();

			String selectedGuidOrNil = null;
			if (mType == Type.ElemContext) {
				selectedGuidOrNil = ExtensionManager.getInstance().getSelectedElemGuid();
			}

			String projectName = null;
			if (mType == Type.ProjectInfo) {
				projectName = ExtensionManager.getInstance().getHyperModelName();
			}

			// The method is upper-cased, for example "post" becomes "POST". The activity is also
			// passed as the callback source, which onScreenshotUploadDone casts back to Activity.
			ExtUploadScreenshotTask task = new ExtUploadScreenshotTask(mActivity, widthPix, heightPix, mUploadImageMethod.toUpperCase(),
					mUploadImageUrlString, selectedGuidOrNil, projectName, this, mActivity);

			// Basic credentials are looked up by the upload URL; if none are found, the task runs
			// without a username or password.
			if (mUploadImageAuthentication.equalsIgnoreCase("basic")) {
				if (mExtension != null) {
					ExtExtension.Credentials credentials = mExtension.getCredentials(mUploadImageUrlString);
					if (credentials != null) {
						task.setUsername(credentials.getUsername());
						task.setPassword(credentials.getPassword());
					}
				}
			}

			// The task is handed to the 3D viewer's event queue rather than run here; the URL
			// opens later from a callback.
			ViewerActivity.mViewerActivity.getViewer3D().queueEvent(task);
		}
	}

	public void openUrl(Activity activity, float sourceViewLeft, float sourceViewTop, float sourceViewWidth, float sourceViewHeight) {
		// Stored before delegating so that a Popover opened in openUrlInternal can anchor to this
		// rectangle.
		mSourceViewLeft = sourceViewLeft;
		mSourceViewTop = sourceViewTop;
		mSourceViewWidth = sourceViewWidth;
		mSourceViewHeight = sourceViewHeight;

		openUrl(activity);
	}

	private void openUrlInternal(Activity activity) {
		if (mUrlString != null && mUrlString.length() > 0) {
			// Variables are substituted before the protocol check, so the check applies to the
			// final URL.
			String url = ExtensionManager.getInstance().stringBySubstitutingVariablesInString(mUrlString);

			boolean urlIsHttpProtocol = url.startsWith("http://") || url.startsWith("https://");

			// Browser style, or any non-http(s) URL even when styled Modal or Popover (for example
			// "mailto:"), goes to an external app through ACTION_VIEW.
			if (mPresentationStyle == PresentationStyle.Browser || !urlIsHttpProtocol) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// With no app to handle the URL, the failure is only logged.
					Log.e("EXT", "can't open URL because no activity found to handle it, url=" + mUrlString);
				}
			} else if (mPresentationStyle == PresentationStyle.Modal) {
				Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
				intent.putExtra("com.bellano.bimx.Url", url);
				activity.startActivity(intent);
			} else if (mPresentationStyle == PresentationStyle.Popover) {
				// A Popover is not started here; it is broadcast with the URL and optional
				// geometry to whichever receiver listens for this action.
				Intent intent = new Intent("com.bellano.bimx.extensions.webview");
				intent.putExtra("URL", url);
				if (mSourceViewLeft != null && mSourceViewTop != null && mSourceViewWidth != null && mSourceViewHeight != null) {
					intent.putExtra("LEFT", mSourceViewLeft);
					intent.putExtra("TOP", mSourceViewTop);
					intent.putExtra("WIDTH", mSourceViewWidth);
					intent.putExtra("HEIGHT", mSourceViewHeight);
				}
				activity.sendBroadcast(intent);
			}

			// Any type other than ElemContext, including null, is logged as "MoreOptionsMenu".
			String extensionPointString = (mType == Type.ElemContext) ? "ElemContextMenu" : "MoreOptionsMenu";
			String openMethodString = (mPresentationStyle == PresentationStyle.Modal) ? "modal" :
				(mPresentationStyle == PresentationStyle.Popover) ? "popover" : "browser";
			// Logs the configured URL before variable substitution.
			NetLogger.extUsedExtensionPoint(extensionPointString, mUrlString, openMethodString);
		}
	}

	/**
	 * Shown when there are no conditions at all. Otherwise each non-empty group is tested and any
	 * one match is enough. For example, if the selected GUID is not listed but one "is_present"
	 * key exists on the selection, the result is true.
	 */
	public boolean isShownForSelectedElem() {
		boolean hasConditions = (mElemGuids.size() > 0 || mIsPresent.size() > 0 || mEquals.size() > 0);
		if (!hasConditions) {
			return true;
		}

		boolean match1 = false;
		if (mElemGuids.size() > 0) {
			String selectedElemGuid = ExtensionManager.getInstance().getSelectedElemGuid();
			if (selectedElemGuid != null) {
				for (String elemGuid : mElemGuids) {
					// GUIDs are compared ignoring case.
					if (selectedElemGuid.compareToIgnoreCase(elemGuid) == 0) {
						match1 = true;
						break;
					}
				}
			}
		}

		boolean match2 = false;
		if (mIsPresent.size() > 0) {
			for (String key : mIsPresent) {
				if (ExtensionManager.getInstance().hasPropertyWithKey(key)) {
					match2 = true;
					break;
				}
			}
		}

		boolean match3 = false;
		if (mEquals.size() > 0) {
			for (JSONObject json : mEquals) {
				String key = json.optString("key");
				String value = json.optString("value");

				if (key.length() > 0 && value.length() > 0) {
					String propertyValue = ExtensionManager.getInstance().getElemPropertyValue(key);

					// The value must equal the property value exactly, ignoring case; a match on
					// any one entry is enough.
					if (value.compareToIgnoreCase(propertyValue) == 0) {
						match3 = true;
						break;
					}
				}
			}
		}

		return match1 || match2 || match3;
	}

	@Override
	public void onScreenshotUploadDone(Object source) {
		// The source is the activity given to the task in openUrl.
		Activity activity = (Activity)source;
		openUrlInternal(activity);
	}

	@Override
	public void onScreenshotUploadAuthenticationFailed(Object source) {
		mExtension.showAuthenticationAlert(mActivity, mUploadImageUrlString, R.string.extensions_retry, new ExtExtension.AuthenticationDialogListener() {
			@Override
			public void onRetry() {
				// Retry runs the whole openUrl again, so a new screenshot is taken and credentials
				// are looked up again.
				openUrl(mActivity);
			}

			@Override
			public void onCancel() { }
		});
	}

	@Override
	public void onScreenshotUploadFailed(Object source, final String errorString) {
		new AlertDialog.Builder(mActivity)
				.setTitle(mActivity.getResources().getString(R.string.extensions_upload_error))
				.setMessage(errorString != null ? errorString : "Please check upload details and try again.")
				.setPositiveButton("OK", null)
				.show();
	}

	@Override
	public void onScreenshotUploadCancelled(Object source) {

	}

}
