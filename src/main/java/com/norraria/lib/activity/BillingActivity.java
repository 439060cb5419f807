/*
 * Titles the screen and adds a BillingFragment under the content view, or reattaches the one
 * restored under its tag.
 */
package com.norraria.lib.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.BillingFragment;

/**
 * Hosts the BillingFragment (billing history), opened from Settings.
 */
public class BillingActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.billing_history_title));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		BillingFragment fragment = (BillingFragment) getSupportFragmentManager().findFragmentByTag("BillingFragment");
		// The tag lookup keeps recreation from adding a second fragment on top of the restored
		// one.
		if (fragment == null) {
			transaction.add(android.R.id.content, new BillingFragment(), "BillingFragment");
		} else {
			transaction.attach(fragment);
		}
		transaction.commit();
	}
}
