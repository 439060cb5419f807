/*
 * Carries only the partner_id of the answer, through one getter.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class LoginValidateFlowResponse extends BaseResponseModel {
	private String partner_id;

	public String getPartner_id() {
		return partner_id;
	}
}
