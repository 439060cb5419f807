/*
 * Lets a fragment ask its host to start activities, with or without a result.
 */
package com.norraria.lib.fragment;

import android.content.Intent;

public interface FragmentToActivityLaunchListener {
	
	void startActivity(Intent intent);
	
	void startActivityForResult(Intent intent, int requestCode);
	
	void startActivityForFragmentResult(Intent intent, int requestCode);
}
