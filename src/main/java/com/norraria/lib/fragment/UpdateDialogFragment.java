/*
 * Offers an update and, on the positive button, opens the given update URL in whatever activity
 * handles viewing it; if none does, nothing happens. When stopped, it clears the session's flag
 * that an update dialog is showing.
 */
package com.norraria.lib.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.model.BusEvent;
import com.norraria.lib.web.WebSession;

public class UpdateDialogFragment extends EventDialogFragment {
	/**
	 * Tag under which the dialog is added to the fragment manager.
	 */
	public static String TAG = "update_dialog";

	private String mUpdateURL;
	
	public static void show(FragmentActivity activity, String title, String message, String positiveButton, String negativeButton, BusEvent event, String updateURL) {
		UpdateDialogFragment fragment = new UpdateDialogFragment(title, message, positiveButton, negativeButton, event, updateURL);
		fragment.show(activity.getSupportFragmentManager(), TAG);
	}
	
	/**
	 * For the framework alone, after the process was killed; see EventDialogFragment.
	 */
	public UpdateDialogFragment() {
		// With no update URL, the positive button does nothing.
		this(null, null, null, null, null, null);
	}

	public UpdateDialogFragment(String title, String message, String positiveButton, String negativeButton, BusEvent event, String updateURL) {
		super(title, message, positiveButton, negativeButton, event, false);
		mUpdateURL = updateURL;
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		if (mUpdateURL != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(mUpdateURL));
			try {
				// An ActivityNotFoundException is swallowed, so the dialog simply closes.
				startActivity(intent);
			}
			catch (ActivityNotFoundException anfe) {
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Runs however the dialog is closed, so the session flag is cleared every time it stops.
		WebSession.getInstance().setDisplayingUpdateDialog(false);
	}
}
