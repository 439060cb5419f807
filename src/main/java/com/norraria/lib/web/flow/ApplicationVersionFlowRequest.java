/*
 * Asks "application/version" for the latest version and market link and passes them to gotVersion.
 * Though it extends AuthenticatedFlowRequest and is signed, its failure handler never calls the
 * parent. A 401, 403 or 426 therefore does not trigger logout here.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.ApplicationVersionFlowResponse;

public class ApplicationVersionFlowRequest extends AuthenticatedFlowRequest {

    public ApplicationVersionFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener client, boolean doNotHandleResponse, RequestWrapper wrapper) {
        super(session, client, doNotHandleResponse, wrapper);
    }

    @Override
    public boolean handleResponseSuccess(JsonElement element, WebServiceClientListener listener) {
        Gson gson = new Gson();
        ApplicationVersionFlowResponse response = gson.fromJson(element, ApplicationVersionFlowResponse.class);
        if (listener != null) {
            // Hyphens in the version become dots, so "2-4-1" is delivered as "2.4.1".
            listener.gotVersion(response.getVersion().replace("-","."),response.getMarket_link());
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int statusCode, String message, WebServiceClientListener listener, boolean wasCancelled) {
        if (listener != null) {
            // Two nulls signal the failure, and true is returned where other requests return the
            // parent's false.
            listener.gotVersion(null,null);
        }
        return true;
    }

    @Override
    protected String apiMethod() {
        return "application/version";
    }
}
