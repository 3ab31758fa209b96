/*
 * Provides an edit field that draws a fixed suffix in the hint color just after the typed text,
 * painted on top of the normal EditText drawing.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class SuffixEditField extends EditField {

	public static class SuffixEditText extends PlainEditText {

		private TextPaint paint = new TextPaint();

		private String suffix = "";

		private int baseline = 0;

		private float textSize = 0;

		public SuffixEditText(Context context, String suffix) {
			super(context);

			textSize = getTextSize();

			paint.setColor(this.getCurrentHintTextColor());
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.LEFT);

			// A null suffix becomes empty, so onDraw always has a string to draw.
			if (suffix == null) {
				suffix = "";
			}

			this.suffix = suffix;
			this.setSuffix(suffix);

		}

		@Override
		public void onDraw(Canvas canvas) {

			baseline = getLineBounds(0, null);

			super.onDraw(canvas);

			// The suffix x is the measured text width plus left padding: for 40 px of text and 8
			// px of padding it is drawn at 48 px.
			int w = (int) paint.measureText(getText().toString());
			w += getPaddingLeft();

			canvas.drawText(suffix, w, baseline, paint);

		}

		public void setSuffix(String suffix) {
			this.suffix = suffix;
			paint.measureText(suffix);
			invalidate();
		}

		@Override
		public void setTypeface(Typeface typeface) {
			super.setTypeface(typeface);
			// The paint is not yet created while the super constructor runs.
			if (paint != null) {
				paint.setTypeface(typeface);
			}
			invalidate();
		}

	}

	public SuffixEditField(Context context, String suffix) {
		super(context, new SuffixEditText(context, suffix));

	}

}
