/*
 * Shows the cached device list with a sync folder row on top, and reports taps to the host
 * activity through OnDeviceSelectedListener. onResume builds the adapter from DataEngine's device
 * list and calls refresh when the last update is more than five minutes old. refresh asks the API
 * client for the list, one request at a time, and gotDevicesList or getDevicesFailed clear the
 * refreshing flag again. Tapping the top row first fetches the sync folder from WebSession and
 * then reports it as a resource.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.activity.BaseFragmentActivity;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

import java.util.List;

public class DevicesFragment extends WebAPIListFragment implements Refreshable {

	/**
	 * Set to the host activity in onAttach, which throws ClassCastException when the host does not
	 * implement the interface.
	 */
	private OnDeviceSelectedListener mListener;
	
	public interface OnDeviceSelectedListener {
		
		void onDeviceSelected(DeviceObject device);
		
		void onResourceSelected(ResourceObject resource);
	}
	
	/**
	 * Row 0 is the sync folder and row n shows devices.get(n - 1); with 3 devices the adapter has
	 * 4 rows, and row 3 shows device 2.
	 */
	private class DevicesArrayAdapter extends BaseAdapter {

		private Context context;
		private List<DeviceObject> devices;

		public DevicesArrayAdapter(Context context, List<DeviceObject> values) {
			this.context = context;
			this.devices = values;
		}

		@Override
		public int getCount() {
			return devices.size() + 1; // +1 is for syncfolder
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row is inflated only when the list has none to reuse, so a recycled row
				// arrives still holding the values of the row it showed before.
				convertView = inflater.inflate(R.layout.row_device, null);
			}
		
			if (position == 0) {
				// upload folder 
				ImageView icon = convertView.findViewById(R.id.iv_device_icon); 
				if (icon != null) {
					icon.setImageResource(R.drawable.icon_folder);
				}
				
				TypedTextView tvName = convertView.findViewById(R.id.tv_device_name);
				tvName.setText(R.string.sync_folder);
			} else {
							
				DeviceObject device = devices.get(position - 1);
				if (device != null) {
					ImageView icon = convertView.findViewById(R.id.iv_device_icon); 
					if (icon != null) {
						// Types are matched without regard to case; a null or unlisted type gets
						// the generic computer icon.
						if (device.getComputerType() != null) {
							if (device.getComputerType().equalsIgnoreCase("ipad")) {
								icon.setImageResource(R.drawable.icon_ipad);
							} else if (device.getComputerType().equalsIgnoreCase("iphone")) {
								icon.setImageResource(R.drawable.icon_iphone);
							} else if (device.getComputerType().equalsIgnoreCase("android")) {
								icon.setImageResource(R.drawable.icon_android);
							} else if (device.getComputerType().equalsIgnoreCase("blackberry")) {
								icon.setImageResource(R.drawable.icon_bb);
							} else {
								icon.setImageResource(R.drawable.icon_computer);
							}
						} else {
							icon.setImageResource(R.drawable.icon_computer);
						}
					}
					
					// Set device name

					TypedTextView tvName = convertView.findViewById(R.id.tv_device_name);
					if (tvName != null) {
						// A null name shows the android string resource, and the name sdk is shown
						// as a fixed model name.
						if (device.getComputerName() != null) {
							if (device.getComputerName().equalsIgnoreCase("sdk")) {
								tvName.setText("Galaxy Nexus");
							} else {
								tvName.setText(device.getComputerName());
							}	
						} else {
							tvName.setText(R.string.android);
						}
					}
				}
			}					
			return convertView;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
        try {
        	mListener = (OnDeviceSelectedListener) activity;
        } 
        catch (ClassCastException e) {
        	throw new ClassCastException(activity.toString()
        			+ " must implement OnDeviceSelectedListener");
        }
	}

	@Override
	public void onResume() {
		super.onResume();

		// the empty view uses a fixed id so it is only added once
		TypedTextView tvListEmpty = ((ViewGroup) getListView().getParent()).findViewById(12414);
		if (tvListEmpty == null) {
			tvListEmpty = (TypedTextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_empty_text, null);
			tvListEmpty.setId(12414);
			getListView().setEmptyView(tvListEmpty);
			tvListEmpty.setText(R.string.no_devices_found);
			tvListEmpty.setVisibility(View.GONE);
			((ViewGroup) getListView().getParent()).addView(tvListEmpty);
		}
		
		// The adapter is rebuilt on every resume from DataEngine's list as it stands, so cached
		// rows appear at once, before any refresh.
		setListAdapter(new DevicesArrayAdapter(getActivity(), DataEngine.getEngine().getDevices()));
				
		ALog.out(DataEngine.getEngine().getDevicesLastUpdate() + "");
		ALog.out("now " + System.currentTimeMillis());
		
		// Five minutes is 300,000 ms; with the last update at 1,000,000 and now at 1,400,000 the
		// gap is 400,000, so refresh runs.
		if (System.currentTimeMillis() - DataEngine.getEngine().getDevicesLastUpdate() > 1000 * 60 * 5) {
			// if the ListView has never updated, or it has been more than 5 minutes since last update,
			// hit the server for an update.
			ALog.out();
			
			refresh();
		}
		
		((BaseFragmentActivity) getActivity()).setActionBarTitle(SkinManager.getProductName(getActivity()));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		ALog.out();
		if (position == 0) {
			// navigate to upload folder
			
			if (mListener != null) {
				// The folder is fetched on each tap; on success it is passed on as a resource, and
				// on failure a short error toast appears.
				WebSession.getInstance().getSyncFolder(new WebSession.SyncFolderListener() {
					
					@Override
					public void gotSyncFolder(ResourceObject folder) {
						mListener.onResourceSelected(folder);
					}

					@Override
					public void failedToGetSyncFolder() {
						Toast.makeText(getActivity(), R.string.there_was_an_error_with_the_request_please_try_again_, Toast.LENGTH_SHORT).show();
					}
				});
			}
		} else {	
			DeviceObject device;
			int index = position -1;
			// The index drops the sync folder row and is checked against DataEngine's current
			// list, not the adapter's, so a tap past the end of that list reports nothing.
			if (index < DataEngine.getEngine().getDevices().size()) {
				device = DataEngine.getEngine().getDevices().get(index);
			} else {
				device = null;
			}

			if(device!=null && mListener!=null){
				mListener.onDeviceSelected(device);
			}
		}
	}
	
	@Override
	public void gotDevicesList(List<DeviceObject> devices) {
		// This clears the flag that refresh set, then rebuilds the adapter from DataEngine rather
		// than from the devices argument.
		setRefreshing(false);
		setListAdapter(new DevicesArrayAdapter(getActivity(), DataEngine.getEngine().getDevices()));
	}
	
	@Override
	public void getDevicesFailed() {
		// On failure only the flag is cleared, so the old rows stay and the next refresh can send
		// a new request.
		setRefreshing(false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuHandler.createMenu(menu, true, isRefreshing(), false, false, false, false, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This fragment, which implements Refreshable, goes in as the last argument, and the
		// superclass still handles the item afterward.
		MenuHandler.handleMenuItemSelected(item, null, null, null, null, this);
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void refresh() {
		ALog.out();
		// The guard stops a second resume or menu tap from sending another list request while one
		// is still pending.
		if (!isRefreshing()) {
			setRefreshing(true);
			getApiClient().getDevicesList();
		}
	}
}
