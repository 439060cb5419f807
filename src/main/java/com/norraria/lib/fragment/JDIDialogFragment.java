/*
 * Base dialog that hands its texts, cancel flag and optional request code straight to
 * SimpleDialogFragment.
 */
package com.norraria.lib.fragment;

import android.app.Dialog;
import android.os.Bundle;

import com.norraria.lib.R;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

public class JDIDialogFragment extends SimpleDialogFragment {
	
	public JDIDialogFragment(String title, String message, String positiveText, String negativeText, boolean cancelable) { 
		super(title, message, positiveText, negativeText, cancelable);
	}
	
	public JDIDialogFragment(String title, String message, String positiveText, String negativeText, boolean cancelable, int requestCode) {
		super(title, message, positiveText, negativeText, cancelable, requestCode);
	}
	
	/**
	 * Every dialog is a plain Dialog in the JDI_Dialog style, so subclasses get that style without
	 * overriding this.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), R.style.JDI_Dialog);
	}
}
