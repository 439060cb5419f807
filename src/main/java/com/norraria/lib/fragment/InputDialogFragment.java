/*
 * Dialog with one text field that reports either the typed text or a cancel to an
 * InputDialogListener. build inflates the field and sets its hint. The positive button sends the
 * field's current text, while the negative button and a cancel both call dialogCancelled.
 */
package com.norraria.lib.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.R;
import com.norraria.lib.model.BusEvent;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class InputDialogFragment extends EventDialogFragment {

	public static String TAG = "edittext_dialog";
	
	private InputDialogListener mListener;
	
	private EditText mEditText;
	private String mHint;

	/**
	 * For the framework alone, after the process was killed; see EventDialogFragment.
	 */
	public InputDialogFragment() {
		this(null, null, null, null, null, null, null);
	}

	public InputDialogFragment(String title, String message, String positive, String negative, BusEvent sourceEvent, String hint, InputDialogListener listener) {
		// cancelable is always passed as false; show also passes a null message and a null source
		// event.
		super(title, message, positive, negative, sourceEvent, false);
		
		mListener = listener;
		mHint = hint;
	}
	
	public interface InputDialogListener {
		
		void dialogSubmitted(String input);
		
		void dialogCancelled();
	}
	
	public static void show(FragmentActivity context, String title, String positive, String negative, String hint, InputDialogListener listener) {
	
		InputDialogFragment dialog = new InputDialogFragment(title, null, positive, negative, null, hint, listener);

		dialog.show(context.getSupportFragmentManager(), TAG);
	}
	
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// mEditText is set in build, so before build runs, or when the layout lacks the field,
		// nothing is reported.
		if (mEditText != null && mListener != null) {
			mListener.dialogSubmitted(mEditText.getText().toString());
		}
	}
	
	@Override
	public void onNegativeButtonClicked(int requestCode) {
		if (mListener != null) {
			mListener.dialogCancelled();
		}
	}
	
	@Override
	public void onCancelled(int requestCode) {
		if (mListener != null) {
			mListener.dialogCancelled();
		}
	}
	
	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		super.build(builder);
				
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.layout_input_dialog, null);
		
		builder.setView(content);
		
		mEditText = content.findViewById(R.id.et_dialog_input);
		if (mEditText != null) {
			// A null hint, as the no-argument constructor leaves it, shows no hint.
			mEditText.setHint(mHint);
		}
		
		return builder;
	}
}
