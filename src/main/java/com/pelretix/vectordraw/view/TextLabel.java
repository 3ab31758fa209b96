/*
 * Builds a TextView with black text at 18 sp, converted to pixels by DisplayUtil, and gives access
 * to its text, colour, gravity and background. setTextScale sets a new size from the 18 sp base.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.pelretix.vectordraw.DisplayUtil;

/**
 * A plain text label for rows and headers: wraps a TextView at the app's label size, in black.
 */
public class TextLabel {

	/** Label text size before setTextScale, in sp. */
	private static final float BASE_SIZE = 18f;

	private final TextView textView;

	public TextLabel(Context context) {
		textView = new TextView(context);
		textView.setTextColor(Color.BLACK);
		// DisplayUtil turns sp into pixels, so the size is passed in COMPLEX_UNIT_PX and not
		// converted a second time.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPixels(BASE_SIZE));
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}

	public TextView getTextView() {
		return textView;
	}

	public View getView() {
		return textView;
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setGravity(int gravity) {
		textView.setGravity(gravity);
	}

	/**
	 * Scales the default label size, e.g. 1.5 for a title.
	 */
	public void setTextScale(float scale) {
		// Always computed from BASE_SIZE, so scales don't multiply: setTextScale(1.5) and then
		// setTextScale(2) gives 36 sp, not 54.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPixels(BASE_SIZE * scale));
	}

	public void setBackgroundColor(int color) {
		textView.setBackgroundColor(color);
	}
}
