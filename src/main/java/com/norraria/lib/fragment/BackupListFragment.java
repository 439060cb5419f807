/*
 * Lists the past backup runs of one device. setDevice must be called before the fragment resumes;
 * onResume then asks the API client for that device's history, and the gotBackupHistory callback
 * stores the list and hands it to the adapter. The adapter is created on the first load and only
 * has its list swapped afterwards. Each row shows a tick for a completed run, a fuzzy date of the
 * last update, the count of added files and folders, and the duration as H:MM. The host activity
 * must implement OnResourceSelectedListener, which onAttach checks.
 */
package com.norraria.lib.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norraria.lib.FuzzyDateFormat;
import com.norraria.lib.R;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.BackupHistoryResponse;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

/*
 * Lists the backup history of a device.
 */
public class BackupListFragment extends WebAPIListFragment {
	
	int mCurCheckPosition = 0;
	private BackupListAdapter listAdapter;
	private OnResourceSelectedListener mListener;
	private DeviceObject mDevice;
	
	/**
	 * Starts empty and is replaced as a whole by each successful history response.
	 */
	private List<BackupHistoryResponse.BackupObject> backups = new ArrayList<BackupHistoryResponse.BackupObject>();
	
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface OnResourceSelectedListener {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onResourceSelected(ResourceObject resource);
	}
	
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ALog.out();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ALog.out();
		try {
			// An activity that does not implement the listener fails here with a message naming
			// that activity.
			mListener = (OnResourceSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnResourceSelectedListener");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Without a device no request is made, and the list keeps what it last showed.
		if (mDevice != null) {
			this.getApiClient().getBackupHistory(mDevice.getComputerID());
		}
	}
	
	private void loadResources() {
		
		// If the fragment has no activity, the new list is already stored but not shown until the
		// next load.
		if (this.getActivity() != null) {
			// The adapter is created once; later loads swap its list so the ListView keeps the
			// same adapter.
			if(listAdapter == null)
			{
				listAdapter = new BackupListAdapter(getActivity(), backups);
				setListAdapter(listAdapter);
			}
			else
			{
				listAdapter.refresh(backups);
			}
		}
		else {
			ALog.out("Activity is null");
		}
	}
	public void refreshList() {
		if(listAdapter != null && backups != null){
			listAdapter.refresh(backups);
		}
	}
	
	@Override
	public void gotBackupHistory(boolean success, List<BackupHistoryResponse.BackupObject> backups) {
		ALog.out();
		// The refresh indicator stops whether or not the request succeeded; on failure the
		// previous list stays.
		setRefreshing(false);
		if (success) {
			this.backups = backups;
			loadResources();
		}
	}
	
	@Override
	public void gotSharedToList(boolean success, List<ShareObject> shares) {
	}

	@Override
	public void gotMembersList(boolean success, List<ShareMemberObject> members) {
	}

	@Override
	public void removedShare(boolean success, ShareObject share) {
	}
	
	public DeviceObject getDevice() {
		return mDevice;
	}

	public void setDevice(DeviceObject device) {
		this.mDevice = device;
	}
	
	private class BackupListAdapter extends BaseAdapter {
		private Context context;
		private final Object lock = new Object();
		private List<BackupHistoryResponse.BackupObject> backups;
		
		public BackupListAdapter(Context context, List<BackupHistoryResponse.BackupObject> backups) {
			this.context = context;
			this.backups = backups;
		}

		@Override
		public int getCount() {
			// One lock guards the list for getCount, getBackup and refresh, so a swap cannot
			// interleave with a size or item read.
			synchronized (lock) {
				
				if(backups != null){
					return backups.size();
				}
				else{
					return 0;
				}
			}
		}

		@Override
		public Object getItem(int position) {
			
			if(backups != null){
				return backups.get(position);
			}
			else{
				return null;
			}
		}
		
		public BackupHistoryResponse.BackupObject getBackup(int position)
		{
			synchronized (lock) {
				if(backups != null){
					return backups.get(position);
				}
				return null;
			}
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public void refresh(List<BackupHistoryResponse.BackupObject> newBackups)
		{
			synchronized (lock) 
			{
				// The adapter keeps the same list object that the fragment stored, not a copy.
				this.backups = newBackups;
				this.notifyDataSetChanged();
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_backup, null);
			}

			// A null backup happens only when the list is null, and then the view is returned
			// without being filled in.
			BackupHistoryResponse.BackupObject backup = getBackup(position);

			if (backup != null) {
				convertView.setTag(backup);

				ImageView iv;

				// Backup status - tick and no tick...
				iv = convertView.findViewById(R.id.iv_tick);
		
				if (iv != null) {
					// The state is matched case-insensitively against completed; any other state
					// hides the tick.
					iv.setVisibility(backup.getState().equalsIgnoreCase("completed") ? View.VISIBLE
							: View.INVISIBLE);
				}
				
				TypedTextView tv;
				
				// Date of the last update
				tv = convertView.findViewById(R.id.tv_date);
				if (tv != null) {
					tv.setText(FuzzyDateFormat.fuzzyDateStringFromDate(backup.getUpdated().getTime()));
				}
			
				// Number of changes
				tv = convertView.findViewById(R.id.tv_change_count);
				if (tv != null) {
					// For example, 3 added files and 2 added folders show as 5.
					int nChanges = backup.getAdded_files() + backup.getAdded_folders();
					tv.setText(Integer.toString(nChanges));
				}
				
				// Duration of the backup
				tv = convertView.findViewById(R.id.tv_duration);
				if (tv != null) {
					float duration = backup.getUpdated().getTime()- backup.getStarted().getTime();
					
					// The millisecond gap becomes fractional minutes: 7,530,000 ms gives 125.5,
					// which the cast below truncates to 125.
					duration = duration / 1000.0f / 60.0f;
					
					// Split the duration in minutes into H:MM format
					int minutes = (int)duration;
					// For 125 minutes, minutesPastHour becomes 5 and hours becomes 2, giving "2:05".
					int minutesPastHour = minutes % 60;
					int hours = minutes / 60;
					
					// Only the minutes are zero-padded; hours show without padding and may go past
					// 24.
					tv.setText(hours + ":" + (minutesPastHour<10 ? "0" : "") + minutesPastHour);
				}
			}
			
			return convertView;
		}

	}
}
