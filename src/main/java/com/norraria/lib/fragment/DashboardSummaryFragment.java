/*
 * Shows a device's backed-up item count, the space it uses, and the time of its last backup. Each
 * onResume with a device set requests both device info and usage. The answers arrive through
 * gotDeviceInfo, gotUsage, gotLastBackupInfo and the failure callbacks. gotDeviceInfo and
 * gotLastBackupInfo both write the last-backup label, so whichever answer comes last is what
 * shows.
 */
package com.norraria.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norraria.lib.FuzzyDateFormat;
import com.norraria.lib.R;
import com.norraria.lib.Utils;
import com.norraria.lib.model.BackupObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;

import java.util.List;

public class DashboardSummaryFragment extends WebAPIFragment {
	private DeviceObject mDevice;

	private TypedTextView tvFileCount;
	private TypedTextView tvSpaceUsed;
	private TypedTextView tvLastBackup;

	public DashboardSummaryFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.layout_dashboard_fragment_summary, container, false);

		tvFileCount = rootView
				.findViewById(R.id.tv_dashboard_file_count);
		tvSpaceUsed = rootView
				.findViewById(R.id.tv_dashboard_file_space);
		tvLastBackup = rootView
				.findViewById(R.id.tv_dashboard_last_backup);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The two requests are independent, so the labels can update in either order.
		if (mDevice != null) {
			getApiClient().getDeviceInfo(mDevice);
			getApiClient().getDeviceUsage(mDevice);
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

	@Override
	public void gotDeviceInfo(DeviceObject device, DeviceInfoFlowResponse info) {
		String lastDate = FuzzyDateFormat.fuzzyDateStringFromDate(info.getLast_backup().getTime());

		// Capitalizes only the first character, so "yesterday" becomes "Yesterday"; null or a
		// string of one character or less shows "unknown".
		if (lastDate != null && lastDate.length() > 1) {
			lastDate = lastDate.substring(0, 1).toUpperCase()
					+ lastDate.substring(1);
			tvLastBackup.setText(lastDate);
		} else {
			tvLastBackup.setText(R.string.unknown);
		}
	}
	
	@Override
	public void gotLastBackupInfo(BackupObject backup) {
		super.gotLastBackupInfo(backup);

		// Uses the backup's updated time rather than the device info's last-backup field, with the
		// same capitalizing rule.
		String lastDate = FuzzyDateFormat.fuzzyDateStringFromDate(backup.getUpdated().getTime());
		if (lastDate != null && lastDate.length() > 1) {
			lastDate = lastDate.substring(0, 1).toUpperCase()
					+ lastDate.substring(1);
			tvLastBackup.setText(lastDate);
		} else {
			tvLastBackup.setText(R.string.unknown);
		}
	}
	
	@Override
	public void failedToGetBackupInfo() {
		super.failedToGetBackupInfo();
		tvLastBackup.setText(R.string.unknown);
	}

	@Override
	public void gotUsage(DeviceObject device, UsageFlowResponse usage) {
		super.gotUsage(device, usage);
		// The count is files plus folders, so 120 files and 8 folders show "128"; the string
		// concatenation turns the sum into text.
		tvFileCount.setText((usage.getBackup_files_stored() + usage
				.getBackup_folders_stored()) + "");
		tvSpaceUsed.setText(Utils.readableFileSize(usage
				.getBackup_bytes_stored()));
	}

	/**
	 * A failed device-info call marks all three labels unavailable, even those that usage may
	 * already have filled in.
	 */
	@Override
	public void failedToGetDeviceInfo(DeviceObject device) {
		super.failedToGetDeviceInfo(device);
		tvFileCount.setText(R.string.unavailable);
		tvSpaceUsed.setText(R.string.unavailable);
		tvLastBackup.setText(R.string.unavailable);
	}

	public DeviceObject getDevice() {
		return mDevice;
	}

	public void setDevice(DeviceObject device) {
		mDevice = device;
	}
}
