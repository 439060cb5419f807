/*
 * Posts a password reset to "account/resetpassword" and reports the outcome to the parent listener
 * through sentPasswordResetRequest, as a success flag plus an optional message. A response that
 * parses to an object with a non-null result counts as success. Anything else is reported as
 * failure with a generic localized error string.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.R;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.PasswordResetFlowResponse;

public class PasswordResetFlowRequest extends BaseFlowRequest {

	private String email;

	public PasswordResetFlowRequest(WebSession pSession, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper requestBody, String email) {
		super(pSession, listener, doNotHandleResponse, requestBody);
		this.email = email;
	}

	@Override
	public boolean handleResponseSuccess(JsonElement pResponseObject, WebServiceClientListener parentClientListener) {
        Gson gson = new Gson();
        PasswordResetFlowResponse res = gson.fromJson(pResponseObject, PasswordResetFlowResponse.class);

		// Gson returns null for a null or JSON-null element, so this check covers an empty
		// response as well as one missing its result field.
		if (res != null && res.getResult() != null) {
			// send the successful response to the parent listener.
			if (parentClientListener != null) {
				parentClientListener.sentPasswordResetRequest(true, null);
			}
		} else {
			if (parentClientListener != null) {
				parentClientListener.sentPasswordResetRequest(false, WebSession.getSessionContext().getString(R.string.error));
			}
		}

		return true;
	}

	@Override
	public boolean handleResponseFailed(int pErrorCode, String pErrorMessage, WebServiceClientListener parentClientListener, boolean wasCancelled) {

		if (parentClientListener != null) {
			// Unlike the success path, the message here comes from the failed request rather than
			// from the app's string resources.
			parentClientListener.sentPasswordResetRequest(false, pErrorMessage);
		}

		// Returns true directly, without running the base class failure handling.
		return true;
	}

	@Override
	public BaseHttpRequest.HttpMethod getHttpMethod() {
		return BaseHttpRequest.HttpMethod.HttpMethodPost;
	}

	@Override
	protected String apiMethod() {
		return "account/resetpassword";
	}
}
