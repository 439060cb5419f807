/*
 * Carries a token with a user id and a device id; it has getters only, so the values stay as
 * parsed.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class AuthFlowResponse extends BaseResponseModel {
	private String token;
	private String user_id;
	private String device_id;

	public String getToken() {
		return token;
	}
	public String getUser_id() {
		return user_id;
	}
	public String getDevice_id() {
		return device_id;
	}
}
