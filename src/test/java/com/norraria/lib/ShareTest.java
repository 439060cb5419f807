/*
 * Drives the share screen end to end in Robolectric against the server: each test signs up
 * accounts, opens the drawer, makes a folder holding an uploaded PNG, and opens the share screen
 * through the context menu. openShare first builds the screen under the licence the server gave
 * and checks that both share boxes are disabled. It then sets a paid licence on the shared
 * WebSession and builds the screen again, so every later step runs with sharing allowed. Results
 * are read back through several paths: the public link fetched over HTTP, the two drawer share
 * sections, a rebuilt ShareDetailActivity and WebSession's own share list. Replies arrive
 * asynchronously, so steps poll with waitFor and idle the main looper.
 */
package com.norraria.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norraria.AppTestBase;
import com.norraria.lib.activity.DrawerActivity;
import com.norraria.lib.activity.ResourceActivity;
import com.norraria.lib.activity.ShareDetailActivity;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.AutoCompleteDialogFragment;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.NavigationDrawerFragment;
import com.norraria.lib.fragment.ProgressDialogFragment;
import com.norraria.lib.fragment.SharesFragment;
import com.norraria.lib.fragment.ThumbnailManager;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Issue 8, against the stub server: shared by me, shared with me, and making and changing a share on the share
 * screen, which the "free" licence the server gives keeps closed until the test sets another licence itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends AppTestBase {

	/**
	 * Covers a public link that becomes password protected, handing it on through the chooser,
	 * adding a private member, and then reading the share back from both accounts' drawer
	 * sections.
	 */
	@Test
	public void publicLinkWithPasswordAndMemberReachBothAccounts() throws Exception {
		// The account signed up first is logged out at once, so the share is made by the second
		// account; the value returned by the first sign-up is what gets added as the member and is
		// later used to log back in.
		String b = signUpAndLogIn("b", "pw");
		logOut();
		signUpAndLogIn("a", "pw");
		DrawerActivity drawer = openApp();
		ResourceObject trip = newFolder(drawer, "Trip");
		FragmentActivity screen = openShare(drawer, trip);

		click(screen, R.id.cb_public_share);
		// Ticking the public box creates the share, and the link text only contains the /s/ path
		// once the server's reply has been shown, so the link is read after this wait.
		waitFor("share/create", () -> text(screen, R.id.tv_public_link).contains("/s/"));
		String link = text(screen, R.id.tv_public_link);
		// Ticking protected opens a password dialog; submit types into it and presses its positive
		// button, and the box only shows as ticked once the update reply has arrived.
		click(screen, R.id.cb_protected_share);
		submit(screen, "secret");
		waitFor("share/update with the password", () -> checked(screen, R.id.cb_protected_share));
		// Without the password the public link answers 403; with it passed as a query parameter
		// the body is the single line beach.png, the one file newFolder uploaded.
		assertEquals(403, get(link).getResponseCode());
		assertEquals("beach.png\n", new String(get(link + "?password=secret").getInputStream().readAllBytes(), StandardCharsets.UTF_8));

		// The share button starts a chooser whose wrapped intent carries exactly the link as
		// EXTRA_TEXT.
		click(screen, R.id.btn_share_link);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Private sharing must be on before the add button is enabled; addMember then registers
		// the contacts provider and submits the address.
		click(screen, R.id.cb_private_share);
		waitFor("private on", () -> screen.findViewById(R.id.btn_private_add).isEnabled());
		addMember(screen, b);
		waitFor("member added", () -> members(screen).getCount() == 1);
		// The member list's first item is compared directly with the address string.
		assertEquals(b, members(screen).getItemAtPosition(0));

		// Row 0 is shared by me, and the owner has exactly this one share; clicking it starts
		// ShareDetailActivity, which is built from that intent to check it shows the same link and
		// the protected state.
		SharesFragment out = openSection(drawer, 0);
		assertEquals(1, out.getListView().getCount());
		out.getListView().performItemClick(null, 0, 0);
		Intent detail = shadowOf(drawer).getNextStartedActivity();
		assertEquals(ShareDetailActivity.class.getName(), detail.getComponent().getClassName());
		ShareDetailActivity again = Robolectric.buildActivity(ShareDetailActivity.class, detail).setup().get();
		assertEquals(link, text(again, R.id.tv_public_link));
		assertTrue(checked(again, R.id.cb_protected_share));

		// Logged in as the member, row 1 (shared with me) lists the same share, and clicking it
		// opens ResourceActivity on the shared folder's id.
		logOut();
		assertTrue(logIn(b, "pw"));
		DrawerActivity drawerB = openApp();
		SharesFragment in = openSection(drawerB, 1);
		assertEquals(1, in.getListView().getCount());
		in.getListView().performItemClick(null, 0, 0);
		Intent open = shadowOf(drawerB).getNextStartedActivity();
		assertEquals(trip.getResourceID(), open.getStringExtra(ResourceActivity.EXTRA_KEY_RESOURCE_ID));
		// Building ResourceActivity loads the folder; DataEngine's copy of it is then polled until
		// beach.png appears among its children.
		Robolectric.buildActivity(ResourceActivity.class, open).setup();
		waitFor("the share's folder listed", () -> named(DataEngine.getEngine().resourceForID(trip.getResourceID()).getChildren(), "beach.png") != null);
	}

	/**
	 * Takes a share down in two steps: removing the only member leaves an empty private share, and
	 * unticking private, once confirmed, deletes it for both accounts.
	 */
	@Test
	public void removingTheMemberThenTheLastAccessDeletesTheShare() throws Exception {
		String b = signUpAndLogIn("b", "pw");
		logOut();
		signUpAndLogIn("a", "pw");
		DrawerActivity drawer = openApp();
		// Here the shared resource is the photo inside the folder rather than the folder, and the
		// wait makes sure the share screen's icon holds a loaded bitmap before the rest runs.
		ResourceObject photo = named(newFolder(drawer, "Beach").getChildren(), "beach.png");
		FragmentActivity screen = openShare(drawer, photo);
		ImageView icon = screen.findViewById(R.id.iv_share_icon);
		waitFor("thumbnail", () -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);

		click(screen, R.id.cb_private_share);
		waitFor("share/create", () -> screen.findViewById(R.id.btn_private_add).isEnabled());
		addMember(screen, b);
		waitFor("member added", () -> members(screen).getCount() == 1);
		ListView list = members(screen);
		// The member row is built afresh from the adapter, so its remove button can be clicked
		// without a laid-out list; the empty-members text only shows once the delete reply
		// arrives.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_share_member_remove).performClick();
		waitFor("share/member/delete", () -> screen.findViewById(R.id.tv_empty_members).getVisibility() == View.VISIBLE);
		// updateShares fetches the list again; the share must still exist, now with no members,
		// which shows that removing the last member does not delete the share.
		WebSession.getInstance().updateShares();
		waitFor("share/index", () -> WebSession.getInstance().getShares().size() == 1
				&& WebSession.getInstance().getShares().get(0).getMembers().isEmpty());

		// Unticking private asks for confirmation: cancel must leave the box ticked, and only OK
		// sends the delete, after which the screen finishes itself.
		click(screen, R.id.cb_private_share);
		pressAlert(screen, R.string.cancel);
		assertTrue(checked(screen, R.id.cb_private_share));
		click(screen, R.id.cb_private_share);
		pressAlert(screen, R.string.ok);
		waitFor("share/delete", screen::isFinishing);
		// Both sections now show zero rows, for the owner and for the former member.
		assertEquals(0, openSection(drawer, 0).getListView().getCount());
		logOut();
		assertTrue(logIn(b, "pw"));
		assertEquals(0, openSection(openApp(), 1).getListView().getCount());
	}

	/**
	 * Empty input is refused before anything is sent: a toast is shown, no progress dialog is
	 * opened, and the share stays as it was.
	 */
	@Test
	public void anEmptyPasswordOrMemberIsNotSent() throws Exception {
		signUpAndLogIn("a", "pw");
		DrawerActivity drawer = openApp();
		FragmentActivity screen = openShare(drawer, newFolder(drawer, "Trip"));
		click(screen, R.id.cb_public_share);
		waitFor("share/create", () -> text(screen, R.id.tv_public_link).contains("/s/"));

		click(screen, R.id.cb_protected_share);
		submit(screen, "");
		assertEquals(screen.getString(R.string.enter_a_pass), ShadowToast.getTextOfLatestToast());
		assertNull(screen.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
		// The protected box stays unticked and the link still answers 200 without a password, so
		// no update reached the server.
		assertFalse(checked(screen, R.id.cb_protected_share));
		assertEquals(200, get(text(screen, R.id.tv_public_link)).getResponseCode());

		click(screen, R.id.cb_private_share);
		waitFor("private on", () -> screen.findViewById(R.id.btn_private_add).isEnabled());
		// addMember still checks the contacts suggestion before submitting the empty address.
		addMember(screen, "");
		assertEquals(screen.getString(R.string.please_enter_email), ShadowToast.getTextOfLatestToast());
		assertNull(screen.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_empty_members).getVisibility());
	}

	/* Helpers */

	/** The launcher, which passes a logged-in session on to the drawer; waits for the device licence answer. */
	private DrawerActivity openApp() {
		// Broadcasts are matched by action only; logOut clears them, so this wait needs a fresh
		// licence broadcast rather than one left over from the previous account.
		DrawerActivity drawer = launchToDrawer().get();
		waitFor("device/licence", () -> shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> WebSession.BROADCAST_LICENCE_CHANGE.equals(i.getAction())));
		return drawer;
	}

	private void logOut() {
		WebSession.getInstance().proceedWithLogout(app, false, false);
		// Clearing here is what keeps openApp's wait from being satisfied by the previous
		// session's broadcast.
		shadowOf(app).clearBroadcastIntents();
	}

	/** A folder in this device's root holding an uploaded beach.png, once the browser lists it. */
	private ResourceObject newFolder(DrawerActivity drawer, String name) throws Exception {
		// The drawer's browser is found by its tag "aTag"; the folder is created at the current
		// device's root, and the browser is refreshed until the new name is listed.
		FolderBrowseFragment browser = (FolderBrowseFragment) drawer.getSupportFragmentManager().findFragmentByTag("aTag");
		ResourceObject root = WebSession.getInstance().getCurrentDeviceOrNull().getRootResource();
		createFolder(root, name);
		browser.refresh();
		waitFor("folder listed", () -> named(root.getChildren(), name) != null);
		ResourceObject folder = named(root.getChildren(), name);

		// An 8 by 8 ARGB bitmap is written as a PNG into the cache directory and uploaded into the
		// new folder, and the folder's contents are then fetched again so its children include
		// beach.png.
		File png = new File(app.getCacheDir(), "beach.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		uploadThroughService(WebSession.getInstance().getCurrentDeviceOrNull(), png, folder.getResourceID());
		// The callback ignores the result; the wait below polls the children instead.
		new WebServiceClient(WebSession.getInstance()).getContentsOfResource(folder, true, success -> { });
		waitFor("photo listed", () -> named(folder.getChildren(), "beach.png") != null);
		return folder;
	}

	/**
	 * Share from the context menu, with the contacts permission asked for and granted. The screen first shows
	 * the refusal of the free licence; then the test sets a paid licence and opens it again.
	 */
	private FragmentActivity openShare(DrawerActivity drawer, ResourceObject resource) {
		// The context action asks for READ_CONTACTS first, so the test checks that request, grants
		// it and replays the result, and only then does the drawer start ShareDetailActivity for
		// this resource.
		MenuHandler.handleContextAction(1, resource, null, drawer, r -> { }, null);
		assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(drawer).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		drawer.onRequestPermissionsResult(ResourceUtils.PERMISSION_ID_READ_CONTACTS_REQUEST,
				new String[] { Manifest.permission.READ_CONTACTS }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent intent = shadowOf(drawer).getNextStartedActivity();
		assertEquals(resource.getResourceID(), intent.getStringExtra(ShareDetailActivity.EXTRA_KEY_RESOURCE_ID));

		// The refused screen is paused, stopped and destroyed so that only the second screen stays
		// alive; the licence is changed on the shared WebSession before that second screen is
		// built from the same intent.
		ActivityController<ShareDetailActivity> refused = Robolectric.buildActivity(ShareDetailActivity.class, intent).setup();
		assertEquals("free", WebSession.getInstance().getLicenceType());
		assertFalse(refused.get().findViewById(R.id.cb_public_share).isEnabled());
		assertFalse(refused.get().findViewById(R.id.cb_private_share).isEnabled());
		refused.pause().stop().destroy();
		WebSession.getInstance().setLicenceType("pro");
		return Robolectric.buildActivity(ShareDetailActivity.class, intent).setup().get();
	}

	/** Drawer row "shared by me" (0) or "shared with me" (1), once its list has answered. */
	private static SharesFragment openSection(DrawerActivity drawer, int row) {
		// The row clicked is the shared-by-me position plus the offset, so 0 and 1 hit the two
		// share entries whatever sits above them; idling the looper lets the fragment change take
		// place.
		NavigationDrawerFragment nav = (NavigationDrawerFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		((ListView) nav.getView()).performItemClick(null, nav.getPositionOfSharedByMe() + row, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The last SharesFragment among the manager's fragments is taken; it is copied into a
		// final local so the wait lambda can capture it, and it is returned once it stops
		// refreshing.
		SharesFragment shares = null;
		for (Fragment f : drawer.getSupportFragmentManager().getFragments())
			if (f instanceof SharesFragment)
				shares = (SharesFragment) f;
		assertNotNull("shares section", shares);
		SharesFragment shown = shares;
		waitFor("share list", () -> !shown.isRefreshing());
		return shown;
	}

	private static void addMember(FragmentActivity screen, String email) {
		// The provider is registered under the contacts authority before the dialog opens, and its
		// single address must be the first suggestion; the given text is then submitted, even when
		// it is empty.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		click(screen, R.id.btn_private_add);
		AutoCompleteTextView field = (AutoCompleteTextView) find(screen.getSupportFragmentManager()
				.findFragmentByTag(AutoCompleteDialogFragment.TAG).getView(), AutoCompleteTextView.class);
		assertEquals("friend@example.com", field.getAdapter().getItem(0));
		submit(screen, email);
	}

	private static ListView members(FragmentActivity screen) {
		return screen.findViewById(R.id.lv_private_shares);
	}

	private static boolean checked(FragmentActivity screen, int id) {
		return ((CheckBox) screen.findViewById(id)).isChecked();
	}

	/** Types into the open input dialog and presses its positive button (the last one). */
	private static void submit(FragmentActivity screen, String input) {
		// Takes the last DialogFragment whose view holds an EditText, and fails if none is shown.
		DialogFragment dialog = null;
		for (Fragment f : screen.getSupportFragmentManager().getFragments())
			if (f instanceof DialogFragment && f.getView() != null && find(f.getView(), EditText.class) != null)
				dialog = (DialogFragment) f;
		assertNotNull("input dialog", dialog);
		((EditText) find(dialog.getView(), EditText.class)).setText(input);
		// The buttons' shared parent is found from the first Button, and its last child is taken
		// as the positive button.
		ViewGroup buttons = (ViewGroup) find(dialog.getView(), Button.class).getParent();
		buttons.getChildAt(buttons.getChildCount() - 1).performClick();
		// Idling runs the work the click posted, so callers can assert straight after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pressAlert(FragmentActivity screen, int button) {
		// Clicks every button whose text equals the given string resource; if none matches,
		// nothing is clicked.
		Fragment alert = screen.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
		assertNotNull("confirmation", alert);
		ViewGroup buttons = (ViewGroup) find(alert.getView(), Button.class).getParent();
		for (int i = 0; i < buttons.getChildCount(); i++)
			if (((Button) buttons.getChildAt(i)).getText().toString().equals(screen.getString(button)))
				buttons.getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search that returns the first view in child order that is an instance of the
	 * type, or null; the starting view itself counts.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Only opens the connection; the request is sent when getResponseCode or getInputStream is
	 * called.
	 */
	private static HttpURLConnection get(String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/** The device's contacts: one person, whose address the add-member dialog offers. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Ignores the URI, selection and sort, and always answers with one row whose first
			// column is the address.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { "friend@example.com" });
			return c;
		}

		/**
		 * The other operations do nothing; only query is used.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Shared by me keeps its row when the screen turns. */
	@Test
	public void sharedByMeStaysListedWhenTheScreenTurns() throws Exception {
		// Makes the share directly through a WebServiceClient rather than the screen, opens shared
		// by me, then recreates the drawer and checks that the fragment reference held from before
		// still counts one row.
		signUpAndLogIn("turn", "pw");
		ActivityController<DrawerActivity> controller = launchToDrawer();
		ResourceObject trip = newFolder(controller.get(), "Trip");
		WebServiceClient client = client(null);
		client.updateOrCreateShare(null, trip, true, false, null, null, null, false);
		waitForAnswers("share/create", client);
		SharesFragment out = openSection(controller.get(), 0);
		assertEquals(1, out.getListView().getCount());

		// recreate tears the activity down and builds a new one; idling lets that new instance
		// finish its setup before the old list reference is checked.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, out.getListView().getCount());
	}

	/** Shares are compared by share key, so an equal share finds the cached thumbnail. */
	@Test
	public void equalSharesFindTheCachedThumbnail() {
		// Two separate ShareObjects with the same key: the bitmap stored under one must come back,
		// as the same instance, when it is looked up with the other.
		ShareObject share = new ShareObject();
		share.setShare_key("k1");
		ShareObject same = new ShareObject();
		same.setShare_key("k1");
		ThumbnailManager thumbnails = new ThumbnailManager();
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		thumbnails.addBitmapToCache(share, bitmap);
		assertSame(bitmap, thumbnails.getBitmapFromCache(same));
	}
}
