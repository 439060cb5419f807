/*
 * Loads the list of shares from "share/in/index" and reports it through
 * wsListener.gotSharedToList. It reuses the ShareListResponse model and date pattern of the plain
 * share list request, so both lists parse the same way and differ only in route and callback. A
 * failure reports false and null before deferring to the superclass.
 */
package com.norraria.lib.web.flow.sharing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.flow.AuthenticatedFlowRequest;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.ShareListResponse;

import java.util.List;

public class SharedToListRequest extends AuthenticatedFlowRequest {

	public SharedToListRequest(WebSession session,
			BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper) {

		super(session, listener, doNotHandleResponse, wrapper);
		
	}

	@Override
	public boolean handleResponseSuccess(JsonElement response,
			WebServiceClientListener wsListener) {


        // Share dates must match this pattern, or Gson throws while parsing.
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        ShareListResponse fresponse = gson.fromJson(response, ShareListResponse.class);
        
        if (fresponse != null) {
        	// The same shares field as the share/index reply holds this list.
        	List<ShareObject> shares = fresponse.getShares();
            if (wsListener != null) {
            	wsListener.gotSharedToList(true, shares);
            }
        }
        
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int responseCode, String errorString,
			WebServiceClientListener wsListener, boolean wasCancelled) {

		if (wsListener != null) {
        	// Listeners must check the flag, since the list is null on failure.
        	wsListener.gotSharedToList(false, null);
        }
        
		return super.handleResponseFailed(responseCode, errorString, wsListener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "share/in/index";
	}

}
