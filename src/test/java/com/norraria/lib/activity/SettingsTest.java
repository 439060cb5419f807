/*
 * Drives the settings screens the way a user would, under Robolectric, against the test server
 * that the base class provides. Each test signs up a fresh account and goes through settings(),
 * which launches to the drawer and opens Settings. Screens that the code under test asks to start
 * are built by hand from the intent that started returns. Clicks, text and dialogs are reached
 * through the shared helpers. Work that lands on the main looper is drained with idle or idleFor,
 * and waitFor covers server round-trips before any assertion reads the screen.
 */
package com.norraria.lib.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norraria.AppTestBase;
import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.AutoCompleteDialogFragment;
import com.norraria.lib.fragment.UpgradeDialogFragment;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.service.SyncService;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/** Settings from the drawer: the account, its edits, billing history, bonus space, the passcode lock and log-out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
	/**
	 * Used both to sign up and later as the old password, so a test can check whether it still
	 * logs in after an edit.
	 */
	private static final String PASSWORD = "secret-1";
	/**
	 * The array is indexed by digit value, so passcode can map the character '3' to PAD[3], which
	 * is btn_pad_three.
	 */
	private static final int[] PAD = {R.id.btn_pad_zero, R.id.btn_pad_one, R.id.btn_pad_two, R.id.btn_pad_three,
			R.id.btn_pad_four, R.id.btn_pad_five, R.id.btn_pad_six, R.id.btn_pad_seven, R.id.btn_pad_eight, R.id.btn_pad_nine};

	/** Starts the app as the launcher does, logged in, and opens Settings from the drawer's menu once the account is shown. */
	private ActivityController<Settings> settings() {
		// The drawer's settings action must report that it handled the item. Settings is then
		// built from the started intent, because Robolectric never launches the activity that the
		// drawer asks for.
		DrawerActivity drawer = launchToDrawer().get();
		Menu menu = ((Toolbar) drawer.findViewById(R.id.toolbar)).getMenu();
		assertTrue(drawer.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, started(Settings.class)).setup();
		waitFor("the account", () -> text(settings.get(), R.id.tv_settings_name).length() > 0
				&& text(settings.get(), R.id.tv_settings_backup_space).length() > 0);
		return settings;
	}

	/**
	 * Sets the field's text directly, without key events, so no input filtering on typing comes
	 * into play.
	 */
	private static void type(Activity a, int field, String value) {
		((EditText) a.findViewById(field)).setText(value);
	}

	/** Opens the password editor and sends old, new and confirmation. */
	private static void changePassword(Activity a, String old, String password, String confirm) {
		click(a, R.id.password_edit_button);
		type(a, R.id.password_edit_text, old);
		type(a, R.id.password_edit_text_new, password);
		type(a, R.id.password_edit_text_confirm, confirm);
		click(a, R.id.password_edit_ok);
	}

	/**
	 * Looks items up by their displayed title rather than by id. A missing title fails the test
	 * with that title as the message.
	 */
	private static MenuItem item(Activity a, String title) {
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError(title);
	}

	/** The view showing text in the dialog shown under tag. */
	private static View inDialog(FragmentActivity a, String tag, String text) {
		View found = find(dialog(a, tag), text);
		assertNotNull(text, found);
		return found;
	}

	/**
	 * Idling the main looper runs the dismissal before the caller looks for the next dialog under
	 * the same tag.
	 */
	private static void dismiss(FragmentActivity a, String tag) {
		((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each character must be a digit. Anything else gives an index outside PAD and throws.
	 */
	private static void passcode(Activity a, String code) {
		for (char c : code.toCharArray()) {
			click(a, PAD[c - '0']);
		}
	}

	/** An installed app whose activity answers intent. */
	private void install(Intent intent, String pkg) {
		// Registered with the shadow package manager so that lookups for this intent resolve to
		// pkg, with an activity named pkg + ".Send".
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Send";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void settingsShowsTheServersAccountAndChangesNameAndPasswordThere() {
		String email = signUpAndLogIn("owner", PASSWORD);
		// 2L << 30 is 2,147,483,648 bytes. Nothing has been uploaded, so the space row must read 0
		// of that size.
		server.setSyncSpace(email, 2L << 30);
		Settings s = settings().get();
		assertEquals(email, text(s, R.id.tv_settings_email));
		assertEquals("owner", text(s, R.id.tv_settings_name));
		assertEquals("1.0.0.0", text(s, R.id.tv_settings_version));
		assertEquals(app.getString(R.string.x_of_y, 0f, Utils.readableFileSize(2L << 30)), text(s, R.id.tv_settings_space));
		// Nothing has been written to the log in this test, and the send-log row is expected to
		// stay hidden.
		assertFalse(s.findViewById(R.id.ll_settings_send_log).isShown());

		click(s, R.id.name_edit_button);
		type(s, R.id.name_edit_text, "Renamed");
		click(s, R.id.name_edit_ok);
		// The editor collapses to GONE only after the server accepts the name, so this wait orders
		// the rename before the password change.
		waitFor("the new name", () -> s.findViewById(R.id.name_edit).getVisibility() == View.GONE);
		assertEquals("Renamed", text(s, R.id.tv_settings_name));
		changePassword(s, PASSWORD, "new-secret", "new-secret");
		waitFor("the new password", () -> s.findViewById(R.id.password_edit).getVisibility() == View.GONE);

		// The callbacks arrive asynchronously. A null value means no answer yet, which is why the
		// wait checks both references.
		AtomicReference<Boolean> newLogsIn = new AtomicReference<>(), oldLogsIn = new AtomicReference<>();
		WebSession.getInstance().verifyUserCredentials("new-secret", newLogsIn::set);
		WebSession.getInstance().verifyUserCredentials(PASSWORD, oldLogsIn::set);
		waitFor("the log-ins", () -> newLogsIn.get() != null && oldLogsIn.get() != null);
		assertTrue(newLogsIn.get());
		assertFalse(oldLogsIn.get());
		// A second settings() launches the app again, so the name has to come back from the server
		// rather than from the edited view.
		assertEquals("Renamed", text(settings().get(), R.id.tv_settings_name));
	}

	@Test
	public void mismatchedNewPasswordsWrongOldPasswordAndEmptyFieldShowTheirMessages() {
		signUpAndLogIn("rules", PASSWORD);
		Settings s = settings().get();
		// The confirmation differs only in the case of its last letter, so the match is expected
		// to be case sensitive.
		changePassword(s, PASSWORD, "new-secret", "new-secreT");
		inDialog(s, AlertDialogFragment.TAG, app.getString(R.string.password_mismatch));
		dismiss(s, AlertDialogFragment.TAG);
		changePassword(s, "not-" + PASSWORD, "new-secret", "new-secret");
		inDialog(s, AlertDialogFragment.TAG, app.getString(R.string.invalid_password));
		dismiss(s, AlertDialogFragment.TAG);
		click(s, R.id.name_edit_button);
		// Pressing OK with no text typed must raise invalid_input and leave the name editor open.
		click(s, R.id.name_edit_ok);
		inDialog(s, AlertDialogFragment.TAG, app.getString(R.string.invalid_input));
		assertEquals(View.VISIBLE, s.findViewById(R.id.name_edit).getVisibility());

		AtomicReference<Boolean> oldLogsIn = new AtomicReference<>();
		WebSession.getInstance().verifyUserCredentials(PASSWORD, oldLogsIn::set);
		waitFor("the log-in", () -> oldLogsIn.get() != null);
		// None of the rejected edits may have changed the password, so the original one still logs
		// in.
		assertTrue(oldLogsIn.get());
		assertEquals("rules", text(settings().get(), R.id.tv_settings_name));
	}

	@Test
	public void upgradeHelpErrorLogAndCacheRowsDoWhatTheyShow() throws IOException {
		signUpAndLogIn("help", PASSWORD);
		File cached = new File(FileProxy.getCacheRoot(), "thumb.jpg");
		// Writes 4096 zero bytes into the cache root so the cache row shows a non-zero size before
		// clearing.
		Files.write(cached.toPath(), new byte[4096]);
		// Gives the log file content so that the send-log row has a file to attach.
		ALog.outToFile("[FileListFlowRequest][JSON not found]");
		Settings s = settings().get();
		assertEquals(app.getString(R.string.renew_my_account), text(s, R.id.tv_upgrade_row));
		click(s, R.id.ll_settings_upgrade);
		// getNextStartedActivity removes the intent it returns. Reading right after each click
		// pairs every row with its own intent.
		assertEquals(WebSession.getInstance().generateEndpointUrl("android-upgrade"), shadowOf(s).getNextStartedActivity().getDataString());
		click(s, R.id.ll_settings_feedback);
		assertEquals("support@" + SkinManager.getProductDomain(s),
				shadowOf(s).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(s, R.id.ll_settings_support_site);
		assertEquals("https://support." + SkinManager.getProductDomain(s), shadowOf(s).getNextStartedActivity().getDataString());
		click(s, R.id.ll_settings_send_log);
		assertEquals(Uri.fromFile(FileProxy.getLogFile()), shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

		assertNotEquals(Utils.readableFileSize(0), text(s, R.id.tv_settings_cache_space));
		click(s, R.id.btn_settings_clear_cache);
		assertFalse(cached.exists());
		assertEquals(Utils.readableFileSize(0), text(s, R.id.tv_settings_cache_space));
	}

	@Test
	public void cameraRollSwitchStartsTheBackupWhichAsksToRenewTheExpiredLicence() {
		signUpAndLogIn("camera", PASSWORD);
		// With storage already granted, the camera switch must start the backup without requesting
		// permissions.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Settings s = settings().get();
		// The Wi-Fi switch is expected to stay disabled until camera-roll backup is on.
		assertFalse(s.findViewById(R.id.cb_wifi_sync).isEnabled());
		assertNull(s.getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG));
		click(s, R.id.cb_camera_sync);
		assertNull(shadowOf(s).getLastRequestedPermission());
		assertTrue(WebSession.getInstance().shouldBackupCameraRoll());
		assertTrue(s.findViewById(R.id.cb_wifi_sync).isEnabled());
		click(s, R.id.cb_wifi_sync);
		assertFalse(WebSession.getInstance().wifiSyncOnly());
		Intent backup = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), backup.getComponent().getClassName());
		// Robolectric does not run started services, so the service is created and given a start
		// command by hand. Its run must then put the upgrade dialog over Settings.
		Robolectric.buildService(SyncService.class, backup).create().startCommand(0, 1);
		inDialog(s, UpgradeDialogFragment.TAG, app.getString(R.string.licence_expired));
		// The renew button in the dialog must lead to the same upgrade URL as the upgrade row.
		inDialog(s, UpgradeDialogFragment.TAG, app.getString(R.string.renew_my_account)).performClick();
		assertEquals(WebSession.getInstance().generateEndpointUrl("android-upgrade"), shadowOf(s).getNextStartedActivity().getDataString());
	}

	@Test
	public void cameraRollSwitchWithoutStorageAsksForItAndTheGrantStartsTheBackup() {
		signUpAndLogIn("storage", PASSWORD);
		Settings s = settings().get();
		click(s, R.id.cb_camera_sync);
		// Storage is not granted here, so no service may start before the user answers.
		assertNull(shadowOf(app).getNextStartedService());
		ShadowActivity.PermissionsRequest request = shadowOf(s).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				request.requestedPermissions);
		// The permissions are granted in the shadow before the callback, so checks made inside
		// onRequestPermissionsResult see storage as granted. The callback itself is delivered by
		// hand.
		shadowOf(app).grantPermissions(request.requestedPermissions);
		s.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void billingHistoryShowsTheRecordedInvoiceAndItsButtonOpensIt() {
		String email = signUpAndLogIn("billing", PASSWORD);
		// 3 * 86400000L is 259,200,000 ms, an invoice dated three days back. That is early enough
		// for a range starting today to exclude it.
		server.recordInvoice(email, new Date(System.currentTimeMillis() - 3 * 86400000L), "Pro plan", "$9.99", "INV-7");
		Settings s = settings().get();
		click(s, R.id.ll_settings_billing);
		BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, started(BillingActivity.class)).setup().get();
		// Advances the main looper by 200 ms so that delayed posted work also runs before the list
		// is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ListView list = billing.findViewById(R.id.billing_list);
		waitFor("the history", () -> list.getVisibility() == View.VISIBLE);
		// Exactly one row, matching the single recorded invoice.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Pro plan", ((TextView) row.findViewById(R.id.billing_description)).getText().toString());
		assertEquals("$9.99", ((TextView) row.findViewById(R.id.billing_amount)).getText().toString());
		row.findViewById(R.id.billing_invoice_btn).performClick();
		// The invoice URL is built from the product domain and the invoice number recorded above.
		assertEquals("https://my." + SkinManager.getProductDomain(billing) + "/account/invoice/INV-7",
				shadowOf(billing).getNextStartedActivity().getDataString());

		// a range starting today leaves the invoice out
		billing.findViewById(R.id.buttonStart).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The date picker is reached through its fragment tag "datePicker". Picking today and
		// confirming must requery and empty the list.
		DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) billing.getSupportFragmentManager()
				.findFragmentByTag("datePicker")).getDialog();
		Calendar today = Calendar.getInstance();
		picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView empty = billing.findViewById(R.id.billing_empty);
		waitFor("the empty history", () -> empty.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.nothing_found), empty.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void bonusScreenFromTheMenuShowsTheEarnedBonusSendsTheInviteAndAFacebookPostAddsOne() {
		signUpAndLogIn("bonus", PASSWORD);
		// One package answers a plain-text send and the other a mailto send-to. This lets the
		// bonus screen find a target for each share kind.
		install(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.facebook.katana");
		install(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:someone@mail.example")), "com.example.mail");
		Settings s = settings().get();
		assertTrue(s.onOptionsItemSelected(item(s, app.getString(R.string.bonus_space))));
		Intent open = started(BonusActivity.class);
		BonusActivity bonus = Robolectric.buildActivity(BonusActivity.class, open).setup().get();
		waitFor("the bonus", () -> text(bonus, R.id.bonus_text).length() > 0);
		assertEquals(app.getString(R.string.space_not_earned), text(bonus, R.id.bonus_text));

		ListView rows = bonus.findViewById(R.id.bonus_listview);
		// Row 0 is the invite. Its dialog takes the friend's address and hands it to the mail app
		// registered above.
		rows.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) dialog(bonus, AutoCompleteDialogFragment.TAG).findViewById(R.id.et_dialog_autoinput)).setText("friend@example.com");
		inDialog(bonus, AutoCompleteDialogFragment.TAG, app.getString(R.string.ok)).performClick();
		Intent invite = shadowOf(bonus).getNextStartedActivity();
		assertEquals("com.example.mail", invite.getComponent().getPackageName());
		assertEquals("friend@example.com", invite.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The invite link carries the first 8 hex characters of the md5 of the friend's address
		// followed by the user ID.
		assertTrue(invite.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("/1gb-invite/?k="
				+ Utils.md5("friend@example.com" + WebSession.getInstance().getUserID()).substring(0, 8)));

		// Row 2 opens a chooser dialog. Its social option must target the plain-text send package
		// registered above.
		rows.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		inDialog(bonus, AlertDialogFragment.TAG, "Facebook").performClick();
		Intent post = shadowOf(bonus).getNextStartedActivity();
		assertEquals("com.facebook.katana", post.getPackage());
		// Returning RESULT_OK by hand stands for a completed post, after which the bonus text must
		// change from space_not_earned.
		shadowOf(bonus).receiveResult(post, Activity.RESULT_OK, null);
		waitFor("the added bonus", () -> !text(bonus, R.id.bonus_text).equals(app.getString(R.string.space_not_earned)));

		// A second screen built from the same intent reloads from the server and must show the
		// same bonus, so the award was stored there.
		BonusActivity again = Robolectric.buildActivity(BonusActivity.class, open).setup().get();
		waitFor("the server's bonus", () -> text(again, R.id.bonus_text).length() > 0);
		assertEquals(text(bonus, R.id.bonus_text), text(again, R.id.bonus_text));

		// Row 1 leads to the drawer, whose idle title is then expected to invite sharing out.
		rows.performItemClick(null, 1, 1);
		DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, started(DrawerActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.idle_share_out), text(drawer, R.id.idle_title));
	}

	@Test
	public void passcodeSetInSettingsLocksTheAppAfterTheTimeoutAndTurnsOffWithTheRightCode() {
		signUpAndLogIn("lock", PASSWORD);
		ActivityController<Settings> controller = settings();
		Settings s = controller.get();
		click(s, R.id.ll_settings_passcode);
		// Settings is paused before the passcode screen takes over, as a real lifecycle would do.
		// Resuming it afterwards refreshes the status row.
		controller.pause();
		ActivityController<PasscodeSetActivity> set = Robolectric.buildActivity(PasscodeSetActivity.class,
				started(PasscodeSetActivity.class)).setup();
		// The first entry chooses the code and the second confirms it. A match finishes the
		// screen.
		passcode(set.get(), "1234");
		passcode(set.get(), "1234");
		assertTrue(set.get().isFinishing());
		set.pause().stop().destroy();
		controller.resume();
		assertEquals(app.getString(R.string.enabled), text(s, R.id.tv_passcode_status));
		// Resuming within the timeout must not start the lock screen.
		assertNull(shadowOf(s).getNextStartedActivity());

		controller.pause().stop();
		GridApplication grid = GridApplication.currentApp();
		// Moving the last pause back by PASSCODE_TIMEOUT + 1 ms makes the elapsed time exceed the
		// timeout on the next resume.
		grid.setTimeOfLastPause(grid.getTimeOfLastPause() - GridApplication.PASSCODE_TIMEOUT - 1);
		controller.restart().resume();
		ActivityController<PasscodeActivity> lock = Robolectric.buildActivity(PasscodeActivity.class,
				started(PasscodeActivity.class)).setup();
		passcode(lock.get(), "1234");
		assertTrue(lock.get().isFinishing());
		lock.pause().stop().destroy();

		// With a passcode set, the same row opens the check screen instead of the setting screen.
		click(s, R.id.ll_settings_passcode);
		Intent check = started(PasscodeActivity.class);
		controller.pause();
		ActivityController<PasscodeActivity> off = Robolectric.buildActivity(PasscodeActivity.class, check).setup();
		passcode(off.get(), "1234");
		assertEquals(11, shadowOf(off.get()).getResultCode());
		// The result code that the check screen set is forwarded to Settings by hand, because
		// Robolectric does not deliver activity results.
		shadowOf(s).receiveResult(check, 11, null);
		controller.resume();
		assertEquals(app.getString(R.string.disabled), text(s, R.id.tv_passcode_status));
		assertFalse(WebSession.getInstance().passcodeEnabled());
	}

	@Test
	public void mismatchedConfirmationStartsOverAndWrongCodesCountDownToLogOut() {
		signUpAndLogIn("count", PASSWORD);
		Settings s = settings().get();
		click(s, R.id.ll_settings_passcode);
		PasscodeSetActivity set = Robolectric.buildActivity(PasscodeSetActivity.class, started(PasscodeSetActivity.class)).setup().get();
		passcode(set, "1234");
		// A mismatched confirmation must reset to the choose prompt and leave the passcode off.
		// The following pair therefore starts over.
		passcode(set, "4321");
		assertEquals(app.getString(R.string.passcodes_did_not_match_please_try_again), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.please_choose_a_passcode), text(set, R.id.tv_passcode_message));
		assertFalse(WebSession.getInstance().passcodeEnabled());
		passcode(set, "4321");
		passcode(set, "4321");
		assertTrue(WebSession.getInstance().passcodeEnabled());

		// the app started again: the lock comes before anything else
		LoginActivity login = launch();
		PasscodeActivity lock = Robolectric.buildActivity(PasscodeActivity.class, started(PasscodeActivity.class)).setup().get();
		// Each wrong code shows the attempts left, counting down from 4 to 1. After four misses
		// the user is still logged in.
		for (int left = 4; left > 0; left--) {
			passcode(lock, "1234");
			assertEquals(String.format(app.getString(R.string.invalid_passcode_you_have_d_more_attempts_until_you_are_logged_out), left),
					text(lock, R.id.tv_passcode_message));
		}
		assertTrue(WebSession.getInstance().isLoggedIn());
		// the app started again: its new lock goes on counting
		launch();
		lock = Robolectric.buildActivity(PasscodeActivity.class, started(PasscodeActivity.class)).setup().get();
		// The fifth wrong code, on a freshly launched lock, ends the session, clears the passcode
		// and starts the login screen. So the count is kept across launches.
		passcode(lock, "1234");
		assertTrue(lock.isFinishing());
		assertFalse(WebSession.getInstance().isLoggedIn());
		assertFalse(WebSession.getInstance().passcodeEnabled());
		assertNotNull(started(LoginActivity.class));
	}

	@Test
	public void logOutReturnsToLogInAndARestartStaysThere() {
		signUpAndLogIn("logout", PASSWORD);
		Settings s = settings().get();
		s.onOptionsItemSelected(item(s, app.getString(R.string.logout)));
		assertNotNull(started(LoginActivity.class));
		assertFalse(WebSession.getInstance().isLoggedIn());

		// A new shared session built from the production endpoint string and initialised anew
		// stands for a restarted app reading its saved state.
		WebSession.setSharedSession(new WebSession(app.getString(R.string.server_endpoint_prod), app));
		WebSession.getInstance().initialise();
		assertFalse(WebSession.getInstance().isLoggedIn());
		LoginActivity login = launch();
		// After the restart the login screen must neither finish nor forward anywhere.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
