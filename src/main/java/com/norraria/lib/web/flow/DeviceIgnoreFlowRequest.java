/*
 * Reads a device's ignore settings from "device/ignore". Gson reads the resource IDs and the
 * removal flag, while the "folder_paths" object is parsed separately through org.json and
 * getFolderPaths. The parts are merged into a new DeviceIgnoreFlowResponse and passed to
 * gotDeviceIgnoreDetails. Failures reach failedToGetDeviceIgnoreDetails with the reason.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DeviceIgnoreFlowResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIgnoreFlowRequest extends AuthenticatedFlowRequest {

	public DeviceIgnoreFlowRequest(WebSession sessionParent, BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper) {
		super(sessionParent, listener, doNotHandleResponse, wrapper);
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener listener) {

		// Dates are expected as "EEE dd MM yyyy HH:mm:ss zzz", with a numeric month and no comma,
		// unlike the pattern used by the device info and licence requests.
		Gson gson = new GsonBuilder().setDateFormat("EEE dd MM yyyy HH:mm:ss zzz").create();
		DeviceIgnoreFlowResponse response =
				gson.fromJson(payload, DeviceIgnoreFlowResponse.class);
		List<String> resourceIDs = new ArrayList<String>();
		resourceIDs.addAll(response.getResourceIds());
		// Exceptions in this block, including a missing "folder_paths" key, are printed and
		// reported as a failure.
		try {
			// The Gson tree is written back to text so org.json can parse it again.
			// getAsJsonObject requires the payload to be a JSON object.
			JSONObject payloadObject = new JSONObject(payload.getAsJsonObject().toString());
			// This instance is used only to call getFolderPaths; the result is built in a separate
			// object below.
			DeviceIgnoreFlowResponse deviceIgnoreFlowResponse = new DeviceIgnoreFlowResponse();
			List folders =
					new ArrayList(
							deviceIgnoreFlowResponse.getFolderPaths(payloadObject.getJSONObject("folder_paths")));

			DeviceIgnoreFlowResponse ignoreDetails = new DeviceIgnoreFlowResponse();
			ignoreDetails.setResourceIds(response.getResourceIds());
			ignoreDetails.setFolderDetailList(folders);
			ignoreDetails.setRemoveFromSelection(response.isRemoveFromSelection());
			listener.gotDeviceIgnoreDetails(ignoreDetails);
		} catch (JSONException
				e) {
			e.printStackTrace();
			// Calling handleResponseFailed directly sends the exception message to
			// failedToGetDeviceIgnoreDetails and runs the inherited handler. True is still
			// returned.
			handleResponseFailed(0, e.getMessage(), listener, false);
		} catch (NullPointerException
				e) {
			e.printStackTrace();
			handleResponseFailed(0, e.getMessage(), listener, false);
		}
		return true;
	}

	@Override
	public boolean handleResponseFailed(int status, String reason, WebServiceClientListener listener, boolean wasCancelled) {
		if (listener != null) {
			listener.failedToGetDeviceIgnoreDetails(reason);
		}
		return super.handleResponseFailed(status, reason, listener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "device/ignore";
	}

}
