/*
 * Fetches the sync root and device root IDs from "device/roots" and stores them. The sync folder
 * ID goes into DataEngine only when no sync folder is set yet, and the device root goes onto the
 * current device if there is one. The listener then gets the sync root first, then the device root
 * together with the device.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.CreateRootFlowResponse;
import com.norraria.util.ALog;

public class CreateRootFlowRequest extends AuthenticatedFlowRequest {

	public CreateRootFlowRequest(WebSession sessionParent, BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper) {
		super(sessionParent, listener, doNotHandleResponse, wrapper);
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener listener) {
		ALog.out(payload.toString());

		Gson gson = new Gson();
		CreateRootFlowResponse response = gson.fromJson(payload, CreateRootFlowResponse.class);
		ALog.out(response.toString());
		// An existing sync folder wins, so the reply's sync root ID is applied only when none is
		// set.
		if (DataEngine.getEngine().getSyncFolder() == null) {
			DataEngine.getEngine().setSyncFolderID(response.getSyncRootID());
		}

		DeviceObject currentDevice = WebSession.getInstance().getCurrentDeviceOrNull();
		// With no current device, the device root ID is not stored anywhere but is still passed to
		// the listener below.
		if (currentDevice != null) {
			ALog.out(currentDevice.toString());
			currentDevice.setRootResourceID(response.getDeviceRootID());
		}

		if (listener != null) {
			listener.gotRootResourceForSync(response.getSyncRootID());
			// currentDevice may be null here, and the listener receives it as is.
			listener.gotRootResource(response.getDeviceRootID(), currentDevice);
		}
		return true;
	}

	@Override
	public boolean handleResponseFailed(int status, String reason, WebServiceClientListener listener, boolean wasCancelled) {
		if (listener != null) {
			// failedToGetRootResource fires before the inherited failure handling.
			listener.failedToGetRootResource();
		}
		return super.handleResponseFailed(status, reason, listener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "device/roots";
	}

}
