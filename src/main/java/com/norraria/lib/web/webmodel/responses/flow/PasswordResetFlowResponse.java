/*
 * Carries the result of the answer as an uninterpreted string with one getter.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class PasswordResetFlowResponse extends BaseResponseModel {
	private String result;

	public String getResult() {
		return result;
	}
}
