/*
 * Holds one ShareObject under the key data, which is null if that key is absent.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;
import com.norraria.lib.web.webmodel.ShareObject;

public class ShareUpdateResponse extends BaseResponseModel {
	private ShareObject data;

	public ShareObject getData() {
		return data;
	}
}
