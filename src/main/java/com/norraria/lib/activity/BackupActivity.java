/*
 * Adds or reattaches a BackupFragment under the content view and keeps a reference to it for two
 * inputs. A receiver registered only between onResume and onPause relays backup broadcasts to it.
 * An album-picker result with codes 10 and 11 makes it refresh.
 */
package com.norraria.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.BackupFragment;
import com.norraria.lib.service.BackupController;

/**
 * Shows the camera-roll backup status in a BackupFragment. The controller's status and progress
 * broadcasts are passed on to the fragment while the screen is in front.
 */
public class BackupActivity extends BaseFragmentActivity {

	/**
	 * Set in onCreate before any broadcast or activity result can arrive; the receiver and
	 * onActivityResult both call it without a null check.
	 */
	private BackupFragment mFragment;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mFragment.forwardIntentAction(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.camera_sync));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Looking up by tag reuses the fragment restored after recreation instead of adding a
		// duplicate.
		BackupFragment fragment = (BackupFragment) getSupportFragmentManager().findFragmentByTag("BackupFragment");
		if (fragment == null) {
			fragment = new BackupFragment();
			transaction.add(android.R.id.content, fragment, "BackupFragment");
		} else {
			transaction.attach(fragment);
		}
		mFragment = fragment;
		transaction.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(BackupController.BROADCAST_ID_STATUS_CHANGED);
		filter.addAction(BackupController.BROADCAST_ID_UPLOAD_PROGRESS_CHANGED);
		// Because registration lasts only while the activity is resumed, broadcasts sent while it
		// is paused are not delivered here.
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(mReceiver);
	}

	/**
	 * The album picker that BackupFragment opens with request 10 answers 11 once the albums are
	 * chosen; the backup is then started.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request or result code, including a cancelled picker, leaves the fragment
		// untouched.
		if (requestCode == 10 && resultCode == 11) {
			mFragment.refresh();
		}
	}
}
