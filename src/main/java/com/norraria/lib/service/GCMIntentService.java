/*
 * Handles GCM push events. A message is acted on only when a user is logged in and the payload
 * parses as an Expiry message for that user. It then asks WebSession for an account dialog and
 * posts a notification that opens DrawerActivity. A new registration ID is passed to WebSession
 * only while logged in, and errors and unregistration are just logged.
 */
package com.norraria.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.norraria.lib.R;
import com.norraria.lib.activity.DrawerActivity;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.PushMessage;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * One fixed ID, so each new expiry notification replaces the one before it.
     */
    public static final int PUSH_NOTIFICATION_ID = 0x400;
    private NotificationManager mNotificationManager;

    public GCMIntentService() {
        // Reads the sender ID through the session context, which therefore has to be available
        // when the system constructs this service.
        super(WebSession.getSessionContext().getString(R.string.gcm_sender_id));
    }

    /**
     * Fetched from the system on first use and cached for later notifications.
     */
    public NotificationManager getNotificationManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    public GCMIntentService(String... senderIds) {
        super(senderIds);
    }

    @Override
    protected void onError(Context context, String errorId) {
        ALog.out(errorId.toString());
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        ALog.out(intent.toString());
        ALog.out(intent.getExtras().toString());
        if (WebSession.getInstance().isLoggedIn()) {
            PushMessage message = PushMessage.fromBundle(intent.getExtras());
            if (message != null && message.getType() == PushMessage.PushMessageType.Expiry) {
                // Pushes addressed to another user ID are ignored, as are messages with no user
                // ID.
                if (message.getUserID() != null && message.getUserID().equals(WebSession.getInstance().getUserID())) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                    WebSession.getInstance().requestAccountDialog(BusEvent.BusEventType.Notification, message);
                    Intent drawerIntent = new Intent(getBaseContext(), DrawerActivity.class);
                    PendingIntent startAppIntent = PendingIntent.getActivity(getApplicationContext(), 0, drawerIntent, 0);
                    // Tapping opens DrawerActivity, and auto-cancel removes the notification. The
                    // title is SkinManager's product name and the text is the message body.
                    builder.setSmallIcon(R.drawable.ic_launcher).setContentIntent(startAppIntent).setLargeIcon(BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.ic_launcher)).setAutoCancel(true).setContentTitle(SkinManager.getProductName(this)).setContentText(message.getBody());
                    Notification notification = builder.build();
                    getNotificationManager().notify(PUSH_NOTIFICATION_ID, notification);
                }
            }
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        ALog.out(registrationId.toString());
        // A registration ID received while logged out is logged but not sent.
        if (WebSession.getInstance().isLoggedIn()) WebSession.getInstance().registerForPushNotificationsWithID(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        ALog.out(registrationId.toString());
    }

}
