/*
 * Robolectric tests that drive the app's browsing screens against the stub server, from the
 * launcher through the drawer into folder listings, the viewer, the export screen, the folder
 * picker and the media views. Most tests call openSyncFolder first. It builds a known server tree
 * through the app's own requests, clears the local cache, launches the drawer and waits for the
 * four-row sync listing, setting the shared fields drawerController, drawer, browse and syncID
 * that later steps read. Helpers such as dialog, toolbarMenu and press idle the main looper before
 * reading fragments or menus, so queued transactions and clicks have run. Results are checked both
 * in the on-screen lists and on the server through serverNames and serverChild.
 */
package com.norraria.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.norraria.AppTestBase;
import com.norraria.lib.activity.DrawerActivity;
import com.norraria.lib.activity.FolderResourceActivity;
import com.norraria.lib.activity.ResourceActivity;
import com.norraria.lib.activity.SaveToSDActivity;
import com.norraria.lib.activity.ViewerActivity;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.ListDialogFragment;
import com.norraria.lib.fragment.ResourceDownloaderFragment;
import com.norraria.lib.fragment.ThumbnailManager;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Browsing the cloud and acting on files, from the launcher on: the drawer's sync folder and this device's root,
 * sub-folders, the viewer, export, create/move/delete, sort, refresh and the media views, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestBase {

	/**
	 * Used as the content of inner.txt, later.txt and a.txt; its 21-byte length is what the footer
	 * check in the rotation test expects.
	 */
	private static final byte[] TEXT = "hello from the cloud\n".getBytes();
	/**
	 * Ten characters repeated 300 times gives 3000 bytes, the size big.txt shows in its row and
	 * part of the 3500 bytes (3000 plus tune.mp3's 500) summed in the sync folder's footer.
	 */
	private static final byte[] BIG = "0123456789".repeat(300).getBytes();

	/**
	 * Kept so tests can pause, resume or recreate the drawer activity after it is launched.
	 */
	private ActivityController<DrawerActivity> drawerController;
	private DrawerActivity drawer;
	private FolderBrowseFragment browse;
	/**
	 * Server ID of the logged-in user's sync folder; set only by openSyncFolder, so server checks
	 * on it need that call first.
	 */
	private String syncID;

	/** The sync folder holds Docs/ (inner.txt), big.txt (3000 B), small.png (3x2) and tune.mp3 (500 B). */
	@Test
	public void syncFolderListsItsItemsWithCountsAndSizesAndOpensASubfolder() throws Exception {
		openSyncFolder();
		assertEquals(List.of("Docs", "big.txt", "small.png", "tune.mp3"), names(browse));
		ListView list = browse.getListView();
		// Row 1 is big.txt because Docs takes row 0; the second text view of the row must begin
		// with the readable form of 3000 bytes.
		assertTrue(texts(list.getAdapter().getView(1, null, list)).get(1).startsWith(Utils.readableFileSize(BIG.length)));
		// Position 4 lies past the four items, so it is the footer. It counts only direct
		// children: 1 folder and 3 files, totalling 3000 + 500 + the PNG's bytes, with Docs'
		// inner.txt left out.
		assertEquals(String.format(drawer.getString(R.string._d_folder_s_d_file_s_s_), 1, 3, Utils.readableFileSize(3500 + png(3, 2).length)),
				((TextView) list.getAdapter().getView(4, null, list)).getText().toString());

		assertEquals(List.of("inner.txt"), names(open(drawer, browse, "Docs")));
	}

	@Test
	public void viewerShowsAnImageAndAText() throws Exception {
		openSyncFolder();
		// view returns only once the downloader's info panel is gone, so the image view is read
		// after the download finished.
		ImageView image = (ImageView) view(drawer, browse, "small.png").findViewById(R.id.iv_downloader_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		// A width of 3 matches the 3x2 PNG uploaded as small.png, proving the decoded file and not
		// a placeholder is shown.
		assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		FolderBrowseFragment docs = open(drawer, browse, "Docs");
		TextView text = (TextView) view(docs.getActivity(), docs, "inner.txt").findViewById(R.id.tv_downloader_text);
		assertEquals(new String(TEXT), text.getText().toString());
	}

	@Test
	public void exportFromTheActionModeDownloadsAndSavesTheBytesToADeviceFolder() throws Exception {
		openSyncFolder();
		File exports = new File(Environment.getExternalStorageDirectory(), "Exports");
		// mkdirs returns false if the folder already exists, so this also asserts the device
		// storage starts without it.
		assertTrue(exports.mkdirs());

		action(longPress(browse, "big.txt"), drawer.getString(R.string.export));
		// Not cached yet: the download dialog fetches it first, then the export screen opens.
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand back the intent, since a captured local must
		// be effectively final.
		waitFor("export screen", () -> (next[0] = shadowOf(drawer).getNextStartedActivity()) != null);
		SaveToSDActivity save = Robolectric.buildActivity(SaveToSDActivity.class, next[0]).setup().get();
		clickRow(((ListFragment) save.getSupportFragmentManager().findFragmentById(R.id.sd_list_container)).getListView(), "Exports");
		// The export screen's first options item writes the file; the byte comparison below proves
		// the download reached disk unchanged.
		shadowOf(save).clickMenuItem(0);
		assertArrayEquals(BIG, Files.readAllBytes(new File(exports, "big.txt").toPath()));
	}

	@Test
	public void createMoveAndDeleteChangeTheServerTreeAndTheListing() throws Exception {
		openSyncFolder();
		createFolder("New");
		waitFor("new folder listed", () -> names(browse).contains("New"));
		// The server gained exactly one entry, in the position the server lists it.
		assertEquals(List.of("Docs", "New", "big.txt", "small.png", "tune.mp3"), serverNames(syncID));

		action(longPress(browse, "small.png"), drawer.getString(R.string.move));
		Intent pick = shadowOf(drawer).getNextStartedActivityForResult().intent;
		FolderResourceActivity picker = Robolectric.buildActivity(FolderResourceActivity.class, pick).setup().get();
		FolderBrowseFragment folders = (FolderBrowseFragment) picker.getSupportFragmentManager().findFragmentById(R.id.folder_picker_container);
		// The picker lists only folders, so two rows (Docs and New) mean it has loaded; files such
		// as big.txt are absent.
		waitFor("picker listing", () -> names(folders).size() == 2);
		assertEquals(List.of("Docs", "New"), names(folders));
		// Position 1 is New in the two-row list asserted above.
		folders.getListView().performItemClick(null, 1, 1);
		// Idling lets the item click be handled before Choose is pressed, so the choice is the
		// selected folder.
		shadowOf(Looper.getMainLooper()).idle();
		picker.findViewById(R.id.btn_folder_picker_choose).performClick();
		waitFor("move", picker::isFinishing);
		waitFor("moved out of the listing", () -> !names(browse).contains("small.png"));
		assertEquals(List.of("small.png"), serverNames(serverChild(syncID, "New").getResourceID()));

		action(longPress(browse, "big.txt"), drawer.getString(R.string.delete));
		// Delete asks for confirmation first; the OK button sends the request.
		press(dialog(drawer), drawer.getString(R.string.ok));
		waitFor("deleted from the listing", () -> !names(browse).contains("big.txt"));
		// the row goes before the server answers
		waitFor("deleted on the server", () -> !serverNames(syncID).contains("big.txt"));
		assertEquals(List.of("Docs", "New", "tune.mp3"), serverNames(syncID));

		// the selection ends with the action: a tap that opens a file selects nothing for the next long-press
		tap(browse, "tune.mp3");
		longPress(browse, "New");
		assertEquals(1, browse.getListView().getCheckedItemCount());
	}

	/** The dialog's rows index WebSession.SortType: a row picks the order it names. Coming back does not sort again. */
	@Test
	public void sortReordersTheListByTheChosenRow() throws Exception {
		openSyncFolder();
		// Docs stays first in both orders shown here, so folders are kept ahead of files whatever
		// sort is picked.
		sort(R.string.size_ascending);
		assertEquals(List.of("Docs", "small.png", "tune.mp3", "big.txt"), names(browse));
		sort(R.string.name_descending);
		assertEquals(List.of("Docs", "tune.mp3", "small.png", "big.txt"), names(browse));

		drawerController.pause().resume();
		// Resuming sends requests from the browser's own client; waiting for their answers ensures
		// any dialog they would cause has been added.
		waitForAnswers("the browser's requests", ReflectionHelpers.getField(browse, "apiClient"));
		// dialog returns the last added fragment, so this shows resuming opened no new sort
		// dialog.
		assertFalse(dialog(drawer) instanceof ListDialogFragment);
	}

	@Test
	public void refreshListsWhatChangedOnTheServer() throws Exception {
		openSyncFolder();
		// The file is added through the client, not the screen, so only a refresh can bring it
		// into the listing.
		uploadThroughClient(syncID, "later.txt", TEXT, false);
		options(drawer, drawer.getString(R.string.refresh));
		waitFor("refreshed listing", () -> names(browse).contains("later.txt"));
	}

	/** My music lists the known music; My photos' context menu opens through the download dialog and drops the cached copy. */
	@Test
	public void mediaViewsAndTheContextMenu() throws Exception {
		openSyncFolder();
		clickRow(drawerList(drawer), drawer.getString(R.string.my_music));
		// Of the four synced files only tune.mp3 is music, so it is the only row.
		assertEquals(List.of("tune.mp3"), names((FolderBrowseFragment) current()));

		clickRow(drawerList(drawer), drawer.getString(R.string.my_photos));
		AbsListView grid = (AbsListView) current().getView().findViewById(R.id.gv_photo_picker);
		// small.png is the only image in the tree, so the photo grid has one cell.
		assertEquals(1, grid.getAdapter().getCount());
		ResourceObject photo = (ResourceObject) grid.getAdapter().getItem(0);
		grid.performItemClick(null, 0, 0);
		ListView menu = (ListView) dialog(drawer).getView().findViewById(R.id.lv_dialog);
		assertEquals(List.of(drawer.getString(R.string.open), drawer.getString(R.string.share), drawer.getString(R.string.download),
				drawer.getString(R.string.delete)), rowTitles(menu));
		// An image viewer on the device.
		ComponentName viewer = new ComponentName("org.example.gallery", "org.example.gallery.View");
		IntentFilter images = new IntentFilter(Intent.ACTION_VIEW);
		images.addCategory(Intent.CATEGORY_DEFAULT);
		images.addDataType("image/*");
		shadowOf(drawer.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(drawer.getPackageManager()).addIntentFilterForActivity(viewer, images);
		clickRow(menu, drawer.getString(R.string.open));
		// Open first downloads the file, then starts a view intent; other started intents are
		// skipped until that one appears.
		waitFor("download and open", () -> {
			Intent next = shadowOf(drawer).getNextStartedActivity();
			return next != null && Intent.ACTION_VIEW.equals(next.getAction());
		});
		assertTrue(photo.isFileCached());

		// Now that the photo is cached, its menu offers removing the cached copy.
		grid.performItemClick(null, 0, 0);
		clickRow((ListView) dialog(drawer).getView().findViewById(R.id.lv_dialog), drawer.getString(R.string.delete_from_cache));
		assertFalse(photo.isFileCached());
		// Dropping the cached copy leaves the server file in place.
		assertTrue(serverNames(syncID).contains("small.png"));
	}

	/** Outside the sync folder nothing can be deleted, moved or created; what the server ignores leaves the list. */
	@Test
	public void deviceRootOffersNoDeleteAndPrunesWhatTheServerIgnores() throws Exception {
		signUpAndLogIn("device", "secret1");
		DeviceObject device = currentDevice();
		// The photo goes straight into this device's root rather than into the sync folder.
		uploadThroughClient(device.getRootResourceID(), "cam.jpg", png(3, 2), true);
		DataEngine.getEngine().clearData(false);
		startDrawer();
		browse = (FolderBrowseFragment) current();
		waitFor("device listing", () -> browse.getRootResource() != null && names(browse).size() == 1);

		// The long-press menu for a device file lacks delete and move.
		assertEquals(List.of(drawer.getString(R.string.open), drawer.getString(R.string.export), drawer.getString(R.string.share)),
				titles(longPress(browse, "cam.jpg")));
		// The toolbar lacks create folder outside the sync folder.
		assertEquals(List.of(drawer.getString(R.string.refresh), drawer.getString(R.string.sort)), titles(toolbarMenu(drawer)));

		deleteResource(serverChild(device.getRootResourceID(), "cam.jpg"));
		// Pausing and resuming makes the browser fetch again and drop the row for the file removed
		// on the server.
		drawerController.pause().resume();
		waitFor("ignored file pruned", () -> names(browse).isEmpty());
	}

	/** An empty name is dropped by the dialog's own check; the next, named folder is created. */
	@Test
	public void anEmptyFolderNameMakesNoRequest() throws Exception {
		openSyncFolder();
		// The empty name must be rejected before any request, so the next create is the only
		// change on the server.
		createFolder("");
		createFolder("After");
		waitFor("named folder listed", () -> names(browse).contains("After"));
		// Exactly one entry was added, so the empty name created nothing.
		assertEquals(List.of("After", "Docs", "big.txt", "small.png", "tune.mp3"), serverNames(syncID));
	}

	/* Setting up: the server's tree through the app's own requests */

	/** Logs in, fills the sync folder through the app's requests, then goes from the launcher to the drawer's sync row. */
	private void openSyncFolder() throws Exception {
		signUpAndLogIn("browse", "secret1");
		ResourceObject sync = syncFolder();
		syncID = sync.getResourceID();
		createFolder(sync, "Docs");
		// The Docs folder must exist on the server before its ID can be looked up for this upload.
		uploadThroughClient(serverChild(syncID, "Docs").getResourceID(), "inner.txt", TEXT, false);
		uploadThroughClient(syncID, "big.txt", BIG, false);
		uploadThroughClient(syncID, "small.png", png(3, 2), false);
		uploadThroughClient(syncID, "tune.mp3", new byte[500], false);
		// The screens start with nothing cached, so they fetch the roots themselves.
		DataEngine.getEngine().clearData(false);

		startDrawer();
		clickRow(drawerList(drawer), drawer.getString(R.string.sync_folder));
		browse = (FolderBrowseFragment) current();
		// A non-null root alone is not enough; four rows mean the folder's children arrived.
		waitFor("sync listing", () -> browse.getRootResource() != null && names(browse).size() == 4);
	}

	private void startDrawer() {
		// The controller is kept so tests can later pause, resume or recreate the same activity.
		drawerController = launchToDrawer();
		drawer = drawerController.get();
		// A new user's drawer starts open.
		closeDrawer(drawer);
	}

	private static List<String> serverNames(String folderID) {
		List<String> out = new ArrayList<>();
		// Reads the server's own child list, so names come in the server's order, not the
		// screen's.
		for (ResourceObject r : serverChildren(folderID)) {
			out.add(r.readableName());
		}
		return out;
	}

	private static ResourceObject serverChild(String folderID, String name) {
		ResourceObject child = named(serverChildren(folderID), name);
		// Fails the test with the missing name here rather than with a null dereference at the
		// caller.
		assertNotNull("no " + name + " on the server", child);
		return child;
	}

	/* Driving the screens */

	private Fragment current() {
		// The drawer swaps its screens into this container, so this is whatever screen the last
		// drawer row opened.
		return drawer.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The names the browser's list shows, in order. */
	private static List<String> names(FolderBrowseFragment browser) {
		ListView list = browser.getListView();
		List<String> out = new ArrayList<>();
		// Footer rows are subtracted, so 4 items plus a footer give 5 adapter rows but only
		// indices 0 to 3 are read. A null adapter yields an empty list, so waitFor simply polls
		// again.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			out.add(((ResourceObject) list.getAdapter().getItem(i)).readableName());
		}
		return out;
	}

	/** Taps a folder; it opens in a ResourceActivity, whose browser is returned once listed. */
	private static FolderBrowseFragment open(FragmentActivity host, FolderBrowseFragment browser, String name) {
		tap(browser, name);
		Intent next = shadowOf(host).getNextStartedActivity();
		// The tapped row must start a ResourceActivity; any other target fails here.
		assertEquals(ResourceActivity.class.getName(), next.getComponent().getClassName());
		ResourceActivity activity = Robolectric.buildActivity(ResourceActivity.class, next).setup().get();
		FolderBrowseFragment sub = (FolderBrowseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_container);
		// The root is checked for null first; a positive last-update time means the folder's
		// listing has been fetched, not just created.
		waitFor("listing of " + name, () -> sub.getRootResource() != null && sub.getRootResource().getLastUpdated() > 0);
		return sub;
	}

	/** Taps a file; it opens in the viewer, whose page for it is returned once shown. */
	private static View view(FragmentActivity host, FolderBrowseFragment browser, String name) {
		tap(browser, name);
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), next.getComponent().getClassName());
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, next).setup().get();
		// Holds the found page across the lambda, which can only assign to an effectively final
		// array.
		View[] page = new View[1];
		waitFor("page of " + name, () -> {
			for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
				// The viewer can hold pages for several files, so only the page for this name
				// whose info panel is gone counts as shown.
				if (f instanceof ResourceDownloaderFragment && ((ResourceDownloaderFragment) f).getThisResource().readableName().equals(name)
						&& f.getView().findViewById(R.id.ll_downloader_info).getVisibility() == View.GONE) {
					page[0] = f.getView();
				}
			}
			return page[0] != null;
		});
		return page[0];
	}

	private static Menu toolbarMenu(FragmentActivity activity) {
		// Idling first lets a pending menu invalidation finish, so the returned menu has its
		// current items.
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	/** Selects the options-menu item with this title in the activity's tool bar. */
	private static void options(FragmentActivity activity, String title) {
		action(toolbarMenu(activity), title);
	}

	private void createFolder(String name) {
		options(drawer, drawer.getString(R.string.create_folder));
		// The dialog opened by the toolbar item is the fragment added last.
		Fragment input = dialog(drawer);
		((EditText) input.getView().findViewById(R.id.et_dialog_input)).setText(name);
		press(input, drawer.getString(R.string.ok));
	}

	private void sort(int row) {
		options(drawer, drawer.getString(R.string.sort));
		// The row is given as a string resource ID and matched by its visible text.
		clickRow((ListView) dialog(drawer).getView().findViewById(R.id.lv_dialog), drawer.getString(row));
	}

	/** The fragment shown last: the dialog just opened. */
	private static Fragment dialog(FragmentActivity activity) {
		// Pending fragment transactions are run first; the result is only the dialog if nothing
		// else was added after it.
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> all = activity.getSupportFragmentManager().getFragments();
		return all.get(all.size() - 1);
	}

	/** Clicks the dialog's button with this text. */
	private static void press(Fragment dialog, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Any view whose text contains the search text, ignoring case, is found, including labels
		// and inputs, so only a Button is clicked.
		dialog.getView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button) {
				v.performClick();
				// Idling runs what the click posts before the caller checks the result.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** A refresh that comes while the sync root is still being fetched waits for it; a turned screen's list gets a footer of its own. */
	@Test
	public void earlyRefreshAndATurnedScreenKeepTheListing() throws Exception {
		signUpAndLogIn("turn", "secret1");
		uploadThroughClient(syncFolder().getResourceID(), "a.txt", TEXT, false);
		startDrawer();
		// Not cached: tapping the row fetches the sync folder again.
		DataEngine.getEngine().clearData(false);
		ListView rows = drawerList(drawer);
		int i = rowTitles(rows).indexOf(drawer.getString(R.string.sync_folder));
		rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
		// Only pending transactions are run, not the main looper, so the fetch's answer is still
		// queued and the root is null below.
		drawer.getSupportFragmentManager().executePendingTransactions();
		browse = (FolderBrowseFragment) current();
		assertNull(browse.getRootResource());
		// What a refresh broadcast runs; the sync folder's answer is handled only once the main looper runs.
		browse.refresh();
		waitFor("sync listing", () -> browse.getRootResource() != null && names(browse).size() == 1);

		drawer = drawerController.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = browse.getListView();
		// Position 1 follows the single file, so it is the footer, formatted with 1 file and 21
		// bytes.
		View footer = list.getAdapter().getView(1, null, list);
		assertEquals(String.format(drawer.getString(R.string._d_file_s_s_), 1, Utils.readableFileSize(TEXT.length)), ((TextView) footer).getText().toString());
		// The footer must be built with the recreated activity, not the destroyed one.
		assertSame(drawer, footer.getContext());
	}

	/** A long press on a photo opens one context menu; lifting the finger adds no second one. */
	@Test
	public void longPressOnAPhotoOpensOneMenu() throws Exception {
		openSyncFolder();
		clickRow(drawerList(drawer), drawer.getString(R.string.my_photos));
		AbsListView grid = (AbsListView) current().getView().findViewById(R.id.gv_photo_picker);
		// Advancing the clock lets the grid lay out its cells so its first child exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View cell = grid.getChildAt(0);
		// Touches the centre of the first cell so the events land on it.
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Waiting past the long-press timeout while the finger is down triggers the long press
		// before the up event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		// The up event keeps the same down time, so it ends the same gesture.
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Counts dialogs of that type, so a second menu opened by the lift would make it 2.
		assertEquals(1, drawer.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ListDialogFragment).count());
	}

	/**
	 * Resources are compared by ID, so an equal resource finds the cached thumbnail; by date, one without a
	 * date sorts level with any other; a removed child leaves the tree unsaved and no longer points at it.
	 */
	@Test
	public void resourcesByIdDateAndRemoval() {
		ResourceObject photo = file("5", "a.jpg");
		ThumbnailManager thumbnails = new ThumbnailManager();
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		thumbnails.addBitmapToCache(photo, bitmap);
		// A separate object with the same ID and name finds the bitmap, so the cache does not key
		// on object identity.
		assertSame(bitmap, thumbnails.getBitmapFromCache(file("5", "a.jpg")));

		// The sort order is set globally, so it applies to compareTo for any resource.
		WebSession.getInstance().setSort(WebSession.SortType.DateAsc);
		photo.setModified(new Date());
		ResourceObject undated = file("6", "b.txt");
		// Comparing in both directions shows the undated resource ranks level with the dated one.
		assertEquals(0, photo.compareTo(undated));
		assertEquals(0, undated.compareTo(photo));

		ResourceObject root = new ResourceObject();
		root.setResourceType(ResourceObject.ResourceType.ResourceTypeFolder.ordinal());
		root.addChild(photo);
		root.addChild(undated);
		// Removing a child marks the folder as changed and detaches the child from it.
		root.removeChild(photo);
		assertTrue(root.isDirty());
		assertNull(photo.getParent());
		assertEquals(1, root.getChildren().size());
	}

	/**
	 * Builds a file resource locally, with no server call, for tests that need only the model.
	 */
	private static ResourceObject file(String id, String name) {
		ResourceObject file = new ResourceObject();
		file.setResourceID(id);
		file.setResourceType(ResourceObject.ResourceType.ResourceTypeFile.ordinal());
		file.setResourceFileName(name);
		return file;
	}
}
