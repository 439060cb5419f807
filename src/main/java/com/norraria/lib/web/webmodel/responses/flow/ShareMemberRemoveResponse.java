/*
 * Carries only an operation_result string, returned as sent with no parsing.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class ShareMemberRemoveResponse extends BaseResponseModel {
	private String operation_result;

	public String getOperation_result() {
		return operation_result;
	}
}
