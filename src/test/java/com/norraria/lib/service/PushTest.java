/*
 * Feeds broadcasts to the app the way the push service delivers them, then runs the service the
 * app's receiver starts. push sends the intent with the package as its category; handle idles the
 * main looper so the receiver runs, then builds the recorded GCMIntentService, runs one command
 * and waits until it stops itself. Tests check what each push leaves behind: the registration id
 * stored on the server, or the dialog and notification an expiry push raises, and nothing for
 * someone else's push or after a log-out.
 */
package com.norraria.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norraria.AppTestBase;
import com.norraria.lib.R;
import com.norraria.lib.activity.DrawerActivity;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.fragment.UpgradeDialogFragment;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import de.greenrobot.event.EventBus;

/** GCM push: the registration id reaches the server, an expiry push for this user raises the dialog and a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {
	private static final String BODY = "Your licence has expired";
	/**
	 * A shadow of the system notification manager, read after each push to see what was posted.
	 */
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Broadcasts a GCM intent as Google's push service would, and runs the service JDIReceiver starts until it is done. */
	private void push(String action, String... extras) {
		// The category is the app's package, so the receiver's filter matches the broadcast.
		Intent intent = new Intent(action).addCategory(app.getPackageName());
		// Extras come as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(intent);
		handle();
	}

	/** Runs the service JDIReceiver started for a broadcast until it is done; gives the intent it handled. */
	private Intent handle() {
		// Idling delivers the broadcast, so the receiver runs and records the service it starts.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the service is built and given one
		// command, with flags 0 and start id 1.
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
		waitFor("the push handled", () -> shadowOf(service).isStoppedBySelf());
		return started;
	}

	private void expiry(String userId) {
		push("com.google.android.c2dm.intent.RECEIVE", "type", "Expiry", "user_id", userId, "body", BODY);
	}

	private DrawerActivity drawer() {
		signUpAndLogIn("push", "secret1");
		return launchToDrawer().get();
	}

	@Test
	public void logInThroughTheLauncherStoresTheRegistrationIdOnThisDevice() {
		String email = signUpAndLogIn("push", "secret1");
		WebSession.getInstance().proceedWithLogout(app, false, false);
		LoginActivity login = launch();
		type(login, email, "secret1", R.id.btn_login);
		waitFor("log-in", login::isFinishing);
		String device = WebSession.getInstance().getDeviceID();
		assertNull(server.pushId(device));
		// After a log-in, the started service is the registration intent, and its registration_id
		// extra is what should reach the server.
		String id = handle().getStringExtra("registration_id");
		// The id is sent to the server asynchronously, so this polls until it is stored against
		// this device.
		waitFor("the id on the server", () -> id.equals(server.pushId(device)));
	}

	@Test
	public void expiryPushForThisUserShowsDialogAndNotificationOpeningTheDrawer() {
		DrawerActivity drawer = drawer();
		expiry(WebSession.getInstance().getUserID());
		waitFor("the dialog", () -> drawer.getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG) != null);
		assertNotNull(find(drawer.getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG).getView(), BODY));
		Notification n = notifications.getNotification(GCMIntentService.PUSH_NOTIFICATION_ID);
		assertEquals(BODY, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals(DrawerActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void expiryPushForAnotherUserOrWhileLoggedOutDoesNothing() {
		DrawerActivity drawer = drawer();
		String me = WebSession.getInstance().getUserID();
		// Adding a digit gives another user's id. The push is handled but must show nothing.
		expiry(me + "0");
		WebSession.getInstance().proceedWithLogout(app, false, false);
		expiry(me);
		assertNull(drawer.getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG));
		// Neither ignored push leaves a sticky BusEvent, so no screen opened later would show the
		// dialog.
		assertNull(EventBus.getDefault().getStickyEvent(BusEvent.class));
		assertEquals(0, notifications.size());
	}
}
