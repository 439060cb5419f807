/*
 * Robolectric tests of how the app shows and handles several devices on one account: the drawer's
 * device list, the dashboard's summary and backup history, renaming, the GET_CONTENT file picker
 * and the usage chart. Most tests start from twoDevicesAndDrawer. It signs up under one device
 * identity, uploads a file from it, logs out, and logs back in under a second identity through the
 * login screen, which leaves a drawer listing both devices. Helpers find list rows by their
 * visible text and drive menus and dialogs by clicks followed by idling the main looper. They wait
 * on server-driven state through waitFor. identify must run before each log-in, because it sets
 * the identity that log-in reports.
 */
package com.norraria.lib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.norraria.AppTestBase;
import com.norraria.lib.activity.DashboardActivity;
import com.norraria.lib.activity.DrawerActivity;
import com.norraria.lib.activity.FilePickerActivity;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.fragment.BackupListFragment;
import com.norraria.lib.fragment.DashboardChartFragment;
import com.norraria.lib.fragment.DevicesFragment;
import com.norraria.lib.fragment.DownloadDialogFragment;
import com.norraria.lib.fragment.InputDialogFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.service.GCMIntentService;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListenerImpl;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.view.PieChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends AppTestBase {
	/**
	 * The same password is used for the sign-up and for the second log-in, so the phone joins the
	 * tablet's account rather than a new one.
	 */
	private static final String PASSWORD = "secret1";
	/**
	 * Every check on the tablet's file compares against these bytes, including the size the
	 * dashboard shows: 24 bytes, so "24 bytes".
	 */
	private static final byte[] TABLET_BYTES = "notes kept on the tablet".getBytes(UTF_8);

	/** An account whose device "Tablet" uploaded tablet.txt; then this phone logs in through the launcher. */
	private DrawerActivity twoDevicesAndDrawer() throws IOException {
		// The first log-in runs under this identity, so the account's first device is "Tablet",
		// and the upload below goes into that device's root.
		identify("udid-tablet", "Tablet");
		String email = signUpAndLogIn("dev", PASSWORD);
		upload(currentDevice(), "tablet.txt", TABLET_BYTES);
		// Logging out before changing identity makes the next log-in register a second device on
		// the same account instead of reusing the tablet's session.
		WebSession.getInstance().proceedWithLogout(app, false, false);
		identify("udid-phone", "Phone");
		LoginActivity login = launch();
		// The email returned by the sign-up is typed back in with the same password, and the
		// log-in button is pressed.
		type(login, email, PASSWORD, R.id.btn_login);
		waitFor("log-in as the phone", () -> WebSession.getInstance().isLoggedIn());
		// the push registration the log-in asks for (PushTest follows it to the server)
		assertEquals(GCMIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The drawer is built from the intent the login screen started, so it gets the same extras
		// the app would pass.
		DrawerActivity drawer = start(DrawerActivity.class, shadowOf(login).getNextStartedActivity());
		// The tablet's row appears only after the device list has come back from the server, so
		// returning earlier would hand callers a list with only the header rows.
		waitFor("the drawer's devices", () -> row(drawerList(drawer), "Tablet") >= 0);
		return drawer;
	}

	private void identify(String udid, String name) {
		// Each identity gets its own ANDROID_ID, which is what lets the server tell the two
		// log-ins apart as different devices.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, udid);
		WebSession.getInstance().setDeviceNameOverride(name);
	}

	private void upload(DeviceObject device, String name, byte[] bytes) throws IOException {
		// The bytes are first written to a real file in the app's files directory, because the
		// upload through the service takes a File.
		File file = new File(app.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		uploadThroughService(device, file, device.getRootResourceID());
	}

	/** The view of the drawer's current folder browser. */
	private static View browserView(DrawerActivity drawer) {
		// The drawer adds its folder browser under the tag "aTag", so this finds whichever browser
		// is currently shown.
		return drawer.getSupportFragmentManager().findFragmentByTag("aTag").getView();
	}

	private static ListView browserList(DrawerActivity drawer) {
		return (ListView) browserView(drawer).findViewById(R.id.listview);
	}

	/** The first row of the list whose texts include text, or -1. */
	private static int row(ListView list, String text) {
		// Each row view is built fresh from the adapter with no view to reuse, and its texts are
		// checked for an exact match. The first matching row wins, and an empty adapter or no
		// match gives -1.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Opens the dashboard from the device header of the drawer's current folder browser. */
	private static DashboardActivity dashboard(DrawerActivity drawer) {
		// The device header becomes visible only once the browser knows its device, so clicking
		// the overview before then would not open the dashboard.
		waitFor("the device header", () -> browserView(drawer).findViewById(R.id.browser_device_container)
				.getVisibility() == View.VISIBLE);
		browserView(drawer).findViewById(R.id.browser_device_overview).performClick();
		// The click only records a started intent. It is fetched here and the dashboard is built
		// and set up by hand, since Robolectric does not launch started activities by itself.
		return Robolectric.buildActivity(DashboardActivity.class, started(DashboardActivity.class)).setup().get();
	}

	private static MenuItem renameItem(DashboardActivity dash) {
		// The rename entry has item id 1, as in rename below. findItem gives null when a device's
		// menu has no such item, which the other-device test relies on.
		return ((Toolbar) dash.findViewById(R.id.toolbar)).getMenu().findItem(1);
	}

	/** Types name into the rename dialog that the dashboard's overflow item opens, and presses OK. */
	private static void rename(DashboardActivity dash, String name) {
		((Toolbar) dash.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
		// Idling runs the transaction that shows the input dialog, without which findFragmentByTag
		// would not find it yet.
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = dash.getSupportFragmentManager().findFragmentByTag(InputDialogFragment.TAG).getView();
		((EditText) dialog.findViewById(R.id.et_dialog_input)).setText(name);
		ArrayList<View> ok = new ArrayList<View>();
		// The OK button is found by its label, the app's "ok" string, and the first view with that
		// text is pressed.
		dialog.findViewsWithText(ok, dash.getString(R.string.ok), View.FIND_VIEWS_WITH_TEXT);
		ok.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the refresh button on the drawer's devices header. */
	private static void refreshDrawer(DrawerActivity drawer) {
		// The timestamp taken before the click lets the wait tell a fresh device list from the one
		// already held.
		long before = DataEngine.getEngine().getDevicesLastUpdate();
		ListView list = drawerList(drawer);
		// The refresh button sits in the "All devices" header row. A row view is built for it and
		// its button clicked, which starts the fetch.
		list.getAdapter().getView(row(list, drawer.getString(R.string.all_devices)), null, list)
				.findViewById(R.id.refresh_button).performClick();
		// The wait ends only when the devices' last-update time differs from the one read before
		// the click.
		waitFor("the device list", () -> DataEngine.getEngine().getDevicesLastUpdate() != before);
	}

	/** Starts and completes a backup of this device through the app's own calls. */
	private static void backup(int addedFiles) {
		// A one-element array lets the anonymous listener set the flag from its callback while
		// waitFor polls it.
		boolean[] done = new boolean[1];
		WebServiceClient client = new WebServiceClient(WebSession.getInstance());
		client.setListener(new WebServiceClientListenerImpl() {
			@Override
			public void initiatedBackup(boolean success, String backupId) {
				// The completion is sent from inside the initiation callback with the backupId the
				// server returned, so the two calls always run in this order. The initiation's
				// success flag is not looked at.
				client.completeBackup(backupId, addedFiles);
			}

			@Override
			public void completedBackup(boolean success) {
				// A failed completion leaves the flag false, so the wait below does not end on it.
				done[0] = success;
			}
		});
		client.initiateBackup();
		waitFor("a backup", () -> done[0]);
	}

	@Test
	public void drawerListsBothDevicesAndOpensTheOtherDevicesRoot() throws IOException {
		DrawerActivity drawer = twoDevicesAndDrawer();
		ListView list = drawerList(drawer);
		assertTrue(row(list, "Phone") >= 0);
		// The click is made with no row view, only the position of the tablet's row.
		list.performItemClick(null, row(list, "Tablet"), 0);
		// the new browser's fragment, view and adapter come one after the other
		waitFor("the tablet's files", () -> {
			Fragment shown = drawer.getSupportFragmentManager().findFragmentByTag("aTag");
			ListView files = shown == null || shown.getView() == null ? null : shown.getView().findViewById(R.id.listview);
			// Each step is null-checked so that the wait tries again instead of throwing while the
			// new browser is still being built.
			return files != null && files.getAdapter() != null && row(files, "tablet.txt") >= 0;
		});
	}

	@Test
	public void dashboardShowsTheServersSummaryAndBackupHistory() throws IOException {
		DrawerActivity drawer = twoDevicesAndDrawer();
		// 2048 zero bytes make the phone's only file, which the dashboard shows as "2 KB" with a
		// file count of "1".
		upload(currentDevice(), "phone.txt", new byte[2048]);
		// Two backups reporting 3 and 5 added files give the history two rows that can be told
		// apart by these numbers.
		backup(3);
		backup(5);
		DashboardActivity dash = dashboard(drawer);
		waitFor("the summary", () -> text(dash, R.id.tv_dashboard_file_count).equals("1")
				&& !text(dash, R.id.tv_dashboard_last_backup).isEmpty());
		assertEquals("2 KB", text(dash, R.id.tv_dashboard_file_space));
		// The last-backup text depends on how much time has passed, so either of the two recent
		// phrasings is accepted.
		assertTrue(text(dash, R.id.tv_dashboard_last_backup), List.of("Just now", "Less than a minute ago")
				.contains(text(dash, R.id.tv_dashboard_last_backup)));
		ListView history = ((BackupListFragment) dash.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_dash_list)).getListView();
		waitFor("the backup history", () -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
		// The history lists the newest backup first: the one with 5 added files is row 0, and the
		// one with 3 is row 1.
		assertEquals(0, row(history, "5"));
		assertEquals(1, row(history, "3"));
	}

	@Test
	public void renamingThisDeviceChangesItsNameOnTheServerAndInTheDrawer() throws IOException {
		DrawerActivity drawer = twoDevicesAndDrawer();
		DashboardActivity dash = dashboard(drawer);
		rename(dash, "Kitchen phone");
		// The device's name changes only after the server has answered the rename, so the wait
		// polls the current device from the session.
		waitFor("the new name", () -> "Kitchen phone".equals(WebSession.getInstance().getCurrentDeviceOrNull()
				.getComputerName()));
		// The drawer keeps the list it already had until it is refreshed, so the new name is
		// looked for only after a fresh fetch.
		refreshDrawer(drawer);
		assertTrue(row(drawerList(drawer), "Kitchen phone") >= 0);
	}

	@Test
	public void pickerReturnsTheDownloadedFile() throws IOException {
		FilePickerActivity picker = pickerDownloading().get();
		// Resolving the picker's own intent checks that the manifest sends an openable GET_CONTENT
		// of any type to FilePickerActivity.
		ResolveInfo handler = app.getPackageManager().resolveActivity(picker.getIntent(), 0);
		assertEquals(FilePickerActivity.class.getName(), handler.activityInfo.name);
		// The picker finishes once it has set its result, so finishing marks the end of the
		// download.
		waitFor("the picked file", picker::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Uri uri = shadowOf(picker).getResultIntent().getData();
		// The result is a file: URI, so its path can be read straight from disk and compared with
		// the uploaded bytes.
		assertEquals("file", uri.getScheme());
		assertArrayEquals(TABLET_BYTES, Files.readAllBytes(new File(uri.getPath()).toPath()));
	}

	@Test
	public void anEmptyNameKeepsTheCurrentName() throws IOException {
		DrawerActivity drawer = twoDevicesAndDrawer();
		rename(dashboard(drawer), "");
		// An empty entry leaves the name override at "Phone", the one set by identify.
		assertEquals("Phone", WebSession.getInstance().getDeviceNameOverride());
		refreshDrawer(drawer);
		assertTrue(row(drawerList(drawer), "Phone") >= 0);
	}

	@Test
	public void anotherDevicesDashboardOffersNoRenameAndShowsWithoutTheMap() throws IOException {
		DrawerActivity drawer = twoDevicesAndDrawer();
		// The phone's own dashboard does have the rename item, which shows that the null below
		// comes from the device and not from the menu failing to build.
		assertNotNull(renameItem(dashboard(drawer)));
		ListView list = drawerList(drawer);
		list.performItemClick(null, row(list, "Tablet"), 0);
		// Waiting for the tablet's root listing makes sure the device header that dashboard()
		// clicks belongs to the tablet.
		waitFor("the tablet's root", () -> row(browserList(drawer), "tablet.txt") >= 0);
		DashboardActivity dash = dashboard(drawer);
		assertNull(renameItem(dash));
		assertTrue(dash.getSupportFragmentManager().findFragmentById(R.id.fragment_dash_location).isHidden());
		waitFor("the tablet's summary", () -> text(dash, R.id.tv_dashboard_file_count).equals("1"));
		// Sizes under a kilobyte are shown in bytes: the 24-byte file reads "24 bytes".
		assertEquals(TABLET_BYTES.length + " bytes", text(dash, R.id.tv_dashboard_file_space));
	}

	/** The picker's download dialog, shown when the process is killed, is closed when the picker comes back. */
	@Test
	public void downloadDialogShownWhenTheProcessIsKilledIsClosedOnReturn() throws IOException {
		ActivityController<FilePickerActivity> first = pickerDownloading();
		Bundle saved = new Bundle();
		// Pausing, stopping, saving state and destroying, in this order, is how a killed process
		// leaves its activity. The bundle keeps the fragments that were showing, including the
		// download dialog.
		first.pause().stop().saveInstanceState(saved).destroy();

		// The picker is rebuilt from the same intent and the saved state, as the system does on
		// return.
		FilePickerActivity again = Robolectric.buildActivity(FilePickerActivity.class, first.getIntent()).setup(saved).get();
		// Idling lets the restored fragments run their start-up, so a dialog that is to be closed
		// has already been closed when checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(downloadDialogShown(again));
	}

	/** A download that ends while the picker is in the background still hands back the file. */
	@Test
	public void downloadEndingInTheBackgroundStillReturnsTheFile() throws IOException {
		ActivityController<FilePickerActivity> picker = pickerDownloading();
		// The picker goes to the background while the download is still running. The download must
		// still set the result and finish the activity.
		picker.pause().stop();
		waitFor("the picked file", picker.get()::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
	}

	/** A GET_CONTENT picker whose download dialog for the tablet's file has just opened. */
	private ActivityController<FilePickerActivity> pickerDownloading() throws IOException {
		twoDevicesAndDrawer();
		// The same GET_CONTENT intent an app asking for any openable file would send.
		Intent getContent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
		ActivityController<FilePickerActivity> controller = Robolectric.buildActivity(FilePickerActivity.class, getContent).setup();
		FilePickerActivity picker = controller.get();
		// The picker shows its device list under the tag "picker-tag".
		ListView devices = ((DevicesFragment) picker.getSupportFragmentManager().findFragmentByTag("picker-tag")).getListView();
		waitFor("the devices", () -> row(devices, "Tablet") >= 0);
		devices.performItemClick(null, row(devices, "Tablet"), 0);
		// Idling shows the chosen device's file list.
		shadowOf(Looper.getMainLooper()).idle();
		ListView files = (ListView) picker.findViewById(R.id.listview);
		waitFor("the tablet's files", () -> row(files, "tablet.txt") >= 0);
		files.performItemClick(null, row(files, "tablet.txt"), 0);
		// The click adds the download dialog through a pending transaction, which has to run
		// before the fragment manager lists it.
		picker.getSupportFragmentManager().executePendingTransactions();
		assertTrue(downloadDialogShown(picker));
		return controller;
	}

	private static boolean downloadDialogShown(FilePickerActivity picker) {
		// Any DownloadDialogFragment among the picker's fragments counts, whatever its tag.
		return picker.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DownloadDialogFragment);
	}

	/** The usage chart gets a slice for the tablet's sync folder bytes and one for its backup. */
	@Test
	public void usageChartShowsTheDevicesBytes() throws IOException {
		DashboardActivity dash = dashboard(twoDevicesAndDrawer());
		DashboardChartFragment chart = new DashboardChartFragment();
		// The tablet is taken from the engine's device list by name. get() throws if the drawer's
		// fetch did not bring it.
		chart.setDevice(DataEngine.getEngine().getDevices().stream().filter(d -> "Tablet".equals(d.getComputerName())).findFirst().get());
		// commitNow adds the chart at once, so its view exists on the next line.
		dash.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chart).commitNow();
		PieChartView pie = chart.getView().findViewById(R.id.pie_dashboard);
		// The pie's private data field stays null until the usage has arrived, so it is read
		// through reflection and polled.
		waitFor("the usage", () -> ReflectionHelpers.getField(pie, "data") != null);
		List<Long> values = new ArrayList<>();
		for (PieChartView.PieChartDataPoint point : ReflectionHelpers.<List<PieChartView.PieChartDataPoint>>getField(pie, "data")) {
			values.add(point.getValue());
		}
		// The slices come in this order: 0 for the sync folder, then the 24 bytes of tablet.txt.
		assertEquals(List.of(0L, (long) TABLET_BYTES.length), values);
	}
}
