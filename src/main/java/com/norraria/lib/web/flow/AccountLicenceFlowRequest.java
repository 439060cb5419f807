/*
 * Fetches the account licence from "account/licence" with a signed request and passes the parsed
 * LicenceFlowResponse to the listener. Parsing uses a Gson with a custom deserializer for the
 * nested BonusSpace type, which accepts either an object or an array. A null parse or an HTTP
 * failure ends in failedToGetAccountLicence. Failures are then passed to the parent for
 * auth-status handling.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.LicenceFlowResponse;
import com.norraria.util.ALog;

import java.lang.reflect.Type;

public class AccountLicenceFlowRequest extends AuthenticatedFlowRequest {

    /**
     * The boolean named isSyncing goes into the parent constructor's doNotHandleResponse slot.
     */
    public AccountLicenceFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener client, boolean isSyncing, RequestWrapper wrapper) {
        super(session, client, isSyncing, wrapper);
    }

    @Override
    public boolean handleResponseSuccess(JsonElement element, WebServiceClientListener listener) {
        ALog.out(element.toString());
        // The adapter only affects BonusSpace values; every other field uses Gson's default
        // mapping plus the date pattern.
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").registerTypeAdapter(LicenceFlowResponse.BonusSpace.class, new BonusSpaceTypeAdapter()).create();
        LicenceFlowResponse response = gson.fromJson(element, LicenceFlowResponse.class);
        if (response != null && listener != null) {
            listener.gotAccountLicence(response);
            return true;
        }
        if (listener != null) {
            listener.failedToGetAccountLicence();
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int statusCode, String message, WebServiceClientListener listener, boolean isSyncing) {
        if (listener != null) {
            listener.failedToGetAccountLicence();
        }
        return super.handleResponseFailed(statusCode, message, listener, isSyncing);
    }

    @Override
    protected String apiMethod() {
        return "account/licence";
    }

    // An empty bonus space may arrive as a JSON array; treat it as absent.
    private static class BonusSpaceTypeAdapter implements JsonDeserializer<LicenceFlowResponse.BonusSpace> {
        @Override
        public LicenceFlowResponse.BonusSpace deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Any array, empty or not, yields null, so the response's bonus space stays unset.
            if (json.isJsonArray()) {
                return null;
            } else if (json.isJsonObject()) {
                // A fresh Gson without the adapter avoids calling back into this deserializer, but
                // it also lacks the date pattern.
                Gson gson = new Gson();
                return gson.fromJson(json, LicenceFlowResponse.BonusSpace.class);
            } else {
                // A primitive such as a string or number lands here and aborts the whole parse;
                // the message names the element class, not its value.
                throw new RuntimeException("Unexpected JSON type: " + json.getClass());
            }
        }
    }
}
