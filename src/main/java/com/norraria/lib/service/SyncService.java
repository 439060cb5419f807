/*
 * Runs photo backup as a started, unbindable service that owns one static BackupController,
 * created in onCreate and cleared in onDestroy. Each start command either refreshes albums or
 * begins the deletion check that leads into a sync, but only while a user is logged in. A receiver
 * registered for the service's lifetime resumes a sync that is waiting for WiFi once WiFi
 * connects. As the controller's listener, the service shows each sync event in one shared
 * notification. On completion or failure it schedules a daily restart at the next midnight and
 * then stops itself, which destroys the controller.
 */
package com.norraria.lib.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.norraria.lib.R;
import com.norraria.lib.activity.BackupActivity;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.Calendar;

public class SyncService extends Service implements BackupController.BackupControllerListener {

	/**
	 * Every notification posted here uses this one id, so each new state replaces the previous
	 * notification instead of stacking.
	 */
	public final static int SYNC_NOTIFICATION_ID = 1022;

	/**
	 * Static so other classes and getBackupStatusString can reach it without a service reference.
	 * It is non-null only between onCreate and onDestroy, so callers outside the service must
	 * check for null.
	 */
	private static BackupController sBackupController;

	/**
	 * Intent extra key; when it is true, onStartCommand refreshes albums instead of starting a
	 * backup.
	 */
	public final static String INTENT_EXTRA_DONT_START_BACKUP = "dontstart";

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and is only driven through startService
		// intents.
		return null;
	}

	public static BackupController getBackupController() {
		return sBackupController;
	}

	public static Intent getStartBackupIntent(Context context, boolean dontStartBackup){
		Intent intent= new Intent(context, SyncService.class);
		// The extra is added only when true; onStartCommand reads a missing extra as false, so
		// both cases behave the same.
		if(dontStartBackup){
			intent.putExtra(INTENT_EXTRA_DONT_START_BACKUP, true);
		}
		return intent;
	}

	public static void startBackup(Context context, boolean dontStartBackup){
		context.startService(getStartBackupIntent(context, dontStartBackup));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Passes this service in both argument positions. Because the service implements
		// BackupControllerListener, the sync callbacks further down are where the controller's
		// events arrive.
		sBackupController = new BackupController(this, this);
		IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered for both actions here and unregistered in onDestroy, so it lives exactly as
		// long as the service.
		registerReceiver(wifiReceiver, filter);
	}

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the WiFi network-state action can resume a sync. The connectivity branch below
			// starts nothing.
			if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
				NetworkInfo info = intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
	            // All three conditions must hold. For example, if WiFi connects while the
	            // wifi-only setting is off, nothing is restarted here because the controller is
	            // not expected to be waiting for WiFi.
	            if (info.isConnected() && WebSession.getInstance().wifiSyncOnly() && sBackupController.getState() == BackupController.BackupControllerState.BackupControllerStateWaitingForWifi) {
	            	sBackupController.checkForDeviceDeletionBeforeStartSync(false);
	            }
			}
			else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				NetworkInfo info = intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
				if(info.getType() == ConnectivityManager.TYPE_WIFI){
					info.isConnected();
				}
			}
		}
	};

	/*
	 * Called every time the service is started, e.g. via startBackup() or
	 * by the daily alarm set after a sync completes or fails.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null here, so it is checked before logging and again before the extra
		// is read.
		if (intent!=null) {
			ALog.out(intent.toString());
		}
	
		//if someone is logged in
		if (WebSession.getInstance().isLoggedIn())
		{
			// A null intent, or one carrying the don't-start extra, only refreshes albums. Any
			// other intent starts the deletion check and then the sync. If nobody is logged in,
			// neither happens, but the service keeps running.
			if (intent == null || intent.getBooleanExtra(INTENT_EXTRA_DONT_START_BACKUP, false))
			{
				sBackupController.refreshAlbums();				
			}
			else
			{
				sBackupController.checkForDeviceDeletionBeforeStartSync(false);
			}
		}
		super.onStartCommand(intent, flags, startId);
		// With START_REDELIVER_INTENT, if the process is killed the system restarts the service
		// and delivers the last intent again.
		return START_REDELIVER_INTENT;

	}

	@Override
	public void onDestroy() {
		ALog.out();
		// The receiver is unregistered before the controller is released and nulled, so no later
		// WiFi broadcast can reach a controller that has been released or nulled.
		unregisterReceiver(wifiReceiver);
		sBackupController.prepareToDestroy();
		// Once this is null, getBackupStatusString falls back to the completed state and the null
		// checks in the sync callbacks skip stopSync.
		sBackupController = null;
		super.onDestroy();
	}

	@Override
	public void syncHasProgressed(int remainingItems) {
		ALog.out();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Intent resultIntent = new Intent(getApplicationContext(),
				BackupActivity.class);
		PendingIntent pendingIntent = PendingIntent
				.getActivity(getApplicationContext(), 0, resultIntent, 0);
		builder.setSmallIcon(R.drawable.notif_sync)
		.setContentIntent(pendingIntent)
		.setLargeIcon(
				BitmapFactoryInstrumentation.decodeResource(getResources(),
						R.drawable.ic_launcher)).setAutoCancel(false)
						.setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
						.setContentText("Backing up "+remainingItems+" photo(s)");
		Notification notification = builder.getNotification();
		getNotificationManager().notify(SYNC_NOTIFICATION_ID, notification);
	}

	/**
	 * Fetched lazily on first use through getNotificationManager and then reused.
	 */
	private NotificationManager mNotificationManager;

	public NotificationManager getNotificationManager() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}

	@Override
	public void syncWaitingForWifi() {
		ALog.out();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Intent resultIntent = new Intent(getApplicationContext(),
				BackupActivity.class);
		PendingIntent pendingIntent = PendingIntent
				.getActivity(getApplicationContext(), 0, resultIntent, 0);
		builder.setSmallIcon(R.drawable.notif_sync)
		.setContentIntent(pendingIntent)
		.setLargeIcon(
				BitmapFactoryInstrumentation.decodeResource(getResources(),
						R.drawable.ic_launcher)).setAutoCancel(false)
						.setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
						.setContentText("Waiting for WiFi");
		Notification notification = builder.getNotification();
		getNotificationManager().notify(SYNC_NOTIFICATION_ID, notification);
	}

	@Override
	public void syncHasErrored() {
		ALog.out();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Intent resultIntent = new Intent(getApplicationContext(),
				BackupActivity.class);
		PendingIntent pendingIntent = PendingIntent
				.getActivity(getApplicationContext(), 0, resultIntent, 0);
		builder.setSmallIcon(R.drawable.notif_sync)
		.setContentIntent(pendingIntent)
		.setLargeIcon(
				BitmapFactoryInstrumentation.decodeResource(getResources(),
						R.drawable.ic_launcher)).setTicker(getString(R.string.sync_error)).setAutoCancel(false)
						.setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
						.setContentText(getString(R.string.sync_error_waiting_to_retry_));
		Notification notification = builder.getNotification();
		getNotificationManager().notify(SYNC_NOTIFICATION_ID, notification);
	}

	@Override
	public void syncHasCompleted(boolean wasStopped, int itemsUploadedInThisSession) {
		ALog.out();
		if (WebSession.getInstance().shouldBackupCameraRoll()) {
			Intent resultIntent = new Intent(getApplicationContext(), BackupActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
					resultIntent, 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

			String itemsSummary = null;
			// For example, 5 uploads give "5 " plus the new_items string appended after the
			// completion text. With 0 uploads the summary stays null and only the completion text
			// is shown.
			if (itemsUploadedInThisSession > 0) {
				itemsSummary = itemsUploadedInThisSession + " " + getString(R.string.new_items);
			}

			// A stopped sync shows the paused notice and schedules no daily alarm.
			if (wasStopped) {
				builder.setSmallIcon(R.drawable.notif_sync).setContentIntent(pendingIntent)
				.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.ic_launcher))
				.setTicker(getString(R.string.backup_paused))
				.setAutoCancel(false)
				.setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
				.setContentText(getString(R.string.backup_paused));
				Notification notification = builder.getNotification();
				getNotificationManager().notify(SYNC_NOTIFICATION_ID, notification);
			} else {
				builder.setSmallIcon(R.drawable.notif_sync).setContentIntent(pendingIntent)
				.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.ic_launcher))
				.setTicker(getString(R.string.sync_complete))
				.setAutoCancel(false)
				.setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
				.setContentText(
						itemsSummary != null ? getString(R.string.sync_complete) + " - " + itemsSummary
								: getString(R.string.sync_complete));
				Notification notification = builder.getNotification();
				getNotificationManager().notify(SYNC_NOTIFICATION_ID, notification);
				
				// The controller is checked for null before stopSync is called on it.
				if (sBackupController != null) {
					sBackupController.stopSync();
				}

				// The same request code and the same intent are used every time, so this
				// PendingIntent matches any earlier one, and setRepeating replaces the existing
				// alarm rather than adding a second one. The intent has no don't-start extra, so
				// the alarm starts a full sync.
				PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), 0, SyncService.getStartBackupIntent(getApplicationContext(), false), 0);					
				Calendar cal = Calendar.getInstance();
				// start at midnight of the next day, repeating daily
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.add(Calendar.DAY_OF_MONTH, 1);
				AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP fires on wall-clock time and wakes the device. The alarm then repeats
				// every INTERVAL_DAY.
				alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
			}	

		}

		stopSelf();
	}
	

	@Override
	public void syncHasFailed() {
		if (WebSession.getInstance().shouldBackupCameraRoll()) {
			Intent resultIntent = new Intent(getApplicationContext(), BackupActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
					resultIntent, 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

			builder.setSmallIcon(R.drawable.notif_sync).setContentIntent(pendingIntent)
			.setLargeIcon(BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.ic_launcher))
			.setTicker(getString(R.string.sync_failed))
			.setAutoCancel(false)
			.setContentTitle(SkinManager.getProductName(this) + " " + getString(R.string.camera_sync))
			.setContentText(getString(R.string.sync_failed)); 
			Notification notification = builder.getNotification();
			getNotificationManager().notify(SYNC_NOTIFICATION_ID, notification);

			if (sBackupController != null) {
				sBackupController.stopSync();
			}

			PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), 0, SyncService.getStartBackupIntent(getApplicationContext(), false), 0);					
			Calendar cal = Calendar.getInstance();
			// start at midnight of the next day, repeating daily
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

		}

		stopSelf();
	}

	/**
	 * Returns a user-facing status string. If backup is disabled, the controller is not consulted.
	 * If the controller is null, the state is treated as completed.
	 */
	public static String getBackupStatusString(Context c) {
		String statusString = null;
		if (!WebSession.getInstance().shouldBackupCameraRoll()) {
			statusString = c.getString(R.string.backup_disabled);
			
		} else {
			BackupController.BackupControllerState status = BackupController.BackupControllerState.BackupControllerStateCompleted;
			if (getBackupController() != null) {
				status = getBackupController().getState();
			}

			switch (status) {
			case BackupControllerStateCompleted:
				statusString = c.getString(R.string.backup_complete);
				break;
			case BackupControllerStateUploading:
				statusString = c.getString(R.string.backing_up_);
				break;
			case BackupControllerStateStopped:
				statusString = c.getString(R.string.backup_paused);
				break;
			case BackupControllerStateWaitingForWifi:
				// The waiting state is described as waiting for WiFi or for any network, depending
				// on the wifi-only setting.
				if (WebSession.getInstance().wifiSyncOnly())
					statusString = c.getString(R.string
							.waiting_for_wifi);
				else
					statusString = c.getString(R.string
							.waiting_for_network);
				break;
			case BackupControllerStatePreparingUpload:
				statusString = c.getString(R.string
						.scanning_photos_);
				break;
			case BackupControllerStateOutOfSpace:
				statusString = c.getString(R.string
						.out_of_space);
				break;
			case BackupControllerStateLowBattery:
				statusString = c.getString(R.string
						.low_battery);
				break;
			// Parsing assets reports the same scanning text as preparing an upload.
			case BackupControllerStateParsingAssets:
				statusString = c.getString(R.string
						.scanning_photos_);
				break;
			case BackupControllerStateFailed:
				statusString = c.getString(R.string.backup_failed);
				break;
			case BackupControllerStateLicenceExpired:
				statusString = c.getString(R.string
						.licence_expired);
				break;
			// Any other state is reported as complete.
			default:
				statusString = c.getString(R.string.backup_complete);
				break;
			}
		}
		return statusString;
	}


}
