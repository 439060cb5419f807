/*
 * Licence state behind plain getters: booleans that read false when absent, strings, and two long
 * space counters whose unit is not fixed here.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

public class DeviceLicenceFlowResponse extends BaseResponseModel {
	private boolean expired;
	private String licence_type;
	private boolean unlimited;
	private String powered_by;
	private long space_allocated;
	/**
	 * Read as sent, not computed from space_allocated.
	 */
	private long space_remaining;

	public boolean isExpired() {
		return expired;
	}
	public String getLicence_type() {
		return licence_type;
	}
	public boolean isUnlimited() {
		return unlimited;
	}
	public String getPowered_by() {
		return powered_by;
	}
	public long getSpace_allocated() {
		return space_allocated;
	}
	public long getSpace_remaining() {
		return space_remaining;
	}
}
