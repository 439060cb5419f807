/*
 * Holds the list of ShareObject entries, which is null when the answer has no shares key.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;
import com.norraria.lib.web.webmodel.ShareObject;

import java.util.List;

public class ShareListResponse extends BaseResponseModel {
	private List<ShareObject> shares;

	public List<ShareObject> getShares() {
		return shares;
	}
}
