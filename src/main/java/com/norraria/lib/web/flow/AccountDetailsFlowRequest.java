/*
 * Fetches the account details from "account/details" with a signed request and reports them
 * through gotAccountDetails. Both outcomes use that one callback: a parsed response arrives with
 * true, while a null parse or an HTTP failure arrives as null with false. Listeners must check the
 * flag before using the object.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.AccountDetailsResponse;
import com.norraria.util.ALog;

public class AccountDetailsFlowRequest extends AuthenticatedFlowRequest {

    public AccountDetailsFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener client, boolean doNotHandleResponse, RequestWrapper wrapper) {
        super(session, client, doNotHandleResponse, wrapper);
    }

    @Override
    public boolean handleResponseSuccess(JsonElement element, WebServiceClientListener listener) {
        // Logs the raw body before parsing, so it is recorded even when parsing fails.
        ALog.out(element.toString());
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        AccountDetailsResponse response = gson.fromJson(element, AccountDetailsResponse.class);
        if (response != null && listener != null) {
            listener.gotAccountDetails(response, true);
            return true;
        }
        if (listener != null) {
            listener.gotAccountDetails(null, false);
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int statusCode, String message, WebServiceClientListener listener, boolean wasCancelled) {
        if (listener != null) {
            listener.gotAccountDetails(null, false);
        }
        // Calling the parent after the listener lets 401, 403 and 426 still trigger logout.
        return super.handleResponseFailed(statusCode, message, listener, wasCancelled);
    }

    @Override
    protected String apiMethod() {
        return "account/details";
    }
}
