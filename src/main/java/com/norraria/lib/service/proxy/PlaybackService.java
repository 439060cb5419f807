/*
 * Runs audio playback as an Android service around one MediaPlayer and a static shared playlist.
 * Commands arrive either as Intents through onStartCommand, which queues them on a worker-thread
 * handler, or as BusIntents posted on EventBus, and both routes end in onHandleIntent, which edits
 * the queue and the current index before calling playCurrent. playCurrent drives prepareThenPlay,
 * which picks a local file, a direct URL or a local StreamProxy URL and starts an asynchronous
 * prepare; onPrepared and onSeekComplete then start playback, and onCompletion moves on to the
 * next entry. State and progress go back out as EventBus events, some of them sticky, plus an
 * ongoing notification whose buttons send command Intents back to the service. Failures are
 * retried up to a fixed count, with growing waits for connection errors.
 */
package com.norraria.lib.service.proxy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.activity.MusicPlayerActivity;
import com.norraria.lib.model.BusIntent;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Registers itself as every MediaPlayer listener in onCreate, so all callbacks of the single
 * mediaPlayer arrive on this instance; BaseAPIService supplies getClient and the download-link
 * callback overridden further down.
 */
public class PlaybackService extends BaseAPIService implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

	/** action strings and intent extras for service actions to take place and intercept */

	public static final String EXTRA_KEEP_AUDIO_FOCUS = "norraria.android.audio.KEEP_AUDIO_FOCUS";
	/**
	 * Holds the same string as SERVICE_ERROR_NAME; an error event uses that string as its action
	 * and also as the key of the PLAYBACK_SERVICE_ERROR ordinal it carries.
	 */
	public static final String EXTRA_ERROR = "norraria.android.audio.ERROR";
	/**
	 * START is posted from onCreate and CLOSE from onDestroy, so together they mark the service's
	 * lifetime on the bus.
	 */
	public static final String SERVICE_START_NAME = "norraria.android.audio.START";
	public static final String SERVICE_CLOSE_NAME = "norraria.android.audio.CLOSE";
	public static final String SERVICE_ERROR_NAME = "norraria.android.audio.ERROR";
	private static final String SERVICE_PREFIX = "norraria.android.audio.";

	/** auto-send to synchronize player state */
	public static final String SERVICE_STATUS = SERVICE_PREFIX + "STATUS";

	/** input from UI (play, resume, stop, pause) */
	public static final String SERVICE_PLAY_SINGLE = SERVICE_PREFIX + "PLAY_SINGLE";
	/** put this after the current track in the playlist */
	public static final String SERVICE_ENQUEUE_SINGLE_NEXT = SERVICE_PREFIX + "ENQUEUE_SINGLE_NEXT";
	/** put this at the bottom of the playlist and play it if nothing is playing */
	public static final String SERVICE_ENQUEUE_SINGLE_LAST = SERVICE_PREFIX + "ENQUEUE_SINGLE_LAST";
	/** add this list of items to playlist and play the first if nothing is playing */
	public static final String SERVICE_ENQUEUE_LIST = SERVICE_PREFIX + "ENQUEUE_LIST";

	/** jump to this item in the queue and play it */
	public static final String SERVICE_PLAY_INDEX = SERVICE_PREFIX + "PLAY_INDEX";
	/** replace the queue with the passed list and play it */
	public static final String SERVICE_PLAY_LIST = SERVICE_PREFIX +  "PLAY_ENTRY";	
	/**
	 * play if it is paused, pause if it is playing (pass 'playable' in the
	 * intent if the queue is empty)
	 */
	public static final String SERVICE_TOGGLE_PLAY = SERVICE_PREFIX + "TOGGLE_PLAY";
	/** resume playing if paused */
	public static final String SERVICE_RESUME_PLAYING = SERVICE_PREFIX + "RESUME_PLAYING";
	/** pause playback until resume or toggle intent */
	public static final String SERVICE_PAUSE = SERVICE_PREFIX + "PAUSE";
	/** seek ahead in the song 30 seconds */
	public static final String SERVICE_FORWARD_30 = SERVICE_PREFIX + "FORWARD_30";
	/** seek back in song 30 seconds */
	public static final String SERVICE_BACK_30 = SERVICE_PREFIX + "BACK_30";
	/** seek to the position in milliseconds passed in the intent */
	public static final String SERVICE_SEEK_TO = SERVICE_PREFIX + "SEEK_TO";
	/** move to the next item in the queue and play it */
	public static final String SERVICE_PLAY_NEXT = SERVICE_PREFIX + "PLAYNEXT";
	/** move to prev song in playlist and play it */
	public static final String SERVICE_PLAY_PREVIOUS = SERVICE_PREFIX + "PLAYPREVIOUS";
	/** stop playback */
	public static final String SERVICE_STOP_PLAYBACK = SERVICE_PREFIX + "STOP_PLAYBACK";

	/**
	 * REORDER and REMOVE_INDEX are built as BusIntents by reorderIntent and removeIntent rather
	 * than as service Intents; CLEAR_PLAYER stops the service only when nothing is playing.
	 */
	public static final String SERVICE_REORDER = SERVICE_PREFIX + "REORDER";
	public static final String SERVICE_CLEAR_PLAYER = SERVICE_PREFIX + "CLEAR_PLAYER";
	public static final String SERVICE_REMOVE_INDEX = SERVICE_PREFIX + "REMOVE_INDEX";
	/** in the changed broadcast, pass the new track in with here */
	public static final String SERVICE_CHANGE_NAME = SERVICE_PREFIX + "CHANGE";
	/**
	 * Actions of outgoing events: UPDATE carries the progress extras from updateProgress, LIST
	 * follows a reorder or removal, and NO_MEDIA follows a toggle that finds nothing to play.
	 */
	public static final String SERVICE_UPDATE_NAME = SERVICE_PREFIX + "UPDATE";
	public static final String SERVICE_UPDATE_LIST = SERVICE_PREFIX + "LIST";
	public static final String SERVICE_NO_MEDIA = SERVICE_PREFIX + "NO_MEDIA";

	/**
	 * Keys of the extras in each SERVICE_UPDATE_NAME event; duration, downloaded and position are
	 * filled only while the player is prepared, and the buffered flag only for stream items.
	 */
	public static final String EXTRA_IS_PLAYING = SERVICE_PREFIX + "IS_PLAYING", EXTRA_IS_PREPARED = SERVICE_PREFIX
			+ "IS_PREPARED";
	public static final String EXTRA_IS_BUFFERED = SERVICE_PREFIX + "IS_BUFFERED";
	public static final String EXTRA_DURATION = SERVICE_PREFIX + "DURATION";
	public static final String EXTRA_DOWNLOADED = SERVICE_PREFIX + "DOWNLOADED";
	public static final String EXTRA_POSITION = SERVICE_PREFIX + "POSITION";
	public static final String EXTRA_PLAY_INDEX = SERVICE_PREFIX + "EXTRA_PLAY_INDEX";
	public static final String EXTRA_REMOVE = SERVICE_PREFIX + "EXTRA_REMOVE";
	public static final String EXTRA_REORDER_FROM = SERVICE_PREFIX + "REORDER_FROM";
	public static final String EXTRA_REORDER_TO = SERVICE_PREFIX + "REORDER_TO";
	/**
	 * Same value as SERVICE_SEEK_TO, so the position put by seekIntent is the one the SEEK_TO
	 * action reads, and PLAY_SINGLE reads its start offset under this same key.
	 */
	public static final String EXTRA_SEEK_TO = SERVICE_PREFIX + "SEEK_TO";

	private static final String LOG_TAG = PlaybackService.class.getName();
	/** constants for internal adjustments and playback notification */
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Milliseconds rewound when playback resumes after a phone call, so the last moments before
	 * the interruption are heard again.
	 */
	private static final int RESUME_REWIND_TIME = 3000;
	/**
	 * playCurrent keeps trying while errorCount is below ERROR_MAX_RETRY_COUNT (4): attempts at
	 * errorCount 0 to 2 go through the proxy, and the attempt at errorCount 3 bypasses it.
	 */
	private static final int ERROR_NORMAL_RETRY_COUNT = 3;
	private static final int ERROR_MAX_RETRY_COUNT = ERROR_NORMAL_RETRY_COUNT + 1;
	/** service variables */
	private static boolean sEnabled;
	/**
	 * Shuffle, repeat mode and the playlist are static, so they outlive a single service instance
	 * within the process and can be read or set without a running service.
	 */
	private static boolean sShuffle = false;
	private static RepeatMode sRepeat = RepeatMode.Off;
	/**
	 * Created lazily by getPlaylist; read it through that accessor, since the field itself may
	 * still be null.
	 */
	private static List<PlayItem> sPlaylist = null;
	/** stage of prepare for playing */
	private boolean isPrepared = false;
	/**
	 * True only after a buffering update reports 100 percent; published in updates only for stream
	 * items.
	 */
	private boolean isBuffered = false;
	/** flag for handling notification */
	private boolean displayingNotification = false;
	/** whether the media player has been started at least once */
	private boolean mediaPlayerHasStarted = false;
	/**
	 * The worker looper and handler are created in onCreate; every Intent from onStartCommand is
	 * processed on that thread, off the main thread.
	 */
	private Looper serviceLooper;
	private ServiceHandler serviceHandler;
	private MediaPlayer mediaPlayer;
	/**
	 * Calls updateProgress every 500 ms once playback first starts; created at most once and
	 * interrupted in onDestroy.
	 */
	private Thread updateProgressThread;
	/**
	 * Local HTTP proxy for the current stream item; stop() shuts it down and clears this field.
	 */
	private StreamProxy proxy;
	/**
	 * startId of the newest start command, also set by ServiceHandler per message; stopSelfResult
	 * uses it, so the service stops only when no newer start has arrived.
	 */
	private int startId;
	private TelephonyManager telephonyManager;
	private PhoneStateListener listener;
	/**
	 * Index into the shared playlist of the entry being played; queue edits in onHandleIntent
	 * shift it so it keeps pointing at the same entry.
	 */
	private int currentPlaylistIndex;
	private PlayItem currentPlayable = null;
	/**
	 * Start offset for the next prepare, applied in onPrepared and cleared in onSeekComplete;
	 * while playing, updateProgress also writes the live position here.
	 */
	private int seekToPosition;
	private String currentAction;
	/**
	 * Set only when a call pauses playback, so the end of a call does not resume audio that was
	 * paused some other way.
	 */
	private boolean isPausedInCall = false;
	/**
	 * Last sticky events posted, kept so each can be removed before its replacement and late
	 * subscribers receive only the newest one.
	 */
	private BusIntent lastChangeBroadcast, lastUpdateBroadcast;
	/**
	 * Last buffering percent seen while prepared, used to derive the downloaded length in progress
	 * events.
	 */
	private int lastBufferPercent = 0;
	/**
	 * Retry state shared by playCurrent, handleConnectionError, onError, incrementErrorCount and
	 * gotDownloadLink; playCurrent reseeds both at the start of each series of attempts.
	 */
	private int connectionErrorWaitTime;
	private int errorCount;
	private NotificationManager mNotificationManager;

	/**
	 * Error events carry the ordinal of these constants under EXTRA_ERROR, so reordering them
	 * changes the numbers receivers see.
	 */
	public static enum PLAYBACK_SERVICE_ERROR {
		Connection, Playback, InvalidPlayable
	}

	/**
	 * One replays the same index on completion or next; All wraps from past the last entry back to
	 * index 0; Off lets the queue run out, which stops the service.
	 */
	public static enum RepeatMode {
		Off, One, All
	}

	/**
	 * True from onCreate until onDestroy begins.
	 */
	public static boolean isEnabled() {
		return sEnabled;
	}

	/**
	 * Looks the system service up on first use and caches it.
	 */
	public NotificationManager getNotificationManager() {
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		return mNotificationManager;
	}

	public static boolean isShuffle() {
		return sShuffle;
	}

	public static void setShuffle(final boolean shuffle) {
		sShuffle = shuffle;
	}

	public static RepeatMode getRepeatMode() {
		return sRepeat;
	}

	public static void setRepeatMode(final RepeatMode repeat) {
		sRepeat = repeat;
        ALog.out(repeat.toString());
	}

	/**
	 * Sets up everything later methods expect to exist: the player with this instance as each
	 * listener, the call-state listener, the EventBus registration and the worker handler that
	 * onStartCommand sends to.
	 */
	@Override
	public void onCreate() {
        super.onCreate();

		sEnabled = true;
		ALog.out("sending start event");
        // Posted before this instance registers on EventBus, so only other subscribers receive it.
        EventBus.getDefault().post(new BusIntent(SERVICE_START_NAME));

		/** setup mediaplayer */
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);

		/** setup listener to handle phone calls */
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(final int state, final String phoneNumber) {
				// Ringing or off-hook pauses only audio that is actually playing and marks it;
				// idle resumes only what a call paused.
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					if (isPausedInCall) {
						isPausedInCall = false;
						// Resumes RESUME_REWIND_TIME earlier: at 45000 ms it resumes from 42000
						// ms, and at 2000 ms from 0 because of the max.
						seekTo(Math.max(0, getPosition() - RESUME_REWIND_TIME));
						play();
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					if (isPlaying()) {
						pause(false);
						isPausedInCall = true;
					}
					break;
				}
			}
		};
		// Stopped again with LISTEN_NONE at the end of onDestroy.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

		/** start background service */
		final HandlerThread thread = new HandlerThread("PlaybackService:WorkerThread");
		// The thread must be started before getLooper, which returns null for a thread that was
		// never started.
		thread.start();

        EventBus.getDefault().register(this);

		serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper);

	}

	/**
	 * Each start command is queued to the worker thread with its startId, so commands run in
	 * arrival order without blocking the main thread; START_STICKY asks the system to recreate the
	 * service if it is killed.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);

		this.startId = startId;

		/** send the intent to the handler on the background thread */
		final Message msg = serviceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		serviceHandler.sendMessage(msg);
		return START_STICKY;

	}

    /**
     * EventBus delivers every BusIntent posted on the default bus here while registered, including
     * the service's own status events, which match no action in onHandleIntent and are only
     * logged.
     */
    public void onEvent(BusIntent intent) {
        onHandleIntent(intent);
    }

	/**
	 * Dispatcher for both command routes: it matches the action against each command string and
	 * edits the queue, currentPlaylistIndex and seekToPosition before starting playback. Unknown
	 * actions only produce the log line. It runs on the worker thread for start Intents and on the
	 * posting thread for EventBus events.
	 */
	protected void onHandleIntent(final BusIntent intent) {
		if (intent == null || intent.getAction() == null) {
			ALog.out(LOG_TAG, "Null intent received");
		} else {
			final String action = intent.getAction();

			ALog.out(LOG_TAG, "Playback service action received: " + action);

			if (action.equals(SERVICE_PLAY_SINGLE)) {
				PlayItem item = intent.getParcelableExtra("PLAYABLE_TYPE");
				currentAction = action;
				// Start offset in milliseconds for the new track, applied by onPrepared once the
				// prepare finishes.
				seekToPosition = intent.getIntExtra(SERVICE_SEEK_TO, 0);
				handlePlayTrack(item);
			} else if (action.equals(SERVICE_ENQUEUE_SINGLE_NEXT)) {
                // Inserts right after the current entry without starting playback: with five
                // entries and current index 2, the item lands at index 3. Only an empty queue
                // makes it play at once, through addItemToEndOfQueue.
                PlayItem item = intent.getParcelableExtra("PLAYABLE_TYPE");
				//if there is nothing in the q currently
				if (getPlaylist().size() == 0) {
					addItemToEndOfQueue(item);
				} else {
					//place after current playing track
					if((currentPlaylistIndex + 1) <= getPlaylist().size()) {
						getPlaylist().add(currentPlaylistIndex + 1, item);
					}
				}
			} else if (action.equals(SERVICE_ENQUEUE_SINGLE_LAST)) {
                PlayItem item = intent.getParcelableExtra("PLAYABLE_TYPE");
				addItemToEndOfQueue(item);
			} else if (action.equals(SERVICE_ENQUEUE_LIST)) {
				// Appended items start only when nothing is playing; handlePlayTrack then plays
				// the first appended item, or an equal entry already earlier in the queue, since
				// it looks the item up with indexOf.
				ArrayList<PlayItem> items = intent.getParcelableArrayListExtra("PLAYABLE_LIST");
				if (items.size() > 0) {
					getPlaylist().addAll(items);

					if (!isPlaying()) {
						seekToPosition = 0;
						handlePlayTrack(items.get(0));
					}
				}
			} else if (action.equals(SERVICE_PLAY_INDEX)) {
				// Missing or out-of-range indexes, including the default -1, are ignored.
				int index = intent.getIntExtra(EXTRA_PLAY_INDEX, -1);
				if (index >= 0 && index < getPlaylist().size()) {
					seekToPosition = 0;
					currentPlaylistIndex = index;
					setCurrentPlayable(getPlaylist().get(currentPlaylistIndex));
					playCurrent(0, 1);
				}
			} else if (action.equals(SERVICE_PLAY_LIST)) {
				// Replaces the whole queue and restarts at index 0 of the new list with no start
				// offset.
				getPlaylist().clear();
				currentPlaylistIndex = 0;
				seekToPosition = 0;
				ArrayList<PlayItem> items = intent.getParcelableArrayListExtra("PLAYABLE_LIST");
				getPlaylist().addAll(items);
				if (getPlaylist().size() > 0)
					setCurrentPlayable(getPlaylist().get(currentPlaylistIndex));
				playCurrent(0, 1);
			}

			else if (action.equals(SERVICE_TOGGLE_PLAY)) {
				// When playing, toggling pauses and posts a copy of the incoming event with its
				// action blanked; otherwise it resumes, taking the PLAYABLE_TYPE extra when no
				// item is current, and posts SERVICE_NO_MEDIA when even that is absent.
				if (isPlaying()) {
					pause(false);
                    BusIntent stop = new BusIntent(intent);
                    stop.setAction("");
                    EventBus.getDefault().post(stop);
				} else {
					if (getCurrentPlayable() == null) {
						currentAction = action;
						setCurrentPlayable(intent.getParcelableExtra("PLAYABLE_TYPE"));
					}

					if (getCurrentPlayable() != null)
						resumePlaying();
					else
                        EventBus.getDefault().post(new BusIntent(SERVICE_NO_MEDIA));
				}
			}

			else if (action.equals(SERVICE_RESUME_PLAYING)) {
				resumePlaying();
			} else if (action.equals(SERVICE_PAUSE)) {

				// Pausing applies only while actually playing, so a pause during a prepare has no
				// effect and onPrepared still starts playback.
				if (isPlaying()) {
					boolean keepAudioFocus = intent.getBooleanExtra(EXTRA_KEEP_AUDIO_FOCUS, false);
					pause(keepAudioFocus);
				}
			}

			else if (action.equals(SERVICE_BACK_30)) {
				// Relative seeks are ignored until the player is prepared.
				seekRelative(-30000);
			}

			else if (action.equals(SERVICE_FORWARD_30)) {
				seekRelative(30000);
			} else if (action.equals(SERVICE_SEEK_TO)) {
				seekTo(intent.getIntExtra(SERVICE_SEEK_TO, 0));
			}

			else if (action.equals(SERVICE_PLAY_NEXT)) {
				// Clears any pending start offset so the next track begins at its start.
				seekToPosition = 0;
				playNextEntry();
			}

			else if (action.equals(SERVICE_PLAY_PREVIOUS)) {
				seekToPosition = 0;
				playPreviousEntry();
			}

			else if (action.equals(SERVICE_STOP_PLAYBACK)) {
				// stopSelfResult stops only if no newer start command arrived after startId was
				// recorded; onDestroy then tears playback down.
				stopSelfResult(startId);
			}

			else if (action.equals(SERVICE_STATUS)) {
				// Lets a UI request an immediate progress event instead of waiting for the 500 ms
				// poll.
				updateProgress();
			} else if (action.equals(SERVICE_CLEAR_PLAYER)) {
				if(!isPlaying())
					stopSelfResult(startId);
			} else if (action.equals(SERVICE_REORDER)) {

				int from = intent.getIntExtra(EXTRA_REORDER_FROM, -1);
				int to = intent.getIntExtra(EXTRA_REORDER_TO, -1);

                ALog.out("f " + from, "t " + to);

				// Moves one entry and shifts the current index to follow the playing entry: with
				// [A,B,C,D] and B current at 1, moving 0 to 2 gives [B,C,A,D] and index 0; moving
				// 3 to 0 gives [D,A,B,C] and index 2.
				if (from >= 0 && to >= 0 && from < getPlaylist().size() && to < getPlaylist().size()) {
					PlayItem fromItem = getPlaylist().get(from);
					getPlaylist().remove(from);
					getPlaylist().add(to, fromItem);
                    ALog.out();
					if (getCurrentPlayable() != null) {
						if (from == currentPlaylistIndex) {
							currentPlaylistIndex = to;
                        } else if (from < currentPlaylistIndex && to >= currentPlaylistIndex) {
							currentPlaylistIndex--;
                        } else if (from > currentPlaylistIndex && to <= currentPlaylistIndex) {
							currentPlaylistIndex++;
						}
					}

                    EventBus.getDefault().post(new BusIntent(SERVICE_UPDATE_LIST));
				}
			} else if (action.equals(SERVICE_REMOVE_INDEX)) {
				int index = intent.getIntExtra(EXTRA_REMOVE, -1);
				// Removing an entry before the current one shifts the index down by one; removing
				// the current entry leaves the index on the entry that slid into its place, and
				// emptying the queue stops the service.
				if (index >= 0 && index < getPlaylist().size()) {
					getPlaylist().remove(index);

					if (getPlaylist().size() == 0) {
						stopSelfResult(startId);
					} else {
						if (getCurrentPlayable() != null) {
							if (index < currentPlaylistIndex && currentPlaylistIndex > 0)
								currentPlaylistIndex--;
						}
					}

                    EventBus.getDefault().post(new BusIntent(SERVICE_UPDATE_LIST));
				}
			}

		}
	}

	/**
	 * Returning null refuses binding, so all control goes through start commands and EventBus.
	 */
	@Override
	public IBinder onBind(final Intent unused) {
		ALog.out(LOG_TAG, "onBind called, but binding no longer supported.");
		return null;
	}

	/**
	 * A prepared player restarts in place; an unprepared one goes through playCurrent again, with
	 * seekToPosition deciding where onPrepared begins.
	 */
	private void resumePlaying() {
		if (getCurrentPlayable() != null) {
			if (isPrepared) {
				play();
			} else {
				playCurrent(0, 1);
			}
		}
	}

	/**
	 * Reuses the item's existing queue position or appends it: with [A,B], playing B selects index
	 * 1, while playing C appends it at index 2. indexOf relies on PlayItem's equals.
	 */
	private void handlePlayTrack(PlayItem item) {
		int playlistIndex = getPlaylist().indexOf(item);

		if (playlistIndex >= 0) {
			currentPlaylistIndex = playlistIndex;
		} else {
			getPlaylist().add(item);
			currentPlaylistIndex = getPlaylist().size() - 1;
		}

		if (getPlaylist().size() > 0)
			setCurrentPlayable(getPlaylist().get(currentPlaylistIndex));

		playCurrent(0, 1);
	}

	/**
	 * Appends and, only when nothing is playing, starts this item from its beginning.
	 */
	private void addItemToEndOfQueue(PlayItem item) {
		getPlaylist().add(item);

		if (!isPlaying()) {
			seekToPosition = 0;
			handlePlayTrack(item);
		}
	}


	/**
	 * Retry loop for starting the current item: it returns true once a prepare has been requested,
	 * with playback itself starting later in onPrepared, and false when no item is current or
	 * errorCount reaches ERROR_MAX_RETRY_COUNT. The arguments reseed the shared retry fields, so
	 * callers pass 0 and 1 for a fresh item and retries pass the running count.
	 */
	private boolean playCurrent(int errorCount, int connectionErrorWaitTime) {
        ALog.out();
		this.errorCount = errorCount;
		this.connectionErrorWaitTime = connectionErrorWaitTime;
		while (this.errorCount < ERROR_MAX_RETRY_COUNT) {
			try {
				if (getCurrentPlayable() == null) {
					BusIntent errorIntent = new BusIntent(SERVICE_ERROR_NAME);
					errorIntent.putExtra(EXTRA_ERROR, PLAYBACK_SERVICE_ERROR.InvalidPlayable.ordinal());
                    EventBus.getDefault().post(errorIntent);
					return false;
				} else {
					/** try without caching if we get to our last attempt */

					final boolean skipCache = (this.errorCount == ERROR_NORMAL_RETRY_COUNT);
					// On the attempt at errorCount 3 the proxy is skipped and the item's URL is
					// used directly.
					prepareThenPlay(getCurrentPlayable(), skipCache);
					return true;
				}
			} catch (UnknownHostException e) {
				// Host and connect failures wait with a growing backoff in handleConnectionError,
				// which raises errorCount only for stream items; other I/O and state failures
				// count one error each.
				ALog.out(LOG_TAG, "Unknown host in playCurrent");
				handleConnectionError();
			} catch (ConnectException e) {
				ALog.out(LOG_TAG, "Connect exception in playCurrent");
				handleConnectionError();
			} catch (IOException e) {
				ALog.out(LOG_TAG, "IOException on playlist entry ", e.toString());
				incrementErrorCount();
			} catch (IllegalStateException e) {
				ALog.out(LOG_TAG, "Illegal state exception trying to play entry ", e.toString());
				incrementErrorCount();
			}
		}
		return false;
	}

	/** start work to play next playlist item */
	private void playNextEntry() {
		// Picks the next index under the shuffle and repeat rules, then tries entries from there
		// until one gets its prepare requested; running past the end of the queue leaves no
		// current item and stops the service.
		ALog.out();
		currentPlaylistIndex++;

		// Shuffle undoes the increment and draws uniformly from 0 to size-1, redrawing while the
		// pick equals the current index if there are at least two entries; with one entry it
		// replays that entry.
		if (isShuffle() && getPlaylist().size() > 0) {
			currentPlaylistIndex--;

			// song completed, shuffle
			final Random r = new Random();
			final int low = 0;
			final int high = getPlaylist().size() - 1;
			int nextTrack = r.nextInt(high - low + 1) + low;
			while (getPlaylist().size() > 1 && nextTrack == currentPlaylistIndex) {
				nextTrack = r.nextInt(high - low + 1) + low;
			}

			currentPlaylistIndex = nextTrack;
		} else if (getRepeatMode() == RepeatMode.All && currentPlaylistIndex >= getPlaylist().size()) {
			// Repeat All wraps only once the increment passes the end: with 4 entries, index 3
			// becomes 4 and wraps to 0.
			currentPlaylistIndex = 0;
		} else if (getRepeatMode() == RepeatMode.One) {
			// Repeat One undoes the increment so the same entry plays again.
			currentPlaylistIndex--;
		}

		// Stops the player and proxy and clears the current item, so the loop below begins by
		// selecting the entry at the new index.
		stop();
		setCurrentPlayable(null);

		// Keeps going until a prepare has been requested or no entry is selected. An entry that
		// fails on every attempt is passed over for the one after it.
		do {
			// A non-null item here means playCurrent gave up on it, so the loop advances past it.
			if (getCurrentPlayable() != null) {
				currentPlaylistIndex++;
				setCurrentPlayable(null);
			}
			if (getCurrentPlayable() == null && currentPlaylistIndex < getPlaylist().size()) {
				setCurrentPlayable(getPlaylist().get(currentPlaylistIndex));
			}
		} while (getCurrentPlayable() != null && !playCurrent(0, 1));
        ALog.out();
		if (getCurrentPlayable() == null) {
			// TODO Notify that playlist is finished
			stopSelfResult(startId);
		}
	}

	/**
	 * Steps back one entry without shuffle or repeat rules and keeps stepping back past entries
	 * that fail. Stepping below index 0 selects nothing and plays nothing, and unlike
	 * playNextEntry the service is not stopped.
	 */
	private void playPreviousEntry() {
		currentPlaylistIndex--;

		stop();
		setCurrentPlayable(null);

		// An entry that fails on every attempt is passed over for the one before it.
		do {
			if (getCurrentPlayable() != null) {
				currentPlaylistIndex--;
				setCurrentPlayable(null);
			}
			if (getCurrentPlayable() == null && currentPlaylistIndex >= 0 &&
                    currentPlaylistIndex < getPlaylist().size()) {
				setCurrentPlayable(getPlaylist().get(currentPlaylistIndex));
			}
		} while (getCurrentPlayable() != null && !playCurrent(0, 1));
	}

	/** clear previous track, play next track */
	private void finishTrackAndPlayNext() {
		playNextEntry();
	}

	/**
	 * Reports 0 until the player is prepared.
	 */
	private synchronized int getPosition() {
		int currentPosition = 0;

		if (isPrepared)
			currentPosition = mediaPlayer.getCurrentPosition();
		return currentPosition;
	}

	private synchronized boolean isPlaying() {
		return isPrepared && mediaPlayer.isPlaying();
	}

	/**
	 * Clearing seekToPosition first keeps onSeekComplete from treating this seek as a start offset
	 * and calling startPlaying again; seekTo below does the same.
	 */
	private synchronized void seekRelative(final int msec) {
		if (isPrepared) {
			seekToPosition = 0;
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + msec);
		}
	}

	private synchronized void seekTo(final int msec) {
		if (isPrepared) {
			seekToPosition = 0;
			mediaPlayer.seekTo(msec);
		}
	}

	/** starts an asynchronous download and plays the file when it is finished */
	private void prepareThenPlay(final Playable playable, final boolean skipProxy) throws IllegalArgumentException,
            IllegalStateException, IOException {
		// Chooses the data source and starts an asynchronous prepare whose result arrives in
		// onPrepared or onError. A stream with an id but no URL first requests a download link and
		// returns; a stream with a URL plays directly or through a new StreamProxy; any other item
		// plays from its local path.
		String realUrl;
        ALog.out("nocache = " + skipProxy);

		// Stopping first also clears proxy, so the proxy branch below builds a new StreamProxy for
		// this item.
		stop();

		if (playable.isStream()) {
            ALog.out("playable is stream");

			if (playable.getUrl() == null && playable.getId() != null) {
                ALog.out("download url not present");

                // Returns without preparing; the item is prepared later only when gotDownloadLink
                // receives a link for a queued item with this id. playCurrent has already counted
                // this call as a started attempt.
                ResourceObject resource = DataEngine.getEngine().resourceForID(playable.getId());
                ALog.out("found backing resource, fetching link");
                getClient().getResourceDownloadLink(resource, true, true);

				return;
			} else {
                ALog.out("download required");
                if (skipProxy) {
                    realUrl = playable.getUrl();
                } else {
                    if (proxy == null) {
                        // The proxy is given the item's local path, and its completion listener
                        // reruns playCurrent with the current errorCount only when the player is
                        // still not prepared, so a finished download can start playback that
                        // streaming did not.
                        proxy = new StreamProxy(new File(playable.getLocalPath()),
                                new StreamProxy.StreamListener() {

                                    @Override
                                    public void onDownloadComplete() {
                                        if (!isPrepared && !isPlaying()) {
                                            ALog.out("manually start playing");
                                            playCurrent(errorCount, 1);
                                        }
                                    }
                                });
                        proxy.init();
                        proxy.start();
                    }
                    realUrl = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), playable.getUrl());
                }
            }
		} else {
            ALog.out("Playable already downloaded and complete");
			realUrl = playable.getLocalPath();
		}

        ALog.out();

		// Posts a status event before preparing, so listeners see the new item with isPrepared
		// false.
		updateProgress();

		// set up media player and start when ready
		synchronized (this) {
			// Holds the instance lock so onDestroy cannot release and drop the player between the
			// null check and prepareAsync.
			if (mediaPlayer != null) {
				// reset returns the player to the idle state, where setDataSource is accepted,
				// whatever state the last track left it in.
				mediaPlayer.reset();

				mediaPlayer.setDataSource(realUrl);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                ALog.out();
				ALog.out("Preparing: " + realUrl);
				mediaPlayer.prepareAsync();
				ALog.out("Waiting for prepare");
			}
		}
	}

	/** this only plays if prepared, otherwise it just logs */
	private synchronized void play() {
		// Starting also refreshes the notification and replaces the sticky SERVICE_CHANGE_NAME
		// event, so a subscriber registering later still receives the playing item.
		if (isPrepared && (getCurrentPlayable() != null)) {
            ALog.out("play " + getCurrentPlayable().getId() );
			mediaPlayer.start();
			mediaPlayerHasStarted = true;
			presentPlayingNotification();
			if (lastChangeBroadcast != null) {
                EventBus.getDefault().removeStickyEvent(lastChangeBroadcast);
            }

            lastChangeBroadcast = new BusIntent(SERVICE_CHANGE_NAME);
            lastChangeBroadcast.putExtra("PLAYABLE_TYPE", getCurrentPlayable());

            EventBus.getDefault().postSticky(lastChangeBroadcast);
		} else {
			ALog.out("play - not prepared");
		}
	}

	/**
	 * Builds the ongoing notification from the current item's title, so it needs a non-null
	 * current item. The button shows pause while the player is playing and play otherwise, which
	 * is why pause calls this after pausing.
	 */
	private void presentPlayingNotification() {
		final RemoteViews views = new RemoteViews(getPackageName(), R.layout.audio_notification);

		Intent playerIntent;
		PendingIntent pendingIntent;

		views.setTextViewText(R.id.audio_notif_tv_title, getString(R.string.now_playing));
		views.setTextViewText(R.id.audio_notif_tv_subtitle, getCurrentPlayable().getTitle());

		int image = R.drawable.jdi_ic_media_play;
		if (mediaPlayer.isPlaying())
			image = R.drawable.jdi_ic_media_pause;
		views.setImageViewResource(R.id.audio_notif_btn_play_pause, image);

        // Each button gets a service PendingIntent with request code 0; they stay distinct because
        // their Intents differ in action, and a tap arrives in onStartCommand.
        pendingIntent = PendingIntent.getService(this, 0, togglePlayIntent(this), 0);
		views.setOnClickPendingIntent(R.id.audio_notif_btn_play_pause, pendingIntent);

        pendingIntent = PendingIntent.getService(this, 0, stopIntent(this), 0);
		views.setOnClickPendingIntent(R.id.audio_notif_btn_stop, pendingIntent);

        pendingIntent = PendingIntent.getService(this, 0, nextIntent(this), 0);
		views.setOnClickPendingIntent(R.id.audio_notif_btn_next, pendingIntent);

		playerIntent = new Intent(this, MusicPlayerActivity.class);

        pendingIntent = PendingIntent.getActivity(this, 0, playerIntent, 0);

		final NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
		notification.setSmallIcon(R.drawable.jdi_ic_media_play).setAutoCancel(false).setContent(views)
				.setContentIntent(pendingIntent).setContentTitle(getString(R.string.now_playing))
				.setContentText(getCurrentPlayable().getTitle());

		// The ticker text is set only on the first posting, not on each refresh.
		if (!displayingNotification)
			notification.setTicker(getString(R.string.now_playing));

        Notification finishedNotification = notification.build();
        // NO_CLEAR and ONGOING keep the notification from being swiped away; onDestroy cancels it
        // by NOTIFICATION_ID.
        finishedNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		getNotificationManager().notify(NOTIFICATION_ID, finishedNotification);
		displayingNotification = true;
	}

	/**
	 * pauses playback if prepared and refreshes the notification
	 */
	private synchronized void pause(final boolean keepAudioFocus) {
		if (isPrepared) {
            ALog.out(LOG_TAG, "pause");
			mediaPlayer.pause();
		}

		// Refreshing after the pause makes the notification show the play icon.
		presentPlayingNotification();
		stopForeground(true);
	}

	/**
	 * stops playback if prepared and shuts down the stream proxy
	 */
	private synchronized void stop() {
        // Leaves the player stopped; prepareThenPlay resets it before the next source. Clearing
        // isPrepared first makes every isPrepared-guarded query treat the player as not ready from
        // here on.
        ALog.out();

		if (isPrepared) {
			isPrepared = false;
			mediaPlayer.stop();
		}

		if (proxy != null) {
			proxy.stop();
			proxy = null;
		}

        ALog.out();
	}

	/**
	 * Runs when prepareAsync finishes. A pending start offset is applied first and playback then
	 * starts from onSeekComplete; otherwise playback starts right away.
	 */
	@Override
	public void onPrepared(final MediaPlayer mp) {
        ALog.out();
		// The null check keeps a player that onDestroy has already dropped from being marked
		// prepared.
		synchronized (this) {
			if (mediaPlayer != null) {
				isPrepared = true;
			}
		}

		if (seekToPosition > 0) {
            ALog.out(LOG_TAG, "Seeking to starting position: " + seekToPosition);
			mp.seekTo(seekToPosition);
		} else {
			startPlaying();
		}
	}

	@Override
	public void onSeekComplete(final MediaPlayer mp) {
        ALog.out(LOG_TAG, "Seek complete");

		// Only a seek made for a start offset resumes playback here; user seeks clear
		// seekToPosition beforehand and end without starting.
		if (seekToPosition > 0) {
			seekToPosition = 0;
			startPlaying();
		}
	}

	/**
	 * Starts playback and, on the first start in this instance's life, the progress poller.
	 */
	private void startPlaying() {
		play();

		if (updateProgressThread == null) {
			updateProgressThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The loop ends only on interrupt, which onDestroy sends; an interrupt
					// arriving outside sleep is seen at the next sleep, which then throws at once.
					while (true) {
						updateProgress();
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			});
			updateProgressThread.start();
		}
	}

	/**
	 * Teardown order: stop playback and the proxy, drop the notification, stop the poller, release
	 * the player under the lock, then unregister from EventBus, remove the sticky change event,
	 * announce SERVICE_CLOSE_NAME and stop listening to calls.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		sEnabled = false;
        ALog.out(LOG_TAG, "Service exiting");

		stop();

		getNotificationManager().cancel(NOTIFICATION_ID);

		if (updateProgressThread != null) {
			updateProgressThread.interrupt();

			try {
				// Waits at most one second for the poller to finish its current update.
				updateProgressThread.join(1000);
			} catch (InterruptedException e) {
                ALog.out(LOG_TAG, "", e.toString());
			}
		}

		synchronized (this) {
			if (mediaPlayer != null) {
				// A player that never started is not released; its listeners are cleared instead
				// so no further callback reaches this instance.
				if (mediaPlayerHasStarted)
					mediaPlayer.release();
				else {
					mediaPlayer.setOnBufferingUpdateListener(null);
					mediaPlayer.setOnCompletionListener(null);
					mediaPlayer.setOnErrorListener(null);
					mediaPlayer.setOnInfoListener(null);
					mediaPlayer.setOnPreparedListener(null);
					mediaPlayer.setOnSeekCompleteListener(null);
				}
				mediaPlayer = null;
			}
		}

        EventBus.getDefault().unregister(this);

		stopForeground(true);
		if (lastChangeBroadcast != null)
            EventBus.getDefault().removeStickyEvent(lastChangeBroadcast);

        EventBus.getDefault().post(new BusIntent(SERVICE_CLOSE_NAME));

		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onBufferingUpdate(final MediaPlayer mp, final int percent) {

        ALog.out("buffering :" + percent);
		// isBuffered follows each report and is true only at 100; the percent is stored and
		// published only once the player is prepared.
		if (percent == 100)
			isBuffered = true;
		else
			isBuffered = false;

		if (isPrepared) {
			lastBufferPercent = percent;
			updateProgress();
		}
	}

	/** sends a message to the UI announcing current progress */
	private void updateProgress() {
		// Nothing is posted once onDestroy has dropped the player.
		if (mediaPlayer == null) {
			return;
		}

		if (lastUpdateBroadcast != null) {
            EventBus.getDefault().removeStickyEvent(lastUpdateBroadcast);
            lastUpdateBroadcast = null;
        }

        BusIntent update = new BusIntent(SERVICE_UPDATE_NAME);
        update.putExtra("PLAYABLE_TYPE", getCurrentPlayable());

		update.putExtra(EXTRA_IS_PLAYING, mediaPlayer.isPlaying());
		update.putExtra(EXTRA_IS_PREPARED, isPrepared);

		if (getCurrentPlayable() != null && getCurrentPlayable().isStream())
			update.putExtra(EXTRA_IS_BUFFERED, isBuffered);

        // Items reporting needsMetadata get title and artist read from the file's tag on each
        // update while they keep reporting it; read failures are swallowed and leave the item
        // unchanged.
        if ((getCurrentPlayable() != null) && (getCurrentPlayable().needsMetadata())) {
            try {
                AudioFile audioFile = AudioFileIO.read(new File(getCurrentPlayable().getLocalPath()));
                Tag tag = audioFile.getTag();
                if (tag != null) {
                    String title = tag.getFirst(FieldKey.TITLE);
                    String artist = tag.getFirst(FieldKey.ARTIST);

                    getCurrentPlayable().setMetadata(title, artist);
                }
            } catch (CannotReadException cre) {

            } catch (IOException ioe) {

            } catch (TagException e) {

            } catch (ReadOnlyFileException e) {

            } catch (InvalidAudioFrameException e) {
            }
        }

		if (isPrepared) {
			int duration = mediaPlayer.getDuration();
			// While playing, seekToPosition holds the live playback position. This is why the
			// commands that start another track reset it to 0 first. It is left alone while
			// paused or preparing, so that a seek then is not taken for a start offset.
			int position = mediaPlayer.getCurrentPosition();
			if (mediaPlayer.isPlaying())
				seekToPosition = position;

            // When MediaPlayer reports no duration, the track length is read from the file header
            // in seconds and scaled: 215 s gives 215000 ms. Failures leave the duration at 0.
            if(duration == 0 && (getCurrentPlayable() != null)) {
                try {
                    AudioFile f = AudioFileIO.read(new File(getCurrentPlayable().getLocalPath()));
                    duration = f.getAudioHeader().getTrackLength() * 1000;
                } catch (CannotReadException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (TagException e) {
                    e.printStackTrace();
                } catch (ReadOnlyFileException e) {
                    e.printStackTrace();
                } catch (InvalidAudioFrameException e) {
                    e.printStackTrace();
                }
            }

			update.putExtra(EXTRA_DURATION, duration);
			// Downloaded length is the buffered share of the duration: 200000 ms at 45 percent
			// gives 90000 ms.
			update.putExtra(EXTRA_DOWNLOADED, (int) (duration * (lastBufferPercent / 100.0)));
			update.putExtra(EXTRA_POSITION, position);
		}

        EventBus.getDefault().post(update);
	}

	/**
	 * Also runs after onError returns false, since MediaPlayer then reports completion; either way
	 * the queue advances with no start offset.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
        ALog.out(LOG_TAG, "onComplete()");

		synchronized (this) {
			if (!isPrepared)
                ALog.out(LOG_TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
		}

		seekToPosition = 0;
		finishTrackAndPlayNext();
	}

	/**
	 * Raises the shared count and, once it reaches or passes ERROR_MAX_RETRY_COUNT, posts a
	 * Playback error event and shows a toast through the application context.
	 */
	private void incrementErrorCount() {
		errorCount++;
        ALog.out(LOG_TAG, "Media player increment error count:" + errorCount);

		if (errorCount >= ERROR_MAX_RETRY_COUNT) {
            BusIntent intent = new BusIntent(PlaybackService.SERVICE_ERROR_NAME);
            intent.putExtra(EXTRA_ERROR, PLAYBACK_SERVICE_ERROR.Playback.ordinal());
            EventBus.getDefault().post(intent);

			Toast.makeText(GridApplication.getGlobalContext(), R.string.playback_error__, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Backoff for host and connect failures: the wait starts at the 1 ms playCurrent is given and
	 * grows fivefold to 5, 25, 125, 625, 3125 and 15625 ms; the next step, 78125, passes
	 * RETRY_SLEEP_TIME, so a Connection error is posted, the player reset and the wait set to
	 * 30000 ms. The calling thread sleeps in every case.
	 */
	private void handleConnectionError() {
		connectionErrorWaitTime *= 5;

		if (connectionErrorWaitTime > RETRY_SLEEP_TIME) {
            ALog.out(LOG_TAG, "Connection failed.  Resetting mediaPlayer and trying again in 30 seconds.");

            BusIntent intent = new BusIntent(PlaybackService.SERVICE_ERROR_NAME);
            intent.putExtra(PlaybackService.EXTRA_ERROR, PLAYBACK_SERVICE_ERROR.Connection.ordinal());
            EventBus.getDefault().post(intent);

			// Only stream items count connection failures toward errorCount, the value that ends
			// playCurrent's loop.
			if (getCurrentPlayable().isStream())
				errorCount++;

			// Every later connection error in this series takes this branch too, since 30000 times
			// 5 is above the limit.
			connectionErrorWaitTime = RETRY_SLEEP_TIME;

			isPrepared = false;

			mediaPlayer.reset();
		} else {
            ALog.out(LOG_TAG, "Connection error. Waiting for " + connectionErrorWaitTime + " milliseconds.");
		}

		SystemClock.sleep(connectionErrorWaitTime);
	}

	/**
	 * Milliseconds; both the backoff ceiling and the wait used once it is passed.
	 */
	private static final int RETRY_SLEEP_TIME = 30000;

	/**
	 * Resets the player and counts the error, then retries: at errorCount 1 or 2 the current item
	 * is prepared again normally; at 3 a stream is retried without the proxy, while a local item
	 * gets a second increment to 4, which posts the Playback error. True marks the error handled;
	 * false lets MediaPlayer call onCompletion, which moves to the next entry.
	 */
	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        ALog.out(LOG_TAG, "onError(" + what + ", " + extra + ")");

		synchronized (this) {
			if (!isPrepared)
                ALog.out(LOG_TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
		}

		isPrepared = false;
		mediaPlayer.reset();
		incrementErrorCount();

		if (errorCount < ERROR_NORMAL_RETRY_COUNT) {
			playCurrent(errorCount, 1);
			return true;
		} else if (errorCount < ERROR_MAX_RETRY_COUNT) {
			/** try without cache */
			if (getCurrentPlayable().isStream()) {
				playCurrent(errorCount, 1);
				return true;
			} else
				incrementErrorCount();
		}

		// otherwise fall through and do nothing since we've already tried
		// everything multiple times
		return false;
	}

	/**
	 * Info events are only logged; false tells MediaPlayer they were not handled.
	 */
	@Override
	public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
        ALog.out(LOG_TAG, "onInfo(" + what + ", " + extra + ")");
		return false;
	}

	/**
	 * Runs on the worker looper from onCreate, wrapping each queued start Intent in a BusIntent
	 * and dispatching it like an EventBus command.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(final Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(final Message msg) {
            // Records the startId of the command being handled, so a stop inside it uses that id.
            startId = msg.arg1;
            Intent actionIntent = (Intent)msg.obj;
            BusIntent intent = new BusIntent(actionIntent);
            onHandleIntent(intent);
		}
	}

	/**
	 * Each helper builds the matching command Intent and starts the service with it, which creates
	 * the service if it is not running.
	 */
	public static void playTrack(final PlayItem item, final Context context) {
		context.startService(playIntent(item, context));
	}

	public static void playTrackList(final ArrayList<PlayItem> items, final Context context) {
		context.startService(playList(items, context));
	}

	public static void enqueueTrackList(final ArrayList<PlayItem> items, final Context context) {
		context.startService(enqueueList(items, context));
	}

	public static void playTrackNext(final PlayItem item, final Context context) {
		context.startService(enqueueNextIntent(item, context));
	}

	public static void playTrackLast(final PlayItem item, final Context context) {
        context.startService(enqueueLastIntent(item, context));
	}

	/**
	 * The Intent builders address this service class explicitly and put the item under
	 * PLAYABLE_TYPE, the key onHandleIntent reads; togglePlay, stop and next also serve as
	 * notification button targets.
	 */
	public static Intent playIntent(final PlayItem item, final Context context) {
		final Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(SERVICE_PLAY_SINGLE);
		intent.putExtra("PLAYABLE_TYPE", item);
		return intent;
	}

	public static Intent enqueueNextIntent(final PlayItem item, final Context context) {
		final Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(SERVICE_ENQUEUE_SINGLE_NEXT);
		intent.putExtra("PLAYABLE_TYPE", item);
		return intent;
	}

	public static Intent enqueueLastIntent(final PlayItem item, final Context context) {
		final Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(SERVICE_ENQUEUE_SINGLE_LAST);
		intent.putExtra("PLAYABLE_TYPE", item);
		return intent;
	}

	public static Intent playIndexIntent(final int index, final Context context) {
		final Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(SERVICE_PLAY_INDEX);
		intent.putExtra(EXTRA_PLAY_INDEX, index);
		return intent;
	}

	public static Intent stopIntent(final Context context) {
		final Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(SERVICE_STOP_PLAYBACK);
		return intent;
	}

	public static Intent togglePlayIntent(final Context context) {
		final Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(SERVICE_TOGGLE_PLAY);
		return intent;
	}

	public static Intent nextIntent(final Context context) {
		final Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(SERVICE_PLAY_NEXT);
		return intent;
	}

	public static Intent prevIntent(final Context context) {
		final Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(SERVICE_PLAY_PREVIOUS);
		return intent;
	}

	/**
	 * Unlike the Intent builders, these return BusIntents; they reach onHandleIntent through
	 * onEvent when posted on the default EventBus while the service is registered, not through
	 * startService.
	 */
	public static BusIntent reorderIntent(final Context context, int from, int to) {
        BusIntent intent = new BusIntent(PlaybackService.SERVICE_REORDER);
		intent.putExtra(PlaybackService.EXTRA_REORDER_FROM, from);
		intent.putExtra(PlaybackService.EXTRA_REORDER_TO, to);
		return intent;
	}

	public static BusIntent removeIntent(final Context context, final int index) {
		BusIntent intent = new BusIntent(SERVICE_REMOVE_INDEX);
		intent.putExtra(EXTRA_REMOVE, index);
		return intent;
	}

	public static BusIntent seekIntent(final Context context, final int position) {
		BusIntent intent = new BusIntent(SERVICE_SEEK_TO);
		intent.putExtra(EXTRA_SEEK_TO, position);
		return intent;
	}

	/**
	 * Whole-list builders put the items under PLAYABLE_LIST; PLAY_LIST replaces the queue,
	 * ENQUEUE_LIST appends to it.
	 */
	public static Intent playList(final ArrayList<PlayItem> list, final Context context) {
		final Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(SERVICE_PLAY_LIST);
		intent.putParcelableArrayListExtra("PLAYABLE_LIST", list);
		return intent;
	}

	public static Intent enqueueList(final ArrayList<PlayItem> list, final Context context) {
		final Intent intent = new Intent(context, PlaybackService.class);
		intent.setAction(SERVICE_ENQUEUE_LIST);
		intent.putParcelableArrayListExtra("PLAYABLE_LIST", list);
		return intent;
	}

    /**
     * Finds the queued item with the resource's id, stores the link on it and prepares it,
     * skipping the proxy when errorCount is at the last-attempt value 3. Failures are handled as
     * in playCurrent but without its retry loop, so nothing is attempted again here. A null link
     * or no matching item does nothing.
     */
    @Override
    public void gotDownloadLink(ResourceObject resourceObject, String downloadLink) {
        super.gotDownloadLink(resourceObject, downloadLink);
        ALog.out("got download link:" + downloadLink);
        Playable playable = getPlayableByID(resourceObject.getResourceID());

        if (downloadLink != null && playable != null) {
            playable.updateURL(downloadLink);

            try {
                prepareThenPlay(playable, errorCount == ERROR_NORMAL_RETRY_COUNT);
            } catch (UnknownHostException e) {
                ALog.out(LOG_TAG, "Unknown host in playCurrent");
                handleConnectionError();
            } catch (ConnectException e) {
                ALog.out(LOG_TAG, "Connect exception in playCurrent");
                handleConnectionError();
            } catch (IOException e) {
                ALog.out(LOG_TAG, "IOException on playlist entry ", e.toString());
                incrementErrorCount();
            } catch (IllegalStateException e) {
                ALog.out(LOG_TAG, "Illegal state exception trying to play entry ", e.toString());
                incrementErrorCount();
            }
        }

    }

    /**
     * Linear scan returning the first queued item whose id equals the given one, or null for a
     * null id or no match.
     */
    private Playable getPlayableByID(String id) {
        ALog.out("looking for id:" + id);
        if(id == null) { return null; }
        Playable result = null;

        for(PlayItem item : getPlaylist()) {
            if(id.equals(item.getId())) {
                ALog.out("found playitem");
                result = item;
                break;

            }

        }

        return result;
    }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) {

    }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) {

    }

    @Override
    public void removedShare(boolean success, ShareObject share) {

    }

    /**
     * Creates the list on first use and returns that same list object to every caller, so edits
     * made through it change the service's queue directly.
     */
    public static List<PlayItem> getPlaylist() {
        if(sPlaylist == null){
            sPlaylist = new ArrayList<PlayItem>();
        }

        return sPlaylist;
    }

    private PlayItem getCurrentPlayable() { return currentPlayable; }

    /**
     * Keeps the items' playing flags in step: the old current item is cleared and the new one set,
     * and passing null only clears.
     */
    private void setCurrentPlayable(PlayItem item) {
        if(currentPlayable != null){
            currentPlayable.setPlaying(false);
        }
        currentPlayable = item;

        if(currentPlayable != null) {
            currentPlayable.setPlaying(true);
        }
    }
}
