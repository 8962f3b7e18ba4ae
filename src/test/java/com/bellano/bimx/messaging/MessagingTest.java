/*
 * Drives the teamwork messaging screens against TeamworkServer, which holds accounts, project
 * members and messages for the test. Each test writes a Tower model whose index names a project
 * and a server, adds accounts and a first message, then opens the model list, the model's details
 * or the viewer and its messages popup. Pages are reached through the navigation controller's
 * current view, found by their visible text, and tapped through their nearest clickable parent.
 * Logins, refreshes and sends finish on background tasks, so the main looper is run and polled
 * until the expected page or text appears. The project id is the test method's name, which keeps
 * each test's project apart from the login state the app carries over.
 */
package com.bellano.bimx.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellano.bimx.BIMxNavControllerView;
import com.bellano.bimx.R;
import com.bellano.bimx.TestStarts;
import com.bellano.bimx.ViewerActivity;
import com.bellano.bimx.hm.messaging.ui.ConversationListView;
import com.bellano.bimx.hm.messaging.ui.MarkDrawView;
import com.bellano.bimx.hm.messaging.ui.MessageListView;
import com.bellano.bimx.hm.messaging.ui.NewMessageView;
import com.bellano.bimx.hm.modelbrowser.ModelBrowserActivity;
import com.bellano.bxengine.utility.BXHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.TeamworkServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Teamwork login, server details, forgot password, leave; conversations; new messages, replies, drafts, attachments; unread count. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

	/**
	 * One server holds every account; a model's index may name another server to stand for a moved
	 * one.
	 */
	private static final String SERVER = "https://tw.example.com";

	/** A project id of the test's own: the app's login controller outlives a test. */
	@Rule
	public final TestName project = new TestName();

	/**
	 * browser is the model list, and opened with viewer is the viewer; whether viewer is set
	 * decides which page stack current() reads.
	 */
	private ActivityController<ModelBrowserActivity> browser;
	private ActivityController<ViewerActivity> opened;
	private ViewerActivity viewer;

	/** Closes the viewer, so that its 3D view renders no more. */
	@After
	public void closeViewer() {
		// Set only once a test has opened the viewer.
		if (opened != null) {
			opened.pause().stop().destroy();
		}
	}

	@Test
	public void messagesPopupLogsInWithTheAccountsPasswordOnly() {
		tower(SERVER);
		View join = messages();
		// An unknown user brings up the general error section.
		login(join, "zed", "secret");
		assertEquals(View.VISIBLE, join.findViewById(R.id.join_view_error_section).getVisibility());
		// A known user with a wrong password gets the forgot-password section instead, the error
		// section is hidden, and the join page stays on top.
		login(join, "ann", "wrong");
		assertEquals(View.VISIBLE, join.findViewById(R.id.join_view_forgotpwd_section).getVisibility());
		assertEquals(View.GONE, join.findViewById(R.id.join_view_error_section).getVisibility());
		assertEquals(join, current());

		// The right password moves the popup to the conversation list, which shows the message
		// tower() sent.
		login(join, "ann", "secret");
		assertTrue(current() instanceof ConversationListView);
		assertNotNull(text(current(), "Bob Builder: Hello Ann"));
	}

	@Test
	public void modelDetailsReachAMovedServerRemindAPasswordAndLeave() {
		// The model's index names a server other than the one holding the accounts, so the first
		// login fails with an alert and the details page stays on top.
		tower("https://old.example.com");
		View details = details();
		click(text(details, "Join teamwork project"));
		login(current(), "ann", "secret");
		assertNotNull(dialog(R.string.message_login_error_alert_title));
		assertEquals(details, current());

		// The server row opens its detail page; editing the address shows the restore button, and
		// the left action goes back with the new address.
		click(text(details, "old.example.com"));
		((EditText) current().findViewById(R.id.server_detail_url)).setText(SERVER);
		assertEquals(View.VISIBLE, current().findViewById(R.id.server_detail_restore_button).getVisibility());
		click(current().findViewById(R.id.server_detail_leftaction));
		click(text(details, "Join teamwork project"));
		View join = current();
		// The join page's right button opens the password reminder; an unknown address fails, and
		// the reminder's left action leaves it.
		click(join.findViewById(R.id.joinview_rightbutton));
		View reminder = current();
		((EditText) reminder.findViewById(R.id.forgotpassword_email)).setText("zed");
		click(reminder.findViewById(R.id.forgotpassword_send_button));
		waitFor(() -> text(reminder, "Password reset failed") != null);
		click(reminder.findViewById(R.id.forgotpassword_leftaction));

		// With the server changed, the same login now succeeds and returns to the details, where
		// the leave row brings the join row back.
		login(join, "ann", "secret");
		assertEquals(details, current());
		click(text(details, "Leave teamwork project"));
		waitFor(() -> text(current(), "Join teamwork project") != null);
	}

	@Test
	public void openedThreadIsReadRefreshBringsNewMailAndDeleteRemovesAThread() {
		tower(SERVER);
		// A second message from bob makes two unread for ann.
		TeamworkServer.send(SERVER, project.getMethodName(), "bob", "Roof plan", "ann");
		View conversations = joined();
		assertEquals(2, viewer.getNavigation().getTWMessageController().getUnreadMailsCnt());
		click(text(conversations, "Bob Builder: Hello Ann"));
		assertTrue(current() instanceof MessageListView);
		// Opening a thread marks it read and lowers the count by one.
		assertEquals(1, viewer.getNavigation().getTWMessageController().getUnreadMailsCnt());
		click(current().findViewById(R.id.messagelist_leftaction));

		TeamworkServer.send(SERVER, project.getMethodName(), "bob", "Stairs", "ann");
		// A message sent on the server appears only after a pull to refresh.
		assertNull(text(conversations, "Bob Builder: Stairs"));
		pull(conversations);
		waitFor(() -> text(current(), "Bob Builder: Stairs") != null);

		// A long press on the row opens the delete dialog, and its first item removes the thread.
		row(text(conversations, "Bob Builder: Roof plan")).performLongClick();
		shadowOf(dialog(R.string.message_item_delete_conv_title)).clickOnItem(0);
		waitFor(() -> text(current(), "Bob Builder: Roof plan") == null);
		assertNotNull(text(current(), "Bob Builder: Stairs"));
	}

	@Test
	public void newMessageWithAContactAndACaptureIsSentAndComesBackOnRefresh() {
		tower(SERVER);
		View conversations = joined();
		View compose = compose();
		((EditText) compose.findViewById(R.id.messagecompose_edittext)).setText("Door moved");
		// The capture option attaches a picture of the viewer, and the attachment view shows once
		// the picture is ready.
		click(compose.findViewById(R.id.messagecompose_actions_attachment));
		click(compose.findViewById(R.id.message_attachment_addcapture));
		waitFor(() -> compose.findViewById(R.id.messagecompose_attachment_view).getVisibility() == View.VISIBLE);
		click(compose.findViewById(R.id.messagecompose_send));

		// A sent message shows in the list at once, marked Pending and with its attachment, until
		// a refresh brings it back from the server.
		View sent = row(text(current(), "me: Door moved"));
		assertNotNull(text(sent, "Pending"));
		assertNotNull(text(sent, "Attachment"));
		pull(conversations);
		waitFor(() -> text(row(text(current(), "me: Door moved")), "Pending") == null);
	}

	@Test
	public void replyLeftUnsentIsADraftOfItsThreadUntilSent() {
		tower(SERVER);
		View conversations = joined();
		click(text(conversations, "Bob Builder: Hello Ann"));
		// The thread's right icon opens a reply; leaving it by the left action keeps the text as a
		// draft.
		click(current().findViewById(R.id.messagelist_righticon));
		((EditText) current().findViewById(R.id.messagecompose_edittext)).setText("On it");
		click(current().findViewById(R.id.messagecompose_leftaction));
		click(current().findViewById(R.id.messagelist_leftaction));
		// The draft shows in the conversation list as the thread's row, marked Draft.
		assertNotNull(text(row(text(conversations, "me: On it")), "Draft"));

		click(text(conversations, "me: On it"));
		View thread = current();
		assertNotNull(text(thread, "Bob Builder: Hello Ann"));
		// Tapping the draft inside the thread reopens it with its text; sending returns to the
		// thread, marks the message Pending and clears the Draft mark.
		click(text(thread, "me: On it"));
		NewMessageView reply = (NewMessageView) current();
		assertEquals("On it", ((EditText) reply.findViewById(R.id.messagecompose_edittext)).getText().toString());
		click(reply.findViewById(R.id.messagecompose_send));
		assertEquals(thread, current());
		assertNotNull(text(row(text(thread, "me: On it")), "Pending"));
		assertNull(text(thread, "Draft"));
	}

	@Test
	public void cameraPhotoIsAttachedAndMarkedAndAGalleryPictureAttached() throws Exception {
		tower(SERVER);
		joined();
		// A package answering ACTION_IMAGE_CAPTURE is registered so the camera option has an
		// activity to start.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(viewer.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		click(current().findViewById(R.id.messagelist_lefticon));
		NewMessageView compose = (NewMessageView) current();
		click(compose.findViewById(R.id.messagecompose_actions_attachment));
		click(compose.findViewById(R.id.message_attachment_addcamera));
		// The photo must exist at the path the compose view chose before the result comes back, as
		// a camera would leave it.
		picture(compose.getPhotoPath());
		// The result answers the activity the compose view just started, with no data intent.
		shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, compose.findViewById(R.id.messagecompose_attachment_view).getVisibility());

		ImageView attachment = compose.findViewById(R.id.messagecompose_attachment);
		Drawable photo = attachment.getDrawable();
		// The mark page gets one stroke across the middle, from 10% to 90% of its width, and the
		// first path is red.
		click(compose.findViewById(R.id.messagecompose_actions_markattachment));
		MarkDrawView image = current().findViewById(R.id.mark_image);
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, image.getWidth() * 0.1f, image.getHeight() / 2f, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, image.getWidth() * 0.9f, image.getHeight() / 2f, 0));
		assertEquals(Color.RED, image.getPaths().get(0).color);
		// The left button returns to compose with a new drawable for the marked picture.
		click(current().findViewById(R.id.mark_leftbutton));
		assertEquals(compose, current());
		assertNotEquals(photo, attachment.getDrawable());

		// Leaves the first message and opens a second one to try the gallery path.
		click(compose.findViewById(R.id.messagecompose_leftaction));
		click(current().findViewById(R.id.messagelist_lefticon));
		NewMessageView another = (NewMessageView) current();
		click(another.findViewById(R.id.messagecompose_actions_attachment));
		click(another.findViewById(R.id.message_attachment_addphoto));
		// The media store finds no row for the picture: nothing is attached and the progress stops.
		ShadowContentResolver.registerProviderInternal("media", new MediaStand(new MatrixCursor(new String[] { MediaStore.Images.Media.DATA })));
		// The URI's authority is "media", so the query goes to the MediaStand registered just
		// above.
		shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// With no row found, the progress indicator ends as GONE.
		assertEquals(View.GONE, another.findViewById(R.id.messagecompose_progress).getVisibility());
		click(another.findViewById(R.id.messagecompose_actions_attachment));
		click(another.findViewById(R.id.message_attachment_addphoto));
		// The second try writes a real file and returns its path in the DATA column, so the
		// picture is found and attached.
		File picked = new File(viewer.getCacheDir(), "picked.png");
		picture(picked.getPath());
		MatrixCursor media = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		media.addRow(new Object[] { picked.getPath() });
		ShadowContentResolver.registerProviderInternal("media", new MediaStand(media));
		shadowOf(viewer).receiveResult(shadowOf(viewer).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(View.VISIBLE, another.findViewById(R.id.messagecompose_attachment_view).getVisibility());
	}

	@Test
	public void recipientWhoLeftTheProjectIsRefusedAndTheRestGetItAnyway() {
		tower(SERVER);
		// A third account joins the project so it can be picked before the membership changes.
		TeamworkServer.addAccount(SERVER, "cid", "carpenter", "Cid Carpenter");
		TeamworkServer.setProject(SERVER, project.getMethodName(), "ann", "bob", "cid");
		joined();
		View compose = compose();
		click(compose.findViewById(R.id.messagecompose_contactadd));
		click(text(current(), "Cid Carpenter"));
		click(current().findViewById(R.id.contactselector_left_actions));
		((EditText) compose.findViewById(R.id.messagecompose_edittext)).setText("Site visit");
		// After picking, bob is dropped from the project, so he is no longer a member when the
		// message is sent.
		TeamworkServer.setProject(SERVER, project.getMethodName(), "ann", "cid");
		click(compose.findViewById(R.id.messagecompose_send));

		// The send is refused with an alert naming the missing recipient, and no message row
		// appears yet.
		AlertDialog refused = dialog(R.string.newmessage_contacts_missing_title);
		assertTrue(shadowOf(refused).getMessage().toString().contains("Bob Builder"));
		assertNull(text(current(), "me: Site visit"));
		// Accepting the alert sends to the remaining recipients; after a refresh the row lists
		// them as "Cid Carpenter, me".
		refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pull(current());
		waitFor(() -> text(current(), "me: Site visit") != null);
		assertNotNull(text(row(text(current(), "me: Site visit")), "Cid Carpenter, me"));
	}

	@Test
	public void unreadCountReachesTheModelListAndTheViewersSettings() {
		tower(SERVER);
		TeamworkServer.send(SERVER, project.getMethodName(), "bob", "Roof plan", "ann");
		View details = details();
		click(text(details, "Join teamwork project"));
		login(current(), "ann", "secret");
		// After joining from the details, the model's row in the list shows two unread.
		assertEquals("2", unread());

		// The viewer is opened from the details; its settings show the messages item with the "New
		// messages" text.
		viewer().findViewById(R.id.viewer_actionbar_settings).performClick();
		idle();
		assertNotNull(text(settingsItem("custom_setting_message", false), "New messages"));
		settingsItem("custom_setting_message", true);
		// One thread is read, then the test goes back; restart and resume make the list refresh
		// its count.
		click(text(current(), "Bob Builder: Roof plan"));
		viewer.findViewById(R.id.viewer_actionbar_back).performClick();
		browser.restart().resume();
		// The count drops to one; it is polled because it may arrive after the list resumes.
		waitFor(() -> "1".equals(unread()));
	}

	/** The unread count shown on the model's row in the list ("" when none is shown). */
	private String unread() {
		// The list is laid out first so its rows exist; row 1 is the model's row.
		ListView models = browser.get().findViewById(R.id.model_list);
		layout(models);
		TextView count = models.getChildAt(1).findViewById(R.id.model_cell_unread_msg);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/** A new message to Bob, picked in the contact list. */
	private View compose() {
		// The left icon opens a new message; the contact selector adds bob and its left action
		// returns to compose.
		click(current().findViewById(R.id.messagelist_lefticon));
		View compose = current();
		click(compose.findViewById(R.id.messagecompose_contactadd));
		click(text(current(), "Bob Builder"));
		click(current().findViewById(R.id.contactselector_left_actions));
		assertEquals(compose, current());
		assertNotNull(text(compose, "Bob Builder"));
		return compose;
	}

	/** The messages popup after logging in as ann: the conversation list. */
	private View joined() {
		// Logs in from the messages popup and returns whatever page is on top afterwards.
		login(messages(), "ann", "secret");
		return current();
	}

	/** Drags the page's list down by more than half its height, as a pull to refresh. */
	private static void pull(View page) {
		// Touches go to the list's parent in the parent's coordinates, so the rect is moved out of
		// the list's own coordinates first.
		View list = page.findViewById(R.id.messagelist_list);
		ViewGroup layout = (ViewGroup) list.getParent();
		Rect rect = new Rect(0, 0, list.getWidth(), list.getHeight());
		layout.offsetDescendantRectToMyCoords(list, rect);
		long now = SystemClock.uptimeMillis();
		float x = rect.centerX(), y = rect.top + 1;
		// The finger goes down one pixel below the top, moves 50 px, then moves to half the height
		// plus 50; for a 1000 px list it ends 550 px below where it started.
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y + 50, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y + rect.height() / 2f + 50, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y + rect.height() / 2f + 50, 0));
		idle();
	}

	/** The model's details, from the info button of its row in the list. */
	private View details() {
		// Opens only the list, not a viewer; row 1 is the model.
		ListView models = list().findViewById(R.id.model_list);
		View row = models.getChildAt(1);
		View info = row.findViewById(R.id.model_cell_info_button);
		// The info button's bounds become row coordinates, then the row's position shifts them
		// into list coordinates.
		Rect button = new Rect(0, 0, info.getWidth(), info.getHeight());
		((ViewGroup) row).offsetDescendantRectToMyCoords(info, button);
		button.offset(row.getLeft(), row.getTop());
		// A down event at the button's centre comes before the item click, so the list has a touch
		// at the info button when the click arrives.
		models.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, button.centerX(), button.centerY(), 0));
		models.performItemClick(row, 1, 1);
		return current();
	}

	/** The showing dialog with this title. */
	private static AlertDialog dialog(int title) {
		// Runs pending looper work so a dialog posted just before is already showing.
		idle();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only the title is compared; contentEquals reads the CharSequence title as it is.
			if (dialog.isShowing() && dialog instanceof AlertDialog && RuntimeEnvironment.getApplication().getString(title).contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	private void tower(String indexServer) {
		// Builds the common setup: the model, two accounts on SERVER, both in the test's project,
		// and one message from bob to ann; indexServer goes only into the model's index.
		model("Tower", project.getMethodName(), indexServer);
		TeamworkServer.addAccount(SERVER, "ann", "secret", "Ann Architect");
		TeamworkServer.addAccount(SERVER, "bob", "builder", "Bob Builder");
		TeamworkServer.setProject(SERVER, project.getMethodName(), "ann", "bob");
		TeamworkServer.send(SERVER, project.getMethodName(), "bob", "Hello Ann", "ann");
	}

	/** A teamwork hypermodel in the documents folder: the demo model's content, its index naming the project and server. */
	private static void model(String name, String projectId, String server) {
		File dir = new File(BXHelper.GetPublicDocumentsDirectory(), name);
		dir.mkdirs();
		// The demo archive in the app's assets is unpacked entry by entry into the new folder.
		try (ZipInputStream zip = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("extract/HyperDemo.bimx"))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				// readAllBytes on a ZipInputStream reads only the current entry's data.
				byte[] data = zip.readAllBytes();
				// Only index.xml is rewritten: its caption becomes the model name plus the
				// teamwork project, server and publisher attributes.
				if (entry.getName().equals("index.xml")) {
					data = new String(data, "UTF-8").replace("caption=\"HyperDemo\"", "caption=\"" + name + "\" teamworkProject=\""
							+ projectId + "\" teamworkServer=\"" + server + "\" teamworkPublisher=\"Ann Architect\"").getBytes("UTF-8");
				}
				try (OutputStream out = new FileOutputStream(new File(dir, entry.getName()))) {
					out.write(data);
				}
			}
		} catch (Exception e) {
			// Any read or write error fails the test at once instead of leaving a half-copied
			// model.
			throw new AssertionError(e);
		}
	}

	/** The model list with the model on it. */
	private ModelBrowserActivity list() {
		// No intent: the list opens as on a plain start.
		browser = TestStarts.modelList(null);
		ListView models = browser.get().findViewById(R.id.model_list);
		// Waits for more than one row, because the model is read from row 1.
		waitFor(() -> models.getAdapter() != null && models.getAdapter().getCount() > 1);
		layout(models);
		return browser.get();
	}

	/** The model opened from the list (or from its details when shown) into the viewer, in its 3D view. */
	private ViewerActivity viewer() {
		// After details(), browser is set and the details page holds the open button; otherwise
		// the list is opened and row 1 is tapped.
		if (browser != null) {
			click(current().findViewById(R.id.btn_model_detail_open));
		} else {
			ListView models = list().findViewById(R.id.model_list);
			models.performItemClick(models.getChildAt(1), 1, 1);
		}
		// The list starts the viewer later, so the intent is taken once it shows up.
		waitFor(() -> shadowOf(browser.get()).peekNextStartedActivity() != null);
		Intent open = shadowOf(browser.get()).getNextStartedActivity();
		// The list is paused and stopped, as when the viewer covers it, and the viewer is built
		// from the same intent.
		browser.pause().stop();
		opened = Robolectric.buildActivity(ViewerActivity.class, open).setup();
		viewer = opened.get();
		// The preview's command layout opens the 3D view, and the wait ends when the mode
		// switches.
		viewer.findViewById(R.id.preview_image_command_layout).performClick();
		waitFor(() -> viewer.getMode() == ViewerActivity.MODE.MODE_3D);
		return viewer;
	}

	/** The viewer's settings, then its messages item: the popup's page. */
	private View messages() {
		// Each call opens a viewer, then the settings and their messages item.
		viewer().findViewById(R.id.viewer_actionbar_settings).performClick();
		idle();
		settingsItem("custom_setting_message", true);
		return current();
	}

	/** The item's view in the viewer's settings, tapped if asked. */
	private View settingsItem(String key, boolean tap) {
		// The settings list is searched for the row whose item is the preference with this key.
		PreferenceFragment settings = (PreferenceFragment) viewer.getFragmentManager().findFragmentById(R.id.settings_root);
		ListView items = settings.getView().findViewById(android.R.id.list);
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i) == settings.findPreference(key)) {
				// The row view comes from the adapter, so it can be read even when it is not laid
				// out on screen.
				View item = items.getAdapter().getView(i, null, items);
				if (tap) {
					items.performItemClick(item, i, items.getItemIdAtPosition(i));
					idle();
				}
				return item;
			}
		}
		// Fails with the key as the message when the preference is not in the list.
		throw new AssertionError(key);
	}

	/** Types the login into the join view, presses its button and waits for the answer. */
	private void login(View join, String user, String password) {
		((EditText) join.findViewById(R.id.join_view_username)).setText(user);
		((EditText) join.findViewById(R.id.join_view_password)).setText(password);
		join.findViewById(R.id.join_view_button).performClick();
		// The progress indicator belongs to the activity, not to the join page; the login is done
		// once it is no longer visible.
		View progress = ((Activity) join.getContext()).findViewById(R.id.navcontroller_progress);
		waitFor(() -> progress.getVisibility() != View.VISIBLE);
	}

	/** The page on top of the shown page stack (the messages popup, or the model list's details). */
	private View current() {
		idle();
		// With a viewer open, the messages popup's page stack is read; otherwise the model list's
		// navigation controller is read.
		Activity activity = viewer != null ? viewer : browser.get();
		View page = ((BIMxNavControllerView) (viewer != null ? viewer.getNavigation().getMessageController().getMessageControllerView()
				: activity.findViewById(R.id.bimx_navcontroller))).getCurrentView();
		// Pages are laid out on every call so their children have sizes and positions for touches.
		layout(page);
		return page;
	}

	private static void layout(View view) {
		// The size is fixed at exactly 1080 by 1920, so the coordinates in pull() and details()
		// come out the same on every run.
		view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1080, 1920);
	}

	/** The shown view with this text, or null. */
	private static View text(View view, String text) {
		// Searches depth-first: an invisible view hides its whole subtree, and the first match in
		// child order is returned.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares the text as characters, so styled text matches too.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = text(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the view, or the clickable row or button holding it. */
	private static void click(View view) {
		// Climbs parents until one has a click listener, so tapping a label taps its row or
		// button.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		// Runs the looper after the click so posted work is done before the next step.
		view.performClick();
		idle();
	}

	/** The list row holding the view. */
	private static View row(View view) {
		// Climbs until the parent is a ListView, so the result is the row itself.
		while (!(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (and lets the background tasks run) until the condition holds. */
	private static void waitFor(BooleanSupplier condition) {
		// Allows at most 500 rounds; each sleeps 10 ms for background threads and then moves the
		// looper clock 10 ms ahead so delayed posts also run, about five seconds before "timed
		// out".
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		throw new AssertionError("timed out");
	}

	/** The device's media store: answers the picked picture's row. */
	private static final class MediaStand extends ContentProvider {
		/**
		 * Every query returns this one cursor, whatever the URI or selection; an empty cursor
		 * means the picture has no row.
		 */
		private final Cursor row;

		MediaStand(Cursor row) {
			this.row = row;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return row;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as a PNG image.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes change nothing: insert gives null, and delete and update report zero rows.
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

	/** A picture as a camera or gallery leaves it: a white 200 by 100 PNG. */
	private static void picture(String path) throws Exception {
		// A 200 by 100 ARGB_8888 bitmap is filled white and written as PNG at quality 100.
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		// Only the file is created, so the parent directory of path must already exist.
		try (OutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
