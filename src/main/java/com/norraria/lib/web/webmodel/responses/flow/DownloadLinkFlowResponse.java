/*
 * Gives one DownloadLink per resource, matched by resource_id. Nothing here checks expiry, so
 * callers compare it with the current time themselves.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.Date;
import java.util.List;

public class DownloadLinkFlowResponse extends BaseResponseModel {
	public static class DownloadLink {
		private String resource_id;
		private String link;
		private Date expiry;

		public String getResource_id() {
			return resource_id;
		}
		public String getLink() {
			return link;
		}
		public Date getExpiry() {
			return expiry;
		}
	}

	public List<DownloadLink> getDownload_links() {
		return download_links;
	}

	private List<DownloadLink> download_links;
}
