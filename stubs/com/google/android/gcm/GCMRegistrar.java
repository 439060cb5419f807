package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * A stand-in for the GCM client library's GCMRegistrar, and for Google's push service it asks,
 * which cannot be had. A register call is answered as the service would: a REGISTRATION broadcast
 * to the app's receiver, carrying a new registration id in "registration_id".
 */
public final class GCMRegistrar {

	private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	/**
	 * The sender ids are ignored here, while the library sends them with its request.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra("registration_id", UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}
}
