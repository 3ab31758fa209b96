/*
 * Sets the orientation once and adds children with the layout params each kind needs: wrap-sized
 * and aligned, full width, a fixed size, or wrapped with margins.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout for dialog panels, laid out in rows (VERTICAL) or side by side (HORIZONTAL),
 * with adders for the usual child layouts.
 */
public class ColumnLayout extends LinearLayout {

	public ColumnLayout(Context context, int orientation) {
		super(context);
		setOrientation(orientation);
	}

	/**
	 * Adds a control at its own size, aligned to the right (or centred across a row).
	 */
	public void add(View view) {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// In a vertical layout, RIGHT pushes the view to the right edge; in a horizontal one, only
		// the vertical part acts, centring the view across the row.
		lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		addView(view, lp);
	}

	/**
	 * Adds a view that takes the full width.
	 */
	public void addRow(View view) {
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Adds a 2 pixel divider across the layout.
	 */
	public void addDivider() {
		WidgetFactory.addDivider(this, 2);
	}

	/**
	 * Width and height are in pixels, or LayoutParams constants; the view is centred on both axes.
	 */
	public void addSized(View view, int width, int height) {
		LayoutParams lp = new LayoutParams(width, height);
		lp.gravity = Gravity.CENTER;
		addView(view, lp);
	}

	/**
	 * Adds a view at its own size with the given horizontal and vertical margins around it.
	 */
	public void addWithSpacing(View view, int horizontal, int vertical) {
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The margins go on both sides, so the view takes twice each value in extra space.
		lp.setMargins(horizontal, vertical, horizontal, vertical);
		lp.gravity = Gravity.CENTER;
		addView(view, lp);
	}
}
