/*
 * An Android service that owns the single static UploadController and feeds it uploads from start
 * intents. startUpload builds an Upload from a local path and sends it as a Parcelable extra, and
 * onStartCommand hands it to addUploadToQueue. When the controller reports both queues empty, the
 * service deletes the uploads folder and stops itself.
 */
package com.norraria.lib.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;

import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.FileProxy;
import com.norraria.util.ALog;

public class UploadService extends Service implements UploadController.UploadControllerListener {

    public static final String UPLOAD_EXTRA_KEY = "upl-ext";

    /**
     * Set in onCreate and read through getUploadController; it is null before the service is first
     * created and replaced if the service is created again.
     */
    private static UploadController sUploadController;

    public static UploadController getUploadController() {
        return sUploadController;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ALog.out();
        sUploadController = new UploadController(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An intent without an upload extra is only logged; a null intent only asks for an
        // immediate queue check.
        if (intent != null) {

            Upload upload = intent.getParcelableExtra(UPLOAD_EXTRA_KEY);

            if (upload != null) {
                ALog.out(upload.toString());
                sUploadController.addUploadToQueue(upload);
            }

            ALog.out();

        } else {
            sUploadController.checkQueue(0);
        }

        super.onStartCommand(intent, flags, startId);
        // START_REDELIVER_INTENT asks Android to restart the service after it is killed and
        // deliver its last intents again.
        return Service.START_REDELIVER_INTENT;

    }

    public static void startUpload(Context context, DeviceObject device, String localPath, String parentResourceId) {

        Upload upload = new Upload();
        upload.setTargetDeviceID(device.getComputerID());
        upload.setLocalPath(localPath);
        upload.setParentResourceID(parentResourceId);
        // The name is the part after the last '/': "/sdcard/a/b.jpg" gives "b.jpg", and a path
        // without '/' is used whole because lastIndexOf returns -1.
        String name = localPath.substring(localPath.lastIndexOf("/") + 1);
        upload.setResourceName(name);

        Intent intent = new Intent(context, UploadService.class);
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra(UPLOAD_EXTRA_KEY, (Parcelable) upload);

        context.startService(intent);
    }

    @Override
    public void queueHasProgressed(int itemsRemaining) {
        ALog.out();
    }

    @Override
    public void queueHasCompleted() {
        ALog.out();

        //delete uploads folder
        FileProxy.deleteRecursive(FileProxy.getUploadsFolder());

        // Reached only after both queues emptied and the uploads folder was deleted.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        ALog.out();
        super.onDestroy();
    }
}
