/*
 * Static helpers that read the ConnectivityManager's active network.
 */
package com.norraria.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Questions about the device's network connection.
 */
public class Connectivity {

	public static boolean isConnectedOverWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the result is false; a connected mobile or other non-Wi-Fi
		// network also gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
