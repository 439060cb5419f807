/*
 * Browses the folder tree of a resource and opens its files. The static start methods put a
 * resource ID, and sometimes a device ID, in the intent, and onCreate looks the resource up in
 * DataEngine and adds a FolderBrowseFragment tagged with that ID. Selections come back through
 * onResourceSelected: folders go to pushSubResource and everything else to loadResourceViewer.
 * When the layout has a detail container, folders replace the list fragment in place and files are
 * paged in a ViewPager beside it; otherwise a new ResourceActivity or ViewerActivity is started. A
 * receiver registered in onCreate and removed in onDestroy refreshes the fragment whose tag
 * matches the ID in a broadcast.
 */
package com.norraria.lib.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.norraria.lib.R;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.WebAPIListFragment;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.PlayItem;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.web.SkinManager;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class ResourceActivity extends BaseFragmentActivity implements FolderBrowseFragment.OnResourceSelectedListener,
WebAPIListFragment.RefreshListener, ViewPager.OnPageChangeListener{
	
	/**
	 * Put in the intent by the device-based start methods. onCreate here reads only the resource
	 * ID.
	 */
	public static final String EXTRA_KEY_DEVICE_ID = "dev_key";
	public static final String EXTRA_KEY_RESOURCE_ID = "res_key";
	public static final String EXTRA_KEY_FORCE_REFRESH = "refrsh_key";
	public static final String SERIALIZABLE_KEY_RESOURCES = "serializable_key_resources";
	public static final String EXTRA_KEY_ALL_RESOURCES = "extra_key_all_resources";

	
	public static void start(Activity from, ResourceObject res) {
		Intent i = new Intent(from, ResourceActivity.class); // go directly to browse
		i.putExtra(EXTRA_KEY_RESOURCE_ID, res.getResourceID());
		from.startActivity(i);
	}
	
	public static void start(Activity from, DeviceObject device) {
		Intent i = new Intent(from, ResourceActivity.class); // go directly to browse
		i.putExtra(EXTRA_KEY_RESOURCE_ID, device.getRootResourceID());
		i.putExtra(EXTRA_KEY_DEVICE_ID, device.getComputerID());
		from.startActivity(i);
	}
	
	public static void start(Activity from, ResourceObject res, DeviceObject device) {
		Intent i = new Intent(from, ResourceActivity.class); // go directly to browse
		i.putExtra(EXTRA_KEY_RESOURCE_ID, res.getResourceID());
		i.putExtra(EXTRA_KEY_DEVICE_ID, device.getComputerID());
		from.startActivity(i);
	}
	
	
	/**
	 * Key under which onSaveInstanceState stores selectedItemID.
	 */
	private static final String SAVED_KEY_RESOURCE_ID = "res_key_last";
	/**
	 * Name given only to the first back stack entry pushed in dual-pane mode.
	 */
	private static final String INITIAL_BACKSTACK_NAME = "bs1";
	private static final int MENU_ITEM_REFRESH = 0;
	private static final int MENU_ITEM_DEVICE_INFO = 2;

	/**
	 * The folder currently listed, replaced on each dual-pane push and by onRootWasListed.
	 */
	private ResourceObject mCurrentRootResource;
	/**
	 * The file on the current pager page in dual-pane mode.
	 */
	private ResourceObject mCurrentVisibleResource;
	/**
	 * Pager contents in page order, null until a file is opened in dual-pane mode.
	 */
	private List<String> mResourceIDs;
	
	private ImageView mPlaceholderImage;
	private ViewPager mPager;
	private String selectedItemID;
	private ViewGroup detailRoot;
	private ResourceFragmentAdapter mAdapter;
	
	@Override
	protected boolean enableIndeterminateProgress() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ALog.out();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_resource);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		detailRoot = findViewById(R.id.detail_container);
		mPlaceholderImage = findViewById(R.id.iv_placeholder);
		
		// When a reseller skin is on and the layout has a placeholder image, the brand logo
		// replaces it.
		if(SkinManager.enableResellerSkin(this)){
			if(mPlaceholderImage != null){
				mPlaceholderImage.setImageDrawable(SkinManager.getBrandLogo(this));
			}
		}
		
	    Intent i = getIntent();
	    String resourceID = i.getStringExtra(EXTRA_KEY_RESOURCE_ID);
	    ALog.out("res " + resourceID);
		// On recreation the retained fragment comes back from the fragment manager, so adding one
		// here again would duplicate it.
		if (savedInstanceState == null) {
			ALog.out("saved=null");
			if (resourceID != null) {
				ResourceObject resource = DataEngine.getEngine().resourceForID(resourceID);
				ALog.out();
				if (resource != null) {
					ALog.out();
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					final FolderBrowseFragment frag = FolderBrowseFragment.newInstance(resource.getResourceID());
					// The fragment is retained across configuration changes, so the listing
					// survives rotation. Its tag, the resource ID, is what the refresh broadcasts
					// look up.
					frag.setRetainInstance(true);
					frag.setHasOptionsMenu(true);
					fragmentTransaction.add(R.id.list_container, frag, resource.getResourceID());
					fragmentTransaction.commit();
					mCurrentRootResource = resource;
				}

			} else if (resourceID == null) {
				ALog.out("resourceID is null");
			}
		} else {
			ALog.out("saved!=null");
		}
		
		// Both actions share one receiver, and both carry the target folder ID under
		// "com.norraria.refreshreq.id".
		IntentFilter filter = new IntentFilter( "com.norraria.refreshreq" );
		filter.addAction("com.norraria.refreshuireq");
		registerReceiver( mReceiver, filter );
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// "refreshreq" calls refresh() on the matching folder fragment, while "refreshuireq"
			// calls refreshList(). A missing ID, or no fragment with that tag, leaves the
			// broadcast with no effect.
			if ( intent.getAction().equals( "com.norraria.refreshreq" ) ) {
				ALog.out();
				String id = intent.getStringExtra("com.norraria.refreshreq.id");
				if ( id != null ) {
					ALog.out();
					FolderBrowseFragment folderFrag = (FolderBrowseFragment) getSupportFragmentManager().findFragmentByTag(id);
					if ( folderFrag != null ) {
						ALog.out();
						folderFrag.refresh();
					}
				}
		    } else if(intent.getAction().equals( "com.norraria.refreshuireq" )){
		    	ALog.out();
				String id = intent.getStringExtra("com.norraria.refreshreq.id");
				if ( id != null ) {
					ALog.out();
					FolderBrowseFragment folderFrag = (FolderBrowseFragment) getSupportFragmentManager().findFragmentByTag(id);
					if ( folderFrag != null ) {
						ALog.out();
						folderFrag.refreshList();
					}
				}
		    }
		}
	};
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    outState.putString(SAVED_KEY_RESOURCE_ID, selectedItemID);

	    super.onSaveInstanceState(outState);
	}
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		ALog.out();
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, DrawerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Only the dual-pane layout contains the detail container, so its presence decides which
	 * navigation mode is used.
	 */
	private boolean isDualPane() {
		return detailRoot != null;
	}
	
	/**
	 * Shows a folder resource. In dual pane mode its fragment is added to the backstack,
	 * otherwise a new ResourceActivity is started for it.
	 * @param resource - ResourceObject The new active resource
	 */
	private void pushSubResource(ResourceObject resource) {
		ALog.out(resource.getResourceID());
		
		if (resource != null) {
			if (isDualPane()) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
						R.anim.fragment_slide_left_exit,
						R.anim.fragment_slide_right_enter,
						R.anim.fragment_slide_right_exit);
				FolderBrowseFragment frag = FolderBrowseFragment.newInstance(resource.getResourceID());
				fragmentTransaction.replace(R.id.list_container, frag, resource.getResourceID());
				// Example: on the first push the count is 0, so the entry is named
				// INITIAL_BACKSTACK_NAME, and later pushes are unnamed.
				fragmentTransaction.addToBackStack(getSupportFragmentManager().getBackStackEntryCount() == 0 ? INITIAL_BACKSTACK_NAME : null);
				fragmentTransaction.commit();
				mCurrentRootResource = resource;
				
				
			} else {
				// In single pane each subfolder opens as its own ResourceActivity, so Back returns
				// to the parent folder's activity.
				start(this, resource);
			}
		}
	}

	private void loadResourceViewer(ResourceObject resource) {
		ALog.out();
		if (resource != null) {
			// Music plays through PlaybackService and opens MusicPlayerActivity instead of a
			// viewer, in both layouts.
			if (resource.fileType() == ViewableFile.ViewableFileType.ViewFileTypeMusic) {
				PlaybackService.playTrack(new PlayItem(resource, null), this);
				startActivity(new Intent(this, MusicPlayerActivity.class));
				return;
			}
			
			if (isDualPane()) {
				// The pager shows this resource's non-music file siblings and starts on the
				// selected one, or on the first when the selected one is not among them.
				mResourceIDs = resource.getNonMusicSiblingIDsOfType(BaseResourceObject.ResourceType.ResourceTypeFile);
					mPager = findViewById(R.id.resource_pager);
					if(mResourceIDs!=null){
						// Example: IDs [a, b, c] with b selected start the pager on page 1.
						int startPos = Math.max(0, mResourceIDs.indexOf(resource.getResourceID()));
						mAdapter = new ResourceFragmentAdapter(this, getSupportFragmentManager());
						mAdapter.setResourceIDs(mResourceIDs);
				        mPager.setOnPageChangeListener(this);
						mPager.setAdapter(mAdapter);
				        mPager.setCurrentItem(startPos);
				        // The visible resource is set here from the start position, and later
				        // pages update it in onPageSelected.
				        mCurrentVisibleResource = DataEngine.getEngine().resourceForID(mResourceIDs.get(startPos));
				        // The placeholder is hidden once the pager has content. The menu is
				        // rebuilt so it can reflect the visible resource.
				        mPlaceholderImage.setVisibility(View.GONE);
				        supportInvalidateOptionsMenu();
				        ALog.out("res " + mResourceIDs.toString());
					} else {
						ALog.out("mResourceIDs is null");
					}
			} else {
				ALog.out();
				ArrayList<String> siblings = resource.getNonMusicSiblingIDsOfType(BaseResourceObject.ResourceType.ResourceTypeFile);
				if (siblings!=null) {
					Intent intent = new Intent(getBaseContext(), ViewerActivity.class);
					// ViewerActivity receives the whole sibling list under "res_key_array" and the
					// clamped start index under "res_key_index".
					int startPos = siblings.indexOf(resource.getResourceID());
					intent.putStringArrayListExtra("res_key_array", siblings);
					intent.putExtra("res_key_index", Math.max(0, startPos));
					startActivity(intent);
				} else {
					// Without a sibling list, the resource object itself is passed under
					// "ser_key".
					Intent intent = new Intent(getBaseContext(), ViewerActivity.class);
					intent.putExtra("ser_key", resource);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onResourceSelected(ResourceObject resource) {
		// Only folders are navigated into, and every other resource type goes to the viewer path.
		if (resource.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFolder) {
			pushSubResource(resource);
		} else {
			loadResourceViewer(resource);
		}
	}

	@Override
	public void onRootWasListed(ResourceObject rootResource) {
		if (rootResource != null) {
			mCurrentRootResource = rootResource;
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {		
	}

	@Override
	public void onPageSelected(int position) {
		ResourceObject resource = DataEngine.getEngine().resourceForID(mResourceIDs.get(position));
		if(resource!=null && mResourceIDs!=null){
			// Builds a 1-based page counter plus the resource name. Example: position 1 of 5 IDs
			// for "x.jpg" gives "(2 of 5) x.jpg".
			super.setActionBarTitle(String.format("(%d of %d) ", position+1, mResourceIDs.size()) + resource.readableName());
		}
		// Assigned even when the lookup found nothing, and the menu is rebuilt for the new page.
		mCurrentVisibleResource = resource;
		supportInvalidateOptionsMenu();
	}


}
