/*
 * Posts to "folder/create" and keeps the parent resource ID given at construction so the success
 * callback can report it. The reply payload is only logged, not parsed. A failure is reported to
 * the listener through the upload failure callback, then handed to the inherited failure handler.
 */
package com.norraria.lib.web.flow;

import com.google.gson.JsonElement;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.util.ALog;

/**
 * Creates a folder under the folder parentResourceID. On success the listener gets null for the folder and the
 * parent ID.
 */
public class CreateFolderFlowRequest extends AuthenticatedFlowRequest {

	private String parentResourceID;

	public CreateFolderFlowRequest(WebSession sessionParent, BaseHttpRequestListener listener, boolean doNotHandleResponse,
			RequestWrapper wrapper, String parentResourceID) {
		super(sessionParent, listener, doNotHandleResponse, wrapper);

		this.parentResourceID = parentResourceID;
	}

	@Override
	public boolean handleResponseSuccess(JsonElement payload, WebServiceClientListener listener) {
		ALog.out(payload.toString());
		if (listener != null) {
			listener.folderCreated(null, parentResourceID);
		}
		return true;
	}

	@Override
	public boolean handleResponseFailed(int status, String reason, WebServiceClientListener listener, boolean wasCancelled) {
		if (listener != null) {
			// Failure is signalled through uploadFailed with a null upload and false, not through
			// a folder-specific callback.
			listener.uploadFailed(null, false);
		}
		return super.handleResponseFailed(status, reason, listener, wasCancelled);
	}

	@Override
	protected String apiMethod() {
		return "folder/create";
	}

}
