/*
 * TextView that routes every typeface it is given through FontUtils.getRobotoTypeface, and
 * reapplies its current typeface once construction ends so the converted one is used from the
 * start.
 */
package com.norraria.lib.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norraria.lib.FontUtils;

public class TypedTextView extends TextView {
	private Context mContext;

	public TypedTextView(Context context) {
		super(context);

		mContext = context;
		if (isInEditMode()) {
			return;
		}
		setTypeface(getTypeface());
	}

	public TypedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		if (isInEditMode()) {
			return;
		}
		setTypeface(getTypeface());
	}

	public TypedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;
		if (isInEditMode()) {
			return;
		}
		setTypeface(getTypeface());
	}
	
	@Override
	public void setTypeface(Typeface tf) {
		// mContext is assigned only after the super constructor returns, so any setTypeface call
		// made during it sees null and passes the typeface through unchanged.
		if (mContext != null) {
			super.setTypeface(FontUtils.getRobotoTypeface(mContext, tf));
		} else {
			super.setTypeface(tf);
		}
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		if (mContext != null) {
			super.setTypeface(FontUtils.getRobotoTypeface(mContext, tf), style);
		} else {
			super.setTypeface(tf, style);
		}
	}
}
