/*
 * Fetches account usage from "account/usage" with a signed request and hands the parsed
 * UsageFlowResponse to the listener. A null parse or an HTTP failure reports
 * failedToGetDeviceUsage. Failures then reach the parent, so auth status codes can log the user
 * out.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.UsageFlowResponse;
import com.norraria.util.ALog;

public class AccountUsageFlowRequest extends AuthenticatedFlowRequest {

    public AccountUsageFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener client, boolean doNotHandleResponse, RequestWrapper wrapper) {
        super(session, client, doNotHandleResponse, wrapper);
    }

    @Override
    public boolean handleResponseSuccess(JsonElement element, WebServiceClientListener listener) {
        ALog.out(element.toString());
        // A plain Gson is used, so unlike the other account requests no date pattern applies to
        // this response.
        Gson gson = new Gson();
        UsageFlowResponse response = gson.fromJson(element, UsageFlowResponse.class);
        if (response != null && listener != null) {

            // Passes null as the first argument; only the response carries data.
            listener.gotUsage(null, response);

            return true;
        }
        if (listener != null) {
            listener.failedToGetDeviceUsage(null);
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int statusCode, String message, WebServiceClientListener listener, boolean wasCancelled) {
        if (listener != null) {
            listener.failedToGetDeviceUsage(null);
        }
        return super.handleResponseFailed(statusCode, message, listener, wasCancelled);
    }

    @Override
    protected String apiMethod() {
        return "account/usage";
    }
}
