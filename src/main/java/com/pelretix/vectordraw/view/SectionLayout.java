/*
 * Builds a vertical scrolling page: a LinearLayout column inside a ScrollView, with views appended
 * in call order. The current margins are copied into each view's layout params when it is added.
 * Changing them affects only later additions, so one page can hold groups with different spacing.
 * getView returns the ScrollView to place in a screen.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A scrolling page of sections stacked top to bottom, each set off by the same margins.
 */
public class SectionLayout {

	private final ScrollView scroller;
	private final LinearLayout column;
	/**
	 * All four start at zero, so views added before setMargins touch each other.
	 */
	private int left, top, right, bottom;

	public SectionLayout(Context context) {
		scroller = new ScrollView(context);
		column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		scroller.addView(column);
	}

	/**
	 * Margins of the sections added after this call.
	 */
	public void setMargins(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void addItem(View view) {
		// Each section fills the column's width and takes only the height its content needs, so
		// the scroller grows with the sections.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(left, top, right, bottom);
		column.addView(view, lp);
	}

	public View getView() {
		return scroller;
	}
}
