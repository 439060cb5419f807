/*
 * Creates or updates a share; the creating flag, fixed at construction, picks the "share/create"
 * or "share/update" route. When ignoreExcluded is set, the constructor gives the superclass a Gson
 * ExclusionStrategy that skips any field named acl_password_protected; otherwise it passes null.
 * On success the share from the reply's data field goes to wsListener.updatedShare with true. On
 * failure the listener gets false and null.
 */
package com.norraria.lib.web.flow.sharing;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.flow.AuthenticatedFlowRequest;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.ShareObject;
import com.norraria.lib.web.webmodel.responses.flow.ShareUpdateResponse;

public class ShareUpdateRequest extends AuthenticatedFlowRequest {

	/**
	 * Read by apiMethod each time it is called, so one instance always targets the same route.
	 */
	private boolean creating = false;
	private boolean ignoreProtected = false;
	
	public ShareUpdateRequest(WebSession session,
			BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper, boolean creating, boolean ignoreExcluded) {
		// Optionally skips the acl_password_protected field
		super(session, listener, doNotHandleResponse, wrapper, 
				ignoreExcluded ? new ExclusionStrategy() {
					
					@Override
					public boolean shouldSkipField(FieldAttributes f) {

						// Matches on field name alone, so a field with this name is skipped in any
						// class Gson visits.
						if (f.getName().equals("acl_password_protected")) {
							return true;
						}
						
						return false;
					}
					
					@Override
					public boolean shouldSkipClass(Class<?> clazz) {
						// No whole class is excluded; only the single named field.
						return false;
					}
				} : null);
		this.creating = creating;
	}

	@Override
	protected String apiMethod() {
		if (creating) {
			return "share/create";
		}
		return "share/update";
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement response,
			WebServiceClientListener wsListener) {

        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        ShareUpdateResponse fresponse = gson.fromJson(response, ShareUpdateResponse.class);
        
        if (fresponse != null) {
        	// The share from the reply's data field is passed on as returned, reflecting the
        	// server's version of the share.
        	ShareObject share = fresponse.getData();
            if (wsListener != null) {
            	wsListener.updatedShare(true, share);
            }
        }
        
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int responseCode, String errorString,
			WebServiceClientListener wsListener, boolean wasCancelled) {

		if (wsListener != null) {
        	// Null is sent with false, so listeners must check the flag before using the share.
        	wsListener.updatedShare(false, null);
        }
        
		return super.handleResponseFailed(responseCode, errorString, wsListener, wasCancelled);
	}
}
