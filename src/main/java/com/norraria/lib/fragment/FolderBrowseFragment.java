/*
 * Lists the children of one root folder resource in a ListView and lets the host activity open
 * them, select several for actions, or run menu commands on the folder. The factory methods choose
 * the root through arguments: a resource ID, a device, the sync folder or a media type. onCreate
 * then resolves the root. It reads the root from DataEngine straight away, or it fetches it later
 * through WebSession callbacks, or it builds a dummy folder for media types. Each path ends in
 * setRootResource. That leads to loadResource, which fills the adapter, the footer statistics and
 * the title, refetches stale contents and requests missing thumbnails. onResume and onPause
 * bracket a broadcast receiver that triggers refreshes, and a refresh menu choice is held in
 * menuItem until the device ignore details arrive.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.activity.BackupActivity;
import com.norraria.lib.activity.BaseFragmentActivity;
import com.norraria.lib.activity.DashboardActivity;
import com.norraria.lib.activity.FolderResourceActivity;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.BackupController;
import com.norraria.lib.service.SyncService;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.flow.ResourceListFlowRequest;
import com.norraria.lib.web.webmodel.responses.flow.DeviceIgnoreFlowResponse;
import com.norraria.util.ALog;
import com.norraria.util.ActionManager;
import com.norraria.util.FilesIgnoreManager;
import com.norraria.util.IdleHelper;
import com.norraria.util.MediaCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The host activity must implement OnResourceSelectedListener, which onAttach enforces. It must
 * also be a BaseFragmentActivity, because the title and action-mode code cast getActivity() to it.
 */
public class FolderBrowseFragment extends WebAPIFragment implements  AdapterView.OnItemLongClickListener, Refreshable,
    AdapterView.OnItemClickListener, ResourceAdapter.ResourceAdapterListener {

   /**
    * Broadcast action that makes the fragment refetch the folder from the server. The extra named
    * by EXTRA_INTENT_REFRESH_ID must be non-null or the broadcast is ignored.
    */
   public static final String INTENT_REFRESH_REQUIRED = "com.norraria.refreshreq";
   public static final String EXTRA_INTENT_REFRESH_ID = INTENT_REFRESH_REQUIRED + ".id";
   /**
    * Broadcast action that only redraws the list from the data already in memory, with no request.
    * It has the same non-null extra rule as the refetch action.
    */
   public static final String INTENT_REFRESH_UI_REQUIRED = "com.norraria.refreshuireq";
   /**
    * Argument keys written by the factory methods and read back in onCreate.
    */
   private static final String KEY_DEVICE_ID = "devID";
   private static final String KEY_RESOURCE_ID = "resID";
   private static final String KEY_RESOURCE_FILTER = "resFilter";
   private static final String KEY_MEDIA_FILTER = "mediaFilter";
   private static final String KEY_MEDIA_TITLE = "mediaTitle";
   private static final String KEY_EXCLUDED_RESOURCES = "excluded";
   private static final String KEY_SYNC = "sync";
   private static final String KEY_PLACEHOLDER_DEVICE = "devPlaceholder";
   /**
    * ID of the upload item added in onCreateOptionsMenu, which processSelectedOption matches.
    */
   private static final int MENU_UPLOAD_ID = 121051;
   private ResourceObject rootResource;
   /**
    * This can hold an ID while rootResource is still null, for example when DataEngine has no
    * resource for the ID yet, so getRootResourceID works before the folder is known.
    */
   private String rootResourceID;
   private ListView mListView;
   /**
    * Created on the first loadResource that has a root, an activity and a view. After that it is
    * only refreshed with new data, and it survives configuration changes through the retained
    * instance.
    */
   private ResourceAdapter listAdapter;
   /**
    * Only children of this type are listed. The footer with folder and file counts is added only
    * for ResourceTypeAny.
    */
   private BaseResourceObject.ResourceType typeFilter = BaseResourceObject.ResourceType.ResourceTypeAny;
   private OnResourceSelectedListener mListener;
   private ActionManager mActionManager = new ActionManager();
   private TypedTextView tvFooter;
   private DeviceObject mDevice;
   /**
    * Resource IDs that getFilteredResources hides from the list. They come from the excluded
    * argument.
    */
   private ArrayList<String> mExclusions = new ArrayList<>();
   /**
    * When set, the device header, action mode and long-press selection are switched off, and the
    * menu uses the picker variant.
    */
   private boolean mPickerOnly;
   /**
    * Set only by the sync arguments, and used to pick the idle view's look.
    */
   private boolean mSyncRoot;
   private TextView mBackupStatus;
   /**
    * Refresh menu item waiting for the ignore details reply, after which ignoreDeletedFiles
    * handles it and clears it.
    */
   private MenuItem menuItem;

   public ListView getListView() {
      return mListView;
   }

   public boolean isPickerOnly() {
      return mPickerOnly;
   }

   public void setPickerOnly(boolean pickerOnly) {
      mPickerOnly = pickerOnly;
   }

   /**
    * A null ID leaves the fragment without arguments, so onCreate resolves no root and the list
    * stays empty.
    */
   public static FolderBrowseFragment newInstance(String resourceID) {
      FolderBrowseFragment fragment = new FolderBrowseFragment();
      if (resourceID != null) {
         Bundle bundle = new Bundle();
         bundle.putString(KEY_RESOURCE_ID, resourceID);
         fragment.setArguments(bundle);
      }
      return fragment;
   }

   /**
    * The root is found asynchronously through WebSession.getSyncFolder in onCreate.
    */
   public static FolderBrowseFragment newSyncInstance() {
      FolderBrowseFragment fragment = new FolderBrowseFragment();
      Bundle bundle = new Bundle();
      bundle.putBoolean(KEY_SYNC, true);
      fragment.setArguments(bundle);
      return fragment;
   }

   /**
    * The type is stored by ordinal and turned back into the enum in onCreate. The fragment then
    * lists a dummy folder that holds every resource DataEngine has of that type.
    */
   public static FolderBrowseFragment newMediaInstance(ViewableFile.ViewableFileType type, String title) {
      FolderBrowseFragment fragment = new FolderBrowseFragment();
      Bundle bundle = new Bundle();
      bundle.putInt(KEY_MEDIA_FILTER, type.ordinal());
      bundle.putString(KEY_MEDIA_TITLE, title);
      fragment.setArguments(bundle);
      return fragment;
   }

   /**
    * A null device stores only the placeholder flag, which makes onCreate fetch the current device
    * and its root. A real device stores both its computer ID and its root resource ID.
    */
   public static FolderBrowseFragment newDeviceInstance(DeviceObject device) {
      FolderBrowseFragment fragment = new FolderBrowseFragment();
      Bundle bundle = new Bundle();

      if (device != null) {
         bundle.putString(KEY_DEVICE_ID, device.getComputerID());
         bundle.putString(KEY_RESOURCE_ID, device.getRootResourceID());
      } else {
         bundle.putBoolean(KEY_PLACEHOLDER_DEVICE, true);
      }

      fragment.setArguments(bundle);
      return fragment;
   }

   public static FolderBrowseFragment newInstance(String resourceID, BaseResourceObject.ResourceType type) {
      FolderBrowseFragment fragment = new FolderBrowseFragment();
      Bundle bundle = new Bundle();
      bundle.putString(KEY_RESOURCE_ID, resourceID);
      bundle.putInt(KEY_RESOURCE_FILTER, type.ordinal());
      fragment.setArguments(bundle);
      return fragment;
   }

   /**
    * The exclusion list is stored only when it has entries, so an empty list and null behave the
    * same.
    */
   public static FolderBrowseFragment newInstance(String resourceID, BaseResourceObject.ResourceType type, ArrayList<String> excluded) {
      FolderBrowseFragment fragment = new FolderBrowseFragment();
      Bundle bundle = new Bundle();
      bundle.putString(KEY_RESOURCE_ID, resourceID);
      if (excluded != null && excluded.size() > 0) {
         bundle.putStringArrayList(KEY_EXCLUDED_RESOURCES, excluded);
      }
      bundle.putInt(KEY_RESOURCE_FILTER, type.ordinal());
      fragment.setArguments(bundle);
      return fragment;
   }

   /**
    * Non-null only for media instances. It selects the dummy root in onCreate and the reduced menu
    * in onCreateOptionsMenu.
    */
   private ViewableFile.ViewableFileType fileFilter = null;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The retained instance keeps rootResource and listAdapter across configuration changes, so
      // onViewCreated only has to reattach the existing adapter to the new ListView.
      setRetainInstance(true);
      String mediaTitle = null;

      if (getArguments() != null) {
         ArrayList<String> excludedList = getArguments().getStringArrayList(KEY_EXCLUDED_RESOURCES);
         if (excludedList != null && excludedList.size() > 0) {
            mExclusions.addAll(excludedList);
         }

         String deviceID = getArguments().getString(KEY_DEVICE_ID);
         String resourceID = getArguments().getString(KEY_RESOURCE_ID);
         // -1 is the default when the media key is absent and means no media filter.
         int mediaType = getArguments().getInt(KEY_MEDIA_FILTER, -1);

         if (mediaType >= 0) {
            fileFilter = ViewableFile.ViewableFileType.values()[mediaType];
         }
         // A device instance also carries its root resource ID, so this step only sets mDevice and
         // the root is set further down.
         if (deviceID != null) {
            mDevice = DataEngine.getEngine().deviceForID(deviceID);
         } else if (getArguments().getBoolean(KEY_PLACEHOLDER_DEVICE, false)) {
            // Async path: the device and its root arrive later in gotDeviceRoot, which sets the
            // root and then calls setDevice so the header can be filled.
            WebSession.getInstance().getOrFetchCurrentDevice(new WebSession.DeviceRootListener() {
               @Override
               public void failedToGetDeviceRoot() {
                  WebSession.getInstance().requestAlertDialog(WebSession.getSessionContext().getString(R.string.error),
                    WebSession.getSessionContext().getString(R.string.there_was_an_error_with_the_request_please_try_again_));
               }

               @Override
               public void gotDeviceRoot(DeviceObject device) {
                  // The ID is stored first, so it stays available even if resourceForID returns
                  // null and setRootResource ignores the null.
                  rootResourceID = device.getRootResourceID();
                  setRootResource(DataEngine.getEngine().resourceForID(rootResourceID));
                  setDevice(device);
               }
            });
         }
         // A resource ID takes precedence over the sync flag. Only one of the two root lookups
         // runs.
         if (resourceID != null) {
            rootResourceID = resourceID;
            setRootResource(DataEngine.getEngine().resourceForID(rootResourceID));
         } else if (getArguments().getBoolean(KEY_SYNC, false)) {
            mSyncRoot = true;
            WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener() {
               @Override
               public void failedToGetSyncFolder() {
               }

               @Override
               public void gotSyncFolder(ResourceObject resource) {
                  setRootResource(resource);
               }
            });
         }

         // Media instances get a local dummy folder filled from DataEngine. refresh() skips dummy
         // roots, so no server request is made for it.
         if (fileFilter != null) {
            mediaTitle = getArguments().getString(KEY_MEDIA_TITLE);

            ResourceObject resource = new ResourceObject();

            resource.setResourceType(BaseResourceObject.ResourceType.ResourceTypeFolder.ordinal());
            resource.setDummy(true);
            if (mediaTitle != null) {
               resource.setResourceFolderName(mediaTitle);
            }
            List<ResourceObject> files = DataEngine.getEngine().getResources(fileFilter);

            for (ResourceObject file : files) {
               resource.addChild(file);
            }
            setRootResource(resource);
         }
         // Missing filter arguments fall back to ResourceTypeAny, which also turns the footer on.
         int filterOrdinal = getArguments().getInt(KEY_RESOURCE_FILTER, BaseResourceObject.ResourceType.ResourceTypeAny.ordinal());

         setTypeFilter(BaseResourceObject.ResourceType.values()[filterOrdinal]);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.layout_fragment_browser, container, false);

      mListView = v.findViewById(R.id.listview);
      // The old footer belongs to the old list and activity, so the new list gets a new one.
      tvFooter = null;
      // The fragment itself handles taps and long presses, switching between opening items and
      // selecting them.
      mListView.setOnItemClickListener(this);
      mListView.setOnItemLongClickListener(this);

      mBackupStatus = v.findViewById(R.id.browser_device_backup_status);

      return v;
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // Sets up the empty or loading view for this list type, using the filter and the sync-root
      // flag.
      IdleHelper.setupIdleView(view, getActivity(), typeFilter, mSyncRoot, false, false);
      // A retained adapter from before a configuration change is reattached to the new list here.
      // loadResource would otherwise only refresh it and never set it on the new view.
      if (listAdapter != null) {
         setListAdapter(listAdapter);
      }
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // This makes sure that the container activity has implemented
      // the callback interface. If not, it throws an exception
      try {
         // A host without the callback interface fails right at attach time, not later when an
         // item is tapped.
         mListener = (OnResourceSelectedListener) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException(activity.toString() + " must implement OnResourceSelectedListener");
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      // The reply goes to gotDeviceIgnoreDetails. With no pending menu item it only applies the
      // ignore data.
      getApiClient().getDeviceIgnoreDetails();
      ALog.out();
      // The receiver is registered here and unregistered in onPause, so broadcasts are only
      // handled while the fragment is resumed.
      IntentFilter ifilter = new IntentFilter(INTENT_REFRESH_REQUIRED);

      ifilter.addAction(INTENT_REFRESH_UI_REQUIRED);
      ifilter.addAction(BackupController.BROADCAST_ID_STATUS_CHANGED);
      if (getActivity() != null) {
         getActivity().registerReceiver(mReceiver, ifilter);
      }

      // Both loaders need a view and an activity. If the root or device arrived while they were
      // missing, this is where the screen catches up.
      loadDevice();
      loadResource();
   }

   @Override
   public void onPause() {
      super.onPause();
      ALog.out();
      // Ends any multi-select action mode, so it does not outlive the visible fragment.
      mActionManager.stopActionMode();
      if (getActivity() != null) {
         getActivity().unregisterReceiver(mReceiver);
      }
   }

   /**
    * Stores the device and tries to fill the header. This works only once the root and the view
    * also exist; otherwise onResume fills it later.
    */
   public void setDevice(DeviceObject device) {
      mDevice = device;
      loadDevice();
   }

   /**
    * Refetch, redraw and backup-status broadcasts map to refresh(), refreshList() and
    * updateBackupStatus().
    */
   private BroadcastReceiver mReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         ALog.out();
         if (intent.getAction().equals(INTENT_REFRESH_REQUIRED)) {
            if (intent.getStringExtra(EXTRA_INTENT_REFRESH_ID) != null) {
              refresh();
            }
         } else if (intent.getAction().equals(INTENT_REFRESH_UI_REQUIRED)) {
            if (intent.getStringExtra(EXTRA_INTENT_REFRESH_ID) != null) {
               refreshList();
            }
         } else if (intent.getAction() != null && intent.getAction().equals(BackupController.BROADCAST_ID_STATUS_CHANGED)) {
            updateBackupStatus();
         }
      }
   };

   @Override
   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      // The listener is only ever set on mListView, so the cast holds.
      onListItemClick((ListView) adapterView, view, position, id);
   }

   @Override
   public void emptyStateChanged(boolean isEmpty) {
      // The idle view shows a loading state while a refresh is running or while the root has never
      // been updated (lastUpdated 0).
      IdleHelper.updateIdleView(getView(), listAdapter, isRefreshing() || (getRootResource() != null && getRootResource().getLastUpdated() == 0));
   }

   private void loadDevice() {
      if(isPickerOnly()){
         return;
      }
      // The header needs a device, a root, an activity and a view. It is called from onResume and
      // setDevice, so whichever of these comes last fills it.
      if (mDevice != null && getRootResource() != null && getActivity() != null && getView() != null) {
         View container = getView().findViewById(R.id.browser_device_container);

         container.setVisibility(View.VISIBLE);
         LinearLayout devOption = getView().findViewById(R.id.browser_device_overview);

         devOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(getActivity(), DashboardActivity.class);
               intent.putExtra(DashboardActivity.EXTRA_KEY_DEVICE_ID, mDevice.getComputerID());
               startActivity(intent);
            }
         });
         ImageView icon = getView().findViewById(R.id.browser_device_overview_icon);

         // The type is matched ignoring case. A null or unrecognised type shows the generic
         // computer icon.
         if (mDevice.getComputerType() != null) {
            if (mDevice.getComputerType().equalsIgnoreCase("ipad")) {
               icon.setImageResource(R.drawable.icon_ipad);
            } else if (mDevice.getComputerType().equalsIgnoreCase("iphone")) {
               icon.setImageResource(R.drawable.icon_iphone);
            } else if (mDevice.getComputerType().equalsIgnoreCase("android")) {
               icon.setImageResource(R.drawable.icon_android);
            } else if (mDevice.getComputerType().equalsIgnoreCase("blackberry")) {
               icon.setImageResource(R.drawable.icon_bb);
            } else {
               icon.setImageResource(R.drawable.icon_computer);
            }
         } else {
            icon.setImageResource(R.drawable.icon_computer);
         }
         TextView title = getView().findViewById(R.id.browser_device_overview_title);
         title.setText(String.format(getString(R.string.device_overview), mDevice.getComputerName()));

         // The backup row and its status appear only when the shown device is the one this app
         // runs on.
         if (mDevice.equals(WebSession.getInstance().getCurrentDeviceOrNull())) {
            LinearLayout devBackup = getView().findViewById(R.id.browser_device_backup);

            devBackup.setVisibility(View.VISIBLE);
            devBackup.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  Intent intent = new Intent(getActivity(), BackupActivity.class);
                  intent.putExtra("dev_key", mDevice.getComputerID());
                  startActivity(intent);
               }
            });

            mBackupStatus.setText(SyncService.getBackupStatusString(getActivity()));
         }
      }
   }

   /**
    * Called from the backup-status broadcast. The text view exists only after onCreateView.
    */
   private void updateBackupStatus() {
      if (mBackupStatus != null) {
         mBackupStatus.setText(SyncService.getBackupStatusString(getActivity()));
      }
   }

   /**
    * Redraws the idle view, adds the footer when no type filter is set, and then sets the adapter.
    * The footer goes in before setAdapter, the order that older ListView versions require.
    */
   public void setListAdapter(ListAdapter adapter) {
      IdleHelper.updateIdleView(getView(), listAdapter, isRefreshing() || (getRootResource() != null && getRootResource().getLastUpdated() == 0));

      if(typeFilter == ResourceObject.ResourceType.ResourceTypeAny) {
         // onCreateView clears tvFooter, so a new list gets a new footer. A second call on the
         // same list first removes the existing footer so it is not added twice. The footer is
         // added as not selectable.
         if (tvFooter == null) {
            tvFooter = new TypedTextView(getActivity());
            tvFooter.setGravity(Gravity.CENTER);
            tvFooter.setTextColor(0xFFAAAAAA);
            tvFooter.setPadding(3, 8, 3, 8);
            tvFooter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
         } else {
            getListView().removeFooterView(tvFooter);
         }
         getListView().addFooterView(tvFooter, null, false);
      }
      if(getListView()!=null) {
         getListView().setAdapter(adapter);
      }
   }

   private void loadResource() {
      // Needs a root, an activity and a view. The else branches only log, and the second one also
      // covers a missing view.
      if (getRootResource() != null && getActivity() != null && getView() != null) {
         if (listAdapter == null) {
            listAdapter = new ResourceAdapter(getActivity(), getFilteredResources(), this);
            setListAdapter(listAdapter);

         } else {
            listAdapter.refresh(getFilteredResources());
         }
         populateFileStats();
         updateActionbarTitle();

         // Refetches when the root was last updated more than 300000 ms (5 minutes) ago. A root
         // that was never updated has lastUpdated 0, so its difference is huge and a refresh
         // always starts.
         if ((System.currentTimeMillis() - getRootResource().getLastUpdated()) > 300000) {
            refresh();
         }
         // Children without thumbnails are requested in one batch. The reply arrives in
         // gotThumbnailLinks, which redraws the list.
         ArrayList<ResourceObject> noPics = getRootResource().getChildrenWithoutThumbs();

         if (noPics.size() > 0) {
            ALog.out("needs thumbs: " + noPics.size());
            getApiClient().getThumbnailMultiLink(noPics);
         }
      } else if (getRootResource() == null) {
         ALog.out("Root resource is null");
      } else {
         ALog.out("Activity is null");
      }
   }

   /**
    * Takes the root's children of typeFilter and drops those whose ID is in mExclusions. For
    * example, children A, B and C with exclusions [B] give A and C. Matches are gathered first and
    * removed after the loop, because removing inside the for-each loop would throw
    * ConcurrentModificationException. A null child list is returned as it is.
    */
   private List<ResourceObject> getFilteredResources() {
      List<ResourceObject> filteredResources = this.getRootResource().getChildrenOfType(typeFilter);

      if (mExclusions.size() > 0 && filteredResources != null) {
         List<ResourceObject> filteredOut = new ArrayList<>();

         for (ResourceObject resource : filteredResources) {
            if (mExclusions.contains(resource.getResourceID())) {
               filteredOut.add(resource);
            }
         }
         filteredResources.removeAll(filteredOut);
      }
      return filteredResources;
   }

   @Override
   public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) {
      ALog.out();
      refreshList();
   }

   private void updateActionbarTitle() {
      // The sync root gets the fixed sync-folder title, a device root gets its device name, and
      // any other folder gets its readable name.
      if (this.getRootResource().isSyncRoot()) {
         ((BaseFragmentActivity) getActivity()).setActionBarTitle(getActivity().getString(R.string.sync_folder));
      } else if (this.getRootResource().isDeviceRoot()) {
         ((BaseFragmentActivity) getActivity()).setActionBarTitle(this.getRootResource().getDeviceName());
      } else {
         ((BaseFragmentActivity) getActivity()).setActionBarTitle(this.getRootResource().readableName());
      }
   }

   private void populateFileStats() {
      // The footer exists only for unfiltered lists. For example, 2 folders and 3 files of 4 MB
      // give the combined text, 0 folders and 3 files give the file-only text, and an empty folder
      // clears the text.
      if (tvFooter != null) {
         ResourceAdapter.ListStats stats = listAdapter.getListStats();

         if (stats != null) {
            if (stats.folderCount > 0 && stats.fileCount > 0) {
               tvFooter.setText(String.format(getActivity().getString(R.string._d_folder_s_d_file_s_s_), stats.folderCount, stats.fileCount,
                 Utils.readableFileSize(stats.fileSize)));
            } else if (stats.fileCount > 0) {
               tvFooter.setText(String.format(getActivity().getString(R.string._d_file_s_s_), stats.fileCount, Utils.readableFileSize(
                 stats.fileSize)));
            } else if (stats.folderCount > 0) {
               tvFooter.setText(String.format(getActivity().getString(R.string._d_folder_s_), stats.folderCount));
            } else {
               tvFooter.setText(null);
            }
         }
      }
   }

   public void onListItemClick(ListView l, View v, int position, long id) {
      // During action mode a tap changes the selection instead of opening the item.
      if (mActionManager.actionsEnabled()) {
         mActionManager.handleSelectionChange(l.getCheckedItemPositions());
      } else {
         // The position is looked up in a freshly filtered list, so it relies on that list
         // matching the adapter's order.
         ResourceObject resource = getFilteredResources().get(position);
         if (resource != null) {
            if (mListener != null) {
               mListener.onResourceSelected(resource);
            }
         }
      }
   }

   /**
    * Redraws from the children in memory without a server request.
    */
   public void refreshList() {
      if (listAdapter != null && getRootResource() != null) {
         ALog.out();
         listAdapter.refresh(getFilteredResources());
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      ALog.out();
      // Newly created media goes into the shown folder. For the sync root null is passed instead
      // of the root.
      MediaCreator.handleMediaCreateResult(requestCode, getActivity(), data, getRootResource().isSyncRoot() ? null : getRootResource());
   }

   private void startAction() {
      if (isPickerOnly()) {
         return;
      }
      // The listener hands ActionManager the current selection and carries out its delete, move
      // and clear requests on this list.
      mActionManager.startActionMode((BaseFragmentActivity) getActivity(), new ActionManager.ActionListener() {
         @Override
         public ArrayList<ResourceObject> getSelectedResources() {
            ArrayList<ResourceObject> items = new ArrayList<>();
            // Each checked item ID is used as an index into the adapter to get the resource.
            long[] selections = getListView().getCheckedItemIds();

            ALog.out(selections.toString());
            for (Long sel : selections) {
               if (listAdapter != null) {
                  ResourceObject resource = listAdapter.getResource(sel.intValue());
                  items.add(resource);
               }
            }
            return items;
         }

         @Override
         public void removeItems(ArrayList<ResourceObject> resourcesToDelete) {
            ALog.out();
            // Each item is removed from the local children right away so the list updates at once.
            // The server's reply then triggers refresh() through deletedResource or
            // failedToDeleteResource.
            for (ResourceObject resourceObject : resourcesToDelete) {
               getApiClient().deleteResource(resourceObject);
               getRootResource().getChildren().remove(resourceObject);
            }
            refreshList();
         }

         @Override
         public void moveItems(ArrayList<ResourceObject> resourcesToMove) {
            final ArrayList<String> ids = new ArrayList<>();

            for (ResourceObject resourceObject : resourcesToMove) {
               ids.add(resourceObject.getResourceID());
            }
            // The move picker opens only after the sync folder is confirmed available. It is
            // rooted at DataEngine's sync folder and carries the IDs of the moved items.
            WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener() {
               @Override
               public void failedToGetSyncFolder() {
                  Toast.makeText(getActivity(), R.string.there_was_an_error_with_the_request_please_try_again_, Toast.LENGTH_SHORT).show();
               }

               @Override
               public void gotSyncFolder(ResourceObject resource) {
                  FolderResourceActivity.startMoveFolderPicker(getActivity(), DataEngine.getEngine().getSyncFolder(), ids);
               }
            });
         }

         @Override
         public void clearSelection() {
            ListView list = getListView();

            list.clearChoices();
            // Returning to CHOICE_MODE_NONE makes later taps open items again, not check them.
            list.setChoiceMode(ListView.CHOICE_MODE_NONE);
            list.requestLayout();
         }
      });
   }

   @Override
   public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
      // LongListen -- check/uncheck and start actionmode if needed
      if (position < getFilteredResources().size()) {
         if (!isPickerOnly()) {
            if (!mActionManager.actionsEnabled()) {
               // The first long press switches the list to multiple choice before the item is
               // toggled. Toggling first would not register a check.
               getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
            getListView().setItemChecked(position, !getListView().isItemChecked(position));
            // The first long press starts action mode, and later ones report the new selection to
            // it. Returning true stops a tap from also firing.
            if (!mActionManager.actionsEnabled()) {
               startAction();
            } else {
               mActionManager.handleSelectionChange(getListView().getCheckedItemPositions());
            }
            return true;
         }
      }
      return false;
   }

   public String getRootResourceID() {
      return this.rootResourceID;
   }

   private void setRootResource(ResourceObject rootResource) {
      // A null root is ignored, so the earlier root, if any, stays in place.
      if (rootResource != null) {
         this.rootResourceID = rootResource.getResourceID();
         this.rootResource = rootResource;
         loadResource();
         if (mListener != null && rootResource != null) {
            // The host is told about each non-null root as it is set.
            mListener.onRootWasListed(this.rootResource);
         }
      }
   }

   public ResourceObject getRootResource() {
      return this.rootResource;
   }

   @Override
   public void refresh() {
      // Only one refresh runs at a time. A second call while one is in flight does nothing.
      // A root still being fetched is listed once it arrives, so there is nothing to refresh yet.
      if (!isRefreshing() && rootResource != null) {
         if (!rootResource.isDummy()) {   // Don't refresh the dummy resources (ie Music, Photos, etc)

            // The flag makes later calls wait until the callback below clears it.
            setRefreshing(true);
            try {
               getApiClient().getContentsOfResource(rootResource, true, new ResourceListFlowRequest.FolderListCallback() {
                  @Override
                  public void gotFolderList(boolean success) {
                     setRefreshing(false);
                     if (success) {
                        ALog.out();
                        if (getRootResource() != null) {
                           // Stamping the time here keeps loadResource's 5-minute check from
                           // starting another refresh right away.
                           getRootResource().setLastUpdated(System.currentTimeMillis());
                        }
                        loadResource();
                     } else {
                        ALog.out();
                        IdleHelper.updateIdleView(getView(), listAdapter, isRefreshing() || (getRootResource() != null && getRootResource().getLastUpdated
                          () == 0));
                     }
                  }
               });
            } catch (WebServiceClient.RequestNotValidException requestNotValidException) {
               requestNotValidException.printStackTrace();
               if (getActivity() != null) {
                  Toast.makeText(getActivity(), R.string.folder_error, Toast.LENGTH_SHORT).show();
                  // The list treats the invalid request as a failed listing of this root.
                  failedToGetResourceList(getRootResource());
               }
            }
         }
      }
   }

   public BaseResourceObject.ResourceType getTypeFilter() {
      return typeFilter;
   }

   private void setTypeFilter(BaseResourceObject.ResourceType typeFilter) {
      this.typeFilter = typeFilter;
   }

   @Override
   public void deletedResource(ResourceObject resource) {
      super.deletedResource(resource);
      // Refetching after each delete reply brings the list back in line with the server, including
      // items already removed locally whose delete failed.
      refresh();
   }

   @Override
   public void failedToDeleteResource(ResourceObject resource) {
      super.failedToDeleteResource(resource);
      refresh();
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // No items are added until the root is known.
      MenuHandler.clearMenu(menu);

      if (getRootResource() != null) {
         if (fileFilter != null) {
            // Media lists get the reduced menu. Only the music list passes whether the root has
            // music among its children.
            if (fileFilter == ViewableFile.ViewableFileType.ViewFileTypeMusic) {
               MenuHandler.createMenu(menu, false, false, false, false, false, false, getRootResource().hasMusicInChildren());
            } else {
               MenuHandler.createMenu(menu, false, false, false, false, false, false, false);
            }
         } else if (isPickerOnly()) {
            MenuHandler.createMenu(menu, true, isRefreshing(), false, false, false, true, false);
         } else {
            MenuHandler.createMenu(menu, true, isRefreshing(), false, getRootResource().isWithinSync(), false, true,
              getRootResource().hasMusicInChildren());

            // The upload item is handled by processSelectedOption through MENU_UPLOAD_ID.
            if (getRootResource().isWithinSync()) { // Upload option inside the sync folder
               menu.add(0, MENU_UPLOAD_ID, 0, R.string.upload).setIcon(R.drawable.add_button);
            }
         }
      }
   }

   @Override
   public void gotDeviceIgnoreDetails(DeviceIgnoreFlowResponse ignoredResources) {
      // Every ignore-details reply, from onResume or from the refresh item, is applied here.
      super.gotDeviceIgnoreDetails(ignoredResources);
      ignoreDeletedFiles(ignoredResources);
   }

   /**
    * Only acts when the response asks for items to be removed from the selection. The stored menu
    * item is handled afterwards in every case, and then dropped.
    */
   public void ignoreDeletedFiles(DeviceIgnoreFlowResponse response) {
      if (response.isRemoveFromSelection()) {
         // The detail list is copied before it is walked.
         List<DeviceIgnoreFlowResponse.FolderDetail> folderDetails = new ArrayList<DeviceIgnoreFlowResponse.FolderDetail>(response
           .getFolderDetailList());
         List<String> folderNames = new ArrayList<String>();
         if (folderDetails.size() > 0) {
            for (DeviceIgnoreFlowResponse.FolderDetail folderDetail : folderDetails) {
               String stringFolder = folderDetail.getFolderPath();
               int lastIndex = stringFolder.lastIndexOf("/");
               // The name keeps its leading slash, since the substring starts at the last slash.
               // For example, "/docs/reports" gives "/reports".
               String folderName = stringFolder.substring(lastIndex);
               folderNames.add(folderName);
            }
         }
         // The ignore status is saved first, and then the ignored folders and files are removed
         // from the resources.
         new FilesIgnoreManager(getActivity()).persistFolderOrFileIgnoreStatus(folderNames, response);
         new FilesIgnoreManager(getActivity()).deleteFolderFromResource(response);
         new FilesIgnoreManager(getActivity()).deleteFileFromResource(response);
      }
      // The pending refresh runs only after the ignore data has been applied. Clearing it stops a
      // later resume's reply from running it again.
      if (menuItem != null) {
         processSelectedOption(menuItem);
         menuItem = null;
      }
   }

   private void processSelectedOption(MenuItem item) {
      ResourceObject fromSyncScreen = null;
      // A device is looked up only when the root is a device root; otherwise null is passed.
      DeviceObject device = (getRootResource() != null && getRootResource().isDeviceRoot()) ? DataEngine.getEngine().locateDeviceWithResource
        (getRootResourceID()) : null;
      // MenuHandler receives every item, the upload item included. The upload menu is then shown
      // in addition for MENU_UPLOAD_ID.
      MenuHandler.handleMenuItemSelected(item, fromSyncScreen, getRootResource(), device, getActivity(), this);

      if (item.getItemId() == MENU_UPLOAD_ID) {
         MediaCreator.showUploadMenu(this.getRootResource().isSyncRoot() ? null : getRootResource(), getActivity(), this);
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      // For the refresh item the ignore details are fetched first; the item is handled once they arrive
      if (menuItem.getItemId() == MenuHandler.MENU_ITEM_REFRESH) {
         this.menuItem = menuItem;
         getApiClient().getDeviceIgnoreDetails();
      } else {
         processSelectedOption(menuItem);
      }
      return super.onOptionsItemSelected(menuItem);
   }

   /**
    * Implemented by the host activity and attached in onAttach.
    */
   public interface OnResourceSelectedListener {

      /**
       * Called each time a non-null root is set.
       */
      public void onRootWasListed(ResourceObject rootResource);

      /**
       * Called when an item is tapped outside action mode.
       */
      public void onResourceSelected(ResourceObject resource);
   }
}
