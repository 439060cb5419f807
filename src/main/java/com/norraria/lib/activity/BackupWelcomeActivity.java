/*
 * Two buttons share one click handler. Enable switches camera-roll backup on in the session, and
 * both buttons then close the screen.
 */
package com.norraria.lib.activity;

import android.os.Bundle;
import android.view.View;

import com.norraria.lib.R;
import com.norraria.lib.web.WebSession;

/**
 * Shown once after log-in: offers to switch on the camera-roll backup, which then starts at once.
 */
public class BackupWelcomeActivity extends BaseFragmentActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_backup_welcome);
		setActionBarTitle(getString(R.string.camera_sync));
		findViewById(R.id.btn_backup_welcome_enable).setOnClickListener(this);
		findViewById(R.id.btn_backup_welcome_skip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_backup_welcome_enable) {
			WebSession.getInstance().setShouldBackupCameraRoll(true, true);
		}
		// Skip finishes without touching the session, so the backup setting stays as it was.
		finish();
	}
}
