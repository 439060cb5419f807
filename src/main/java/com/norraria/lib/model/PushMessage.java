/*
 * Turns a push notification's extras into a typed message in one step through fromBundle; after
 * that the fields are only read through getters.
 */
package com.norraria.lib.model;

import android.os.Bundle;

/**
 * A push message, read from the extras "type", "user_id", "body" and "endpoint".
 */
public class PushMessage {
	public enum PushMessageType {
		Expiry,
		Unknown
	}

	private PushMessageType type;
	private String userID;
	private String body;
	private String endpoint;

	public static PushMessage fromBundle(Bundle extras) {
		// Null extras give a null message rather than an empty one, so callers must check the
		// result.
		if (extras == null) {
			return null;
		}
		PushMessage msg = new PushMessage();
		// A missing "type" extra or one that names no constant leaves Unknown; the match ignores
		// case, so "expiry" and "EXPIRY" both give Expiry.
		msg.type = PushMessageType.Unknown;
		for (PushMessageType t : PushMessageType.values()) {
			if (t.name().equalsIgnoreCase(extras.getString("type"))) {
				msg.type = t;
			}
		}
		msg.userID = extras.getString("user_id");
		msg.body = extras.getString("body");
		msg.endpoint = extras.getString("endpoint");
		return msg;
	}

	public PushMessageType getType() {
		return type;
	}
	public String getUserID() {
		return userID;
	}
	public String getBody() {
		return body;
	}
	public String getEndpoint() {
		return endpoint;
	}
}
