/*
 * Runs a two-step passcode setup by putting a fresh PasscodeFragment in for each step and moving
 * between steps from the fragment's callbacks. Set-first goes on to confirm, a mismatch goes back
 * to choose, and a confirmed code finishes the screen.
 */
package com.norraria.lib.activity;

import android.os.Bundle;

import com.norraria.lib.fragment.PasscodeFragment;

/**
 * Sets a passcode in two steps with PasscodeFragment: choose it, then confirm it. A confirmation
 * that does not match starts again from the first step; a match closes the screen.
 */
public class PasscodeSetActivity extends BaseFragmentActivity implements PasscodeFragment.PasscodeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showStep(true);
	}

	/**
	 * The fragment's mode must be set before its view is created, so each step is a new fragment.
	 */
	private void showStep(boolean choose) {
		PasscodeFragment fragment = new PasscodeFragment(this);
		if (choose) {
			fragment.setSetMode(true);
		} else {
			fragment.setConfirmMode(true);
		}
		// Replace rather than add, so the previous step's fragment is removed and only one is ever
		// in the content view.
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, fragment, "PasscodeFragment")
				.commit();
	}

	@Override
	public void OnPassCodeSetFirst() {
		showStep(false);
	}

	@Override
	public void OnPassCodeConfirmed() {
		finish();
	}

	@Override
	public void OnPassCodeMisMatch() {
		showStep(true);
	}

	/**
	 * The unlock callbacks do nothing here; only the set, confirm and mismatch callbacks change
	 * the step.
	 */
	@Override
	public void OnPassCodeEntered() {
	}

	@Override
	public int OnPassCodeFailed() {
		return -1;
	}
}
