/*
 * Holds one partner_id, set once by the constructor and read only when the payload is serialized.
 */
package com.norraria.lib.web.webmodel;

/**
 * partner/configuration/details for one partner.
 */
public class PartnerRequestPayload extends BaseRequestPayload {
	private static final long serialVersionUID = 1L;
	private String partner_id;

	public PartnerRequestPayload(String partner_id) {
		this.partner_id = partner_id;
	}
}
