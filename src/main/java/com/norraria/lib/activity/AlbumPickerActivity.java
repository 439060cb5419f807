/*
 * Sets the album picker layout and adds the picker fragment to its root container exactly once.
 */
package com.norraria.lib.activity;

import android.os.Bundle;

import com.norraria.lib.R;
import com.norraria.lib.service.ui.AlbumPickerFragment;

/**
 * Hosts the AlbumPickerFragment, which sets its own toolbar as the action bar and answers result
 * 11 when the albums are chosen.
 */
public class AlbumPickerActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_album_picker_activity);

		// On recreation the fragment manager restores the tagged fragment itself, so adding it
		// again here would stack a second picker on top.
		if (getSupportFragmentManager().findFragmentByTag("AlbumPickerFragment") == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.activity_album_root, new AlbumPickerFragment(), "AlbumPickerFragment")
					.commit();
		}
	}
}
