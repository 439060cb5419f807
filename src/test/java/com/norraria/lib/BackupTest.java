/*
 * Drives the backup flow end to end against the stub server. A logged-in account opens this
 * device's backup screen and picks albums in the album picker. The sync service, fed its starts by
 * hand, uploads photos from a fake media provider. Most flows meet a licence refusal first, which
 * the test clears on the session before pressing resume. Checks read back what the server holds,
 * folder by folder and byte by byte, along with backup history, notifications and the daily alarm.
 */
package com.norraria.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.norraria.AppTestBase;
import com.norraria.lib.activity.AlbumPickerActivity;
import com.norraria.lib.activity.BackupActivity;
import com.norraria.lib.activity.DrawerActivity;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.activity.Settings;
import com.norraria.lib.fragment.UpgradeDialogFragment;
import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.BackupController;
import com.norraria.lib.service.SyncService;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListenerImpl;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.responses.flow.BackupHistoryResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BackupTest extends AppTestBase {
	/**
	 * Maps the file name of each Camera photo to its PNG bytes, sorted by name, so the first key
	 * is a fixed choice and the map can be compared with the server's folder.
	 */
	private final Map<String, byte[]> camera = new TreeMap<String, byte[]>();
	private ActivityController<BackupActivity> screen;
	/**
	 * The one sync service instance, built from the first start; stopService destroys it after
	 * each test.
	 */
	private ServiceController<SyncService> sync;
	/**
	 * The picker's intent, needed again to hand its result back to the backup screen.
	 */
	private Intent pickerIntent;

	/** Photos in two albums: DCIM/Camera (two) and Pictures/Holiday (one); Wi-Fi is up. */
	@Before
	public void photos() throws Exception {
		// Each test gets a fresh fake media provider, and thumbnails come from a fixed 4 by 4
		// bitmap instead of decoding files.
		Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		photo("DCIM/Camera/", 3);
		photo("DCIM/Camera/", 4);
		photo("Pictures/Holiday/", 5);
		// Wi-Fi is the active network unless a test changes it.
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void stopService() {
		if (sync != null)
			sync.destroy();
	}

	/** A PNG of size x size pixels written to the file of a new MediaStore row in the folder. */
	private void photo(String dir, int size) throws Exception {
		byte[] png = png(size, size);
		// Every photo is inserted as p.png; camera is keyed by the file name the row comes back
		// with.
		File file = mediaImage("p.png", "image/png", dir, png);
		if (dir.contains("Camera"))
			camera.put(file.getName(), png);
	}

	private void network(int type) {
		// Replaces the active network with a connected one of this type.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Logs in, opens the launcher, the drawer's own device and its backup row. */
	private BackupActivity backupScreen() {
		signUpAndLogIn("backup", "secret1");
		DrawerActivity drawer = launchToDrawer().get();
		// Polled until the row exists and is visible, since it may not be right after setup.
		waitFor("this device's backup row", () -> {
			View row = drawer.findViewById(R.id.browser_device_backup);
			return row != null && row.getVisibility() == View.VISIBLE;
		});
		drawer.findViewById(R.id.browser_device_backup).performClick();
		Intent intent = shadowOf(drawer).getNextStartedActivity();
		assertEquals(BackupActivity.class.getName(), intent.getComponent().getClassName());
		// Kept in screen so that later steps can pause and resume this same activity.
		screen = Robolectric.buildActivity(BackupActivity.class, intent).setup();
		return screen.get();
	}

	/** Hands the sync service every start sent to it. */
	private void runSyncService() {
		// Reuses the instance already running, so state from an earlier start carries over.
		sync = deliverStarts(SyncService.class, sync);
	}

	private static String status(BackupActivity backup) {
		return ((TextView) backup.findViewById(R.id.tv_backup_status)).getText().toString();
	}

	private static void waitForStatus(BackupActivity backup, int status) {
		// Compares the status text with the string resource itself, so a timeout names the status
		// that was expected.
		waitFor(backup.getString(status), () -> backup.getString(status).equals(status(backup)));
	}

	/** "Enable now" on the backup screen, which opens the album picker; waits for both albums. */
	private AlbumPickerActivity albumPicker(BackupActivity backup) {
		TextView button = backup.findViewById(R.id.btn_resume);
		// The picker is reached from the disabled state, so the status and the button label are
		// both checked first.
		assertEquals(backup.getString(R.string.backup_disabled), status(backup));
		assertEquals(backup.getString(R.string.enable_now), button.getText().toString());
		button.performClick();
		// The backup screen starts the picker for a result; the intent is kept for handing that
		// result back.
		pickerIntent = shadowOf(backup).getNextStartedActivityForResult().intent;
		AlbumPickerActivity picker = start(AlbumPickerActivity.class, pickerIntent);
		// Starts sent to the sync service by then are delivered before the wait for the two
		// albums.
		runSyncService();
		ListView albums = picker.findViewById(R.id.lv_album);
		waitFor("albums", () -> albums.getAdapter().getCount() == 2);
		return picker;
	}

	/** Ticks or unticks an album; returns whether it was ticked. */
	private static boolean tick(AlbumPickerActivity picker, String album, boolean on) {
		ListView albums = picker.findViewById(R.id.lv_album);
		for (int i = 0; i < albums.getAdapter().getCount(); i++) {
			// A fresh row is read from the adapter, and its checkbox is clicked only when its
			// state differs from on.
			View row = albums.getAdapter().getView(i, null, albums);
			if (album.equals(((TextView) row.findViewById(R.id.album_row_name)).getText().toString())) {
				CheckBox check = row.findViewById(R.id.album_row_check);
				boolean was = check.isChecked();
				if (was != on)
					check.performClick();
				// Returns the state before the change, so a test can assert what was ticked.
				return was;
			}
		}
		throw new AssertionError("no album " + album);
	}

	/** Done; answers "delete" to the question about albums taken out; the result goes back to the backup screen. */
	private void done(BackupActivity backup, AlbumPickerActivity picker) {
		picker.findViewById(R.id.btn_select_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the delete question is found by its tag and its positive button is
		// pressed.
		DialogFragment ask = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("FILE_FOLDER_DELETE_DIALOG_FRAGMENT");
		((androidx.appcompat.app.AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Done must finish the picker; its result is then handed to the backup screen by hand,
		// since the two activities are built apart.
		assertTrue(picker.isFinishing());
		shadowOf(backup).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), null);
		// Any sync starts queued by then are delivered to the service.
		runSyncService();
	}

	/** Backs up only the Camera album, through the licence refusal. */
	private BackupActivity backUpCamera() {
		BackupActivity backup = backupScreen();
		AlbumPickerActivity picker = albumPicker(backup);
		// Holiday is unticked, which leaves Camera, the album that both photos in camera come
		// from.
		tick(picker, "Holiday", false);
		done(backup, picker);
		// The first run is refused for the licence: an upgrade dialog shows and the server records
		// no backup.
		waitForStatus(backup, R.string.licence_expired);
		assertNotNull(backup.getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG));
		assertEquals(0, history().size());

		// Clearing the session's licence flag and pressing resume lets the second run complete.
		WebSession.getInstance().setLicenceExpired(false);
		backup.findViewById(R.id.btn_resume).performClick();
		waitForStatus(backup, R.string.backup_complete);
		return backup;
	}

	/** Switches the backup off in Settings, back on the backup screen "Enable now" opens the picker again. */
	private AlbumPickerActivity reopenPicker(BackupActivity backup) {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		((CheckBox) settings.findViewById(R.id.cb_camera_sync)).setChecked(false);
		// The pause and resume make the backup screen show the disabled status that albumPicker
		// asserts.
		screen.pause().resume();
		return albumPicker(backup);
	}

	/** The files, with their bytes, of the folder so named under this device's root on the server, or null without one. */
	private static Map<String, byte[]> serverFolder(String name) {
		// Lists the device root, then each child folder whose name matches, and downloads every
		// file in it.
		for (ResourceObject folder : serverChildren(WebSession.getInstance().getCurrentDeviceOrNull().getRootResourceID())) {
			// Files, other names and folders that cannot be listed all give null and are passed
			// over.
			List<ResourceObject> items = folder.isFolder() && name.equals(folder.readableName()) ? serverChildren(folder.getResourceID()) : null;
			if (items != null) {
				Map<String, byte[]> files = new TreeMap<String, byte[]>();
				for (ResourceObject file : items)
					files.put(file.readableName(), downloadBytes(file));
				return files;
			}
		}
		return null;
	}

	/** This device's backups as the server lists them. */
	private static List<BackupHistoryResponse.BackupObject> history() {
		// An AtomicReference holds the list the callback sets, and the polled condition reads it.
		AtomicReference<List<BackupHistoryResponse.BackupObject>> history = new AtomicReference<>();
		client(new WebServiceClientListenerImpl() {
			@Override
			public void gotBackupHistory(boolean success, List<BackupHistoryResponse.BackupObject> backups) {
				history.set(backups);
			}
		}).getBackupHistory(WebSession.getInstance().getDeviceID());
		waitFor("backup history", () -> history.get() != null);
		return history.get();
	}

	@Test
	public void enablingBackupOfOneAlbumUploadsItAfterTheLicenceRefusal() {
		backUpCamera();

		// The server has the same names and the same bytes as the Camera photos made in setup.
		Map<String, byte[]> onServer = serverFolder("Camera");
		assertEquals(camera.keySet(), onServer.keySet());
		for (String name : camera.keySet())
			assertArrayEquals(name, camera.get(name), onServer.get(name));
		// The unticked album has no folder at all.
		assertNull(serverFolder("Holiday"));
		List<BackupHistoryResponse.BackupObject> backups = history();
		// The first listed backup completed with both Camera photos added.
		assertEquals("completed", backups.get(0).getState());
		assertEquals(2, backups.get(0).getAdded_files());

		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// The completion notification counts the new items, 2 here.
		assertEquals(app.getString(R.string.sync_complete) + " - 2 " + app.getString(R.string.new_items),
				shadowOf(shadowOf(notifications).getNotification(SyncService.SYNC_NOTIFICATION_ID)).getContentText());
		// Completion schedules a daily repeating alarm that starts SyncService.
		ShadowAlarmManager.ScheduledAlarm daily = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMs());
		assertEquals(SyncService.class.getName(), shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void untickingABackedUpAlbumRemovesItsFolderOnTheServer() {
		BackupActivity backup = backUpCamera();
		AlbumPickerActivity picker = reopenPicker(backup);
		// Holiday was never ticked; Camera was, and is unticked now.
		assertFalse(tick(picker, "Holiday", false));
		assertTrue(tick(picker, "Camera", false));
		done(backup, picker);
		// Removal is polled for, since it is answered on its own thread after Done.
		waitFor("the Camera folder's removal", () -> serverFolder("Camera") == null);
	}

	@Test
	public void untickingABackedUpPhotoRemovesItOnTheServerAndKeepsItOut() {
		BackupActivity backup = backUpCamera();
		AlbumPickerActivity picker = reopenPicker(backup);
		// camera is a TreeMap, so this is the photo with the smallest file name.
		String first = camera.keySet().iterator().next();
		untick(picker, first);
		done(backup, picker);
		// Done starts a new run, which is refused for the licence like the first.
		waitForStatus(backup, R.string.licence_expired);
		WebSession.getInstance().setLicenceExpired(false);
		backup.findViewById(R.id.btn_resume).performClick();
		waitForStatus(backup, R.string.backup_complete);
		// The unticked photo is dropped from the expected set before the comparison with the
		// server.
		camera.remove(first);
		assertEquals(camera.keySet(), serverFolder("Camera").keySet());
	}

	@Test
	public void wifiOnlyBackupWaitsForWifiAndSendsNothing() {
		// Only mobile data is up, set before the account and screen exist.
		network(ConnectivityManager.TYPE_MOBILE);
		BackupActivity backup = backupScreen();
		// Wi-Fi-only is the setting in force for a new account.
		assertTrue(WebSession.getInstance().wifiSyncOnly());
		AlbumPickerActivity picker = albumPicker(backup);
		tick(picker, "Holiday", false);
		done(backup, picker);
		waitForStatus(backup, R.string.waiting_for_wifi);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		assertEquals("Waiting for WiFi",
				shadowOf(shadowOf(notifications).getNotification(SyncService.SYNC_NOTIFICATION_ID)).getContentText());
		// Nothing has reached the server while waiting.
		assertEquals(0, history().size());
		assertNull(serverFolder("Camera"));

		network(ConnectivityManager.TYPE_WIFI);
		// A Wi-Fi network-state broadcast with a connected info moves the backup on; the active
		// network is switched first, so both say Wi-Fi.
		Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		connected.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(connected);
		// Leaving the wait shows up as the licence refusal, the usual first result.
		waitForStatus(backup, R.string.licence_expired);
	}

	@Test
	public void thisDeviceGoneFromTheAccountLogsOut() {
		signUpAndLogIn("gone", "secret1");
		// The stub server drops this device from the account before any backup starts.
		server.removeDevice(WebSession.getInstance().getDeviceID());
		SyncService.startBackup(app, false);
		runSyncService();
		// Starting a backup for a device the server no longer has ends with the session logged out
		// and the log-in screen started.
		waitFor("the log-out", () -> !WebSession.getInstance().isLoggedIn());
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** Done on the picker, "delete" if it asks about albums or photos taken out; waits for the removals it sends. */
	/** Opens the picker's Camera album, unticks the photo so named and closes the album. */
	private static void untick(AlbumPickerActivity picker, String name) {
		ListView albums = picker.findViewById(R.id.lv_album);
		// Clicking the Camera album's item opens its photo viewer as a dialog fragment tagged
		// dialog.
		for (int i = 0; i < albums.getAdapter().getCount(); i++)
			if ("Camera".equals(((PhotoAlbum) albums.getAdapter().getItem(i)).getAlbumName()))
				albums.performItemClick(null, i, 0);
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment viewer = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("dialog");
		GridView grid = viewer.getDialog().findViewById(R.id.album_photos_grid);
		// Clicks the photo whose file name matches, which toggles it in the viewer.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((BackupMediaItem) grid.getAdapter().getItem(i)).getFilename().equals(name))
				grid.performItemClick(null, i, 0);
		// The viewer's own done button is pressed to close it.
		viewer.getDialog().findViewById(R.id.album_photos_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void doneConfirming(AlbumPickerActivity picker) {
		// The album fragment is fetched before Done, because the client it holds is read after the
		// picker finishes.
		Fragment albums = picker.getSupportFragmentManager().findFragmentById(R.id.activity_album_root);
		picker.findViewById(R.id.btn_select_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment ask = (DialogFragment) picker.getSupportFragmentManager().findFragmentByTag("FILE_FOLDER_DELETE_DIALOG_FRAGMENT");
		// Unlike done, the question is optional here: it may not come up when nothing is taken
		// out.
		if (ask != null)
			((androidx.appcompat.app.AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(picker.isFinishing());
		// The fragment's private apiClient is read by reflection; when it has one, the wait lasts
		// until its requests, the removals, are all answered.
		WebServiceClient removals = ReflectionHelpers.getField(albums, "apiClient");
		if (removals != null)
			waitForAnswers("the picker's removals", removals);
	}

	@Test
	public void aStartAskingForAlbumsAgainBacksUpAPhotoTakenSince() throws Exception {
		backUpCamera();
		// A new Camera photo, added after the first backup, which photo also records in camera.
		photo("DCIM/Camera/", 6);
		// The backup is started through the controller directly, and its completed state, not the
		// screen, ends the wait.
		SyncService.getBackupController().checkForDeviceDeletionBeforeStartSync(true);
		waitFor("the second backup", () -> SyncService.getBackupController().getState() == BackupController.BackupControllerState.BackupControllerStateCompleted);
		// The server folder now holds all three Camera photos.
		assertEquals(camera.keySet(), serverFolder("Camera").keySet());
	}

	@Test
	public void selectNoneThenSelectAllRemovesNoFolder() {
		BackupActivity backup = backUpCamera();
		AlbumPickerActivity picker = reopenPicker(backup);
		// Select none, then select all, ends with every album ticked again, so Done must remove
		// nothing.
		click(picker, R.id.btn_select_none);
		click(picker, R.id.btn_select_all);
		doneConfirming(picker);
		assertNotNull(serverFolder("Camera"));
	}

	@Test
	public void untickingAPhotoKeepsItsNamesakeInAnotherAlbum() throws Exception {
		// Both rows are inserted as same.png. The Holiday file is then renamed to the Camera
		// file's name and its row's DATA updated, so two photos in two albums share one name.
		String name = mediaImage("same.png", "image/png", "DCIM/Camera/", png(6, 6)).getName();
		File holiday = mediaImage("same.png", "image/png", "Pictures/Holiday/", png(7, 7));
		File namesake = new File(holiday.getParentFile(), name);
		assertTrue(holiday.renameTo(namesake));
		ContentValues data = new ContentValues();
		data.put(MediaStore.MediaColumns.DATA, namesake.getPath());
		try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DATA + "=?", new String[] { holiday.getPath() }, null)) {
			assertTrue(row.moveToFirst());
			// Exactly one row must change, the Holiday photo's.
			assertEquals(1, app.getContentResolver().update(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)), data, null, null));
		}
		BackupActivity backup = backupScreen();
		AlbumPickerActivity picker = albumPicker(backup);
		// doneConfirming leaves handing the result back and delivering sync starts to the caller.
		doneConfirming(picker);
		shadowOf(backup).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), null);
		runSyncService();
		waitForStatus(backup, R.string.licence_expired);
		WebSession.getInstance().setLicenceExpired(false);
		backup.findViewById(R.id.btn_resume).performClick();
		waitForStatus(backup, R.string.backup_complete);
		// Nothing was unticked, so Holiday's copy was backed up too.
		assertTrue(serverFolder("Holiday").containsKey(name));

		picker = reopenPicker(backup);
		untick(picker, name);
		doneConfirming(picker);
		// Unticking in Camera removes only Camera's copy; the namesake in Holiday stays on the
		// server.
		assertFalse(serverFolder("Camera").containsKey(name));
		assertTrue(serverFolder("Holiday").containsKey(name));
	}

	@Test
	public void doneBeforeTheAlbumsArriveLeavesThePicker() {
		BackupActivity backup = backupScreen();
		// No sync starts are delivered, so the album list never fills before Done.
		backup.findViewById(R.id.btn_resume).performClick();
		AlbumPickerActivity picker = start(AlbumPickerActivity.class, shadowOf(backup).getNextStartedActivityForResult().intent);
		picker.findViewById(R.id.btn_select_done).performClick();
		assertTrue(picker.isFinishing());
	}
}
