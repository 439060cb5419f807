/*
 * Makes every measure pass end square, using the width the parent allowed for the height too.
 */
package com.norraria.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height always equals its measured width.
 */
public class SquaredImageView extends ImageView {

	public SquaredImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width comes from the normal pass first, so a 240 px width gives 240 x 240 whatever
		// height the layout asked for.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
