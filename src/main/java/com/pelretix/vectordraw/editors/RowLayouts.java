/*
 * Appends views to a horizontal row with the same vertical centring and a five-pixel right margin,
 * either at their natural size or in a square box.
 */
package com.pelretix.vectordraw.editors;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Adds the parts of an editor row (label, field, arrow) side by side, centred vertically.
 */
class RowLayouts {

	/** Space after each part, in pixels. */
	private static final int GAP = 5;

	static void addCenteredView(LinearLayout row, View view) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = GAP;
		row.addView(view, lp);
	}

	static void addSizedView(LinearLayout row, View view, int size) {
		// Width and height are both size, so the view gets a square box, e.g. 48 by 48 pixels for
		// a size of 48.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.rightMargin = GAP;
		row.addView(view, lp);
	}
}
