/*
 * Gives the app's Robolectric tests one stub API server per JVM and a polling wait that keeps the
 * main looper running while web requests answer on other threads. Helpers drive screens, menus and
 * lists, reach the server through the app's own clients, and make media files. Most helpers end by
 * idling the main looper, so posted work has run before the test looks. Server helpers need a
 * session logged in by signUpAndLogIn or logIn first.
 */
package com.norraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.R;
import com.norraria.lib.activity.DrawerActivity;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.Upload;
import com.norraria.lib.service.UploadService;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebServiceClientListenerImpl;
import com.norraria.lib.web.WebSession;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import de.greenrobot.event.EventBus;
import stubserver.StubApiServer;

/**
 * Shared by the app's Robolectric tests: the stub API server on the endpoint the app's settings name, a wait that
 * runs the main looper while requests answer on their own threads, an account logged in through the session, and
 * the steps the test classes share on the app's screens, on the server and on the device.
 */
public abstract class AppTestBase {
	/**
	 * Static, so it is started once and shared by every test class that runs in the same JVM.
	 */
	protected static StubApiServer server;
	/**
	 * Counts accounts made in this JVM, so two calls with the same name never give the same
	 * address.
	 */
	private static final AtomicInteger accounts = new AtomicInteger();
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The last start id handed to a service; each delivered start gets the next one.
	 */
	private int startIds;

	@BeforeClass
	public static void startServer() throws IOException {
		// Runs before each test class; the null check keeps later classes on the server already
		// running.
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
		// The condition is checked before each round, so one already true returns after a single
		// idle with no sleep.
		while (!condition.getAsBoolean()) {
			// The deadline is only checked between rounds, so a slow condition or idle can overrun
			// it by one round.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives the threads that answer requests time to post their
				// results.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle runs whatever was posted alongside the event that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new e-mail address for each account a test makes. */
	protected static String newEmail(String name) {
		// The counter plus nanoTime keeps addresses apart within a run and across runs; for
		// example, the third call with name backup gives backup3, a dot, then the nanos.
		return name + accounts.incrementAndGet() + "." + System.nanoTime() + "@example.com";
	}

	/** Makes an account on the stub server and logs the session in with it; returns the e-mail address. */
	protected static String signUpAndLogIn(String name, String password) {
		String email = newEmail(name);
		// done[0] marks that the callback ran and done[1] holds its result; an array is used
		// because the lambda cannot assign a local.
		boolean[] done = new boolean[2];
		WebSession.getInstance().signup(email, password, name, success -> {
			done[0] = true;
			done[1] = success;
		});
		waitFor("sign-up and log-in", () -> done[0]);
		// Fails the test when the callback reported failure.
		assertTrue("sign-up and log-in of " + email, done[1]);
		return email;
	}

	/** Logs the session in through WebSession.login; returns whether it succeeded. */
	protected static boolean logIn(String email, String password) {
		boolean[] done = new boolean[2];
		WebSession.getInstance().login(email, password, success -> {
			done[0] = true;
			done[1] = success;
		});
		waitFor("log-in", () -> done[0]);
		// Unlike signUpAndLogIn, a refused log-in is returned, not asserted, so tests can check
		// failures.
		return done[1];
	}

	/* The app's screens */

	/** Starts the app as the launcher does. */
	protected static LoginActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails at once if the manifest's launcher entry stops being LoginActivity.
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	/** Types the credentials into the log-in screen and presses the button (log-in or sign-up). */
	protected static void type(LoginActivity login, String email, String password, int button) {
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(button).performClick();
		// Idling runs the click's posted work; any web request it starts still needs waitFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app with a logged-in session; gives the drawer the launcher goes on to. */
	protected static ActivityController<DrawerActivity> launchToDrawer() {
		// With a session already logged in, the log-in screen starts the drawer during its setup;
		// that intent is taken and set up here.
		Intent next = shadowOf(launch()).getNextStartedActivity();
		assertEquals(DrawerActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(DrawerActivity.class, next).setup();
	}

	/** Checks that intent starts a screen of this type, and sets that screen up. */
	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertNotNull("no screen started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity started of this type, skipping others (the drawer's first-run welcome, a repeated lock). */
	protected static Intent started(Class<?> type) {
		Intent next;
		do {
			// Intents are taken off the application's queue of started activities, so skipped ones
			// are gone for later calls too.
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// An empty queue fails the test with the type's name, which also ends the loop.
			assertNotNull(type.getName(), next);
		} while (!type.getName().equals(next.getComponent().getClassName()));
		return next;
	}

	/** Hands every start sent to a service of this type to one running instance, as the system would. */
	protected <T extends Service> ServiceController<T> deliverStarts(Class<T> type, ServiceController<T> running) {
		Intent intent;
		// Drains every queued service start; getNextStartedService gives null once none are left.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// A start meant for another service fails the test instead of being dropped.
			assertEquals(type.getName(), intent.getComponent().getClassName());
			// The service is created from the first intent only when no instance was passed in;
			// later calls pass the returned controller back so they reuse it.
			if (running == null)
				running = Robolectric.buildService(type, intent).create();
			// ++startIds gives each start a new id across calls, as the system numbers starts for
			// a running service.
			running.withIntent(intent).startCommand(0, ++startIds);
		}
		return running;
	}

	/** The drawer's navigation list. */
	protected static ListView drawerList(DrawerActivity drawer) {
		// The navigation drawer fragment's root view is cast to the list itself.
		return (ListView) drawer.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
	}

	/** Closes the drawer at once: its sliding needs frames that Robolectric does not draw. */
	protected static void closeDrawer(DrawerActivity drawer) {
		((DrawerLayout) drawer.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
		// Idling runs what the close posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The position of the browser's row for the resource so named. */
	protected static int row(FolderBrowseFragment browser, String name) {
		ListView list = browser.getListView();
		// Searches the adapter's items, not the visible rows, so rows off screen are found too;
		// items that are not resources are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof ResourceObject && ((ResourceObject) item).readableName().equals(name))
				return i;
		}
		throw new AssertionError("no row " + name);
	}

	/** Taps the browser's row for the resource so named. */
	protected static void tap(FolderBrowseFragment browser, String name) {
		// The row index serves as both position and id, with no view; row is looked up once for
		// each.
		browser.getListView().performItemClick(null, row(browser, name), row(browser, name));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the named row; the menu of the action mode it starts is returned. */
	protected static Menu longPress(FolderBrowseFragment browser, String name) {
		ListView list = browser.getListView();
		// The listener is called directly, as a long press would, with the row index as position
		// and id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row(browser, name), row(browser, name));
		shadowOf(Looper.getMainLooper()).idle();
		// The action mode is read by reflection through the fragment's mActionManager field and
		// then its mActionMode field, so renaming either field breaks this helper.
		return ((ActionMode) ReflectionHelpers.getField(ReflectionHelpers.getField(browser, "mActionManager"), "mActionMode")).getMenu();
	}

	/** Performs the menu's item with this title. */
	protected static void action(Menu menu, String title) {
		assertTrue(title + " in " + titles(menu), titles(menu).contains(title));
		// The title's index in the list picks the item, so with two items of the same title the
		// first is performed.
		menu.performIdentifierAction(menu.getItem(titles(menu).indexOf(title)).getItemId(), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The titles of the menu's items, in order. */
	protected static List<String> titles(Menu menu) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			out.add(menu.getItem(i).getTitle().toString());
		}
		return out;
	}

	/** Taps the options item with this title, as the screen and its fragments make it. */
	protected static void clickOption(FragmentActivity activity, int title) {
		// A fresh menu filled through onCreatePanelMenu gets the activity's and its fragments'
		// items, with no action bar needed to click them.
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Titles are compared as strings, since an item's title is a CharSequence that may be
			// styled.
			if (activity.getString(title).equals(String.valueOf(item.getTitle()))) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no option " + activity.getString(title));
	}

	/** Clicks the list row that shows this text. */
	protected static void clickRow(ListView list, String title) {
		int i = rowTitles(list).indexOf(title);
		assertTrue(title + " in " + rowTitles(list), i >= 0);
		// The click passes a new row view from the adapter and the adapter's own id, so listeners
		// that read either get real values.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first non-empty text of each row. */
	protected static List<String> rowTitles(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built from the adapter with no recycled view, so every row counts, laid out
			// or not.
			List<String> texts = texts(list.getAdapter().getView(i, null, list));
			// A row with no text adds an empty string, which keeps each title at its row's
			// position for clickRow's index.
			out.add(texts.isEmpty() ? "" : texts.get(0));
		}
		return out;
	}

	/** The non-empty texts under view, in order. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// A TextView with text ends the search there; an empty one adds nothing, and only groups
		// are descended.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	/** The first visible view under view showing text, or null. */
	protected static TextView find(View view, String text) {
		// An invisible or gone view hides its whole subtree, which is then skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return (TextView) view;
		}
		TextView found = null;
		// Children are searched depth-first in order, and the loop stops at the first match.
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = find(((ViewGroup) view).getChildAt(i), text);
		}
		return found;
	}

	/** The text of the activity's text view with this id. */
	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks a view the user can see. */
	protected static void click(Activity activity, int id) {
		// isShown also needs every ancestor to be visible, so a button inside a hidden layout
		// fails here instead of being clicked.
		assertTrue(activity.findViewById(id).isShown());
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The window of the dialog shown under tag, once it is there. */
	protected static View dialog(FragmentActivity activity, String tag) {
		// A dialog fragment is added by a transaction that runs later, so the tag is waited for
		// before the dialog is read.
		waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
	}

	/* The server, through the app's own requests */

	/** A client of its own that reports to listener. */
	protected static WebServiceClient client(WebServiceClientListener listener) {
		// Each helper gets its own client, so its listener sees only its own answers and its
		// request list holds only its own requests.
		WebServiceClient client = new WebServiceClient(WebSession.getInstance());
		client.setListener(listener);
		return client;
	}

	/** Waits until the client's requests have all been answered. */
	protected static void waitForAnswers(String what, WebServiceClient client) {
		// Reads the client's private mRequests list by reflection; an empty list means every
		// request has been answered.
		waitFor(what, () -> ((List<?>) ReflectionHelpers.getField(client, "mRequests")).isEmpty());
	}

	/** The account's sync folder, through the session. */
	protected static ResourceObject syncFolder() {
		ResourceObject[] folder = new ResourceObject[1];
		// The listener answers later; folder stays null until it does, which is what the wait
		// polls.
		WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener() {
			@Override
			public void gotSyncFolder(ResourceObject syncFolder) {
				folder[0] = syncFolder;
			}

			@Override
			public void failedToGetSyncFolder() {
				throw new AssertionError("no sync folder");
			}
		});
		waitFor("the sync folder", () -> folder[0] != null);
		return folder[0];
	}

	/** This device, with its root, through the session. */
	protected static DeviceObject currentDevice() {
		DeviceObject[] device = new DeviceObject[1];
		WebSession.getInstance().getOrFetchCurrentDevice(new WebSession.DeviceRootListener() {
			@Override
			public void gotDeviceRoot(DeviceObject d) {
				device[0] = d;
			}

			@Override
			public void failedToGetDeviceRoot() {
				throw new AssertionError("no device root");
			}
		});
		waitFor("this device", () -> device[0] != null);
		return device[0];
	}

	/** Makes a folder on the server through folder/create. */
	protected static void createFolder(ResourceObject parent, String name) {
		boolean[] created = new boolean[1];
		// Only the callbacks this helper needs are overridden; WebServiceClientListenerImpl
		// supplies the rest.
		client(new WebServiceClientListenerImpl() {
			@Override
			public void folderCreated(String id, String parentID) {
				created[0] = true;
			}

			@Override
			public void uploadFailed(Upload upload, boolean restart) {
				throw new AssertionError("folder/create refused " + name);
			}
		}).createFolder(parent, name);
		waitFor("folder " + name, () -> created[0]);
	}

	/** Deletes the resource on the server. */
	protected static void deleteResource(ResourceObject resource) {
		boolean[] deleted = new boolean[1];
		client(new WebServiceClientListenerImpl() {
			@Override
			public void deletedResource(ResourceObject r) {
				deleted[0] = true;
			}
		}).deleteResource(resource);
		waitFor("deletion of " + resource.readableName(), () -> deleted[0]);
	}

	/** The folder's items as the server lists them now (folder/resources), or null when it cannot be listed. */
	protected static List<ResourceObject> serverChildren(String folderID) {
		// A bare folder with only its ID and type is enough for the request, whose answer fills in
		// its children.
		ResourceObject folder = new ResourceObject();
		folder.setResourceID(folderID);
		folder.setResourceType(BaseResourceObject.ResourceType.ResourceTypeFolder.ordinal());
		// A Boolean array, so that null can mean not yet answered, apart from true and false.
		Boolean[] listed = new Boolean[1];
		try {
			// A new client with no listener; the answer comes through the callback passed here.
			new WebServiceClient(WebSession.getInstance()).getContentsOfResource(folder, true, success -> listed[0] = success);
		} catch (WebServiceClient.RequestNotValidException e) {
			throw new AssertionError(e);
		}
		waitFor("server listing", () -> listed[0] != null);
		// Failure gives null rather than an empty list, so a folder that cannot be listed is told
		// apart from an empty one.
		return listed[0] ? folder.getChildren() : null;
	}

	/** The resource of the list so named, or null. */
	protected static ResourceObject named(List<ResourceObject> list, String name) {
		for (ResourceObject r : list)
			if (r.readableName().equals(name))
				return r;
		return null;
	}

	/** Through the app's upload requests: datacheck, startupload, the PUT, gcomplete, file/store. */
	protected static void uploadThroughClient(String parentID, String name, byte[] bytes, boolean toDevice) throws IOException {
		// name is the temp file's suffix, so the local file ends with the upload's name.
		File file = File.createTempFile("upl", name);
		Files.write(file.toPath(), bytes);
		Upload upload = new Upload();
		upload.setLocalPath(file.getAbsolutePath());
		upload.setResourceName(name);
		upload.setParentResourceID(parentID);
		upload.setDestinationIsDevice(toDevice);
		String[] result = new String[1];
		client(new WebServiceClientListenerImpl() {
			@Override
			public void uploadComplete(Upload upload) {
				result[0] = "done";
			}

			@Override
			public void uploadFailed(Upload upload, boolean restart) {
				result[0] = "failed";
			}
		}).createUpload(upload);
		// Either callback ends the wait; the assertion then fails on uploadFailed and names the
		// upload.
		waitFor("upload " + name, () -> result[0] != null);
		assertEquals("upload " + name, "done", result[0]);
	}

	/** Queues the file the way the app does (UploadService.startUpload) and runs the service until its queue is done. */
	protected static Upload uploadThroughService(DeviceObject device, File file, String parentID) {
		Application app = RuntimeEnvironment.getApplication();
		// startUpload only queues a start for the service; building the service from that intent
		// and running startCommand plays the system's part.
		UploadService.startUpload(app, device, file.getAbsolutePath(), parentID);
		UploadService service = Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		// The first queued upload is taken as soon as the start has run, before the wait.
		Upload upload = UploadService.getUploadController().getUploadQueue().get(0);
		// The service stopping itself is taken as the sign that its queue has finished.
		waitFor("upload of " + file.getName(), () -> shadowOf(service).isStoppedBySelf());
		return upload;
	}

	/** The bytes the server gives for the resource, through a download link from the app's client. */
	protected static byte[] downloadBytes(ResourceObject resource) {
		String[] link = new String[1];
		client(new WebServiceClientListenerImpl() {
			@Override
			public void gotDownloadLink(ResourceObject r, String url) {
				link[0] = url;
			}
		}).getResourceDownloadLink(resource, true, false);
		waitFor("download link", () -> link[0] != null);
		// The file is fetched with a plain URL stream from the link, outside the app's client.
		try (InputStream in = new URL(link[0]).openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			// Wrapped as unchecked so that callers without a throws clause can use the bytes
			// directly.
			throw new UncheckedIOException(e);
		}
	}

	/* The device's files */

	/** A black PNG of this size. */
	protected static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image has all its pixels at zero, which is black, so only width and
		// height vary the bytes.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A new MediaStore image row (in relativePath unless null) whose file holds bytes; gives the file. */
	protected static File mediaImage(String name, String mime, String relativePath, byte[] bytes) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		if (relativePath != null)
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		File file;
		// The inserted row's DATA column gives the file path the provider chose for it.
		try (Cursor c = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values),
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			assertTrue(c.moveToFirst());
			file = new File(c.getString(0));
		}
		// The folder may not exist yet, so it is made before the bytes are written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}
}
