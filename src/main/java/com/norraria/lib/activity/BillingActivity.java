package com.norraria.lib.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.BillingFragment;
import com.norraria.lib.fragment.WebAPIListFragment;

/**
 * Hosts the BillingFragment (billing history), opened from Settings. WebAPIFragment requires its
 * host to be a RefreshListener.
 */
public class BillingActivity extends BaseFragmentActivity implements WebAPIListFragment.RefreshListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.billing_history_title));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		BillingFragment fragment = (BillingFragment) getSupportFragmentManager().findFragmentByTag("BillingFragment");
		if (fragment == null) {
			transaction.add(android.R.id.content, new BillingFragment(), "BillingFragment");
		} else {
			transaction.attach(fragment);
		}
		transaction.commit();
	}
}
