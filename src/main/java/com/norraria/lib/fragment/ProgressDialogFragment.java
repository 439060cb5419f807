/*
 * Builds a dialog on EventDialogFragment whose only content is a ProgressBar. It is shown through
 * the static show helper under TAG and dismissed by whoever holds the returned fragment.
 */
package com.norraria.lib.fragment;

import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.model.BusEvent;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

/**
 * A dialog with a spinning progress bar that the user cannot close; the caller dismisses it when the work is
 * done.
 */
public class ProgressDialogFragment extends EventDialogFragment {
	public static String TAG = "progress_dialog";

	/**
	 * For the framework alone, after the process was killed; see EventDialogFragment.
	 */
	public ProgressDialogFragment() {
		this(null, null, null, null, null);
	}

	public ProgressDialogFragment(String title, String message, String positiveText, String negativeText, BusEvent event) {
		// All five values may be null; show passes only a message.
		super(title, message, positiveText, negativeText, event, false);
	}

	public static ProgressDialogFragment show(FragmentActivity activity, String message) {
		ProgressDialogFragment fragment = new ProgressDialogFragment(null, message, null, null, null);
		// TAG lets the fragment manager find this dialog later.
		fragment.show(activity.getSupportFragmentManager(), TAG);
		return fragment;
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		super.build(builder);
		// The spinner is set as the builder's custom view after the base has filled in the
		// builder.
		builder.setView(new ProgressBar(getActivity()));
		return builder;
	}
}
