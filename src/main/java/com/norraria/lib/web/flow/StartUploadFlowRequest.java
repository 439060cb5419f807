/*
 * Asks "file/startupload" for an upload destination and, if the upload is still live, hands it to
 * an upload listener to transfer the data. The upload listener must be set through
 * setUploadListener before the response arrives. Without it, the request is reported to the parent
 * listener as failed. A cancelled upload is reported as cancelled, and its response is not parsed.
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
import com.norraria.lib.web.webmodel.responses.flow.StartUploadFlowResponse;
import com.norraria.util.ALog;

public class StartUploadFlowRequest extends AuthenticatedFlowRequest {

	private Upload upload;
	private UploadRequestListener mUploadListener;

	public StartUploadFlowRequest(WebSession pSession, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper requestBody, Upload upload) {
		super(pSession, listener, doNotHandleResponse, requestBody);
		this.upload = upload;
	}

	@Override
	public boolean handleResponseSuccess(JsonElement pResponseObject, WebServiceClientListener parentClientListener) {
		ALog.out();
		// Cancellation is checked before parsing, so a cancelled upload never reaches the upload
		// listener, even if the server replied with URLs.
		if (upload.isCancelled()) {
			if (parentClientListener != null) {
				parentClientListener.uploadCancelled(upload);
			}
			return true;
		}

        ALog.out();
        Gson gson = new Gson();
        StartUploadFlowResponse res = gson.fromJson(pResponseObject, StartUploadFlowResponse.class);

		if (res != null) {
			ALog.out();
			// Only the first entry is used.
			if (res.getUpload_urls().size() > 0) {
				if (mUploadListener != null) {
					// The first entry is stored on the upload object, which is the only thing
					// passed to the upload listener.
					upload.setGoogleCredentials(res.getUpload_urls().get(0));
					if (mUploadListener != null) {
						mUploadListener.uploadDataToResumableUpload(upload);
					}
					return true;
				}
			}
		}

		// Reached when the response is null, has no upload URLs, or has no upload listener set.
		// The false flag is passed in each of these cases.
		if (parentClientListener != null) {
			parentClientListener.uploadFailed(upload, false);
		}

		return true;
	}

	@Override
	public boolean handleResponseFailed(int pErrorCode, String pErrorMessage, WebServiceClientListener parentClientListener, boolean wasCancelled) {
		if (parentClientListener != null) {
			parentClientListener.uploadFailed(upload, false);
		}

		return super.handleResponseFailed(pErrorCode, pErrorMessage, parentClientListener, wasCancelled);
	}

	public UploadRequestListener getUploadListener() {
		return mUploadListener;
	}

	public void setUploadListener(UploadRequestListener uploadListener) {
		mUploadListener = uploadListener;
	}

	@Override
	protected String apiMethod() {
		return "file/startupload";
	}

}
