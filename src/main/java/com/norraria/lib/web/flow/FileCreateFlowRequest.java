/*
 * Handles the server's reply to the file/store call and reports the upload's final outcome. A
 * cancelled upload short-circuits to uploadCancelled, whatever the response says. Otherwise the
 * first files entry decides: a matching ikey with a "success" or "nochange" result gives
 * uploadComplete. An error code of 413 marks the failure as too large, and every other case gives
 * uploadFailed. A transport failure reports uploadFailed with false before the parent handler
 * runs.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.DeleteFileRequestPayload;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.CreateFileFlowResponse;

public class FileCreateFlowRequest extends AuthenticatedFlowRequest
{

    /**
     * Passed to every listener callback; its cancelled flag is checked before any parsing.
     */
    private Upload upload;

    public FileCreateFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper, Upload uploadToCreate)
    {
        super(session, listener, doNotHandleResponse, wrapper);
        upload = uploadToCreate;
    }

    @Override
    public boolean handleResponseSuccess(JsonElement jsonDocument, WebServiceClientListener listener) {

        // Because this check comes first, a cancelled upload never reports complete or failed,
        // even if the server stored the file.
        if(upload.isCancelled())
        {
            if(listener != null)
            {
                listener.uploadCancelled(upload);
            }
            return true;
        }

        boolean isUploadComplete = false;
        boolean errorIsTooLarge = false;

        Gson gson = new Gson();
        CreateFileFlowResponse response = gson.fromJson(jsonDocument, CreateFileFlowResponse.class);
        // An empty files list leads straight to uploadFailed(upload, false).
        if(response != null && response.getFiles().size() > 0)
        {
            // Only the first file entry counts. Success needs the ikey sent, IKEY_ONE, and a result of
            // "success" or "nochange", case-insensitive.
            CreateFileFlowResponse.File file = response.getFiles().get(0);

            // A1 is good, anything else is bad

            //TODO - if there was a bad response, we probably should retry.

            if(file.getIkey().equals(DeleteFileRequestPayload.IKEY_ONE) && (file.getOperation_result().equalsIgnoreCase("success") || file.getOperation_result().equalsIgnoreCase("nochange")))
            {
                if(listener != null)
                {
                    listener.uploadComplete(upload);
                    // Set only when a listener exists; with no listener, the failure branch below
                    // is skipped as well.
                    isUploadComplete = true;
                }
            }
            else if (file.getError() != null && file.getError().getCode() == 413)
            {
                // Example: result "error" with error code 413 gives uploadFailed(upload, true),
                // while the same result with code 500 gives uploadFailed(upload, false).
                errorIsTooLarge = true;
            }
        }

        //if it's not a complete we got an error
        if(!isUploadComplete && listener != null)
        {
            listener.uploadFailed(upload,errorIsTooLarge);
            return true;
        }

        return true;
    }

    @Override
    public boolean handleResponseFailed(int responseCode, String responseString, WebServiceClientListener listener, boolean wasCancelled) {
        if(listener != null)
        {
            listener.uploadFailed(upload,false);
        }
        return super.handleResponseFailed(responseCode, responseString, listener, wasCancelled);
    }

    @Override
    protected String apiMethod() {
        return "file/store";
    }
}
