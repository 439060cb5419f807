/*
 * Logs in by POSTing to "auth/request". When the response carries a token, it passes the token,
 * user ID, device ID and the email it was built with to authWasSuccessful. It extends
 * BaseFlowRequest directly, so no session signature is attached. Failures show an error through
 * the parent client and then call loginFailed.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.R;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.AuthFlowResponse;

public class AuthFlowRequest extends BaseFlowRequest {

    private String email;

    public AuthFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener client, boolean doNotHandleResponse, RequestWrapper wrapper,String email) {
        super(session, client, doNotHandleResponse, wrapper);
        // Stored only to be passed back to authWasSuccessful.
        this.email = email;
    }

    @Override
    public boolean handleResponseSuccess(JsonElement element, WebServiceClientListener listener) {
        Gson gson = new Gson();
        AuthFlowResponse response = gson.fromJson(element, AuthFlowResponse.class);
        // A parsed response without a token calls no listener method at all, neither success nor
        // loginFailed.
        if (response != null && response.getToken() != null) {
            if (listener != null) {
                listener.authWasSuccessful(response.getToken(), response.getUser_id(), response.getDevice_id(), email);
            }
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int statusCode, String message, WebServiceClientListener listener, boolean wasCancelled) {
        // Status 0 means no response was received at all.
        if (statusCode == 0) {
            getParentClient().displayRequestError(WebSession.getSessionContext().getString(R.string.network_unavailable_please_try_again_later), true,null);
        } else {
            // Any received status, including server errors, is shown as a credentials error.
            getParentClient().displayRequestError(WebSession.getSessionContext().getString(R.string.login_error_please_check_your_username_and_password), true,null);
        }
        if (listener != null) {
            listener.loginFailed();
        }
        return true;
    }

    @Override
    public BaseHttpRequest.HttpMethod getHttpMethod() {
        // Only this request in the package overrides the HTTP method, choosing POST.
        return BaseHttpRequest.HttpMethod.HttpMethodPost;
    }

    @Override
    protected String apiMethod() {
        return "auth/request";
    }
}
