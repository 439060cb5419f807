package eu.inmite.android.lib.dialogs;

import android.content.DialogInterface;
import android.view.View;

/**
 * A stand-in for inmite's android-styled-dialogs SimpleDialogFragment (not available), in the variant this app
 * calls: title, message and button texts come through the constructor, and the buttons and a cancel report to
 * overridable methods with the dialog's request code. A button closes the dialog after its method has run.
 */
public class SimpleDialogFragment extends BaseDialogFragment {
	public static String TAG = "simple_dialog";

	private final String mTitle;
	private final String mMessage;
	private final String mPositiveText;
	private final String mNegativeText;
	private final int mRequestCode;

	public SimpleDialogFragment(String title, String message, String positiveText, String negativeText, boolean cancelable) {
		this(title, message, positiveText, negativeText, cancelable, 0);
	}

	/**
	 * The texts are kept in fields here, while the library keeps them in the fragment's arguments.
	 */
	public SimpleDialogFragment(String title, String message, String positiveText, String negativeText, boolean cancelable, int requestCode) {
		mTitle = title;
		mMessage = message;
		mPositiveText = positiveText;
		mNegativeText = negativeText;
		mRequestCode = requestCode;
		setCancelable(cancelable);
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		builder.setTitle(mTitle).setMessage(mMessage);
		if (mPositiveText != null) {
			builder.setPositiveButton(mPositiveText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onPositiveButtonClicked(mRequestCode);
					dismiss();
				}
			});
		}
		if (mNegativeText != null) {
			builder.setNegativeButton(mNegativeText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onNegativeButtonClicked(mRequestCode);
					dismiss();
				}
			});
		}
		return builder;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		onCancelled(mRequestCode);
	}

	/**
	 * The library sends these calls to a listener on the target fragment or activity, while here a
	 * subclass overrides them.
	 */
	public void onPositiveButtonClicked(int requestCode) {
	}

	public void onNegativeButtonClicked(int requestCode) {
	}

	public void onCancelled(int requestCode) {
	}
}
