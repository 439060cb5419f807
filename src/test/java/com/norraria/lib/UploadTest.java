/*
 * Exercises each way of starting an upload, in Robolectric against the server: a file from
 * storage, library photos, a doodle, a note, a voice memo, the camera, and files sent by another
 * app. Creators opened from the drawer end in the folder picker, which pickFolder answers by
 * building FolderResourceActivity from the started intent and feeding its result code back;
 * creators opened from a folder's own upload item need no picker. Either way the app starts
 * UploadService intents, which startUploads drains into a single service instance, and runUploads
 * waits for that service to stop itself and for a completion notification per file. assertOnServer
 * then downloads each listed file and compares its bytes. Further tests cover the quota, retrying,
 * cancelling, and small view and selection classes.
 */
package com.norraria.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.norraria.AppTestBase;
import com.norraria.lib.activity.DoodlerActivity;
import com.norraria.lib.activity.DrawerActivity;
import com.norraria.lib.activity.FolderResourceActivity;
import com.norraria.lib.activity.PhotoPickerActivity;
import com.norraria.lib.activity.PickFromSDActivity;
import com.norraria.lib.activity.ResourceActivity;
import com.norraria.lib.activity.SoundRecorderActivity;
import com.norraria.lib.activity.TextEditorActivity;
import com.norraria.lib.activity.UploadActivity;
import com.norraria.lib.fragment.ContextMenuObject;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.ListDialogFragment;
import com.norraria.lib.fragment.NavigationDrawerFragment;
import com.norraria.lib.fragment.UpgradeDialogFragment;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.service.UploadService;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

/** Issue 7: the upload menu's creators, the destination choice and the upload queue, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends AppTestBase {
	/**
	 * Set by drawer() from the sign-up, and used to lower that account's sync space in the quota
	 * test.
	 */
	private String email;

	/** Logs in and opens the launcher, which goes on to the drawer. */
	private DrawerActivity drawer() {
		// Each test that needs the drawer signs up a new account here, so email is only set after
		// this call.
		email = signUpAndLogIn("up", "secret1");
		return launchToDrawer().get();
	}

	/** The drawer's sync folder section, once it is listed. */
	private static FolderBrowseFragment syncSection(DrawerActivity drawer) {
		NavigationDrawerFragment nav = (NavigationDrawerFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		// The sync folder row sits two positions before shared by me; idling lets the fragment
		// change take place.
		nav.selectItem(nav.getPositionOfSharedByMe() - 2, true);
		shadowOf(Looper.getMainLooper()).idle();
		// The browser is found by the tag "aTag" and polled until its root is the sync root,
		// because it loads asynchronously.
		FolderBrowseFragment sync = (FolderBrowseFragment) drawer.getSupportFragmentManager().findFragmentByTag("aTag");
		waitFor("sync folder", () -> sync.getRootResource() != null && sync.getRootResource().isSyncRoot());
		return sync;
	}

	/** Makes a folder in the sync folder through the app's client; gives the drawer's sync list showing it. */
	private static FolderBrowseFragment syncWithFolder(DrawerActivity drawer, String name) {
		FolderBrowseFragment sync = syncSection(drawer);
		// The folder is made through the app's internal client, and the test waits until the
		// browser lists it so its row can be clicked.
		WebSession.getInstance().getInternalClient().createFolder(sync.getRootResource(), name);
		listed(sync, name);
		return sync;
	}

	/** Opens a new folder of the sync folder from the drawer's sync list. */
	private static ResourceActivity syncSubfolder(DrawerActivity drawer, String name) {
		FolderBrowseFragment sync = syncWithFolder(drawer, name);
		ListView list = sync.getListView();
		// Clicking the folder's row makes the drawer start an activity; that started intent is
		// used to build ResourceActivity.
		list.performItemClick(null, position(list, listed(sync, name)), 0);
		return start(ResourceActivity.class, shadowOf(drawer).getNextStartedActivity());
	}

	/** Waits until the browser lists a resource of that name. */
	private static ResourceObject listed(FolderBrowseFragment browser, String name) {
		// A one-element array holds the match because the lambda cannot assign a local; the last
		// row with that readable name wins, and a null adapter counts as not listed yet.
		ResourceObject[] found = new ResourceObject[1];
		waitFor(name + " listed", () -> {
			ListView list = browser.getListView();
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof ResourceObject && name.equals(((ResourceObject) item).readableName()))
					found[0] = (ResourceObject) item;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Returns the first row equal to the item; a missing item fails the test rather than giving
	 * -1.
	 */
	private static int position(ListView list, Object item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (item.equals(list.getAdapter().getItem(i)))
				return i;
		throw new AssertionError(item + " not in the list");
	}

	/** Taps the row of the open upload menu that has this title. */
	private static void chooseFromUploadMenu(FragmentActivity activity, int title) {
		// Idling first lets the menu's dialog fragment show; rows are matched by their
		// ContextMenuObject title against the string resource, and a title that no row has fails
		// the test.
		shadowOf(Looper.getMainLooper()).idle();
		ListDialogFragment menu = (ListDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ListDialogFragment.TAG);
		ListView list = menu.getDialog().findViewById(R.id.lv_dialog);
		for (int i = 0; i < list.getCount(); i++) {
			if (activity.getString(title).equals(((ContextMenuObject) list.getItemAtPosition(i)).getTitle())) {
				list.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError("no upload menu row " + activity.getString(title));
	}

	/** Answers the folder picker the activity opened: walks into the sync folder's subfolder, if named, and uploads there. */
	private static void pickFolder(Activity from, String subfolder) {
		// The picker is started for a result, so it is peeked at until present and then consumed;
		// its chosen folder is the sync root unless a subfolder row is clicked first.
		waitFor("folder picker", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
		Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
		FolderResourceActivity picker = start(FolderResourceActivity.class, request);
		FolderBrowseFragment shown = (FolderBrowseFragment) picker.getSupportFragmentManager().findFragmentById(R.id.folder_picker_container);
		waitFor("sync folder in the picker", () -> shown.getRootResource() != null);
		if (subfolder != null) {
			ListView list = shown.getListView();
			list.performItemClick(null, position(list, listed(shown, subfolder)), 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Choosing finishes the picker with result code 123, and that same code is fed back to the
		// calling activity with no data.
		picker.findViewById(R.id.btn_folder_picker_choose).performClick();
		waitFor("folder picked", picker::isFinishing);
		assertEquals(123, shadowOf(picker).getResultCode());
		shadowOf(from).receiveResult(request, 123, null);
	}

	/** Starts the upload service on what was sent to it; keeps the sent files' bytes by name. */
	private UploadService startUploads(Map<String, byte[]> sent) throws Exception {
		// Every started service intent is taken in order; each carries an Upload whose local file
		// is read at this point and keyed by resource name, so duplicate names keep only the last.
		UploadService service = null;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Upload upload = intent.getParcelableExtra(UploadService.UPLOAD_EXTRA_KEY);
			sent.put(upload.getResourceName(), Files.readAllBytes(new File(upload.getLocalPath()).toPath()));
			// Only the first intent builds and creates the service, and every intent, the first
			// included, is then passed to onStartCommand with start id 1.
			if (service == null)
				service = Robolectric.buildService(UploadService.class, intent).create().get();
			service.onStartCommand(intent, 0, 1);
		}
		// Fails if the app started no upload.
		assertNotNull("no upload started", service);
		return service;
	}

	/** Runs the uploads sent to the service until its queue is empty; gives the sent files' bytes by name. */
	private Map<String, byte[]> runUploads() throws Exception {
		Map<String, byte[]> sent = new HashMap<String, byte[]>();
		UploadService service = startUploads(sent);
		// The service stopping itself marks the queue as finished; after that each sent name must
		// have a notification whose title is the product's upload-complete text and whose text is
		// the file name.
		waitFor("uploads", () -> shadowOf(service).isStoppedBySelf());
		String complete = app.getString(R.string.product_upload_complete, SkinManager.getProductName(app));
		for (String name : sent.keySet())
			assertTrue(name + " notified", notified(complete, name));
		return sent;
	}

	/**
	 * Title and text are compared exactly; String.valueOf turns a missing extra into "null", which
	 * does not match a real title.
	 */
	private boolean notified(String title, String text) {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
					&& text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
				return true;
		return false;
	}

	/** Sends files of this size to UploadActivity as another app would (one file: ACTION_SEND), and uploads them to the sync folder through the picker. */
	private UploadService sendToUploadActivity(Map<String, byte[]> sent, int size, String... names) throws Exception {
		// Each file is filled with size copies of its name's first character, so files of equal
		// size still differ in content; for example, a.txt of size 100 is 100 'a' bytes.
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String name : names) {
			File file = new File(Environment.getExternalStorageDirectory(), name);
			byte[] data = new byte[size];
			Arrays.fill(data, (byte) name.charAt(0));
			Files.write(file.toPath(), data);
			uris.add(Uri.fromFile(file));
		}
		// One file goes as ACTION_SEND with a single stream, and several go as
		// ACTION_SEND_MULTIPLE with a list; the type and the resolved activity name make the
		// intent look like one sent by another app.
		Intent send = names.length == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
				: new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, uris);
		send.setType("text/plain");
		send.setClassName(app, app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
		UploadActivity upload = start(UploadActivity.class, send);
		// The picker is answered at the sync root, and the started uploads are handed to the
		// service without waiting for them, so callers can act on the queue first.
		pickFolder(upload, null);
		return startUploads(sent);
	}

	/** Each sent file is listed by the browser and the server holds its bytes. */
	private static void assertOnServer(FolderBrowseFragment browser, Map<String, byte[]> sent) throws Exception {
		// Emptiness fails first, because an empty file would match an empty download; each file is
		// then found by name in the browser and downloaded.
		for (Map.Entry<String, byte[]> file : sent.entrySet()) {
			assertTrue(file.getKey() + " is empty", file.getValue().length > 0);
			assertArrayEquals(file.getKey(), file.getValue(), downloadBytes(listed(browser, file.getKey())));
		}
	}

	private static FolderBrowseFragment browser(ResourceActivity folder) {
		return (FolderBrowseFragment) folder.getSupportFragmentManager().findFragmentById(R.id.list_container);
	}

	/**
	 * A file written to external storage is picked in PickFromSDActivity's list and sent to the
	 * sync root, and that screen is finishing once the folder is picked.
	 */
	@Test
	public void fileFromStorageGoesToTheSyncFolderPicked() throws Exception {
		DrawerActivity drawer = drawer();
		File file = new File(Environment.getExternalStorageDirectory(), "report.pdf");
		Files.write(file.toPath(), "a report from device storage".getBytes(StandardCharsets.UTF_8));

		shadowOf(drawer).clickMenuItem(R.id.action_upload);
		chooseFromUploadMenu(drawer, R.string.choose_from_sd);
		PickFromSDActivity sd = start(PickFromSDActivity.class, shadowOf(drawer).getNextStartedActivity());
		ListView files = sd.findViewById(android.R.id.list);
		// The list items are File objects, so the row is found by equality with the file that was
		// written.
		files.performItemClick(null, position(files, file), 0);
		pickFolder(sd, null);
		assertTrue(sd.isFinishing());
		Map<String, byte[]> sent = runUploads();
		assertEquals("report.pdf", sent.keySet().iterator().next());
		assertOnServer(syncSection(drawer), sent);
	}

	@Test
	public void twoLibraryPhotosGoToTheFolderWhoseUploadItemWasUsed() throws Exception {
		// Three photos are added and rows 0 and 2 are chosen; which two names come back is not
		// fixed here, so only containment in the three is checked.
		ResourceActivity folder = syncSubfolder(drawer(), "Photos");
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 3; i++)
			names.add(mediaImage("IMG_" + i + ".jpg", "image/jpeg", null, ("jpeg bytes of photo " + i).getBytes(StandardCharsets.UTF_8)).getName());
		clickOption(folder, R.string.upload);
		chooseFromUploadMenu(folder, R.string.choose_from_library);
		PhotoPickerActivity picker = start(PhotoPickerActivity.class, shadowOf(folder).getNextStartedActivity());
		GridView grid = picker.findViewById(R.id.gv_photo_picker);
		waitFor("library photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// Item views are built straight from the adapter and clicked, so they are selected without
		// a laid-out grid.
		grid.getAdapter().getView(0, null, grid).performClick();
		grid.getAdapter().getView(2, null, grid).performClick();
		// No folder picker follows: the upload goes to the folder whose menu was used.
		clickOption(picker, R.string.upload);
		waitFor("picker done", picker::isFinishing);
		Map<String, byte[]> sent = runUploads();
		assertEquals(2, sent.size());
		assertTrue(names.containsAll(sent.keySet()));
		assertOnServer(browser(folder), sent);
	}

	@Test
	public void doodleGoesToTheSubfolderPickedInTheFolderPicker() throws Exception {
		DrawerActivity drawer = drawer();
		FolderBrowseFragment sync = syncWithFolder(drawer, "Art");
		shadowOf(drawer).clickMenuItem(R.id.action_upload);
		chooseFromUploadMenu(drawer, R.string.draw_doodle);
		DoodlerActivity doodler = start(DoodlerActivity.class, shadowOf(drawer).getNextStartedActivity());
		// A down, move and up gesture draws one stroke, so the doodle is not blank.
		View canvas = doodler.findViewById(R.id.doodle_view);
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 60, 80, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 60, 80, 0));
		clickOption(doodler, R.string.upload);
		// The picker walks into Art before choosing, so the PNG lands there rather than at the
		// sync root; the test then opens Art from the drawer list to read it back.
		pickFolder(doodler, "Art");
		assertTrue(doodler.isFinishing());
		Map<String, byte[]> sent = runUploads();
		assertTrue(sent.keySet().iterator().next().endsWith(".png"));
		ResourceObject art = listed(sync, "Art");
		sync.getListView().performItemClick(null, position(sync.getListView(), art), 0);
		assertOnServer(browser(start(ResourceActivity.class, shadowOf(drawer).getNextStartedActivity())), sent);
	}

	@Test
	public void noteGoesToTheFolderWhoseUploadItemWasUsed() throws Exception {
		ResourceActivity folder = syncSubfolder(drawer(), "Notes");
		clickOption(folder, R.string.upload);
		chooseFromUploadMenu(folder, R.string.write_note);
		TextEditorActivity editor = start(TextEditorActivity.class, shadowOf(folder).getNextStartedActivity());
		((EditText) editor.findViewById(R.id.et_text_editor)).setText("remember the milk");
		// The editor's text becomes the file's whole content, which is compared after decoding as
		// UTF-8.
		clickOption(editor, R.string.upload);
		waitFor("editor done", editor::isFinishing);
		Map<String, byte[]> sent = runUploads();
		assertEquals("remember the milk", new String(sent.values().iterator().next(), StandardCharsets.UTF_8));
		assertOnServer(browser(folder), sent);
	}

	/** Answers the permission prompt the activity asked for with a grant. */
	private void grant(Activity activity, String permission) {
		// The runtime permission request shows up as a started activity with the
		// request-permissions action; the grant is fed back through the activity's own callback
		// with the same request code.
		assertEquals("asks before it starts", "android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(permission, asked.requestedPermissions[0]);
		shadowOf(app).grantPermissions(permission);
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
	}

	@Test
	public void voiceMemoGoesToTheFolderWhoseUploadItemWasUsed() throws Exception {
		ResourceActivity folder = syncSubfolder(drawer(), "Memos");
		clickOption(folder, R.string.upload);
		chooseFromUploadMenu(folder, R.string.record_a_voice_memo);
		// The recorder screen is only started after RECORD_AUDIO has been granted.
		grant(folder, Manifest.permission.RECORD_AUDIO);
		SoundRecorderActivity recorder = start(SoundRecorderActivity.class, shadowOf(folder).getNextStartedActivity());
		recorder.findViewById(R.id.btn_recorder_rec_stop).performClick();
		// The MediaRecorder is read from the fragment's mRecorder field by reflection; its shadow
		// reports the source and output path, and the test writes content to that path so there is
		// a file to upload.
		MediaRecorder microphone = ReflectionHelpers.getField(recorder.getSupportFragmentManager().findFragmentByTag("editor-tag"), "mRecorder");
		assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(microphone).getAudioSource());
		Files.write(new File(shadowOf(microphone).getOutputPath()).toPath(), "m4a sound".getBytes(StandardCharsets.UTF_8));
		// The same button stops the recording.
		recorder.findViewById(R.id.btn_recorder_rec_stop).performClick();
		clickOption(recorder, R.string.upload);
		waitFor("recorder done", recorder::isFinishing);
		Map<String, byte[]> sent = runUploads();
		assertTrue(sent.keySet().iterator().next().endsWith(".m4a"));
		assertOnServer(browser(folder), sent);
	}

	@Test
	public void cameraPhotoGoesToTheSyncFolderPicked() throws Exception {
		// The camera feature is declared and the MediaScanner provider is registered before the
		// drawer is opened.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		MediaScanner scanner = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		DrawerActivity drawer = drawer();
		shadowOf(drawer).clickMenuItem(R.id.action_upload);
		chooseFromUploadMenu(drawer, R.string.take_a_photo);
		grant(drawer, Manifest.permission.CAMERA);
		Intent capture = shadowOf(drawer).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// EXTRA_OUTPUT holds the content URI that MediaScanner handed out; the test writes the
		// photo to the file behind it, as the camera would, then answers RESULT_OK with no data.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(scanner.file(output).toPath(), "camera jpeg".getBytes(StandardCharsets.UTF_8));
		shadowOf(drawer).receiveResult(capture, Activity.RESULT_OK, null);
		pickFolder(drawer, null);
		Map<String, byte[]> sent = runUploads();
		assertTrue(sent.keySet().iterator().next().endsWith(".jpeg"));
		assertOnServer(syncSection(drawer), sent);
	}

	@Test
	public void fileSentByAnotherAppGoesToTheSyncFolderPicked() throws Exception {
		DrawerActivity drawer = drawer();
		Map<String, byte[]> sent = new HashMap<String, byte[]>();
		// Unlike runUploads, this waits only for the service to stop; no notification is checked.
		UploadService service = sendToUploadActivity(sent, 100, "shared.txt");
		waitFor("upload", () -> shadowOf(service).isStoppedBySelf());
		assertOnServer(syncSection(drawer), sent);
	}

	@Test
	public void uploadPastTheQuotaShowsOutOfSpaceAndStoresNothing() throws Exception {
		DrawerActivity drawer = drawer();
		// The account's sync space is set to 10, below the 100-byte file, so the upload must fail
		// on quota.
		server.setSyncSpace(email, 10);
		sendToUploadActivity(new HashMap<String, byte[]>(), 100, "big.bin");
		String quota = app.getString(R.string.storage_quota_has_been_reached);
		// The failure shows as an upload-error notification carrying the quota text, the drawer
		// shows UpgradeDialogFragment with both texts, and the queue's only upload stays failed.
		waitFor("out-of-space notification", () -> notified(app.getString(R.string.product_upload_error, SkinManager.getProductName(app)), quota));
		UpgradeDialogFragment dialog = (UpgradeDialogFragment) drawer.getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG);
		assertNotNull(find(dialog.getView(), app.getString(R.string.out_of_space)));
		assertNotNull(find(dialog.getView(), quota));
		assertEquals(Upload.UploadStatus.UploadStatusFailed, UploadService.getUploadController().getUploadQueue().get(0).getStatus());
		FolderBrowseFragment sync = syncSection(drawer);
		// A last-updated time above zero means the sync folder has been fetched at least once, so
		// its empty children list is a real answer rather than one not loaded yet.
		waitFor("sync listed", () -> sync.getRootResource().getLastUpdated() > 0);
		assertEquals(0, sync.getRootResource().getChildren().size());
	}

	@Test
	public void failedUploadIsRetriedOnceItsFileIsBack() throws Exception {
		DrawerActivity drawer = drawer();
		File file = new File(Environment.getExternalStorageDirectory(), "late.txt");
		// The upload is queued for a file that does not exist yet, so its first attempt fails.
		UploadService.startUpload(app, WebSession.getInstance().getCurrentDeviceOrNull(), file.getAbsolutePath(), syncFolder().getResourceID());
		UploadService service = Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		Upload upload = UploadService.getUploadController().getUploadQueue().get(0);
		waitFor("missing file fails", () -> upload.getStatus() == Upload.UploadStatus.UploadStatusFailed);
		Files.write(file.toPath(), "here now".getBytes(StandardCharsets.UTF_8));
		// Once the file exists, its failure time is set 31000 ms in the past before the queue's
		// checks run.
		upload.setFailedTime(System.currentTimeMillis() - 31000);
		// the queue's own follow-up checks, a minute of the looper's clock at a time, retry it
		waitFor("retried", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
			return shadowOf(service).isStoppedBySelf();
		});
		assertArrayEquals("here now".getBytes(StandardCharsets.UTF_8), downloadBytes(listed(syncSection(drawer), "late.txt")));
	}

	@Test
	public void cancelledPendingUploadLeavesNothingOnTheServer() throws Exception {
		DrawerActivity drawer = drawer();
		Map<String, byte[]> sent = new HashMap<String, byte[]>();
		// Two files of 4 << 20 bytes, 4 MiB each, so the second is still pending while the first
		// uploads.
		UploadService service = sendToUploadActivity(sent, 4 << 20, "first.txt", "second.txt");
		shadowOf(Looper.getMainLooper()).idle();
		// Built with no intent, UploadActivity shows the queue; row 1 is the second file, marked
		// pending, and its cancel button is clicked.
		UploadActivity uploads = Robolectric.buildActivity(UploadActivity.class).setup().get();
		ListView queue = uploads.findViewById(R.id.lv_uploads);
		assertEquals(2, queue.getAdapter().getCount());
		View pending = queue.getAdapter().getView(1, null, queue);
		assertNotNull(find(pending, uploads.getString(R.string.pending)));
		pending.findViewById(R.id.btn_upload_cancel).performClick();
		waitFor("queue done", () -> shadowOf(service).isStoppedBySelf());
		FolderBrowseFragment sync = syncSection(drawer);
		assertArrayEquals(sent.get("first.txt"), downloadBytes(listed(sync, "first.txt")));
		// Only first.txt reaches the server: the root holds exactly one child.
		assertEquals(1, sync.getRootResource().getChildren().size());
	}

	@Test
	public void finishingThePhotoPickerWithNoPhotoChosenShowsTheUploadError() {
		// With no photo chosen, pressing upload shows the upload-error toast and starts neither an
		// activity nor the upload service.
		DrawerActivity drawer = drawer();
		shadowOf(drawer).clickMenuItem(R.id.action_upload);
		chooseFromUploadMenu(drawer, R.string.choose_from_library);
		PhotoPickerActivity picker = start(PhotoPickerActivity.class, shadowOf(drawer).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		clickOption(picker, R.string.upload);
		assertEquals(app.getString(R.string.upload_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(picker).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * The media scanner, which the platform asks for a content URI in place of the camera's file URI (target below 30);
	 * that URI stands for the scanned file, which the camera writes.
	 */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Files in the order of the calls; a file's index is the id appended to the content URI,
		 * so file() maps a URI back to it.
		 */
		private final List<File> files = new ArrayList<File>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// The path argument is the file to stand behind the new URI; the first call gets id 0,
			// the second id 1.
			files.add(new File(path));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size() - 1));
			return out;
		}

		File file(Uri uri) {
			// Throws for an id that was never handed out.
			return files.get((int) ContentUris.parseId(uri));
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void photoSelectionFindsAndCountsEveryCheckedPositionWhateverTheStoredCount() {
		// Positions 3 and 5 are set; the selection lists them in ascending order and counts two,
		// with nothing set at 0 to 2 or at 4.
		QuickBooleanArray selections = new QuickBooleanArray();
		selections.put(3, true);
		selections.put(5, true);
		assertEquals(Arrays.asList(3, 5), selections.getSelection());
		assertEquals(2, selections.getSelectionCount());
	}

	@Test
	public void interruptedMicrophoneRequestShowsNoDialog() {
		DrawerActivity drawer = drawer();
		shadowOf(drawer).clickMenuItem(R.id.action_upload);
		chooseFromUploadMenu(drawer, R.string.record_a_voice_memo);
		// Empty permission and result arrays make an interrupted request; no alert dialog may
		// follow.
		drawer.onRequestPermissionsResult(shadowOf(drawer).getLastRequestedPermission().requestCode, new String[0], new int[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void doodleKeepsItsFlattenedStrokeWhenTheViewShrinks() {
		// The view is laid out 200 by 200, and its strokes run from x 20 to 120 at y 20, 60, 100
		// and 140, all inside the 180-high size it shrinks to, so none is cut off.
		DoodlerActivity doodler = Robolectric.buildActivity(DoodlerActivity.class).setup().get();
		View canvas = doodler.findViewById(R.id.doodle_view);
		canvas.layout(0, 0, 200, 200);
		// four strokes, so the first is flattened into the view's bitmap
		for (int i = 0; i < 4; i++) {
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20 + 40 * i, 0));
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 120, 20 + 40 * i, 0));
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 120, 20 + 40 * i, 0));
		}
		canvas.layout(0, 0, 200, 180);
		Bitmap drawn = Bitmap.createBitmap(200, 180, Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(drawn));
		// the legacy canvas describes each path drawn: the flattened one and the three live ones
		assertEquals(4, shadowOf(drawn).getDescription().split("Path ", -1).length - 1);
	}

	/** On the upload screen, a camera that answers OK with no data and no photo written leaves nothing to upload. */
	@Test
	public void cameraOkWithoutAPhotoUploadsNothing() throws Exception {
		// Only the sign-up matters here; the provider is registered so the capture URI resolves to
		// a scanner file.
		drawer();
		MediaScanner scanner = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		UploadActivity upload = Robolectric.buildActivity(UploadActivity.class).setup().get();
		upload.findViewById(R.id.btn_upload_take_photo).performClick();
		Intent capture = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The camera wrote nothing there.
		scanner.file(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).delete();
		// Earlier started activities are cleared, so the final null check sees only what the OK
		// result starts.
		shadowOf(upload).clearNextStartedActivities();
		shadowOf(upload).receiveResult(capture, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(upload).getNextStartedActivity());
	}
}
