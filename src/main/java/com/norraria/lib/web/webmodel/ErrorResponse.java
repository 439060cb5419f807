/*
 * Has no setters, so only deserialization fills it, and a missing code reads as 0, not 200.
 */
package com.norraria.lib.web.webmodel;

/**
 * Outcome of a call or of one item in it: code 200 means success.
 */
public class ErrorResponse {
	private int code;
	private String message;

	public int getCode() {
		return code;
	}
	public String getMessage() {
		return message;
	}
}
