/*
 * Asks the server for a download link for one resource, then either hands the link to the listener
 * or starts the download through the parent client. Only the first entry of download_links is
 * used, and it must have a non-null link whose resource_id equals the requested resource's ID.
 * Anything else, including an empty list or a null parse, reports failedToDownloadFile with false.
 * All handlers return true, and the transport-failure path also runs the parent handler.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DownloadLinkFlowResponse;

public class DownloadLinkFlowRequest extends AuthenticatedFlowRequest
{
    private ResourceObject mResource;
    /**
     * When true, the link is delivered via gotDownloadLink; when false, the download starts at
     * once.
     */
    private boolean linkOnly;

    public DownloadLinkFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper, ResourceObject resource, boolean linkOnly)
    {
        super(session, listener, doNotHandleResponse, wrapper);
        mResource = resource;
        this.linkOnly = linkOnly;
    }

    @Override
    public boolean handleResponseSuccess(JsonElement jsonDocument, WebServiceClientListener listener) {
        Gson gson = new GsonBuilder().setDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz").create();
        DownloadLinkFlowResponse response = gson.fromJson(jsonDocument, DownloadLinkFlowResponse.class);
        // An empty list falls through to the failure callback below.
        if(response != null && response.getDownload_links().size() > 0)
        {
            //ok, let's snag the first one
            DownloadLinkFlowResponse.DownloadLink downloadLink = response.getDownload_links().get(0);
            // A link for a different resource ID is treated as failure, the same as a missing
            // link.
            if(downloadLink.getLink() != null  && downloadLink.getResource_id().equals(mResource.getResourceID())) {
                //let's use that link
                if(linkOnly)
                {
                    if (listener != null)
                    {
                        listener.gotDownloadLink(mResource, downloadLink.getLink());
                    }
                }
                else {
                    // No listener callback is made on this branch.
                    getParentClient().downloadFileAtLink(mResource, downloadLink.getLink(), false);
                }
                return true;
            }
        }
        if(listener != null)
        {
            listener.failedToDownloadFile(mResource,false);
        }

        return true;
    }

    @Override
    public boolean handleResponseFailed(int responseCode, String responseString, WebServiceClientListener listener, boolean wasCancelled) {
        if(listener != null)
        {
            // wasCancelled is passed as the failedToDownloadFile flag here, where the
            // fallback above passes false.
            listener.failedToDownloadFile(mResource,wasCancelled);
        }

        return super.handleResponseFailed(responseCode, responseString, listener, wasCancelled);
    }

    @Override
    protected String apiMethod() {
        return "file/download";
    }

    
}
