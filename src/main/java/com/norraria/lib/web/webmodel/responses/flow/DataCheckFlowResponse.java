/*
 * Pairs each datakey with a found flag; a flag absent from the answer reads as false, the boolean
 * default.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class DataCheckFlowResponse extends BaseResponseModel {
	public static class DataResult {
		private String datakey;
		private boolean found;

		public String getDatakey() {
			return datakey;
		}
		public boolean isFound() {
			return found;
		}
	}

	public List<DataResult> getCheck_results() {
		return check_results;
	}

	/**
	 * Null if check_results is absent.
	 */
	private List<DataResult> check_results;
}
