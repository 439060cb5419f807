/*
 * Sends an account update to "account/setdetails" with a signed request and reports through
 * updatedAccount whether the server confirmed it. The constructor stores the name of the response
 * field that signals success. HTTP failures report false and then go to the parent for auth
 * handling.
 */
package com.norraria.lib.web.flow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;

public class AccountUpdateRequest extends AuthenticatedFlowRequest {

    private String field;

    public AccountUpdateRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener client, boolean doNotHandleResponse, RequestWrapper wrapper,String field) {
        super(session, client, doNotHandleResponse, wrapper);
        this.field = field;
    }

    @Override
    public boolean handleResponseSuccess(JsonElement element, WebServiceClientListener listener) {
        JsonObject jsonObject = element.getAsJsonObject();
        // Success needs the named field to be present and either JSON null or true. For example,
        // {"email": true} with field "email" reports true, while a missing field, false, or a null
        // field name reports false.
        if (field != null && jsonObject.has(field) && (jsonObject.get(field).isJsonNull() || jsonObject.get(field).getAsBoolean()) && listener != null) {
            listener.updatedAccount(true);
            return true;
        }
        if (listener != null) {
            listener.updatedAccount(false);
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int statusCode, String message, WebServiceClientListener listener, boolean wasCancelled) {
        if (listener != null) {
            listener.updatedAccount(false);
        }
        return super.handleResponseFailed(statusCode, message, listener, wasCancelled);
    }

    @Override
    protected String apiMethod() {
        return "account/setdetails";
    }
}
