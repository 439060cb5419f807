/*
 * Carries a single operation result string, with a getter and setter, on top of the base response
 * model.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class SimpleResponse extends BaseResponseModel {
	public String getOperation_result() {
		return operation_result;
	}
	public void setOperation_result(String operation_result) {
		this.operation_result = operation_result;
	}

	private String operation_result;
}
