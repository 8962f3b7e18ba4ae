package com.bellano.bimx.modelbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.bimx.HelpViewer;
import com.bellano.bimx.R;
import com.bellano.bimx.TestStarts;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.iab.InAppBillingActivity;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.bellano.bimx.modelbrowser.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A model downloaded from a link (with the new-model alert and the share-link purchase), and a .bimx imported from another app or picked with "+". */
@RunWith(RobolectricTestRunner.class)
public class ModelImportTest {

	/**
	 * The test application, used for string resources and for the cache folders the source files
	 * are written to.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// A download link asks for the server's password, then the model downloads and joins the list.
	@Test
	public void downloadLinkAsksForThePasswordAndTheModelJoinsTheList() throws Exception {
		ActivityController<ModelBrowserActivity> controller = TestStarts.modelList(null);
		ModelBrowserActivity browser = controller.get();
		waitFor(() -> rows(browser).contains("HyperDemo"));
		try (ModelServer server = new ModelServer("secret")) {
			// Released before the link so the full answer is sent in one go.
			server.secondHalf.countDown();
			server.link(controller);
			AlertDialog prompt = dialog(browser);
			assertEquals("Password required", shadowOf(prompt).getTitle());
			((EditText) shadowOf(prompt).getView()).setText("secret");
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(() -> downloaded(browser));
			assertEquals(Arrays.asList(app.getString(R.string.modellist_hyper_models), "HyperDemo", "Villa"), rows(browser));
			// The first request had no credentials and got 401. The second carries Basic
			// authentication with the model name as user, "Villa:secret" Base64-encoded.
			assertEquals("Basic " + Base64.getEncoder().encodeToString("Villa:secret".getBytes("UTF-8")),
					server.requests.get(1).getFirst("Authorization"));
		}
	}

	@Test
	public void refusedPasswordEndsTheDownloadWithItsAlert() throws Exception {
		ActivityController<ModelBrowserActivity> controller = TestStarts.modelList(null);
		try (ModelServer server = new ModelServer("secret")) {
			server.link(controller);
			// Cancelling the prompt ends the download with the download-error alert, without
			// retrying.
			dialog(controller.get()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			waitFor(() -> app.getString(R.string.modelbrowser_dialog_com_error_title_download).contentEquals(
					shadowOf(dialog(controller.get())).getTitle()));
			assertFalse(rows(controller.get()).contains("Villa"));
			// Only the unauthenticated first request reached the server.
			assertEquals(1, server.requests.size());
		}
		controller.pause(); // leaving stops the list's progress watch, which a failed download leaves running
	}

	// A hypermodel downloaded from a transfer-site link, when open, is offered in the store as a share link.
	@Test
	public void storeOffersTheShareLinkOfAModelDownloadedFromATransferSite() throws Exception {
		ActivityController<ModelBrowserActivity> controller = TestStarts.modelList(null);
		ModelBrowserActivity browser = controller.get();
		try (ModelServer server = new ModelServer(null)) {
			// Released before the link, so the download completes without waiting.
			server.secondHalf.countDown();
			server.link(controller);
			waitFor(() -> downloaded(browser));
		}
		tap(row(browser, "Villa"));
		waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
		// The store screen is built only after Villa has been opened. Its second product group is
		// the share link for the open model.
		ExpandableListAdapter products = ((ExpandableListView) Robolectric.buildActivity(InAppBillingActivity.class).setup().get()
				.findViewById(R.id.iab_list)).getExpandableListAdapter();
		assertEquals(2, products.getGroupCount());
		assertEquals(app.getString(R.string.iab_share_link_title, "Villa"), products.getGroup(1));
	}

	// A running download is cancelled from its row; the same link again resumes from the part on disk.
	@Test
	public void cancelledDownloadResumesWhereItStopped() throws Exception {
		ActivityController<ModelBrowserActivity> controller = TestStarts.modelList(null);
		ModelBrowserActivity browser = controller.get();
		waitFor(() -> rows(browser).contains("HyperDemo"));
		try (ModelServer server = new ModelServer(null)) {
			server.link(controller);
			// The percentage shown once the first half has arrived: with a 1001-byte model, 500 /
			// 1001 * 100 = 49.95, truncated to 49.
			int half = (int) ((double) (server.model.length / 2) / server.model.length * 100);
			waitFor(() -> rows(browser).contains("Villa") && app.getString(R.string.model_cell_view_downloading, half)
					.contentEquals(((TextView) row(browser, "Villa").findViewById(R.id.model_cell_details)).getText()));
			// While downloading, the row's update button cancels the download and the row
			// disappears.
			tap(row(browser, "Villa").findViewById(R.id.model_cell_update_button));
			assertFalse(rows(browser).contains("Villa"));

			// Frees the first answer, still waiting on the latch. The second link's request is a
			// range request, which needs no latch.
			server.secondHalf.countDown();
			server.link(controller);
			waitFor(() -> downloaded(browser));
			assertEquals(Arrays.asList(app.getString(R.string.modellist_hyper_models), "HyperDemo", "Villa"), rows(browser));
			// The resumed request asks for the bytes from the half already saved, for example
			// "bytes=500-".
			assertEquals("bytes=" + server.model.length / 2 + "-", server.requests.get(1).getFirst("Range"));
		}
	}

	// A model that lands while another screen is in front is announced there.
	@Test
	public void downloadedModelIsAnnouncedOverTheHelpViewer() throws Exception {
		ActivityController<ModelBrowserActivity> controller = TestStarts.modelList(null);
		ModelBrowserActivity browser = controller.get();
		try (ModelServer server = new ModelServer(null)) {
			server.link(controller);
			waitFor(() -> rows(browser).contains("Villa"));
			// Opening help and stopping the browser puts HelpViewer in front before the second
			// half is released, so the download finishes while help is showing.
			browser.getActionBar().getCustomView().findViewById(R.id.menu_help).performClick();
			controller.pause().stop();
			HelpViewer help = Robolectric.buildActivity(HelpViewer.class, shadowOf(browser).getNextStartedActivity()).setup().get();
			server.secondHalf.countDown();
			// The announcement is added to the front screen as a fragment tagged "dialog".
			waitFor(() -> help.getFragmentManager().findFragmentByTag("dialog") != null);
			AlertDialog alert = (AlertDialog) ((DialogFragment) help.getFragmentManager().findFragmentByTag("dialog")).getDialog();
			assertEquals(app.getString(R.string.new_model_arrived_title), shadowOf(alert).getTitle().toString());
		}
	}

	// A .bimx opened from another app, by a file:// and by a content:// link, joins the models.
	@Test
	public void bimxOpenedByFileAndContentLinksIsImported() throws Exception {
		// Written under the external cache, away from documents(), so the import has to copy it
		// in.
		File download = bimxPackage(new File(app.getExternalCacheDir(), "Download"), "Villa", "11111111-2222-3333-4444-555555555555", "", "1");
		ModelBrowserActivity browser = TestStarts.modelList(new Intent(Intent.ACTION_VIEW, Uri.fromFile(download))).get();
		waitFor(() -> rows(browser).contains("Villa"));
		assertTrue(new File(documents(), "Villa.bimx").isFile());

		// The 3D model goes through the content resolver this time, so the import reads it as a
		// stream and not as a file path.
		Uri shared = shared(model3D(new File(app.getCacheDir(), "other"), "Tower"));
		ModelBrowserActivity again = TestStarts.modelList(new Intent(Intent.ACTION_VIEW, shared)).get();
		waitFor(() -> rows(again).contains("Tower"));
		assertTrue(new File(documents(), "Tower.bimx").isFile());
	}

	// "+" > add file imports a picked .bimx (a second one of the same name as a numbered copy); the transfer site opens.
	@Test
	public void plusAddFileImportsPickedBimxAndOpensTheTransferSite() throws Exception {
		ActivityController<ModelBrowserActivity> controller = TestStarts.modelList(null);
		ModelBrowserActivity browser = controller.get();
		Uri villa = shared(bimxPackage(new File(app.getCacheDir(), "other"), "Villa", "11111111-2222-3333-4444-555555555555", "", "1"));
		// The same content link is picked twice. The second import keeps the first and is stored
		// as Villa-1.
		pick(controller, villa);
		waitFor(() -> rows(browser).contains("Villa"));
		pick(controller, villa);
		waitFor(() -> rows(browser).contains("Villa-1"));

		plus(browser, "custom_storage_access_transfer_site");
		// The transfer-site item starts a VIEW intent for the site's address rather than a picker.
		Intent site = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(app.getString(R.string.bimx_site), site.getDataString());
	}

	@Test
	public void pickedFileThatIsNoBimxIsRefused() throws Exception {
		ActivityController<ModelBrowserActivity> controller = TestStarts.modelList(null);
		File photo = new File(app.getCacheDir(), "other/photo.jpg");
		photo.getParentFile().mkdirs();
		// A file with the wrong extension and contents that are no BIMx data.
		write(photo, "JFIF");
		pick(controller, shared(photo));
		AlertDialog alert = dialog(controller.get());
		assertEquals(app.getString(R.string.modelbrowser_dialog_storage_access_failed_import_title), shadowOf(alert).getTitle());
		// Neither the original name nor a .bimx name may reach the documents folder.
		assertFalse(new File(documents(), "photo.jpg").exists());
		assertFalse(new File(documents(), "photo.bimx").exists());
	}

	/** The list shows Villa as a model of its own: no longer downloading, its info button on. */
	private static boolean downloaded(ModelBrowserActivity browser) {
		// Rows without an info button, such as group headers, are passed over. The first row named
		// Villa decides, returning whether its info button is showing.
		ListView list = list(browser);
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			View info = row.findViewById(R.id.model_cell_info_button);
			if (info != null && "Villa".contentEquals(((TextView) row.findViewById(R.id.model_cell_name)).getText())) {
				return info.getVisibility() == View.VISIBLE;
			}
		}
		return false;
	}

	/**
	 * The model server on 127.0.0.1: Villa.bimx (a BIMx package) behind Basic authentication if a password is given,
	 * with an ETag; a full answer sends the second half only once secondHalf is counted down; a range request for
	 * the same ETag gets the rest.
	 */
	private final class ModelServer implements AutoCloseable {
		/**
		 * Sent on every answer and required in If-Range before a range request is served.
		 */
		private static final String ETAG = "\"v1\"";
		/**
		 * The bytes of a freshly built Villa package, served in two halves or as a tail from a
		 * range start.
		 */
		final byte[] model;
		final CountDownLatch secondHalf = new CountDownLatch(1);
		/**
		 * Handler threads add to this list while the test thread reads it, hence a copy-on-write
		 * list.
		 */
		final List<Headers> requests = new CopyOnWriteArrayList<>();
		/**
		 * Every handler waits on this latch first, so no answer goes out before link() has run.
		 */
		private final CountDownLatch linkDelivered = new CountDownLatch(1);
		private final String password;
		private final HttpServer server;

		/**
		 * A null password serves without authentication.
		 */
		ModelServer(String password) throws IOException {
			this.password = password;
			model = Files.readAllBytes(bimxPackage(new File(app.getCacheDir(), "server"), "Villa",
					"11111111-2222-3333-4444-555555555555", "", "1").toPath());
			// Port 0 takes any free port. link() reads it back to build the URL.
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			// A pool of threads lets a handler blocked on a latch leave other requests free to be
			// answered.
			server.setExecutor(Executors.newCachedThreadPool());
			server.createContext("/models/Villa.bimx", this::serve);
			server.start();
		}

		/** The user opens the download link while the browser runs. */
		void link(ActivityController<ModelBrowserActivity> controller) {
			// The bimxshare link names the host, port and path, and its query says to fetch the
			// hypermodel Villa over plain http.
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bimxshare://127.0.0.1:" + server.getAddress().getPort()
					+ "/models/Villa.bimx?type=HyperModel&name=Villa&folderId=3&protocol=http")));
			linkDelivered.countDown(); // answers wait until the browser is back in front
			idle();
		}

		/**
		 * Tried in order: a wrong or missing password gets 401, then a range request with the
		 * matching ETag gets 206 with the rest, and anything else gets 200 in two halves.
		 */
		private void serve(HttpExchange exchange) throws IOException {
			await(linkDelivered);
			Headers request = exchange.getRequestHeaders();
			requests.add(request);
			exchange.getResponseHeaders().set("ETag", ETAG);
			String range = request.getFirst("Range");
			// The expected header is rebuilt from "Villa:" and the password, so a missing
			// Authorization header never matches.
			if (password != null && !("Basic " + Base64.getEncoder().encodeToString(("Villa:" + password).getBytes("UTF-8")))
					.equals(request.getFirst("Authorization"))) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"models\"");
				// A length of -1 sends the 401 with no body.
				exchange.sendResponseHeaders(401, -1);
			} else if (range != null && ETAG.equals(request.getFirst("If-Range"))) {
				// Takes the start from an open range of the form "bytes=N-". For "bytes=500-" it
				// cuts away "bytes=" and the trailing dash, leaving 500.
				int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (model.length - 1) + "/" + model.length);
				// The declared length equals the bytes written, from the start offset to the end.
				exchange.sendResponseHeaders(206, model.length - from);
				exchange.getResponseBody().write(model, from, model.length - from);
			} else {
				// The header announces the full length, although only half is written before the
				// pause.
				exchange.sendResponseHeaders(200, model.length);
				exchange.getResponseBody().write(model, 0, model.length / 2);
				// Flushed so the client receives the first half and can show progress, or be
				// cancelled, while the rest waits.
				exchange.getResponseBody().flush();
				await(secondHalf);
				exchange.getResponseBody().write(model, model.length / 2, model.length - model.length / 2);
			}
			exchange.close();
		}

		private void await(CountDownLatch latch) {
			try {
				// Waits at most 20 seconds and goes on whether or not the latch opened, so a test
				// that never releases it still ends.
				latch.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the server thread.
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void close() {
			// Releases any handler still waiting for the second half before the server stops.
			secondHalf.countDown();
			server.stop(0);
		}
	}

	/**
	 * A content:// link to the file, as another app sharing it gives one. Its content comes through Robolectric's
	 * content resolver (closing a ParcelFileDescriptor needs java.io opened to Robolectric on Java 17).
	 */
	private Uri shared(File file) {
		// Registers the provider under the authority that the link below uses.
		Robolectric.setupContentProvider(OtherApp.class, "other.app.files");
		// The whole absolute path is encoded into one path segment, which the provider decodes
		// back into the file.
		Uri uri = Uri.parse("content://other.app.files/" + Uri.encode(file.getAbsolutePath()));
		// Robolectric's resolver serves each open of this link from a new stream on the file. A
		// missing file fails the test.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});
		return uri;
	}

	/** Another app's files, named and sized as a document provider does. */
	public static class OtherApp extends ContentProvider {

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// getLastPathSegment returns the decoded segment, which is the absolute path encoded
			// by shared.
			File file = new File(uri.getLastPathSegment());
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
			// Gives the importer a display name and a size for the file, one row per query.
			cursor.addRow(new Object[] { file.getName(), file.length() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Every file is reported as generic binary, so the type alone cannot reveal a photo or
			// a .bimx.
			return "application/octet-stream";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** "+" > add file; the picker answers with the file; back in the browser. */
	private static void pick(ActivityController<ModelBrowserActivity> controller, Uri picked) {
		plus(controller.get(), "custom_storage_access_add_file");
		// Add file must start a GET_CONTENT picker for a result.
		ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		// Paused and resumed around the result so it arrives the way it would when the browser
		// returns from the picker.
		controller.pause();
		shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		controller.resume();
		idle();
	}

	/** Taps "+" in the action bar and the item with the given key. */
	private static void plus(ModelBrowserActivity browser, String key) {
		browser.getActionBar().getCustomView().findViewById(R.id.modelbrowser_actionbar_plus).performClick();
		idle();
		PreferenceFragment actions = (PreferenceFragment) browser.getFragmentManager().findFragmentById(R.id.settings_root);
		ListView list = actions.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched to the preference by identity, so the position of the item in the
			// list does not matter.
			if (list.getAdapter().getItem(i) == actions.findPreference(key)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		// Reached only when no item in the list is the preference with this key.
		throw new AssertionError("no item " + key);
	}
}
