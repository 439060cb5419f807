/*
 * Reports the outcome of a device update call to the listener, choosing between two callbacks by
 * the nameOnly flag set at construction. If the parsed response has an operation_result of
 * "success" in any case, the listener gets updatedName(true) or updatedDevice with the stored
 * registration ID. Any other outcome sends updatedName(false) or updatedDevice(null); that
 * includes a different result, a body that maps to null, or a transport failure. Every handler
 * returns true, and the failure path also defers to the parent handler.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.SimpleResponse;
import com.norraria.util.ALog;

public class DeviceUpdateRequest extends AuthenticatedFlowRequest
{
    /**
     * Selects the callback pair: true reports through updatedName, false through updatedDevice.
     */
    private boolean nameOnly;
    /**
     * Echoed back to the listener only when a full device update succeeds.
     */
    private String mRegistrationID;

    public DeviceUpdateRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper, String registrationID, boolean nameOnly)
    {
        super(session, listener, doNotHandleResponse, wrapper);
        this.nameOnly = nameOnly;
        mRegistrationID = registrationID;
    }

    @Override
    public boolean handleResponseSuccess(JsonElement jsonDocument, WebServiceClientListener listener) {
        ALog.out(jsonDocument.toString());
        Gson gson = new Gson();
        SimpleResponse response = gson.fromJson(jsonDocument, SimpleResponse.class);
        if(response != null)
        {
            ALog.out(response.toString());
            if(listener != null)
            {

                // The comparison ignores case, so "SUCCESS" or "Success" also counts as success.
                if (response.getOperation_result().equalsIgnoreCase("success"))
                {
                    if(nameOnly)
                    {
                        listener.updatedName(true);
                    }
                    else {
                        listener.updatedDevice(mRegistrationID);
                    }
                }
                else
                {
                    if(nameOnly)
                    {
                        listener.updatedName(false);
                    }
                    else {
                        listener.updatedDevice(null);
                    }
                }
                // Returning here skips the fallback below, so the listener hears exactly one
                // callback per response.
                return true;
            }

        }
        // With a non-null listener this is reached only when Gson mapped the body to null.
        if(listener != null) {
            if(nameOnly)
            {
                listener.updatedName(false);
            }
            else {
                listener.updatedDevice(null);
            }
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int responseCode, String responseString, WebServiceClientListener listener, boolean wasCancelled) {
        if(listener != null) {
            if(nameOnly)
            {
                listener.updatedName(false);
            }
            else {
                listener.updatedDevice(null);
            }
        }
        // The parent handler runs only after the listener has been told of the failure.
        return super.handleResponseFailed(responseCode, responseString, listener, wasCancelled);
    }

    @Override
    protected String apiMethod() {
        return "device/update";
    }
}
