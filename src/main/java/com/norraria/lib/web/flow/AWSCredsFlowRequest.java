/*
 * Fetches upload credentials from "upload/credentials" with a signed request and passes them to
 * the listener. A successful body is parsed into an AWSCredentialsObject and handed to
 * gotAWSCredentials. A null parse or an HTTP failure ends in failedToGetAWSCredentials. Failures
 * then pass to the parent, so 401, 403 or 426 can still trigger logout.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.AWSCredentialsObject;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;

public class AWSCredsFlowRequest extends AuthenticatedFlowRequest {

    public AWSCredsFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener client, boolean doNotHandleResponse, RequestWrapper wrapper) {
        super(session, client, doNotHandleResponse, wrapper);
    }

    @Override
    public boolean handleResponseSuccess(JsonElement element, WebServiceClientListener listener) {
        // The pattern makes Gson read date fields written as day-name, day, month-name, year, time
        // and zone; a date in any other form makes the parse throw.
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        AWSCredentialsObject response = gson.fromJson(element, AWSCredentialsObject.class);
        if (response != null && listener != null) {
            listener.gotAWSCredentials(response);
            return true;
        }
        if (listener != null) {
            listener.failedToGetAWSCredentials();
        }
        // Returns true even when there is no listener or the body parsed to null.
        return true;
    }

    @Override
    public boolean handleResponseFailed(int statusCode, String message, WebServiceClientListener listener, boolean wasCancelled) {
        if (listener != null) {
            listener.failedToGetAWSCredentials();
        }
        return super.handleResponseFailed(statusCode, message, listener, wasCancelled);
    }

    @Override
    protected String apiMethod() {
        return "upload/credentials";
    }
}
