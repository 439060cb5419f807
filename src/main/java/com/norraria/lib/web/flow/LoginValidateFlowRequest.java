/*
 * Sends the login call by POST. When the reply has a partner ID, it passes the email, password and
 * that ID to validatedUser. Unlike the other requests here, it extends BaseFlowRequest rather than
 * AuthenticatedFlowRequest. On failure it may show an error through the parent client, then calls
 * validateUserFailed. It never calls the parent's failure handler.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.R;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.LoginValidateFlowResponse;

public class LoginValidateFlowRequest extends BaseFlowRequest {


    private String email;
    private String password;
    /**
     * Defaults to true, so the six-argument constructor always shows errors; only the
     * seven-argument one can turn them off.
     */
    private boolean autoPopups = true;

    public LoginValidateFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper, String email, String password)
    {
        super(session, listener, doNotHandleResponse, wrapper);

        this.email = email;
        // Used in this class only to be echoed back in validatedUser after a successful reply.
        this.password = password;
    }

    public LoginValidateFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper, String email, String password, boolean autoShowErrors)
    {
        super(session, listener, doNotHandleResponse, wrapper);

        this.email = email;
        this.password = password;
        autoPopups = autoShowErrors;
    }

    @Override
    protected String apiMethod() {
        return "auth/login";
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.HttpMethodPost;
    }


    @Override
    public boolean handleResponseSuccess(JsonElement jsonDocument, WebServiceClientListener listener)
    {
        Gson gson = new Gson();
        LoginValidateFlowResponse response = gson.fromJson(jsonDocument, LoginValidateFlowResponse.class);
        // A parsed reply without partner_id produces no callback at all, neither success nor
        // failure.
        if(response != null && response.getPartner_id() != null) {
            if (listener != null)
            {
                listener.validatedUser(this.email, this.password, response.getPartner_id());
            }
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int responseCode, String responseString, WebServiceClientListener listener, boolean wasCancelled) {

        if(autoPopups)
        {
            WebServiceClient client = this.getParentClient();
            // Code 0 selects the network-unavailable message; any other code, for example 401,
            // selects the username-and-password message.
            if(responseCode == 0)
            client.displayRequestError(WebSession.getSessionContext().getString(R.string.network_unavailable_please_try_again_later), true, null);
            else {
                client.displayRequestError(WebSession.getSessionContext().getString(R.string.login_error_please_check_your_username_and_password), true, null);
            }
        }

        if(listener != null)
        {
            listener.validateUserFailed();
        }
        // Returns true directly instead of calling the parent failure handler, unlike the
        // authenticated requests in this package.
        return true;
    }
}
