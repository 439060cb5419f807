/*
 * Posts to "partner/configuration/details" to load reseller branding. When the response carries a
 * brand name, the branding is applied through SkinManager with the session context before the
 * parent listener is told. On failure a login error is shown through the parent client and the
 * listener is notified. Neither handler defers to the base class.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.R;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.ResellerSkinFlowResponse;

public class ResellerSkinFlowRequest extends BaseFlowRequest {

	public ResellerSkinFlowRequest(WebSession pSession, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper requestBody) {
		super(pSession, listener, doNotHandleResponse, requestBody);
	}

    @Override
	public boolean handleResponseSuccess(JsonElement pResponseObject, WebServiceClientListener parentClientListener) {
        Gson gson = new Gson();
        ResellerSkinFlowResponse res = gson.fromJson(pResponseObject, ResellerSkinFlowResponse.class);
		// A response without a brand name is ignored silently. No skin is applied, and the
		// listener gets neither the success nor the failure callback.
		if (res != null && res.getBrand_name() != null) {
			SkinManager.populateFromSkin(res, WebSession.getSessionContext());

			if (parentClientListener != null) {
				parentClientListener.gotResellerInfo();
			}
		}

		return true;
	}

	@Override
	public boolean handleResponseFailed(int pErrorCode, String pErrorMessage, WebServiceClientListener parentClientListener, boolean wasCancelled) {
		WebServiceClient client = getParentClient();
		// The same login-check message is shown whatever the error code or message.
		String errorMsg = WebSession.getSessionContext().getString(R.string.login_error_please_check_your_username_and_password);
		client.displayRequestError(errorMsg, true, null);

		if (parentClientListener != null) {
			parentClientListener.getResellerInfoFailed();
		}

		return true;
	}

	@Override
	public BaseHttpRequest.HttpMethod getHttpMethod() {
		return BaseHttpRequest.HttpMethod.HttpMethodPost;
	}

	@Override
	protected String apiMethod() {
		return "partner/configuration/details";
	}
}
