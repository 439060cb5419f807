package com.norraria.lib.web.webmodel;

/**
 * Paging request with no constructor: limit is 0, include_detail is false, and start_from and
 * folder_id are null until set.
 */
public class PagedResourceListRequestPayload extends BaseRequestPayload {
	private static final long serialVersionUID = -6248441680417276227L;
	/**
	 * Cursor for where the next page starts; null asks from the beginning.
	 */
	private String start_from;
	private boolean include_detail;
	private int limit;
	private String folder_id;
	/**
	 * @return the start_from
	 */
	public String getStart_from() {
		return start_from;
	}
	/**
	 * @param start_from the start_from to set
	 */
	public void setStart_from(String start_from) {
		this.start_from = start_from;
	}
	/**
	 * @return the limit
	 */
	public int getLimit() {
		return limit;
	}
	/**
	 * @param limit the limit to set
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}
	/**
	 * @return the include_detail
	 */
	public boolean isInclude_detail() {
		return include_detail;
	}
	/**
	 * @param include_detail the include_detail to set
	 */
	public void setInclude_detail(boolean include_detail) {
		this.include_detail = include_detail;
	}
	/**
	 * @return the folder_id
	 */
	public String getFolder_id() {
		return folder_id;
	}
	/**
	 * @param folder_id the folder_id to set
	 */
	public void setFolder_id(String folder_id) {
		this.folder_id = folder_id;
	}
	
	

}
