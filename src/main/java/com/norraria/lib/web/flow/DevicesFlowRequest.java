/*
 * Loads the account's device list and stores it in the shared DataEngine singleton before
 * notifying the listener. A response counts only if it parses and carries a non-null device list.
 * In that case the last-update time and the list are written, the listener gets the list, and the
 * sync root ID is stored. A response without a device list produces no callback at all. A
 * transport failure calls getDevicesFailed and then the parent handler.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DeviceFlowResponse;

public class DevicesFlowRequest extends AuthenticatedFlowRequest
{
    public DevicesFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper)
    {
        super(session, listener, doNotHandleResponse, wrapper);
    }

    @Override
    public boolean handleResponseSuccess(JsonElement jsonDocument, WebServiceClientListener listener) {

        // Date fields in the response are parsed with this pattern instead of Gson's default date
        // handling.
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        DeviceFlowResponse devicesResponse = gson.fromJson(jsonDocument, DeviceFlowResponse.class);
        if(devicesResponse != null && devicesResponse.getDevices() != null)
        {
            // Milliseconds since the epoch, written before the list itself.
            DataEngine.getEngine().setDevicesLastUpdate(System.currentTimeMillis());
            DataEngine.getEngine().setDevices(devicesResponse.getDevices());
            if(listener != null)
            {
                listener.gotDevicesList(devicesResponse.getDevices());
                // The sync folder ID is stored only when a listener exists, and only after the
                // listener has already received the list.
                DataEngine.getEngine().setSyncFolderID(devicesResponse.getSyncRoot());
            }
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int responseCode, String responseString, WebServiceClientListener listener, boolean wasCancelled) {
        if(listener != null)
        {
            listener.getDevicesFailed();
        }
        return super.handleResponseFailed(responseCode, responseString, listener, wasCancelled);
    }

    @Override
    protected String apiMethod() {
        return "account/devices";
    }

    @Override
    protected String pathExtension() {
        return null;
    }
}
