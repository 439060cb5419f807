/*
 * Points the GCM broadcast receiver at GCMIntentService by returning its class name, logging the
 * name on each call.
 */
package com.norraria.lib.service;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.norraria.util.ALog;

public class JDIReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        String className = GCMIntentService.class.getName();
        ALog.out(className);
        return className;
    }
}
