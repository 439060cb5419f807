/*
 * Holds one request name/value pair, turning a null value into an empty string, and gives raw or
 * URL-encoded "name=value" text.
 */
package com.norraria.lib.web;

import java.net.URLEncoder;

import org.apache.http.message.BasicNameValuePair;

public class RequestParameter extends BasicNameValuePair {

	public RequestParameter(String key, Object value) {
		super(key, value != null ? value.toString() : "");
	}

	public String toString() {
		return getName() + "=" + getValue();
	}

	public String urlEncodedPair() {
		// Uses the platform's default charset, and spaces become "+".
		return URLEncoder.encode(getName()) + "=" + URLEncoder.encode(getValue());
	}
	
}
