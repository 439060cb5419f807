/*
 * Carries only the account_id string, through its single getter.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class SignupFlowResponse extends BaseResponseModel {
	private String account_id;

	public String getAccount_id() {
		return account_id;
	}
}
