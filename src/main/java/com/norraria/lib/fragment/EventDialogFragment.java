package com.norraria.lib.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norraria.lib.R;
import com.norraria.lib.model.BusEvent;
import com.norraria.util.ALog;

/**
 * Ties a dialog to a BusEvent and marks that event consumed when the dialog closes.
 */
public class EventDialogFragment extends JDIDialogFragment {

	private BusEvent sourceEvent;
	
	/**
	 * For the framework alone, which re-creates a shown dialog this way after the process was
	 * killed. The texts, event and listener are gone by then, so onCreate closes it.
	 */
	public EventDialogFragment() {
		this(null, null, null, null, null, false);
	}
	
	public EventDialogFragment(String title, String message, String positiveText, String negativeText, BusEvent sourceEvent, boolean cancelable) {
		super(title, message, positiveText, negativeText, cancelable);
		
		this.sourceEvent = sourceEvent;
		// Retained so that sourceEvent survives a configuration change.
		setRetainInstance(true);
	}
	
	public EventDialogFragment(String title, String message, String positiveText, String negativeText, int requestCode, BusEvent sourceEvent, boolean cancelable) {
		super(title, message, positiveText, negativeText, cancelable, requestCode);
		
		this.sourceEvent = sourceEvent;
		setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained dialog is created again with saved state only after the process was killed,
		// through the constructor above, so it has nothing left to show.
		if (savedInstanceState != null) {
			dismiss();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity(), R.style.JDI_Dialog);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);

		// Cancel and dismiss both mark the event, so either way of closing consumes it. A null
		// event is skipped.
		if (sourceEvent != null) {
			sourceEvent.setConsumed(true);
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		ALog.out();

		if (sourceEvent != null) {
			sourceEvent.setConsumed(true);
		}
	}
	
	public void setSourceEvent(BusEvent event) {
		sourceEvent = event;
	}
	
	public BusEvent getSourceEvent() {
		return sourceEvent;
	}
}
