/*
 * The token, hash and time are set once in the constructor and never changed, and apart from
 * serialization toString is the only way they are read.
 */
package com.norraria.lib.web.webmodel;

import java.io.Serializable;

/**
 * Credentials sent beside every authenticated request: the session token, the request hash and the
 * unix time the hash was made with.
 */
public class AuthPayload implements Serializable {
	private static final long serialVersionUID = 1L;
	private String token;
	private String hash;
	/**
	 * An int, so this holds whole seconds, not milliseconds.
	 */
	private int time;

	public AuthPayload(String token, String hash, int time) {
		this.token = token;
		this.hash = hash;
		this.time = time;
	}

	@Override
	public String toString() {
		return "AuthPayload [token=" + token + ", hash=" + hash + ", time=" + time + "]";
	}
}
