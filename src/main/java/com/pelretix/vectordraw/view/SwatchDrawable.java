/*
 * Draws one anchor swatch in a square of side size. With an anchor set it draws a corner marker in
 * the fill color, with an optional gray outline and a black rounded backdrop when highlighted;
 * with no anchor it draws a gray rounded square. setUserData loads the anchor from a bare Anchor,
 * or loads the anchor and highlight from a SwatchState.
 */
package com.pelretix.vectordraw.view;

import android.graphics.Color;

import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.ShapeThing;

public class SwatchDrawable extends ShapeThing {

	private float size;

	private float padding;

	private float margin;

	private Anchor anchor;

	private boolean outlined = false;

	private boolean highlighted = false;

	private int fillColor = Color.BLACK;

	public SwatchDrawable(float size, float padding, float margin, Anchor anchor) {
		super();
		this.size = size;
		this.padding = padding;
		this.margin = margin;
		this.anchor = anchor;
	}

	/*
	 * Provide a object interface for Pages etc.
	 */
	public static class SwatchState {

		private boolean checked = false;

		private Anchor anchor;

		public Anchor getAnchor() {
			return anchor;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}

		SwatchState(Anchor anchor) {
			super();
			this.anchor = anchor;
		}

	}

	@Override
	public float getWidth() {
		return size;
	}

	@Override
	public Object getUserData() {
		return anchor;
	}

	@Override
	public float getHeight() {
		return size;
	}

	@Override
	public void setUserData(Object data) {
		// A bare Anchor changes only the anchor and keeps the previous highlight; other data types
		// are ignored.
		if (data instanceof Anchor) {
			anchor = (Anchor) data;
		} else if (data instanceof SwatchState) {
			SwatchState state = (SwatchState) data;
			this.anchor = state.getAnchor();
			highlighted = state.checked;
		}
	}

	@Override
	public void drawShape(ShapeDrawer d) {

		// For size 48, margin 4 and padding 2 the content is 48 - 8 - 4 = 36, with corner radius
		// 36 / 8 = 4.5, and the highlight backdrop spans 48 - 8 = 40.
		float overallSize = size - 2 * margin - 2 * padding; // content inset by padding and margin

		float round = overallSize / 8;

		if (anchor != null) {
			if (outlined) {
				d.setPaintColor(Color.GRAY);
				d.setStrokeStyle(2);
				d.drawCenteredRect(0, 0, overallSize, overallSize);
			}

			if (highlighted) {
				float overallBackground = size - 2 * margin;
				d.setPaintColor(Color.BLACK);
				d.setStrokeStyle(padding);
				d.drawRoundRectPathFill(0, 0, overallBackground, overallBackground, round);
			}

			d.setPaintColor(fillColor); // draws the swatch in the user set color.
			d.drawCornerMarker(overallSize, anchor);
		} else {
			d.setPaintColor(Color.GRAY);
			d.setStrokeStyle(padding * 2);
			d.drawRoundRectPathFill(0, 0, overallSize, overallSize, round);
		}
	}

	public void setFillColor(int refColor) {
		fillColor = refColor;
	}

}
