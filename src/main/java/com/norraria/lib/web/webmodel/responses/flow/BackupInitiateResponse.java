/*
 * Both fields are plain strings read through getters, and nothing here checks operation_result
 * against expected values.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class BackupInitiateResponse extends BaseResponseModel {
	private String operation_result;
	private String backup_id;

	public String getOperation_result() {
		return operation_result;
	}
	public String getBackup_id() {
		return backup_id;
	}
}
