/*
 * Holds a bonus-space request: a reason id and a free-text comment given at construction, with
 * reason_link set to BONUS_REASON_SHARE.
 */
package com.norraria.lib.web.webmodel;

public class BonusSpacePayload extends BaseRequestPayload {
	public static final int BONUS_REASON_EMAIL=1;
	public static final int BONUS_REASON_FACEBOOK=2;
	public static final int BONUS_REASON_TWITTER=3;
	public static final int BONUS_REASON_SHARE=5;
	private int reason_link=BONUS_REASON_SHARE;
	/**
	 * The constructor argument replaces this 0, and no setter exists.
	 */
	private int reason_id=0;
	private String comment;
	/**
	 * @param reason_id
	 * @param comment
	 */
	public BonusSpacePayload(int reason_id, String comment) {
		super();
		this.reason_id = reason_id;
		this.comment = comment;
	}
	
}
