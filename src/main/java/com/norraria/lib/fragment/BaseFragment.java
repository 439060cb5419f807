/*
 * Base fragment with a no-op hook for broadcasts forwarded by the host activity, and a launch
 * method that routes activity results back to the calling fragment.
 */
package com.norraria.lib.fragment;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments. The host activity hands broadcasts on through forwardIntentAction.
 */
public class BaseFragment extends Fragment implements FragmentToActivityLaunchListener {

	/**
	 * Does nothing here; a fragment that follows broadcasts overrides it.
	 */
	public void forwardIntentAction(Intent intent) {
	}

	/**
	 * Starts from the fragment, so the result comes back to this fragment's onActivityResult.
	 */
	@Override
	public void startActivityForFragmentResult(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}
}
