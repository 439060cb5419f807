package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

/**
 * A stand-in for inmite's android-styled-dialogs BaseDialogFragment (not available): a DialogFragment whose
 * content view (title, message, custom view, buttons) is put together by build(Builder).
 */
public abstract class BaseDialogFragment extends DialogFragment {

	protected abstract Builder build(Builder builder);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The library builds its own Dialog in onCreateDialog, while here the content comes from
		// onCreateView inside the default dialog.
		return build(new Builder(getActivity())).create();
	}

	public static class Builder {
		private final Context mContext;
		private CharSequence mTitle;
		private CharSequence mMessage;
		private View mView;
		private CharSequence mPositiveText;
		private CharSequence mNegativeText;
		private View.OnClickListener mPositiveListener;
		private View.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public View create() {
			// Sizes and styles are fixed in code here, while the library takes them from theme
			// attributes.
			int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
			LinearLayout root = new LinearLayout(mContext);
			root.setOrientation(LinearLayout.VERTICAL);
			root.setPadding(padding, padding, padding, padding);

			if (mTitle != null) {
				TextView title = new TextView(mContext);
				title.setText(mTitle);
				title.setTextSize(20);
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setPadding(0, 0, 0, padding / 2);
				root.addView(title);
			}
			if (mMessage != null) {
				TextView message = new TextView(mContext);
				message.setText(mMessage);
				message.setTextSize(16);
				root.addView(message);
			}
			if (mView != null) {
				root.addView(mView);
			}
			if (mPositiveText != null || mNegativeText != null) {
				LinearLayout buttons = new LinearLayout(mContext);
				buttons.setGravity(Gravity.END);
				if (mNegativeText != null) {
					buttons.addView(button(mNegativeText, mNegativeListener));
				}
				if (mPositiveText != null) {
					buttons.addView(button(mPositiveText, mPositiveListener));
				}
				root.addView(buttons);
			}
			return root;
		}

		private Button button(CharSequence text, View.OnClickListener listener) {
			Button button = new Button(mContext);
			button.setText(text);
			button.setOnClickListener(listener);
			return button;
		}
	}
}
