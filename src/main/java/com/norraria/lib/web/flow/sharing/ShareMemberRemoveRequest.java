/*
 * Removes one member, identified by email, from a share and tells wsListener whether it worked.
 * Both the success and the failure handlers pass the same email back, so the listener knows which
 * member the result is about. Success is decided by the operation_result string in the parsed
 * reply.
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
import com.norraria.lib.web.webmodel.responses.flow.ShareMemberRemoveResponse;

public class ShareMemberRemoveRequest extends AuthenticatedFlowRequest {

	/**
	 * Kept only so every callback can name the member this request was about.
	 */
	private String email;
	
	public ShareMemberRemoveRequest(WebSession session,
			BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper, String email) {

		super(session, listener, doNotHandleResponse, wrapper);
		this.email = email;
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement response,
			WebServiceClientListener wsListener) {


        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        ShareMemberRemoveResponse fresponse = gson.fromJson(response, ShareMemberRemoveResponse.class);
        
        if (fresponse != null && wsListener != null) {

            // Only the exact string "success" counts as removed; any other operation_result value
            // reports false for this email.
            wsListener.removedMember(
            		fresponse.getOperation_result().equals("success"), email);
        }
        
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int responseCode, String errorString,
			WebServiceClientListener wsListener, boolean wasCancelled) {

		if (wsListener != null) {
            
            // A transport failure reports the same email with false before the superclass handles
            // the failure.
            wsListener.removedMember(false, email);
        }
        
		return super.handleResponseFailed(responseCode, errorString, wsListener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "share/member/delete";
	}

}
