/*
 * Builds an upload menu, launches the chosen picker, editor, recorder or camera capture, and
 * routes the resulting file into an upload. Camera and voice memo choices first pass a runtime
 * permission check. The results come back through handleCameraPermissionResult,
 * handleAudioRecordPermissionResult and handleMediaCreateResult, and the host activity or fragment
 * must pass its callbacks on to these methods. Two static fields carry state across those round
 * trips: the capture output file, which a start*Capture method sets and the result handler reads
 * and then clears, and the target folder, which showUploadMenu stores for the audio permission
 * paths. A finished capture reaches startUpload, which either uploads into a known folder on the
 * current device or opens a folder picker under the sync folder.
 */
package com.norraria.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.DoodlerActivity;
import com.norraria.lib.activity.FolderResourceActivity;
import com.norraria.lib.activity.PhotoPickerActivity;
import com.norraria.lib.activity.PickFromSDActivity;
import com.norraria.lib.activity.SoundRecorderActivity;
import com.norraria.lib.activity.TextEditorActivity;
import com.norraria.lib.fragment.ContextMenuObject;
import com.norraria.lib.fragment.FragmentToActivityLaunchListener;
import com.norraria.lib.fragment.ListDialogFragment;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.UploadService;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides common upload functionality that can be used by Fragments or Activities.
 */
public class MediaCreator {

    /**
     * Menu action codes stored in each ContextMenuObject and switched on in handleUpload. The
     * values must stay distinct.
     */
    public static final int CONTEXT_MENU_UPLOAD_FILE = 7;
    public static final int CONTEXT_MENU_UPLOAD_CHOOSE_PHOTO = 8;
    public static final int CONTEXT_MENU_UPLOAD_TAKE_PHOTO = 9;
    public static final int CONTEXT_MENU_UPLOAD_RECORD_VIDEO = 10;
    public static final int CONTEXT_MENU_UPLOAD_DOODLE = 11;
    public static final int CONTEXT_MENU_UPLOAD_NOTE = 12;
    public static final int CONTEXT_MENU_UPLOAD_MEMO = 13;

    /**
     * The capture codes come back in onActivityResult. The permission ids are passed to
     * requestPermissions and compared in the permission result handlers and dialogs.
     */
    public static final int PHOTO_CAPTURE_REQUEST_CODE = 21;
    public static final int VIDEO_CAPTURE_REQUEST_CODE = 22;
    public static final int CAMERA_PERMISSION_ID_VIDEO_REQUEST = 108;
    public static final int CAMERA_PERMISSION_ID_PHOTO_REQUEST = 109;
    public static final int PERMISSION_ID_AUDIO_RECORD_REQUEST = 110;

    /**
     * Output file for the camera or video app. A start*Capture method sets it before launching,
     * and handleMediaCreateResult sets it to null after a successful upload, so a later result
     * cannot upload the same file again.
     */
    private static File tmpPhotoOutputFile;
    /**
     * Target folder saved by showUploadMenu. The audio permission result and the rationale dialog
     * read it because no folder parameter reaches them.
     */
    private static ResourceObject targetFolder;

    /**
     * Starts the video capture intent.
     * @param context the activity to send the result to.
     */
    public static void startVideoCapture(Activity context, FragmentToActivityLaunchListener listener) {
        Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // The folder is created up front because the capture app writes straight to a file inside
        // it.
        File dir = FileProxy.getUploadsFolder();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The path is stored before launch so that handleMediaCreateResult can look for the file
        // when the result arrives.
        tmpPhotoOutputFile = new File(dir, Utils.generateFilename("3gp"));
        boolean isSenseUI = Utils.isSenseUI(context);
        // With no EXTRA_OUTPUT the file at this path is never written. handleMediaCreateResult
        // then finds it missing and copies the URI returned in the result instead.
        if (!isSenseUI) { // SenseUI will not give us a file on Intent completion
            captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpPhotoOutputFile));
        }
        // 20 × 1024 × 1024 = 20,971,520 bytes. The long literal matters because the capture app
        // reads this extra as a long.
        captureVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 20L * 1024 * 1024);

        // A non-null listener sends the result back to the fragment that asked for it. Otherwise
        // the activity receives it in its own onActivityResult.
        if (listener != null) {
            listener.startActivityForFragmentResult(captureVideoIntent, VIDEO_CAPTURE_REQUEST_CODE);
        } else {
            context.startActivityForResult(captureVideoIntent, VIDEO_CAPTURE_REQUEST_CODE);
        }
    }

    /**
     * Starts the photo capture intent.
     * @param context the activity to send the result to.
     */
    public static void startPhotoCapture(Activity context, FragmentToActivityLaunchListener listener) {
        Intent capturePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File dir = FileProxy.getUploadsFolder();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // JPEG output for photos, where video uses 3gp. The intent always carries EXTRA_OUTPUT
        // here, with no SenseUI special case.
        tmpPhotoOutputFile = new File(dir, Utils.generateFilename("jpeg"));
        capturePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpPhotoOutputFile));

        if (listener != null) {
            listener.startActivityForFragmentResult(capturePictureIntent, PHOTO_CAPTURE_REQUEST_CODE);
        } else {
            context.startActivityForResult(capturePictureIntent, PHOTO_CAPTURE_REQUEST_CODE);
        }
    }

    /**
     * Handles the onActivityResult after a photo or video capture. Will take the media file and upload it.
     * @param context the activity that called the intent
     * @param data the intent data associated with the capture result.
     * @param targetFolder the target upload folder, or null to let the user pick one.
     * @return true if media is handled, and false otherwise.
     */
    public static boolean handleMediaCreateResult(int requestCode, Activity context, Intent data, ResourceObject targetFolder) {
        ALog.out();
        // Returns true for both capture codes whatever the outcome, so the caller stops handling
        // them. Any other request code returns false and is left to the caller.
        if (requestCode == PHOTO_CAPTURE_REQUEST_CODE || requestCode == VIDEO_CAPTURE_REQUEST_CODE) { //handle photo or video
            // Normal case: the capture app wrote to the EXTRA_OUTPUT file.
            if (tmpPhotoOutputFile != null && tmpPhotoOutputFile.exists()) {
                startUpload(tmpPhotoOutputFile.getAbsolutePath(), context, targetFolder);
                tmpPhotoOutputFile = null;
            } else if (data != null && data.getData() != null) { //case of SenseUI photo.
                ALog.out();

                //file was investigated, and does not exist on senseUI when attempted, so
                //we must copy to our own temp file.

                try {
                    File dir = FileProxy.getUploadsFolder();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // The extension follows the request code, so VIDEO_CAPTURE_REQUEST_CODE (22)
                    // gives a "3gp" name and PHOTO_CAPTURE_REQUEST_CODE (21) gives "jpeg".
                    if (requestCode == VIDEO_CAPTURE_REQUEST_CODE) {
                        tmpPhotoOutputFile = new File(dir, Utils.generateFilename("3gp"));
                    } else {
                        tmpPhotoOutputFile = new File(dir, Utils.generateFilename("jpeg"));
                    }

                    ALog.out(tmpPhotoOutputFile.getAbsolutePath());

                    // The descriptor and both streams are closed when the copy ends, thrown or not.
                    try (AssetFileDescriptor fileDescriptor = context.getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                            FileInputStream inputStream = fileDescriptor.createInputStream();
                            FileOutputStream outputStream = new FileOutputStream(tmpPhotoOutputFile)) {
                        // Copies in 1 KB chunks until read returns -1 at end of stream. A
                        // 2,500-byte source is read as 1024, 1024 and 452 bytes, then -1 ends the
                        // loop.
                        int read = 0;
                        byte[] bytes = new byte[1024];

                        while ((read = inputStream.read(bytes)) > 0) {
                            outputStream.write(bytes, 0, read);
                        }
                    }
                    ALog.out("copied file");
                    startUpload(tmpPhotoOutputFile.getAbsolutePath(), context, targetFolder);
                    // Cleared only after startUpload has been given the path, which it captures as
                    // a String.
                    tmpPhotoOutputFile = null;
                } catch (IOException e) {
                    ALog.out("couldn't recover for SenseUI");
                    showGenericErrorToast(context);
                }

            } else {
                // Neither the file nor a URI is available, so the user sees the generic upload
                // error.
                showGenericErrorToast(context);
            }

            return true;
        }

        return false;
    }

    /**
     * Shared failure feedback for capture, device root and sync folder errors.
     */
    private static void showGenericErrorToast(Context context) {
        Toast.makeText(context, R.string.upload_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the upload process for the file. With a target folder the DeviceObject is fetched
     * and the upload started; without one the upload path picker screen is shown.
     * @param path path of the file to upload
     * @param targetFolder target folder, or null to pick one from the sync folder.
     */
    public static void startUpload(final String path, final Activity context, final ResourceObject targetFolder) {
        // Both branches are asynchronous. The listeners run later, and the Activity is kept in the
        // closures until then.
        if (targetFolder != null) {
            WebSession.getInstance().getOrFetchCurrentDevice(new WebSession.DeviceRootListener() {

                @Override
                public void gotDeviceRoot(DeviceObject deviceRoot) {
                    // A null device root ends the flow with no upload and no toast. Only
                    // failedToGetDeviceRoot shows an error.
                    if (deviceRoot != null) {
                        // The upload is addressed by the folder's resource ID, not by the
                        // ResourceObject itself.
                        UploadService.startUpload(context, deviceRoot, path, targetFolder.getResourceID());
                    }
                }

                @Override
                public void failedToGetDeviceRoot() {
                    showGenericErrorToast(context);
                }
            });

        } else {
            // With no target folder, the sync folder becomes the root of a picker, and the file
            // path is passed along so the picker can finish the upload.
            WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener() {

                @Override
                public void gotSyncFolder(ResourceObject syncFolder) {
                    FolderResourceActivity.startFolderPicker(context, syncFolder, path);
                }

                @Override
                public void failedToGetSyncFolder() {
                    showGenericErrorToast(context);
                }
            });

        }

    }


    /**
     * Shows the upload menu and starts the appropriate upload activity/intent.
     * @param targetFolder target folder for the upload, or null if none is chosen yet.
     * @param context the context to show the upload menu with.
     * @param launchListener the fragment launch listener for handling video/photo creation intent.
     */
    public static void showUploadMenu(final ResourceObject targetFolder, final FragmentActivity context,
            final FragmentToActivityLaunchListener launchListener) {
        // Permission results do not receive the folder, so it is kept here for
        // handleAudioRecordPermissionResult and showDialog.
        MediaCreator.targetFolder = targetFolder; //store for later if needed because of audio permissions.
        final List<ContextMenuObject> menuItems = new ArrayList<ContextMenuObject>();
        // Feature checks use the session context's PackageManager rather than the passed activity.
        PackageManager pm = WebSession.getSessionContext().getPackageManager();

        menuItems.add(new ContextMenuObject(R.string.choose_from_sd, R.drawable.ic_file,
                CONTEXT_MENU_UPLOAD_FILE));
        menuItems.add(new ContextMenuObject(R.string.choose_from_library, R.drawable.ic_picture,
                CONTEXT_MENU_UPLOAD_CHOOSE_PHOTO));
        // Camera items appear only on devices with a camera. Without one, every later item moves
        // up two places; for example, position 2 becomes doodle (action 11) instead of take photo.
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            menuItems.add(new ContextMenuObject(R.string.take_a_photo, R.drawable.ic_camera,
                    CONTEXT_MENU_UPLOAD_TAKE_PHOTO));
            menuItems.add(new ContextMenuObject(R.string.record_a_video, R.drawable.ic_movie,
                    CONTEXT_MENU_UPLOAD_RECORD_VIDEO));
        }
        menuItems.add(new ContextMenuObject(R.string.draw_doodle, R.drawable.ic_brush,
                CONTEXT_MENU_UPLOAD_DOODLE));
        menuItems.add(new ContextMenuObject(R.string.write_note, R.drawable.ic_pencil,
                CONTEXT_MENU_UPLOAD_NOTE));
        // The voice memo item is left out when isBlackberryAndroidRuntime reports true.
        if (!WebServiceClient.isBlackberryAndroidRuntime()) {
            menuItems.add(new ContextMenuObject(R.string.record_a_voice_memo, R.drawable.ic_speech_bubble,
                    CONTEXT_MENU_UPLOAD_MEMO));
        }

        // Custom adapter so each row shows both the item's icon and its title, not only the text
        // that ArrayAdapter binds by default.
        ArrayAdapter<ContextMenuObject> adapter = new ArrayAdapter<ContextMenuObject>(context, R.layout.dialog_list_row,
                R.id.tv_dialog_list_row, menuItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                // Reuses the recycled row when there is one. Otherwise it inflates a new row with
                // no parent; the ListView attaches it later.
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.dialog_list_row, null);
                }

                TextView tv = row.findViewById(R.id.tv_dialog_list_row);
                ImageView iv = row.findViewById(R.id.iv_dialog_list_row);
                ContextMenuObject item = getItem(position);
                tv.setText(item.getTitle());
                iv.setImageDrawable(item.getIcon());
                return row;
            }
        };

        ListDialogFragment.show(context, context.getString(R.string.upload_to_sync),
                null, null, adapter, new ListDialogFragment.ListDialogListener() {

                    @Override
                    public void itemSelected(int position) {
                        // Because items are conditional, a position is mapped through menuItems to
                        // its action instead of being matched against fixed codes. The size check
                        // guards against a position outside the list.
                        if (position < menuItems.size()) {
                            int action = menuItems.get(position).getAction();
                            // Uses this method's targetFolder parameter, which the listener
                            // captures, not the static copy.
                            handleUpload(action, context, targetFolder, launchListener);
                        }
                    }

                    @Override
                    public void dialogCancelled() {
                    }
                });

    }

    /**
     * Dispatches a menu action. Pickers and editors start at once with the folder. Camera and memo
     * actions first go through a permission check, and launchListener is used only by the camera
     * paths. Unknown codes do nothing.
     */
    public static void handleUpload(int action, Activity activity, ResourceObject targetFolder,
            FragmentToActivityLaunchListener launchListener) {
        switch (action) {
        case MediaCreator.CONTEXT_MENU_UPLOAD_FILE:
            PickFromSDActivity.startPicker(activity, targetFolder);
            break;
        case MediaCreator.CONTEXT_MENU_UPLOAD_DOODLE:
            DoodlerActivity.startCreator(activity, targetFolder, DoodlerActivity.class);
            break;
        case MediaCreator.CONTEXT_MENU_UPLOAD_NOTE:
            TextEditorActivity.startCreator(activity, targetFolder, TextEditorActivity.class);
            break;
        case MediaCreator.CONTEXT_MENU_UPLOAD_CHOOSE_PHOTO:
            PhotoPickerActivity.startCreator(activity, targetFolder, PhotoPickerActivity.class);
            break;
        case MediaCreator.CONTEXT_MENU_UPLOAD_MEMO:
            checkAudioRecordPermission(activity, PERMISSION_ID_AUDIO_RECORD_REQUEST, targetFolder);
            break;
        case MediaCreator.CONTEXT_MENU_UPLOAD_TAKE_PHOTO:
            checkCameraPermissions(activity, launchListener, CONTEXT_MENU_UPLOAD_TAKE_PHOTO,
                    CAMERA_PERMISSION_ID_PHOTO_REQUEST);
            break;
        case MediaCreator.CONTEXT_MENU_UPLOAD_RECORD_VIDEO:
            checkCameraPermissions(activity, launchListener, CONTEXT_MENU_UPLOAD_RECORD_VIDEO,
                    CAMERA_PERMISSION_ID_VIDEO_REQUEST);
            break;
        default:
            break;
        }

    }

    /**
     * If RECORD_AUDIO is granted, the recorder starts directly. Otherwise the request id comes
     * back through onRequestPermissionsResult, where handleAudioRecordPermissionResult completes
     * the flow.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static
            void checkAudioRecordPermission(Activity activity, int permissionId, ResourceObject targetFolder) {
        // Checks if record audio permission is granted
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Activity.requestPermissions exists only from API 23. Below that, runtime permissions
            // are granted at install time, so the else branch normally runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO },
                        permissionId);
            }
        } else {
            SoundRecorderActivity.startCreator(activity, targetFolder, SoundRecorderActivity.class);
        }
    }

    /**
     * Same pattern for CAMERA. Once it is granted, contextMenuAction picks photo or video capture,
     * and any other action value starts nothing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static
            void checkCameraPermissions(Activity activity, FragmentToActivityLaunchListener launchListener,
                    int contextMenuAction, int permissionId) {

        // Checks if camera permission is granted
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(new String[] { Manifest.permission.CAMERA },
                        permissionId);
            }
        } else {
            if (contextMenuAction == CONTEXT_MENU_UPLOAD_TAKE_PHOTO) {
                startPhotoCapture(activity, launchListener);
            } else if (contextMenuAction == CONTEXT_MENU_UPLOAD_RECORD_VIDEO) {
                startVideoCapture(activity, launchListener);
            }
        }

    }

    /**
     * The target folder comes from the static field set in showUploadMenu, not from a parameter.
     * An empty grantResults counts as a denial; an interrupted request, whose arrays are both
     * empty, shows no dialog.
     */
    public static void
            handleAudioRecordPermissionResult(int requestCode, String[] permissions, int[] grantResults,
                    FragmentActivity activity,
                    final FragmentToActivityLaunchListener launchListener) {
        // Only one permission is ever requested, so grantResults[0] is its result.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SoundRecorderActivity.startCreator(activity, targetFolder, SoundRecorderActivity.class);
            // permission granted
        } else {
            showDialogIfUserDenied(activity, permissions, launchListener, requestCode);
        }

    }

    /**
     * Handles only the two camera request ids, 109 for photo and 108 for video. Any other code
     * does nothing, so a caller may pass every permission result here. On a grant the matching
     * capture starts; on a denial the rationale or settings dialog is chosen.
     */
    public static void handleCameraPermissionResult(int requestCode, String[] permissions,
            int[] grantResults, final FragmentActivity activity,
            final FragmentToActivityLaunchListener launchListener) {

        switch (requestCode) {
        case CAMERA_PERMISSION_ID_PHOTO_REQUEST: {
            // An empty grantResults falls through to the denial path, and showDialogIfUserDenied
            // then shows nothing because permissions is empty too.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPhotoCapture(activity, launchListener);
                // permission granted
            } else {
                showDialogIfUserDenied(activity, permissions, launchListener, requestCode);
            }
            break;
        }

        case CAMERA_PERMISSION_ID_VIDEO_REQUEST: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startVideoCapture(activity, launchListener);
                // permission granted
            } else {
                showDialogIfUserDenied(activity, permissions, launchListener, requestCode);
            }
            break;
        }
        }
    }

    /**
     * Strings come from R.array.permission by index, so the array needs at least 7 entries. Index
     * 0 is the title. Indexes 6 and 4 serve audio and camera when no rationale may be shown, which
     * after a denial means "don't ask again" was chosen. Indexes 5 and 3 serve the rationale case.
     * Only permissions[0] is checked; an empty array, from an interrupted request, shows nothing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void showDialogIfUserDenied(final FragmentActivity activity, String[] permissions,
            final FragmentToActivityLaunchListener launchListener, int requestCode) {
        // Loaded before the SDK check, so the permission string array is read even when no dialog
        // follows.
        String[] message = activity.getResources().getStringArray(R.array.permission);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions.length > 0) {
            // False after a denial means no rationale may be shown, so only app settings can grant
            // the permission. Both camera request ids use the camera messages, indexes 4 and 3.
            if (!activity.shouldShowRequestPermissionRationale(permissions[0])) {
                if (requestCode == PERMISSION_ID_AUDIO_RECORD_REQUEST) {
                    showDialogWhenPermissionRejectedWithDontAskAgainChecked(activity, launchListener,
                            message[0], message[6]);
                } else {
                    showDialogWhenPermissionRejectedWithDontAskAgainChecked(activity, launchListener, message[0],
                            message[4]);
                }
            } else {
                if (requestCode == PERMISSION_ID_AUDIO_RECORD_REQUEST) {
                    showDialog(activity, launchListener, message[0], message[5], requestCode);
                } else {
                    showDialog(activity, launchListener, message[0], message[3], requestCode);
                }
            }
        }
    }

    /**
     * Dialog for a permanent denial. Its only button opens this app's settings page. There is no
     * negative button, so dismissing the dialog simply closes it.
     */
    private static void showDialogWhenPermissionRejectedWithDontAskAgainChecked(final Activity activity,
            FragmentToActivityLaunchListener launchListener, String title, CharSequence message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Callers pass message[0], so the null check only matters if the array holds a null entry.
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // The button uses the application context, which is why openAppSettings adds
        // FLAG_ACTIVITY_NEW_TASK.
        builder.setPositiveButton(R.string.accept_permission, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Send user to the Granting permission window
                openAppSettings(activity.getApplicationContext());
            }
        });

        builder.show();

    }

    /**
     * Opens the system details page for this app, using a "package:" URI built from the context's
     * own package name.
     */
    public static void openAppSettings(Context context) {
        Uri packageUri = Uri.fromParts("package", context.getPackageName(), null);
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(packageUri);
        // Required when the context is not an Activity, because starting an activity from a
        // non-Activity context needs a new task.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(settingsIntent);

    }

    /**
     * Rationale dialog. Accepting runs the matching permission check again, which asks the user
     * once more. Cancelling returns to the upload menu.
     */
    private static
            void showDialog(final Activity activity, final FragmentToActivityLaunchListener launchListener,
                    String title, CharSequence message, final int requestCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.accept_permission, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The request code selects which check to run again, with camera photo, camera
                // video and audio each mapped back to their original action and id.
                if (requestCode == CAMERA_PERMISSION_ID_PHOTO_REQUEST) {
                    checkCameraPermissions(activity, launchListener, CONTEXT_MENU_UPLOAD_TAKE_PHOTO,
                            CAMERA_PERMISSION_ID_PHOTO_REQUEST);
                } else if (requestCode == CAMERA_PERMISSION_ID_VIDEO_REQUEST) {
                    checkCameraPermissions(activity, launchListener, CONTEXT_MENU_UPLOAD_RECORD_VIDEO,
                            CAMERA_PERMISSION_ID_VIDEO_REQUEST);
                } else if (requestCode == PERMISSION_ID_AUDIO_RECORD_REQUEST) {
                    // The folder comes from the static field saved by showUploadMenu, not from
                    // anything in this dialog.
                    checkAudioRecordPermission(activity, PERMISSION_ID_AUDIO_RECORD_REQUEST, targetFolder);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reopens the menu with no target folder and no launch listener. A capture then
                // returns to the activity, and after it the user picks a folder. The cast holds
                // for the calls shown because showDialogIfUserDenied receives a FragmentActivity.
                showUploadMenu(null, (FragmentActivity) activity, null);

            }
        });
        builder.show();
    }
}
