/*
 * Keeps a queue of uploads and starts them one at a time through the web-service client, retries
 * failed ones after a delay, and reports progress, errors and completion to a required listener. A
 * single Runnable posted on a Handler drives the work. checkQueue schedules it, and
 * checkUploadQueue sorts the queue by status, starts the next upload and books another pass while
 * anything remains. The overridden upload callbacks change each upload's status and call
 * checkQueue(0) so the next pass reacts. Google credentials of a failed upload are cached by local
 * path and restored when that file is queued again.
 */
package com.norraria.lib.service;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.norraria.lib.Connectivity;
import com.norraria.lib.model.GCSCredentials;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackupTransferManager extends AbsTransferManager {

    /**
     * A new upload starts only while fewer than this many are in Uploading status. With 1, nothing
     * starts while one is running.
     */
    private static int MAX_CONCURRENT_UPLOADS = 1;
    /**
     * Milliseconds a failed upload must wait, counted from its failed time, before it is set back
     * to Created and rejoins the main queue.
     */
    private static int FAILED_UPLOAD_RETRY_RATE = 30000;
    private BackupTransferListener mListener;
    /**
     * Holds created, running and finished-but-not-yet-removed uploads. Failed ones waiting out the
     * retry delay sit in failedUploadQueue.
     */
    private List<Upload> uploadQueue = new ArrayList<Upload>();
    private List<Upload> failedUploadQueue = new ArrayList<Upload>();
    private Context mContext;
    /**
     * Written by uploadFailed and keyed by local path. addUploadToQueue reads it, and
     * uploadComplete removes the entry.
     */
    private Map<String, GCSCredentials> cachedUploadCreds = new HashMap<String, GCSCredentials>();
    /**
     * Guards both queues in cancel and checkUploadQueue.
     */
    private Object mLock = new Object();
    /**
     * Epoch milliseconds at which the pending check is due. A time already in the past means no
     * check is pending.
     */
    private long nextScheduledCheck;
    private Runnable checkRunnable = new Runnable() {

        @Override
        public void run() {
            checkUploadQueue();

        }
    };
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this manager, and checkUploadQueue runs on that thread.
     */
    private Handler queueCheckHandler = new Handler();

    public BackupTransferManager(BackupTransferListener listener, Context context) {
        this.mListener = listener;
        this.nextScheduledCheck = System.currentTimeMillis();
        this.mContext = context;
        // Throwing here means no instance with a null listener is ever returned.
        if (mListener == null) {
            throw new IllegalArgumentException("BackupTransferListener must not be null.");
        }
    }

    /**
     * Empties both queues and removes any posted check. Nothing is sent to the client, and
     * nextScheduledCheck keeps its old value.
     */
    public void cancel() {
        synchronized (mLock) {
            uploadQueue.clear();
            failedUploadQueue.clear();
        }
        if (queueCheckHandler != null) {
            queueCheckHandler.removeCallbacks(checkRunnable);
        }
    }

    // Reschedules only when the new check is sooner than the pending one or no check is pending.
    public void checkQueue(long wait) {
        // With a check pending at now+60000, checkQueue(0) moves it to now, while
        // checkQueue(90000) leaves it at now+60000. Once the pending time has passed, any wait is
        // accepted.
        if (((System.currentTimeMillis() + wait) < nextScheduledCheck) || nextScheduledCheck < System.currentTimeMillis()) {
            nextScheduledCheck = System.currentTimeMillis() + wait;
            // Removing before posting keeps at most one check queued on the handler.
            queueCheckHandler.removeCallbacks(checkRunnable);
            queueCheckHandler.postDelayed(checkRunnable, wait);
        }

    }

    /**
     * Sorts uploadQueue by status. Created uploads are candidates to start, Uploading ones count
     * toward the limit, Failed ones move to failedUploadQueue, and Complete or Cancelled ones are
     * dropped. Offline, the pass only schedules the next check.
     */
    private void checkUploadQueue() {
        synchronized (mLock) {
            // While offline, the queues are left untouched and another pass is booked in 30 s.
            if (!WebSession.isOnline()) {
                checkQueue(30000);
                return;
            }
            // With camera-roll backup off, both queues are emptied. This pass then finds nothing
            // and ends by reporting backupHasCompleted.
            if (!WebSession.getInstance().shouldBackupCameraRoll()) {
                uploadQueue.clear();
                failedUploadQueue.clear();
            }
            List<Upload> completeUploads = new ArrayList<Upload>();
            List<Upload> pendingUploads = new ArrayList<Upload>();
            List<Upload> failedUploads = new ArrayList<Upload>();
            int currentNumberOfUploads = 0;
            for (Upload upload : uploadQueue) {
                switch (upload.getStatus()) {
                    case UploadStatusCreated:
                        pendingUploads.add(upload);
                        break;
                    case UploadStatusUploading:
                        currentNumberOfUploads += 1;
                        break;
                    case UploadStatusFailed:
                        failedUploads.add(upload);
                        break;
                    case UploadStatusCancelled:
                        completeUploads.add(upload);
                        break;
                    case UploadStatusComplete:
                        completeUploads.add(upload);
                        break;
                }
            }
            // Finished uploads are dropped and failed ones moved out before the retry scan, so an
            // upload that failed this pass is checked against its failed time straight away.
            uploadQueue.removeAll(completeUploads);
            uploadQueue.removeAll(failedUploads);
            failedUploadQueue.addAll(failedUploads);
            List<Upload> retryUploads = new ArrayList<Upload>();
            for (Upload upload : failedUploadQueue) {
                // For an upload that failed at T, a pass at T+31000 sees 31000 > 30000 and resets
                // it to Created. A pass at T+20000 leaves it waiting.
                if ((System.currentTimeMillis() - upload.getFailedTime()) > FAILED_UPLOAD_RETRY_RATE) {
                    ALog.out("failed diff " + (System.currentTimeMillis() - upload.getFailedTime()));
                    upload.setStatus(Upload.UploadStatus.UploadStatusCreated);
                    retryUploads.add(upload);
                }
            }
            failedUploadQueue.removeAll(retryUploads);
            // Retried uploads rejoin uploadQueue but not pendingUploads, which was built earlier,
            // so they can start only on a later pass.
            uploadQueue.addAll(retryUploads);
            ALog.out("queue :" + uploadQueue.toString());
            ALog.out("failedqueue :" + failedUploadQueue.toString());
            ALog.out("pendingqueue :" + pendingUploads.toString());
            // Only the first Created upload in queue order starts, and only when none is running.
            if (currentNumberOfUploads < MAX_CONCURRENT_UPLOADS && pendingUploads.size() > 0) {
                // With Wi-Fi-only sync and no Wi-Fi, nothing starts and a toast is shown. The
                // trailing checkQueue(60000) brings the next attempt.
                if (WebSession.getInstance().wifiSyncOnly() && !Connectivity.isConnectedOverWifi(mContext)) {
                    Toast.makeText(mContext, "Waiting for WIFI", Toast.LENGTH_SHORT).show();
                } else {
                    Upload nextUpload = pendingUploads.get(0);
                    // Marking it Uploading before createUpload means a pass that runs before the
                    // client's callbacks counts it as running and starts no second upload.
                    nextUpload.setStatus(Upload.UploadStatus.UploadStatusUploading);
                    this.getApiClient().createUpload(nextUpload);
                }
            } else if (failedUploads.size() > 0) {
                // The failed uploads stay in one of the queues, so the final branch then calls
                // checkQueue(60000). That sooner check replaces this 90 s one.
                checkQueue(90000);
                if (mListener != null) mListener.backupHasErrored();
            }
            // Completion is reported only when nothing is queued, waiting to retry or pending.
            // Otherwise another pass is booked within 60 s.
            if (uploadQueue.size() == 0 && failedUploadQueue.size() == 0 && pendingUploads.size() == 0) {
                ALog.out("Queue has completed");
                if (mListener != null) mListener.backupHasCompleted();
            } else {
                checkQueue(60000);
            }
        }
    }

    public void addUploadToQueue(Upload upload) {
        // Credentials cached from an earlier failure of the same local path are reused when the
        // new upload has none.
        if (upload.getGoogleCredentials() == null) {
            if (cachedUploadCreds.containsKey(upload.getLocalPath())) {
                upload.setGoogleCredentials(cachedUploadCreds.get(upload.getLocalPath()));
            }
        }
        // Duplicates are judged by isEqual and searched for in both queues, so a file waiting to
        // retry is not queued twice.
        boolean isInQueue = false;
        for (Upload checkUpload : uploadQueue) {
            if (checkUpload.isEqual(upload)) {
                isInQueue = true;
                break;
            }
        }
        for (Upload checkUpload : failedUploadQueue) {
            if (checkUpload.isEqual(upload)) {
                isInQueue = true;
                break;
            }
        }
        if (isInQueue) {
            ALog.out("Upload already in queue - " + upload.toString());
        } else {
            ALog.out("Upload added to queue - " + upload.toString());
            uploadQueue.add(upload);
            // Asks for an immediate pass, which starts this upload if nothing is running and it is
            // first among Created uploads.
            checkQueue(0);
        }
    }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) {

    }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) {

    }

    @Override
    public void removedShare(boolean success, ShareObject share) {

    }

    /**
     * Returns a new list with the active queue first, then the failed one. Changing the list
     * leaves the queues as they are, though the Upload objects are shared.
     */
    public List<Upload> getUploadQueue() {
        List<Upload> uploads = new ArrayList<>();
        uploads.addAll(uploadQueue);
        uploads.addAll(failedUploadQueue);
        return uploads;
    }

    @Override
    public void uploadCancelled(Upload upload) {
        // The next pass treats Cancelled like Complete and drops the upload.
        upload.setStatus(Upload.UploadStatus.UploadStatusCancelled);
        ALog.out(upload.toString());
        checkQueue(0);
    }

    @Override
    public void uploadStarted(Upload upload) {
        ALog.out(upload.toString());
        // Clearing the failed time and uploaded bytes makes a retried upload begin its byte count
        // afresh.
        upload.setStatus(Upload.UploadStatus.UploadStatusUploading);
        upload.setFailedTime(0);
        upload.resetUploadedBytes();
    }

    @Override
    public void uploadProgressed(Upload upload, float progress) {
        if (mListener != null) {
            // Only the upload reaches the listener; the progress value is not forwarded.
            mListener.backupUploadProgress(upload);
        }
    }

    @Override
    public void uploadComplete(Upload upload) {
        ALog.out(upload.toString());
        // Dropping the cached credentials means a later upload of the same path does not pick them
        // up.
        cachedUploadCreds.remove(upload.getLocalPath());
        if (mListener != null) mListener.backupHasProgressed(upload);
    }

    /**
     * A null upload is ignored. When tooLarge is true the listener is told and the upload is
     * not marked Failed, so the retry queue never picks it up. Otherwise it is marked Failed and
     * retried after FAILED_UPLOAD_RETRY_RATE.
     */
    @Override
    public void uploadFailed(Upload upload, boolean tooLarge) {
        if (upload != null) {
            if (upload.getGoogleCredentials() != null) {
                // Saved so addUploadToQueue can restore them if this file is queued again.
                cachedUploadCreds.put(upload.getLocalPath(), upload.getGoogleCredentials());
            }
            ALog.out(upload.toString());
            if (tooLarge) {
                if (mListener != null) mListener.backupHasFailed(upload, tooLarge);
            } else {
                upload.setStatus(Upload.UploadStatus.UploadStatusFailed);
                checkQueue(0);
            }
        }
    }

    /**
     * backupHasProgressed follows each completed upload, and backupHasFailed comes only for
     * too-large uploads, with outOfSpace set to tooLarge. backupHasErrored fires when a pass finds
     * new failures and starts nothing, backupHasCompleted when all queues are empty, and
     * backupUploadProgress on each progress event.
     */
    public interface BackupTransferListener {

        public void backupHasProgressed(Upload task);

        public void backupHasFailed(Upload task, boolean outOfSpace);

        public void backupHasErrored();

        public void backupHasCompleted();

        public void backupUploadProgress(Upload upload);
    }

}
