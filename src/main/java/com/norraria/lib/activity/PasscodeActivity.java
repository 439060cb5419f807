/*
 * Shows a PasscodeFragment and reacts to its callbacks. The intent's "request-sent" extra, read
 * once in onCreate, decides whether this screen acts as the lock or as the turn-off check from
 * Settings. Failed attempts are counted by the shared WebSession, not by this screen.
 */
package com.norraria.lib.activity;

import android.os.Bundle;

import com.norraria.lib.fragment.PasscodeFragment;
import com.norraria.lib.web.WebSession;

/**
 * Asks for the passcode. As the lock (GridApplication.presentPassCode) it closes once the right
 * code is entered, and Back only sends the app to the background. Started from Settings with
 * "request-sent" 10, the right code answers result 11, which turns the passcode off. After
 * MAX_ATTEMPTS wrong codes, counted by the session across lock screens, the user is logged out.
 */
public class PasscodeActivity extends BaseFragmentActivity implements PasscodeFragment.PasscodeListener {

	private static final int MAX_ATTEMPTS = 5;

	private boolean mDisableRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any value other than 10, including a missing extra, means lock mode.
		mDisableRequest = getIntent().getIntExtra("request-sent", 0) == 10;
		// A fragment restored by the framework has lost its listener, so a new one always goes in.
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PasscodeFragment(this), "PasscodeFragment")
				.commit();
	}

	@Override
	public void onBackPressed() {
		if (mDisableRequest) {
			super.onBackPressed();
		} else {
			// Backgrounds the whole task instead of finishing, so the lock stays on top and the
			// screens below it cannot be reached.
			moveTaskToBack(true);
		}
	}

	@Override
	public void OnPassCodeEntered() {
		if (mDisableRequest) {
			setResult(11);
		}
		finish();
	}

	@Override
	public int OnPassCodeFailed() {
		// Whatever passcodeFailed returns is taken as the failures so far: 3 leaves 2, while 5 or
		// more gives 0 or less and logs the user out.
		int remaining = MAX_ATTEMPTS - WebSession.getInstance().passcodeFailed();
		if (remaining <= 0) {
			WebSession.getInstance().logout(this, false);
			finish();
			return 0;
		}
		return remaining;
	}

	@Override
	public void OnPassCodeSetFirst() {
	}

	@Override
	public void OnPassCodeConfirmed() {
	}

	@Override
	public void OnPassCodeMisMatch() {
	}
}
