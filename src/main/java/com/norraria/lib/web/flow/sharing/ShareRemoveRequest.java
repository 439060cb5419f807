/*
 * Deletes a share through "share/delete" and tells wsListener whether it worked. The ShareObject
 * given at construction is passed back in every callback, so the caller can match the result to
 * the share it asked to remove. Success depends on whether the reply's operation_result reads
 * "success".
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
import com.norraria.lib.web.webmodel.responses.flow.ShareRemoveResponse;

public class ShareRemoveRequest extends AuthenticatedFlowRequest {

	/**
	 * Held only to be echoed back to the listener with the outcome.
	 */
	private ShareObject mShare;
	
	public ShareRemoveRequest(WebSession session,
			BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper, ShareObject share) {

		super(session, listener, doNotHandleResponse, wrapper);
		this.mShare = share;
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement response,
			WebServiceClientListener wsListener) {


        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        ShareRemoveResponse fresponse = gson.fromJson(response, ShareRemoveResponse.class);
        
        if (fresponse != null && wsListener != null) {
        	
            // Any operation_result other than exactly "success" is reported as a failed removal of
            // this share.
            wsListener.removedShare(
            		fresponse.getOperation_result().equals("success"), mShare);

        }
        
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int responseCode, String errorString,
			WebServiceClientListener wsListener, boolean wasCancelled) {

		if (wsListener != null) {
            
            // On a transport failure the same share object is reported with false, then the
            // superclass handles the failure.
            wsListener.removedShare(false, mShare);
        }
        
		return super.handleResponseFailed(responseCode, errorString, wsListener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "share/delete";
	}

}
