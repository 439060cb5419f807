/*
 * Lists the members of a share from "share/member/index" and reports them to wsListener. On
 * success the reply's data list of ShareMemberObject entries is passed on with true. On failure
 * the listener gets false and null, and the superclass then handles the failure.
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
import com.norraria.lib.web.webmodel.ShareMemberObject;
import com.norraria.lib.web.webmodel.responses.flow.ShareMemberIndexResponse;

import java.util.List;

public class ShareMembersIndexRequest extends AuthenticatedFlowRequest {

	public ShareMembersIndexRequest(WebSession session,
			BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper) {

		super(session, listener, doNotHandleResponse, wrapper);
		
	}

	@Override
	public boolean handleResponseSuccess(JsonElement response,
			WebServiceClientListener wsListener) {


        // Member dates must match this pattern, which the other sharing requests also use, or
        // parsing fails.
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        ShareMemberIndexResponse fresponse = gson.fromJson(response, ShareMemberIndexResponse.class);
        
        if (fresponse != null) {
        	// The member list comes from the reply's data field and is passed on without changes.
        	List<ShareMemberObject> members = fresponse.getData();
            if (wsListener != null) {
            	wsListener.gotMembersList(true, members);
            }
        }
        
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int responseCode, String errorString,
			WebServiceClientListener wsListener, boolean wasCancelled) {

		if (wsListener != null) {
        	// The null list sent with false means listeners must check the flag first.
        	wsListener.gotMembersList(false, null);
        }
        
		return super.handleResponseFailed(responseCode, errorString, wsListener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "share/member/index";
	}

}
