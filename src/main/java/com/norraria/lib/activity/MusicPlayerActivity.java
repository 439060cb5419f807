/*
 * Shows the music player fragment full screen under a "now playing" title and adds one overflow
 * menu entry. Selecting that entry calls toggleHelp on the same fragment. onCreate must have run
 * before any menu selection, since it is what sets mFragment.
 */
package com.norraria.lib.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentTransaction;

import com.norraria.lib.R;
import com.norraria.lib.fragment.MusicPlayerFragment;

/**
 * Hosts the MusicPlayerFragment. Its overflow item shows or hides the player's help pages.
 */
public class MusicPlayerActivity extends BaseFragmentActivity {

	private static final int MENU_ITEM_HELP = 0;

	private MusicPlayerFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarTitle(getString(R.string.now_playing));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Looked up by tag first, so that after recreation the restored fragment is reused rather
		// than a second one being stacked on it.
		MusicPlayerFragment fragment = (MusicPlayerFragment) getSupportFragmentManager().findFragmentByTag("MusicPlayerFragment");
		if (fragment == null) {
			fragment = new MusicPlayerFragment();
			transaction.add(android.R.id.content, fragment, "MusicPlayerFragment");
		} else {
			transaction.attach(fragment);
		}
		mFragment = fragment;
		transaction.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem help = menu.add(Menu.NONE, MENU_ITEM_HELP, Menu.NONE, R.string.music_player_help);
		// Never shown as an action button, so the entry appears only in the overflow menu.
		MenuItemCompat.setShowAsAction(help, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ITEM_HELP) {
			mFragment.toggleHelp();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
