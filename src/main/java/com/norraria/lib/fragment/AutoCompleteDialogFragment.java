/*
 * Shows an input dialog built around an AutoCompleteTextView, offers suggestions from an optional
 * ArrayAdapter, and reports the typed text or a cancel to an InputDialogListener. The constructor
 * decides whether suggestions will be used. build inflates the view and wires the hint, the
 * adapter and a focus listener that opens the dropdown. The edit text exists only after build has
 * run, which is why the positive handler checks it before reading.
 */
package com.norraria.lib.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.R;
import com.norraria.lib.model.BusEvent;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class AutoCompleteDialogFragment extends EventDialogFragment implements View.OnFocusChangeListener {
    public static String TAG = "autocomptext_dialog";
    private InputDialogListener mListener;

    private AutoCompleteTextView mEditText;

    /** Hint to be shown in edit text */
    private String mHint;

    /**
     * Null unless the constructor received an adapter with at least one item; for example, an
     * adapter holding 0 items at construction leaves this null, so build never attaches it, even
     * if items are added later.
     */
    private ArrayAdapter<String> mListAdapter;

    /**
     * For the framework alone, after the process was killed; see EventDialogFragment.
     */
    public AutoCompleteDialogFragment() {
        this(null, null, null, null, null, null, null, null);
    }

    /**
     * Unlike AlertDialogFragment's six-argument form, this passes true as the last superclass
     * argument; any adapter that is null or empty is dropped here.
     */
    public AutoCompleteDialogFragment(String title, String message, String positiveText, String negativeText, BusEvent evt, String hint, ArrayAdapter<String> adapter, InputDialogListener listener) {
        super(title, message, positiveText, negativeText, evt, true);
        this.mListener = listener;
        this.mHint = hint;
        if (adapter != null && adapter.getCount() > 0) {
            mListAdapter = adapter;
        }
    }

    /**
     * Opening the dropdown on focus shows suggestions before anything is typed; focus changes on
     * other views, and loss of focus, are ignored.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == mEditText && hasFocus) {
            mEditText.showDropDown();
        }
    }

    public interface InputDialogListener {
        void dialogSubmitted(String inputValue);
        void dialogCancelled();
    }

    public static void show(FragmentActivity fragmentActivity, String title, String positiveText, String negativeText, String hint, ArrayAdapter<String> adapter, InputDialogListener listener) {
        AutoCompleteDialogFragment fragment = new AutoCompleteDialogFragment(title, null, positiveText, negativeText, null, hint, adapter, listener);
        fragment.show(fragmentActivity.getSupportFragmentManager(), TAG);
    }

    /**
     * Submits only when build has already found the edit text and a listener is set; otherwise the
     * click is dropped, and the text is sent exactly as typed.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (mEditText != null && mListener != null) {
            mListener.dialogSubmitted(mEditText.getText().toString());
        }
    }

    /**
     * The negative button and a cancel both end in dialogCancelled, so the listener cannot tell
     * one from the other.
     */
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

    /**
     * Runs super.build first, so the superclass's configuration is applied before the custom view
     * is set; inflating with a null root means the layout's root parameters are not taken from any
     * parent.
     */
    @Override
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        super.build(builder);
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.layout_autoinput_dialog, null);
        builder.setView(v);

        mEditText = v.findViewById(R.id.et_dialog_autoinput);
        if (mEditText != null) {
            mEditText.setHint(mHint);
            if (mListAdapter != null) {
                mEditText.setAdapter(mListAdapter);
            }
            mEditText.setOnFocusChangeListener(this);
        }
        return builder;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
