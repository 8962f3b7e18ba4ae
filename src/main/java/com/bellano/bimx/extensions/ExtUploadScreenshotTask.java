/*
 * Captures the current 3D view as a screenshot, optionally crops it around one element, saves it
 * as a JPEG and uploads it as a multipart form to a given URL, reporting the outcome to a
 * Listener. run() captures and crops on whatever thread runs it, then moves to the UI thread to
 * build and start an AsyncTask. That task shows a cancellable progress dialog, sends the HTTP
 * request in the background and reports back through a Listener method on the UI thread. Username
 * and password are copied into the task only when it is built, so they must be set before then.
 */
package com.bellano.bimx.extensions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.bellano.bimx.R;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.engine.BIMxEngine;
import com.bellano.bimx.utils.BitmapHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ExtUploadScreenshotTask implements Runnable {
	private Activity mActivity;
	private int mWidth;
	private int mHeight;
	private String mRequestMethod;
	private String mUrlString;
	private String mElemGuid;
	private String mHyperModelName;
	/**
	 * When null, run() still captures the screenshot but then discards it: nothing is uploaded and
	 * no failure is reported.
	 */
	private ExtUploadScreenshotTask.Listener mListener;
	/**
	 * Handed back unchanged to every Listener callback, so the caller can tell concurrent uploads
	 * apart.
	 */
	private Object mUserData;
	private String mUsername;
	private String mPassword;
	
	public ExtUploadScreenshotTask(Activity activity, int width, int height, String requestMethod, String urlString, String elemGuid, String hyperModelName, Listener listener, Object userData) {
		mActivity = activity;
		mWidth = width;
		mHeight = height;
		mRequestMethod = requestMethod;
		mUrlString = urlString;
		mElemGuid = elemGuid;
		mHyperModelName = hyperModelName;
		mListener = listener;
		mUserData = userData;
	}
	
	public void setUsername(String username) {
		mUsername = username;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	/**
	 * Callbacks arrive on the UI thread; HTTP 401 and 403 are reported through the authentication
	 * callback rather than as a general failure.
	 */
	public interface Listener {
		public void onScreenshotUploadCancelled(Object userData);
		public void onScreenshotUploadFailed(Object userData, String errorMessage);
		public void onScreenshotUploadAuthenticationFailed(Object userData);
		void onScreenshotUploadDone(Object userData);
	}
	
	@Override
	public void run() {
		// create a screenshot
		int[] argb = BIMxEngine.getScreenshotARGBVerticalFlipped(mWidth, mHeight, false);
		if (mListener != null) {
			if (argb != null) {
				// if the element guid is set, crop
				Bitmap bitmap = BitmapHelper.ScreenshotToBitmap(mWidth, mHeight, argb);
				if (mElemGuid != null) {
					RectF rect = ViewerActivity.mViewerActivity.getViewer3D().rectOfElement(mElemGuid);
					// The element's on-screen rectangle is widened before cropping, so the crop
					// shows some surroundings and never reaches past the screenshot's edges.
					rect = adjustCropRect(rect, mWidth, mHeight);
					bitmap = Bitmap.createBitmap(bitmap, (int) rect.left, (int) rect.top, (int) rect.width(), (int) rect.height());
				}
				// save it as a JPEG file
				final File file = BitmapHelper.saveShareJpeg(bitmap);
				// upload it
				ViewerActivity.mViewerActivity.runOnUiThread(new Runnable() {
					public void run() {
						// The task is created and executed on the UI thread because onPreExecute,
						// which shows the progress dialog, runs on the thread that calls
						// execute().
						UploadImageAsyncTask task = new UploadImageAsyncTask(
								mActivity, 
								Uri.fromFile(file), 
								mRequestMethod, 
								mUrlString, 
								"image/jpeg", 
								"image.jpg",
								mListener,
								mUserData);
						// These outer fields are read at this point, so setUsername and
						// setPassword only take effect if called before this runnable runs.
						task.setElemGuid(mElemGuid);
						task.setHyperModelName(mHyperModelName);
						task.setUsername(mUsername);
						task.setPassword(mPassword);
						task.execute();}
				});
			} else {
				// report to the listener that screenshot creation failed
				ViewerActivity.mViewerActivity.runOnUiThread(new Runnable() {
					public void run() {
						mListener.onScreenshotUploadFailed(mUserData, "Failed to create screenshot");
					}
				});
			}
		}
	}
	
	/**
	 * Grows each side by a quarter of the original size and clamps to the screen. Example: rect
	 * (100, 50, 300, 150) on an 800x600 screen has width 200 and height 100, so it becomes (50,
	 * 25, 350, 175).
	 */
	private RectF adjustCropRect(RectF rect, int screenWidth, int screenHeight) {
		RectF newRect = new RectF(rect);
		// The margins come from the original rect, so clamping one side does not enlarge the
		// opposite side.
		newRect.left -= rect.width() / 4.0f;
		if (newRect.left < 0.0f) {
			newRect.left = 0.0f;
		}
		newRect.right += rect.width() / 4.0f;
		// Clamping to screenWidth - 1 keeps left plus width within the bitmap when the crop is
		// cast to int.
		if (newRect.right > screenWidth - 1) {
			newRect.right = screenWidth - 1;
		}
		newRect.top -= rect.height() / 4.0f;
		if (newRect.top < 0.0f) {
			newRect.top = 0.0f;
		}
		newRect.bottom += rect.height() / 4.0f;
		if (newRect.bottom > screenHeight - 1) {
			newRect.bottom = screenHeight - 1;
		}		
		return newRect;
	}
	
	/**
	 * Sends the saved image in a multipart/form-data request, showing a progress dialog meanwhile.
	 * Results are passed from doInBackground to onPostExecute through mSuccess,
	 * mAuthenticationFailed and mErrorMessage.
	 */
	private class UploadImageAsyncTask extends AsyncTask<String, Void, String> {

		/**
		 * The Content-Type header carries this value; every delimiter line written in getBody()
		 * must be "--" followed by it, so both places have to change together.
		 */
		private final String mBoundary = "---------------------------14737809831466499882746641449";
		
		private Activity mActivity;
		private String mUrlString;
		private Uri mImageUri;
		private String mRequestMethod;
		private HashMap<String, String> mRequestHeaders;
		private String mMimeType;
		private String mImageFilename;
		private String mErrorMessage;
		private boolean mAuthenticationFailed;
		private boolean mSuccess;
		private Listener mListener;
		private Object mUserData;
		private ProgressDialog mProgressDialog;

		// optional data
		private String mElemGuid;
		private String mHyperModelName;
		private String mUsername;
		private String mPassword;
		
		public UploadImageAsyncTask(
				Activity activity,
				Uri imageUri,
				String requestMethod,
				String urlString,
				String mimeType,
				String imageFilename,
				Listener listener,
				Object userData) {
			mActivity = activity;
			mImageUri = imageUri;
			mUrlString = urlString;
			mRequestMethod = requestMethod;
			mRequestHeaders = new HashMap<String, String>();
			mMimeType = mimeType;
			mImageFilename = imageFilename;
			mAuthenticationFailed = false;
			mSuccess = false;
			mListener = listener;
			mUserData = userData;
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(true);
			// Cancelling the dialog by back press or an outside touch calls cancel(true), which
			// interrupts the background work, and AsyncTask then calls onCancelled instead of
			// onPostExecute.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}				
			});
		}
		
		public void setUsername(String username) {
			mUsername = username;
		}
		
		public void setPassword(String password) {
			mPassword = password;
		}
		
		public void setImageUri(Uri imageUri) {
			mImageUri = imageUri;
		}
		
		// optional data
		
		public void setElemGuid(String elemGuid) {
			mElemGuid = elemGuid;
		}
		
		public void setHyperModelName(String hyperModelName) {
			mHyperModelName = hyperModelName;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.setMessage(mActivity.getResources().getString(R.string.extensions_uploading));
			mProgressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			mRequestHeaders.put("Content-Type", "multipart/form-data; boundary=" + mBoundary);
			try {
				// sendRequest deliberately lets UnauthorizedException escape so that
				// authentication failures are told apart from other errors.
				mSuccess = sendRequest();
			} catch (UnauthorizedException e) {
				Log.e("EXT", "unauthorized request");
				mAuthenticationFailed = true;
			}
			// The return value goes unused; the outcome is carried in fields instead.
			return null;
		}
		
		@Override
		protected void onCancelled(String result) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mListener.onScreenshotUploadCancelled(mUserData);
		}

		@Override
		protected void onPostExecute(String result) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Authentication failure is checked before success, and otherwise mErrorMessage may
			// still be null.
			if (mAuthenticationFailed) {
				mListener.onScreenshotUploadAuthenticationFailed(mUserData);
			} else if (mSuccess) {
				mListener.onScreenshotUploadDone(mUserData);
			} else {
				mListener.onScreenshotUploadFailed(mUserData, mErrorMessage);
			}
		}

		private boolean sendRequest() throws UnauthorizedException {
			HttpURLConnection urlConnection = null;
			int responseCode = 0;
			boolean success = false;

			mErrorMessage = null;
			StringBuilder stringBuilder = new StringBuilder("");

			try {
				urlConnection = (HttpURLConnection) (new URL(mUrlString).openConnection());
				urlConnection.setRequestMethod(mRequestMethod);
				urlConnection.setDoOutput(true);

				if (mRequestHeaders != null) {
					Set<String> keysIterator = mRequestHeaders.keySet();
					for (String key : keysIterator) {
						String value = mRequestHeaders.get(key);
						urlConnection.setRequestProperty(key, value);
					}
				}

				// Basic credentials are only sent when both username and password are set.
				// Base64.NO_WRAP: a header value can't end in the newline that Base64.DEFAULT adds.
				if (mUsername != null && mPassword != null) {
					urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((mUsername + ":" + mPassword).getBytes("UTF-8"), Base64.NO_WRAP));
				}

				urlConnection.connect();

				// write the request body to the output stream in chunks
				OutputStream outputStream = urlConnection.getOutputStream();
				byte[] body = getBody();
				final int CHUNK_SIZE = 16384;
				int length = body.length;
				// Example: a 40000-byte body gives count 2 and remainder 7232, so bytes 0–16383
				// and 16384–32767 are written, then 32768–39999.
				int count = length / CHUNK_SIZE;
				int remainder = length - count * CHUNK_SIZE;
				for (int i = 0; i < count; ++i) {
					// Cancellation is checked before each chunk, so once the task is cancelled the
					// remaining chunks are skipped.
					if (!isCancelled()) {
						outputStream.write(body, i * CHUNK_SIZE, CHUNK_SIZE);
					}
				}
				if (remainder > 0) {
					if (!isCancelled()) {
						outputStream.write(body, count * CHUNK_SIZE, remainder);
					}
				}

				// After cancellation the status is not read and success stays false, though
				// onCancelled rather than onPostExecute reports the result.
				if (!isCancelled()) {
					responseCode = urlConnection.getResponseCode();
					if (responseCode >= 200 && responseCode <= 299) {
						success = true;
					} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
						// UnauthorizedException is not an IOException, so neither catch clause
						// below handles it and it propagates to doInBackground.
						throw new UnauthorizedException();
					} else {
						String errorMessageTemplate = mActivity.getResources().getString(R.string.extensions_image_upload_request_returned_status_code);
						// The resource string uses "%@" as its placeholder, so a 500 response puts
						// "500" in its place.
						mErrorMessage = errorMessageTemplate.replace("%@", String.valueOf(responseCode));
					}
				}

				urlConnection.disconnect();
			} catch (MalformedURLException e) {
				mErrorMessage = e.getMessage();
				Log.e("EXT", "MalformedURLException: " + e.getMessage());
			} catch (IOException e) {
				mErrorMessage = e.getMessage();
				Log.e("EXT", "IOException: " + e.getMessage());
				// HttpURLConnection can throw on an error status; reading the status again still
				// maps 401 and 403 to an authentication failure and replaces the exception text
				// with the status message.
				if (urlConnection != null) {
					try {
						responseCode = urlConnection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
							throw new UnauthorizedException();
						}
						String errorMessageTemplate = mActivity.getResources().getString(R.string.extensions_image_upload_request_returned_status_code);
						mErrorMessage = errorMessageTemplate.replace("%@", String.valueOf(responseCode));
					} catch (IOException e1) {
						mErrorMessage = e1.getMessage();
						Log.e("EXT", "IOException: " + e1.getMessage() + " (when trying to get status code)");
					}
				}
			}

			return success;
		}

		/**
		 * Builds the whole multipart body in memory, ending with a closing delimiter that carries
		 * a trailing "--".
		 */
		private byte[] getBody() {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			
			try {
				// At most one text field is sent, and the element GUID wins over the hyper model
				// name. Locale.US keeps lowercasing independent of the device language.
				if (mElemGuid != null) {
					byteOut.write(("-----------------------------14737809831466499882746641449\r\n").getBytes("UTF-8"));
					byteOut.write(("Content-Disposition: form-data; name=\"element_guid\"\r\n").getBytes("UTF-8"));
					byteOut.write(("\r\n").getBytes("UTF-8"));
					byteOut.write(((mElemGuid.toLowerCase(Locale.US) + "\r\n")).getBytes("UTF-8"));
				} else if (mHyperModelName != null) {
					byteOut.write(("-----------------------------14737809831466499882746641449\r\n").getBytes("UTF-8"));
					byteOut.write(("Content-Disposition: form-data; name=\"hyper_model_name\"\r\n").getBytes("UTF-8"));
					byteOut.write(("\r\n").getBytes("UTF-8"));
					byteOut.write(((mHyperModelName + "\r\n").getBytes("UTF-8")));
				}
				byteOut.write(("-----------------------------14737809831466499882746641449\r\n").getBytes("UTF-8"));
				byteOut.write(("Content-Disposition: form-data; name=\"screenshot\"; filename=\"" + mImageFilename + "\"\r\n").getBytes("UTF-8"));
				byteOut.write(("Content-Type: " + mMimeType + "\r\n").getBytes("UTF-8"));
				byteOut.write(("Content-Transfer-Encoding: binary\r\n").getBytes("UTF-8"));
				byteOut.write(("\r\n").getBytes("UTF-8"));
				if (mImageUri != null) {
					InputStream inputStream = mActivity.getContentResolver().openInputStream(mImageUri);
					// The file length read from the descriptor sizes the buffer, which is filled
					// by a single read call.
					long imageSize = mActivity.getContentResolver().openAssetFileDescriptor(mImageUri, "r").getLength();
					byte[] bytes = new byte[(int) imageSize];
					inputStream.read(bytes);
					byteOut.write(bytes);
				}
				byteOut.write(("\r\n").getBytes("UTF-8"));
				byteOut.write(("-----------------------------14737809831466499882746641449--\r\n").getBytes("UTF-8"));
			} catch (IOException e) {
				Log.e("fileUploadRequest", "IOException: " + e.getMessage());
			}
			
			return byteOut.toByteArray();
		}
		
		/**
		 * A checked exception, used only to carry a 401 or 403 status out of sendRequest.
		 */
		private class UnauthorizedException extends Exception {}
	}
}
