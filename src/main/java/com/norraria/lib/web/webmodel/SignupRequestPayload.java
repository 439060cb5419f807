/*
 * Adds only name; email and password are stored by the LoginRequestPayload constructor, which it
 * calls first.
 */
package com.norraria.lib.web.webmodel;

/**
 * account/create: the new account's email, password and name.
 */
public class SignupRequestPayload extends LoginRequestPayload {
	private static final long serialVersionUID = 1L;
	private String name;

	public SignupRequestPayload(String email, String password, String name) {
		super(email, password);
		this.name = name;
	}
}
