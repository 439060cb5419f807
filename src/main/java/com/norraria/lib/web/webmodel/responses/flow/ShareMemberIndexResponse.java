/*
 * Holds share members under the key data, as ShareMemberObject entries whose ember_key is set
 * separately.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;
import com.norraria.lib.web.webmodel.ShareMemberObject;

import java.util.List;

public class ShareMemberIndexResponse extends BaseResponseModel {
	private List<ShareMemberObject> data;

	public List<ShareMemberObject> getData() {
		return data;
	}
}
