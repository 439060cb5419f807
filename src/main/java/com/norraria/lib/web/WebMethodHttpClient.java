/*
 * Creates a fresh DefaultHttpClient per call, differing only in whether it follows redirects; a
 * caller may replace its params afterwards, as the upload PUT does.
 */
package com.norraria.lib.web;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Builds the Apache client every web call runs on.
 */
public class WebMethodHttpClient {

	public static HttpClient newInstance(boolean followRedirects) {
		DefaultHttpClient client = new DefaultHttpClient();
		// With false, a redirect response is returned to the caller instead of being followed.
		HttpClientParams.setRedirecting(client.getParams(), followRedirects);
		return client;
	}
}
