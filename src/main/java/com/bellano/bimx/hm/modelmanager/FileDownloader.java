/*
 * Downloads one file over HTTP on a background AsyncTask and reports its start, progress and
 * outcome to native code through integer callback IDs. startTask passes the request, auth settings
 * and three IDs to Task.execute. doInBackground then sets up the connection with the caller's
 * headers, a Basic Authorization header built from a stored password, and a Range/If-Range pair
 * when a partial file for the same URL is already in the app cache directory. A 200 response
 * writes a new cache file and a 206 appends to the partial one. A 401 can ask the user for a
 * password through the ModelManager listener and try again. Passwords are kept by PasswordStore in
 * an app-private file, keyed by the credential key.
 */
package com.bellano.bimx.hm.modelmanager;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bellano.bimx.BaseApplication;
import com.bellano.bxengine.utility.BXHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts only as a namespace: every member is static or a nested type, and all downloading state
 * lives in Task instances.
 */
public final class FileDownloader {
	
	// region(public function)
	/**-----------------------------------------------------------------------------
	 * This function starts downloading a file on a separate thread.
	 * 
	 * @param request		The request type specification.
	 * @param auth			The authentication method.
	 * @param initCallbackID	An ID passed to callInitCallback.
	 * @param progressCallbackID	An ID passed to callProgressCallback.
	 * @param endCallbackID	An ID passed to callEndCallback.
	 * @return The running task.
	 *---------------------------------------------------------------------------*/
	public static Task startTask(Request request, Auth auth, int initCallbackID, int progressCallbackID, int endCallbackID) {
		
		Task task = new Task();
		
		// execute runs doInBackground on a worker thread. The ints are boxed to Integer, and
		// doInBackground reads the values back by position, so this order (request, auth, init,
		// progress, end) must match the casts there.
		task.execute(request, auth, initCallbackID, progressCallbackID, endCallbackID);
		
		// The caller can cancel the returned task; copyStream checks isCancelled between reads.
		return task;
		
	}
	// endregion
	
	// region(types)
	//-------------------------------------------------------------------------------
	public static enum ResultCodes {
		/**
		 * OK covers a 200 response or an accepted 206. ClientError covers other non-5xx codes and
		 * any IOException. ServerError is the starting value, so it is also what a 401 reports
		 * when no retry follows.
		 */
		OK,
		ClientError,
		ServerError
	};
	
	//-------------------------------------------------------------------------------
	public static enum AuthenticationMethods {
		None,
		Basic
	};
	
	//-------------------------------------------------------------------------------
	public static class Request {

		/**
		 * url is parsed with new URL, method goes to setRequestMethod, headers are added one by
		 * one, and body is sent as UTF-8 only when it is non-empty.
		 */
		public String url;
		public String method;
		public HashMap<String, String> headers;
		public String body;
		
	}

	//-------------------------------------------------------------------------------
	public static class Auth {

		AuthenticationMethods method;
		int alertLabelsCallbackID;
		/**
		 * Used both as the user name in the Basic header and as the PasswordStore key.
		 * alertLabelsCallbackID is only used after a 401.
		 */
		String credentialKey;
		
	}

	//-------------------------------------------------------------------------------
	public static class AuthAlertLabels {
		
		/**
		 * Returned by the native label callback. When showAlert is false, authenticateUser gives
		 * up without prompting. Otherwise the four strings are passed to onGetPassword.
		 */
		boolean showAlert;
		String title;
		String message;
		String cancelLabel;
		String continueLabel;
		
	}
	// endregion

	// region(task)
	//-------------------------------------------------------------------------------
	public static class Task extends AsyncTask<Object, Void, Void> {
	
		/**
		 * The IDs are stored as fields so copyStream and the getters can reach them. They are
		 * assigned inside doInBackground, so the getters return 0 until the background work has
		 * started.
		 */
		private int _initCallbackID;
		private int _progressCallbackID;
		private int _endCallbackID;
		
		// region(get functions)
		public int getInitCallbackID() { return _initCallbackID; }
		public int getProgressCallbackID() { return _progressCallbackID; }
		public int getEndCallbackID() { return _endCallbackID; }
		// endregion
	
		// region(asynctask)
		//-------------------------------------------------------------------------------
		protected Void doInBackground(Object... params) {

			Request		request;
			Auth		auth;
			
            // Each pass of this loop opens a fresh connection. Another pass happens only after a
            // 401 for which a new password was stored, or after a stale partial file was deleted.
            boolean retry = true;
            // Counts 401 responses across passes. Only the first one asks the label callback with
            // showAlert true.
            int authenticationCounter = 0;
            while (retry) {
                retry = false;

                try {

                    // The cache directory is searched for partial files and also receives every
                    // download.
                    File cacheDir = BaseApplication.getInstance().getCacheDir();

                    request = (Request)params[0];
                    auth = (Auth)params[1];

                    _initCallbackID = (Integer)params[2];
                    _progressCallbackID = (Integer)params[3];
                    _endCallbackID = (Integer)params[4];

                    URL url = new URL(request.url);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                    InputStream			inStream = null;
                    OutputStream		outStream = null;

                    // Starts as ServerError so that 5xx responses and a 401 without retry need no
                    // branch of their own.
                    ResultCodes		resultCode = ResultCodes.ServerError;
                    int				responseCode = -1;
                    String			resultFilePath = null;

                    try {
                        connection.setRequestMethod(request.method);

                        // Set request headers

                        initRequestHeaders(connection, request.headers);
                        // Runs before connect because headers cannot be changed once connected.
                        // setRequestProperty replaces any Authorization value that came in
                        // request.headers.
                        initAuthHeaders(connection, auth.credentialKey);

                        // Non-null only when a Range request was added for an existing partial
                        // file.
                        File pendingFile = initETagHeaders(connection, url, cacheDir);
                        // Comes last in the setup because getOutputStream connects the request,
                        // after which no further header can be set.
                        initRequestBody(connection, request.body);

                        connection.connect();

                        String fileName = parseFileName(connection);
                        // For a 206 response, Content-Length covers only the remaining bytes, so
                        // the partial file's size is added to get the full size. Example: 196608
                        // bytes on disk plus a Content-Length of 113033576 gives 113230184.
                        long totalLength = parseLength(connection);

                        if (pendingFile != null)
                            totalLength += pendingFile.length();

                        // Response headers

                        HashMap<String, String> responseHeaders = parseResponseHeaders(connection);

                        // Fires before the status is checked, so it also fires for error
                        // responses. In that case fileName may be the default and the header map
                        // may be null.
                        callInitCallback(_initCallbackID, fileName, totalLength, responseHeaders);
                        responseCode = connection.getResponseCode();

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // Full download

                            File file = null;
                            // Naming the file from the URL and ETag lets a later request find it
                            // and resume. Without an ETag, a temp file whose name lacks the URL
                            // prefix is used, so that file is never picked up for resumption.
                            String eTag = connection.getHeaderField("ETag");
                            if (eTag != null)
                                file = new File(cacheDir, getFileName(url, eTag));
                            else
                                file = File.createTempFile("download", ".dat", cacheDir);
                            file.deleteOnExit();

                            resultFilePath = file.getAbsolutePath();
                            // Set before copying. If the copy throws, the catch below reports
                            // ClientError and the end callback at the bottom of the try is
                            // skipped.
                            resultCode = ResultCodes.OK;

                            outStream = new BufferedOutputStream(new FileOutputStream(file));

                            inStream = new BufferedInputStream(connection.getInputStream());

                            copyStream(inStream, outStream, 0, totalLength);

                        } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            // Partial download
                            // Check the validity of the remaining file part

                            if (remainingFilePartIsValid(connection, url, pendingFile)) {
                                // The bytes already on disk become the offset, so progress
                                // continues from the resumed position instead of from zero.
                                long offset = pendingFile.length();
                                resultFilePath = pendingFile.getAbsolutePath();
                                resultCode = ResultCodes.OK;

                                // Opened in append mode (true) so the new bytes follow the
                                // existing part.
                                outStream = new BufferedOutputStream(new FileOutputStream(pendingFile, true));

                                inStream = new BufferedInputStream(connection.getInputStream());

                                copyStream(inStream, outStream, offset, totalLength);
                            } else {
                                // Drop the stale part and download again from the start
                                pendingFile.delete();
                                // With the file gone, the next pass finds no partial file, sends
                                // no Range header and gets the whole file. The finally block still
                                // disconnects on continue.
                                retry = true;
                                continue;
                            }

                        } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            // Unauthorized

                            ++authenticationCounter;
                            // Retries only if the user entered a non-empty password that was then
                            // stored. From the second 401 on, the label callback is asked with
                            // showAlert false.
                            retry = authenticateUser(auth.alertLabelsCallbackID, auth.credentialKey, authenticationCounter <= 1);

                        } else if (responseCode >= 500) {
                            // Server error
                        } else {
                            // Client error
                            resultCode = ResultCodes.ClientError;
                        }

                        // Skipped when another pass follows, so a retried request does not report
                        // an end from the attempt that failed.
                        if (!retry)
                            callEndCallback(_endCallbackID, resultCode, responseCode, resultFilePath);

                    }
                    finally {
                        if (connection != null)
                            connection.disconnect();
                        if (outStream != null)
                            outStream.close();
                    }

                }
                catch (IOException ex) {
                    // Any IOException (bad URL, connect failure, a failed copy or close) is
                    // reported as ClientError with response code -1 and no file path.
                    callEndCallback(_endCallbackID, ResultCodes.ClientError, -1, null);
                }

            }

			return null;
		}
		// endregion
		
		// -----------------------------------------------------------------------------

		private void initRequestHeaders(HttpURLConnection connection, HashMap<String, String> headers) {
			
			// A null map adds nothing. addRequestProperty keeps earlier values for the same key
			// instead of replacing them.
			if (headers != null) {
				for (String key : headers.keySet()) {
					String value = headers.get(key);
				
					connection.addRequestProperty(key, value);
				}
			}
		}
		
		// -----------------------------------------------------------------------------

		private void initAuthHeaders(HttpURLConnection connection, String credentialKey) throws UnsupportedEncodingException {
			// Adds no header when the store has no password for this key. With key "u" and
			// password "p", the string "u:p" is Base64-encoded and sent as "Basic " plus the
			// result.
			String password = PasswordStore.getPasswordForCredential(credentialKey);
			
			if (password != null) {
				String concatenated = credentialKey + ":" + password;
				byte[] concatenatedData = concatenated.getBytes("UTF-8");
				
				String encoded = BXHelper.Data_ToBase64(concatenatedData);
				
				connection.setRequestProperty("Authorization", "Basic " + encoded);
			}
		}
		
		// -----------------------------------------------------------------------------

		private File initETagHeaders(HttpURLConnection connection, URL url, File cacheDir) throws UnsupportedEncodingException {
			// Uses the first non-empty cache file whose name has this URL's prefix and a non-empty
			// ETag part before ".dat". The ETag is decoded back into If-Range, and Range asks for
			// the bytes from the file's current size. Example: a 196608-byte file produces
			// "bytes=196608-". Under HTTP If-Range rules, the server answers 206 if the ETag still
			// matches and 200 with the full body otherwise.
			String fileNamePrefix = getFileNamePrefix(url);
			
			for (File file : cacheDir.listFiles()) {
				
				String fileName = file.getName();
				long fileSize = file.length();
				
				if (fileName.startsWith(fileNamePrefix) && fileSize > 0) {
					String eTagFileName = fileName.substring(fileNamePrefix.length());
					int i = eTagFileName.indexOf(".dat");
					// i > 0 requires a non-empty ETag between the prefix and ".dat".
					if (i > 0) {
						connection.setRequestProperty("If-Range", URLDecoder.decode(eTagFileName.substring(0, i), "UTF-8"));
						connection.setRequestProperty("Range", "bytes=" + fileSize + "-");
						
						return file;
					}
				}
				
			}
			
			return null;
		}
		
		// -----------------------------------------------------------------------------

		private void initRequestBody(HttpURLConnection connection, String body) throws IOException {
			// With a null or empty body, no output stream is opened and the request goes out
			// without a body.
			if (body != null && !body.isEmpty()) {
				
				byte[] data = body.getBytes("UTF-8");
				
				connection.setDoOutput(true);
				// Fixed-length streaming sends the bytes directly instead of buffering them to
				// work out the length.
				connection.setFixedLengthStreamingMode(data.length);
				connection.setRequestProperty("Content-Length", Integer.toString(data.length));
				
				OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
				
				outputStream.write(data);
				outputStream.flush();
				
			}
		}
		
		// -----------------------------------------------------------------------------

		private String parseFileName(HttpURLConnection connection) {
			
			// Kept when Content-Disposition is missing or has no "filename=" segment.
			String fileName = "unknown.bimx";
			
			// e.g. Content-Disposition:attachment;filename="21bced84f2725ec85e378b28dbb0fba7"
			
			String disposition = connection.getHeaderField("Content-Disposition");
			if (disposition != null) {
				String[] values = disposition.split(";");
				for (String value : values) {
					int i = value.indexOf("filename=");
					if (i >= 0) { 
						// Takes everything after "filename=" (9 characters) unchanged, so quotes
						// like those in the example above stay part of the name.
						fileName = value.substring(i + 9);
						break;
					}
				}
			}
			
			return fileName;
		}
		
		// -----------------------------------------------------------------------------

		private boolean authenticateUser(int alertLabelsCallbackID, String credentialKey, boolean alertLabelsCallbackShowAlert) {
			
			// Asks native code for the dialog labels. If the alert should show, the listener's
			// onGetPassword is called synchronously on this background thread and returns the
			// entered password.
			AuthAlertLabels alertLabels = callAuthAlertLabelsCallback(alertLabelsCallbackID, alertLabelsCallbackShowAlert);
			if (alertLabels.showAlert) {
				ModelManager modelManager = ModelManager.Get();
				ModelManager.ModelManagerListener listener = modelManager.getListener();
				String password = listener.onGetPassword(alertLabels.title, alertLabels.message, alertLabels.cancelLabel, alertLabels.continueLabel);
				// Storing the password and returning true makes the loop retry, and
				// initAuthHeaders will then send the new password. A null or empty answer ends the
				// download with the 401 result.
				if (password != null && !password.isEmpty()) {
					PasswordStore.setPasswordForCredential(credentialKey, password);
					return true;
				}
			}
			
			return false;
		}
		
		// -----------------------------------------------------------------------------

		private long parseLength(HttpURLConnection connection) {
			
			// Returns 0 when the header is absent. For a 206 response this is the length of the
			// remaining part only.
			String totalLength = connection.getHeaderField("Content-Length");
			if (totalLength != null)
				return Long.parseLong(totalLength);
			else
				return 0;

		}
		
		// -----------------------------------------------------------------------------

		private HashMap<String, String> parseResponseHeaders(HttpURLConnection connection) {
			
			// Stays null when no header passes the filter, so the init callback can receive null.
			HashMap<String, String> result = null;
			
			Map<String, List<String>> headerFields = connection.getHeaderFields();
			if (headerFields != null) {
				for (String name : headerFields.keySet()) {
					List<String> values = headerFields.get(name);
					// getHeaderFields includes the status line under a null key; the name check
					// skips it.
					if (name != null && values != null && values.size() > 0) {
						// Filter the headers
						if (!name.equals("Content-Length") && !name.equals("Content-Disposition")) {
							if (result == null)
								result = new HashMap<String, String>();
							// Multiple values for one header are joined with single spaces.
							String value = TextUtils.join(" ", values);
							result.put(name, value);
						}
					}
				}
			}
	
			return result;
		}

		// -----------------------------------------------------------------------------

		private String getFileNamePrefix(URL url) throws UnsupportedEncodingException {
			String fileNamePrefix = "download_" + URLEncoder.encode(url.toString(), "UTF-8") + "_";
			return fileNamePrefix;
		}
		
		// -----------------------------------------------------------------------------

		private String getFileName(URL url, String eTag) throws UnsupportedEncodingException {
			// This is the inverse of the parsing in initETagHeaders: the prefix, then the encoded
			// ETag, then ".dat".
			String fileName = getFileNamePrefix(url) + URLEncoder.encode(eTag, "UTF-8") + ".dat";
			return fileName;
		}
		
		// -----------------------------------------------------------------------------

		private long[] parseContentRange(String contentRange) {
			
			// contentRange: bytes 196608-113230183/113230184
			
			if (contentRange.startsWith("bytes ")) {
				// With the example above, splitting on '-' or '/' gives 196608, 113230183 and
				// 113230184. A "*" total becomes -1, and any other shape returns null.
				String[] items = contentRange.substring(6).split("[-/]");
				if (items.length == 3) {
					return new long[]{
							Long.parseLong(items[0]),
							Long.parseLong(items[1]),
							items[2].equals("*") ? -1 : Long.parseLong(items[2])
					};
				}
			}
			
			return null;
		}

		// -----------------------------------------------------------------------------

		private boolean remainingFilePartIsValid(HttpURLConnection connection, URL url, File pendingFile) throws UnsupportedEncodingException {
			
			// The partial part is accepted only if the response has an ETag and a Content-Range,
			// the file exists, the range starts at the byte count on disk, and the file name
			// rebuilt from the response ETag equals the partial file's name. That last check means
			// the server's ETag matches the one the file was saved under.
			String eTag = connection.getHeaderField("ETag");
			String contentRange = connection.getHeaderField("Content-Range");
			
			if (eTag != null && contentRange != null && pendingFile != null && pendingFile.exists()) {
				
				long[] range = parseContentRange(contentRange);
				
				long rangeStart = pendingFile.length();
				String fileName = pendingFile.getName();
				String fileName2 = getFileName(url, eTag);
				
				// range: starting byte number, ending byte number, total number of bytes
				return range != null && range.length == 3 && range[0] == rangeStart && fileName.equals(fileName2);
			}
			else
				return false;
		}
		
		// -----------------------------------------------------------------------------

		private void copyStream(InputStream inStream, OutputStream outStream, long offset, long total) throws IOException {
			// 1 MiB read buffer.
			byte[]			buffer = new byte[1024 * 1024];
			
			long	fileDownloadInProgress = 0;
			int		readCount;
			
			while ((readCount = inStream.read(buffer)) != -1) {
				
				// Checked before writing, so the chunk just read is dropped on cancel.
				if (isCancelled())
					break;
				
				fileDownloadInProgress += readCount;

				outStream.write(buffer, 0, readCount);
				// Flushing every chunk keeps the file length on disk equal to the bytes received,
				// which is the size a later Range request resumes from.
				outStream.flush();
				
				if (!isCancelled())
					callProgressCallback(_progressCallbackID, offset + fileDownloadInProgress, total);
			}
			
		}
		
	}
	// endregion
	
	// region(password store)
	//-------------------------------------------------------------------------------
	private static class PasswordStore {

		/**
		 * Every call reloads the whole map from the file. The methods are static synchronized, so
		 * the load-change-save steps of different tasks do not interleave.
		 */
		public static synchronized String getPasswordForCredential(String credentialKey) {
			
			Map<String, String> passwords = loadPasswords();
			
			if (passwords != null) {
				String encodedPassword = passwords.get(credentialKey);
				if (encodedPassword != null) {
					try {
						String password = new String(BXHelper.Data_FromBase64(encodedPassword), "UTF-8");
						return password;
					} catch (UnsupportedEncodingException e) {}
				}
			}
				
			// Returns null when the file is missing or unreadable, or when there is no entry for
			// the key.
			return null;
		}

		public static synchronized void clearPasswordForCredential(String credentialKey) {
		
			Map<String, String> passwords = loadPasswords();
			if (passwords != null) {
				if (passwords.remove(credentialKey) != null) {
					savePasswords(passwords);
				}
			}
		}

		/**
		 * Creates the map when no file exists yet. put replaces any earlier password for the same
		 * key, and the whole map is then written back.
		 */
		public static synchronized void setPasswordForCredential(String credentialKey, String password) {
			
			Map<String, String> passwords = loadPasswords();
			if (passwords == null)
				passwords = new HashMap<String, String>();
			
			try {
				
				// The password is stored as the Base64 text of its UTF-8 bytes, matching the
				// decoding in getPasswordForCredential.
				String encodedPassword = BXHelper.Data_ToBase64(password.getBytes("UTF-8"));
				passwords.put(credentialKey, encodedPassword);
				savePasswords(passwords);

			} catch (UnsupportedEncodingException e) {}
			
		}

		/**
		 * Reads the serialized map from the app-private file. A missing file or any read or class
		 * error gives null, which the callers treat as an empty store.
		 */
		private static Map<String, String> loadPasswords() {
			ObjectInputStream inStream = null;
			try {
				
				inStream = new ObjectInputStream(BaseApplication.getInstance().openFileInput("file_downloader.pwds"));
				
				Map<String, String> passwordStore = (Map<String, String>)inStream.readObject();
				
				return passwordStore;
				
			} catch (IOException | ClassNotFoundException e) {
				
			}
			finally {
				if (inStream != null)
					try {
						inStream.close();
					} catch (IOException e) {}
			}
			
			return null;
		}

		private static void savePasswords(Map<String, String> passwords) {
			ObjectOutputStream outStream = null;
			try {
				
				// MODE_PRIVATE replaces the whole file each time. Write errors are ignored.
				outStream = new ObjectOutputStream(BaseApplication.getInstance().openFileOutput("file_downloader.pwds", Context.MODE_PRIVATE));
				
				outStream.writeObject(passwords);
				
			} catch (IOException e) {
				
			}
			finally {
				if (outStream != null)
					try {
						outStream.close();
					} catch (IOException e) {}
			}
		}
		
	}
	// endregion
	
	// region(callbacks)
	//-------------------------------------------------------------------------------
	private native static void callEndCallback(int endCallbackID, ResultCodes resultCode, int responseCode, String filePath);
	
	
	//-------------------------------------------------------------------------------
	private native static void callProgressCallback(int progressCallbackID, long inProgress, long total);
	
	
	//-------------------------------------------------------------------------------
	private native static void callInitCallback(int initCallbackID, String fileName, long totalLength, HashMap<String, String> headers);
	
	
	//-------------------------------------------------------------------------------
	private native static AuthAlertLabels callAuthAlertLabelsCallback(int authAlertLabelsCallbackID, boolean showAlert);
	// endregion
	
}
