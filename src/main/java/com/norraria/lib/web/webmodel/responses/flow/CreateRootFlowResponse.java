/*
 * Gives two root ids; the getters rename sync_root and device_root to getSyncRootID and
 * getDeviceRootID, and toString prints both raw field values.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class CreateRootFlowResponse extends BaseResponseModel {
	private String sync_root;
	private String device_root;

	public String getSyncRootID() {
		return sync_root;
	}
	public String getDeviceRootID() {
		return device_root;
	}

	@Override
	public String toString() {
		return "CreateRootFlowResponse [sync_root=" + sync_root + ", device_root=" + device_root + "]";
	}
}
