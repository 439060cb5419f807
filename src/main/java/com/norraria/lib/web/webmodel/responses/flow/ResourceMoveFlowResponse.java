/*
 * Reports the outcome of moving resources as a list with one MoveResult per resource.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;
import com.norraria.lib.web.webmodel.ErrorResponse;

import java.util.List;

public class ResourceMoveFlowResponse extends BaseResponseModel {
	public List<MoveResult> getResources() {
		return resources;
	}

	public void setResources(List<MoveResult> resources) {
		this.resources = resources;
	}

	/**
	 * Pairs a resource id with its outcome string and an error object. As a non-static inner
	 * class, each instance needs an enclosing ResourceMoveFlowResponse to be created.
	 */
	public class MoveResult {
		public String getResource_id() {
			return resource_id;
		}
		public void setResource_id(String resourceId) {
			this.resource_id = resourceId;
		}
		public String getOperation_result() {
			return operation_result;
		}
		public void setOperation_result(String operationResult) {
			this.operation_result = operationResult;
		}
		public ErrorResponse getError() {
			return error;
		}
		public void setError(ErrorResponse error) {
			this.error = error;
		}

		private String resource_id;	//resource id
		private String operation_result;	 	//string	 ok, nok
		private ErrorResponse error;	 		//object	 error in case of nok
	}

	private List<MoveResult> resources;
}
