/*
 * Robolectric tests of music played from the cloud. A tap or a menu item queues tracks in
 * PlaybackService, which plays them on a shadowed MediaPlayer through a local HTTP proxy. The
 * tests also cover the player screen, the queue, the notification, failing tracks, repeat and
 * shuffle, and seeking. The test registers itself on the default EventBus to collect exceptions
 * that subscribers throw and to count the service's progress updates. Teardown fails the test if
 * any exception was collected. PlaybackService keeps its playlist, repeat mode and shuffle in
 * static state, so @Before resets them. Intents sent to the service are not run by themselves:
 * each command is followed by deliver(), and nowPlaying waits until the player has started a new
 * source.
 */
package com.norraria.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norraria.AppTestBase;
import com.norraria.lib.activity.DrawerActivity;
import com.norraria.lib.activity.MusicPlayerActivity;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.model.BusIntent;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.proxy.PlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

/** Issue 11: music from the cloud through PlaybackService, its stream proxy, the player screen and the notification. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest extends AppTestBase {
	/**
	 * These bytes hold no audio frames, so no tags can be read from them and the track keeps its
	 * file name as its title.
	 */
	private static final byte[] TWO = "two: no audio frames, so no tags\n".getBytes();
	/**
	 * The create listener adds every MediaPlayer made. mediaPlayer() requires that there is
	 * exactly one, so the service must reuse a single player across tracks.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * Null until the first deliver(). It is passed back on each call so that later intents reach
	 * the same service instance.
	 */
	private ServiceController<PlaybackService> service;
	private ActivityController<MusicPlayerActivity> player;
	private FolderBrowseFragment sync;

	/**
	 * Filled from whatever thread the bus delivers on and read at teardown, hence a copy-on-write
	 * list.
	 */
	private final List<Throwable> thrown = new CopyOnWriteArrayList<>();
	/**
	 * Incremented on the bus's threads while progressPosted polls it from the test thread, hence
	 * atomic.
	 */
	private final AtomicInteger updates = new AtomicInteger();

	/** What a subscriber of the bus (the service, the player screen) threw while handling an event. */
	public void onEvent(SubscriberExceptionEvent event) {
		// The bus finds subscriber methods named onEvent by their parameter type. This one
		// receives what another subscriber threw.
		thrown.add(event.throwable);
	}

	/** Counts the service's progress updates. */
	public void onEvent(BusIntent event) {
		// Only the service's progress updates are counted. Other bus intents pass through
		// uncounted.
		if (PlaybackService.SERVICE_UPDATE_NAME.equals(event.getAction()))
			updates.incrementAndGet();
	}

	@Before
	public void fakeDecoder() {
		EventBus.getDefault().register(this);
		// The playlist, repeat mode and shuffle are static and outlive a test, so each test starts
		// from an empty queue with both off.
		PlaybackService.getPlaylist().clear();
		PlaybackService.setRepeatMode(PlaybackService.RepeatMode.Off);
		PlaybackService.setShuffle(false);
		// Every source reports a 60000 ms duration with no preparation delay. The seek bar's
		// maximum and the position checks below rely on that length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
	}

	@After
	public void stopPlayback() {
		// The player screen is taken down first, then the service, and only then is the bus left
		// and the collected exceptions checked, so the checks include anything thrown during
		// teardown.
		if (player != null)
			player.pause().stop().destroy();
		if (service != null)
			service.destroy();
		EventBus.getDefault().unregister(this);
		assertEquals("thrown by bus subscribers", List.of(), thrown);
	}

	/** An MP3 of four silent frames whose ID3v2.3 tag holds a title. */
	private static byte[] one() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] title = "First Song".getBytes("ISO-8859-1");
		// The last size byte is 11 + title.length, which is 21 for the 10-byte title: the 11 bytes
		// written next plus the title itself.
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (11 + title.length)});
		// The frame's size byte is title.length + 1, which is 11 here.
		out.write(new byte[] {'T', 'I', 'T', '2', 0, 0, 0, (byte) (title.length + 1), 0, 0, 0});
		out.write(title);
		// Four frames of 417 bytes each, all beginning with the same four header bytes, follow the
		// tag.
		for (int i = 0; i < 4; i++) {
			byte[] frame = new byte[417];
			frame[0] = (byte) 0xFF;
			frame[1] = (byte) 0xFB;
			frame[2] = (byte) 0x90;
			frame[3] = 0x64;
			out.write(frame);
		}
		return out.toByteArray();
	}

	/** Logs in, uploads one.mp3 and two.mp3 to the sync folder, and shows that folder in the drawer from the launcher. */
	private DrawerActivity openSyncFolder() throws Exception {
		signUpAndLogIn("music", "secret1");
		ResourceObject root = syncFolder();
		// Both tracks go into the sync folder's root, which the drawer's sync folder row then
		// lists.
		uploadThroughClient(root.getResourceID(), "one.mp3", one(), false);
		uploadThroughClient(root.getResourceID(), "two.mp3", TWO, false);

		DrawerActivity drawer = launchToDrawer().get();
		clickRow(drawerList(drawer), drawer.getString(R.string.sync_folder));
		// The row closes the drawer with an animation that is not drawn here: end it at once.
		closeDrawer(drawer);
		sync = (FolderBrowseFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.container);
		// The wait ends only once both uploads appear as children of the listed root.
		waitFor("sync listing", () -> sync.getRootResource() != null && sync.getRootResource().getChildren().size() == 2);
		return drawer;
	}

	/** Hands every intent sent to the playback service to one running instance, as the system would. */
	private void deliver() {
		// deliverStarts gets the previous controller back, so every start intent so far reaches
		// one running instance, as the system would handle it.
		service = deliverStarts(PlaybackService.class, service);
	}

	/** Waits until the service's worker has handled its commands and the requests they made have been answered. */
	private void serviceIdle() {
		// The service's worker loopers are found by their thread name and idled, so queued
		// commands have run before its client's pending requests are waited on.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread().getName().startsWith("PlaybackService"))
				shadowOf(looper).idle();
		waitForAnswers("answers to the service", service.get().getClient());
	}

	private ShadowMediaPlayer mediaPlayer() {
		assertEquals("one media player", 1, players.size());
		return shadowOf(players.get(0));
	}

	private String dataSource() {
		// The shadow's DataSource keeps the path or URL in a private field named dataSource. The
		// result is null before any source is set.
		return mediaPlayer().getDataSource() == null ? null : ReflectionHelpers.getField(mediaPlayer().getDataSource(), "dataSource");
	}

	/** Waits until the player plays a source other than the one before; gives the title of the queue item marked as playing. */
	private String nowPlaying(String before) {
		// The source must differ from the one before, so replaying the same source is not taken as
		// a new track having started.
		waitFor("playing", () -> dataSource() != null && !dataSource().equals(before)
				&& mediaPlayer().getState() == ShadowMediaPlayer.State.STARTED);
		// The title comes from the playlist item flagged as playing, which is the file name until
		// tags have been read. Null if no item is flagged.
		for (PlayItem item : PlaybackService.getPlaylist())
			if (item.isPlaying())
				return item.getTitle();
		return null;
	}

	/** The bytes the playing source gives, fetched as the decoder would. */
	private byte[] played() throws Exception {
		// Playing through the proxy means a source on the local loopback address, which this
		// fetches over HTTP as the decoder would.
		assertTrue(dataSource(), dataSource().startsWith("http://127.0.0.1:"));
		try (InputStream in = new URL(dataSource()).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Drags the queue row at from by its handle and lets it go over row to, or far to the right with to < 0. */
	private void drag(int from, int to) {
		ListView list = player.get().findViewById(R.id.audio_queue_list);
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts visible rows, which match queue positions only while the short queue
		// fits on screen from the top.
		View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
		Rect at = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		list.offsetDescendantRectToMyCoords(handle, at);
		float x = at.exactCenterX(), y = at.exactCenterY();
		// With to < 0 the finger lifts at the same height but at the list's right edge, width - 1.
		// Otherwise it lifts at the middle of the target row.
		float upY = to < 0 ? y : list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
		// Only a down at the handle's centre at time 0 and an up at time 10 are sent, with no move
		// events between them.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, to < 0 ? list.getWidth() - 1 : x, upY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String shownTitle() {
		return ((TextView) player.get().findViewById(R.id.music_player_title)).getText().toString();
	}

	private List<String> queue() {
		List<String> out = new ArrayList<>();
		for (PlayItem item : PlaybackService.getPlaylist())
			out.add(item.getTitle());
		return out;
	}

	/** The ongoing notification as shown: its subtitle and the play/pause button's image. */
	private View notificationView() {
		// The playback notification is the one posted with id 1. It must carry the ongoing flag.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertNotNull("no playback notification", n);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The RemoteViews are applied to build real views, so their texts and images can be
		// checked as shown.
		return n.contentView.apply(app, new FrameLayout(app));
	}

	private static int image(View view) {
		// The resource the image's drawable was made from, compared with drawable ids in the
		// tests.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tapPlaysThroughTheProxyAndNextMovesOn() throws Exception {
		DrawerActivity drawer = openSyncFolder();
		tap(sync, "one.mp3");
		// Tapping an mp3 only records the player screen's intent, so the screen is built from it
		// here.
		Intent open = shadowOf(drawer).getNextStartedActivity();
		assertEquals(MusicPlayerActivity.class.getName(), open.getComponent().getClassName());
		player = Robolectric.buildActivity(MusicPlayerActivity.class, open).setup();
		deliver();

		assertEquals("one.mp3", nowPlaying(null));
		// The bytes fetched through the proxy match the upload exactly, so the proxy passes the
		// track through unchanged.
		assertArrayEquals(one(), played());
		// Once one.mp3 is cached its ID3 title replaces the file name on screen.
		waitFor("title from the tags", () -> shownTitle().equals("First Song"));

		action(longPress(sync, "two.mp3"), app.getString(R.string.play_next));
		deliver();
		waitFor("two queued", () -> queue().size() == 2);
		// The first source is kept so that nowPlaying waits for the next track instead of seeing
		// one.mp3 still playing.
		String first = dataSource();
		player.get().findViewById(R.id.music_player_btn_next).performClick();
		deliver();
		assertEquals("two.mp3", nowPlaying(first));
		assertArrayEquals(TWO, played());
		waitFor("second title", () -> shownTitle().equals("two.mp3"));
		// In the queue, one.mp3 now shows the title read from its tags, while two.mp3 keeps its
		// file name.
		assertEquals(List.of("First Song", "two.mp3"), queue());

		String second = dataSource();
		player.get().findViewById(R.id.music_player_btn_prev).performClick();
		deliver();
		assertEquals("First Song", nowPlaying(second));
		// Back on one.mp3, the source is a local file path rather than the proxy URL, because the
		// track was cached while it first played.
		assertTrue("played from its cache file", new File(dataSource()).isFile());
	}

	@Test
	public void menuPlaysAllMusicAndThePlayerEditsTheQueue() throws Exception {
		DrawerActivity drawer = openSyncFolder();
		clickOption(drawer, R.string.play_all_music);
		deliver();
		assertEquals("one.mp3", nowPlaying(null));
		assertEquals(List.of("one.mp3", "two.mp3"), queue());

		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// The notification's content intent opens the player screen, which is built from it here.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MusicPlayerActivity.class.getName(), open.getComponent().getClassName());
		player = Robolectric.buildActivity(MusicPlayerActivity.class, open).setup();
		waitFor("title", () -> shownTitle().equals("one.mp3"));

		SeekBar seek = player.get().findViewById(R.id.music_player_seek);
		// The seek bar's maximum is the 60000 ms duration from the fake decoder.
		waitFor("duration", () -> seek.getMax() == 60000);
		float y = seek.getHeight() / 2f;
		// A tap at the middle of the bar should land near 30000 ms. The 20000 to 40000 range
		// allows for the bar's padding.
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, seek.getWidth() / 2f, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		int at = players.get(0).getCurrentPosition();
		assertTrue("sought to " + at, at > 20000 && at < 40000);

		// two.mp3 is dropped onto the top row, so it moves in front of one.mp3, which keeps
		// playing.
		drag(1, 0);
		assertEquals(List.of("two.mp3", "one.mp3"), queue());
		String first = dataSource();
		// one.mp3 is now at index 1, so previous plays two.mp3 at index 0.
		player.get().findViewById(R.id.music_player_btn_prev).performClick();
		deliver();
		assertEquals("two.mp3", nowPlaying(first));
		waitFor("title", () -> shownTitle().equals("two.mp3"));

		ListView list = player.get().findViewById(R.id.audio_queue_list);
		String second = dataSource();
		// Tapping the row at position 1 plays one.mp3 directly.
		list.performItemClick(list.getChildAt(1), 1, 1);
		deliver();
		assertEquals("a tapped row plays", "one.mp3", nowPlaying(second));

		// two.mp3 is dropped onto one.mp3, which is playing, so the order becomes one.mp3, two.mp3
		// and next plays two.mp3.
		drag(0, 1);
		assertEquals(List.of("one.mp3", "two.mp3"), queue());
		String third = dataSource();
		player.get().findViewById(R.id.music_player_btn_next).performClick();
		deliver();
		assertEquals("next after the track dropped onto the playing one", "two.mp3", nowPlaying(third));

		// A drag off to the right removes the top row from both the queue and the list.
		drag(0, -1);
		assertEquals(List.of("two.mp3"), queue());
		waitFor("row gone", () -> list.getChildCount() == 1);
	}

	@Test
	public void pauseShowsInTheNotificationAndItsButtonsControlTheService() throws Exception {
		DrawerActivity drawer = openSyncFolder();
		tap(sync, "one.mp3");
		player = Robolectric.buildActivity(MusicPlayerActivity.class, shadowOf(drawer).getNextStartedActivity()).setup();
		deliver();
		assertEquals("one.mp3", nowPlaying(null));
		View shown = notificationView();
		assertEquals("one.mp3", ((TextView) shown.findViewById(R.id.audio_notif_tv_subtitle)).getText().toString());
		// While a track plays, the notification's play/pause button shows the pause image.
		assertEquals(R.drawable.jdi_ic_media_pause, image(shown.findViewById(R.id.audio_notif_btn_play_pause)));

		// The player's play button toggles, so on a playing track it pauses.
		player.get().findViewById(R.id.music_player_btn_play).performClick();
		deliver();
		waitFor("paused, in the notification", () -> mediaPlayer().getState() == ShadowMediaPlayer.State.PAUSED
				&& image(notificationView().findViewById(R.id.audio_notif_btn_play_pause)) == R.drawable.jdi_ic_media_play);
		waitFor("play button", () -> image(player.get().findViewById(R.id.music_player_btn_play)) == R.drawable.audio_btn_play);

		notificationView().findViewById(R.id.audio_notif_btn_play_pause).performClick();
		deliver();
		waitFor("playing again, in the notification", () -> mediaPlayer().getState() == ShadowMediaPlayer.State.STARTED
				&& image(notificationView().findViewById(R.id.audio_notif_btn_play_pause)) == R.drawable.jdi_ic_media_pause);

		// Stop in the notification makes the service stop itself.
		notificationView().findViewById(R.id.audio_notif_btn_stop).performClick();
		deliver();
		waitFor("stopped", () -> shadowOf(service.get()).isStoppedBySelf());
	}

	/** A track the player fails on is tried again, the last time straight from its link; then it is reported and skipped. */
	@Test
	public void aTrackThatFailsIsRetriedReportedAndSkipped() throws Exception {
		DrawerActivity drawer = openSyncFolder();
		clickOption(drawer, R.string.play_all_music);
		deliver();
		assertEquals("one.mp3", nowPlaying(null));
		for (int attempt = 1; attempt <= 3; attempt++) {
			String before = dataSource();
			mediaPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			assertEquals("one.mp3", nowPlaying(before));
			assertEquals("attempt " + attempt + " through the proxy", attempt < 3, dataSource().indexOf("http://", 1) > 0);
			assertNotEquals(app.getString(R.string.playback_error__), ShadowToast.getTextOfLatestToast());
		}
		String before = dataSource();
		// The fourth failure shows the playback error toast and moves on to two.mp3.
		mediaPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(app.getString(R.string.playback_error__), ShadowToast.getTextOfLatestToast());
		assertEquals("two.mp3", nowPlaying(before));
	}

	/** The service has no answer to a refused link: the track waits, shown as buffering, until the user moves on. */
	@Test
	public void aTrackWhoseLinkIsRefusedWaitsForTheUser() throws Exception {
		DrawerActivity drawer = openSyncFolder();
		// Deleting two.mp3 on the server while it is still listed keeps it in the queue but leaves
		// its link refused.
		deleteResource((ResourceObject) sync.getListView().getAdapter().getItem(row(sync, "two.mp3")));
		clickOption(drawer, R.string.play_all_music);
		deliver();
		assertEquals("one.mp3", nowPlaying(null));
		// The player screen is built with no intent, so it only shows what the service is already
		// doing.
		player = Robolectric.buildActivity(MusicPlayerActivity.class).setup();

		String first = dataSource();
		player.get().findViewById(R.id.music_player_btn_next).performClick();
		deliver();
		// serviceIdle makes sure the refused link lookup has been answered before the screen is
		// checked.
		serviceIdle();
		TextView subtitle = player.get().findViewById(R.id.music_player_subtitle);
		waitFor("two.mp3 buffering", () -> shownTitle().equals("two.mp3") && subtitle.getText().toString().equals(app.getString(R.string.buffering_)));
		// The player keeps one.mp3's source but is stopped, and no toast has been shown: the track
		// just waits.
		assertEquals(first, dataSource());
		assertEquals(ShadowMediaPlayer.State.STOPPED, mediaPlayer().getState());
		assertNull(ShadowToast.getLatestToast());

		player.get().findViewById(R.id.music_player_btn_prev).performClick();
		deliver();
		assertEquals("one.mp3", nowPlaying(first));
	}

	/** Ends the playing track as the decoder would; gives the title of the track that plays next. */
	private String trackEnds() {
		String before = dataSource();
		mediaPlayer().invokeCompletionListener();
		return nowPlaying(before);
	}

	/** At the end of a track the next one follows the repeat mode and shuffle set on the player. */
	@Test
	public void theEndOfATrackFollowsRepeatAndShuffle() throws Exception {
		DrawerActivity drawer = openSyncFolder();
		clickOption(drawer, R.string.play_all_music);
		deliver();
		assertEquals("one.mp3", nowPlaying(null));
		player = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		View repeat = player.get().findViewById(R.id.repeat_button);
		View shuffle = player.get().findViewById(R.id.shuffle_button);

		// With repeat off, the end of one.mp3 moves to two.mp3.
		assertEquals("two.mp3", trackEnds());
		// Each click on repeat steps the mode: the first to all, the next to one, and the third
		// back to off.
		repeat.performClick();
		assertEquals(R.drawable.repeat_active, image(repeat));
		assertEquals("all: back to the start", "one.mp3", trackEnds());
		repeat.performClick();
		assertEquals(R.drawable.repeat_one_active, image(repeat));
		assertEquals("one: the same again", "one.mp3", trackEnds());
		shuffle.performClick();
		assertEquals(R.drawable.shuffle_active, image(shuffle));
		// With two tracks, shuffle from one.mp3 can only pick two.mp3.
		assertEquals("shuffle: another track", "two.mp3", trackEnds());
		shuffle.performClick();
		repeat.performClick();
		assertEquals(R.drawable.repeat_inactive, image(repeat));
		// With both off and two.mp3 last in the queue, its end leaves nothing to play, so the
		// service stops itself.
		mediaPlayer().invokeCompletionListener();
		waitFor("off: the queue ends", () -> shadowOf(service.get()).isStoppedBySelf());
	}

	/** A track the player cannot open is reported and passed over, stepping back as stepping on. */
	@Test
	public void aTrackThatCannotBeOpenedIsPassedOver() throws Exception {
		DrawerActivity drawer = openSyncFolder();
		clickOption(drawer, R.string.play_all_music);
		deliver();
		assertEquals("one.mp3", nowPlaying(null));
		assertArrayEquals(one(), played());
		// The local path of one.mp3's cached copy, which later plays use instead of the proxy.
		String cached = PlaybackService.getPlaylist().get(0).getLocalPath();
		// Its tags are read once it is cached.
		waitFor("one.mp3 cached", () -> queue().get(0).equals("First Song"));
		// Opening that cached path now throws, so the next attempt to play one.mp3 fails at once.
		ShadowMediaPlayer.addException(DataSource.toDataSource(cached), new IOException("unreadable"));
		player = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		String first = dataSource();
		player.get().findViewById(R.id.music_player_btn_next).performClick();
		deliver();
		assertEquals("two.mp3", nowPlaying(first));

		player.get().findViewById(R.id.music_player_btn_prev).performClick();
		deliver();
		// After the failed open the player is back to idle with the error toast shown, and it has
		// not moved on by itself.
		waitFor("one.mp3 reported", () -> app.getString(R.string.playback_error__).equals(ShadowToast.getTextOfLatestToast())
				&& mediaPlayer().getState() == ShadowMediaPlayer.State.IDLE);
		player.get().findViewById(R.id.music_player_btn_next).performClick();
		deliver();
		// nowPlaying(null) accepts any started source, since two.mp3 may get the same one it had
		// before.
		assertEquals("two.mp3", nowPlaying(null));
	}

	/** Drags the player's seek bar to this share of its length; the seek completes when the main looper next runs. */
	private void seekAt(float share) {
		SeekBar seek = player.get().findViewById(R.id.music_player_seek);
		waitFor("duration", () -> seek.getMax() == 60000);
		// The touch point is the share of the bar's full width, padding ignored, so 0.75 lands
		// somewhat short of 45000 ms.
		float x = seek.getWidth() * share, y = seek.getHeight() / 2f;
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		seek.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Seeks to the middle of the track and waits until the player is there. */
	private void seekHalfway() {
		seekAt(0.5f);
		// Past 20000 ms, a third of the 60000 ms track, counts as having reached the middle.
		waitFor("sought", () -> players.get(0).getCurrentPosition() > 20000);
	}

	/** Waits, without running the main looper, until the service has posted two more progress updates. */
	private void progressPosted() throws InterruptedException {
		// Only the test thread sleeps here, so the main looper does not run and a seek posted to
		// it stays pending. The wait gives up after 20 s.
		long end = System.currentTimeMillis() + 20000;
		// The starting count is read once, so the loop waits for two updates counted after the
		// call.
		for (int from = updates.get(); updates.get() < from + 2; Thread.sleep(10))
			assertTrue("timed out waiting for progress", System.currentTimeMillis() < end);
	}

	/** A seek made while paused leaves the track paused at the new place. */
	@Test
	public void aSeekWhilePausedStaysPaused() throws Exception {
		DrawerActivity drawer = openSyncFolder();
		clickOption(drawer, R.string.play_all_music);
		deliver();
		assertEquals("one.mp3", nowPlaying(null));
		player = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		seekHalfway();
		player.get().findViewById(R.id.music_player_btn_play).performClick();
		deliver();
		waitFor("paused", () -> mediaPlayer().getState() == ShadowMediaPlayer.State.PAUSED);

		// The service posts its progress before the seek completes.
		seekAt(0.75f);
		// Two updates ensure at least one was posted after the seek began.
		progressPosted();
		// Idling runs the pending seek together with the progress posted before it. The track must
		// stay paused and end up past 40000 ms, near 45000 for a 0.75 drag.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.PAUSED, mediaPlayer().getState());
		assertTrue("at " + players.get(0).getCurrentPosition(), players.get(0).getCurrentPosition() > 40000);
	}

	/** Checks that the track now playing starts at (about) 0, not where the one before it was. */
	private void atTheBeginning(String what) {
		// Under 1000 ms means the track started over rather than taking the earlier track's
		// position of about 30000 ms.
		int at = players.get(0).getCurrentPosition();
		assertTrue(what + " at " + at, at < 1000);
	}

	/** A track picked in the queue (past an item without an id), a new queue and a track queued while paused start at their beginning. */
	@Test
	public void aPickedTrackAndANewQueueStartAtTheBeginning() throws Exception {
		DrawerActivity drawer = openSyncFolder();
		clickOption(drawer, R.string.play_all_music);
		deliver();
		assertEquals("one.mp3", nowPlaying(null));
		player = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		seekHalfway();
		progressPosted();
		// Queued next: an item without an id, which the link lookup for two.mp3 passes over.
		PlaybackService.playTrackNext(new PlayItem(new ResourceObject(), null), app);
		deliver();
		waitFor("queued", () -> queue().size() == 3);
		String first = dataSource();
		((ListView) player.get().findViewById(R.id.audio_queue_list)).performItemClick(null, 2, 2);
		deliver();
		assertEquals("two.mp3", nowPlaying(first));
		atTheBeginning("picked in the queue");

		seekHalfway();
		progressPosted();
		String second = dataSource();
		// Playing all music again builds a new queue, which must start one.mp3 from 0 and not at
		// the seeked place.
		clickOption(drawer, R.string.play_all_music);
		deliver();
		assertEquals("one.mp3", nowPlaying(second));
		atTheBeginning("a new queue");

		seekHalfway();
		progressPosted();
		player.get().findViewById(R.id.music_player_btn_play).performClick();
		deliver();
		waitFor("paused", () -> mediaPlayer().getState() == ShadowMediaPlayer.State.PAUSED);
		String third = dataSource();
		// Queuing a track to play next while paused starts it from the beginning and plays it.
		action(longPress(sync, "two.mp3"), app.getString(R.string.play_next));
		deliver();
		assertEquals("two.mp3", nowPlaying(third));
		atTheBeginning("queued while paused");
	}

	/** Next, with shuffle on and nothing queued, ends the service. */
	@Test
	public void nextOnShuffleWithNothingQueuedEndsTheService() {
		signUpAndLogIn("music", "secret1");
		// Logged in, but with no upload and an empty queue, the player screen has nothing to show.
		player = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
		player.get().findViewById(R.id.shuffle_button).performClick();
		player.get().findViewById(R.id.music_player_btn_next).performClick();
		deliver();
		// next with shuffle on finds nothing to play, so the service stops itself.
		waitFor("stopped", () -> shadowOf(service.get()).isStoppedBySelf());
	}

	/** A command intent without extras, such as the toggle, still takes extras and answers the defaults. */
	@Test
	public void busIntentFromAnIntentWithoutExtras() {
		// The toggle intent carries no extras. Wrapping it must still give a BusIntent whose
		// getters answer the defaults.
		BusIntent intent = new BusIntent(PlaybackService.togglePlayIntent(app));
		assertNull(intent.getStringExtra("name"));
		assertEquals(3, intent.getIntExtra(PlaybackService.EXTRA_PLAY_INDEX, 3));
		assertTrue(intent.getBooleanExtra(PlaybackService.EXTRA_KEEP_AUDIO_FOCUS, true));
		// Putting an extra works even though the wrapped intent started with none.
		intent.putExtra(PlaybackService.EXTRA_PLAY_INDEX, 1);
		assertEquals(1, intent.getIntExtra(PlaybackService.EXTRA_PLAY_INDEX, 3));
	}
}
