/*
 * The payload stays an untyped JsonElement, so one wrapper class fits every answer and the model
 * type is chosen later.
 */
package com.norraria.lib.web.webmodel;

import com.google.gson.JsonElement;

/**
 * Envelope of every answer: the outcome under "error" and the result under "payload".
 */
public class ResponseWrapper {
	private ErrorResponse error;
	private JsonElement payload;

	public ErrorResponse getError() {
		return error;
	}
	public JsonElement getPayload() {
		return payload;
	}
}
