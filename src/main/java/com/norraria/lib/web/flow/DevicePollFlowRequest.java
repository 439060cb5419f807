/*
 * Sends a "device/poll" call and ignores the outcome: both handlers return true without notifying
 * any listener. Because the failure handler does not call super, failures skip the inherited
 * handling that other flow requests run.
 */
package com.norraria.lib.web.flow;

import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;

public class DevicePollFlowRequest extends AuthenticatedFlowRequest {

	public DevicePollFlowRequest(WebSession sessionParent, BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper) {
		super(sessionParent, listener, doNotHandleResponse, wrapper);
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener listener) {
		// The reply payload is never read.
		return true;
	}

	@Override
	public boolean handleResponseFailed(int status, String reason, WebServiceClientListener listener, boolean wasCancelled) {
		return true;
	}

	@Override
	protected String apiMethod() {
		return "device/poll";
	}


}
