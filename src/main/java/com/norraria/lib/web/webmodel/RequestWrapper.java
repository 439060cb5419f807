/*
 * Pairs a request payload with authentication data. Because of @SerializedName, Gson writes the
 * payload under the JSON key "params", and it writes auth under its field name.
 */
package com.norraria.lib.web.webmodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RequestWrapper implements Serializable {
	private static final long serialVersionUID = 6210331426198490477L;
	@SerializedName("params")
	private BaseRequestPayload payload;
	private AuthPayload auth;

	public RequestWrapper() {
		// Starts with an empty base payload, so payload is non-null after construction until
		// setPayload replaces it.
		setPayload(new BaseRequestPayload());
	}

	public BaseRequestPayload getPayload() {
		return payload;
	}

	public void setPayload(BaseRequestPayload payload) {
		this.payload = payload;
	}

	public AuthPayload getAuth() {
		return auth;
	}

	public void setAuth(AuthPayload auth) {
		this.auth = auth;
	}

	@Override
	public String toString() {
		return "RequestWrapper [payload=" + payload + ", auth=" + auth + "]";
	}

}
