/*
 * Shows the details of one share in a single fragment that fills the content area. The fragment is
 * built from an intent extra: a resource id is preferred, then a share id, and with neither the
 * activity just finishes. After recreation, the fragment is found again by its tag and reattached
 * instead of being built anew. The Home item returns to DrawerActivity.
 */
package com.norraria.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.ShareDetailFragment;
import com.norraria.lib.fragment.WebAPIListFragment;
import com.norraria.util.ALog;

public class ShareDetailActivity extends BaseFragmentActivity implements WebAPIListFragment.RefreshListener
{
	/**
	 * Checked before EXTRA_KEY_SHARE_ID, so when an intent carries both, the resource id wins.
	 */
	public static final String	EXTRA_KEY_RESOURCE_ID	= "res_key";
	public static final String	EXTRA_KEY_SHARE_ID	= "share_key";
	/**
	 * Holds the fragment that was added or reattached; it stays null when onCreate finishes early
	 * because no id was given.
	 */
	ShareDetailFragment mFragment;
	/**
	 * A selected item with id 0 takes the refresh branch in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_REFRESH = 0;

	@Override
	protected boolean enableIndeterminateProgress()
	{
		return true;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		ALog.out();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_share_detail_activity);
		setActionBarTitle(getString(R.string.share));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The fragment manager restores tagged fragments on recreation, so looking one up first
		// avoids adding a second copy.
		ShareDetailFragment shareDetailFragment = (ShareDetailFragment) getSupportFragmentManager().findFragmentByTag("ShareDetailFragment");
		if (shareDetailFragment == null)
		{
			if (getIntent().getStringExtra(EXTRA_KEY_RESOURCE_ID) != null)
			{
				shareDetailFragment = ShareDetailFragment.newResourceInstance(getIntent().getStringExtra(EXTRA_KEY_RESOURCE_ID));
			}
			else if (getIntent().getStringExtra(EXTRA_KEY_SHARE_ID) != null)
			{
				shareDetailFragment = ShareDetailFragment.newInstance(getIntent().getStringExtra(EXTRA_KEY_SHARE_ID));
			}
			else
			{
				// With no id there is nothing to show; the return also skips the commit, so the
				// empty transaction is never applied.
				this.finish();
				return;
			}
			transaction.add(android.R.id.content, shareDetailFragment, "ShareDetailFragment");
		}
		else
		{
			transaction.attach(shareDetailFragment);
		}
		this.mFragment = shareDetailFragment;
		transaction.commit();
	}

	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch (item.getItemId())
		{
			// Logs, and logs again when a fragment is held, then lets the superclass decide the
			// return value.
			case MENU_ITEM_REFRESH:
				ALog.out();
				if (mFragment != null)
				{
					ALog.out();
				}
				return super.onOptionsItemSelected(item);
			case android.R.id.home:
				{
					Intent intent = new Intent(this, DrawerActivity.class);
					// With CLEAR_TOP, if a DrawerActivity is already in the task, the activities
					// above it are finished and it is reused instead of stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
