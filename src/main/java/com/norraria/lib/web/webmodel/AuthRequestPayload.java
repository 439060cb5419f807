/*
 * Extends the login payload, so email and password go through the LoginRequestPayload constructor
 * and end up beside the five device fields in one serialized object; no getters are added, so code
 * never reads them back.
 */
package com.norraria.lib.web.webmodel;

/**
 * auth/request: the account plus the device the session is opened for.
 */
public class AuthRequestPayload extends LoginRequestPayload {
	private static final long serialVersionUID = 1L;
	private String device_name;
	private String device_type;
	private String computer_identify;
	private String os;
	private String partner_id;

	public AuthRequestPayload(String email, String password, String device_name, String device_type,
			String computer_identify, String os, String partner_id) {
		super(email, password);
		this.device_name = device_name;
		this.device_type = device_type;
		this.computer_identify = computer_identify;
		this.os = os;
		this.partner_id = partner_id;
	}
}
