/*
 * Builds the app's three kinds of resource menus and carries out what the user picks in them,
 * using static methods only and keeping no state between calls. createMenu and clearMenu add and
 * remove options-menu items by fixed IDs, and handleMenuItemSelected dispatches those IDs to
 * sharing, sorting, folder creation, thumbnails, music playback or the dashboard.
 * createContextMenu shows a per-resource list dialog whose action codes are the ones
 * handleContextAction switches on. createActionMenu and handleAction do the same for a multi-item
 * selection. Resources that need downloading first go through DownloadDialogFragment with an
 * action code that handleResourceDownloadAction later maps to open or export.
 */
package com.norraria.lib;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.activity.DashboardActivity;
import com.norraria.lib.activity.PhotoThumbViewerActivity;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.fragment.ContextMenuObject;
import com.norraria.lib.fragment.DownloadDialogFragment;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.FragmentToActivityLaunchListener;
import com.norraria.lib.fragment.InputDialogFragment;
import com.norraria.lib.fragment.ListDialogFragment;
import com.norraria.lib.fragment.Refreshable;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.io.File;
import java.util.ArrayList;

/**
 * Every method is static, so callers supply the activity, the resources and the callbacks on each
 * call.
 */
public class MenuHandler {

    /**
     * Options-menu item IDs 114 to 122; clearMenu removes items by exactly these IDs, so items
     * added under any other ID stay in the menu.
     */
    public static final int MENU_ITEM_REFRESH = 114;
    public static final int MENU_ITEM_SHARE = 115;
    public static final int MENU_ITEM_EXPORT = 116;
    public static final int MENU_ITEM_SORT = 117;
    public static final int MENU_ITEM_CREATE = 118;
    public static final int MENU_ITEM_THUMBS = 119;
    public static final int MENU_ITEM_PLAY_MUSIC = 120;
    public static final int MENU_ITEM_ENQUEUE_MUSIC = 121;
    public static final int MENU_ITEM_DASHBOARD = 122;

    /**
     * Context-menu action codes, stored in each ContextMenuObject and handed back through
     * ContextMenuListener into handleContextAction.
     */
    private static final int CONTEXT_MENU_OPEN = 0;
    private static final int CONTEXT_MENU_SHARE = 1;
    private static final int CONTEXT_MENU_DOWNLOAD = 2;
    private static final int CONTEXT_MENU_DELETE = 3;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 4;
    private static final int CONTEXT_MENU_PLAY_NOW = 5;
    private static final int CONTEXT_MENU_PLAY_NEXT = 6;
    private static final int CONTEXT_MENU_PLAY_LAST = 7;

    /**
     * Action-mode IDs, used both as MenuItem IDs and as the action code given to
     * DownloadDialogFragment; PLAY_NOW and PLAY_NEXT reuse the values 5 and 6 of the context
     * codes.
     */
    private static final int ACTION_MENU_OPEN = 0;
    private static final int ACTION_MENU_SHARE = 1;
    private static final int ACTION_MENU_SEND = 2;
    private static final int ACTION_MENU_PLAY_NOW = 5;
    private static final int ACTION_MENU_PLAY_NEXT = 6;
    private static final int ACTION_MENU_MOVE = 8;
    private static final int ACTION_MENU_DELETE = 10;

    /**
     * Receives the chosen context-menu action code together with the resource the menu was built
     * for.
     */
    public interface ContextMenuListener {
        void handleContextMenuClick(int action, ResourceObject resource);
    }

    /**
     * Callback for action-mode commands; handleAction calls completeAction after every command it
     * carries out, including a cancelled delete.
     */
    public interface ActionMenuCallbackListener {
        void executeApiDelete(ArrayList<ResourceObject> items);
        void executeMove(ArrayList<ResourceObject> items);
        void completeAction();
    }

    /**
     * Performs the server-side delete for the context menu after any local copy has been removed.
     */
    public interface ContextMenuCallbackListener {
        void executeApiDelete(ResourceObject resource);
    }

    /**
     * Removing an ID that is not in the menu does nothing, so this can run on a menu holding any
     * subset of these items.
     */
    public static void clearMenu(Menu menu) {
        menu.removeItem(MenuHandler.MENU_ITEM_REFRESH);
        menu.removeItem(MenuHandler.MENU_ITEM_SHARE);
        menu.removeItem(MenuHandler.MENU_ITEM_EXPORT);
        menu.removeItem(MenuHandler.MENU_ITEM_SORT);
        menu.removeItem(MenuHandler.MENU_ITEM_CREATE);
        menu.removeItem(MenuHandler.MENU_ITEM_THUMBS);
        menu.removeItem(MenuHandler.MENU_ITEM_PLAY_MUSIC);
        menu.removeItem(MenuHandler.MENU_ITEM_ENQUEUE_MUSIC);
        menu.removeItem(MenuHandler.MENU_ITEM_DASHBOARD);
    }

    /**
     * Adds items in a fixed order (refresh, thumbnails, share and export, sort, create folder,
     * music), each only when its flag is set; force_update has an effect only when allow_refresh
     * is true.
     */
    public static void createMenu(Menu menu, boolean allow_refresh, boolean force_update, boolean share, boolean create, boolean thumbs, boolean sort, boolean music)
    {
        MenuItem mi;

        if(allow_refresh) {
            int refresh_res = 0;

            // A zero layout means no progress view; with force_update the refresh item shows the
            // indeterminate-progress layout instead of its icon.
            if(force_update)
                refresh_res = R.layout.actionbar_indeterminate_progress;

            // setIcon returns the same MenuItem, so mi is the added item.
            mi = menu.add(Menu.NONE, MENU_ITEM_REFRESH, Menu.NONE, R.string.refresh).setIcon(R.drawable.ic_refresh);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            // Passing null clears an action view left from an earlier progress state, so the plain
            // refresh icon shows again.
            if(allow_refresh && refresh_res != 0) {
                MenuItemCompat.setActionView(mi, refresh_res);
            }
            else {
                MenuItemCompat.setActionView(mi, null);
            }
        }

        if(thumbs) {
            mi = menu.add(Menu.NONE, MENU_ITEM_THUMBS, Menu.NONE, R.string.view_thumbs).setIcon(R.drawable.ic_menu_thumbs);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }

        // One share flag adds two items, share and export, both shown in the bar only if there is
        // room.
        if(share) {
            ALog.out();
            mi = menu.add(Menu.NONE, MENU_ITEM_SHARE, Menu.NONE, R.string.share).setIcon(R.drawable.ic_menu_share);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

            mi = menu.add(Menu.NONE, MENU_ITEM_EXPORT, Menu.NONE, R.string.export).setIcon(R.drawable.ic_menu_send);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        }

        if(sort) {
            mi = menu.add(Menu.NONE, MENU_ITEM_SORT, Menu.NONE, R.string.sort);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }

        if(create) {
            mi = menu.add(Menu.NONE, MENU_ITEM_CREATE, Menu.NONE, R.string.create_folder);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }

        if(music) {
            mi = menu.add(Menu.NONE, MENU_ITEM_PLAY_MUSIC, Menu.NONE, R.string.play_all_music);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);

            mi = menu.add(Menu.NONE, MENU_ITEM_ENQUEUE_MUSIC, Menu.NONE, R.string.add_music_to_queue);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);
        }
    }


    /**
     * IDs not handled here are ignored, and nothing is returned, so the caller cannot tell whether
     * the item was handled. Sort, create, both music items and dashboard call methods on
     * createFolderResource or dashboardDevice directly, so those arguments must be non-null
     * whenever those items are in the menu.
     */
    public static void handleMenuItemSelected(MenuItem item, ResourceObject shareResource, ResourceObject createFolderResource, DeviceObject dashboardDevice, FragmentActivity activity, Refreshable callback)
    {
        switch(item.getItemId()) {
            case MENU_ITEM_REFRESH:
                // Refresh, share and export do nothing when their callback or resource is null.
                if(callback != null)
                    callback.refresh();
                break;

            case MENU_ITEM_SHARE:
                if(shareResource != null)
                    ResourceUtils.shareResource(shareResource, activity);
                break;

            case MENU_ITEM_EXPORT:
                if(shareResource != null)
                    ResourceUtils.exportResource(shareResource, activity);
                break;

            case MENU_ITEM_SORT:
                ALog.outForce();
                // The sort dialog gets the folder's ID so the refresh broadcast sent after sorting
                // can name that folder.
                MenuHandler.showSortDialog(activity, createFolderResource.getResourceID());
                break;

            case MENU_ITEM_CREATE:
                MenuHandler.showFolderCreateDialog(createFolderResource, activity);
                break;

            case MENU_ITEM_THUMBS:
                activity.startActivity(new Intent(activity, PhotoThumbViewerActivity.class));
                break;

            case MENU_ITEM_PLAY_MUSIC:
                {
                    ArrayList<PlayItem> items = new ArrayList<>();

                    // Keeps only children whose file type is music, in child order; with no music
                    // children an empty list is still passed to the service.
                    for(ResourceObject r : createFolderResource.getChildren())
                    {
                        if(r.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic)
                        {
                            items.add(new PlayItem(r, null));
                        }
                    }
                    PlaybackService.playTrackList(items, activity);
                }
                break;

            case MENU_ITEM_ENQUEUE_MUSIC:
                {
                    ArrayList<PlayItem> items = new ArrayList<>();

                    // Same filtering as play-all, but the tracks are enqueued instead of replacing
                    // playback.
                    for(ResourceObject r : createFolderResource.getChildren())
                    {
                        if(r.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic)
                        {
                            items.add(new PlayItem(r, null));
                        }
                    }
                    PlaybackService.enqueueTrackList(items, activity);
                }
                break;

            case MENU_ITEM_DASHBOARD:
                // The dashboard opens for the device's computer ID, passed as an intent extra.
                Intent intent = new Intent(activity, DashboardActivity.class);
                intent.putExtra(DashboardActivity.EXTRA_KEY_DEVICE_ID, dashboardDevice.getComputerID());
                activity.startActivity(intent);
                break;
        }
    }


    /**
     * Lets the user pick a sort order, stores it in the shared WebSession, then broadcasts a
     * UI-refresh request for the folder.
     */
    private static void showSortDialog(final FragmentActivity activityContext, final String resourceId)
    {
        // The picked position indexes SortType.values(), so these eight strings must stay in the
        // enum's declaration order; picking the third entry, date ascending, sets values()[2].
        final int[] sortItems = { R.string.name_ascending, R.string.name_descending, R.string.date_ascending, R.string.date_descending,
                R.string.size_ascending, R.string.size_descending, R.string.kind_ascending, R.string.kind_descending };

        ArrayList<String> entries = new ArrayList<String>();
        for(int entry : sortItems)
            entries.add(activityContext.getString(entry));

        ListDialogFragment.show(activityContext, activityContext.getString(R.string.sort_by_), entries,
            new ListDialogFragment.ListDialogListener() {
                @Override
                public void itemSelected(int position) {
                    WebSession.getInstance().setSort(WebSession.SortType.values()[position]);
                    String resid = resourceId;
                    // When the resource is the sync root, the broadcast carries the sync-tab
                    // string instead of the raw ID; an ID with no known resource is sent
                    // unchanged.
                    ResourceObject myres = DataEngine.getEngine().resourceForID(resourceId);
                    if(myres != null && myres.isSyncRoot())
                        resid = activityContext.getString(R.string.sync_tab);

                    // The ID goes under the refresh-request extra of the FolderBrowseFragment
                    // refresh intent.
                    Intent i = new Intent(FolderBrowseFragment.INTENT_REFRESH_UI_REQUIRED);
                    i.putExtra("com.norraria.refreshreq.id", resid);
                    activityContext.sendBroadcast(i);
                }

                @Override
                public void dialogCancelled() {

                }
            }
        );
    }


    //----------------------------------------------------------------------------------
    //              UI HANDLERS LAUNCHED FROM MENUS
    //----------------------------------------------------------------------------------

    private static void showFolderCreateDialog(final ResourceObject parent_resource, final FragmentActivity activityContext)
    {
        // Asks for a folder name with an empty default; cancelling does nothing.
        InputDialogFragment.show(activityContext, activityContext.getString(R.string.create_folder), activityContext.getString(R.string.ok), activityContext.getString(R.string.cancel),
                "", new InputDialogFragment.InputDialogListener() {
            @Override
            public void dialogSubmitted(String inputData) {
                // An empty name or a null parent means the submission is ignored and no create
                // request is made.
                if(inputData.length() > 0 && parent_resource != null)
                    WebSession.getInstance().getInternalClient().createFolder(parent_resource, inputData);
            }

            @Override
            public void dialogCancelled() {

            }
        }
        );
    }


    /**
     * Content already on the device opens directly. Otherwise the download dialog gets
     * ACTION_MENU_SEND, which handleResourceDownloadAction maps to openResource, so the resource
     * ends up opened either way.
     */
    private static void handleOpen(FragmentActivity activityContext, ResourceObject resource, DownloadDialogFragment.DownloadDialogListener callback)
    {
        if(!resource.needsDownload()) {
            ResourceUtils.openResource(resource, activityContext);
        }
        else {
            DownloadDialogFragment.show(activityContext, resource, ACTION_MENU_SEND, callback);
        }
    }

    /**
     * Mirrors handleOpen: the download dialog gets ACTION_MENU_OPEN, which
     * handleResourceDownloadAction maps to exportResource.
     */
    private static void handleExport(FragmentActivity activityContext, ResourceObject resource, DownloadDialogFragment.DownloadDialogListener callback)
    {
        if(!resource.needsDownload()) {
            ResourceUtils.exportResource(resource, activityContext);
        }
        else {
            DownloadDialogFragment.show(activityContext, resource, ACTION_MENU_OPEN, callback);
        }
    }


    //----------------------------------------------------------------------------------
    //              CONTEXT MENUS
    //----------------------------------------------------------------------------------

    public static void handleContextAction(int menu_action, final ResourceObject resource, FragmentToActivityLaunchListener ctx_listener, FragmentActivity ctx_activity, ContextMenuCallbackListener api_delete_callback, DownloadDialogFragment.DownloadDialogListener cb_listener)
    {
        // The callback check comes before the resource check, so a null callback throws even when
        // the resource is null.
        if(api_delete_callback == null)
            throw new IllegalArgumentException("ContextMenuCallback listener must not be null");

        // A null resource means nothing happens, with no message.
        if(resource == null)
            return;

        // Codes with no case here are ignored.
        switch(menu_action)
        {
            case CONTEXT_MENU_OPEN:
                handleOpen(ctx_activity, resource, cb_listener);
                break;

            case CONTEXT_MENU_SHARE:
                ResourceUtils.shareResourceLink(resource, ctx_activity);
                break;

            case CONTEXT_MENU_DOWNLOAD:
                handleExport(ctx_activity, resource, cb_listener);
                break;

            // Removes any local copy first, then requests the server delete whether or not a local
            // file existed.
            case CONTEXT_MENU_DELETE:
                File localFile = new File(resource.localPath());
                if(localFile.exists()) {
                    localFile.delete();
                }
                api_delete_callback.executeApiDelete(resource);
                break;

            // Only the local copy is removed; the server copy is untouched and no callback is
            // made.
            case CONTEXT_MENU_DELETE_FROM_CACHE:
                File cachedFile = new File(resource.localPath());
                if(cachedFile.exists())
                    cachedFile.delete();
                break;

            // Each play action wraps the single resource in a PlayItem with a null second
            // argument.
            case CONTEXT_MENU_PLAY_NEXT:
                PlaybackService.playTrackNext(new PlayItem(resource, null), ctx_activity);
                break;

            case CONTEXT_MENU_PLAY_LAST:
                PlaybackService.playTrackLast(new PlayItem(resource, null), ctx_activity);
                break;

            case CONTEXT_MENU_PLAY_NOW:
                PlaybackService.playTrack(new PlayItem(resource, null), ctx_activity);
                break;
        }
    }

    /**
     * Entries come in a fixed order: play, play next and play last for music; open; share;
     * download; delete from cache; delete. A null resource gives an empty list and a null title,
     * but the dialog is still shown.
     */
    public static void createContextMenu(final ResourceObject resource, final FragmentActivity context, final ContextMenuListener listener)
    {
        ArrayList<ContextMenuObject> menu = new ArrayList<>();
        if(resource != null) {
            if(resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic)
            {
                menu.add(new ContextMenuObject(R.string.play, R.drawable.audio_btn_play, CONTEXT_MENU_PLAY_NOW));
                menu.add(new ContextMenuObject(R.string.play_next, R.drawable.audio_btn_play, CONTEXT_MENU_PLAY_NEXT));
                menu.add(new ContextMenuObject(R.string.play_last, R.drawable.audio_btn_play, CONTEXT_MENU_PLAY_LAST));
            }

            // Open is offered only for file resources that are not music, since music gets the
            // play entries instead.
            if(resource.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFile &&
                    resource.fileType() != ViewableFile.ViewableFileType.ViewFileTypeMusic)
                menu.add(new ContextMenuObject(R.string.open, R.drawable.files_icon, CONTEXT_MENU_OPEN));

            // Both branches add share; only the icon changes, marking a resource that already has
            // a share.
            if(WebSession.getInstance().getShareForResource(resource.getResourceID()) != null)
                menu.add(new ContextMenuObject(R.string.share, R.drawable.ic_menu_share_dark_on, CONTEXT_MENU_SHARE));
            else
                menu.add(new ContextMenuObject(R.string.share, R.drawable.ic_menu_share_dark, CONTEXT_MENU_SHARE));

            // Download is offered for everything except folders.
            if(resource.fileType() != ViewableFile.ViewableFileType.ViewFileTypeFolder)
                menu.add(new ContextMenuObject(R.string.download, R.drawable.settings_invoice, CONTEXT_MENU_DOWNLOAD));

            // If there's a local copy of the resource, give the context menu option to delete it from the cache.
            if(resource.isFileCached())
                menu.add(new ContextMenuObject(R.string.delete_from_cache, R.drawable.ic_remove, CONTEXT_MENU_DELETE_FROM_CACHE));

            // If the resource is a part of a sync directory, give the context menu option to delete.
            if(resource.isWithinSync())
                menu.add(new ContextMenuObject(R.string.delete, R.drawable.ic_remove, CONTEXT_MENU_DELETE));
        }


        // Renders each row from its ContextMenuObject, inflating the row layout only when no
        // recycled view is given; the layout must contain both the text and the image view IDs.
        ArrayAdapter<ContextMenuObject> myAdapter = new ArrayAdapter<ContextMenuObject>(context, R.layout.dialog_list_row, R.id.tv_dialog_list_row, menu) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.dialog_list_row, null);
                }
                TextView tv = convertView.findViewById(R.id.tv_dialog_list_row);
                ImageView iv = convertView.findViewById(R.id.iv_dialog_list_row);

                ContextMenuObject menuObject = this.getItem(position);
                tv.setText(menuObject.getTitle());
                iv.setImageDrawable(menuObject.getIcon());
                return convertView;
            }
        };

        ListDialogFragment.show(context, resource != null ? resource.readableName() : null, null, null, myAdapter, new ListDialogFragment.ListDialogListener() {
            @Override
            public void itemSelected(int position) {
                // Positions outside the entry list are ignored, so the listener only receives
                // codes that were actually listed.
                if(position < menu.size()) {
                    ContextMenuObject menuObject = menu.get(position);
                    listener.handleContextMenuClick(menuObject.getAction(), resource);
                }
            }

            @Override
            public void dialogCancelled() {

            }
        }
        );
    }


    /**
     * Maps the action code stored by the download dialog back to a step once the download
     * completes: OPEN exports, SHARE shares, SEND opens, and any other code or a null resource
     * does nothing.
     */
    public static void handleResourceDownloadAction(final FragmentActivity activityContext, final ResourceObject resource, final int action)
    {
        if(resource != null) {
            switch(action) {
                case ACTION_MENU_OPEN:
                    ResourceUtils.exportResource(resource, activityContext);
                    break;
                case ACTION_MENU_SHARE:
                    ResourceUtils.shareResource(resource, activityContext);
                    break;
                case ACTION_MENU_SEND:
                    ResourceUtils.openResource(resource, activityContext);
                    break;
            }
        }
    }

    public static void handleResourceDownloadFailure(final Context activityContext, boolean cancelled)
    {
        if(activityContext != null) {
            // A cancelled download is silent; only a real failure shows the long toast, and a null
            // context shows nothing.
            if(!cancelled)
                Toast.makeText(activityContext, R.string.download_error_please_try_again_later_, Toast.LENGTH_LONG).show();
        }
    }



    //---------------------------------------------------------------------------------------
    //      ACTION BAR MENUS
    //---------------------------------------------------------------------------------------

    public static boolean createActionMenu(Menu menu, Context context, ArrayList<ResourceObject> selection)
    {
        MenuItem mi;

        // An empty selection adds nothing and returns false.
        if(selection.size() == 0)
            return false;

        if(selection.size() == 1) {
            ResourceObject single_res = selection.get(0);

            // Open and export apply to the single resource only when it is not a folder; share is
            // always added for one item.
            if(single_res.fileType() != ViewableFile.ViewableFileType.ViewFileTypeFolder) {
                mi = menu.add(Menu.NONE, ACTION_MENU_OPEN, Menu.NONE, R.string.open);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);

                mi = menu.add(Menu.NONE, ACTION_MENU_SEND, Menu.NONE, R.string.export);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }

            mi = menu.add(Menu.NONE, ACTION_MENU_SHARE, Menu.NONE, R.string.share);
            MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);

            // Move and delete are offered only for items inside a sync folder.
            if(single_res.isWithinSync()) {
                mi = menu.add(Menu.NONE, ACTION_MENU_MOVE, Menu.NONE, R.string.move);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);

                mi = menu.add(Menu.NONE, ACTION_MENU_DELETE, Menu.NONE, R.string.delete);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }

            if(single_res.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic) {
                mi = menu.add(Menu.NONE, ACTION_MENU_PLAY_NOW, Menu.NONE, R.string.play);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);

                mi = menu.add(Menu.NONE, ACTION_MENU_PLAY_NEXT, Menu.NONE, R.string.play_next);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }
        }
        else {
            // all_music stays true only if every selected item is music; three tracks plus one
            // photo gives false, so no play items are added.
            boolean all_music = true;
            for(ResourceObject res : selection) {
                if(res.fileType() != ViewableFile.ViewableFileType.ViewFileTypeMusic) {
                    all_music = false;
                    break;
                }
            }

            // For multiple items, move and delete depend only on whether the first selected item
            // is within sync.
            if(selection.get(0).isWithinSync()) {
                mi = menu.add(Menu.NONE, ACTION_MENU_MOVE, Menu.NONE, R.string.move);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);

                mi = menu.add(Menu.NONE, ACTION_MENU_DELETE, Menu.NONE, R.string.delete);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }

            if(all_music) {
                mi = menu.add(Menu.NONE, ACTION_MENU_PLAY_NOW, Menu.NONE, R.string.play);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);

                mi = menu.add(Menu.NONE, ACTION_MENU_PLAY_NEXT, Menu.NONE, R.string.play_next);
                MenuItemCompat.setShowAsAction(mi, MenuItemCompat.SHOW_AS_ACTION_NEVER);
            }
        }

        // Counts every item in the menu, including any that were already there before this call.
        return menu.size() != 0;
    }



    /**
     * Open, share and send act on the first resource only; move, delete and the play items use the
     * whole list. Every branch except delete calls completeAction at once, while delete waits for
     * the dialog.
     */
    public static void handleAction(MenuItem item, final ArrayList<ResourceObject> resources, FragmentActivity context, final ActionMenuCallbackListener api_delete_callback, DownloadDialogFragment.DownloadDialogListener cb_listener)
    {
        // Throws before the list check, so a null callback fails even for an empty selection.
        if(api_delete_callback == null)
            throw new IllegalArgumentException("ContextMenuCallback listener must not be null");

        // A null or empty list returns without calling completeAction.
        if(resources == null || resources.size() <= 0)
            return;

        switch(item.getItemId())
        {
            case ACTION_MENU_OPEN:
                handleOpen(context, resources.get(0), cb_listener);
                api_delete_callback.completeAction();
                break;

            case ACTION_MENU_SHARE:
                ResourceUtils.shareResourceLink(resources.get(0), context);
                api_delete_callback.completeAction();
                break;

            case ACTION_MENU_SEND:
                handleExport(context, resources.get(0), cb_listener);
                api_delete_callback.completeAction();
                break;

            // Moving is handed entirely to the callback along with the full list.
            case ACTION_MENU_MOVE:
                api_delete_callback.executeMove(resources);
                api_delete_callback.completeAction();
                break;

            case ACTION_MENU_DELETE:
                // Deletion happens only after the user confirms in the dialog.
                AlertDialogFragment.show(context, context.getString(R.string.delete), context.getString(R.string.are_you_sure_), context.getString(R.string.ok), context.getString(R.string.cancel), null,
                        new AlertDialogFragment.AlertDialogListener() {
                            @Override
                            public void dialogAccepted(int which) {
                                ALog.out();
                                // Removes each item's local copy, if any, then makes a single API
                                // delete call for the whole list, then completes.
                                for(ResourceObject res : resources) {
                                    ALog.out(res.toString());
                                    File f = new File(res.localPath());
                                    if (f.exists())
                                        f.delete();
                                }
                                api_delete_callback.executeApiDelete(resources);
                                api_delete_callback.completeAction();
                            }

                            // The negative button takes the same path as cancel, so both end the
                            // action without deleting anything.
                            @Override
                            public void dialogNegative(int which) {
                                dialogCancelled(which);
                            }

                            @Override
                            public void dialogCancelled(int which) {
                                ALog.out();
                                api_delete_callback.completeAction();
                            }
                        }
                );
                break;

            case ACTION_MENU_PLAY_NOW:
                // A single item is played directly; several items are played as a list in
                // selection order.
                if(resources.size() == 1) {
                    PlaybackService.playTrack(new PlayItem(resources.get(0), null), context);
                }
                else {
                    ArrayList<PlayItem> items = new ArrayList<>();
                    for(ResourceObject res : resources) {
                        items.add(new PlayItem(res, null));
                    }
                    PlaybackService.playTrackList(items, context);
                }
                api_delete_callback.completeAction();
                break;

            // Play next enqueues the whole list through enqueueTrackList, whatever the number of
            // items.
            case ACTION_MENU_PLAY_NEXT:
                ArrayList<PlayItem> items = new ArrayList<>();
                for(ResourceObject res : resources) {
                    items.add(new PlayItem(res, null));
                }
                PlaybackService.enqueueTrackList(items, context);
                api_delete_callback.completeAction();
                break;
        }
    }


}
