/*
 * Shows the photo resources known to DataEngine as a grid of square thumbnails, with a context
 * menu on tap or long press. Each resume builds a new adapter from DataEngine and asks the API
 * client for thumbnail links for any photos that lack them. It also sets the column count from the
 * display width. When gotThumbnailLinks arrives, the grid redraws so every cell asks for its
 * thumbnail URL again. A delete from the menu calls the API and removes the item from the
 * adapter's list straight away.
 */
package com.norraria.lib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norraria.lib.MenuHandler;
import com.norraria.lib.MenuHandler.ContextMenuCallbackListener;
import com.norraria.lib.MenuHandler.ContextMenuListener;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.model.ViewableFile.ViewableFileType;
import com.norraria.util.ThumbnailCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PhotoGridFragment extends WebAPIFragment implements OnItemClickListener, OnItemLongClickListener {
	
	private GridView mGridView;
	private ImageAdapter mAdapter;		
	/**
	 * Read by the adapter to size each cell. onResume sets it before the adapter is attached.
	 */
	private int numberOfColumns = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_photo_picker_fragment, container, false);
		mGridView = rootView.findViewById(R.id.gv_photo_picker);
		return rootView;
	}
	
	public void onResume() {
		super.onResume();
		
		mGridView.setVisibility(View.VISIBLE);
		getView().findViewById(R.id.sync_disabled_container).setVisibility(View.GONE);

		// The adapter is recreated on every resume, so the grid reflects DataEngine's current
		// photo list.
		mAdapter = new ImageAdapter(getActivity());		
		
		List<ResourceObject> objects = DataEngine.getEngine().getResources(ViewableFileType.ViewFileTypePhoto);
		
		// check if we need to populate thumb links 
		ArrayList<ResourceObject> needThumbs = Utils.getResourcesWithoutThumbs(objects);
		// Only photos missing thumbnails are requested; the reply comes back through
		// gotThumbnailLinks.
		if(needThumbs.size() > 0) getApiClient().getThumbnailMultiLink(needThumbs);
	
		
		mAdapter.setPhotos(objects);
		
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// The column count depends only on the display's width in pixels.
		numberOfColumns = Utils.getNumberOfColumnsForWidth(display.getWidth());
			
		mGridView.setNumColumns(numberOfColumns);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnItemLongClickListener(this);
	}
	
	public void onPause() {
		super.onPause();
	}

	public void onItemClick(AdapterView<?> l, View v, int pos, long id) {
		// A tap opens the same context menu as a long press.
		MenuHandler.createContextMenu(mAdapter.getItem(pos), getActivity(), new ContextMenuListener() {
			@Override
			public void handleContextMenuClick(int code, ResourceObject resource) {
				MenuHandler.handleContextAction(code, resource, PhotoGridFragment.this, getActivity(), new ContextMenuCallbackListener() {
					@Override
					public void executeApiDelete(ResourceObject resource) {
						// The item leaves the grid as soon as the delete is sent, without waiting
						// for the API reply.
						getApiClient().deleteResource(resource);
						mAdapter.removeItem(resource);
					}}, new DownloadDialogFragment.DownloadDialogListener() {
						@Override
						public void downloadComplete(ResourceObject resource, int code) {
							MenuHandler.handleResourceDownloadAction(getActivity(), resource, code);
						}

						@Override
						public void downloadFailed(ResourceObject resource, int code, boolean retry) {
							MenuHandler.handleResourceDownloadFailure(getActivity(), retry);
						}
					});
			}});
	}

	public boolean onItemLongClick(AdapterView<?> l, View v, int pos, long id) {
		// Only positions inside the adapter's current count open a menu.
		if(pos < mAdapter.getCount())
			MenuHandler.createContextMenu(mAdapter.getItem(pos), getActivity(), new ContextMenuListener() {
				@Override
				public void handleContextMenuClick(int code, ResourceObject resource) {
					MenuHandler.handleContextAction(code, resource, PhotoGridFragment.this, getActivity(), new ContextMenuCallbackListener() {
						@Override
						public void executeApiDelete(ResourceObject resource) {
							getApiClient().deleteResource(resource);
							mAdapter.removeItem(resource);
						}}, new DownloadDialogFragment.DownloadDialogListener() {
							@Override
							public void downloadComplete(ResourceObject resource, int code) {
								MenuHandler.handleResourceDownloadAction(getActivity(), resource, code);
							}
	
							@Override
							public void downloadFailed(ResourceObject resource, int code, boolean retry) {
								MenuHandler.handleResourceDownloadFailure(getActivity(), retry);
							}
						});
				}});
		// The long press is consumed, so lifting the finger does not also click the item.
		return true;
	}
	
	/**
	 * Backs the grid with a list of photo resources and loads each cell's image through a
	 * ThumbnailCache rooted at the file cache directory.
	 */
	class ImageAdapter extends BaseAdapter {

		private Context mContext;
		private ThumbnailCache mThumbnailCache;
		private List<ResourceObject> photos;
		
		public ImageAdapter(Context context) {
			photos = new ArrayList<ResourceObject>();
			mContext = context;			
			mThumbnailCache = ThumbnailCache.open(mContext, FileProxy.getCacheRoot());
		}
		
		public void setPhotos(List<ResourceObject> list) {
			// Keeps the list object it is given rather than a copy, so removeItem edits that same
			// list.
			photos = list;
			notifyDataSetChanged();
		}
		
		public List<ResourceObject> getPhotos() {
			return photos;
		}

		public int getCount() {

			return photos.size();
		}

		public ResourceObject getItem(int position) {
			return photos.get(position);
		}

		public long getItemId(int position) {

			// Positions serve as ids, so an item's id changes when an earlier item is removed.
			return position;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			
			LinearLayout view = (LinearLayout)convertView;
			
			if(view == null) {	
				LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (LinearLayout)inflater.inflate(R.layout.grid_element_photo_thumb, null);
			}
			
			// Each cell is a square of the grid width divided by the column count. For example, a
			// 1080-pixel grid with 3 columns gives 360 x 360 cells.
			view.setLayoutParams(new AbsListView.LayoutParams(mGridView.getWidth()/numberOfColumns, mGridView.getWidth()/numberOfColumns));
			ImageView picture = view.findViewById(R.id.iv_grid_element_photo);
			ResourceObject resource = photos.get(pos);
			
			// The file-type drawable stands in until the thumbnail loads. Rebinding after
			// gotThumbnailLinks re-reads getThumbURL, which picks up newly fetched links.
			mThumbnailCache.load(resource.getThumbURL(), R.drawable.file_type_image, picture);

			return view;
		}
		
		public void removeItem(ResourceObject resource) {
			photos.remove(resource);
			notifyDataSetChanged();
		}
	}

	@Override
	public void gotThumbnailLinks(boolean success, Collection<RemoteResource> remotes) {
		// The refresh runs whether or not the request succeeded. It is skipped before the first
		// resume has built an adapter.
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
}
