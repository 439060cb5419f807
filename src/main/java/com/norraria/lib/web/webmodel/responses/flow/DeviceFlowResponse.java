/*
 * Holds the device list with the sync_root id beside it; getSyncRoot returns the raw sync_root
 * field under a different name.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class DeviceFlowResponse extends BaseResponseModel {
	private List<DeviceObject> devices;
	private String sync_root;

	public List<DeviceObject> getDevices() {
		return devices;
	}
	public String getSyncRoot() {
		return sync_root;
	}
}
