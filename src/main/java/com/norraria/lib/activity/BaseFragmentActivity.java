/*
 * Activities extending this class tie three pieces of shared state to the lifecycle: EventBus
 * registration between onResume and onPause, the application's last-pause time used for the
 * passcode check, and permission results routed to ResourceUtils or MediaCreator. Subclasses tune
 * it through shouldAllowMusicControl and enableIndeterminateProgress, both read in onCreate.
 */
package com.norraria.lib.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.ResourceUtils;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.EventDialogFragment;
import com.norraria.lib.fragment.UpgradeDialogFragment;
import com.norraria.lib.fragment.WebAPIListFragment;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.web.SkinManager;
import com.norraria.util.MediaCreator;

import de.greenrobot.event.EventBus;

/**
 * Base of the app's activities. While in the foreground it shows the dialogs that the session posts
 * as BusEvents, and on resume after more than PASSCODE_TIMEOUT away it asks for the passcode.
 */
public class BaseFragmentActivity extends JDIFragmentActivity implements WebAPIListFragment.RefreshListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before any content view is set; subclasses call
		// setContentView after super.onCreate, which keeps that order.
		if (enableIndeterminateProgress()) {
			supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}
		// The hardware volume keys then set the music volume.
		if (shouldAllowMusicControl()) {
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sticky registration redelivers the last posted BusEvent on resume, so an alert posted
		// while no activity was in front is still shown.
		EventBus.getDefault().registerSticky(this);
		GridApplication app = GridApplication.currentApp();
		// The gap is measured from the last pause of any activity, because every activity records
		// the time in onPause; moving between screens therefore stays under the timeout.
		if (System.currentTimeMillis() - app.getTimeOfLastPause() > GridApplication.PASSCODE_TIMEOUT) {
			app.presentPassCode(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the activity in front is registered, so a single dialog is shown per event and not
		// one per activity on the stack.
		EventBus.getDefault().unregister(this);
		GridApplication.currentApp().setTimeOfLastPause(System.currentTimeMillis());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any request code other than the two known ones is handed to the camera permission
		// handler.
		if (requestCode == ResourceUtils.PERMISSION_ID_READ_CONTACTS_REQUEST) {
			ResourceUtils.handleReadContactsPermissionResult(requestCode, permissions, grantResults, this);
		} else if (requestCode == MediaCreator.PERMISSION_ID_AUDIO_RECORD_REQUEST) {
			MediaCreator.handleAudioRecordPermissionResult(requestCode, permissions, grantResults, this, null);
		} else {
			MediaCreator.handleCameraPermissionResult(requestCode, permissions, grantResults, this, null);
		}
	}

	/**
	 * Shows the dialog for a session event once: a consumed event, or one whose dialog is already up,
	 * is skipped.
	 */
	public void onEventMainThread(BusEvent event) {
		if (event.isConsumed()) {
			return;
		}
		// Alerts and the three upgrade-style events use different dialog tags, so the lookup uses
		// the tag that matches this event's kind.
		boolean alert = event.getEventType() == BusEvent.BusEventType.Alert;
		Fragment shown = getSupportFragmentManager().findFragmentByTag(alert ? AlertDialogFragment.TAG : UpgradeDialogFragment.TAG);
		// The identity check stops a sticky event, redelivered after rotation or on a later
		// resume, from opening a second dialog for the same event.
		if (shown instanceof EventDialogFragment && ((EventDialogFragment) shown).getSourceEvent() == event) {
			return;
		}
		switch (event.getEventType()) {
			case Alert:
				// Passing the event makes it the dialog's source event, which is what the identity
				// check above compares.
				AlertDialogFragment.show(this, event.getTitle(), event.getMessage(), getString(R.string.ok), null, event, null);
				break;
			case ExpiredUpload:
				UpgradeDialogFragment.show(this, getString(R.string.licence_expired), getString(R.string.start_uploads_paused_until_renewed),
						getString(R.string.renew_my_account), getString(R.string.cancel), event);
				break;
			case OutOfSpace:
				UpgradeDialogFragment.show(this, getString(R.string.out_of_space), getString(R.string.storage_quota_has_been_reached),
						getString(R.string.upgrade_my_account), getString(R.string.cancel), event);
				break;
			case Notification:
				// The notification dialog has no message and is titled with the product name.
				UpgradeDialogFragment.show(this, SkinManager.getProductName(this), null,
						getString(R.string.view_my_account), getString(R.string.cancel), event);
				break;
		}
	}

	/**
	 * Does nothing when the activity has no action bar.
	 */
	public void setActionBarTitle(String title) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		}
	}

	/**
	 * Redraws the options menu, whose refresh item shows a spinner while a fragment refreshes.
	 */
	@Override
	public void refreshStateChanged(boolean inProgress) {
		if (enableIndeterminateProgress()) {
			setSupportProgressBarIndeterminateVisibility(inProgress);
		}
		supportInvalidateOptionsMenu();
	}

	/**
	 * Defaults to false, so the volume keys keep the system default stream unless a subclass
	 * overrides this.
	 */
	protected boolean shouldAllowMusicControl() {
		return false;
	}

	/**
	 * Read both in onCreate and in refreshStateChanged, so a subclass must return the same value
	 * each time or the progress toggle would act on a feature that was never requested.
	 */
	protected boolean enableIndeterminateProgress() {
		return true;
	}
}
