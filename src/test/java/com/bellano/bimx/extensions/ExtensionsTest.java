/*
 * Drives the app under Robolectric through installing an extension by link or file, using its menu
 * and model info items, uploading a screenshot, and managing installed extensions. The server is a
 * JDK HttpServer on a loopback port, serving bodies from the files map and logging every request.
 * The handler runs on a server thread while the test drives the main looper, so any step that
 * waits for a network answer goes through waitFor, which sleeps and advances the looper clock in
 * turns. Each test starts with startServer and a fresh server, then usually startApp and
 * installByLink; stopServer also clears the purchase startApp set.
 */
package com.bellano.bimx.extensions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.R;
import com.bellano.bimx.TestStarts;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.WebViewActivity;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.hm.modelbrowser.ModelCellView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Extensions, the installExtension link and the extension items of the model details.
 * The extension files are served by a local HTTP server; paths under /secure/ want the login u/p.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {

	/**
	 * The Authorization value the handler requires on /secure/ paths; tests match recorded
	 * requests against it to prove a sign-in was actually sent.
	 */
	private static final String LOGIN = "Basic dTpw";

	private HttpServer server;
	/**
	 * Path to response body, read by the handler at request time, so a test can swap an entry
	 * mid-run (as before a reload) and the next fetch sees it; concurrent because the server
	 * thread reads it.
	 */
	private final Map<String, String> files = new ConcurrentHashMap<>();
	/**
	 * Each entry is "METHOD URI AUTH BODY", with AUTH printed as "null" when no header came, in
	 * arrival order; tests index into it, so the order matters.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Only known after start, because port 0 lets the system choose the port.
	 */
	private String base;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String login = exchange.getRequestHeaders().getFirst("Authorization");
			// The body is read in full before answering so the upload test can inspect the
			// multipart parts in the log.
			String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + login + " " + body);
			String file = files.get(path);
			// Missing path wins first (404), then a /secure/ path with a wrong or absent header
			// gets 401, else 200. For example the first POST /secure/upload, sent without a
			// header, gets 401, which is what brings up the app's sign-in alert.
			int status = file == null ? 404 : path.startsWith("/secure/") && !LOGIN.equals(login) ? 401 : 200;
			byte[] bytes = status == 200 ? file.getBytes(UTF_8) : new byte[0];
			// A length of -1 tells HttpServer no body follows; this also covers a 200 whose file
			// is empty.
			exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Must come after base is set, because extension() embeds base in the URLs it builds.
		files.put("/ext.json", extension("Site", null));
		files.put("/secure/info", "[{\"key\":\"Fetched\",\"value\":\"from server\"}]");
		files.put("/secure/upload", "ok");
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Purchases are held statically, so without this a purchase from one test's startApp would
		// reach the licence-less test.
		IInAppBillingService.StandIn.clearPurchases();
	}

	// Its upload URL wants a login; with infoUrl, it also fetches model info items from there.
	private String extension(String name, String infoUrl) {
		// The JSON has four project menu items: Site (browser style, two variables), Page (no
		// style, on this server), Popup (popover) and Report (browser style with a basic-auth
		// image upload to /secure/upload). It also has one static Markdown info item, and a
		// model_info URL only when infoUrl is given. The name is spliced in unescaped, so it must
		// not contain quotes.
		return "{\"name\":\"" + name + "\",\"developer_id\":\"dev1\",\"project_menu_items\":["
				+ "{\"title\":\"Site\",\"url\":\"https://site.test/$(hyper_model_name)/$(project_name)\",\"style\":\"browser\"},"
				+ "{\"title\":\"Page\",\"url\":\"" + base + "/page?m=$(hyper_model_name)\"},"
				+ "{\"title\":\"Popup\",\"url\":\"" + base + "/popup\",\"style\":\"popover\"},"
				+ "{\"title\":\"Report\",\"url\":\"https://site.test/report\",\"style\":\"browser\","
				+ "\"upload_image\":{\"url\":\"" + base + "/secure/upload\",\"method\":\"post\",\"authentication\":\"basic\"}}],"
				+ "\"model_info_items\":[{\"key\":\"Manual\",\"value\":\"[Read](http://docs.test/$(hyper_model_name)?p=$(project_name))\"}]"
				+ (infoUrl == null ? "}" : ",\"model_info\":{\"url\":\"" + infoUrl + "\",\"authentication\":\"basic\"}}");
	}

	@Test
	public void installLinkAddsExtensionWhoseModelInfoItemsShowInModelDetails() throws Exception {
		// The info URL is under /secure/, so each fetch is refused with 401 until the right login
		// is sent.
		files.put("/ext.json", extension("Site", base + "/secure/info?m=$(hyper_model_name)"));
		ActivityController<ModelBrowserActivity> browser = startApp(true, null);
		assertEquals("Successfully installed extension: Site", installByLink(browser, base + "/ext.json"));
		// Confirming the success alert is what leads on to the login dialog filled below.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// It asks for the login of its server; a wrong password is kept for now
		enterLogin(latestAlert(), "u", "wrong");

		// Opening the model fetches them too: the refused login brings the sign-in alert
		ModelBrowserActivity activity = browser.get();
		ListView models = activity.findViewById(R.id.model_list);
		// Opening the model triggers an info fetch with the stored wrong login; the 401 brings up
		// the retry alert.
		models.performItemClick(cell(activity), models.getPositionForView(cell(activity)), 0);
		waitFor(() -> retryShown(activity));
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// The touch on the info button comes before the item click, which is then hit-tested
		// against that button.
		tap(models, cell(activity).findViewById(R.id.model_cell_info_button));
		models.performItemClick(cell(activity), models.getPositionForView(cell(activity)), 0);
		// More than two logged requests shows the details opening sent its own info fetch after
		// the earlier ones.
		waitFor(() -> retryShown(activity) && requests.size() > 2);
		ListView details = activity.findViewById(R.id.model_info_list);
		List<String> rows = texts(details);
		// Keys are shown upper-cased and the Markdown link is shown by its label only.
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("MANUAL", "Read")));
		TextView link = (TextView) find(details, "Read");
		URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
		// Both variables resolve to the demo model's name, HyperDemo.
		assertEquals("http://docs.test/HyperDemo?p=HyperDemo", spans[0].getURL());

		// Signing in again on the alert retries
		enterLogin(latestAlert(), null, "p");
		// The retry keeps the stored user and sends the new password; only that header makes the
		// server answer 200, so the fetched key appears.
		waitFor(() -> texts(details).contains("FETCHED"));
		assertTrue(texts(details).contains("from server"));
		// The trailing space is the empty body of the GET.
		assertTrue(requests.toString(), requests.contains("GET /secure/info?m=HyperDemo " + LOGIN + " "));
	}

	@Test
	public void settingsPopupMenuItemsOpenTheirPagesWithVariablesSubstituted() throws Exception {
		ActivityController<ModelBrowserActivity> browser = startApp(true, null);
		installByLink(browser, base + "/ext.json");
		ViewerActivity viewer = openViewer(browser.get());
		viewer.findViewById(R.id.tree_actionbar_settings).performClick();
		idle();
		assertTrue(preferenceTitles(viewer).containsAll(Arrays.asList("Site", "Page", "Popup", "Report")));

		clickPreference(viewer, "Site");
		Intent browse = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://site.test/HyperDemo/HyperDemo", browse.getDataString());

		clickPreference(viewer, "Page");
		Intent page = shadowOf(viewer).getNextStartedActivity();
		// With no style the page opens in WebViewActivity; Robolectric only records the intent, so
		// the activity is built from it by hand.
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals(base + "/page?m=HyperDemo", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

		clickPreference(viewer, "Popup");
		idle();
		// Popover style loads the page into a web view inside the viewer itself instead of
		// starting an activity.
		WebView popup = viewer.findViewById(R.id.web_view);
		assertTrue(popup.isShown());
		assertEquals(base + "/popup", shadowOf(popup).getLastLoadedUrl());
	}

	@Test
	public void uploadMenuItemSendsScreenshotAfterSignInThenOpensItsUrl() throws Exception {
		// On a tablet the settings popup leaves the 3D view in 3D mode, which the upload needs
		ActivityController<ModelBrowserActivity> browser = startApp(true, "sw800dp-w1280dp-h800dp-land");
		installByLink(browser, base + "/ext.json");
		ViewerActivity viewer = openViewer(browser.get());
		// The preview command switches the viewer to 3D mode, which the upload needs.
		viewer.findViewById(R.id.preview_image_command_layout).performClick();
		waitFor(viewer::isIn3DMode);
		viewer.findViewById(R.id.viewer_actionbar_settings).performClick();
		idle();

		clickPreference(viewer, "Report");
		waitFor(() -> retryShown(viewer));
		// Index 0 is the ext.json fetch, so index 1 is the first upload, sent with no
		// Authorization header and refused.
		assertTrue(requests.get(1), requests.get(1).startsWith("POST /secure/upload null "));
		enterLogin(latestAlert(), "u", "p");
		// After sign-in the upload is sent again, and only once it succeeds is the item's page
		// opened.
		waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		String upload = requests.get(requests.size() - 1);
		assertTrue(upload, upload.startsWith("POST /secure/upload " + LOGIN + " "));
		// The multipart body carries the model name as a form field and the screenshot as a file
		// part named image.jpg.
		assertTrue(upload.contains("name=\"hyper_model_name\"\r\n\r\nHyperDemo\r\n"));
		assertTrue(upload.contains("name=\"screenshot\"; filename=\"image.jpg\""));
		assertEquals("https://site.test/report", shadowOf(viewer).getNextStartedActivity().getDataString());
	}

	@Test
	public void managerScreenListsLogsOutReloadsAndDeletesExtension() throws Exception {
		ActivityController<ModelBrowserActivity> browser = startApp(true, null);
		installByLink(browser, base + "/ext.json");
		// Confirming the install and signing in gives the extension a stored login for the logout
		// entry to act on.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		enterLogin(latestAlert(), "u", "p");
		browser.get().findViewById(R.id.modelbrowser_actionbar_settings).performClick();
		idle();
		clickPreference(browser.get(), browser.get().getString(R.string.settings_item_installed_extensions));
		Intent managerIntent = shadowOf(browser.get()).getNextStartedActivity();
		ExtExtensionManagerActivity manager = Robolectric.buildActivity(ExtExtensionManagerActivity.class, managerIntent).setup().get();
		ListView list = manager.findViewById(R.id.extension_list_view);
		assertEquals(Arrays.asList("Site"), texts(list));

		// Once logged out, the menu drops its logout entry, leaving delete and reload in that
		// order.
		choose(contextMenu(list), manager.getString(R.string.extension_manager_logout));
		assertEquals(Arrays.asList(manager.getString(R.string.extension_manager_delete), manager.getString(R.string.extension_manager_reload)),
				items(contextMenu(list)));
		latestAlert().dismiss();

		// Reloading fetches it again from its link: here a new version under a new name
		files.put("/ext.json", extension("Site 2", null));
		choose(contextMenu(list), manager.getString(R.string.extension_manager_reload));
		waitFor(() -> texts(list).contains("Site 2"));
		// The message names the newly fetched name, not the old one.
		assertEquals("The extension Site 2 has been reloaded.", shadowOf(latestAlert()).getMessage().toString());
		assertEquals(Arrays.asList("Site 2"), texts(list));

		choose(contextMenu(list), manager.getString(R.string.extension_manager_delete));
		// Delete empties the list at once, with no confirmation step.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void managerScreenInstallsFileAndMalformedOrEncodedFilesAreRefused() throws Exception {
		ActivityController<ModelBrowserActivity> browser = startApp(true, null);
		// A file handed over by ACTION_VIEW installs, and the alert asks for credentials for the
		// server in base.
		ListView list = openManagerWithFile(extension("Site", null)).findViewById(R.id.extension_list_view);
		assertEquals(Arrays.asList("Site"), texts(list));
		assertEquals(BaseApplication.getInstance().getString(R.string.ext_credentials_message, base),
				shadowOf(latestAlert()).getMessage().toString());

		// Malformed JSON leaves the list as it was, still holding only Site.
		list = openManagerWithFile("{\"name\":\"Broken\",").findViewById(R.id.extension_list_view);
		assertEquals(Arrays.asList("Site"), texts(list));
		files.put("/encoded.json", "{\"name\":\"Sealed\",\"developer_id\":\"dev1\",\"encoded\":true,\"data\":\"AAAA\"}");
		// An encoded extension with this data is refused, and nothing is added.
		assertEquals("Failed to install extension", installByLink(browser, base + "/encoded.json"));
		// Opening with no file just shows the list, still holding only Site.
		assertEquals(Arrays.asList("Site"), texts(openManagerWithFile(null).findViewById(R.id.extension_list_view)));
	}

	@Test
	public void installWithoutLicenceShowsPurchaseAlertAndInstallsNothing() throws Exception {
		// Without a purchase, both the link and the file routes end in the same refusal alert.
		ActivityController<ModelBrowserActivity> browser = startApp(false, null);
		String refused = browser.get().getString(R.string.dialog_extension_install_alert);
		assertEquals(refused, installByLink(browser, base + "/ext.json"));
		// Waits until exactly one request has been logged.
		waitFor(() -> requests.size() == 1);
		AlertDialog first = latestAlert();
		ListView list = openManagerWithFile(extension("Site", null)).findViewById(R.id.extension_list_view);
		// The file route must raise its own new alert, not leave the link's alert showing.
		assertNotSame(first, latestAlert());
		assertEquals(refused, shadowOf(latestAlert()).getMessage().toString());
		assertEquals(0, list.getAdapter().getCount());
	}

	// From the launcher past the start notices to the model list, once the start-up billing query has answered.
	// The purchase is set before anything lets the looper run the query.
	private ActivityController<ModelBrowserActivity> startApp(boolean purchased, String qualifiers) throws Exception {
		// Set before the app starts so the billing query made at start-up already sees the
		// purchase.
		if (purchased) {
			IInAppBillingService.StandIn.setPurchase("full_license", "token");
		}
		if (qualifiers != null) {
			// Qualifiers must be set before the activity is created for its resources to follow
			// them.
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		ActivityController<ModelBrowserActivity> browser = TestStarts.modelList(null);
		waitFor(() -> !BaseApplication.getInstance().isInAppBillingQueryInProgress());
		return browser;
	}

	// The link arrives at the running model browser (singleTop); returns the message of the dialog that follows.
	private String installByLink(ActivityController<ModelBrowserActivity> browser, String url) throws Exception {
		// Kept so the wait stops only at a dialog that differs from this one by identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The extension URL travels as an encoded query parameter of the app's own scheme.
		Uri link = Uri.parse("bimxapplication://installExtension?url=" + Uri.encode(url));
		// Pausing, delivering and resuming mimics the system handing a new intent to the running
		// activity.
		browser.pause().newIntent(new Intent(Intent.ACTION_VIEW, link)).resume();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(latestAlert()).getMessage().toString();
	}

	// The system hands an extension file (null: none) to the manager screen.
	private ExtExtensionManagerActivity openManagerWithFile(String content) throws IOException {
		Intent intent = new Intent(BaseApplication.getInstance(), ExtExtensionManagerActivity.class);
		if (content != null) {
			// The same cache file is rewritten on each call.
			File file = new File(BaseApplication.getInstance().getCacheDir(), "extension.json");
			Files.write(file.toPath(), content.getBytes(UTF_8));
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(file));
		}
		ExtExtensionManagerActivity manager = Robolectric.buildActivity(ExtExtensionManagerActivity.class, intent).setup().get();
		idle();
		return manager;
	}

	// Opens the demo hypermodel from the model list; the viewer comes up once the model is open.
	private ViewerActivity openViewer(ModelBrowserActivity browser) throws Exception {
		ListView models = browser.findViewById(R.id.model_list);
		models.performItemClick(cell(browser), models.getPositionForView(cell(browser)), 0);
		// Peek leaves the intent queued so the next line can take it and build the viewer.
		waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
		idle();
		return viewer;
	}

	private static ModelCellView cell(ModelBrowserActivity browser) {
		// Returns the first model cell in view-tree order and fails if the list has not laid out
		// any model.
		for (View view : views(browser.findViewById(R.id.model_list))) {
			if (view instanceof ModelCellView) {
				return (ModelCellView) view;
			}
		}
		throw new AssertionError("no model in the list");
	}

	// The list sees a touch at the middle of the view (a cell's info button is hit-tested from it).
	private static void tap(ListView list, View view) {
		// Both positions are in window coordinates, so subtracting the list's gives a point
		// relative to the list. For example, a 20 by 30 view at (40,300) in a list at (0,100) is
		// touched at (50,215).
		int[] at = new int[2], origin = new int[2];
		view.getLocationInWindow(at);
		list.getLocationInWindow(origin);
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent; no up event follows.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				at[0] - origin[0] + view.getWidth() / 2f, at[1] - origin[1] + view.getHeight() / 2f, 0));
	}

	private static ListView preferenceList(Activity activity) {
		for (View view : views(activity.getWindow().getDecorView())) {
			// isShown skips lists that exist but are hidden, so only the visible settings popup is
			// found.
			if (view.getId() == android.R.id.list && view.isShown()) {
				return (ListView) view;
			}
		}
		throw new AssertionError("no settings popup");
	}

	private static List<String> preferenceTitles(Activity activity) {
		ListView list = preferenceList(activity);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items must be Preference objects, or this cast fails.
			titles.add(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()));
		}
		return titles;
	}

	private static void clickPreference(Activity activity, String title) {
		ListView list = preferenceList(activity);
		// The title must be present; the row view is built fresh from the adapter and not taken
		// from the screen.
		int position = preferenceTitles(activity).indexOf(title);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		idle();
	}

	// Long-presses the manager's only row; the context menu shows as a dialog.
	private static AlertDialog contextMenu(ListView list) {
		// The manager is assumed to hold one row, shown as child 0.
		list.showContextMenuForChild(list.getChildAt(0));
		idle();
		return latestAlert();
	}

	private static List<String> items(AlertDialog menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Menu titles are read from the toString of each adapter item.
			titles.add(menu.getListView().getAdapter().getItem(i).toString());
		}
		return titles;
	}

	private static void choose(AlertDialog menu, String title) {
		ListView list = menu.getListView();
		int position = items(menu).indexOf(title);
		// The position is also passed as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	// Fills the login dialog (user null: keep what it shows) and presses its positive button.
	private static void enterLogin(AlertDialog dialog, String user, String password) {
		List<EditText> fields = new ArrayList<>();
		// Fields are collected in view-tree order; the first is taken as the user name and the
		// second as the password.
		for (View view : views(dialog.getWindow().getDecorView())) {
			if (view instanceof EditText) {
				fields.add((EditText) view);
			}
		}
		if (user == null) {
			// With no user given, the dialog must already show a non-empty user name, which is
			// then kept.
			assertFalse(fields.get(0).getText().toString().isEmpty());
		} else {
			fields.get(0).setText(user);
		}
		fields.get(1).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	// The texts of the list's rows as its adapter draws them.
	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			for (View view : views(list.getAdapter().getView(i, null, list))) {
				// Hidden or empty text views are skipped, so a row with a key and a value adds two
				// entries, such as "MANUAL" and "Read".
				if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
					texts.add(((TextView) view).getText().toString());
				}
			}
		}
		return texts;
	}

	private static View find(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			for (View view : views(list.getAdapter().getView(i, null, list))) {
				// Unlike texts, visibility is not checked; the first exact match wins.
				if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
					return view;
				}
			}
		}
		throw new AssertionError("no " + text);
	}

	/**
	 * Depth-first, root before its children, so earlier views in the layout come first.
	 */
	private static List<View> views(View root) {
		List<View> views = new ArrayList<>();
		views.add(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views.addAll(views(((ViewGroup) root).getChildAt(i)));
			}
		}
		return views;
	}

	// The sign-in alert shown when a server refuses the login
	private static boolean retryShown(Activity activity) {
		AlertDialog alert = latestAlert();
		// The alert counts only while showing and only if its positive button is labelled with the
		// retry string.
		return alert.isShowing() && alert.getButton(DialogInterface.BUTTON_POSITIVE) != null
				&& activity.getString(R.string.extensions_retry).contentEquals(alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	private static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void idle() {
		// Runs the main looper's queued tasks that are due, without waiting on other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets the server threads answer and the main looper (and its clock) run, until the condition holds.
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of a 10 ms sleep, which gives the server thread time, plus 20 ms of
		// looper time: about 5 s of real time and 10 s of looper time before the final assert
		// fails with "timed out".
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
