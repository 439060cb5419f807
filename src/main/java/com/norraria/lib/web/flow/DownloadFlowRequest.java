/*
 * Downloads a resource's bytes with a GET to a link supplied by the caller, saving them to either
 * the resource's thumbnail path or its local path. The URL comes from overrideURL, while apiMethod
 * and pathExtension return null. Success and failure are both reported to the listener with the
 * resource object, and request start is ignored. Unlike the other requests here, it extends
 * BaseHttpRequest directly and parses no JSON.
 */
package com.norraria.lib.web.flow;

import com.norraria.lib.model.RemoteResource;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;

public class DownloadFlowRequest extends BaseHttpRequest
{
    private RemoteResource resource;
    /**
     * The full URL for the GET, taken as-is from the constructor's link argument.
     */
    private String overrideUrl;

    public DownloadFlowRequest(WebSession session, BaseHttpRequestListener listener, boolean doNotHandleResponse, RemoteResource resource, String link, boolean isThumbnail)
    {
        super(session, listener, doNotHandleResponse);
        this.resource = resource;
        overrideUrl = link;

        // The destination is fixed at construction, before any request is made.
        if(isThumbnail)
        {
            this.setDownloadPath(resource.thumbnailPath());
        }
        else {
            this.setDownloadPath(resource.localPath());
        }
    }

    @Override
    protected String overrideURL() {
        return overrideUrl;
    }

    @Override
    public HttpMethod getHttpMethod() {
        return HttpMethod.HttpMethodGet;
    }

    @Override
    public void handleRequestStart(WebServiceClientListener listener) {
    }

    /**
     * The response string is not inspected; reaching this handler counts as a finished download.
     */
    @Override
    public boolean handleSuccessString(String response, WebServiceClientListener listener) {
        if(listener != null)
        {
            listener.downloadedFile(resource);
        }
        return true;
    }

    @Override
    public void handleFailureString(String responseString, boolean wasCancelled, boolean isNetwork, WebServiceClientListener listener) {
        if(listener != null)
        {
            // wasCancelled is passed on unchanged.
            listener.failedToDownloadFile(resource,wasCancelled);
        }
    }

    @Override
    protected String apiMethod() {
        return null;
    }

    @Override
    protected String pathExtension() {
        return null;
    }
}
