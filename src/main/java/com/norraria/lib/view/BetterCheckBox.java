/*
 * Keeps its own copy of the change listener so silentlySetChecked can detach it, change the state
 * and attach it again.
 */
package com.norraria.lib.view;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Wraps a CheckBox so its state can be set from code without firing the change listener.
 */
public class BetterCheckBox {

	private CheckBox mCheckBox;
	/**
	 * Must be set through setOnCheckedChangeListener here, not on the CheckBox directly, or
	 * silentlySetChecked would reattach a stale or null listener.
	 */
	private CompoundButton.OnCheckedChangeListener mListener;

	public BetterCheckBox(Context context, CheckBox checkBox) {
		mCheckBox = checkBox;
	}

	public CheckBox getCheckBox() {
		return mCheckBox;
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mListener = listener;
		mCheckBox.setOnCheckedChangeListener(listener);
	}

	public void silentlySetChecked(boolean checked) {
		mCheckBox.setOnCheckedChangeListener(null);
		mCheckBox.setChecked(checked);
		// Reattached after the change, so the user's next toggle is reported again.
		mCheckBox.setOnCheckedChangeListener(mListener);
	}
}
