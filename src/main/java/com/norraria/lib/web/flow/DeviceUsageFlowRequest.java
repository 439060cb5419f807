/*
 * Fetches usage for one device and hands the parsed UsageFlowResponse to the listener, together
 * with the device given at construction. When the body maps to null, the listener gets
 * failedToGetDeviceUsage with that device. On a transport failure the same callback gets null
 * instead, and then the parent handler runs.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;

public class DeviceUsageFlowRequest extends AuthenticatedFlowRequest
{
    /**
     * Passed back unchanged in gotUsage and in the parse-failure callback.
     */
    private DeviceObject mDevice;

    public DeviceUsageFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper, DeviceObject device)
    {
        super(session, listener, doNotHandleResponse, wrapper);
        mDevice = device;
    }

    @Override
    public boolean handleResponseSuccess(JsonElement jsonDocument, WebServiceClientListener listener) {

        ALog.out(jsonDocument.toString());

        Gson gson = new Gson();
        UsageFlowResponse response = gson.fromJson(jsonDocument, UsageFlowResponse.class);
        if(response != null)
        {

            if(listener != null)
            {
               listener.gotUsage(mDevice, response);
               return true;
            }
        }
        // With a non-null listener this is reached only when Gson returned null for the body.
        if(listener != null) {

                listener.failedToGetDeviceUsage(mDevice);

        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int responseCode, String responseString, WebServiceClientListener listener, boolean wasCancelled) {
        if(listener != null)
        {
            // The device argument is null here, unlike the parse-failure path above.
            listener.failedToGetDeviceUsage(null);
        }
        return super.handleResponseFailed(responseCode, responseString, listener, wasCancelled);
    }

    @Override
    protected String apiMethod() {
        return "device/usage";
    }
}
