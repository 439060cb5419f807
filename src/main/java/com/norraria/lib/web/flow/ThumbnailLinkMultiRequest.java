/*
 * Asks the server for thumbnail links for a batch of remote resources and writes each returned
 * link and its expiry back onto the matching resource object. The constructor indexes the
 * resources by resource ID. The success handler parses the reply and looks up each link's resource
 * by that ID. The listener then receives the whole indexed collection with true. If the reply is
 * null or has no links, or the request fails, the listener gets false with the same resources,
 * left unchanged.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DownloadLinkFlowResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailLinkMultiRequest extends AuthenticatedFlowRequest {
	
	/**
	 * Keyed by resource ID, so two resources with the same ID keep only the later one.
	 */
	private Map<String, RemoteResource> mResourceMap = new HashMap<String, RemoteResource>();
	
	public ThumbnailLinkMultiRequest(WebSession session,
			BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper,
			ArrayList<? extends RemoteResource> resources) {

		super(session, listener, doNotHandleResponse, wrapper);
		for (RemoteResource resource : resources) {
			mResourceMap.put(resource.getResourceID(), resource);
		}
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement response,
			WebServiceClientListener wsListener) {


        // Dates in the reply must match this pattern, which gives a weekday, day, month name,
        // year, time and zone, or Gson cannot parse the expiry.
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        DownloadLinkFlowResponse fresponse = gson.fromJson(response, DownloadLinkFlowResponse.class);
        
        if (fresponse != null && fresponse.getDownload_links().size() > 0) {
        	
        	for (DownloadLinkFlowResponse.DownloadLink link : fresponse.getDownload_links()) {
        		
        		// Links whose resource_id matches no requested resource are skipped.
        		RemoteResource resource = mResourceMap.get(link.getResource_id());
        		if (resource != null) {
        			// getTime turns the expiry Date into milliseconds since the epoch before it is
        			// stored with the URL.
        			resource.setThumbURL(link.getLink(), link.getExpiry().getTime());
        		}
        	}
        	
        	if (wsListener != null) {
            	// The collection also holds resources that received no link, so listeners must not
            	// assume every entry now has a thumbnail.
            	wsListener.gotThumbnailLinks(true, mResourceMap.values());
            }
        	
        } else if (wsListener != null) {
        	wsListener.gotThumbnailLinks(false, mResourceMap.values());
        }
        
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int responseCode, String errorString,
			WebServiceClientListener wsListener, boolean wasCancelled) {

		if (wsListener != null) {
        	wsListener.gotThumbnailLinks(false, mResourceMap.values());
        }
        
		return super.handleResponseFailed(responseCode, errorString, wsListener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "file/thumbnail";
	}

}
