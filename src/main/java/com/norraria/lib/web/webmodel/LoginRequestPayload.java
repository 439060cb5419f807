/*
 * Parent of AuthRequestPayload and SignupRequestPayload, which pass email and password up through
 * this constructor and then add their own fields.
 */
package com.norraria.lib.web.webmodel;

/**
 * Email and password for auth/login; a password reset sends the email alone (a null password is
 * left out).
 */
public class LoginRequestPayload extends BaseRequestPayload {
	private static final long serialVersionUID = 1L;
	private String email;
	private String password;

	public LoginRequestPayload(String email, String password) {
		this.email = email;
		this.password = password;
	}
}
