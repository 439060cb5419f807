package com.norraria.lib.fragment;

import android.app.Dialog;
import android.os.Bundle;

import com.norraria.lib.R;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/**
 * A SimpleDialogFragment whose dialog uses the JDI_Dialog style.
 */
public class JDIDialogFragment extends SimpleDialogFragment {
	
	public JDIDialogFragment(String title, String message, String text1, String text2, boolean requiresInternet) { 
		super(title, message, text1, text2, requiresInternet);
	}
	
	public JDIDialogFragment(String title, String message, String text1, String text2, boolean requiresInternet, int requestCode) {
		super(title, message, text1, text2, requiresInternet, requestCode);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Builds a bare Dialog with the app style in place of the default dialog.
		Dialog d = new Dialog(getActivity(), R.style.JDI_Dialog);
				
		return d;
	}
}
