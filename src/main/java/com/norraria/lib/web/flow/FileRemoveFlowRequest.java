/*
 * Removes a file or folder on the server and reports deletedResource or failedToDeleteResource for
 * the resource given at construction. The resource type chooses both the endpoint (folder/remove
 * or file/remove) and which list of the response is read (folders or files). Only the first entry
 * of that list is examined. A null or empty list, or an entry that fails the ikey and result test,
 * counts as failure. Transport failures also report failedToDeleteResource before the parent
 * handler runs.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.model.BaseResourceObject;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.DeleteFileRequestPayload;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DeleteFileFlowResponse;

public class FileRemoveFlowRequest extends AuthenticatedFlowRequest
{
    private ResourceObject mResource;

    public FileRemoveFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper, ResourceObject resource)
    {
        super(session, listener, doNotHandleResponse, wrapper);
        this.mResource = resource;
    }

    @Override
    protected String apiMethod() {
        // Any type other than ResourceTypeFolder goes to the file endpoint.
        if (mResource.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFolder) {
            return "folder/remove";
        } else {
            return "file/remove";
        }
    }

    @Override
    public boolean handleResponseSuccess(JsonElement jsonDocument, WebServiceClientListener listener) {

        Gson gson = new Gson();
        DeleteFileFlowResponse response = gson.fromJson(jsonDocument, DeleteFileFlowResponse.class);
        if(response != null) {

            // Stays null when the chosen list is null or empty, which routes to the failure
            // callback.
            DeleteFileFlowResponse.File deleteResponseInfo = null;
            // Uses the same type test as apiMethod, so the list read matches the endpoint called.
            if (mResource.getResourceType() == BaseResourceObject.ResourceType.ResourceTypeFolder) {
                if (response.getFolders() != null && response.getFolders().size() > 0) {
                    deleteResponseInfo = response.getFolders().get(0);
                }
            } else {
                if (response.getFiles() != null && response.getFiles().size() > 0) {
                    deleteResponseInfo = response.getFiles().get(0);
                }
            }

            // Success needs the ikey sent, IKEY_ONE, and result "success". Unlike file/store, "nochange"
            // counts as failure here.
            if (deleteResponseInfo != null) {
                if (deleteResponseInfo.getIkey().equals(DeleteFileRequestPayload.IKEY_ONE) && deleteResponseInfo.getOperation_result().equalsIgnoreCase("success"))
                {
                    if (listener != null) {
                        // Returning here keeps the failure callback below from also firing.
                        listener.deletedResource(mResource);
                        return true;
                    }
                }
            }
        }
        //if it's not a complete we got an error
        if(listener != null)
        {
            // Reached after a null parse, a missing entry, an unsuccessful result, or a wrong
            // ikey.
            listener.failedToDeleteResource(mResource);
        }
        return true;
    }

    @Override
    public boolean handleResponseFailed(int responseCode, String responseString, WebServiceClientListener listener, boolean wasCancelled) {
        if(listener != null)
        {
            listener.failedToDeleteResource(mResource);
        }
        return super.handleResponseFailed(responseCode, responseString, listener, wasCancelled);
    }
}
