/*
 * Mutable holder with public fields and no behaviour: title and icon are for display, and the
 * remaining fields say what to launch.
 */
package com.norraria.lib;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One row of the custom "send to" list: a resolved activity, or an override intent started as is.
 */
public class ActivityIntentWrapper {
	public String title;
	public Drawable icon;
	public String activityName;
	public String packageName;
	public Intent overrideIntent;
}
