/*
 * Builds a non-cancellable alert from the serialized AlbumOrPhotoForDeletion list in its
 * arguments, one name per line. The choice goes through one callback: true means delete and false
 * means keep. Back presses and outside taps do not close it, so the dialog ends through one of the
 * two buttons.
 */
package com.norraria.lib.service.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.norraria.lib.R;
import com.norraria.lib.model.AlbumOrPhotoForDeletion;

import java.util.List;

/**
 * Lists the albums and photos (argument "DELETION_FILES") that were taken out of the backup and
 * asks whether their copies in the cloud are deleted. The answer goes to the listener.
 */
public class FileOrFolderDeleteConfirmDialogFragment extends DialogFragment {

	public interface FileOrFolderDeleteConfirmListener {
		void onFileOrFolderDeleteConfirm(boolean deleteAlbum);
	}

	private FileOrFolderDeleteConfirmListener mListener;

	public void setListener(FileOrFolderDeleteConfirmListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments must hold this key with a non-null list; an empty list gives an empty
		// message.
		@SuppressWarnings("unchecked")
		List<AlbumOrPhotoForDeletion> items = (List<AlbumOrPhotoForDeletion>) getArguments().getSerializable("DELETION_FILES");
		StringBuilder names = new StringBuilder();
		for (AlbumOrPhotoForDeletion item : items) {
			// The newline goes between names, not after the last one.
			if (names.length() > 0) {
				names.append('\n');
			}
			names.append(item.getAlbumOrPhotoName());
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.delete_from_backup_title)
				.setMessage(names)
				.setPositiveButton(R.string.delete_from_backup_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A listener must be set before a button is pressed, since it is called
						// without a null check.
						mListener.onFileOrFolderDeleteConfirm(true);
					}
				})
				.setNegativeButton(R.string.delete_from_backup_keep, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onFileOrFolderDeleteConfirm(false);
					}
				})
				.create();
	}
}
