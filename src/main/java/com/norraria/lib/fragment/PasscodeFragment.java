/*
 * Four-digit passcode keypad that runs in one of three modes: choosing a new passcode, confirming
 * it, or entering it to unlock. Digit and delete buttons edit a buffer of up to four characters,
 * and every press redraws the four masked fields. The fourth digit hands the buffer to WebSession
 * and reports the outcome to a PasscodeListener. Set the mode flags before the view is created,
 * because onCreateView picks the prompt from them and appendButtonPress reads them again on every
 * completed entry.
 */
package com.norraria.lib.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.norraria.lib.R;
import com.norraria.lib.view.TypedTextView;
import com.norraria.lib.web.SkinManager;
import com.norraria.lib.web.WebSession;

public class PasscodeFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Masked indicator views: field i shows "*" while i is less than the buffer length. With two
	 * digits entered, fields 0 and 1 show "*" and fields 2 and 3 are blank.
	 */
	private static int[] fields = {R.id.tv_pass_field_one, R.id.tv_pass_field_two, R.id.tv_pass_field_three, R.id.tv_pass_field_four};
	private static int[] buttons = {R.id.btn_pad_zero, R.id.btn_pad_one, R.id.btn_pad_two, R.id.btn_pad_three, R.id.btn_pad_four,
									R.id.btn_pad_five, R.id.btn_pad_six, R.id.btn_pad_seven, R.id.btn_pad_eight, R.id.btn_pad_nine, 
									R.id.btn_pad_delete};
	
	/**
	 * Set mode is tested before confirm mode, both here and in appendButtonPress, so set mode wins
	 * if both flags are true.
	 */
	private boolean setMode = false;
	private boolean confirmMode = false;
	
	private TypedTextView tvError;
	
	public interface PasscodeListener {
		void OnPassCodeEntered();
		/**
		 * Returns the number of attempts left. A negative value, or no listener at all, makes the
		 * fragment show the generic retry message.
		 */
		int OnPassCodeFailed();
		void OnPassCodeSetFirst();
		void OnPassCodeConfirmed();
		void OnPassCodeMisMatch();
 	}
	private PasscodeListener mListener;
	
	public PasscodeFragment() {
		
	}
	
	public PasscodeFragment(PasscodeListener listener) {
		mListener = listener;
	}
	
	/**
	 * Holds at most four digit characters, and is cleared on every resume and after a failed
	 * unlock.
	 */
	private StringBuilder enteredString = new StringBuilder();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_passcode, container, false);
		
		if(getActivity() != null) {
			if(SkinManager.enableResellerSkin(getActivity()))
				((ImageView)rootView.findViewById(R.id.passcode_logo_imageview)).setImageDrawable(SkinManager.getBrandLogo(getActivity()));
		}
		
		tvError = rootView.findViewById(R.id.tv_passcode_message);

		if(setMode) {
			tvError.setTextColor(Color.BLACK);
			tvError.setText(R.string.please_choose_a_passcode);
		}
		else if(confirmMode){
			tvError.setTextColor(Color.BLACK);
			tvError.setText(R.string.please_confirm_your_passcode);
		}
		else {
			tvError.setTextColor(Color.BLACK);
			tvError.setText(R.string.please_enter_your_passcode);
		}
		
		// Registers this fragment for all eleven keypad buttons; onClick tells them apart by id.
		for(int i=0;i<buttons.length;i++) {
			Button b = rootView.findViewById(buttons[i]);
			b.setOnClickListener(this);
		}
		
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		enteredString.setLength(0);
	}
	
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.btn_pad_zero || v.getId() == R.id.btn_pad_one || v.getId() == R.id.btn_pad_two ||
		   v.getId() == R.id.btn_pad_three || v.getId() == R.id.btn_pad_four || v.getId() == R.id.btn_pad_five ||
		   v.getId() == R.id.btn_pad_six || v.getId() == R.id.btn_pad_seven || v.getId() == R.id.btn_pad_eight ||
		   v.getId() == R.id.btn_pad_nine) {
			// The button's own label is what gets appended, so the layout's button texts define
			// the digits.
			appendButtonPress(((Button)v).getText().toString());
		}
		else if(v.getId() == R.id.btn_pad_delete) {
			if(enteredString.length() > 0) {
				enteredString.deleteCharAt(enteredString.length()-1);
			}
		}
		// Redraws after every press, including a failed unlock, which has already emptied the
		// buffer and so blanks all four fields.
		updateFields();	
	}
	
	private void appendButtonPress(String digit) {
		
		if(enteredString.length() < 4) {
			enteredString.append(digit);
		}
		
		// A press made while four digits are already held appends nothing but still reaches this
		// check with the same four digits.
		if(enteredString.length() == 4) {
			if(setMode) {
				WebSession.getInstance().storeTmpPassCode(enteredString.toString());
				if(mListener != null) mListener.OnPassCodeSetFirst();
			}
			else if(confirmMode) {
				boolean match = WebSession.getInstance().storePassCode(enteredString.toString());
				if(match) {
					if(mListener != null) mListener.OnPassCodeConfirmed();
				}
				else {
					Toast.makeText(getActivity(), R.string.passcodes_did_not_match_please_try_again, Toast.LENGTH_SHORT).show();
					if(mListener != null) mListener.OnPassCodeMisMatch();
				}
			}
			else {
				boolean passed = WebSession.getInstance().validatePasscode(enteredString.toString());
				if(!passed) {
					// Turns the message red; later attempts leave the colour red.
					tvError.setTextColor(0xffcc0000);
					enteredString.setLength(0);
					
					int remaining = -1;
					if(mListener != null) remaining = mListener.OnPassCodeFailed();
					
					// For example, a listener returning 2 fills the %d placeholder with 2; a
					// return of 0 still takes this branch.
					if(remaining >= 0) tvError.setText(String.format(getActivity().getString(R.string.invalid_passcode_you_have_d_more_attempts_until_you_are_logged_out), remaining));
					else tvError.setText(R.string.invalid_passcode_please_try_again);
				}
				else if(mListener != null) {
					mListener.OnPassCodeEntered();
				}
			}
		}
	}
	
	private void updateFields() {
		for(int i=0;i<fields.length;i++) {
			// Relies on the fragment's view existing, which holds while its buttons can be
			// clicked.
			TypedTextView tvField = getView().findViewById(fields[i]);
			if(i < enteredString.length()) tvField.setText("*");
			else tvField.setText("");
		}
	}


	public void setSetMode(boolean b) {
		setMode = b;
	}
	
	public void setConfirmMode(boolean b) {
		confirmMode = b;
	}

	public PasscodeListener getListener() {
		return mListener;
	}

	public void setListener(PasscodeListener listener) {
		this.mListener = listener;
	}
}
