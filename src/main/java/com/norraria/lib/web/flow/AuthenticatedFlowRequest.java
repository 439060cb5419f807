/*
 * Base for the signed flow requests. Each constructor serializes the wrapper's payload, hashes it
 * with the session secret, user ID and current time, and attaches the hash and access token to the
 * wrapper as an AuthPayload. Without a user ID or secret, the request cancels itself during
 * construction. Subclasses call this class's failure handler last, so that 401, 403 or 426 log the
 * user out.
 */
package com.norraria.lib.web.flow;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.Utils;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.AuthPayload;
import com.norraria.lib.web.webmodel.BaseRequestPayload;
import com.norraria.lib.web.webmodel.RequestWrapper;

/**
 * Signs requests with the session's credentials and handles auth failures.
 */
public class AuthenticatedFlowRequest extends BaseFlowRequest {

    public AuthenticatedFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener client, boolean doNotHandleResponse, RequestWrapper wrapper) {
        super(session, client, doNotHandleResponse, wrapper);

        // Seconds since the epoch, truncated to int; the same value goes into both the hash and
        // the AuthPayload.
        int unixTime = (int) (System.currentTimeMillis() / 1000L);
        Gson gson = new Gson();
        BaseRequestPayload payload = wrapper.getPayload();
        // The hash covers this exact JSON, so later changes to the payload are not reflected in
        // it.
        String requestBody = gson.toJson(payload);

        if (session.getUserID() != null && session.getSecret() != null) {
            // md5(secret "-" (userId + time) ":" md5(body))
            String authHash = Utils.md5(session.getSecret() + "-" + (Integer.parseInt(session.getUserID()) + unixTime) + ":" + Utils.md5(requestBody));
            wrapper.setAuth(new AuthPayload(session.getAccessToken(), authHash, unixTime));
        } else {
            cancel();
        }
    }

    public AuthenticatedFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener client, boolean doNotHandleResponse, RequestWrapper wrapper, ExclusionStrategy exclusionStrategy) {
        super(session, client, doNotHandleResponse, wrapper);

        int unixTime = (int) (System.currentTimeMillis() / 1000L);
        Gson gson;
        if (exclusionStrategy != null) {
            // Fields the strategy skips are left out of the hashed JSON; the strategy is also
            // stored through setExclusionStrategy.
            gson = new GsonBuilder().addSerializationExclusionStrategy(exclusionStrategy).create();
            setExclusionStrategy(exclusionStrategy);
        } else {
            gson = new Gson();
        }
        BaseRequestPayload payload = wrapper.getPayload();
        String requestBody = gson.toJson(payload);

        if (session.getUserID() != null && session.getSecret() != null) {
            String authHash = Utils.md5(session.getSecret() + "-" + (Integer.parseInt(session.getUserID()) + unixTime) + ":" + Utils.md5(requestBody));
            wrapper.setAuth(new AuthPayload(session.getAccessToken(), authHash, unixTime));
        } else {
            cancel();
        }
    }

    @Override
    public boolean handleResponseFailed(int statusCode, String message, WebServiceClientListener listener, boolean wasCancelled) {
        // Other statuses and cancellations trigger nothing, and false is returned in every case.
        if ((statusCode == 401 || statusCode == 403 || statusCode == 426) && listener != null) {
            listener.triggerLogout(false);
        }
        return false;
    }

    @Override
    public boolean handleResponseSuccess(JsonElement element, WebServiceClientListener listener) {
        return false;
    }
}
