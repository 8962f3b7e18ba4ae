/*
 * Robolectric tests that start the app as the launcher does and follow each chain of screens it
 * opens: the monthly notice, the welcome screen, the location explainer, the EULA, the what's-new
 * and weekly-tip panels, help, feedback, push messages, and share links to a server with a
 * self-signed certificate. start and next launch activities in place of the system: next takes the
 * intent the previous activity started and builds that activity, stopping after onCreate when it
 * finishes there. Each test first sets the stored settings that decide which screen comes first.
 * An https proxy pointing at a closed port keeps outside downloads from reaching the network.
 */
package com.bellano.bimx.shell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import com.bellano.bimx.BaseApplication;
import com.bellano.bimx.GSEula;
import com.bellano.bimx.HelpViewer;
import com.bellano.bimx.LegacyWelcomeActivity;
import com.bellano.bimx.R;
import com.bellano.bimx.TestStarts;
import com.bellano.bimx.WelcomeScreenActivity;
import com.bellano.bimx.gspnsclient.GSPnsClient;
import com.bellano.bimx.help.HelpPager;
import com.bellano.bimx.help.HelpPagerAdapter;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bimx.hm.modelmanager.ModelManagerEventHandler;
import com.bellano.bimx.iab.ShareLinkUtils;
import com.bellano.bimx.utils.SettingsHelper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and app shell, each from the program's start, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

	/**
	 * The application the code under test also uses, so settings written through it are the ones
	 * the activities read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The weekly-tip hash download goes to a fixed internet host: here it meets a closed local proxy port instead. */
	@Before
	public void noInternet() throws Exception {
		int closedPort;
		// Port 0 asks for any free loopback port. Closing the socket at once leaves that port
		// closed, so connections through the proxy are refused quickly instead of waiting on the
		// network.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		// These system properties send java.net https connections to the closed port.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(closedPort));
	}

	@After
	public void internetSettingsBack() {
		// Cleared after each test so later tests in the same JVM connect without the closed proxy.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	// Launcher -> monthly notice (continue) -> location explainer -> EULA -> model list.
	@Test
	public void start_noticeExplainerEulaToModelList() {
		// The welcome and what's-new steps are passed, but no notice date is stored, so the
		// launcher start leads to the monthly notice.
		passWelcome();
		ModelBrowserActivity first = start(ModelBrowserActivity.class, launcher());
		// The first browser finishes in onCreate and hands off to the notice, so start takes it no
		// further.
		assertTrue(first.isFinishing());

		LegacyWelcomeActivity notice = next(first, LegacyWelcomeActivity.class);
		notice.findViewById(R.id.legacy_version_info_continue_button).performClick();
		ModelBrowserActivity browser = next(notice, ModelBrowserActivity.class);

		// Location is not granted yet, so an explainer dialog comes before the system's permission
		// request.
		AlertDialog explainer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.allow_permission_dialog_title), shadowOf(explainer).getTitle().toString());
		click(explainer, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(browser).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, request.requestedPermissions);
		// The permission result is delivered by hand, after grantLocation, so the recorded
		// permission state and the reported result agree.
		TestStarts.grantLocation();
		browser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		// acceptEula reports whether there was a EULA to accept; validEula is 2 after an
		// acceptance and 1 after a decline.
		assertTrue(TestStarts.acceptEula());
		assertEquals(2, GSEula.validEula);
		assertFalse(browser.isFinishing());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.model_list).getVisibility());
	}

	@Test
	public void monthlyNoticeComesBackAfterAMonthAndItsDownloadButtonOpensTheStore() {
		TestStarts.passNotices(app);
		TestStarts.grantLocation();
		// A notice shown 27 days ago is not due yet, so the browser stays. At 32 days it is due,
		// and the browser finishes and hands off to the notice.
		SettingsHelper.setLegacyVersionInfoLastShownDate(app, daysAgo(27));
		assertFalse(start(ModelBrowserActivity.class, launcher()).isFinishing());

		SettingsHelper.setLegacyVersionInfoLastShownDate(app, daysAgo(32));
		ModelBrowserActivity browser = start(ModelBrowserActivity.class, launcher());
		assertTrue(browser.isFinishing());
		LegacyWelcomeActivity notice = next(browser, LegacyWelcomeActivity.class);
		// Taken before the click, so the date the download button stores must be at or after it.
		long before = System.currentTimeMillis();
		notice.findViewById(R.id.legacy_version_info_download_bimx_button).performClick();
		Intent store = shadowOf(notice).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The download button opens the app's store page as a VIEW intent.
		assertEquals("https://play.google.com/store/apps/details?id=com.bellano.bimx", store.getDataString());
		assertTrue(SettingsHelper.legacyVersionInfoLastShownDate(app).getTimeInMillis() >= before);
	}

	@Test
	public void eulaDeclineClosesTheBrowserAndAnAcceptanceIsNotAskedAgain() {
		TestStarts.passNotices(app);
		TestStarts.grantLocation();
		ModelBrowserActivity browser = start(ModelBrowserActivity.class, launcher());
		// Location is already granted, so no explainer comes first and the latest dialog is the
		// EULA; its negative button declines.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, GSEula.validEula);
		assertTrue(browser.isFinishing());

		// After a decline the next start asks again; after an acceptance the third start asks
		// nothing.
		start(ModelBrowserActivity.class, launcher());
		assertTrue("asked again after a decline", TestStarts.acceptEula());
		start(ModelBrowserActivity.class, launcher());
		assertFalse(TestStarts.acceptEula());
		assertEquals(2, GSEula.validEula);
	}

	@Test
	public void locationExplainerIsShownUntilAnsweredAndTheEulaFollowsADenial() {
		TestStarts.passNotices(app);
		ModelBrowserActivity browser = start(ModelBrowserActivity.class, launcher());
		// No grantLocation here, so the explainer appears; a denial still leads on to the EULA.
		AlertDialog explainer = ShadowAlertDialog.getLatestAlertDialog();
		click(explainer, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.PermissionsRequest request = shadowOf(browser).getLastRequestedPermission();
		browser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertTrue(TestStarts.acceptEula());

		ModelBrowserActivity again = start(ModelBrowserActivity.class, launcher());
		// The second start makes no permission request and shows no explainer, because the earlier
		// answer is remembered even though it was a denial.
		assertEquals(null, shadowOf(again).getLastRequestedPermission());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(View.VISIBLE, again.findViewById(R.id.model_list).getVisibility());
	}

	// First start after install -> welcome screen -> "get started" -> model list.
	@Test
	public void welcomeScreenOnFirstStartAfterInstall() {
		// Today's date as the notice's last showing skips the notice, as tapping its button would;
		// the first-start flag is still set, so the welcome screen comes next.
		SettingsHelper.setLegacyVersionInfoLastShownDate(app, Calendar.getInstance()); // the notice's button
		TestStarts.grantLocation();
		ModelBrowserActivity first = start(ModelBrowserActivity.class, launcher());
		assertTrue(first.isFinishing());

		WelcomeScreenActivity welcome = next(first, WelcomeScreenActivity.class);
		welcome.findViewById(R.id.get_started_button).performClick();
		assertTrue(welcome.isFinishing());
		ModelBrowserActivity browser = next(welcome, ModelBrowserActivity.class);
		assertTrue(TestStarts.acceptEula());
		// Passing the welcome screen clears the first-start flag, and a first start shows no
		// what's-new panel.
		assertFalse(SettingsHelper.isFirstApplicationStartAfterInstall(app));
		assertFalse("no what's-new panel over a first start", browser.isNewFeaturesViewVisible());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.model_list).getVisibility());
	}

	// After an update the what's-new panel shows once; then a new weekly tip with its "don't show" box.
	@Test
	public void whatsNewAfterUpdateThenWeeklyTip() {
		SettingsHelper.setLegacyVersionInfoLastShownDate(app, Calendar.getInstance());
		// Clearing the flag without storing a what's-new version leaves that version at 0, so the
		// panel shows and hides the model list until done stores version 1.
		SettingsHelper.clearFirstApplicationStartFlagAfterInstall(app); // installed before; what's-new version still 0
		TestStarts.grantLocation();
		ModelBrowserActivity browser = start(ModelBrowserActivity.class, launcher());
		TestStarts.acceptEula();
		assertTrue(browser.isNewFeaturesViewVisible());
		assertEquals(View.GONE, browser.findViewById(R.id.model_list).getVisibility());
		panel(browser).findViewById(R.id.done_button).performClick();
		idle();
		assertFalse(browser.isNewFeaturesViewVisible());
		assertEquals(1, SettingsHelper.getAppLastStartWhatsNewVersion(app));

		// Called directly with the hash as if the download had answered; no tip hash is stored
		// yet, so the tip is new and shows.
		browser.onWeeklyTipCheckFinished("tip-7"); // the hash download's answer: a tip not shown yet
		idle();
		assertTrue(browser.isWeeklyTipViewVisible());
		View tip = panel(browser);
		// Ticking "don't show" before done both records the hash and turns weekly tips off.
		tip.findViewById(R.id.do_not_weekly_tips_checkbox).performClick();
		tip.findViewById(R.id.done_button).performClick();
		idle();
		assertFalse(browser.isWeeklyTipViewVisible());
		assertEquals("tip-7", SettingsHelper.getLastWeeklyTipHash(app));
		assertFalse(SettingsHelper.isWeeklyTipsEnabled(app));
	}

	@Test
	public void failedTipDownloadShowsNothingAndTurnedOffTipsAreOnlyRecorded() {
		// passWelcome stores what's-new version 1, so no panel covers the start.
		passWelcome();
		SettingsHelper.setLegacyVersionInfoLastShownDate(app, Calendar.getInstance());
		TestStarts.grantLocation();
		ModelBrowserActivity browser = start(ModelBrowserActivity.class, launcher());
		TestStarts.acceptEula();
		// The tip download goes through the closed proxy and fails off the main thread, so real
		// time must pass; once the intro screens are over, no tip is shown.
		waitFor(() -> BaseApplication.getInstance().wereIntroScreensAlreadyShown());
		assertFalse(browser.isWeeklyTipViewVisible());

		// With tips turned off, a tip answer only records its hash as the last one, without
		// showing a panel.
		SettingsHelper.setWeeklyTipsEnabled(app, false);
		browser.onWeeklyTipCheckFinished("tip-8");
		assertFalse(browser.isWeeklyTipViewVisible());
		assertEquals("tip-8", SettingsHelper.getLastWeeklyTipHash(app));
	}

	// Help from the model browser's action bar and from its settings; prev/next stay within the pages.
	@Test
	public void helpFromActionBarAndSettingsPagesWithPrevNext() {
		ModelBrowserActivity browser = TestStarts.modelList(null).get();
		browser.getActionBar().getCustomView().findViewById(R.id.menu_help).performClick();
		HelpViewer help = next(browser, HelpViewer.class);
		HelpPager pager = help.findViewById(R.id.help_pager);
		assertEquals(HelpPagerAdapter.HELP_FILES.length, pager.getAdapter().getCount());
		// Prev on the first page stays on page 0.
		shadowOf(help).clickMenuItem(R.id.menu_help_prev);
		assertEquals(0, pager.getCurrentItem());
		// Pressing next as many times as there are pages stops on the last page: with 5 pages,
		// five presses from 0 end on 4, and prev then shows 3.
		for (int i = 0; i < HelpPagerAdapter.HELP_FILES.length; i++) {
			shadowOf(help).clickMenuItem(R.id.menu_help_next);
		}
		assertEquals(HelpPagerAdapter.HELP_FILES.length - 1, pager.getCurrentItem());
		shadowOf(help).clickMenuItem(R.id.menu_help_prev);
		assertEquals(HelpPagerAdapter.HELP_FILES.length - 2, pager.getCurrentItem());

		// clickSetting opens the settings popup first if it is closed.
		clickSetting(browser, "custom_setting_help");
		next(browser, HelpViewer.class);
	}

	@Test
	public void helpPagesFallBackToTheBaseFolderWithoutLocalizedPages() {
		Locale locale = Locale.getDefault();
		try {
			// With German as the default locale the postfix is empty; "de" selects the files-de
			// folder and an empty code selects the base files folder. The old locale is restored
			// in finally so that other tests keep theirs.
			Locale.setDefault(Locale.GERMANY);
			assertEquals("", HelpPagerAdapter.getHelpPathPostfix());
			assertEquals("file:///android_asset/help/files-de/Help0L.htm", HelpPagerAdapter.getHelpUrl("de"));
			assertEquals("file:///android_asset/help/files/Help0L.htm", HelpPagerAdapter.getHelpUrl(""));
		} finally {
			Locale.setDefault(locale);
		}
	}

	// Feedback mail and rating from the settings.
	@Test
	public void feedbackMailAndRateFromSettings() {
		ModelBrowserActivity browser = TestStarts.modelList(null).get();
		// Feedback opens a chooser that wraps a SEND intent of type message/rfc822, addressed to
		// the app's feedback address, with a body that carries the app's version.
		clickSetting(browser, "custom_setting_feedback");
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { app.getString(R.string.modelbrowser_feedback_email) },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("2021.1.3012"));

		// Rate opens a store page as a VIEW intent.
		clickSetting(browser, "custom_setting_bimxrate");
		Intent rate = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.bellano.bimxlegacy", rate.getDataString());
	}

	// A new token; a message in the background posts a notification that opens the browser; in the
	// foreground it refreshes the models instead.
	@Test
	public void pushTokenBackgroundNotificationAndForegroundRefresh() {
		ActivityController<ModelBrowserActivity> browser = TestStarts.modelList(null);
		// A NEW_TOKEN intent with a token extra, sent to the messaging service as the messaging
		// system would deliver it.
		Robolectric.buildService(GSPnsClient.class, new Intent("com.google.firebase.messaging.NEW_TOKEN")
				.putExtra("token", "token-1")).create().startCommand(0, 1);

		// Pausing and stopping puts the browser in the background, so an incoming message becomes
		// a notification.
		browser.pause().stop(); // the user leaves the app
		push("Alice replied");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Alice replied", shadowOf(notification).getContentText().toString());
		// The notification's pending intent opens ModelBrowserActivity; delivering it to the same
		// browser and resuming it is what triggers the refresh.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ModelBrowserActivity.class.getName(), open.getComponent().getClassName());

		browser.newIntent(open).restart().resume(); // the tap brings the browser back, which refreshes
		idle();
		// The received-message flag is cleared once the reopened browser has handled it.
		assertFalse(GSPnsClient.mMessageReceived);
		// refreshes counts every refresh-complete broadcast sent so far in the test, so only the
		// difference before and after the second message is compared.
		int refreshes = refreshes();
		push("Bob replied");
		// In the foreground no second notification is posted; there is exactly one more refresh
		// instead.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals(refreshes + 1, refreshes());
	}

	// An old share link (with a folder) on a server with a self-signed certificate: the engine's request asks the
	// user; OK stores the host and sends the ticket again, Cancel (under the server's other name) sends and stores nothing.
	@Test
	public void shareLinkOnSelfSignedServerAsksWhetherToTrustIt() throws Exception {
		ActivityController<ModelBrowserActivity> browser = TestStarts.modelList(null);
		String ticket = ShareLinkUtils.createShareLinkTicket("Tower");
		try (LocalHttpsServer server = new LocalHttpsServer()) {
			// The engine's request hits a certificate the platform does not trust, which raises
			// the trust alert.
			browser.newIntent(shareLink("localhost", ticket));
			answerTrustAlert("localhost", DialogInterface.BUTTON_POSITIVE);
			// The resent request runs off the main thread, so the test waits in real time. The
			// server then holds exactly one body, carrying the folder id and the URL-encoded
			// ticket.
			waitFor(() -> !server.received.isEmpty());
			assertEquals(List.of("folderId=12&ticket=" + URLEncoder.encode(ticket, "UTF-8")), server.received);
			assertEquals(List.of("localhost"), trustedHosts());

			// The same server under another name is not yet trusted, so the alert comes again.
			// Cancel sends nothing, so the count stays at 1 and the list keeps only localhost.
			browser.newIntent(shareLink("127.0.0.1", ticket));
			answerTrustAlert("127.0.0.1", DialogInterface.BUTTON_NEGATIVE);
			assertEquals(1, server.received.size());
			assertEquals(List.of("localhost"), trustedHosts());
		}
	}

	// --- helpers

	private static Intent launcher() {
		// Explicit MAIN and LAUNCHER intent to the browser, as a home-screen icon sends it.
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), ModelBrowserActivity.class);
	}

	/** The welcome screen's "get started" settings. */
	private void passWelcome() {
		// With the first-start flag cleared and what's-new version 1, neither the welcome screen
		// nor the what's-new panel is shown.
		SettingsHelper.clearFirstApplicationStartFlagAfterInstall(app);
		SettingsHelper.setAppLastStartWhatsNewVersion(app, 1);
	}

	private static Calendar daysAgo(int days) {
		Calendar date = Calendar.getInstance();
		// Keeps the time of day and rolls across months: 32 days before 10 March falls in early
		// February.
		date.add(Calendar.DAY_OF_MONTH, -days);
		return date;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier condition) {
		// Only real time passes here; the simulated clock does not move, so delayed looper tasks
		// do not come due. Up to 1000 rounds of 10 ms, about ten seconds.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private static void click(AlertDialog dialog, int button) {
		// getButton gives null for a button the dialog lacks, and the click then throws. The idle
		// afterwards runs what the dialog's listener posted.
		dialog.getButton(button).performClick();
		idle();
	}

	/** Starts the activity as Android does: one that finishes in onCreate goes no further. */
	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// An activity that finishes in onCreate is not started or resumed, as Android does.
		// postCreate gets no saved state, and visible attaches the window so that views are laid
		// out and can be clicked.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		// Idles in both cases, so work posted during creation, such as the next activity's start
		// request, has happened.
		idle();
		return controller.get();
	}

	/** Starts the activity that the given one started last, which must be of the expected class. */
	private static <T extends Activity> T next(Activity from, Class<T> expected) {
		// getNextStartedActivity takes the intent off the queue, so a second call returns the
		// activity started after it. With nothing started the intent is null and reading it
		// throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(expected, intent);
	}

	private static View panel(ModelBrowserActivity browser) {
		// The nav controller's current view is the panel on show, such as what's-new or the weekly
		// tip.
		return ((com.bellano.bimx.BIMxNavControllerView) browser.findViewById(R.id.bimx_navcontroller)).getCurrentView();
	}

	/** Opens the settings from the action bar and taps the item with the given key. */
	private static void clickSetting(ModelBrowserActivity browser, String key) {
		// Opens the popup only when it is not open already, so repeated calls reuse the open
		// settings.
		if (!browser.isSettingsPopupOn()) {
			browser.getActionBar().getCustomView().findViewById(R.id.modelbrowser_actionbar_settings).performClick();
			idle();
		}
		PreferenceFragment settings = (PreferenceFragment) browser.getFragmentManager().findFragmentById(R.id.settings_root);
		ListView list = settings.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by identity with the preference. The click passes no view and uses
			// the position as the id.
			if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no setting " + key);
	}

	private static void push(String body) {
		// A RECEIVE intent with a sender and a body, handed to a freshly created messaging
		// service; the idle lets the resulting notification or broadcast be posted.
		Robolectric.buildService(GSPnsClient.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", "server").putExtra("body", body)).create().startCommand(0, 1);
		idle();
	}

	private int refreshes() {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			count += ModelManagerEventHandler.MODELMANAGER_ACTION_ONREFRESHCOMPLETE.equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	private static Intent shareLink(String host, String ticket) {
		// The link names no port, so the https request goes to the default port 443. The folder id
		// is fixed at 12, and the ticket is Uri-encoded into the query.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("bimxshare://" + host + "/share?folderId=12&ticket=" + Uri.encode(ticket)));
	}

	/** Waits for the untrusted-certificate alert about the host and answers it. */
	private static void answerTrustAlert(String host, int button) {
		waitFor(() -> {
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			return alert != null && alert.isShowing() && shadowOf(alert).getMessage().toString().contains("server " + host + " ");
		});
		click(ShadowAlertDialog.getLatestAlertDialog(), button);
	}

	/** The hosts the app trusts, as Network keeps them in the files folder. */
	@SuppressWarnings("unchecked")
	private List<String> trustedHosts() throws Exception {
		// Reads the Java-serialized list the app writes; if no host was ever stored the file is
		// missing and the test fails with FileNotFoundException.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getFilesDir(), "trustedTWServerURLs.cfg")))) {
			return (List<String>) in.readObject();
		}
	}

	/** An HTTPS server on this machine's port 443 (a share link names no port) with a new self-signed certificate; keeps the bodies it gets. */
	private static final class LocalHttpsServer implements AutoCloseable {
		/**
		 * The server thread adds bodies while the test thread reads them, so a copy-on-write list
		 * keeps both sides consistent without locking.
		 */
		final List<String> received = new CopyOnWriteArrayList<>();
		private final HttpsServer server;

		LocalHttpsServer() throws Exception {
			// Loopback only, on port 443 because share links give no port; a backlog of 0 takes
			// the system's default.
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(selfSigned("localhost")));
			// Serves every path: it stores the body as UTF-8 text and answers 200 with length -1,
			// meaning no response body.
			server.createContext("/", exchange -> {
				received.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			});
			server.start();
		}

		@Override
		public void close() {
			// Stops at once, without waiting for open exchanges to finish.
			server.stop(0);
		}

		private static SSLContext selfSigned(String host) throws Exception {
			// Builds an X.509 v3 certificate by hand with BouncyCastle's ASN.1 classes. Issuer and
			// subject are the same name, so it is self-signed, and it is signed with its own
			// private key.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			// The same algorithm identifier goes into the to-be-signed part and the outer
			// sequence, because X.509 requires the two to match.
			AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
			V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
			tbs.setSerialNumber(new ASN1Integer(1));
			tbs.setIssuer(new X500Name("CN=" + host));
			tbs.setSubject(new X500Name("CN=" + host));
			tbs.setSignature(algorithm);
			// Valid from one day (86400000 ms) before now until one day after, so small clock
			// differences do not reject it.
			tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
			tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
			tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
			TBSCertificate certificate = tbs.generateTBSCertificate();
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(keys.getPrivate());
			signature.update(certificate.getEncoded());
			// An X.509 certificate is the sequence of the signed part, the algorithm and the
			// signature bits; CertificateFactory then parses those bytes into a Certificate
			// object.
			byte[] der = new DERSequence(new ASN1Encodable[] { certificate, algorithm, new DERBitString(signature.sign()) }).getEncoded();
			Certificate x509 = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));

			char[] password = "secret".toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			// Loading with nulls creates an empty in-memory key store, which must happen before
			// any entry can be set.
			store.load(null, null);
			store.setKeyEntry("server", keys.getPrivate(), password, new Certificate[] { x509 });
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(store, password);
			SSLContext context = SSLContext.getInstance("TLS");
			// Only key managers are given, so the server presents its certificate; trust managers
			// and the random source are left at their defaults.
			context.init(keyManagers.getKeyManagers(), null, null);
			return context;
		}
	}
}
