/*
 * Gives one UploadResult per item, each pairing an operation_result string with its own
 * ErrorResponse, so one item can fail while others succeed.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;
import com.norraria.lib.web.webmodel.ErrorResponse;

import java.util.List;

public class CompleteUploadFlowResponse extends BaseResponseModel {
	public static class UploadResult {
		private String operation_result;
		private ErrorResponse error;

		public String getOperation_result() {
			return operation_result;
		}
		public ErrorResponse getError() {
			return error;
		}
	}

	public List<UploadResult> getUpload_results() {
		return upload_results;
	}

	/**
	 * Null when the answer lacks upload_results.
	 */
	private List<UploadResult> upload_results;
}
