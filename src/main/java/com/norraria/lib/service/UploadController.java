/*
 * Runs a queue of file uploads and reports each one through system notifications and broadcasts.
 * Callers add uploads with addUploadToQueue. checkQueue posts checkRunnable on a Handler, and
 * checkUploadQueue sorts the queues and hands at most one Created upload at a time to
 * WebServiceClient.createUpload. The client reports back through the WebServiceClientListener
 * callbacks uploadStarted, uploadProgressed, uploadComplete, uploadFailed and uploadCancelled.
 * These set the upload's status, replace its notification and, for the last three, ask for an
 * immediate check. Upload status is the shared state: the check pass reads it to drop, park, retry
 * or start uploads, and it tells the listener when both queues are empty.
 */
package com.norraria.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.activity.ResourceActivity;
import com.norraria.lib.activity.Settings;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.AccountDetailsResponse;
import com.norraria.lib.web.webmodel.responses.flow.BackupHistoryResponse;
import com.norraria.lib.web.webmodel.responses.flow.BillingHistoryResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceIgnoreFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Registered as the WebServiceClient listener in getApiClient, so upload callbacks arrive here;
 * only the five upload callbacks do any work.
 */
public class UploadController implements WebServiceClientListener {

    private Context mContext;
    /**
     * Filled on first use by getNotificationManager.
     */
    private NotificationManager mNotificationManager;
    /**
     * Created lazily by getApiClient.
     */
    private WebServiceClient apiClient;
    private UploadControllerListener mListener;

    /**
     * Uploads that are waiting, running or just finished; finished and failed entries leave it
     * only during the next checkUploadQueue pass.
     */
    private List<Upload> uploadQueue = new ArrayList<Upload>();
    /**
     * Failed uploads parked until their retry wait passes; searched together with uploadQueue for
     * duplicates and returned by getUploadQueue.
     */
    private List<Upload> failedUploadQueue = new ArrayList<Upload>();

    /**
     * Time of the last progress notification for any upload, so the 5000 ms throttle in
     * uploadProgressed applies across all uploads, not per upload.
     */
    private long mLastProgressNotification = 0;
    /**
     * Held for a whole checkUploadQueue pass.
     */
    private Object mLock = new Object();

    /**
     * Due time, in ms, of the pending check; checkQueue compares against it to ignore requests
     * that would fire later than the check already posted.
     */
    private long nextScheduledCheck = System.currentTimeMillis();

    /**
     * Posted by checkQueue; each run performs one checkUploadQueue pass on the Handler's thread.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // The check that runs is no longer pending, so the checks it schedules are kept.
            nextScheduledCheck = 0;
            checkUploadQueue();
        }
    };
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the controller, and every check runs on that thread.
     */
    private Handler queueCheckHandler =  new Handler();

    /**
     * Wait in ms after a failure before a parked upload is retried outside debug mode; debug mode
     * waits 1000 ms instead.
     */
    private static int FAILED_UPLOAD_RETRY_RATE = 30000;
    /**
     * checkUploadQueue starts a new upload only while fewer than this many are Uploading, so
     * uploads run one at a time.
     */
    private static int MAX_CONCURRENT_UPLOADS = 1;

    /**
     * Told when a pass starts an upload and when both queues have emptied.
     */
    public interface UploadControllerListener {
        public void queueHasProgressed(int itemsRemaining);

        public void queueHasCompleted();
    }

    /**
     * Returns a new list with waiting uploads first, then failed ones; changing the list leaves
     * the queues as they are, but the Upload objects are the same ones.
     */
    public List<Upload> getUploadQueue() {
        ArrayList<Upload> uploads = new ArrayList<Upload>();
        uploads.addAll(uploadQueue);
        uploads.addAll(failedUploadQueue);
        return uploads;
    }

    public UploadController(Context context, UploadControllerListener listener) {
        mListener = listener;
        mContext = context;
    }

    /**
     * Builds the client once, on first use, and registers this controller as its listener so
     * upload callbacks come back here.
     */
    public WebServiceClient getApiClient() {
        if (apiClient == null) {
            apiClient = new WebServiceClient(WebSession.getInstance());
            apiClient.setListener(this);
        }

        return apiClient;
    }

    /**
     * Action of a broadcast with no extras, sent on every upload state change and every progress
     * report; receivers learn only that something changed.
     */
    public static final String BROADCAST_ID_UPLOAD = "com.jdi.bc_id_upl";

    /**
     * Marks the upload Cancelled so the next pass drops it as if it were complete, replaces its
     * notification with a dismissable one, and asks for an immediate check so the next upload can
     * start.
     */
    @Override
    public void uploadCancelled(Upload upload) {

        upload.setStatus(Upload.UploadStatus.UploadStatusCancelled);

        ALog.out(upload.toString());

        mContext.sendBroadcast(new Intent(BROADCAST_ID_UPLOAD));

        NotificationCompat.Builder notificationBuilder;
        Intent intent;
        PendingIntent contentIntent;

        intent = new Intent(mContext, ResourceActivity.class);
        // A unique action makes this Intent differ from earlier ones under Intent.filterEquals, so
        // PendingIntent.getActivity with flags 0 builds a new PendingIntent carrying this parent
        // ID instead of returning an older one with its old extras.
        intent.setAction("" + System.currentTimeMillis());
        intent.putExtra(ResourceActivity.EXTRA_KEY_RESOURCE_ID, upload.getParentResourceID());
        contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        notificationBuilder = new NotificationCompat.Builder(mContext);

        notificationBuilder.setSmallIcon(R.drawable.notif_upload).setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(mContext.getResources(),
                        R.drawable.ic_launcher)).setTicker(mContext.getString(R.string.upload_cancelled)).setAutoCancel(true)
                .setContentTitle(String.format(mContext.getString(R.string.product_upload_cancelled), SkinManager.getProductName(mContext)))
                .setContentText(upload.getResourceName());

        Notification notification = notificationBuilder.getNotification();

        // Every callback uses the same notification ID for an upload, so each state replaces that
        // upload's previous notification.
        getNotificationManager().notify(upload.getNotificationID(), notification);

        checkQueue(0);
    }

    /**
     * Clears the failure time and byte count so a retried upload starts fresh, and shows an
     * ongoing notification with auto-cancel off. It asks for no queue check; the upload counts as
     * running until a complete, failed or cancelled callback arrives.
     */
    @Override
    public void uploadStarted(Upload upload) {

        ALog.out(upload.toString());

        upload.setStatus(Upload.UploadStatus.UploadStatusUploading);
        upload.setFailedTime(0);
        upload.resetUploadedBytes();

        NotificationCompat.Builder notificationBuilder;
        Notification notification;
        Intent intent;
        PendingIntent contentIntent;

        intent = new Intent(mContext, ResourceActivity.class);
        intent.setAction("" + System.currentTimeMillis());
        intent.putExtra(ResourceActivity.EXTRA_KEY_RESOURCE_ID, upload.getParentResourceID());
        contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        notificationBuilder = new NotificationCompat.Builder(mContext);

        // The int cast truncates the percentage: a progress of 0.456 shows as 45%.
        notificationBuilder.setSmallIcon(R.drawable.notif_upload).setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(mContext.getResources(),
                        R.drawable.ic_launcher)).setTicker(mContext.getString(R.string.upload_started)).setAutoCancel(false)
                .setContentTitle(String.format(mContext.getString(R.string.product_uploading), SkinManager.getProductName(mContext)))
                .setContentText(upload.getResourceName() + " (" + ((int)(upload.getProgress() * 100))  + "%)");

        notification = notificationBuilder.getNotification();

        mContext.sendBroadcast(new Intent(BROADCAST_ID_UPLOAD));

        getNotificationManager().notify(upload.getNotificationID(), notification);

    }

    /**
     * Broadcasts on every call but rebuilds the notification at most once per 5000 ms; the text
     * uses upload.getProgress(), and the progress argument is only logged.
     */
    @Override
    public void uploadProgressed(Upload upload, float progress) {

        mContext.sendBroadcast(new Intent(BROADCAST_ID_UPLOAD));

        //throttle the notification update rate
        if ((System.currentTimeMillis() - mLastProgressNotification) > 5000) {

            mLastProgressNotification = System.currentTimeMillis();

            ALog.out("" + progress);

            NotificationCompat.Builder notificationBuilder;
            Notification notification;
            Intent intent;
            PendingIntent contentIntent;

            intent = new Intent(mContext, ResourceActivity.class);
            intent.setAction("" + System.currentTimeMillis());
            intent.putExtra(ResourceActivity.EXTRA_KEY_RESOURCE_ID, upload.getParentResourceID());
            contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

            notificationBuilder = new NotificationCompat.Builder(mContext);

            // No ticker is set, so updates change the text without a new ticker; auto-cancel stays
            // off as in uploadStarted.
            notificationBuilder.setSmallIcon(R.drawable.notif_upload).setContentIntent(contentIntent)
                    .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(mContext.getResources(),
                            R.drawable.ic_launcher)).setAutoCancel(false)
                    .setContentTitle(String.format(mContext.getString(R.string.product_uploading), SkinManager.getProductName(mContext)))
                    .setContentText(upload.getResourceName() + " (" + ((int)(upload.getProgress() * 100))  + "%)");

            notification = notificationBuilder.getNotification();

            getNotificationManager().notify(upload.getNotificationID(), notification);
        }
    }

    /**
     * Resets the parent's cached update time and tells folder browsers to refresh the parent or
     * the sync tab. It then posts a dismissable completion notification and marks the upload
     * Complete before asking for an immediate pass, which removes it.
     */
    @Override
    public void uploadComplete(Upload upload) {

        ALog.out(upload.toString());

        mContext.sendBroadcast(new Intent(BROADCAST_ID_UPLOAD));

        NotificationCompat.Builder notificationBuilder;
        Notification notification;
        Intent intent;
        PendingIntent contentIntent;

        // Refresh target; it stays the parent ID when the parent is not cached or is not a sync
        // root.
        String id = upload.getParentResourceID();

        ResourceObject resource = DataEngine.getEngine().resourceForID(upload.getParentResourceID());
        if (resource != null) {
            resource.setLastUpdated(0);

            // in case were uploading to a sync folder, we need to tell the filebrowser to refresh the sync tab.
            if (resource.isSyncRoot()) {
                id = mContext.getString(R.string.sync_tab);
            }
        }

        Intent refreshIntent = new Intent(FolderBrowseFragment.INTENT_REFRESH_REQUIRED);
        refreshIntent.putExtra(FolderBrowseFragment.EXTRA_INTENT_REFRESH_ID, id);
        mContext.sendBroadcast(refreshIntent);

        ALog.out("parent id", upload.getParentResourceID());

        // The notification opens the parent resource even when the refresh went to the sync tab.
        intent = new Intent(mContext, ResourceActivity.class);
        intent.setAction("" + System.currentTimeMillis());
        intent.putExtra(ResourceActivity.EXTRA_KEY_RESOURCE_ID, upload.getParentResourceID());
        contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        notificationBuilder = new NotificationCompat.Builder(mContext);

        notificationBuilder.setSmallIcon(R.drawable.notif_upload).setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(mContext.getResources(),
                        R.drawable.ic_launcher)).setTicker(mContext.getString(R.string.upload_complete)).setAutoCancel(true)
                .setContentTitle(String.format(mContext.getString(R.string.product_upload_complete), SkinManager.getProductName(mContext)))
                .setContentText(upload.getResourceName());

        notification = notificationBuilder.getNotification();

        getNotificationManager().notify(upload.getNotificationID(), notification);
        // The status is set after the notification; the check requested below is the pass that
        // removes the upload from uploadQueue.
        upload.setStatus(Upload.UploadStatus.UploadStatusComplete);

        checkQueue(0);
    }

    /**
     * A tooLarge failure points to Settings with a quota message and pushes the retry time
     * forward. Any other failure points to the parent folder and becomes retryable after the
     * normal wait. Both mark the upload Failed and ask for an immediate pass, which moves it to
     * failedUploadQueue.
     */
    @Override
    public void uploadFailed(Upload upload, boolean tooLarge) {

        ALog.out(upload.toString());

        mContext.sendBroadcast(new Intent(BROADCAST_ID_UPLOAD));

        NotificationCompat.Builder notificationBuilder;
        Notification notification;
        Intent intent;
        PendingIntent contentIntent;

        if (tooLarge) {
            intent = new Intent(mContext, Settings.class);
            intent.setAction("" + System.currentTimeMillis());
            contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        } else {
            intent = new Intent(mContext, ResourceActivity.class);
            intent.setAction("" + System.currentTimeMillis());
            intent.putExtra(ResourceActivity.EXTRA_KEY_RESOURCE_ID, upload.getParentResourceID());
            contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        }

        notificationBuilder = new NotificationCompat.Builder(mContext);

        if (tooLarge) {
            notificationBuilder.setSmallIcon(R.drawable.notif_upload).setContentIntent(contentIntent)
                    .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(mContext.getResources(),
                            R.drawable.ic_launcher)).setTicker(mContext.getString(R.string.upload_error)).setAutoCancel(true)
                    .setContentTitle(String.format(mContext.getString(R.string.product_upload_error), SkinManager.getProductName(mContext)))
                    .setContentText(mContext.getString(R.string.storage_quota_has_been_reached));

            // The failed time is set 300000 ms ahead, so the retry test now - failedTime > 30000
            // first passes about 330000 ms from now, or 301000 ms in debug mode.
            upload.setFailedTime(System.currentTimeMillis() + 300000);
            // Also asks the session to show the out-of-space account dialog.
            WebSession.getInstance().requestAccountDialog(BusEvent.BusEventType.OutOfSpace, null);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.notif_upload).setContentIntent(contentIntent)
                    .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(mContext.getResources(),
                            R.drawable.ic_launcher)).setTicker(mContext.getString(R.string.upload_error)).setAutoCancel(true)
                    .setContentTitle(String.format(mContext.getString(R.string.product_upload_error), SkinManager.getProductName(mContext)))
                    .setContentText(upload.getResourceName());
            // With failedTime set to now, a retry comes after 30000 ms, or 1000 ms in debug mode.
            upload.setFailedTime(System.currentTimeMillis());
        }

        notification = notificationBuilder.getNotification();
        getNotificationManager().notify(upload.getNotificationID(), notification);
        upload.setStatus(Upload.UploadStatus.UploadStatusFailed);
        checkQueue(0);

    }

    /**
     * Skips an upload that isEqual to one already waiting or failed, so repeated start requests
     * for the same file only log. A new upload goes to the end of uploadQueue, and an immediate
     * check is requested. This method does not take mLock.
     */
    public void addUploadToQueue(Upload upload) {

        boolean alreadyInQueue = false;

        for (Upload u : uploadQueue) {
            if (u.isEqual(upload)) {
                alreadyInQueue = true;
                break;
            }
        }

        for (Upload u : failedUploadQueue) {
            if (u.isEqual(upload)) {
                alreadyInQueue = true;
                break;
            }
        }

        if (alreadyInQueue) {
            ALog.out("Upload already in queue - " + upload.toString());
        } else {
            ALog.out("Upload added to queue - " + upload.toString());
            uploadQueue.add(upload);
            checkQueue(0);
        }
    }

    /**
     * Keeps a single pending check. A delay of 0 always reschedules to run as soon as the Handler
     * gets to it. A non-zero delay is ignored when a check is already due no later than it would
     * be. Example: with a check due in 20000 ms, checkQueue(60000) returns at once, while
     * checkQueue(5000) cancels that check and posts one at 5000 ms.
     */
    public void checkQueue(long delay) {

        // Don't schedule a check if the queue is going to be checked sooner
        if (delay != 0
                && (System.currentTimeMillis() + delay >= nextScheduledCheck
                && nextScheduledCheck >= System.currentTimeMillis())) {
            return;
        }

        // Recorded before posting, so later calls in the same pass compare against this check.
        nextScheduledCheck = System.currentTimeMillis() + delay;

        // Removing first leaves at most one checkRunnable queued.
        queueCheckHandler.removeCallbacks(checkRunnable);
        queueCheckHandler.postDelayed(checkRunnable, delay);
    }

    /**
     * One pass over the queues. Completed and cancelled uploads are dropped, and failed ones move
     * to failedUploadQueue. Failed ones whose wait has passed come back as Created, and at most
     * one Created upload is started. While anything remains, another check follows. Offline, the
     * pass only schedules the next check.
     */
    private void checkUploadQueue() {

        synchronized (mLock) {

            // While offline, nothing is sorted or started; the next check comes after 5000 ms in
            // debug mode or 30000 ms otherwise.
            if (!WebSession.isOnline()) {

                if (GridApplication.currentApp().isDebugging())
                    checkQueue(5000);
                else
                    checkQueue(30000);
                return;
            }

            ArrayList<Upload> completedUploads = new ArrayList<Upload>();
            ArrayList<Upload> batchedUploads = new ArrayList<Upload>();
            ArrayList<Upload> failedUploads = new ArrayList<Upload>();
            // Counts uploads already handed to the client; they stay in uploadQueue untouched.
            int numberOfUploadingItems = 0;

            for (Upload upload : uploadQueue) {

                // Only Created uploads become candidates to start; Cancelled is handled like
                // Complete and removed.
                switch (upload.getStatus()) {
                    case UploadStatusComplete: {
                        completedUploads.add(upload);
                        break;
                    }
                    case UploadStatusFailed: {
                        failedUploads.add(upload);
                        break;
                    }
                    case UploadStatusCreated: {
                        batchedUploads.add(upload);
                        break;
                    }
                    case UploadStatusUploading: {
                        numberOfUploadingItems++;
                        break;
                    }
                    case UploadStatusCancelled:{
                        completedUploads.add(upload);
                        break;
                    }
                    default:
                        break;
                }

            }

            // Removal waits until after the loop because the list cannot change while it is being
            // iterated.
            uploadQueue.removeAll(completedUploads);

            uploadQueue.removeAll(failedUploads);
            // Failed uploads move to the parked queue, where their failed time decides when they
            // return.
            failedUploadQueue.addAll(failedUploads);

            // failed/batched uploads
            ArrayList<Upload> toMoveToBatch = new ArrayList<Upload>();
            // A parked upload returns as Created once its wait has passed. It is appended to
            // uploadQueue but not to batchedUploads, so a later pass is the earliest that can
            // start it.
            for (Upload upload : failedUploadQueue) {
                if (GridApplication.currentApp().isDebugging()) {
                    // Debug mode retries after 1000 ms instead of FAILED_UPLOAD_RETRY_RATE.
                    if ((System.currentTimeMillis() - upload.getFailedTime()) > 1 * 1000) {
                        ALog.out("failed diff " + (System.currentTimeMillis() - upload.getFailedTime()));
                        upload.setStatus(Upload.UploadStatus.UploadStatusCreated);
                        toMoveToBatch.add(upload);
                    }
                } else {
                    if ((System.currentTimeMillis() - upload.getFailedTime()) > FAILED_UPLOAD_RETRY_RATE) {
                        ALog.out("failed diff " + (System.currentTimeMillis() - upload.getFailedTime()));
                        upload.setStatus(Upload.UploadStatus.UploadStatusCreated);
                        toMoveToBatch.add(upload);
                    }
                }
            }
            failedUploadQueue.removeAll(toMoveToBatch);
            uploadQueue.addAll(toMoveToBatch);

            ALog.out("queue :" + uploadQueue.toString());
            ALog.out("failedqueue :" + failedUploadQueue.toString());

            // Upload new queue items
            if (numberOfUploadingItems < MAX_CONCURRENT_UPLOADS && batchedUploads.size() > 0) {
                Upload newUpload = batchedUploads.get(0);
                newUpload.setStatus(Upload.UploadStatus.UploadStatusUploading);
                getApiClient().createUpload(newUpload);

                if (mListener != null) {
                    // The count includes the upload just started, so it is the number of Created
                    // uploads found in this pass.
                    mListener.queueHasProgressed(batchedUploads.size());
                }
            } else if (failedUploads.size() > 0) {

                if (GridApplication.currentApp().isDebugging()) {
                    checkQueue(5000);
                } else {
                    checkQueue(20000);
                }
            }

            // Check if all work is complete
            if (uploadQueue.size() == 0 && failedUploadQueue.size() == 0) {
                ALog.out("Queue has completed");

                if (mListener != null) {
                    mListener.queueHasCompleted();
                }
            } else {
                // schedule another check
                checkQueue(60000);
            }

        }
    }

    //Override public methods
    @Override
    public void authWasSuccessful(String token, String userID, String deviceID, String email) {

    }

    /**
     * This and the other non-upload listener callbacks are empty; the controller reacts only to
     * the five upload callbacks above.
     */
    @Override
    public void authFailed() {

    }

    @Override
    public void loginFailed() {

    }

    @Override
    public void signupWasSuccessful(String email, String password) {

    }

    @Override
    public void signupFailed() {

    }

    @Override
    public void failedToGetAccountLicence() {

    }

    @Override
    public void gotAccountLicence(LicenceFlowResponse licence) {

    }

    @Override
    public void failedToGetBackupInfo() {

    }

    @Override
    public void gotLastBackupInfo(BackupObject backup) {

    }

    @Override
    public void gotDeviceLicence(DeviceObject device, DeviceLicenceFlowResponse licence) {

    }

    @Override
    public void failedToGetDeviceLicence(DeviceObject device) {

    }

    @Override
    public void failedToDeleteResource(ResourceObject resource) {

    }

    @Override
    public void deletedResource(ResourceObject resource) {

    }

    @Override
    public void getResellerInfoFailed() {

    }

    @Override
    public void gotResellerInfo() {

    }

    @Override
    public void gotRootResource(String resourceId, DeviceObject device) {

    }

    @Override
    public void failedToGetRootResource() {

    }

    @Override
    public void gotRootResourceForSync(String resourceId) {

    }

    @Override
    public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse info) {

    }

    @Override
    public void failedToGetDeviceInfo(DeviceObject device) {

    }

    @Override
    public void failedToGetDeviceUsage(DeviceObject device) {

    }

    @Override
    public void gotUsage(DeviceObject device, UsageFlowResponse usage) {

    }

    @Override
    public void gotEventList(DeviceObject parentDevice, List<ResourceObject> eventResources) {

    }

    @Override
    public void failedToGetEventList(DeviceObject parentDevice) {

    }

    @Override
    public void gotDevicesList(List<DeviceObject> devices) {

    }

    @Override
    public void getDevicesFailed() {

    }

    @Override
    public void gotResourceList(List<ResourceObject> folderMetadata) {

    }

    @Override
    public void failedToGetResourceList(ResourceObject resource) {

    }

    @Override
    public void gotBackupHistory(boolean success, List<BackupHistoryResponse.BackupObject> backups) {

    }

    @Override
    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources) {

    }

    @Override
    public void failedToGetDeviceIgnoreDetails(String reason) {

    }

    @Override
    public void gotAccountDetails(AccountDetailsResponse account, boolean success) {

    }

    @Override
    public void updatedDevice(String registrationID) {

    }

    @Override
    public void failedToDownloadFile(RemoteResource remoteResource, boolean wasCancelled) {

    }

    @Override
    public void downloadedFile(RemoteResource remoteResource) {

    }

    @Override
    public void gotDownloadLink(ResourceObject resourceObject, String downloadLink) {

    }

    @Override
    public void failedToDownloadThumbnail(RemoteResource remoteResource) {

    }

    @Override
    public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) {

    }

    @Override
    public void movedResources(boolean success, Collection<ResourceObject> moved, Collection<ResourceObject> notMoved, ResourceObject fromFolder, ResourceObject toFolder) {

    }

    @Override
    public void updatedName(boolean success) {

    }

    @Override
    public void updatedAccount(boolean success) {

    }

    @Override
    public void initiatedBackup(boolean success, String backupId) {

    }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) {

    }

    @Override
    public void gotBillingHistoryList(boolean success, List<BillingHistoryResponse.BillingItem> billingList) {

    }

    @Override
    public void gotShareList(boolean success, List<ShareObject> shares) {

    }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) {

    }

    @Override
    public void removedShare(boolean success, ShareObject share) {

    }

    @Override
    public void updatedShare(boolean success, ShareObject share) {

    }

    @Override
    public void folderCreated(String newFolderID, String parentResourceID) {

    }

    @Override
    public void removedMember(boolean success, String member) {

    }

    @Override
    public void failedToGetAWSCredentials() {

    }

    @Override
    public void gotAWSCredentials(AWSCredentialsObject awsCredentials) {

    }

    @Override
    public void receivedDownloadProgressForFile(String downloadPath, float progress) {

    }

    @Override
    public void completedBackup(boolean success) {

    }

    @Override
    public void sentPasswordResetRequest(boolean success, String message) {

    }

    @Override
    public void validateUserFailed() {

    }

    @Override
    public void validatedUser(String email, String password, String partnerID) {

    }

    @Override
    public void resetPasswordComplete(boolean success, String message, String email) {

    }

    @Override
    public void gotVersion(String newVersionString, String url) {

    }

    @Override
    public void triggerLogout(boolean manual) {

    }

    @Override
    public void addedBonus(boolean success, long bonusGB) {

    }

    /**
     * Fetched once from the context and cached; every notification above goes through it.
     */
    public NotificationManager getNotificationManager() {

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return mNotificationManager;

    }

}
