/*
 * Requests a link for one resource from "file/thumbnail" and hands it to the parent client's
 * downloadFileAtLink, for a thumbnail or the full-size file depending on the constructor flag.
 * Only the first returned link is used. It is used only when it has a link and its resource ID
 * equals this resource's ID. Otherwise, and on request failure, full-size requests get a file
 * download failure and thumbnail requests a thumbnail failure.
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
import com.norraria.util.ALog;

public class ThumbnailLinkFlowRequest extends AuthenticatedFlowRequest {
	private RemoteResource mResource;
	/**
	 * Chooses both which failure callback fires and the value passed on to downloadFileAtLink.
	 */
	private boolean fullSize = false;

	public ThumbnailLinkFlowRequest(WebSession pSession, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper requestBody, RemoteResource resource, boolean fullSize) {
		super(pSession, listener, doNotHandleResponse, requestBody);

		this.fullSize = fullSize;
		mResource = resource;
	}

    @Override
    public boolean handleResponseSuccess(JsonElement pResponseObject, WebServiceClientListener parentClientListener) {

        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        DownloadLinkFlowResponse res = gson.fromJson(pResponseObject, DownloadLinkFlowResponse.class);

        // An empty link list falls through to the failure callbacks below.
        if (res != null && res.getDownload_links().size() > 0) {
            DownloadLinkFlowResponse.DownloadLink link = res.getDownload_links().get(0);

            // A link for a different resource is treated as a failure. Asking for ID a but
            // receiving b reports failure for a.
            if (link.getLink() != null && link.getResource_id().equals(mResource.getResourceID())) {
                ALog.out(link.getLink());
                // The third argument is the inverse of fullSize, so it is true for thumbnail
                // requests and false for full-size ones.
                getParentClient().downloadFileAtLink(mResource, link.getLink(), !fullSize);

                return true;
            }
        }

        if (parentClientListener != null) {
            // Full-size requests report a file download failure with the cancelled flag false. Thumbnails use
            // their own callback.
            if (fullSize) {
                parentClientListener.failedToDownloadFile(mResource, false);
            } else {
                parentClientListener.failedToDownloadThumbnail(mResource);
            }
        }

        return true;
    }

	@Override
	public boolean handleResponseFailed(int pErrorCode, String pErrorMessage, WebServiceClientListener parentClientListener, boolean wasCancelled) {

		if (parentClientListener != null) {
			if (fullSize) {
				// Only in this path does the cancelled flag reach the listener.
				parentClientListener.failedToDownloadFile(mResource, wasCancelled);
			} else {
				parentClientListener.failedToDownloadThumbnail(mResource);
			}
		}

		// The base class runs after the listener is notified and decides the return value.
		return super.handleResponseFailed(pErrorCode, pErrorMessage, parentClientListener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "file/thumbnail";
	}


}
