/*
 * Serves two uses of "device/info", chosen by the events flag at construction: recent events or
 * device info for the given DeviceObject. In events mode, each resource ID in recent_changes
 * becomes a bare BaseResourceObject, and the list goes to the parent client's getResourceDetails.
 * An empty list is reported at once as gotEventList with null. In info mode, the parsed response
 * goes to gotDeviceInfo. Failures and null replies go to failedToGetEventList or
 * failedToGetDeviceInfo, chosen by the same flag.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DeviceInfoFlowResponse;
import com.norraria.util.ALog;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoFlowRequest extends AuthenticatedFlowRequest {

	private boolean recentEvents;
	private DeviceObject mDevice;

	public DeviceInfoFlowRequest(WebSession sessionParent, BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper, DeviceObject deviceObject, boolean events) {
		super(sessionParent, listener, doNotHandleResponse, wrapper);
		mDevice = deviceObject;
		recentEvents = events;
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener listener) {
		ALog.out(payload.toString());

		Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
		DeviceInfoFlowResponse response = gson.fromJson(payload, DeviceInfoFlowResponse.class);
		if (response != null) {
			ALog.out(response.toString());
			// Without a listener nothing is fetched or reported, even for a valid reply, because
			// the fallback block below also needs a listener.
			if (listener != null) {
				if (recentEvents) { // it is recent files list
					List<BaseResourceObject> eventList = new ArrayList<BaseResourceObject>();
					for (DeviceInfoFlowResponse.RecentFile file : response.getRecent_changes()) {
						BaseResourceObject event = new BaseResourceObject();
						// Each event object carries only its resource ID.
						event.setResourceID(file.getResource_id());
						eventList.add(event);
					}
					ALog.out(eventList.toString());
					if (eventList.size() > 0) {
						// The listener is not notified here. The device, a null second argument,
						// the list and true are handed to getResourceDetails instead.
						getParentClient().getResourceDetails(mDevice, null, eventList, true);
					} else {
						listener.gotEventList(mDevice, null);
					}
				} else { // it is device info
					listener.gotDeviceInfo(mDevice, response);
				}
				return true;
			}
		}

		// something goes wrong
		if (listener != null) {
			// Reached when the reply parses to null.
			if (recentEvents) { // it is recent files list
				listener.failedToGetEventList(mDevice);
			} else { // it is device info
				listener.failedToGetDeviceInfo(mDevice);
			}
		}
		return true;
	}

	@Override
	public boolean handleResponseFailed(int status, String reason, WebServiceClientListener listener, boolean wasCancelled) {

		// something goes wrong
		if (listener != null) {
			// Same mode-based routing as the fallback in the success handler, followed by the
			// inherited failure handling.
			if (recentEvents) { // it is recent files list
				listener.failedToGetEventList(mDevice);
			} else { // it is device info
				listener.failedToGetDeviceInfo(mDevice);
			}
		}
		return super.handleResponseFailed(status, reason, listener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "device/info";
	}

}
