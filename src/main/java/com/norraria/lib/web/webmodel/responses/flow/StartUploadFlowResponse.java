/*
 * Parses upload_urls as GCSCredentials objects rather than plain strings; the list is null when
 * the key is absent.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.model.GCSCredentials;
import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.List;

public class StartUploadFlowResponse extends BaseResponseModel {
	private List<GCSCredentials> upload_urls;

	public List<GCSCredentials> getUpload_urls() {
		return upload_urls;
	}
}
