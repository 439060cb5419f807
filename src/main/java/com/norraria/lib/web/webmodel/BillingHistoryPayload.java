/*
 * Carries a billing-history date range as request parameters. The constructor formats both Date
 * arguments as yyyy-MM-dd text, and the getters return those strings rather than dates.
 */
package com.norraria.lib.web.webmodel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BillingHistoryPayload extends BaseRequestPayload {
	private static final SimpleDateFormat sDf=new SimpleDateFormat("yyyy-MM-dd");
	private String start_date;
	private String end_date;
	/**
	 * @param start
	 * @param end
	 */
	public BillingHistoryPayload(Date start, Date end) {
		super();
		// Time of day is dropped, so two instants on the same local day give the same string.
		this.start_date = sDf.format(start);
		this.end_date = sDf.format(end);
	}
	/**
	 * @return the end
	 */
	public String getEnd() {
		return end_date;
	}
	/**
	 * @return the start
	 */
	public String getStart() {
		return start_date;
	}
	
}
