/*
 * Lists either the shares sent to the user or the shares the user created, fixed once by the
 * factory method that built the fragment, and hands a tapped row to the hosting activity. onResume
 * subscribes to the event bus, fills the adapter from the session's cached list and asks the
 * session to reload. A string event named sharesInUpdated or sharesUpdated then clears the
 * refreshing flag and refills the adapter. Rows without thumbnails start a batch thumbnail-link
 * request, and its reply only redraws the list. The adapter can exist before the view, so
 * setListAdapter tolerates a missing list and onCreateView attaches whatever adapter is held.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.util.ALog;
import com.norraria.util.IdleHelper;
import com.norraria.util.ThumbnailCache;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SharesFragment extends WebAPIFragment implements
		Refreshable, AdapterView.OnItemClickListener {

	/**
	 * Set in onAttach from the host activity; onAttach throws if the host does not implement the
	 * interface.
	 */
	private OnShareSelectedListener mListener;

	/**
	 * True when the activity layout shows a visible detail container; only then is the list put in
	 * single-choice mode.
	 */
	boolean mDualPane;
	/**
	 * Last clicked row, written to the saved state under "curChoice" and read back in
	 * onActivityCreated.
	 */
	int mCurCheckPosition = 0;
	
	/**
	 * True for incoming shares. It picks the session list, the reload call, the event name that
	 * counts and the click behaviour. Only the factories set it, so the plain constructor gives
	 * false, which means outgoing shares.
	 */
	private boolean mInShares;
	private SharesArrayAdapter mAdapter;
	private ListView mListView;
	
	/**
	 * Works on a list it owns: updateAdapter always passes a fresh copy of the session list, so
	 * replaceAll can clear it without touching the session's data.
	 */
	private class SharesArrayAdapter extends ArrayAdapter<ShareObject> {
		private Context context;
	    private List<ShareObject> shares;
	    private ThumbnailCache mThumbCache;
	    
	    public SharesArrayAdapter(Context context, 
	                              int resourceID,
	                              List<ShareObject> shares) {
	    	super(context, resourceID, shares);

	    	this.context = context;
	        this.shares = shares;
	        // One thumbnail cache per adapter, rooted at the FileProxy cache folder, loads the
	        // icon of every row.
	        mThumbCache = ThumbnailCache.open(context, FileProxy.getCacheRoot());
	    }
	   
	    /**
	     * Refills the same list object the ArrayAdapter was built with, so the superclass sees the
	     * new rows. If newList were that same object, clear would empty it before addAll, leaving
	     * no rows.
	     */
	    public void replaceAll(List<ShareObject> newList) {
	    	shares.clear();
	    	shares.addAll(newList);
	    	notifyDataSetChanged();
	    }
	    
	    @Override 
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View row = convertView;
	    	
	    	// A recycled row is reused as is; only a missing row is inflated, with no parent.
	    	if (row == null) {
	    		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		row = inflater.inflate(R.layout.row_share, null);
	    	}
	    	
	        ShareObject share = shares.get(position);
	        
	        if (share != null) {
	        	ImageView icon = row.findViewById(R.id.iv_share_icon);
	        	icon.setScaleType(ImageView.ScaleType.CENTER);
	        	// Photos load their server thumbnail with a generic image placeholder; every other
	        	// type gets a fixed icon for its file type and no URL.
	        	if (share.fileType() == ViewableFile.ViewableFileType.ViewFileTypePhoto) {
		        	mThumbCache.load(share.getThumbURL(), R.drawable.file_type_image, icon);
	        	}
	        	else {
	        		int iconID = Utils.getIconForViewableFile(share);
		        	mThumbCache.load(null, iconID, icon);
	        	}
	        	
	            TypedTextView tv = row.findViewById(R.id.tv_share_name);
	            if (tv != null) {
	            	tv.setText(share.readableName());
	            }
	            
	            // Each of the three access labels is shown or hidden per row. A public share with
	            // a password shows only the protected label, because the public label needs a
	            // public share without a password.
	            TypedTextView tvPrivate = row.findViewById(R.id.tv_share_type);
	            TypedTextView tvPassword = row.findViewById(R.id.tv_share_type_protected);
	            TypedTextView tvPublic = row.findViewById(R.id.tv_share_type_public);
	            tvPrivate.setVisibility(share.isAcl_private() ? View.VISIBLE : View.GONE);
	            tvPassword.setVisibility(share.isAcl_password_protected() ? View.VISIBLE : View.GONE);
	            tvPublic.setVisibility((share.isAcl_public() && !share.isAcl_password_protected()) ? View.VISIBLE : View.GONE);
	        }

	        return row;
	    }
	}

    /**
     * Creates a new instance that displays incoming shares.
     */
    public static SharesFragment newSharesInInstance() {
    	SharesFragment fragment = new SharesFragment();
        // Retaining the instance keeps mAdapter and mInShares through a configuration change, and
        // onCreateView reattaches that adapter.
        fragment.setRetainInstance(true);
        fragment.mInShares = true;
        return fragment;
    }
    
    /**
     * Creates a new instance that displays shares you have created.
     */
    public static SharesFragment newSharesOutInstance() {
    	SharesFragment fragment = new SharesFragment();
        fragment.setRetainInstance(true);
        fragment.mInShares = false;
        return fragment;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        // The detail container is looked up in the activity's layout, not in this fragment's view.
        View detailsFrame = getActivity().findViewById(R.id.detail_container);
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

		if (savedInstanceState != null) {
			// Restore last state for checked position.
			mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
		}

		// getListView is only non-null here because onCreateView runs before onActivityCreated.
		if (mDualPane) {
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}
	
	public ListView getListView() {
		return mListView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_fragment_browser, container, false);
		mListView = view.findViewById(R.id.listview);
		// A retained instance keeps its adapter across a configuration change; the new list needs it.
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The last two flags are opposites, chosen by which share list this fragment shows.
		IdleHelper.setupIdleView(view, getActivity(), BaseResourceObject.ResourceType.ResourceTypeAny, false, !mInShares, mInShares);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("curChoice", mCurCheckPosition);
        super.onSaveInstanceState(outState);
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // Check that the container activity implements our callback interface.
        try {
        	mListener = (OnShareSelectedListener) activity;
        } catch (ClassCastException e) {
            // The hosting activity does not implement our interface, so throw exception.
            throw new ClassCastException(activity.toString() + " must implement OnShareSelectedListener");
        }
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    MenuHandler.createMenu(menu, true, isRefreshing(), false, false, false, false, false);
	    
	}
	
    public boolean onOptionsItemSelected(MenuItem item) {
    	MenuHandler.handleMenuItemSelected(item, null, null, null, null, this);	
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Outgoing shares reach onShareSelected unchanged; incoming shares are first turned into a
	 * ResourceObject and reach onResourceSelected.
	 */
	public interface OnShareSelectedListener {
	    public void onShareSelected(ShareObject share);
	    public void onResourceSelected(ResourceObject resource);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registering only between onResume and onPause means session events arrive only while
		// visible. updateAdapter runs before refresh so the cached list shows at once while the
		// reload is pending.
		EventBus.getDefault().register(this);
		updateAdapter();
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) {
		// Both arguments are ignored; redrawing makes each row ask the thumbnail cache again, now
		// with whatever thumbnail URLs are known.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		onListItemClick(mListView, view, position, id);	
	}
	
	private void updateAdapter() {
		List<ShareObject> sharesToDisplay = null;
		
		if (mInShares) {
			// Copied so the adapter's replaceAll can clear its own list without emptying the
			// session's.
			sharesToDisplay = new ArrayList<ShareObject>(WebSession.getInstance().getSharedTo());
		}
		else {
			sharesToDisplay = new ArrayList<ShareObject>(WebSession.getInstance().getShares());
		}
		
		// Asked again on every updateAdapter call while any shown share still lacks a thumbnail.
		ArrayList<RemoteResource> needThumbs = Utils.getResourcesWithoutThumbs(sharesToDisplay);
		if (needThumbs.size() > 0) {
			ALog.out("needs thumbs: " + needThumbs.size());
			
			getApiClient().getThumbnailMultiLink(needThumbs);
		}
		
		// On the first call the adapter is created. If the view does not exist yet, setListAdapter
		// does nothing and onCreateView attaches it later.
		if (mAdapter == null) {
			setListAdapter(mAdapter = new SharesArrayAdapter(getActivity(), 0, sharesToDisplay));
		}
		else {
			mAdapter.replaceAll(sharesToDisplay);
		}
		IdleHelper.updateIdleView(getView(), mAdapter, isRefreshing());
	}
	
	public void setListAdapter(ListAdapter adapter) {
		if (getListView() != null) {
			getListView().setAdapter(adapter);
		}
	}
	
	/**
	 * Called by the event bus on the main thread for String events. Each list reacts only to its
	 * own event name, so a sharesUpdated event leaves an incoming-shares fragment still
	 * refreshing.
	 */
	public void onEventMainThread(String eventName) {
		ALog.out("received " + eventName);
		if (eventName != null) {
			if (mInShares && eventName.equals("sharesInUpdated")) {
				setRefreshing(false);
				updateAdapter();
			}
			else if (!mInShares && eventName.equals("sharesUpdated")) {
				setRefreshing(false);
				updateAdapter();
			}
		}
	}
	
	public void onListItemClick(ListView l, View v, int position, long id) {
		ALog.out();
        // position indexes the session's current list directly, the list the adapter last copied.
        mCurCheckPosition = position;
        
        if (!mInShares) {
        	ShareObject share = WebSession.getInstance().getShares().get(position);
        	if (share != null && mListener != null) {
        		mListener.onShareSelected(share);
        	}
        }
        else {
        	// An incoming share becomes a ResourceObject. Its type is folder or file by isFolder,
        	// and readableName fills the name, file name and folder name.
        	ShareObject share = WebSession.getInstance().getSharedTo().get(position);
        	
        	ResourceObject resource = new ResourceObject();
        	// The resource type is stored as the enum's ordinal.
        	resource.setResourceType((share.isFolder() ? BaseResourceObject.ResourceType.ResourceTypeFolder : BaseResourceObject.ResourceType.ResourceTypeFile).ordinal());
        	resource.setResourceName(share.readableName());
        	resource.setResourceFileName(share.readableName());
        	resource.setResourceFolderName(share.readableName());
        	resource.setResourceID(share.getResourceID());
        	ALog.out(resource.getResourceType().name());
        	ALog.out(resource.readableName());
        	ALog.out(resource.getResourceID());
        	
        	// add resource (not a ShareObject) to temp storage
        	DataEngine.getEngine().addTempResource(resource);
        	
        	// The listener receives the resource only after it has been put into the engine's temp
        	// storage.
        	if (share != null && mListener != null) {
        		mListener.onResourceSelected(resource);
        	}
        }
    }

	@Override
	public void refresh() {
		// Repeated calls, for example a second onResume, do nothing until the matching event
		// clears the flag in onEventMainThread.
		if (!isRefreshing()) {
			setRefreshing(true);
			if (mInShares) {
				WebSession.getInstance().updateInShares();
			}
			else {
				WebSession.getInstance().updateShares();
			}
		}
	}
}
