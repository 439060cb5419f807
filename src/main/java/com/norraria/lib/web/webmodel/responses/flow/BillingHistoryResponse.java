/*
 * Carries a billing history as a list of entries, each with a date, description, amount and invid.
 * Both classes expose only getters, and nothing inside them assigns the fields.
 */
package com.norraria.lib.web.webmodel.responses.flow;

import com.norraria.lib.web.webmodel.BaseResponseModel;

import java.util.Date;
import java.util.List;

public class BillingHistoryResponse extends BaseResponseModel {
	public static class BillingItem {
		private Date date;
		private String description;
		private String amount;
		private String invid;
		public Date getDate() {
			return date;
		}
		public String getDescription() {
			return description;
		}
		public String getAmount() {
			return amount;
		}
		public String getInvid() {
			return invid;
		}
	}
	
	public List<BillingItem> getHistory() {
		return history;
	}
	
	private List<BillingItem> history;
}
