/*
 * One static helper that builds a system typeface by family name.
 */
package com.norraria.lib;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Gives text the system's Roboto ("sans-serif") face in the style of the typeface it had.
 */
public class FontUtils {

	public static Typeface getRobotoTypeface(Context context, Typeface typeface) {
		// A null typeface falls back to Typeface.NORMAL instead of throwing.
		return Typeface.create("sans-serif", typeface != null ? typeface.getStyle() : Typeface.NORMAL);
	}
}
