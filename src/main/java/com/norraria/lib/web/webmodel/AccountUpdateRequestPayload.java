/*
 * Fixed once built: the constructor copies each argument into a private field with no getter or
 * setter, so the values are read only when the object is serialized.
 */
package com.norraria.lib.web.webmodel;

/**
 * account/setdetails: only the non-null fields are sent.
 */
public class AccountUpdateRequestPayload extends BaseRequestPayload {
	private static final long serialVersionUID = 1L;
	private String email;
	private String password;
	private String name;
	private String phone_number;
	private String phone_number_alt;

	public AccountUpdateRequestPayload(String email, String password, String name, String phone_number,
			String phone_number_alt) {
		this.email = email;
		this.password = password;
		this.name = name;
		this.phone_number = phone_number;
		this.phone_number_alt = phone_number_alt;
	}
}
