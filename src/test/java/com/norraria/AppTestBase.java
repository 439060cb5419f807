package com.norraria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norraria.lib.model.DataEngine;
import com.norraria.lib.web.WebSession;

import org.junit.Before;
import org.junit.BeforeClass;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import stubserver.StubApiServer;

/**
 * Shared by the app's Robolectric tests: the stub API server on the endpoint the app's settings name, a wait that
 * runs the main looper while requests answer on their own threads, and an account logged in through the session.
 */
public abstract class AppTestBase {
	protected static StubApiServer server;
	private static final AtomicInteger accounts = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws IOException {
		if (server == null) {
			server = StubApiServer.start();
		}
	}

	/**
	 * The data engine and the event bus are statics that outlive each test's application: start without an earlier
	 * account's data and without an earlier test's sticky dialog events.
	 */
	@Before
	public void clearData() {
		DataEngine.getEngine().clearData(false);
		EventBus.getDefault().removeAllStickyEvents();
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new e-mail address for each account a test makes. */
	protected static String newEmail(String name) {
		return name + accounts.incrementAndGet() + "." + System.nanoTime() + "@example.com";
	}

	/** Makes an account on the stub server and logs the session in with it; returns the e-mail address. */
	protected static String signUpAndLogIn(String name, String password) {
		String email = newEmail(name);
		boolean[] done = new boolean[2];
		WebSession.getInstance().signup(email, password, name, success -> {
			done[0] = true;
			done[1] = success;
		});
		waitFor("sign-up and log-in", () -> done[0]);
		assertTrue("sign-up and log-in of " + email, done[1]);
		return email;
	}
}
