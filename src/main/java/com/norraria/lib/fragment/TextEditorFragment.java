/*
 * Shows a single text field under a toolbar installed as the action bar, and lets the host read
 * what was typed.
 */
package com.norraria.lib.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norraria.lib.R;

public class TextEditorFragment extends BaseFragment {
	private EditText textField;
	
	public TextEditorFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_text_editor, container, false);
		textField = view.findViewById(R.id.et_text_editor);
		
		// retrieve the Toolbar from the layout and set it as the ActionBar
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Returns null before onCreateView has run, otherwise the field's current contents, which may
	 * be empty.
	 */
	public String getEditedText() {
		String text = null;
		
		if (textField != null) {
			text = textField.getText().toString();
		}
		
		return text;
	}
}
