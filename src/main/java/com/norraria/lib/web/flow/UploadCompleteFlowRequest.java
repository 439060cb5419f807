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

public class UploadCompleteFlowRequest extends AuthenticatedFlowRequest {
	
	private Upload upload;
	
	/**
	 * Set through setUploadListener after construction; it must be set before the reply arrives,
	 * because while it is null even a passing result is reported as uploadFailed.
	 */
	private UploadRequestListener mUploadListener;
	
	public UploadCompleteFlowRequest(WebSession session,
			BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper, Upload upload) {

		super(session, listener, doNotHandleResponse, wrapper);
		this.upload = upload;
	}
	
	@Override
	public boolean handleResponseSuccess(JsonElement response,
			WebServiceClientListener wsListener) {
		
		// Cancellation is checked before parsing, so a cancelled upload is reported neither as
		// created nor as failed by this handler.
		if (upload.isCancelled()) {
			if (wsListener != null) {
				wsListener.uploadCancelled(upload);
			}
			return true;
		}

        Gson gson = new Gson();
        CompleteUploadFlowResponse fresponse = gson.fromJson(response, CompleteUploadFlowResponse.class);
        
        // Only the first upload result decides whether the upload completed
        if (fresponse != null && fresponse.getUpload_results().size() > 0
        		&& (fresponse.getUpload_results().get(0).getOperation_result().equals("success")
        				|| fresponse.getUpload_results().get(0).getOperation_result().equals("nochange"))
        		&& mUploadListener != null) {
        	
        	// A "nochange" result takes this same path, so the caller cannot tell it apart from
        	// "success".
        	mUploadListener.uploadCreateFileForUpload(upload);
        	
        } else if (wsListener != null) {
        	// Both failure paths pass false as the second argument.
        	wsListener.uploadFailed(upload, false);
        }
        
		return true;
	}
	
	@Override
	public boolean handleResponseFailed(int responseCode, String errorString,
			WebServiceClientListener wsListener, boolean wasCancelled) {

		if (wsListener != null) {
        	wsListener.uploadFailed(upload, false);
        }
        
		return super.handleResponseFailed(responseCode, errorString, wsListener, wasCancelled);
	}

	/**
	 * @return the upload listener
	 */
	public UploadRequestListener getUploadListener() {
		return mUploadListener;
	}

	/**
	 * @param uploadListener the upload listener to set
	 */
	public void setUploadListener(UploadRequestListener uploadListener) {
		mUploadListener = uploadListener;
	}

	@Override
	protected String apiMethod() {
		return "upload/complete";
	}

}
