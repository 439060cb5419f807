/*
 * Fetches a device's licence from "device/licence" and stores its expiry flag and licence type on
 * the WebSession singleton before telling the listener. The session is updated whenever the reply
 * parses, even with no listener. A null reply or a failure is reported as
 * failedToGetDeviceLicence.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DeviceLicenceFlowResponse;
import com.norraria.util.ALog;

public class DeviceLicenceFlowRequest extends AuthenticatedFlowRequest {

	private DeviceObject mDevice;

	public DeviceLicenceFlowRequest(WebSession sessionParent, BaseHttpRequestListener listener, boolean silent,
			RequestWrapper wrapper, DeviceObject deviceObject) {
		// The silent argument is passed to the parent in the doNotHandleResponse position.
		super(sessionParent, listener, silent, wrapper);
		mDevice = deviceObject;
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener listener) {
		ALog.out(payload.toString());

		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		DeviceLicenceFlowResponse response = gson.fromJson(payload, DeviceLicenceFlowResponse.class);
		if (response != null) {
			WebSession.getInstance().setLicenceExpired(response.isExpired());
			WebSession.getInstance().setLicenceType(response.getLicence_type());
			// Without a listener, control falls to the failure block, which then does nothing.
			if (listener != null) {
				listener.gotDeviceLicence(mDevice, response);
				return true;
			}
		}

		// something goes wrong
		if (listener != null) {
			listener.failedToGetDeviceLicence(mDevice);
		}
		return true;
	}

	@Override
	public boolean handleResponseFailed(int status, String reason, WebServiceClientListener listener, boolean silent) {

		// something goes wrong
		if (listener != null) {
			listener.failedToGetDeviceLicence(mDevice);
		}
		// silent fills the parameter the base class passes as wasCancelled and is forwarded
		// unchanged.
		return super.handleResponseFailed(status, reason, listener, silent);
	}

	@Override
	protected String apiMethod() {
		return "device/licence";
	}

}
