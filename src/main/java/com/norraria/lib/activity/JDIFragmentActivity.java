/*
 * AppCompat activity base that adds one launch helper.
 */
package com.norraria.lib.activity;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.norraria.lib.R;

/**
 * The activity base under its older name, kept for GridApplication.presentPassCode;
 * BaseFragmentActivity extends it.
 */
public class JDIFragmentActivity extends AppCompatActivity {

	/**
	 * Starts an activity with the app's own slide-up entry.
	 */
	public void startActivityDefaultAnim(Intent intent) {
		startActivity(intent);
		// Must come right after startActivity so the override applies to that transition; the
		// outgoing screen uses the dummy animation.
		overridePendingTransition(R.anim.slide_up_in, R.anim.dummy);
	}
}
