/*
 * Fetches the account's billing history and passes the parsed list of items to wsListener. The
 * success handler builds a Gson instance with a custom Date deserializer, because dates in this
 * reply are numeric, unlike the pattern-formatted dates used by the other requests. A failed
 * request reports false with a null list and then defers to the superclass for the rest of the
 * failure handling.
 */
package com.norraria.lib.web.flow.billing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.flow.AuthenticatedFlowRequest;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.BillingHistoryResponse;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class BillingHistoryRequest extends AuthenticatedFlowRequest {

	public BillingHistoryRequest(WebSession session,
			BaseHttpRequest.BaseHttpRequestListener listener, boolean auth, RequestWrapper wrapper) {

		super(session, listener, auth, wrapper);
		
	}

	@Override
	public boolean handleResponseSuccess(JsonElement response,
			WebServiceClientListener wsListener) {

		// A new Gson is built for each response, so the adapter applies only to this parse.
		GsonBuilder gsonBuilder = new GsonBuilder();
		// Dates arrive as Unix timestamps in seconds
		gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override
			public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		          // Multiplies by 1000 because Date takes milliseconds, e.g. 60 becomes 60000 ms,
		          // one minute after the epoch.
		          return new Date(json.getAsJsonPrimitive().getAsLong() * 1000);
		     }
		});
		Gson gson = gsonBuilder.create();
		
        BillingHistoryResponse fresponse = gson.fromJson(response, BillingHistoryResponse.class);
        
        if (fresponse != null) {
        	// The list is passed on exactly as Gson built it.
        	List<BillingHistoryResponse.BillingItem> billingItems = fresponse.getHistory();
            if (wsListener != null) {
            	wsListener.gotBillingHistoryList(true, billingItems);
            }
        }
        
		return true;
	}

	@Override
	public boolean handleResponseFailed(int responseCode, String errorString,
			WebServiceClientListener wsListener, boolean auth) {

		if (wsListener != null) {
        	// A null list accompanies false, so listeners must check the flag before reading the
        	// list.
        	wsListener.gotBillingHistoryList(false, null);
        }
        
		return super.handleResponseFailed(responseCode, errorString, wsListener, auth);
	}

	@Override
	protected String apiMethod() {
		return "account/billinghistory";
	}

}
