/*
 * Shows a list in a dialog and reports the tapped row's position, or a cancel, to a
 * ListDialogListener. The rows come either from a given ListAdapter or from strings wrapped in an
 * ArrayAdapter. build inflates the list, attaches the adapter and registers this fragment as its
 * click listener. A tap reports the position and then closes the dialog, while the negative button
 * and a cancel both report dialogCancelled.
 */
package com.norraria.lib.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.norraria.lib.R;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.util.List;

public class ListDialogFragment extends EventDialogFragment implements AdapterView.OnItemClickListener {

	public static String TAG = "list_dialog";
	
	private ListDialogListener mListener;
	
	private ListView mListView;
	private ListAdapter mListAdapter;

	/**
	 * For the framework alone, after the process was killed; see EventDialogFragment.
	 */
	public ListDialogFragment() {
		this(null, null, null, null, null);
	}

	public ListDialogFragment(String title, String positive, String negative, ListAdapter adapter, ListDialogListener listener) {
		super(title, null, positive, negative, null, false);
		
		mListener = listener;
		mListAdapter = adapter;
	}
		
	public interface ListDialogListener {
		
		void itemSelected(int index);
		
		void dialogCancelled();
	}
	
	public static void show(FragmentActivity context, String title, String positive, String negative, ListAdapter adapter, ListDialogListener listener) {
	
		ListDialogFragment dialog = new ListDialogFragment(title, positive, negative, adapter, listener);

		dialog.show(context.getSupportFragmentManager(), TAG);
	}
	
	/**
	 * Builds the dialog from plain strings, with null positive and negative texts.
	 */
	public static void show(FragmentActivity context, String title, List<String> listitems, ListDialogListener listener) {
	
		ListDialogFragment dialog = new ListDialogFragment(context, title, null, null, listitems, listener);

		dialog.show(context.getSupportFragmentManager(), TAG);
	}
	
	public ListDialogFragment(Context context, String title, String positive, String negative, List<String> listitems, ListDialogListener listener) {
		super(title, null, positive, negative, null, false);
		
		mListener = listener;
		
		// Each string fills the title text view of one row, so position 2 in itemSelected means
		// listitems.get(2).
		mListAdapter = new ArrayAdapter<String>(context, R.layout.dialog_list_row_no_img, R.id.tv_dialog_list_row_title, listitems);
	}
	
	@Override
	public void onPositiveButtonClicked(int requestCode) {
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
	public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				
		if (mListener != null) {
			// The listener runs before dismiss, so it gets the position while the dialog is still
			// open.
			mListener.itemSelected(position);
		}
		
		dismiss();
	}
	
	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		super.build(builder);
				
		View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list, null);
		
		builder.setView(content);
		
		mListView = content.findViewById(R.id.lv_dialog);
		// When the layout has no list view, the rows are neither shown nor clickable.
		if (mListView!=null) {
			mListView.setAdapter(mListAdapter);
			mListView.setOnItemClickListener(this);
		}
		
		return builder;
	}
}
