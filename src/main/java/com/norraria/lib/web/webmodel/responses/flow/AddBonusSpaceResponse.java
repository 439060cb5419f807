package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class AddBonusSpaceResponse extends BaseResponseModel {
	private String operation_result; //string  ok, nok
	/**
	 * Held as long because a byte count can exceed int range.
	 */
	private long rewarded_space;     //integer added space in bytes

	public String getOperation_result() {
		return operation_result;
	}
	public long getRewarded_space() {
		return rewarded_space;
	}
}
