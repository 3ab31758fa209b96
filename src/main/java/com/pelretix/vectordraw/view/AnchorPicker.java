package com.pelretix.vectordraw.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.controls.PageGrid;
import com.pelretix.vectordraw.controls.ShapeThing;

/**
 * A popup grid with one swatch per grid anchor. Subclasses hear about a new choice through
 * onAnchorSelected, or about a tap on the current one through onReselected.
 */
public abstract class AnchorPicker {

	PopupWindow popup = null;

	/**
	 * -1 means no swatch is checked. Anchors are matched by identity (==), not equals.
	 */
	int selectedIndex = -1;

	final SwatchDrawable.SwatchState[] swatches;

	final SwatchDrawable preview;

	final PageGrid grid;

	public AnchorPicker(Context context, float swatchSize, float swatchPadding, float swatchMargin, Anchor startAnchor) {

		preview = new SwatchDrawable(swatchSize, swatchPadding, swatchMargin, startAnchor);

		Anchor[] anchors = Anchor.getGridAnchors();

		swatches = new SwatchDrawable.SwatchState[anchors.length];

		for (int i = 0; i < anchors.length; i++) {
			swatches[i] = new SwatchDrawable.SwatchState(anchors[i]);
			if (startAnchor == anchors[i]) {
				swatches[i].setChecked(true);
				selectedIndex = i;
			}
		}

		grid = new PageGrid(context) {

			@Override
			public int getCount2() {
				return swatches.length;
			}

			@Override
			public Object getItem2(int index) {
				return swatches[index];
			}

			@Override
			public ShapeThing getThing(int index) {
				return preview;
			}

			@Override
			public boolean onItemClick2(int index) {
				// The old swatch is unchecked before the new one is checked, so at most one is
				// checked. Tapping the checked swatch only calls onReselected.
				if (selectedIndex != index) {
					if (selectedIndex > -1) {
						swatches[selectedIndex].setChecked(false);
					}
					selectedIndex = index;
					if (index > -1) {
						swatches[selectedIndex].setChecked(true);
					}
					onAnchorSelected(swatches[selectedIndex].getAnchor());
					refresh();
				} else {
					onReselected();
				}
				return super.onItemClick2(index);
			}

		};

	}

	private void showPopup() {

		// The popup is built once, on first show, and reused afterwards.
		if (popup == null) {

			// The cast applies before the multiply, so the height is rounded and then tripled. For
			// example, 47.6 becomes 48, giving a 144 by 144 square.
			int n = (int) (preview.getHeight() + 0.5F) * 3;
			popup = new PopupWindow(grid.getView2(), n, n, true);

			popup.setOutsideTouchable(true);
			popup.setTouchable(true);
			popup.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
			popup.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A touch outside closes the popup and is consumed.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						if (popup.isShowing()) {
							popup.dismiss();
						}
						return true;
					}
					return false;
				}
			});

		}

	}

	public void dismiss() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	public abstract void onReselected();

	public abstract void onAnchorSelected(Anchor anchor);

	/**
	 * This never calls onAnchorSelected. An anchor not in the grid leaves every swatch unchecked and
	 * selectedIndex at -1.
	 */
	public void setSelectedAnchor(Anchor anchor) {
		selectedIndex = -1;
		for (int i = 0; i < swatches.length; i++) {
			if (swatches[i].getAnchor() == anchor) {
				swatches[i].setChecked(true);
				selectedIndex = i;
			} else {
				swatches[i].setChecked(false);
			}
		}
	}

	public void setPreviewColor(int color) {

		preview.setFillColor(color);

	}

	/*
	 * Show the popup, anchored to the view at the specific gravity. Alignment should be CENTER, or one of LEFT,RIGHT,TOP,BOTTOM plus one of
	 * LEFT/RIGHT/TOP/BOTTOM for the other axis i.e. "TOP_LEFT" etc.
	 */
	public void showAnchored(View v, int anchorGravity, int alignment) {
		showPopup();

		if (popup != null) {
			// Calculate the offset given the start alignment.
			int xoff[] = new int[] { 0, 0 };

			// LEFT and RIGHT both contain the CENTER_HORIZONTAL bit, so they must be tested before
			// it. LEFT adds nothing, RIGHT adds the view width and center adds half of it.
			if ((anchorGravity & Gravity.LEFT) != Gravity.LEFT) {
				if ((anchorGravity & Gravity.RIGHT) == Gravity.RIGHT) {
					xoff[0] += v.getWidth();
				} else if ((anchorGravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
					// The compound assignment truncates the double back to int.
					xoff[0] += 0.5 * v.getWidth();
				}
			}
			// The same holds vertically: TOP and BOTTOM contain the CENTER_VERTICAL bit.
			if ((anchorGravity & Gravity.TOP) != Gravity.TOP) {
				if ((anchorGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
					xoff[1] += v.getHeight();
				} else if ((anchorGravity & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
					xoff[1] += 0.5 * v.getHeight();
				}
			}

			// Alignment picks which point of the popup lands on the anchor point. RIGHT puts the
			// popup's right edge there, center puts its middle there.
			if ((alignment & Gravity.LEFT) != Gravity.LEFT) {
				if ((alignment & Gravity.RIGHT) == Gravity.RIGHT) {
					xoff[0] -= popup.getWidth();
				} else if ((alignment & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL) {
					xoff[0] -= 0.5 * popup.getWidth();
				}
			}
			if ((alignment & Gravity.TOP) != Gravity.TOP) {
				if ((alignment & Gravity.BOTTOM) == Gravity.BOTTOM) {
					xoff[1] -= popup.getHeight();
				} else if ((alignment & Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL) {
					xoff[1] -= 0.5 * popup.getHeight();
				}
			}

			int anchorLocation[] = new int[] { 0, 0 };
			v.getLocationOnScreen(anchorLocation);

			// Keep the popup inside the screen bounds.
			if (anchorLocation[0] + xoff[0] + popup.getWidth() > App.getScreenRight()) {
				// Shifts back by the overflow. With the anchor at x 900, offset 0, width 300 and
				// screen right 1080, the shift is 120, giving x 780.
				xoff[0] -= 0 + anchorLocation[0] + xoff[0] + popup.getWidth() - App.getScreenRight();
			}
			// The left edge is checked after the right one, so a popup wider than the screen ends
			// up flush with the left edge. The same order applies vertically.
			if (anchorLocation[0] + xoff[0] < App.getScreenLeft()) {
				xoff[0] += App.getScreenLeft() - (anchorLocation[0] + xoff[0]);
			}
			if (anchorLocation[1] + xoff[1] + popup.getHeight() > App.getScreenBottom()) {
				xoff[1] -= 0 + anchorLocation[1] + xoff[1] + popup.getHeight() - App.getScreenBottom();
			}
			if (anchorLocation[1] + xoff[1] < App.getScreenTop()) {
				xoff[1] += App.getScreenTop() - (anchorLocation[1] + xoff[1]);
			}
			// "anchorLocation" is the screen location of the anchor view.
			// To position the popup, use showAtLocation(View parent, int gravity, int x, int y)

			int parentLocation[] = new int[] { 0, 0 };
			// Clamping uses screen coordinates, but the final position adds the same offsets to
			// the view's location in its window.
			v.getLocationInWindow(parentLocation);

			int x = parentLocation[0] + xoff[0];
			int y = parentLocation[1] + xoff[1];

			// LEFT|TOP makes x and y the popup's top-left corner.
			popup.showAtLocation(v, Gravity.LEFT | Gravity.TOP, x, y);

		}

	}

}
