/*
 * Runs a camera-roll backup. It checks that the current device still exists on the server, applies
 * the device's ignore details, gathers local albums with AlbumFetchAsync, indexes the files
 * already in each album's remote folder, and then uploads the missing photos and movies one at a
 * time through BackupTransferManager. Each step is driven by a callback: gotDevicesList and
 * gotDeviceIgnoreDetails for server replies, gotAlbums for the album fetch, and
 * backupHasProgressed or backupHasFailed for uploads. Each callback either moves the chain forward
 * or stops it. The shared state is the sorted album list, a per-album index of remote file names,
 * the current album and asset, and an enum state whose changes are broadcast as Intents. Album
 * selection and ignored file names are kept as JSON arrays in SharedPreferences.
 */
package com.norraria.lib.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norraria.lib.Connectivity;
import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.BusEvent;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.ui.AlbumFetchAsync;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.flow.ResourceListFlowRequest;
import com.norraria.lib.web.webmodel.responses.flow.AccountDetailsResponse;
import com.norraria.lib.web.webmodel.responses.flow.DeviceIgnoreFlowResponse;
import com.norraria.util.ALog;
import com.norraria.util.FilesIgnoreManager;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both listener interfaces so that the album fetcher and the transfer manager call back
 * into this object; gotDevicesList, gotDeviceIgnoreDetails and folderCreated are overrides that
 * receive the replies to requests made through getApiClient().
 */
public class BackupController extends AbsBackupController implements AlbumFetchAsync.OnAlbumFetchListener,
        BackupTransferManager.BackupTransferListener {

    private BackupControllerListener mListener;
    private NotificationManager mNotificationManager;
    /**
     * Set by checkForDeviceDeletionBeforeStartSync; when true, gotDeviceIgnoreDetails fetches
     * albums again even if some are already loaded.
     */
    private boolean forceDBrefresh;
    /**
     * The album fetch in progress, kept so that stopSync can cancel it; it is null when no fetch
     * runs.
     */
    private AlbumFetchAsync task;
    private BackupTransferManager backupManager;
    /**
     * Media item whose upload was last queued; stopSync clears it.
     */
    private BackupMediaItem currentUploadAsset;
    /**
     * Album being backed up; nextAlbum uses its position in localAlbums to pick the following
     * album, and null means start from the first one.
     */
    private PhotoAlbum currentBackupAlbum;
    private Context mContext;
    /**
     * Last ignore response received; getDeviceIgnoreDetails reads it under mAlbumLock.
     */
    private DeviceIgnoreFlowResponse deviceIgnoreFlowResponse;

    /**
     * A normal run moves from BackupReadyToInitiate through ParsingAssets, PreparingUpload and
     * Uploading, and ends in Completed, Stopped, Failed, OutOfSpace or LicenceExpired;
     * backupShouldProceed sets WaitingForWifi.
     */
    public static enum BackupControllerState {
        BackupControllerStateParsingAssets,
        BackupControllerStatePreparingUpload,
        BackupControllerStateUploading,
        BackupControllerStateStopped,
        BackupControllerStateCompleted,
        BackupControllerStateFailed,
        BackupControllerStateOutOfSpace,
        BackupControllerStateLicenceExpired,
        BackupControllerStateLowBattery,
        BackupControllerStateWaitingForWifi,
        BackupControllerStateBackupReadyToInitiate;
    }

    /**
     * Receives the coarse outcomes of a backup; every call is guarded by a null check on
     * mListener, so the listener may be null.
     */
    public interface BackupControllerListener {
        public void syncHasFailed();

        /**
         * paused is true only when called from pauseBackup, which passes a count of 0;
         * backupHasCompleted passes false and the number of uploads finished in the run.
         */
        public void syncHasCompleted(boolean paused, int backupCount);

        public void syncHasErrored();

        public void syncHasProgressed(int uploadsRemaining);

        public void syncWaitingForWifi();

    }

    /**
     * Name of the SharedPreferences file, and the keys under which the JSON arrays of selected
     * album paths and ignored file names are stored.
     */
    public static final String PHOTOS_IGNORED_PREF = "photos";
    public static final String ALBUMS_IGNORED_PREF = "albums_ignored";
    public static final String ALBUM_PREF = "albums";
    public static final String ALBUM_PREFERENCES = "albums.pref";
    /**
     * Intent actions sent with sendBroadcast; only the upload-progress action passes a value,
     * upload.getProgress(), under BROADCAST_EXTRA_UPLOAD.
     */
    public static final String BROADCAST_ID_ALBUM_SCAN_START = "com.jdi.bc_id_album_start";
    public static final String BROADCAST_ID_ALBUM_SCAN_PROGRESSED = "com.jdi.bc_id_album_progressed";
    public static final String BROADCAST_ID_ALBUM_SCAN_COMPLETE = "com.jdi.bc_id_album_complete";
    public static final String BROADCAST_ID_ALBUM_SCAN_COMPLETE_IGNORE_FILES = "com.jdi.bc_id_album_complete_ignore_files";
    public static final String BROADCAST_ID_UPLOAD_PROGRESS_CHANGED = "com.jdi.bc_id_upload_progress_change";
    public static final String BROADCAST_ID_SYNC_START = "com.jdi.bc_id_sync_start";
    public static final String BROADCAST_ID_SYNC_COMPLETE = "com.jdi.bc_id_sync_comp";
    public static final String BROADCAST_ID_SYNC_UPDATED_LIST = "com.jdi.bc_id_sync_update";
    public static final String BROADCAST_ID_SYNC_UPLOAD_COMPLETE = "com.jdi.bc_id_upl_comp";
    public static final String BROADCAST_ID_SYNC_UPLOAD_FAILED = "com.jdi.bc_id_upl_failed";
    public static final String BROADCAST_ID_STATUS_CHANGED = "com.jdi.bc_id_status_change";
    public static final String BROADCAST_EXTRA_UPLOAD = "com.jdi.bc_id_upload_extra";
    public static final String PHOTO_FOLDER_NAME = "Photos";

    /**
     * Local albums, sorted case-insensitively by name in gotAlbums; the list is replaced whole on
     * each fetch, and nextAlbum relies on its order.
     */
    private List<PhotoAlbum> localAlbums = new ArrayList<PhotoAlbum>();
    /**
     * Maps an album path to the names of active photo and movie files known to be in that album's
     * remote folder. Values are only ever true, so each inner map acts as a set and its size
     * counts the backed-up files. Entries are added but never removed here.
     */
    private Map<String, Map<String, Boolean>> fileIndices = new HashMap<String, Map<String, Boolean>>();
    private BackupControllerState mState = BackupControllerState.BackupControllerStateStopped;
    /**
     * Held while localAlbums is rebuilt, iterated or persisted, and while deviceIgnoreFlowResponse
     * is read.
     */
    private Object mAlbumLock = new Object();

    /**
     * Set by prepareToDestroy; once it is true, no more broadcasts are sent.
     */
    private boolean isDestroyed = false;
    /**
     * Uploads finished in the current run; backupHasCompleted reports it to the server and the
     * listener, then resets it to 0.
     */
    private int uploadedCount;
    /**
     * Start time of the item now queued; backupHasProgressed adds the elapsed milliseconds to
     * totalUploadTime.
     */
    private long currentItemStartTime;
    private long totalUploadTime;

    /**
     * While true, backupShouldProceed refuses, so no step of the backup chain advances while
     * albums are being picked.
     */
    private boolean pickingAlbums = false;
    /**
     * Only startSync checks this flag; it is changed through setPaused.
     */
    private boolean paused = false;
    /**
     * Time of the last progress broadcast; it is compared with NOTIFICATION_THROTTLE (500 ms), so
     * progress broadcasts go out at most about twice a second.
     */
    private long lastUploadNotification = 0;
    private static long NOTIFICATION_THROTTLE = 500;

    public BackupController(Context context, BackupControllerListener listener) {
        this.mListener = listener;
        this.mContext = context;
        // The transfer manager reports back through this object's BackupTransferListener methods.
        this.backupManager = new BackupTransferManager(this, mContext);
    }

    /**
     * Returns the live list the controller holds, not a copy; the lock covers only the read of the
     * field.
     */
    public List<PhotoAlbum> getAlbums() {
        synchronized (mAlbumLock) {
            return localAlbums;
        }
    }
    
    public DeviceIgnoreFlowResponse getDeviceIgnoreDetails(){
        synchronized (mAlbumLock){
            return deviceIgnoreFlowResponse;
        }
    }

    /** Should be the first call, always followed by gotDeviceIgnoreDetails()
     *   before queuing up photos **/
    public void checkForDeviceDeletionBeforeStartSync(boolean refetchAlbums) {
        // This flag must be set before the request below. It is read only in
        // gotDeviceIgnoreDetails, which runs after both the device-list reply and the
        // ignore-details reply.
        this.forceDBrefresh = refetchAlbums;
        // gotDeviceIgnoreDetails checks for this state to decide whether to start a sync or only
        // reapply the album selection.
        setState(BackupControllerState.BackupControllerStateBackupReadyToInitiate);
        // The reply arrives in gotDevicesList, which either logs out or requests the ignore
        // details.
        getApiClient().getDevicesList();
    }

    /**
     * Starts a photo backup unless one is already running, the licence has
     * expired or the backup is paused.
     */
    public void startSync(boolean refetchAlbums) {
        ALog.out();

        // backupShouldProceed can itself set WaitingForWifi, so a Wi-Fi-only user off Wi-Fi sees
        // that state even though startSync returns here.
        if(!backupShouldProceed()){
            // wait until the backup state becomes valid
            return;
        }

        if (getState() == BackupControllerState.BackupControllerStateParsingAssets
                || getState() == BackupControllerState.BackupControllerStateUploading
                || getState() == BackupControllerState.BackupControllerStatePreparingUpload) {
            // backup is already running
            return;
        }

        // The licence check comes before the paused check, so an expired licence is reported and
        // recorded even while the backup is paused.
        if(WebSession.getInstance().isLicenceExpired())
        {
            WebSession.getInstance().requestAccountDialog(BusEvent.BusEventType.ExpiredUpload, null);
            setState(BackupControllerState.BackupControllerStateLicenceExpired);
            return;
        }




        if (this.isPaused()){
            return;
        }

        // Tells the server that a backup starts; backupHasCompleted later calls completeBackup
        // with WebSession's backup ID and the upload count.
        getApiClient().initiateBackup();

        // The one-argument postNotification passes null, which binds to the Parcelable overload,
        // so this Intent carries no extra.
        postNotification(BROADCAST_ID_SYNC_START);

        this.startPhotoBackup(refetchAlbums);


    }


    @Override
    public void gotAccountDetails(AccountDetailsResponse account, boolean success) {
    }

    @Override
    public void resetPasswordComplete(boolean success, String message, String email) {
    }

    @Override
    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources) {
        super.gotDeviceIgnoreDetails(ignoredResources);
        // Stored before the branch below, so getDeviceIgnoreDetails returns the newest response
        // while the albums load.
        deviceIgnoreFlowResponse = ignoredResources;
        // Ignore status is persisted before any album selection is restored below.
        ignoreDeletedFiles(ignoredResources);
        // Only BackupReadyToInitiate leads to a sync; that state is set by
        // checkForDeviceDeletionBeforeStartSync or by the loading branch of gotAlbums. Any other
        // state only reapplies the selection and sends a broadcast.
        if (getState() == BackupControllerState.BackupControllerStateBackupReadyToInitiate) {
            // we didnt have the data before, or the caller asked for the albums to be refetched
            if (localAlbums.size() > 0 && !forceDBrefresh) {
                // but can still ignore file updates
                restoreAlbumSelection();
                // Reuses the cached albums; startSync then goes through preScanAlbums.
                startSync(false);
            } else if (getState() != BackupControllerState.BackupControllerStateParsingAssets) {
                setState(BackupControllerState.BackupControllerStateParsingAssets);
                // The fetch result comes back to gotAlbums on this object.
                task = new AlbumFetchAsync(this, mContext);
                AsyncTaskInstrumentation.execute(task, true, true);
            }
        } else {
            restoreAlbumSelection();
            postNotification(BROADCAST_ID_ALBUM_SCAN_COMPLETE_IGNORE_FILES);
        }

    }

    @Override
    public void gotDevicesList(List<DeviceObject> devices) {
        super.gotDevicesList(devices);
        // A device list that no longer holds this device forces a logout; otherwise the chain goes
        // on to the ignore-details request.
        if(deviceCancelled(devices))
        {
            //if the current device is not present any more, we must force a logout
            WebSession.getInstance().proceedWithLogout(mContext, false, true);
        }
        else {
            //Device is valid so we can proceed
            validateIgnoreAlbums();
        }
    }

    private boolean deviceCancelled(List<DeviceObject> devices)
    {
        //Check if the list of devices contains the current computer
        SharedPreferences sp = mContext.getSharedPreferences("globalPrefs", Context.MODE_PRIVATE);
        // If no deviceID is stored, equalsIgnoreCase(null) is false for every device, so the
        // method returns true and a logout follows; an empty device list also returns true.
        String currentDeviceID = sp.getString("deviceID", null);
        for(int i = 0; i < devices.size(); i++)
        {
            DeviceObject device = devices.get(i);
            // Compares the server's computer ID with the stored ID, ignoring case; the first match
            // ends the search.
            if(device.getComputerID().equalsIgnoreCase(currentDeviceID))
            {
                return false;
            }
        }
        return true;
    }

    private void startPhotoBackup(boolean refetchAlbums) {

        if (refetchAlbums) {
            localAlbums.clear();
        }

        // With cached albums the fetch is skipped and preScanAlbums runs at once; otherwise a
        // fetch starts unless one is already running, and the chain continues in gotAlbums.
        if (localAlbums.size() > 0) {
            this.preScanAlbums();

        } else if (getState() != BackupControllerState.BackupControllerStateParsingAssets) {
            setState(BackupControllerState.BackupControllerStateParsingAssets);
            task = new AlbumFetchAsync(this, mContext);
            AsyncTaskInstrumentation.execute(task, true, false);
        }
    }

    /**
     * Gives the upload queue an opportunity to resume.
     */
    public void nudgeQueue() {

        ALog.out();

        backupManager.checkQueue(0);

    }

    public boolean isPickingAlbums() {
        return pickingAlbums;
    }

    public void setPickingAlbums(boolean pickingAlbums) {
        this.pickingAlbums = pickingAlbums;
    }

    /**
     * Indexes the photos and movies already present in the remote folder of each
     * selected album, so that the number of remaining uploads is known, then starts
     * backing up the albums.
     */
    private void preScanAlbums() {

        if (!this.backupShouldProceed()) {
            return;
        }

        // The state is set before the scan, so a startSync arriving during the scan returns early.
        setState(BackupControllerState.BackupControllerStateParsingAssets);

        synchronized (this.mAlbumLock) {

            for (PhotoAlbum album : localAlbums) {
                // Albums are skipped while no current device is set, because the remote folder is
                // looked up under that device's root.
                if (album.isSelected() && WebSession.getInstance().getCurrentDeviceOrNull() != null) {

                    ResourceObject resourcePhotos = getFolderForAlbum(album);

                    if (resourcePhotos != null) {

                        // Only direct file children of the album's remote folder are indexed.
                        List<ResourceObject> pathContents = resourcePhotos.getChildrenOfType(BaseResourceObject.ResourceType.ResourceTypeFile);

                        if (pathContents != null) {

                            // store names and parent relationships
                            Map<String, Boolean> photoFolderNames = new HashMap<String, Boolean>();

                            for (ResourceObject res : pathContents) {
                                // Only photos and movies with a readable name whose state is
                                // "active" (ignoring case) are indexed; files in any other state
                                // are not treated as backed up.
                                if ((res.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto || res.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie) && res.readableName() != null && res.getState().equalsIgnoreCase("active")) {
                                    photoFolderNames.put(res.readableName(), true);
                                }
                            }

                            // An empty result leaves any earlier entry for this album in place,
                            // since fileIndices is never cleared here.
                            if (photoFolderNames.size() > 0) {
                                fileIndices.put(album.getAlbumPath(), photoFolderNames);
                            }
                        }
                    }
                }
            }
        }

        // Starts from whatever currentBackupAlbum holds; after stopSync it is null, so the run
        // begins at the first album.
        backupNextAlbum(false);
    }

    private void backupNextAlbum(boolean abortEncountered) {

        if (!this.backupShouldProceed()) {
            // waiting for wifi
            return;
        }

        // Returns null when the list is exhausted, which ends the run below.
        PhotoAlbum nextAlbum = this.nextAlbum();

        if (nextAlbum != null) {
            currentBackupAlbum = nextAlbum;
            // Unselected albums are passed over by recursion, one position per call, so the call
            // depth equals the number of consecutive unselected albums.
            if (currentBackupAlbum.isSelected()) {
                uploadAlbum(currentBackupAlbum);
            } else {
                backupNextAlbum(abortEncountered);
            }

        } else {
            // stopSync runs first and moves the state to Stopped; backupHasCompleted then sets
            // Completed.
            this.stopSync();
            this.backupHasCompleted();
        }


    }

    private void uploadAlbum(PhotoAlbum album) {

        if (album == null) {
            return;
        }

        if (!this.backupShouldProceed()) {
            // waiting for wifi
            return;
        }

        if (getState() == BackupControllerState.BackupControllerStateStopped) {
            // stop all processing
            return;
        }

        // From here on, startSync treats the backup as running.
        setState(BackupControllerState.BackupControllerStatePreparingUpload);

        ResourceObject res = getFolderForAlbum(album);

        // When the album has no remote folder yet, one named after the album is created. The
        // folderCreated reply refreshes the device root and calls uploadAlbum again, which then
        // finds the folder. If the device root is null, nothing is requested and no callback
        // follows.
        if (res == null) {

            if (getCurrentDeviceRoot() != null) {
                getApiClient().createFolder(getCurrentDeviceRoot(), album.getAlbumName());
            }

        } else {
            try {
                // The remote listing is refreshed before uploading, so the index also holds files
                // added to the folder since preScanAlbums.
                getApiClient().getContentsOfResource(res, true, new ResourceListFlowRequest.FolderListCallback() {

                    @Override
                    public void gotFolderList(boolean success) {

                        if(success) {
                            // Merges into the existing index instead of replacing it, so names
                            // recorded earlier by preScanAlbums or backupHasProgressed remain.
                            Map<String, Boolean> photoFolderNames = fileIndices.get(album.getAlbumPath());
                            if (photoFolderNames == null) {
                                photoFolderNames = new HashMap<String, Boolean>();
                                fileIndices.put(album.getAlbumPath(), photoFolderNames);
                            }
                            for (ResourceObject child : res.getChildrenNoSort()) {
                                if ((child.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto || child.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMovie) && child.readableName() != null && child.getState().equalsIgnoreCase("active")) {
                                    photoFolderNames.put(child.readableName(), true);
                                }
                            }

                            // Choosing the next upload starts only after a successful listing.
                            uploadNextAssetToAlbum(album);
                        }
                        else {
                            // Cancel backup as the folder contents can't be fetched
                            stopSync();
                            setState(BackupControllerState.BackupControllerStateFailed);
                        }
                    }
                });
            } catch (WebServiceClient.RequestNotValidException e) {
                e.printStackTrace();
                stopSync();
                setState(BackupControllerState.BackupControllerStateFailed);
            }

            // Logged as soon as the listing request is sent, before its reply arrives.
            ALog.out("ready to actually upload! " + album.getAlbumName());
        }
    }
    
    /**
     * Returns the first folder under the device root whose readable name exactly equals the album
     * name, with case counting. It returns null when there is no device, no root or no match.
     * Albums that share a name map to the same folder.
     */
    public ResourceObject getFolderForAlbum(PhotoAlbum album)
    {
        DeviceObject device = WebSession.getInstance().getCurrentDeviceOrNull();
        if (device != null && device.getRootResource() != null) {
            List<ResourceObject> children = device.getRootResource().getChildrenOfType(BaseResourceObject.ResourceType.ResourceTypeFolder);
            if (children != null) {
                for (ResourceObject childRes : children) {
                    if (childRes != null && album != null) {
                        if (childRes.readableName().equals(album.getAlbumName())) {
                            return childRes;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Example: with albums [A, B, C], a current album B gives C and a current album C gives null.
     * A current album no longer in the list has index -1 and also gives null, which ends the
     * backup.
     */
    private PhotoAlbum nextAlbum() {
        if (currentBackupAlbum != null) {
            int currentIdx = localAlbums.indexOf(currentBackupAlbum);
            if (currentIdx >= 0) {
                if (currentIdx + 1 < localAlbums.size()) {
                    return localAlbums.get(currentIdx + 1);
                }
            }

        } else if (localAlbums.size() > 0) {
            return localAlbums.get(0);
        }

        return null;
    }

    private ResourceObject getCurrentDeviceRoot() {
        DeviceObject currentDevice = WebSession.getInstance().getCurrentDeviceOrNull();
        if (currentDevice == null) {
            return null;
        }
        return currentDevice.getRootResource();
    }

    /**
     * Scans the album's items on a new thread each time it is called and posts the album-finished
     * step back to the main looper. Each call queues at most one upload. The next call comes from
     * backupHasProgressed once that upload finishes.
     */
    protected void uploadNextAssetToAlbum(final PhotoAlbum album) {

        ALog.out();

        if (!this.backupShouldProceed()) {
            // Waiting for wifi
            return;
        }

        if (getState() == BackupControllerState.BackupControllerStateStopped) {
            // stop all processing
            return;
        }

        final Handler uiCaller = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasUploadedItem = false;
                boolean hasAbortedSkippedItems = false;
                BackupMediaItem firstSkippedPhoto = null;

                // Items are scanned in album order; the first one that is not excluded, not in the
                // remote index and not held back as skipped is queued.
                for (BackupMediaItem item : album.getPhotos()) {

                    if (item.isExcluded()) {
                        // skip
                        continue;
                    }

                    if (photoIsBackedUp(item)) {
                        continue;
                    }

                    // only skipped items seen before the first usable skipped one are held back
                    if (item.isSkipped() && firstSkippedPhoto == null) {
                        // Example: for items A (skipped and aborted), B (skipped), C (skipped) and
                        // D, A only sets the aborted flag and B becomes the fallback. C comes
                        // after the fallback is set, so it is queued at once.
                        if (item.isAborted()) {
                            hasAbortedSkippedItems = true;

                        } else {
                            firstSkippedPhoto = item;
                        }

                        continue;
                    }

                    // Recorded before the upload is queued; backupHasProgressed subtracts it to
                    // get the upload time.
                    currentItemStartTime = System.currentTimeMillis();

                    String assetPath = item.getFilePath();
                    DeviceObject device = WebSession.getInstance().getCurrentDeviceOrNull();
                    ResourceObject targetFolderResource = getFolderForAlbum(album);

                    // If the path, the device or the remote folder is missing, the item is passed
                    // over and the scan goes on.
                    if (assetPath != null && device != null && targetFolderResource != null) {
                        ALog.out("uploading " + assetPath);

                        Upload backupUpload = new Upload();
                        backupUpload.setLocalPath(assetPath);
                        backupUpload.setDestinationIsDevice(true);
                        backupUpload.setParentResourceID(targetFolderResource.getResourceID());
                        backupUpload.setResourceName(item.getFilename());
                        backupUpload.setTargetDeviceID(device.getComputerID());

                        backupManager.addUploadToQueue(backupUpload);

                        // Setting Uploading always broadcasts, even if the state is already
                        // Uploading, so each queued item sends a status broadcast.
                        setState(BackupControllerState.BackupControllerStateUploading);

                        setCurrentUploadAsset(item);
                        hasUploadedItem = true;
                        // Stops the scan after one queued item.
                        break;
                    }
                }

                ALog.out();

                if (!hasUploadedItem) {

                    // The held-back skipped item is used only when no ordinary item was queued.
                    if (firstSkippedPhoto != null) {

                        currentItemStartTime = System.currentTimeMillis();

                        String assetPath = firstSkippedPhoto.getFilePath();
                        DeviceObject device = WebSession.getInstance().getCurrentDeviceOrNull();
                        ResourceObject targetFolderResource = getFolderForAlbum(album);

                        if (assetPath != null && device != null && targetFolderResource != null) {

                            Upload backupUpload = new Upload();
                            backupUpload.setLocalPath(assetPath);
                            backupUpload.setDestinationIsDevice(true);
                            backupUpload.setParentResourceID(targetFolderResource.getResourceID());
                            // The remote name is the part of the path after the last slash, for
                            // example "/sdcard/DCIM/IMG_1.jpg" gives "IMG_1.jpg"; the ordinary
                            // path above uses item.getFilename() instead.
                            backupUpload.setResourceName(assetPath.substring(assetPath.lastIndexOf("/") + 1));
                            backupUpload.setTargetDeviceID(device.getComputerID());

                            backupManager.addUploadToQueue(backupUpload);

                            setState(BackupControllerState.BackupControllerStateUploading);

                            setCurrentUploadAsset(firstSkippedPhoto);
                            hasUploadedItem = true;
                        }

                    }

                    if (!hasUploadedItem) {

                        // move to next album
                        ALog.out("no more uploads found in this album");
                        // Copied into a final local so that the posted runnable can read it.
                        final boolean aborted = hasAbortedSkippedItems;
                        uiCaller.post(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    // The album folder listing is refreshed with a callback that
                                    // ignores its result. backupNextAlbum is called as soon as the
                                    // request is sent, without waiting for the reply, and a
                                    // rejected request is only logged.
                                    getApiClient().getContentsOfResource(getFolderForAlbum(currentBackupAlbum), true, new ResourceListFlowRequest.FolderListCallback() {

                                        @Override
                                        public void gotFolderList(boolean success) {

                                        }
                                    });

                                } catch (WebServiceClient.RequestNotValidException e) {
                                    e.printStackTrace();
                                }

                                backupNextAlbum(aborted);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    private void setCurrentUploadAsset(BackupMediaItem item) {
        ALog.out(item.getFilePath());
        currentUploadAsset = item;
    }

    public BackupMediaItem getCurrentUploadAsset() {
        return currentUploadAsset;
    }

    /**
     * Looks up the index by the item's folder, then by its file name; returns true only when that
     * folder has an entry holding the name. Matching is by name only, so another local file with
     * the same name in the same folder counts as backed up.
     */
    protected boolean photoIsBackedUp(BackupMediaItem item) {
        Map<String, Boolean> photoFolderNames = fileIndices.get(item.getFolder());
        return !(photoFolderNames == null) && photoFolderNames.get(item.getFilename()) != null;
    }

    /**
     * Checks three things in order: album picking, the backup setting, and the Wi-Fi requirement.
     * Only the Wi-Fi case changes state, to WaitingForWifi, which also notifies the listener; the
     * other two return false and leave the state as it was.
     */
    private boolean backupShouldProceed() {

        if (this.isPickingAlbums()) {
            return false;
        }

        if (!WebSession.getInstance().shouldBackupCameraRoll()) {
            return false;
        }

        if (WebSession.getInstance().wifiSyncOnly() && !Connectivity.isConnectedOverWifi(mContext)) {
            setState(BackupControllerState.BackupControllerStateWaitingForWifi);
            return false;
        }

        return true;
    }

    public void stopSync() {
        ALog.out();
        if (task != null) {
            // cancel(true) may interrupt the fetch; if it still delivers, gotAlbums ignores the
            // result once the state is Stopped.
            task.cancel(true);
        }
        backupManager.cancel();
        currentUploadAsset = null;
        currentBackupAlbum = null;

        task = null;

        // A finished backup keeps its Completed state when it is stopped later, for example
        // through pauseBackup or prepareToDestroy.
        if (mState != BackupControllerState.BackupControllerStateCompleted) {
            setState(BackupControllerState.BackupControllerStateStopped);
        }
    }

    /**
     * Re-requests the device ignore details before the albums are refreshed.
     */
    public void validateIgnoreAlbumsBeforeRefreshAlbums() {
        this.validateIgnoreAlbums();
    }

    /**
     * Stops any current backup and re-fetches the user albums.
     *
     * @return always true
     */
    public boolean refreshAlbums() {

        ALog.out();

        if (getState() != BackupControllerState.BackupControllerStateStopped) {
            // must halt the backup before re-starting it
            this.stopSync();
        }

        ALog.out();

        // Clearing here means gotAlbums rebuilds the list whole.
        localAlbums.clear();

        // Must be set before the fetch starts: stopSync above leaves the state at Stopped, and
        // gotAlbums drops results while the state is Stopped.
        setState(BackupControllerState.BackupControllerStateParsingAssets);

        task = new AlbumFetchAsync(this, mContext);
        // The result arrives in gotAlbums.
        AsyncTaskInstrumentation.execute(task, false, false);

        return true;
    }

    public NotificationManager getNotificationManager() {
        // Looked up on the first call and cached after that.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return mNotificationManager;
    }


    /**
     * Callback from resource calls.
     * Begins upload.
     */
    @Override
    public void folderCreated(String newFolderID, String parentResourceID) {

        // A null root ends the chain here; no further call is made.
        if (getCurrentDeviceRoot() == null) {

            // might have logged out
        } else {

            // Only folders created directly under the device root continue the backup; other
            // folder creations are ignored.
            if (getCurrentDeviceRoot().getResourceID().equals(parentResourceID)) {
                try {
                    // The root listing is refreshed so that getFolderForAlbum can see the new
                    // folder before uploadAlbum retries with currentBackupAlbum.
                    getApiClient().getContentsOfResource(getCurrentDeviceRoot(), false, new ResourceListFlowRequest.FolderListCallback() {

                        @Override
                        public void gotFolderList(boolean success) {
                            if(success)
                            {
                                uploadAlbum(currentBackupAlbum);
                            }
                            else
                            {
                                // Cancel backup as the folder contents can't be fetched
                                stopSync();
                                setState(BackupControllerState.BackupControllerStateFailed);
                            }
                        }
                    });
                } catch (WebServiceClient.RequestNotValidException e) {
                    e.printStackTrace();
                    stopSync();
                    setState(BackupControllerState.BackupControllerStateFailed);
                }

            }
        }
    }

    /*
     * Main thread processing of the album fetch async process. These calls should be thread safe.
     */

    /**
     * Called on start. See {@link AlbumFetchAsync}
     */
    @Override
    public void startedFetchingAlbums() {

        ALog.out();
        postNotification(BROADCAST_ID_ALBUM_SCAN_START);
    }

    /**
     * Called on complete. See {@link AlbumFetchAsync}
     */
    @Override
    public void gotAlbums(List<PhotoAlbum> albums, boolean userUpload, boolean justLoading) {

        ALog.out(albums.toString());

        if (getState() == BackupControllerState.BackupControllerStateStopped) {

            // ignore results once the sync has been stopped
            return;
        }

        synchronized (mAlbumLock) {
            localAlbums.clear();
            localAlbums.addAll(albums);
            // Sorting case-insensitively by name gives nextAlbum an alphabetical order, for
            // example "beach", "Camera", "downloads".
            Collections.sort(localAlbums, new Comparator<PhotoAlbum>() {

                @Override
                public int compare(PhotoAlbum lhs, PhotoAlbum rhs) {
                    return lhs.getAlbumName().toLowerCase().compareTo(rhs.getAlbumName().toLowerCase());
                }
            });
        }

        // A full fetch restores the selection and then either continues the upload chain or stops.
        // A loading fetch marks the backup ready and restarts it through startSync, which prescans
        // the albums.
        if (!justLoading) {
            ALog.out(localAlbums.toString());
            this.restoreAlbumSelection();
            if (userUpload) {
                // Goes straight to uploads without preScanAlbums; uploadAlbum refreshes each
                // folder listing before uploading.
                backupNextAlbum(false);

            } else {
                // stop here
                this.stopSync();
            }
            postNotification(BROADCAST_ID_ALBUM_SCAN_COMPLETE);
            // The request goes through the controller returned by
            // SyncService.getBackupController(), and the reply reaches that controller's
            // gotDeviceIgnoreDetails.
            SyncService.getBackupController().validateIgnoreAlbumsBeforeRefreshAlbums();
        } else {
            // Needed because this fetch was started in ParsingAssets, a state in which startSync
            // returns early; BackupReadyToInitiate lets the sync proceed.
            this.setState(BackupControllerState.BackupControllerStateBackupReadyToInitiate);
            this.restoreAlbumSelection();
            startSync(false);
        }
    }

    /**
     * Requests the ignore details of the current device; the answer arrives in
     * gotDeviceIgnoreDetails().
     */
    public void validateIgnoreAlbums() {
        // The reply is handled in gotDeviceIgnoreDetails, where the current state decides between
        // starting a sync and only reapplying the selection.
        getApiClient().getDeviceIgnoreDetails();
    }

    /**
     * Fetches locally persisted photo selections made previously by the user
     * and intersects with the list of albums localAlbums. Where folders have been
     * deselected, they will be excluded. The selections are stored in SharedPrefs
     * as JSON arrays.
     */
    public void restoreAlbumSelection() {

        ALog.out();

        SharedPreferences sp = mContext.getSharedPreferences(ALBUM_PREFERENCES, Context.MODE_PRIVATE);
        String csvAlbums = sp.getString(ALBUM_PREF, null);

        String csvPhotos = sp.getString(PHOTOS_IGNORED_PREF, null);
        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>() {
        }.getType();

        // Gson returns null for a null string, so excludedAssets is null when nothing is stored;
        // the code below checks for this.
        List<String> excludedAssets = GsonInstrumentation.fromJson(gson, csvPhotos, listType);

        // No stored selection means every album is selected and every item included.
        if (csvAlbums == null) {
            synchronized (mAlbumLock) {
                for (PhotoAlbum album : localAlbums) {
                    album.setSelected(true);
                    for (BackupMediaItem item : album.getPhotos()) {
                        item.setExcluded(false);
                    }
                }
            }

        } else {

            String[] albumDirectories = GsonInstrumentation.fromJson(gson, csvAlbums, String[].class);
            // An empty stored array means no album is selected, so everything is excluded.
            if (albumDirectories.length > 0) {

                List<String> result = Arrays.asList(albumDirectories);
                synchronized (mAlbumLock) {
                    for (PhotoAlbum album : localAlbums) {
                        // Albums are matched by local path, the same value persistAlbumSelection
                        // writes.
                        if (result.contains(album.getAlbumPath())) {
                            album.setSelected(true);
                            // Ignored names match by file name alone, across every selected album.
                            // This branch only ever sets exclusion, so an item already excluded
                            // stays excluded.
                            if (excludedAssets != null && excludedAssets.size() > 0) {
                                for (BackupMediaItem item : album.getPhotos()) {
                                    if (excludedAssets.contains(item.getFilename())) {
                                        item.setExcluded(true);
                                    }
                                }
                            }

                        } else {
                            // Every item of a deselected album is excluded, so the upload scan
                            // skips the whole album.
                            album.setSelected(false);
                            for (BackupMediaItem item : album.getPhotos()) {
                                item.setExcluded(true);
                            }
                        }
                    }
                }

            } else {
                synchronized (mAlbumLock) {
                    for (PhotoAlbum album : localAlbums) {
                        album.setSelected(false);
                        for (BackupMediaItem item : album.getPhotos()) {
                            item.setExcluded(true);
                        }
                    }
                }
            }
        }


        ALog.out(localAlbums.toString());

    }

    public void ignoreDeletedFiles(DeviceIgnoreFlowResponse response) {
        // Nothing is persisted or deleted unless the response asks for removal from the selection.
        if (response.isRemoveFromSelection()) {
            List<DeviceIgnoreFlowResponse.FolderDetail> folders = new ArrayList<DeviceIgnoreFlowResponse.FolderDetail>(response.getFolderDetailList());
            List<String> albumFolders = new ArrayList<String>();

            if(folders.size() > 0)
            {
                for(DeviceIgnoreFlowResponse.FolderDetail detail : folders)
                {
                    String folder = detail.getFolderPath();
                    // Keeps the last path segment together with its leading slash, for example
                    // "/storage/DCIM/Camera" gives "/Camera".
                    String trueFolder = folder.substring(folder.lastIndexOf("/"));
                    albumFolders.add(trueFolder);
                }

            }

            // Three separate FilesIgnoreManager instances are used, in this order: persist the
            // ignore status, then delete folder entries, then delete file entries.
            new FilesIgnoreManager(mContext).persistFolderOrFileIgnoreStatus(albumFolders, response);

            new FilesIgnoreManager(mContext).deleteFolderFromResource(response);

            new FilesIgnoreManager(mContext).deleteFileFromResource(response);

        }
    }

    /**
     * Persists the local paths of the currently selected albums to SharedPrefs
     * as a JSON array.
     */
    public void persistAlbumSelection() {

        SharedPreferences sp = mContext.getSharedPreferences(ALBUM_PREFERENCES, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        List<String> albums = new ArrayList<String>();
        synchronized (mAlbumLock) {
            for (PhotoAlbum album : localAlbums) {
                if (album.isSelected()) {
                    albums.add(album.getAlbumPath());
                }
            }
        }

        // Only selected album paths are written; the ignored file names under PHOTOS_IGNORED_PREF
        // are not written here.
        String csv = GsonInstrumentation.toJson(gson, albums);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(ALBUM_PREF, csv);
        // commit() writes synchronously on the calling thread.
        spe.commit();

    }

    /*
     * UPLOAD CALLBACKS
     */

    @Override
    public void backupHasProgressed(Upload upload) {

        ALog.out();

        if (getState() == BackupControllerState.BackupControllerStateStopped) {
            // stop all processing
            return;
        }

        ALog.out();

        // Marked complete before the state-dependent work below, so the stopped check above is the
        // only path that leaves the status unchanged.
        upload.setStatus(Upload.UploadStatus.UploadStatusComplete);
        long timeTaken = System.currentTimeMillis() - currentItemStartTime;
        // Skips a zero or negative interval, for example when the clock has moved backwards.
        if (timeTaken > 0) {
            this.totalUploadTime += timeTaken;
        }

        uploadedCount += 1;

        ALog.out();

        if (this.currentBackupAlbum != null) {

            // The index entry is created if it is missing, so the finished file counts as backed
            // up and the next scan skips it.
            Map<String, Boolean> photoFolderNames = fileIndices.get(this.currentBackupAlbum.getAlbumPath());
            if (photoFolderNames == null) {
                photoFolderNames = new HashMap<String, Boolean>();
                fileIndices.put(this.currentBackupAlbum.getAlbumPath(), photoFolderNames);
            }
            ALog.out();
            photoFolderNames.put(upload.readableName(), true);

            postNotification(BROADCAST_ID_SYNC_UPLOAD_COMPLETE);

            // Continues the chain; the next item is chosen on a new thread.
            this.uploadNextAssetToAlbum(this.currentBackupAlbum);

            ALog.out();

            if (mListener != null) {
                // The remaining count comes from index sizes, which now include the file just
                // recorded.
                mListener.syncHasProgressed(this.getRemainingUploadCount());

            }
        }

    }

    @Override
    public void backupUploadProgress(Upload upload) {

        if (getState() == BackupControllerState.BackupControllerStateStopped) {
            // stop all processing
            return;
        }

        // Example: if the last broadcast was at 1000 ms, a callback at 1400 is dropped because 400
        // is not over 500, and one at 1600 is sent because 600 is.
        if ((System.currentTimeMillis() - lastUploadNotification) > NOTIFICATION_THROTTLE) {
            postNotification(BROADCAST_ID_UPLOAD_PROGRESS_CHANGED, upload.getProgress());
            lastUploadNotification = System.currentTimeMillis();
        }
    }

    @Override
    public void backupHasErrored() {
        if (mListener != null) {
            mListener.syncHasErrored();
        }
    }

    @Override
    public void backupHasCompleted() {
        ALog.out();
        // hasCompleted means all backup completed, BUT if out of space has just triggered 
        // simply exit without going through completed
        if (getState() == BackupControllerState.BackupControllerStateOutOfSpace
                || getState() == BackupControllerState.BackupControllerStateLicenceExpired) {
            return;
        }

        // notify backend that backup operations were completed
        postNotification(BROADCAST_ID_SYNC_COMPLETE);
        getApiClient().completeBackup(WebSession.getInstance().getBackupID(), uploadedCount);

        if (mListener != null) {
            mListener.syncHasCompleted(false, uploadedCount);
        }
        // Reset after reporting, so the next run counts from zero.
        uploadedCount = 0;
        setState(BackupControllerState.BackupControllerStateCompleted);

    }

    @Override
    public void backupHasFailed(Upload upload, boolean outOfSpace) {

        upload.setStatus(Upload.UploadStatus.UploadStatusFailed);
        // stopSync sets Stopped first; the specific failure state replaces it below.
        this.stopSync();
        if (outOfSpace) {
            setState(BackupControllerState.BackupControllerStateOutOfSpace);
            // For out of space, the failure time is set 300000 ms (five minutes) ahead; other
            // failures use the current time.
            upload.setFailedTime(System.currentTimeMillis() + 300000);
            getApiClient().displayOutOfSpaceError();
        } else {
            setState(BackupControllerState.BackupControllerStateFailed);
            upload.setFailedTime(System.currentTimeMillis());
        }

        if (mListener != null) {
            mListener.syncHasErrored();
        }


    }

    public int getRemainingUploadCount() {

        int count = 0;

        for (PhotoAlbum album : this.getAlbums()) {
            if (album.isSelected()) {
                Map<String, Boolean> photos = fileIndices.get(album.getAlbumPath());
                if (photos != null) {

                    // Example: a selected album with 10 selected items and 7 indexed names gives
                    // 3. If the remote folder holds 12 names, Math.max clamps the result to 0. A
                    // selected album with no index entry adds nothing.
                    count += Math.max(album.getSelectedTotalCount() - photos.size(), 0);
                }
            }
        }

        return count;
    }


    public int getTotalUploadCount() {
        int count = 0;

        for (PhotoAlbum album : this.getAlbums()) {
            // Counts only selected albums that have an index entry, the same albums
            // getRemainingUploadCount covers.
            if (album.isSelected()) {
                Map<String, Boolean> photos = fileIndices.get(album.getAlbumPath());
                if (photos != null) {
                    count += album.getSelectedTotalCount();
                }

            }
        }

        return count;
    }

    public PhotoAlbum getCurrentBackupAlbum() {
        return currentBackupAlbum;
    }

    public BackupControllerState getState() {
        return mState;
    }

    private void setState(BackupControllerState state) {
        ALog.out("" + state);

        // Uploading broadcasts every time, even when the state is unchanged; other states
        // broadcast only on a change.
        boolean stateChanged = state != mState || (state == BackupControllerState.BackupControllerStateUploading);

        mState = state;

        if (stateChanged) {
            postNotification(BROADCAST_ID_STATUS_CHANGED);
        }

        // The listener is told about WaitingForWifi each time that state is set, including
        // repeats.
        if (state == BackupControllerState.BackupControllerStateWaitingForWifi) {
            if (mListener != null) {
                mListener.syncWaitingForWifi();
            }
        }
    }

    private void postNotification(String action) {
        postNotification(action, null);
    }

    private void postNotification(String action, float percent) {

        if (mContext == null || isDestroyed) {
            return;
        }

        Intent intent = new Intent(action);
        // The float overload always adds the extra; the Parcelable overload below adds it only
        // when it is not null.
        intent.putExtra(BROADCAST_EXTRA_UPLOAD, percent);

        mContext.sendBroadcast(intent);
    }


    private void postNotification(String action, Parcelable uploadExtra) {

        if (mContext == null || isDestroyed) {
            return;
        }

        Intent intent = new Intent(action);
        if (uploadExtra != null) {
            intent.putExtra(BROADCAST_EXTRA_UPLOAD, uploadExtra);
        }
        mContext.sendBroadcast(intent);
    }

    public void prepareToDestroy() {
        // stopSync runs before the flag is set, so its status broadcast still goes out; every
        // broadcast after it is suppressed.
        this.stopSync();
        isDestroyed = true;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void pauseBackup() {
        // Reports a paused completion with a count of 0; neither the paused flag nor uploadedCount
        // is changed here.
        this.stopSync();
        ALog.out();
        if (mListener != null) {
            ALog.out();
            mListener.syncHasCompleted(true, 0);
        }
    }


}
