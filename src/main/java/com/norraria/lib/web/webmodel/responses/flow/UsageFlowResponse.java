/*
 * Four long counters of stored sync and backup data. Using long keeps byte totals past 2 GiB, an
 * absent counter reads as 0, and nothing here checks that the counters agree with one another.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class UsageFlowResponse extends BaseResponseModel {
	private long sync_bytes_stored;
	private long backup_bytes_stored;
	private long backup_files_stored;
	private long backup_folders_stored;

	public long getSync_bytes_stored() {
		return sync_bytes_stored;
	}
	public long getBackup_bytes_stored() {
		return backup_bytes_stored;
	}
	public long getBackup_files_stored() {
		return backup_files_stored;
	}
	public long getBackup_folders_stored() {
		return backup_folders_stored;
	}
}
