/*
 * Handles the reply to upload/gcomplete and, on success, passes the upload on through a separate
 * UploadRequestListener via uploadCreateFileForUpload. Cancellation is checked first and reported
 * as uploadCancelled. The first upload_results entry must read exactly "success", and an upload
 * listener must be set. Otherwise the WebServiceClientListener gets uploadFailed, flagged as too
 * large when the entry's error code or the HTTP response code is 413. setUploadListener therefore
 * has to be called before the response arrives, or a successful reply is reported as a failure.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.UploadRequestListener;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.CompleteUploadFlowResponse;

public class GoogleUploadCompleteFlowRequest extends AuthenticatedFlowRequest
{

    private Upload upload;

    /**
     * Not set by the constructor; stays null until setUploadListener is called.
     */
    private UploadRequestListener mUploadListener;

    public GoogleUploadCompleteFlowRequest(WebSession session, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper wrapper, Upload uploadObject)
    {
        super(session, listener, doNotHandleResponse, wrapper);
        upload = uploadObject;
    }

    @Override
    public boolean handleResponseSuccess(JsonElement jsonDocument, WebServiceClientListener listener) {

        if(upload.isCancelled())
        {
            if(listener != null)
            {
                listener.uploadCancelled(upload);
            }
            return true;
        }

        boolean errorIsTooLarge = false;
        Gson gson = new Gson();
        CompleteUploadFlowResponse response = gson.fromJson(jsonDocument, CompleteUploadFlowResponse.class);
        // An empty upload_results list reports uploadFailed(upload, false).
        if(response != null && response.getUpload_results().size() > 0)
        {
            // The result comparison below is case-sensitive, unlike the equalsIgnoreCase checks in
            // the other requests.
            CompleteUploadFlowResponse.UploadResult result = response.getUpload_results().get(0);

            //TODO - if there was a bad response, we probably should retry.

            if (result.getOperation_result().equals("success"))
            {
           //go to the next step
                if(mUploadListener != null)
                {
                    // Success is reported through the upload listener only; the
                    // WebServiceClientListener gets no callback on this path.
                    mUploadListener.uploadCreateFileForUpload(upload);

                    return true;
                }
            }
            else if (result.getError() != null && result.getError().getCode() == 413)
            {
                errorIsTooLarge = true;
            }
        }

        //if it's not a complete we got an error and it needs to be reported
        if(listener != null)
        {
            listener.uploadFailed(upload,errorIsTooLarge);
        }

        return true;
    }

    @Override
    public boolean handleResponseFailed(int responseCode, String responseString, WebServiceClientListener listener, boolean wasCancelled) {

        if(listener != null)
        {
            // Example: HTTP 413 gives uploadFailed(upload, true), while HTTP 500 gives
            // uploadFailed(upload, false).
            listener.uploadFailed(upload,responseCode == 413);
        }
        return super.handleResponseFailed(responseCode, responseString, listener, wasCancelled);
    }

    public UploadRequestListener getUploadListener() {
        return mUploadListener;
    }

    public void setUploadListener(UploadRequestListener uploadListener) {
        mUploadListener = uploadListener;
    }

    @Override
    protected String apiMethod() {
        return "upload/gcomplete";
    }
}
