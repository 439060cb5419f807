/*
 * Lets the user choose which device albums are backed up and, when albums or single photos are
 * dropped, asks for confirmation before deleting their copies from the remote store. The album
 * list comes from the backup controller: onStart marks an album pick as active and triggers a
 * scan, and the broadcast receiver loads the scanned albums into the adapter and refreshes the
 * selection summary. Deselections build up in three lists: albums from row toggles and the Select
 * None and Done buttons, photos reported through updatePhotoDeletionList, and display entries
 * built for the confirmation dialog. On Done, an empty queue goes straight to proceedWithBackup;
 * otherwise the dialog's answer either restores the deselections or keeps them, and both paths
 * then issue remote deletions, persist the selection and finish the activity with result 11.
 * Outcomes of remote deletes come back through the web client callbacks, which update the ignore
 * records or put the failed item back into the selection.
 */
package com.norraria.lib.service.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.activity.BaseFragmentActivity;
import com.norraria.lib.fragment.BaseFragment;
import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.model.AlbumOrPhotoForDeletion;
import com.norraria.lib.model.BackupMediaItem;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.BackupController;
import com.norraria.lib.service.SyncService;
import com.norraria.lib.service.Upload;
import com.norraria.lib.view.TypedTextView;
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
import com.norraria.util.FilesIgnoreManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AlbumPickerFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener, AlbumAdapter.OnAlbumSelectionListener, AlbumPhotosViewerFragment.AlbumPhotosChangeListener, WebServiceClientListener,
        FileOrFolderDeleteConfirmDialogFragment.FileOrFolderDeleteConfirmListener {

    /**
     * Latest album list read from the backup controller in the receiver; it is assigned even when
     * null or empty, and restoreFileDeletionStatus and enableFileOrFolderInAlbum iterate it
     * directly, so they need a scan-complete broadcast to have arrived first.
     */
    private List<PhotoAlbum> albums;

    private ListView _listView;

    /**
     * Kept across view recreation: onCreateView only rebinds it to the new activity, so the same
     * adapter and its album objects are reused.
     */
    private AlbumAdapter mAlbumAdapter;
    private PhotoAlbum selectedAlbum;

    private TypedTextView _selectedSummary;

    private ProgressBar progressBar;

    private WebServiceClient apiClient;
    /**
     * Set only when a scan broadcast delivers a non-empty album list; while it is false, each
     * onStart asks the controller for albums again.
     */
    private boolean gotAlbums = false;

    /**
     * Albums the user has dropped from backup; on Done or confirmation their remote folders are
     * deleted, and on cancel they are selected again by case-insensitive name match.
     */
    private List<PhotoAlbum> albumsForDeletionList = new ArrayList<>();
    /**
     * Display entries handed to the confirmation dialog; folder entries carry an album name, photo
     * entries a name of the form album/filename plus the album name on its own.
     */
    private List<AlbumOrPhotoForDeletion> itemDeletionListsForUserDialog = new ArrayList<>();
    /**
     * Photos and videos reported through updatePhotoDeletionList; onResume clears it, so only
     * reports made since the fragment last resumed are acted on.
     */
    private List<BackupMediaItem> photosForDeletionList = new ArrayList<>();

    /**
     * Ignore details captured with the album list and passed unchanged to each
     * AlbumPhotosViewerFragment opened from a row.
     */
    private DeviceIgnoreFlowResponse deviceIgnoreFlowResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.layout_fragment_album, container, false);
        _listView = rootView.findViewById(R.id.lv_album);

        // The adapter is created once per fragment instance; later view creations only swap in the
        // new activity as its context.
        if (mAlbumAdapter == null) {
            mAlbumAdapter = new AlbumAdapter(getActivity());
        } else {
            mAlbumAdapter.setContext(getActivity());
        }

        // Selection toggles from the rows come back to this fragment as albumSelectChange.
        mAlbumAdapter.setListener(this);

        rootView.findViewById(R.id.btn_select_all).setOnClickListener(this);
        rootView.findViewById(R.id.btn_select_none).setOnClickListener(this);
        rootView.findViewById(R.id.btn_select_done).setOnClickListener(this);

        progressBar = rootView.findViewById(R.id.progress_bar);
        // Visible from the start; only the ignore-files scan broadcast hides it again.
        progressBar.setVisibility(View.VISIBLE);

        // The hosting activity must be a BaseFragmentActivity; the cast throws a
        // ClassCastException otherwise.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        ((BaseFragmentActivity) getActivity()).setSupportActionBar(toolbar);

        _selectedSummary = rootView.findViewById(R.id.tv_selected_summary);

        _listView.setAdapter(mAlbumAdapter);
        _listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        ALog.out();

        // Marks an album pick as in progress on the controller; onStop and proceedWithBackup clear
        // the flag again.
        if (SyncService.getBackupController() != null) {
            SyncService.getBackupController().setPickingAlbums(true);
        }

        // One receiver is registered for three actions, and the single unregisterReceiver in
        // onStop removes every filter; the scan-start action is only logged by the receiver.
        getActivity().registerReceiver(_receiver, new IntentFilter(BackupController.BROADCAST_ID_ALBUM_SCAN_START));
        getActivity().registerReceiver(_receiver, new IntentFilter(BackupController.BROADCAST_ID_ALBUM_SCAN_COMPLETE));
        getActivity().registerReceiver(_receiver, new IntentFilter(BackupController.BROADCAST_ID_ALBUM_SCAN_COMPLETE_IGNORE_FILES));

        // if we don't have albums already loaded, kick it off again...

        if (getActivity() != null) {

            // Without a controller the backup service is started; with one, albums are refreshed
            // unless asset parsing is already under way, in which case the progress bar is shown
            // and the running scan's completion broadcast is awaited.
            if (gotAlbums == false) {
                if (SyncService.getBackupController() == null) {
                    if (getActivity() != null) {
                        SyncService.startBackup(getActivity(),true);
                    }
                } else {
                    if (SyncService.getBackupController().getState() != BackupController.BackupControllerState.BackupControllerStateParsingAssets) {
                        SyncService.getBackupController().refreshAlbums();
                    } else {
                        // Already parsing the assets, show the progress bar.
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {

        // Only the photo and dialog lists are cleared here; albumsForDeletionList keeps its
        // entries across pause and resume.
        photosForDeletionList.clear();
        itemDeletionListsForUserDialog.clear();

        super.onResume();
        ((BaseFragmentActivity) getActivity()).setActionBarTitle(getString(R.string.choose_albums));

        // deleteUnCheckedFoldersAndFiles matches deselected photos and videos against these cached
        // remote resources for this device.
        allPhotoResources.addAll(DataEngine.getEngine().getResourcesForThisDevice(ViewableFile.ViewableFileType.ViewFileTypePhoto));
        allVideoResources.addAll(DataEngine.getEngine().getResourcesForThisDevice(ViewableFile.ViewableFileType.ViewFileTypeMovie));
        allFolderResources.addAll(DataEngine.getEngine().getResourcesForThisDevice(ViewableFile.ViewableFileType.ViewFileTypeFolder));

        refreshTotal();

        if (mAlbumAdapter != null) {
            mAlbumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Built lazily on first use with this fragment as its listener, so the client's callbacks land
     * in the overrides below.
     */
    public WebServiceClient getApiClient() {
        if (null == apiClient) {
            apiClient = new WebServiceClient(WebSession.getInstance());
            apiClient.setListener(this);
        }

        return apiClient;
    }

    /**
     * Needs onCreateView to have run, since it reads the adapter and the summary view without null
     * checks; counts come only from albums that are selected.
     */
    private void refreshTotal() {
        int numPhotos = 0;
        int numVideos = 0;
        for (PhotoAlbum album : mAlbumAdapter.getAlbums()) {
            if (album.isSelected()) {
                numPhotos += album.getSelectedPhotoCount();
                numVideos += album.getSelectedVideoCount();
            }
        }

        ALog.out("" + numPhotos);
        ALog.out("" + numVideos);

        // Example: a selected album with 3 photos and 2 videos plus an unselected one with 10
        // photos gives 3 and 2, so the combined photos-and-videos string; 0 and 0 falls through to
        // nothing selected.
        if (numPhotos > 0 && numVideos > 0) {
            _selectedSummary.setText(String.format(getActivity().getString(R.string.selected_d_photo_s_d_video_s_), numPhotos, numVideos));
        } else if (numPhotos > 0) {
            _selectedSummary.setText(String.format(getActivity().getString(R.string.selected_1_d_photo_s_), numPhotos));
        } else if (numVideos > 0) {
            _selectedSummary.setText(String.format(getActivity().getString(R.string.selected_1_d_video_s_), numVideos));
        } else {
            _selectedSummary.setText(R.string.nothing_selected);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(_receiver);

        // Ensure that other flows can progress
        if(SyncService.getBackupController() != null) {
            SyncService.getBackupController().setPickingAlbums(false);
        }
    }

    /**
     * Both completion actions reload the albums and the summary; only the ignore-files variant
     * also hides the progress bar, while plain scan-complete leaves it as it was.
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ALog.out(action);

            if (action.equals(BackupController.BROADCAST_ID_ALBUM_SCAN_COMPLETE)) {
                // catch an updated album list and reload
                if (SyncService.getBackupController() != null) {
                    albums = SyncService.getBackupController().getAlbums();
                    deviceIgnoreFlowResponse = SyncService.getBackupController().getDeviceIgnoreDetails();
                    // A null or empty list still replaces the albums field but leaves the adapter
                    // and gotAlbums unchanged, so the next onStart asks for a rescan.
                    if (albums != null && albums.size() > 0) {
                        gotAlbums = true;
                        mAlbumAdapter.setAlbums(albums);
                    }
                }
                refreshTotal();
            } else if (action.equals(BackupController.BROADCAST_ID_ALBUM_SCAN_COMPLETE_IGNORE_FILES)) {
                // catch an updated album list and reload
                if (SyncService.getBackupController() != null) {
                    albums = SyncService.getBackupController().getAlbums();
                    deviceIgnoreFlowResponse = SyncService.getBackupController().getDeviceIgnoreDetails();
                    if (albums != null && albums.size() > 0) {
                        gotAlbums = true;
                        mAlbumAdapter.setAlbums(albums);
                    }
                }
                refreshTotal();
                progressBar.setVisibility(View.GONE);
            }
        }
    };


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null album for the clicked position is ignored and no viewer opens.
        selectedAlbum = mAlbumAdapter.getAlbum(position);
        if (null != selectedAlbum) {

            AlbumPhotosViewerFragment albumPhotosViewer = new AlbumPhotosViewerFragment(selectedAlbum, deviceIgnoreFlowResponse);
            albumPhotosViewer.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
            // From Honeycomb on, the viewer is shown as a retained dialog and this fragment
            // becomes its change listener; on older releases it replaces the album root view and
            // goes on the back stack, and no listener is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ALog.out();
                albumPhotosViewer.setRetainInstance(true);
                albumPhotosViewer.show(getFragmentManager(), "dialog");
                albumPhotosViewer.setListener(this);
            } else {
                ALog.out();
                albumPhotosViewer.setShowsDialog(false);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.activity_album_root, albumPhotosViewer, "dialog");
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_select_all) {
            // Every album is selected again, so none stays queued for deletion.
            albumsForDeletionList.clear();
            itemDeletionListsForUserDialog.clear();
            for (PhotoAlbum album : mAlbumAdapter.getAlbums()) {
                album.setSelected(true);
            }
        } else if (v.getId() == R.id.btn_select_none) {
            albumsForDeletionList.clear();
            itemDeletionListsForUserDialog.clear();

            for (PhotoAlbum album : mAlbumAdapter.getAlbums()) {
                album.setSelected(false);
                albumsForDeletionList.add(album);
                AlbumOrPhotoForDeletion albumOrPhotoForDeletion = new AlbumOrPhotoForDeletion(album.getAlbumName());
                albumOrPhotoForDeletion.setFolder(true);
                itemDeletionListsForUserDialog.add(albumOrPhotoForDeletion);
            }

        } else if (v.getId() == R.id.btn_select_done) {

            // Albums still selected but with every photo excluded are deselected and queued here,
            // so they count toward the emptiness check below.
            setFolderUnselectedIfNoChildSelected();

            // With nothing queued the selection is saved and the activity finishes at once;
            // otherwise the user must confirm the deletions first.
            if (albumsForDeletionList.isEmpty() && photosForDeletionList.isEmpty()) {
                proceedWithBackup();
            } else {
                showFileDeletionListDialog();
            }
        }

        // Runs after every button, including Done, so rows and summary reflect any album
        // deselected above.
        mAlbumAdapter.notifyDataSetChanged();
        refreshTotal();
    }

    /**
     * Appends to the dialog list without clearing it, photos first and then albums. A photo in
     * folder /storage/DCIM/Camera named IMG_1.jpg becomes Camera/IMG_1.jpg with album name Camera;
     * a folder string with no slash gives lastIndexOf -1, so the whole string is used.
     */
    private void createDeleteDialogList() {
        AlbumOrPhotoForDeletion albumOrPhotoForDeletion;

        for (BackupMediaItem item : photosForDeletionList) {
            albumOrPhotoForDeletion = new AlbumOrPhotoForDeletion(item.getFolder().substring(item.getFolder().lastIndexOf("/") + 1) + "/" + item.getFilename());
            albumOrPhotoForDeletion.setAlbumNameOfPhoto(item.getFolder().substring(item.getFolder().lastIndexOf("/") + 1));
            albumOrPhotoForDeletion.setFolder(false);
            itemDeletionListsForUserDialog.add(albumOrPhotoForDeletion);
        }

        for (PhotoAlbum album : albumsForDeletionList) {
            albumOrPhotoForDeletion = new AlbumOrPhotoForDeletion(album.getAlbumName());
            albumOrPhotoForDeletion.setFolder(true);
            itemDeletionListsForUserDialog.add(albumOrPhotoForDeletion);
        }

    }

    /**
     * removeFileIfFolderContainsTheFile runs before createDeleteDialogList, so it filters only the
     * entries already in the list, such as those from Select None, not the ones appended next.
     */
    private void showFileDeletionListDialog() {

        removeFileIfFolderContainsTheFile();
        createDeleteDialogList();

        FileOrFolderDeleteConfirmDialogFragment fileOrFolderDeleteConfirmDialogFragment = new FileOrFolderDeleteConfirmDialogFragment();
        fileOrFolderDeleteConfirmDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);

        Bundle args = new Bundle();
        // The field holds an ArrayList, so the Serializable cast holds; the list goes to the
        // dialog under the key DELETION_FILES.
        args.putSerializable("DELETION_FILES", (Serializable) itemDeletionListsForUserDialog);

        fileOrFolderDeleteConfirmDialogFragment.setArguments(args);

        // Same split as the album viewer: only the dialog branch registers this fragment for
        // onFileOrFolderDeleteConfirm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            fileOrFolderDeleteConfirmDialogFragment.setRetainInstance(true);
            fileOrFolderDeleteConfirmDialogFragment.show(getFragmentManager(), "FILE_FOLDER_DELETE_DIALOG_FRAGMENT");
            fileOrFolderDeleteConfirmDialogFragment.setListener(this);
        } else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.activity_album_root, fileOrFolderDeleteConfirmDialogFragment, "FILE_FOLDER_DELETE_DIALOG_FRAGMENT");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Called on Done and again on confirmation; each call appends the matching albums to
     * albumsForDeletionList.
     */
    private void setFolderUnselectedIfNoChildSelected() {
        //Deselect album if all photos excluded.
        for (PhotoAlbum a : mAlbumAdapter.getAlbums()) {
            if (a.isSelected() && isAllChildDeleted(a)) {
                a.setSelected(false);
                albumsForDeletionList.add(a);
            }
        }
    }

    /**
     * True when no photo is left un-excluded; an album with no photos also returns true, so a
     * selected empty album is deselected and queued on Done.
     */
    private boolean isAllChildDeleted(PhotoAlbum album) {

        for (BackupMediaItem item : album.getPhotos()) {
            if (!item.isExcluded()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Either answer ends in proceedWithBackup. Declining restores every queued album and photo and
     * empties the lists, so nothing is deleted; accepting re-runs the all-excluded check before
     * the deletions are issued.
     */
    @Override
    public void onFileOrFolderDeleteConfirm(boolean deleteAlbum) {

        if (!deleteAlbum) {
            restoreFileDeletionStatus();
        } else {
            setFolderUnselectedIfNoChildSelected();
        }
        proceedWithBackup();
    }

    /**
     * Shared by the direct and confirmed paths; the deletion step reads albumsForDeletionList and
     * photosForDeletionList as they stand, so items restoreFileDeletionStatus cleared are not
     * deleted.
     */
    private void proceedWithBackup() {
        new FilesIgnoreManager(getActivity()).removeFromIgnoreFilesIfPhotoSelected(mAlbumAdapter.getAlbums());

        deleteUnCheckedFoldersAndFiles();

        persistAlbumSelection();

        if (SyncService.getBackupController() != null)
            SyncService.getBackupController().setPickingAlbums(false);

        if (getActivity() != null) {
            getActivity().setResult(11);
            getActivity().finish();
        }
    }

    /**
     * Skipped without error when no backup controller exists.
     */
    private void persistAlbumSelection() {
        // Persist the change

        if (SyncService.getBackupController() != null)
            SyncService.getBackupController().persistAlbumSelection();
    }

    /**
     * Reverses the queued deselections in memory and in persisted exclusions, then empties all
     * three deletion lists.
     */
    private void restoreFileDeletionStatus() {

        /* Put the unchecked files back. */

        for (PhotoAlbum albumForDeletion : albumsForDeletionList) {

            // Albums are reselected by case-insensitive name match against the albums field.
            for (int i = 0; i < albums.size(); i++) {
                if (albumForDeletion.getAlbumName().equalsIgnoreCase(albums.get(i).getAlbumName())) {
                    albums.get(i).setSelected(true);
                }
            }
        }

        // Photos are matched by filename alone across every album, so a queued IMG_1.jpg is also
        // un-excluded in any other album holding a file of that name.
        for (BackupMediaItem item : photosForDeletionList) {

            for (PhotoAlbum album : albums) {

                for (int i = 0; i < album.getPhotos().size(); i++) {
                    if (item.getFilename().equalsIgnoreCase(album.getPhotos().get(i).getFilename())) {
                        album.getPhotos().get(i).setExcluded(false);
                    }
                }
            }
        }

        // Exclusions are persisted for every album, not only the ones changed above.
        for (PhotoAlbum album : albums) {
            album.persistExclusions();
        }

        mAlbumAdapter.notifyDataSetChanged();
        albumsForDeletionList.clear();
        photosForDeletionList.clear();
        itemDeletionListsForUserDialog.clear();

    }

    /**
     * Drops photo entries whose album name matches a folder entry case-insensitively. Example:
     * entries Camera as a folder and Camera/IMG_1.jpg with album name camera leave only the folder
     * entry.
     */
    private void removeFileIfFolderContainsTheFile() {

        List<AlbumOrPhotoForDeletion> albumForDeletionList = new ArrayList<>();
        for (AlbumOrPhotoForDeletion item : itemDeletionListsForUserDialog) {
            if (item.isFolder()) {
                albumForDeletionList.add(item);
            }
        }
        // Removals go to a copy, so the loop below never modifies the list it iterates, which
        // would throw ConcurrentModificationException; the copy then replaces the contents in
        // place.
        List<AlbumOrPhotoForDeletion> originalItemDeletionListsForUserDialog = new ArrayList<>(itemDeletionListsForUserDialog);

        for (AlbumOrPhotoForDeletion item : itemDeletionListsForUserDialog) {
            if (item.isFolder()) continue;

            for (int i = 0; i < albumForDeletionList.size(); i++) {

                if (item.getAlbumNameOfPhoto().equalsIgnoreCase(albumForDeletionList.get(i).getAlbumOrPhotoName())) {
                    // List.remove(Object) drops the first entry equal to item.
                    originalItemDeletionListsForUserDialog.remove(item);
                }
            }
        }

        itemDeletionListsForUserDialog.clear();
        itemDeletionListsForUserDialog.addAll(originalItemDeletionListsForUserDialog);
    }

    /**
     * Remote resources for this device, appended in onResume and matched against deselected photos
     * and videos when deleting.
     */
    private List<ResourceObject> allPhotoResources = new ArrayList<>();
    private List<ResourceObject> allVideoResources = new ArrayList<>();
    private List<ResourceObject> allFolderResources = new ArrayList<>();

    /**
     * Each successful remote delete is handed to FilesIgnoreManager, through the folder or file
     * call depending on the resource type.
     */
    @Override
    public void deletedResource(ResourceObject resource) {
        if (resource.isFolder()) {
            new FilesIgnoreManager(getActivity()).deleteFolderFromResource(resource);
        } else {
            new FilesIgnoreManager(getActivity()).deleteFileFromResource(resource);
        }
    }

    @Override
    public void failedToDeleteResource(ResourceObject resourceObject) {
        //Include the file or folder again as the delete failed on the remote resource.
        enableFileOrFolderInAlbum(resourceObject);
    }

    /**
     * Reverts one failed deletion: in each selected album the first photo whose filename equals
     * the resource's readable name is un-excluded and saved, and a failed folder also reselects an
     * unselected album of that name. Uses the albums field and the backup controller without null
     * checks.
     */
    private void enableFileOrFolderInAlbum(ResourceObject resourceObject) {
        for (PhotoAlbum album : albums) {
            if (album.isSelected()) {
                for (BackupMediaItem item : album.getPhotos()) {
                    if (item.getFilename().equalsIgnoreCase(resourceObject.readableName())) {
                        item.setExcluded(false);
                        album.persistExclusions();
                        // break stops after the first match in this album; the remaining selected
                        // albums are still searched.
                        break;
                    }
                }
            }
        }

        if(resourceObject.isFolder()) {
            for (PhotoAlbum album : albums) {

                if (!album.isSelected()) {
                    if (album.getAlbumName().equalsIgnoreCase(resourceObject.readableName())) {
                        album.setSelected(true);
                    }
                }
            }
        }

        SyncService.getBackupController().persistAlbumSelection();

    }

    /**
     * Folders are deleted only where the controller maps the album to a remote folder. Photos and
     * videos are both taken from photosForDeletionList and matched by filename against the cached
     * resources in the remote folder of the photo's album.
     */
    private void deleteUnCheckedFoldersAndFiles() {

        if (!albumsForDeletionList.isEmpty()) {

            for (PhotoAlbum albumForDel : albumsForDeletionList) {
                // Albums with no mapped remote folder are skipped, so nothing is deleted for them.
                ResourceObject resourceObject = SyncService.getBackupController().getFolderForAlbum(albumForDel);

                if (resourceObject != null) {
                    //Delete folder.
                    getApiClient().deleteResource(resourceObject);
                }
            }
        }

        //Delete Photos
        if (!photosForDeletionList.isEmpty()) {
            List<ResourceObject> photosResourceObjects = new ArrayList<>();


            for (BackupMediaItem item : photosForDeletionList) {
                // The photo's folder path is wrapped in a PhotoAlbum only to look up its remote
                // folder; a null folder means no resource can match this photo.
                ResourceObject albumFolder = SyncService.getBackupController().getFolderForAlbum(new PhotoAlbum(item.getFolder()));
                for (int i = 0; i < allPhotoResources.size(); i++) {

                    // A resource matches when its parent is that folder and its readable name
                    // equals the filename case-insensitively. Example: Camera/IMG_1.jpg matches a
                    // resource named img_1.jpg whose parent ID is the Camera folder's ID.
                    if (albumFolder != null && albumFolder.getResourceID().equals(allPhotoResources.get(i).getParent().getResourceID())
                            && allPhotoResources.get(i).readableName().equalsIgnoreCase(item.getFilename())) {
                        // The match is fetched again from DataEngine by ID and skipped if the
                        // engine returns null for it.
                        ResourceObject resourceObject = DataEngine.getEngine().resourceForID(allPhotoResources.get(i).getResourceID());
                        if (resourceObject != null) {
                            photosResourceObjects.add(resourceObject);
                        }
                    }
                }
            }

            // Deletes are issued only after all matches are collected.
            for (ResourceObject photoToDelete : photosResourceObjects) {
                getApiClient().deleteResource(photoToDelete);
            }

        }

        //Delete Videos
        if (!photosForDeletionList.isEmpty()) {
            // Same matching as the photo pass, but against the cached video resources, because
            // deselected videos are also held in photosForDeletionList.
            List<ResourceObject> videosResourceObjects = new ArrayList<>();

            for (BackupMediaItem item : photosForDeletionList) {
                ResourceObject albumFolder = SyncService.getBackupController().getFolderForAlbum(new PhotoAlbum(item.getFolder()));
                for (int i = 0; i < allVideoResources.size(); i++) {

                    if (albumFolder != null && albumFolder.getResourceID().equals(allVideoResources.get(i).getParent().getResourceID())
                            && allVideoResources.get(i).readableName().equalsIgnoreCase(item.getFilename())) {
                        ResourceObject resourceObject = DataEngine.getEngine().resourceForID(allVideoResources.get(i).getResourceID());
                        if (resourceObject != null) {
                            videosResourceObjects.add(resourceObject);
                        }
                    }
                }
            }

            for (ResourceObject videoToDelete : videosResourceObjects) {
                getApiClient().deleteResource(videoToDelete);
            }
        }
    }

    @Override
    public void onPhotosChanged() {
        refreshTotal();

        if (mAlbumAdapter != null) {
            mAlbumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Deselecting queues the album and reselecting removes one equal entry from the queue; the
     * selection is persisted on every toggle.
     */
    @Override
    public void albumSelectChange(PhotoAlbum album, boolean isSelected) {
        if (!isSelected) {
            albumsForDeletionList.add(album);
        } else {
            albumsForDeletionList.remove(album);
        }

        refreshTotal();
        //Update the persisted selected status of albums
        persistAlbumSelection();
    }

    // WE DON'T CARE ABOUT THESE
    @Override
    public void getDevicesFailed() { }

    @Override
    public void gotDevicesList(List<DeviceObject> devices) { }

    @Override
    public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) { }

    @Override
    public void uploadStarted(Upload upload) { }

    @Override
    public void uploadProgressed(Upload upload, float progress) { }

    @Override
    public void uploadComplete(Upload upload) { }

    @Override
    public void uploadCancelled(Upload upload) { }

    @Override
    public void uploadFailed(Upload upload, boolean tooLarge) { }

    @Override
    public void signupFailed() { }

    @Override
    public void loginFailed() { }

    @Override
    public void authFailed() { }

    @Override
    public void resetPasswordComplete(boolean success, String message, String email) { }

    @Override
    public void sentPasswordResetRequest(boolean success, String message) { }

    @Override
    public void gotRootResourceForSync(String resourceId) { }

    @Override
    public void gotResourceList(List<ResourceObject> folderMetadata) { }

    @Override
    public void gotDownloadLink(ResourceObject resourceObject, String downloadLink) { }

    @Override
    public void failedToGetRootResource() { }

    @Override
    public void failedToGetResourceList(ResourceObject resource) { }

    @Override
    public void gotVersion(String newVersionString, String url) { }

    @Override
    public void authWasSuccessful(String token, String userID, String deviceID, String email) { }

    @Override
    public void updatedName(boolean success) { }

    @Override
    public void gotAccountDetails(AccountDetailsResponse account, boolean success) { }

    @Override
    public void gotLastBackupInfo(BackupObject backup) { }

    @Override
    public void failedToGetBackupInfo() { }

    @Override
    public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse info) { }

    /**
     * The ignore details this fragment uses are read from the backup controller in the receiver,
     * not taken from this callback.
     */
    @Override
    public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources) { }

    @Override
    public void gotAccountLicence(LicenceFlowResponse licence) { }

    @Override
    public void failedToGetAccountLicence() { }

    @Override
    public void gotDeviceLicence(DeviceObject device, DeviceLicenceFlowResponse deviceLicence) { }

    @Override
    public void gotUsage(DeviceObject device, UsageFlowResponse usage) { }

    @Override
    public void gotBackupHistory(boolean success, List<BackupHistoryResponse.BackupObject> backups) { }

    @Override
    public void gotBillingHistoryList(boolean success, List<BillingHistoryResponse.BillingItem> history) { }

    @Override
    public void downloadedFile(RemoteResource remoteResource) { }

    @Override
    public void receivedDownloadProgressForFile(String downloadPath, float progress) { }

    @Override
    public void failedToDownloadFile(RemoteResource remoteResource, boolean wasCancelled) { }

    @Override
    public void gotAWSCredentials(AWSCredentialsObject awsCredentials) { }

    @Override
    public void failedToGetAWSCredentials() { }

    @Override
    public void folderCreated(String newFolderID, String parentResourceID) { }

    @Override
    public void failedToDownloadThumbnail(RemoteResource remoteResource) { }

    @Override
    public void addedBonus(boolean success, long bonusGB) { }

    @Override
    public void failedToGetDeviceInfo(DeviceObject device) { }

    @Override
    public void failedToGetDeviceUsage(DeviceObject device) { }

    @Override
    public void failedToGetDeviceLicence(DeviceObject device) { }

    @Override
    public void failedToGetEventList(DeviceObject parentDevice) { }

    @Override
    public void updatedDevice(String registrationID) { }

    @Override
    public void gotRootResource(String resourceId, DeviceObject device) { }

    @Override
    public void movedResources(boolean success, Collection<ResourceObject> moved, Collection<ResourceObject> notMoved, ResourceObject fromFolder, ResourceObject toFolder) { }

    @Override
    public void gotEventList(DeviceObject parentDevice, List<ResourceObject> eventResources) { }

    @Override
    public void gotShareList(boolean success, List<ShareObject> shares) { }

    @Override
    public void gotSharedToList(boolean success, List<ShareObject> shares) { }

    @Override
    public void updatedAccount(boolean success) { }

    @Override
    public void gotResellerInfo() { }

    @Override
    public void getResellerInfoFailed() { }

    @Override
    public void updatedShare(boolean success, ShareObject share) { }

    @Override
    public void removedShare(boolean success, ShareObject share) { }

    @Override
    public void gotMembersList(boolean success, List<ShareMemberObject> members) { }

    @Override
    public void removedMember(boolean success, String member) { }

    @Override
    public void signupWasSuccessful(String email, String password) { }

    @Override
    public void validateUserFailed() { }

    @Override
    public void validatedUser(String email, String password, String partnerID) { }

    @Override
    public void failedToGetDeviceIgnoreDetails(String reason) { }

    @Override
    public void initiatedBackup(boolean success, String backupId) { }

    @Override
    public void completedBackup(boolean success) { }

    @Override
    public void triggerLogout(boolean manual) { }

    /**
     * Appends rather than replaces; onResume and restoreFileDeletionStatus are what empty the
     * list.
     */
    @Override
    public void updatePhotoDeletionList(List<BackupMediaItem> listPhoto) {
        photosForDeletionList.addAll(listPhoto);
    }

}
