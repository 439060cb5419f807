/*
 * Runs a music player screen that shows and controls a playback service. Buttons, list taps, drags
 * and the seek bar send commands to PlaybackService, either through startService or as intents
 * posted on the EventBus. The title, play button, seek bar and queue list are refreshed from the
 * BusIntent events the service posts back, which arrive between onResume and onPause. The queue
 * shows the service's playlist through PlayListAdapter. A help ViewFlipper is paged by horizontal
 * flings that SwipeListener detects, and four indicator images track the current page.
 */
package com.norraria.lib.fragment;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ViewFlipper;

import com.norraria.lib.R;
import com.norraria.lib.model.BusIntent;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.SkinManager;
import com.norraria.util.ALog;
import com.mobeta.android.dslv.DragSortListView;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * The fragment is its own listener for clicks, seek bar changes, list item taps and
 * DragSortListView drops and removals, so each of those callbacks below turns a user action into a
 * service command.
 */
public class MusicPlayerFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        DragSortListView.DropListener, AdapterView.OnItemClickListener, DragSortListView.RemoveListener {
    /**
     * Callbacks for a recognised horizontal fling. Both do nothing by default, so a subclass
     * overrides only the directions it needs.
     */
    public abstract class SwipeHandler {
        public void onLeft() {
        }

        public void onRight() {
        }
    }

    /**
     * Turns raw gestures into left or right swipes for the help flipper. Of the gesture callbacks,
     * only onFling does any work.
     */
    public class SwipeListener implements GestureDetector.OnGestureListener {
        /**
         * Pixel and pixel-per-second limits: a fling may drift at most 250 vertically, must travel
         * more than 120 horizontally and must move faster than 200 horizontally.
         */
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        private SwipeHandler handler;

        public SwipeHandler getHandler() {
            return this.handler;
        }

        public void setHandler(SwipeHandler handler) {
            this.handler = handler;
        }

        /**
         * Returning true claims the touch stream at ACTION_DOWN. Without it, the GestureDetector
         * would never see the later events it needs to report a fling.
         */
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Returns true only when a handler consumed the fling. Too much vertical drift, too short
         * or slow a move, or no handler all give false.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            ALog.out();
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                return false;
            }
            // Finger moving right to left is a left swipe. For example, a fling from x=400 to
            // x=250 covers 150 > 120 and calls onLeft. If that test passes but no handler is set,
            // the right-swipe branch is not tried and the method returns false.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                if (this.handler != null) {
                    this.handler.onLeft();
                    return true;
                }
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && this.handler != null) {
                this.handler.onRight();
                return true;
            }
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        public void onShowPress(MotionEvent e) {
        }

        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    /**
     * Shows the service's playlist rows, reusing ArrayAdapter's inflation of row_file_drag and its
     * text binding of tv_file_name, then adding the icons and drag handle.
     */
    class PlayListAdapter extends ArrayAdapter<PlayItem> {
        public PlayListAdapter(List<PlayItem> items) {
            super(MusicPlayerFragment.this.getActivity(), R.layout.row_file_drag, R.id.tv_file_name, items);
        }

        /**
         * A row view new to this call gets a ViewHolder stored in its tag. A recycled row already
         * carries one, so the findViewById lookups run once per inflated view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // ArrayAdapter returns convertView itself when it recycles, so a different object
            // means a freshly inflated row that has no holder yet.
            if (v != convertView && v != null) {
                ViewHolder holder = new ViewHolder();
                holder.name = v.findViewById(R.id.tv_file_name);
                holder.meta = v.findViewById(R.id.tv_file_meta);
                holder.icon = v.findViewById(R.id.iv_file_icon);
                holder.dragger = v.findViewById(R.id.drag_handle);
                holder.downloaded = v.findViewById(R.id.iv_downloaded);
                holder.playing = v.findViewById(R.id.iv_playing);
                v.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) v.getTag();
            if (getItem(position).isPlaying()) {
                holder.playing.setVisibility(View.VISIBLE);
            } else {
                holder.playing.setVisibility(View.INVISIBLE);
            }
            // Stream items hide the downloaded marker and all other items show it. INVISIBLE,
            // rather than GONE, keeps the row layout the same width either way.
            if (getItem(position).isStream()) {
                holder.downloaded.setVisibility(View.INVISIBLE);
            } else {
                holder.downloaded.setVisibility(View.VISIBLE);
            }
            holder.name.setText(getItem(position).getTitle());
            holder.meta.setText(getItem(position).getSubtitle());
            holder.icon.setImageResource(R.drawable.file_type_music);
            // The handle follows the list's drag setting, which the edit button toggles, so rows
            // drawn while the info panel is open show no handle.
            if (mListView.isDragEnabled()) {
                holder.dragger.setVisibility(View.VISIBLE);
            } else {
                holder.dragger.setVisibility(View.GONE);
            }
            return v;
        }

        /**
         * Cached child views of one row, so rebinding a recycled row needs no view lookups.
         */
        private class ViewHolder {
            public ImageView downloaded;
            public ImageView dragger;
            public ImageView icon;
            public TypedTextView meta;
            public TypedTextView name;
            public ImageView playing;

            private ViewHolder() {
            }
        }
    }

    private static final int SEEK_THROTTLE = 5;
    private PlayListAdapter mAdapter;
    private ViewFlipper mFlipper;
    private LinearLayout mHelpContainer;
    private DragSortListView mListView;
    /**
     * Last item reported by a service update, or null. It is replayed when the service reports it
     * has no media.
     */
    private PlayItem mPlayItem = null;
    private ImageButton mPlayButton;
    private ImageButton mRepeatButton, mShuffleButton;
    private SeekBar seek;
    private TypedTextView subtitle;
    private ImageView pageInd1, pageInd2, pageInd3, pageInd4;

    private TypedTextView title;

    /**
     * Time in milliseconds of the last seek sent while dragging. It limits onProgressChanged to
     * one seek per 200 ms.
     */
    private long lastSeekSent = 0L;

    public MusicPlayerFragment() {
    }

    /**
     * Inflates the player, optionally tints it with the brand colour, binds the queue list to the
     * playlist and wires every control to this fragment. updateButtons runs once here so the
     * repeat and shuffle icons match the service before any event arrives.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_music_player, container, false);
        v.findViewById(R.id.micro_music_player).setVisibility(View.VISIBLE);
        if (SkinManager.enableResellerSkin(getActivity())) {
            int color = SkinManager.getBrandColor(getActivity());
            // Each channel is scaled by 0x99/255 (153/255, about 60%). For example, a red channel
            // of 200 becomes 200*153/255 = 120, giving the lower end of the gradient.
            int darkerColor = Color.argb(255, (Color.red(color) * Color.red(0xff999999)) / 255,
                    (Color.green(color) * Color.green(0xff999999)) / 255, (Color.blue(color) * Color.blue(0xff999999)) / 255);
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, darkerColor});
            LinearLayout content = v.findViewById(R.id.micro_music_player_content);
            if (content != null) {
                ALog.out();
                content.setBackgroundDrawable(gradient);
            }
        }
        mListView = v.findViewById(R.id.audio_queue_list);
        // The adapter is created once per fragment instance and kept when the view is rebuilt. It
        // wraps the list returned by PlaybackService.getPlaylist, so it shows whatever that list
        // holds at the next notifyDataSetChanged.
        if (mAdapter == null) {
            mAdapter = new PlayListAdapter(PlaybackService.getPlaylist());
        }
        mListView.setAdapter(mAdapter);
        mListView.setDropListener(this);
        mListView.setRemoveListener(this);
        mListView.setOnItemClickListener(this);
        this.title = v.findViewById(R.id.music_player_title);
        this.subtitle = v.findViewById(R.id.music_player_subtitle);
        seek = v.findViewById(R.id.music_player_seek);
        seek.setOnSeekBarChangeListener(this);
        mPlayButton = v.findViewById(R.id.music_player_btn_play);
        mRepeatButton = v.findViewById(R.id.repeat_button);
        mShuffleButton = v.findViewById(R.id.shuffle_button);
        mFlipper = v.findViewById(R.id.audio_help_flipper);
        mHelpContainer = v.findViewById(R.id.audio_help_container);

        pageInd1 = v.findViewById(R.id.pg_ind1);
        pageInd2 = v.findViewById(R.id.pg_ind2);
        pageInd3 = v.findViewById(R.id.pg_ind3);
        pageInd4 = v.findViewById(R.id.pg_ind4);

        mRepeatButton.setOnClickListener(this);
        mShuffleButton.setOnClickListener(this);
        updateButtons();
        v.findViewById(R.id.music_player_btn_next).setOnClickListener(this);
        v.findViewById(R.id.music_player_btn_play).setOnClickListener(this);
        v.findViewById(R.id.music_player_btn_prev).setOnClickListener(this);
        v.findViewById(R.id.music_player_btn_edit).setOnClickListener(this);
        SwipeListener swipe = new SwipeListener();
        // A left swipe moves forward to the next help page and a right swipe moves back. Each
        // direction sets its slide animations before flipping, because the flipper keeps whichever
        // animations were set last.
        swipe.setHandler(new SwipeHandler() {
            public void onRight() {
                ALog.out("" + mFlipper.getDisplayedChild());
                // Already on the first page, so there is nothing to go back to and no indicator
                // changes.
                if (mFlipper.getDisplayedChild() == 0) {
                    return;
                }
                setSelectedPage(mFlipper.getDisplayedChild() - 1);
                mFlipper.setInAnimation(getActivity(), R.anim.activity_slide_right_enter);
                mFlipper.setOutAnimation(getActivity(), R.anim.activity_slide_right_exit);
                mFlipper.showPrevious();
            }

            public void onLeft() {
                ALog.out("" + mFlipper.getDisplayedChild());
                // Already on the last page, so the swipe is ignored.
                if (mFlipper.getDisplayedChild() == mFlipper.getChildCount() - 1) {
                    return;
                }
                setSelectedPage(mFlipper.getDisplayedChild() + 1);
                mFlipper.setInAnimation(getActivity(), R.anim.activity_slide_left_enter);
                mFlipper.setOutAnimation(getActivity(), R.anim.activity_slide_left_exit);
                mFlipper.showNext();
            }
        });
        // Only touches on the flipper reach the detector. The detector's onDown returning true
        // lets it receive the whole gesture.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), swipe);
        mFlipper.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View touchedView, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        return v;
    }

    /**
     * Marks one of the four indicators as selected and the rest as deselected. A page outside 0 to
     * 3 leaves all four deselected.
     */
    private void setSelectedPage(int page) {
        pageInd1.setImageResource(page == 0 ? R.drawable.control_pg_selected : R.drawable.control_pg_deselected);
        pageInd2.setImageResource(page == 1 ? R.drawable.control_pg_selected : R.drawable.control_pg_deselected);
        pageInd3.setImageResource(page == 2 ? R.drawable.control_pg_selected : R.drawable.control_pg_deselected);
        pageInd4.setImageResource(page == 3 ? R.drawable.control_pg_selected : R.drawable.control_pg_deselected);
    }

    /**
     * DragSortListView removal callback. The removal is posted to the service rather than applied
     * to the adapter, and the list redraws when the service sends its next update.
     */
    public void remove(int which) {
        EventBus.getDefault().post(PlaybackService.removeIntent(getActivity(), which));
    }

    /**
     * registerSticky delivers the last sticky BusIntent at once, so a resumed screen catches up
     * with the current track and position without waiting for the next change.
     */
    public void onResume() {
        super.onResume();
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * Runs on the main thread, as EventBus requires for its onEventMainThread naming, so views can
     * be touched directly. An update event repaints the whole player; the other actions close the
     * screen, replay the last item, or refresh the list.
     */
    public void onEventMainThread(BusIntent intent) {
        ALog.out("received " + intent.toString());
        if (intent.getAction().equals(PlaybackService.SERVICE_UPDATE_NAME)) {
            this.mPlayItem = intent.getExtras().getParcelable("PLAYABLE_TYPE");
            if (this.mPlayItem != null) {
                this.title.setText(this.mPlayItem.getTitle());
                this.subtitle.setText(this.mPlayItem.getSubtitle());
            } else {
                this.title.setText(null);
                this.subtitle.setText(null);
            }
            // Missing flags default to true. An update without them therefore counts as ready and
            // playing, and the buffering text replaces the subtitle only when a flag is explicitly
            // false.
            boolean buffered = intent.getExtras().getBoolean(PlaybackService.EXTRA_IS_BUFFERED, true);
            boolean prepared = intent.getExtras().getBoolean(PlaybackService.EXTRA_IS_PREPARED, true);
            if (!buffered || !prepared) {
                this.subtitle.setText(R.string.buffering_);
            }
            boolean playing = intent.getExtras().getBoolean(PlaybackService.EXTRA_IS_PLAYING, true);
            if (playing) {
                this.mPlayButton.setImageResource(R.drawable.audio_btn_pause);
            } else {
                this.mPlayButton.setImageResource(R.drawable.audio_btn_play);
            }
            // -1 marks an absent duration or position. The seek bar is touched only when both are
            // present, so an update without timing keeps the previous bar. Download progress
            // becomes the secondary bar only if it is present too.
            int duration = intent.getExtras().getInt(PlaybackService.EXTRA_DURATION, -1);
            int position = intent.getExtras().getInt(PlaybackService.EXTRA_POSITION, -1);
            if (duration >= 0 && position >= 0) {
                int downloaded = intent.getExtras().getInt(PlaybackService.EXTRA_DOWNLOADED, -1);
                this.seek.setMax(duration);
                this.seek.setProgress(position);
                if (downloaded >= 0) {
                    this.seek.setSecondaryProgress(downloaded);
                }
            }
            // Refreshing the adapter mid-drag would rebuild rows under the user's finger, so list
            // refreshes are skipped while a drag is in progress.
            if (!this.mListView.isDragging() && this.mAdapter != null) {
                this.mAdapter.notifyDataSetChanged();
            }
            return;
        }
        // Service shutdown finishes the host activity. getActivity is checked because the fragment
        // may already be detached.
        if (intent.getAction().equals(PlaybackService.SERVICE_CLOSE_NAME)) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else if (intent.getAction().equals(PlaybackService.SERVICE_NO_MEDIA)) {
            // When the service reports no media, the last item it reported is played again. If
            // none was ever reported, nothing happens.
            if (this.mPlayItem != null) {
                PlaybackService.playTrack(this.mPlayItem, getActivity());
            }
        } else if (intent.getAction().equals(PlaybackService.SERVICE_UPDATE_LIST) && this.mAdapter != null) {
            this.mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pairs with registerSticky in onResume. While paused, events are not delivered, and only the
     * latest sticky one arrives on resume.
     */
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Dispatches on the clicked view's id. Transport buttons start the service with a command
     * intent, while repeat and shuffle change the service's mode and then repaint their icons.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.music_player_btn_next) {
            getActivity().startService(PlaybackService.nextIntent(getActivity()));
        } else if (v.getId() == R.id.music_player_btn_play) {
            getActivity().startService(PlaybackService.togglePlayIntent(getActivity()));
        } else if (v.getId() == R.id.music_player_btn_prev) {
            getActivity().startService(PlaybackService.prevIntent(getActivity()));
        } else if (v.getId() == R.id.music_player_btn_edit) {
            // A hidden info panel is expanded and reordering is turned off; a shown one is
            // collapsed and reordering is turned back on.
            if (getView().findViewById(R.id.info_container).getVisibility() == View.GONE) {
                expand(getView().findViewById(R.id.info_container));
                this.mListView.setDragEnabled(false);
            } else {
                collapse(getView().findViewById(R.id.info_container));
                this.mListView.setDragEnabled(true);
            }
        } else if (v.getId() == R.id.repeat_button) {
            ALog.out();
            // Each click cycles the repeat mode Off → All → One → Off.
            switch (PlaybackService.getRepeatMode()) {
                case Off:
                    PlaybackService.setRepeatMode(PlaybackService.RepeatMode.All);
                    break;
                case One:
                    PlaybackService.setRepeatMode(PlaybackService.RepeatMode.Off);
                    break;
                case All:
                    PlaybackService.setRepeatMode(PlaybackService.RepeatMode.One);
                    break;
            }
            updateButtons();
        } else if (v.getId() == R.id.shuffle_button) {
            ALog.out();
            PlaybackService.setShuffle(!PlaybackService.isShuffle());
            updateButtons();
        }
    }

    /**
     * Copies the service's repeat and shuffle state onto the two buttons. The null checks make it
     * a no-op before onCreateView has found them.
     */
    private void updateButtons() {
        if (mRepeatButton != null) {
            switch (PlaybackService.getRepeatMode()) {
                case Off:
                    mRepeatButton.setImageResource(R.drawable.repeat_inactive);
                    break;
                case One:
                    mRepeatButton.setImageResource(R.drawable.repeat_one_active);
                    break;
                case All:
                    mRepeatButton.setImageResource(R.drawable.repeat_active);
                    break;
            }
        }
        if (mShuffleButton != null) {
            if (PlaybackService.isShuffle()) {
                mShuffleButton.setImageResource(R.drawable.shuffle_active);
            } else {
                mShuffleButton.setImageResource(R.drawable.shuffle_inactive);
            }
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags send seeks, and at most one per 200 ms. Starting from lastSeekSent of 0,
        // the first drag always sends. For example, moves at t, t+100 and t+250 ms send seeks at t
        // and t+250 only.
        if (fromUser && System.currentTimeMillis() - this.lastSeekSent > 200) {
            this.lastSeekSent = System.currentTimeMillis();
            EventBus.getDefault().post(PlaybackService.seekIntent(getActivity(), progress));
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Sends the final position unconditionally, so the spot where the finger lifts is never lost
     * to the 200 ms throttle.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        EventBus.getDefault().post(PlaybackService.seekIntent(getActivity(), seekBar.getProgress()));
    }

    /**
     * Grows a GONE view from height 0 to its measured height over 300 ms while fading it in. At
     * the end the height becomes WRAP_CONTENT, so the view can still resize later.
     */
    public static void expand(final View v) {
        // Measures first to learn the full height the view will grow to.
        // The width is the parent's, as the panel fills it; the height is left free.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();
        // Height is zeroed before VISIBLE so the view does not flash at full size before the first
        // animation frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                t.setAlpha(interpolatedTime);
                // For example, with targetHeight 400 a frame at time 0.25 sets height 100.
                v.getLayoutParams().height = interpolatedTime == 1.0f ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300L);
        v.startAnimation(animation);
    }

    /**
     * Shrinks a view from its current height to nothing over 300 ms while fading it out, then
     * hides it. The view must already have been measured, because it starts from
     * getMeasuredHeight.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        final DecelerateInterpolator interp = new DecelerateInterpolator();
        Animation animation = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                t.setAlpha(1.0f - interpolatedTime);
                if (interpolatedTime == 1.0f) {
                    // At the end the view becomes GONE rather than staying at height 0.
                    v.setVisibility(View.GONE);
                } else {
                    // The decelerating curve is applied by hand to the animation's own time. For
                    // example, with initialHeight 400 at time 0.5, the interpolation gives
                    // 1-(0.5)² = 0.75, so the height is 400-300 = 100.
                    v.getLayoutParams().height = initialHeight - ((int) (initialHeight * interp.getInterpolation(interpolatedTime)));
                    v.requestLayout();
                }
            }

            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(300L);
        v.startAnimation(animation);
    }

    /**
     * DragSortListView drop callback. Like remove, it only asks the service to reorder, and the
     * list is redrawn from the service's later update.
     */
    public void drop(int from, int to) {
        EventBus.getDefault().post(PlaybackService.reorderIntent(getActivity(), from, to));
    }

    /**
     * The tapped position is sent as a playlist index. The service, not the adapter, decides which
     * item plays.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        getActivity().startService(PlaybackService.playIndexIntent(position, getActivity()));
    }

    /**
     * Shows or hides the help panel with a 300 ms vertical slide measured in multiples of the
     * panel's own height.
     */
    public void toggleHelp() {
        TranslateAnimation tran;
        // A visible help panel slides up by its own height and becomes GONE when the animation
        // ends.
        if (this.mHelpContainer.getVisibility() == View.VISIBLE) {
            tran = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
            tran.setDuration(300);
            tran.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    MusicPlayerFragment.this.mHelpContainer.setVisibility(View.GONE);
                }
            });
            this.mHelpContainer.startAnimation(tran);
            return;
        }
        // A panel that is not visible is made VISIBLE first so the slide-in is drawn, moving from
        // one panel height above its place down to its resting spot.
        this.mHelpContainer.setVisibility(View.VISIBLE);
        tran = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        tran.setDuration(300);
        tran.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });
        this.mHelpContainer.startAnimation(tran);
    }
}
