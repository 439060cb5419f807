/*
 * Drives the launcher's log-in screen and the DrawerActivity it starts under Robolectric, against
 * the server the base class provides. Accounts are made through the sign-up button and then logged
 * out. logInToDrawer logs in again, takes the intent the log-in screen recorded and builds the
 * drawer from it, since Robolectric records started activities without creating them. Session
 * state lives in the WebSession singleton and the DataEngine the helpers share, so each test makes
 * its account first and reads rows and sections only after the device list has arrived. rows and
 * section read what the screen draws rather than the adapter's data.
 */
package com.norraria.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.norraria.AppTestBase;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.InputDialogFragment;
import com.norraria.lib.fragment.NavigationDrawerFragment;
import com.norraria.lib.fragment.PhotoGridFragment;
import com.norraria.lib.fragment.UpdateDialogFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.view.ParticleView;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** The program's start: the launcher's log-in screen, the drawer it opens and the drawer's rows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
	/**
	 * Every account and the extra device in otherDevice use this password, so the second device's
	 * auth/request matches the account. Prefixing it with "not-" gives the wrong password.
	 */
	private static final String PASSWORD = "secret-1";

	/** Waits until the log-in screen has moved on, and gives the drawer's intent. */
	private static Intent drawerIntent(LoginActivity login) {
		// The log-in screen finishes itself when it starts the drawer, so the recorded intent is
		// read only after isFinishing turns true.
		waitFor("log-in", login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		// If nothing was started, next is null and this line fails with a NullPointerException
		// instead of an assertion message.
		assertEquals(DrawerActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** An account made through the log-in screen's sign-up button, logged out again. */
	private String account(String name) {
		// The name is also typed into the sign-up dialog, so the account's display name matches
		// the tag passed in.
		String email = newEmail(name);
		LoginActivity login = launch();
		// The sign-up button does not send at once. It first asks for a name through an
		// InputDialogFragment, which dialog looks up by its tag.
		type(login, email, PASSWORD, R.id.btn_login_signup);
		View dialog = dialog(login, InputDialogFragment.TAG);
		((EditText) dialog.findViewById(R.id.et_dialog_input)).setText(name);
		// The dialog's confirm button is found by its label text, not by an id.
		find(dialog, app.getString(R.string.start_sign_up)).performClick();
		// A sign-up that succeeds starts the drawer with the same from-log-in action as a log-in.
		assertEquals(DrawerActivity.INTENT_ACTION_FROM_LOGIN, drawerIntent(login).getAction());
		// Logging out leaves no stored session, so the next launch shows the form instead of
		// moving straight on.
		WebSession.getInstance().proceedWithLogout(app, false, false);
		return email;
	}

	/** Logs in through the log-in screen and opens the drawer it starts, once the device list has come. */
	private ActivityController<DrawerActivity> logInToDrawer(String email) {
		LoginActivity login = launch();
		type(login, email, PASSWORD, R.id.btn_login);
		Intent next = drawerIntent(login);
		assertEquals(DrawerActivity.INTENT_ACTION_FROM_LOGIN, next.getAction());
		// setup runs create, start and resume with the recorded intent, so the drawer sees the
		// from-log-in action just as a real start would.
		ActivityController<DrawerActivity> drawer = Robolectric.buildActivity(DrawerActivity.class, next).setup();
		// The navigation fragment refreshes the device list after it starts. Rows and sections are
		// read only once it stops.
		waitFor("the device list", () -> !navigation(drawer.get()).isRefreshing());
		return drawer;
	}

	private static NavigationDrawerFragment navigation(DrawerActivity drawer) {
		return (NavigationDrawerFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
	}

	/** The drawer's headers and rows as they are drawn. */
	private static List<String> rows(DrawerActivity drawer) {
		ListView list = drawerList(drawer);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing a null convertView inflates a fresh view for each position, so the text
			// always reflects the adapter's current data.
			View row = list.getAdapter().getView(i, null, list);
			TextView title = row.findViewById(R.id.menu_row_title);
			// Rows carry menu_row_title and headers carry only menu_header_title, so a missing row
			// title means a header.
			rows.add((title != null ? title : (TextView) row.findViewById(R.id.menu_header_title)).getText().toString());
		}
		return rows;
	}

	/** The section a row opened: the folder's root (its name when it gathers media), the grid, or the empty list's text. */
	private static String section(DrawerActivity drawer) {
		Fragment f = drawer.getSupportFragmentManager().findFragmentById(R.id.container);
		if (f instanceof FolderBrowseFragment) {
			// A folder fragment loads its root asynchronously, so the root stays null for a moment
			// after the section opens.
			waitFor("the folder", () -> ((FolderBrowseFragment) f).getRootResource() != null);
			ResourceObject root = ((FolderBrowseFragment) f).getRootResource();
			// A dummy root has no server id. Its readable name tells the media sections apart,
			// while real folders compare by resource id.
			return root.isDummy() ? root.readableName() : root.getResourceID();
		}
		// Any other fragment is the idle view, whose idle_title text names the empty section, for
		// example the two share lists.
		return f instanceof PhotoGridFragment ? "grid" : ((TextView) f.getView().findViewById(R.id.idle_title)).getText().toString();
	}

	/** Another device of the account, logging in from elsewhere. */
	private static void otherDevice(String email, String name) throws IOException {
		// Same field names the app sends to auth/request. A new computer name makes the server
		// register a second device for the account.
		JsonObject p = new JsonObject();
		p.addProperty("email", email);
		p.addProperty("password", PASSWORD);
		p.addProperty("computer_identify", name);
		p.addProperty("device_name", name);
		p.addProperty("device_type", "laptop");
		p.addProperty("os", "Linux");
		// Posts straight to the server's API endpoint, outside the app's WebSession, so the app
		// learns of the device only when it refreshes.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getApiEndpoint() + "auth/request").openConnection();
		c.setDoOutput(true);
		// The body is one form field, payload, holding URL-encoded JSON. Opening the output stream
		// turns the request into a POST.
		c.getOutputStream().write(("payload=" + URLEncoder.encode(p.toString(), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		// Reading the input stream sends the request. The envelope's code of 200 means the server
		// took the device.
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":200"));
	}

	@Test
	public void logInOpensDrawerOnThisDeviceWelcomesOnceAndSecondStartOpensItDirectly() {
		ActivityController<DrawerActivity> controller = logInToDrawer(account("start"));
		DrawerActivity drawer = controller.get();
		DeviceObject device = WebSession.getInstance().getCurrentDeviceOrNull();
		// The first section a log-in opens is this device's own root folder.
		assertEquals(device.getRootResourceID(), section(drawer));
		// Headers and rows interleave. Headers are this device, all devices, sharing and media;
		// rows are the computer name, sync folder, two capitalised share rows, the three media
		// rows and the upgrade row, which shows because a new account's licence is expired.
		assertEquals(Arrays.asList(app.getString(R.string.this_device), device.getComputerName(),
				app.getString(R.string.all_devices), app.getString(R.string.sync_folder),
				app.getString(R.string.sharing), Utils.capitalize(app.getString(R.string.share_by_me)),
				Utils.capitalize(app.getString(R.string.shared_with_me)), app.getString(R.string.media),
				app.getString(R.string.my_photos), app.getString(R.string.my_videos), app.getString(R.string.my_music),
				app.getString(R.string.upgrade_your_account)), rows(drawer));
		// The first drawer opened after a log-in starts the backup welcome screen, exactly once.
		assertEquals(BackupWelcomeActivity.class.getName(),
				shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
		// Neither a pause and resume nor a recreate may start the welcome screen a second time.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(drawer).getNextStartedActivity());
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause().stop().destroy();

		// A fresh session initialised from stored preferences, as after the process is restarted,
		// still holding the log-in saved earlier.
		WebSession.setSharedSession(new WebSession(app.getString(R.string.server_endpoint_prod), app));
		WebSession.getInstance().initialise();
		LoginActivity login = launch();
		// With a stored session the log-in screen finishes during launch, before anything is
		// typed.
		assertTrue(login.isFinishing());
		Intent next = drawerIntent(login);
		// A direct start carries no action, and the drawer opens on this device without the
		// welcome screen.
		assertNull(next.getAction());
		controller = Robolectric.buildActivity(DrawerActivity.class, next).setup();
		assertEquals(device.getRootResourceID(), section(controller.get()));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause().stop().destroy();
	}

	@Test
	public void refreshShowsOtherDevicesAndEachRowAndMenuItemOpensItsSection() throws IOException {
		String email = account("rows");
		ActivityController<DrawerActivity> controller = logInToDrawer(email);
		DrawerActivity drawer = controller.get();
		ListView list = drawerList(drawer);
		ListAdapter rows = list.getAdapter();
		// The laptop is registered after the drawer has loaded, so it shows only once the list is
		// refreshed.
		otherDevice(email, "Laptop");
		// the refresh button on the header of the other devices
		rows.getView(2, null, list).findViewById(R.id.refresh_button).performClick();
		// The refresh is asynchronous, so this polls the drawn rows until the laptop's name
		// appears.
		waitFor("the other device", () -> rows(drawer).contains("Laptop"));

		List<String> sections = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			// Position 1 is this device's row, so its view type separates rows from headers.
			if (rows.getItemViewType(i) == rows.getItemViewType(1)) { // a row, not a header
				// With a null view, position and id are both i. The idle lets the fragment
				// transaction commit before the section is read.
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				sections.add(section(drawer));
			}
		}
		DataEngine engine = DataEngine.getEngine();
		// The laptop's root id is read from the engine's device list, which the refresh filled.
		DeviceObject laptop = engine.getDevices().stream().filter(d -> d.getComputerName().equals("Laptop")).findFirst().get();
		// the upgrade row opens the browser and leaves the section as it was
		assertEquals(Arrays.asList(WebSession.getInstance().getCurrentDeviceOrNull().getRootResourceID(),
				laptop.getRootResourceID(), engine.getSyncFolder().getResourceID(), app.getString(R.string.idle_share_out),
				app.getString(R.string.idle_share_in), "grid", app.getString(R.string.my_videos),
				app.getString(R.string.my_music), app.getString(R.string.my_music)), sections);
		// getNextStartedActivity removes each intent it returns, so this loop skips earlier
		// starts, such as the welcome screen, up to the browser intent.
		Intent upgrade;
		do {
			upgrade = shadowOf(drawer).getNextStartedActivity();
		} while (!Intent.ACTION_VIEW.equals(upgrade.getAction()));
		assertEquals(WebSession.getInstance().generateEndpointUrl("android-upgrade"), upgrade.getDataString());

		Menu menu = ((Toolbar) drawer.findViewById(R.id.toolbar)).getMenu();
		// Settings is started as an activity and the handler reports the item as consumed.
		assertTrue(drawer.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
		assertEquals(Settings.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
		assertTrue(drawer.onOptionsItemSelected(menu.findItem(R.id.action_upload)));
		// The upload item shows a DialogFragment. Idling commits it, so it is the last fragment
		// added.
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> shown = drawer.getSupportFragmentManager().getFragments();
		assertNotNull(find(((DialogFragment) shown.get(shown.size() - 1)).getDialog().getWindow().getDecorView(),
				app.getString(R.string.choose_from_sd)));
		controller.pause().stop().destroy();
	}

	@Test
	public void showSharesOpensTheDrawerOnSharedByMe() {
		signUpAndLogIn("shares", PASSWORD);
		// The show-shares action opens the drawer on the shared-by-me list, whose empty text is
		// idle_share_out.
		Intent intent = new Intent(app, DrawerActivity.class).setAction(DrawerActivity.INTENT_ACTION_SHOW_SHARES);
		ActivityController<DrawerActivity> controller = Robolectric.buildActivity(DrawerActivity.class, intent).setup();
		assertEquals(app.getString(R.string.idle_share_out), section(controller.get()));
		controller.pause().stop().destroy();
	}

	@Test
	public void emptyEmailAndWrongPasswordShowTheirMessageAndStayOnLogIn() {
		String email = account("wrong");
		LoginActivity login = launch();
		// An empty email gives a toast before any request is sent.
		type(login, "", PASSWORD, R.id.btn_login);
		assertEquals(app.getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());
		// A wrong password reaches the server, and its refusal comes back as an
		// AlertDialogFragment on the log-in screen.
		type(login, email, "not-" + PASSWORD, R.id.btn_login);
		assertNotNull(find(dialog(login, AlertDialogFragment.TAG),
				app.getString(R.string.login_error_please_check_your_username_and_password)));
		// Neither refusal finishes the screen or starts another activity.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void upgradeRowShowsUntilTheLicenceIsValid() {
		ActivityController<DrawerActivity> controller = logInToDrawer(account("licence"));
		// device/licence answers once for the sign-up's session and once for the log-in's
		waitFor("the refused licences", () -> shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> WebSession.BROADCAST_LICENCE_CHANGE.equals(i.getAction())).count() == 2);
		// A new account's licence is refused, so the session reports it expired and the drawer
		// offers the upgrade row.
		assertTrue(WebSession.getInstance().isLicenceExpired());
		String upgrade = app.getString(R.string.upgrade_your_account);
		assertTrue(rows(controller.get()).contains(upgrade));
		// rows inflates fresh views, so after the licence flag and type change, the next read no
		// longer shows the upgrade row.
		WebSession.getInstance().setLicenceExpired(false);
		WebSession.getInstance().setLicenceType("pro");
		assertFalse(rows(controller.get()).contains(upgrade));
		controller.pause().stop().destroy();
	}

	@Test
	public void capitalizedTitleKeepsItsWordsAfterALeadingSpace() {
		// The leading space is kept, and every word after it is capitalised.
		assertEquals(" Shared With Me", Utils.capitalize(" shared with me"));
	}

	@Test
	public void cloudsStopTheirTimerAndSpawnerWhenTheViewIsDetached() {
		// A plain Activity hosts the view, so only ParticleView's own attach and detach work is
		// exercised.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ParticleView clouds = new ParticleView(activity);
		activity.setContentView(clouds);
		// Replacing the content view detaches the ParticleView from the window.
		activity.setContentView(new View(activity));
		// Ten seconds of main-looper time would run any spawn that was still queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Both fields are private and are read by reflection.
		Handler spawns = ReflectionHelpers.getField(clouds, "spawnHandler");
		assertFalse(spawns.hasCallbacks(ReflectionHelpers.getField(clouds, "spawner")));
		Timer timer = ReflectionHelpers.getField(clouds, "redrawTimer");
		// java.util.Timer.schedule throws IllegalStateException once the timer has been cancelled,
		// so this proves the timer was stopped.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 0));
	}

	/** A drawer set up without a drawer layout still takes a configuration change. */
	@Test
	public void drawerSetUpWithoutALayoutTakesAConfigurationChange() {
		ActivityController<DrawerActivity> controller = logInToDrawer(account("config"));
		// Setting up with a null drawer layout leaves the fragment with no layout to sync. The
		// configuration change below must not throw.
		navigation(controller.get()).setUp(R.id.navigation_drawer, null);
		Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.get().onConfigurationChanged(turned);
		controller.pause().stop().destroy();
	}

	/** An update offer shows its message; it and a log-in error, shown when the process is killed, are closed when the screen comes back. */
	@Test
	public void dialogsShownWhenTheProcessIsKilledAreClosedOnReturn() {
		String email = account("killed");
		// The controller is built from the launched intent, so the screen's state can be saved and
		// restored.
		ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class, launch().getIntent()).setup();
		type(first.get(), email, "not-" + PASSWORD, R.id.btn_login);
		assertNotNull(dialog(first.get(), AlertDialogFragment.TAG));
		// The update offer is shown on top of the log-in error, and its message must be visible
		// before the state is saved.
		UpdateDialogFragment.show(first.get(), "Update", "Version 2 is out", app.getString(R.string.ok), null, null, "https://example.com/app");
		assertNotNull(find(dialog(first.get(), UpdateDialogFragment.TAG), "Version 2 is out"));
		Bundle saved = new Bundle();
		// Saving state into the bundle and destroying the activity is what the process being
		// killed looks like to the screen.
		first.pause().stop().saveInstanceState(saved).destroy();

		// Restoring from the bundle recreates the saved dialog fragments. The idle lets the screen
		// close them before the fragment manager is checked.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class, first.getIntent()).setup(saved).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(again.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG));
		assertNull(again.getSupportFragmentManager().findFragmentByTag(UpdateDialogFragment.TAG));
	}
}
