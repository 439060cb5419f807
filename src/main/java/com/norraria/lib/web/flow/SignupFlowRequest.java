/*
 * Posts an account creation to "account/create" and reports the result to the parent listener.
 * When the response holds an account ID, the email and password given to the constructor are
 * passed back through signupWasSuccessful. A response without one, or a failed request, ends in
 * signupFailed. Request failures first show a localized message through the parent client, chosen
 * by error code.
 */
package com.norraria.lib.web.flow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.norraria.lib.R;
import com.norraria.lib.web.BaseHttpRequest;
import com.norraria.lib.web.WebServiceClient;
import com.norraria.lib.web.WebServiceClientListener;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.RequestWrapper;
import com.norraria.lib.web.webmodel.responses.flow.SignupFlowResponse;

public class SignupFlowRequest extends BaseFlowRequest {

	/**
	 * Email and password are returned to the listener on success. Name is only exposed through its
	 * accessors here.
	 */
	private String email, name, pass;

	public SignupFlowRequest(WebSession pSession, BaseHttpRequest.BaseHttpRequestListener listener, boolean doNotHandleResponse, RequestWrapper requestBody, String email, String pass, String name) {
		super(pSession, listener, doNotHandleResponse, requestBody);
		this.email = email;
		this.name = name;
		this.pass = pass;
	}

	@Override
	public boolean handleResponseSuccess(JsonElement pResponseObject, WebServiceClientListener parentClientListener) {
        Gson gson = new Gson();
        SignupFlowResponse res = gson.fromJson(pResponseObject, SignupFlowResponse.class);

		// A parsed response without an account ID is treated as a failed signup. Unlike the
		// request failure path, no error message is shown in that case.
		if (res != null && res.getAccount_id() != null) {
			// send the successful response to the parent listener.
			if (parentClientListener != null) {
				parentClientListener.signupWasSuccessful(email, pass);
			}

		} else if (parentClientListener != null) {
			parentClientListener.signupFailed();
		}

		return true;
	}

	@Override
	public boolean handleResponseFailed(int pErrorCode, String pErrorMessage, WebServiceClientListener parentClientListener, boolean wasCancelled) {
		WebServiceClient client = getParentClient();
		String errorMsg;
		// An error code of 0 selects the network-unavailable message. Any other code, such as 400
		// or 409, selects the signup credentials message.
		if (pErrorCode == 0) {
			errorMsg = WebSession.getSessionContext().getString(R.string.network_unavailable_please_try_again_later);
		} else {
			errorMsg = WebSession.getSessionContext().getString(R.string.signup_error_please_check_your_username_and_password);
		}
		client.displayRequestError(errorMsg, true, null);

		if (parentClientListener != null) {
			parentClientListener.signupFailed();
		}

		// Returns true without running the base class failure handling.
		return true;
	}

	@Override
	public BaseHttpRequest.HttpMethod getHttpMethod() {
		return BaseHttpRequest.HttpMethod.HttpMethodPost;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	@Override
	protected String apiMethod() {
		return "account/create";
	}
}
