/*
 * Asks "file/datacheck" whether an upload's data key already exists on the server, then hands the
 * next step to an UploadRequestListener. Data that is not found goes to a resumable data upload,
 * and data that is found only needs file creation. The upload listener must be set with
 * setUploadListener before the reply arrives, otherwise the request ends in uploadFailed. Starting
 * the request fires uploadStarted, and an upload already cancelled when the reply arrives is
 * reported as uploadCancelled.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.service.Upload;
import com.norraria.lib.web.UploadRequestListener;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.DataCheckFlowResponse;
import com.norraria.util.ALog;

public class DataCheckFlowRequest extends AuthenticatedFlowRequest {

	private Upload upload;
	private UploadRequestListener mUploadListener;


	public DataCheckFlowRequest(WebSession sessionParent, BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper, Upload upload) {
		super(sessionParent, listener, doNotHandleResponse, wrapper);
		this.upload = upload;
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener listener) {
		ALog.out();
		// Checked first, so a cancel during the request overrides any server result.
		if (upload.isCancelled()) { // upload cancelled while request is running
			if (listener != null) {
				listener.uploadCancelled(upload);
			}
			return true;
		}

		ALog.out();
		Gson gson = new Gson();
		DataCheckFlowResponse response = gson.fromJson(payload, DataCheckFlowResponse.class);

		// should be only one result of data check
		if (response != null) {
			ALog.out();
			// Only the first check result is examined. An empty result list or a missing upload
			// listener falls through to uploadFailed.
			if (response.getCheck_results().size() > 0 && mUploadListener != null) {
				DataCheckFlowResponse.DataResult result = response.getCheck_results().get(0);

				// If the first result's data key differs from the upload's, control also falls
				// through to uploadFailed.
				if (result.getDatakey().equals(upload.getDataKey())) {
					if (!result.isFound()) { // data not on server yet, upload it
						mUploadListener.uploadDataToResumableUpload(upload);
					} else { // data exists, only create the file
						mUploadListener.uploadCreateFileForUpload(upload);
					}
					// Returning here skips the uploadFailed call below.
					return true;
				}
			}
		}
		// Reached by every path that did not hand the upload on, including a reply that parses to
		// null.
		if (listener != null) {
			listener.uploadFailed(upload, false);
		}
		return true;

	}

	@Override
	public boolean handleResponseFailed(int status, String reason, WebServiceClientListener listener, boolean wasCancelled) {
		if (listener != null) {
			listener.uploadFailed(upload, false);
		}
		return super.handleResponseFailed(status, reason, listener, wasCancelled);
	}

	@Override
	public void handleRequestStart(WebServiceClientListener listener) {
		// The inherited start handling runs first, then the listener hears uploadStarted.
		super.handleRequestStart(listener);
		if (listener != null) {
			listener.uploadStarted(upload);
		}
	}

	public UploadRequestListener getUploadListener() {
		return mUploadListener;
	}

	public void setUploadListener(UploadRequestListener uploadListener) {
		this.mUploadListener = uploadListener;
	}

	@Override
	protected String apiMethod() {
		return "file/datacheck";
	}
}
