/*
 * Requests "file/details" for one device and reports the returned files to the parent listener as
 * that device's event list. Dates in the response are parsed with the pattern given to
 * GsonBuilder. Files with a size of zero or less are dropped before reporting.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.EventListFlowResponse;

import java.util.ArrayList;
import java.util.List;

public class ResourceDataFlowRequest extends AuthenticatedFlowRequest {

	/**
	 * Device the request was made for. It is only echoed back to the listener on success or
	 * failure.
	 */
	private DeviceObject mDevice;

	public ResourceDataFlowRequest(WebSession pSession, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper requestBody, DeviceObject device) {
		super(pSession, listener, doNotHandleResponse, requestBody);

		mDevice = device;
	}

	@Override
	public boolean handleResponseSuccess(JsonElement pResponseObject, WebServiceClientListener parentClientListener) {

        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        EventListFlowResponse res = gson.fromJson(pResponseObject, EventListFlowResponse.class);

		List<ResourceObject> eventList = new ArrayList<ResourceObject>();

		// Entries with size zero or less are skipped. Of files sized 0, 512 and 2048, only the
		// last two reach the listener, in response order.
		for (ResourceObject resource : res.getFiles()) {
			if (resource.getFileSize() > 0) {
				eventList.add(resource);
			}
		}

		if (parentClientListener != null) {
			parentClientListener.gotEventList(mDevice, eventList);
		}

		return true;
	}

	@Override
	public boolean handleResponseFailed(int pErrorCode, String pErrorMessage, WebServiceClientListener parentClientListener, boolean wasCancelled) {

		if (parentClientListener != null) {
			parentClientListener.failedToGetEventList(mDevice);
		}

		// After the listener is told, the base class handles the failure and decides the return
		// value.
		return super.handleResponseFailed(pErrorCode, pErrorMessage, parentClientListener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "file/details";
	}

}
