/*
 * Receives broadcasts and only logs each intent it gets; it also keeps a static main-thread
 * handler and a runnable that, when run, logs and asks the sync service's backup controller to
 * check for device deletion before syncing.
 */
package com.norraria.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.norraria.util.ALog;

public class PhotoReceiver extends BroadcastReceiver {

	private static final Handler mHandler = new Handler();
	private static final int DELAY_MILLIS = 1000 * 60;

	private static Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			ALog.out();
			SyncService.getBackupController().checkForDeviceDeletionBeforeStartSync(false);
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		ALog.out(intent.toString());
	}
}
