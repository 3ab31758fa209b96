/*
 * A drawable shape that pairs a menu item with its indicator. The indicator is drawn in the
 * entry's color, or in gray when the item is inactive. A rounded outline is added when the
 * indicator is selected. Width and height both come from the indicator's rounded start value.
 */
package com.pelretix.vectordraw.menu;

import android.graphics.Color;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.ShapeThing;

/** Painted icon and selection artifact used in a toolbar. */
public class ToolEntry extends ShapeThing {
	protected MenuItem model;
	protected Indicator indicator;
	protected int color;
	/**
	 * drawShape reads the indicator's own selected flag, not this one; this flag is used only
	 * through the synchronized accessors.
	 */
	boolean selected = false;

	public ToolEntry(MenuItem model, Indicator indicator) {
		this.model = model;
		this.indicator = indicator;
		this.color = Color.WHITE;
	}

	public ToolEntry(MenuItem model, Indicator indicator, int color) {
		this.model = model;
		this.indicator = indicator;
		this.color = color;
	}

	@Override
	public float getHeight() {
        return indicator.getStartInt();
    }

    @Override
	public float getWidth() {
        return indicator.getStartInt();
    }

	@Override
	public void drawShape(ShapeDrawer paint) {
		if (model != null && indicator != null) {
			int indicatorColor = model.active ? color : Color.GRAY;
			paint.setPaintColor(indicatorColor);
			paint.setFillStyle();
			indicator.draw(paint);
			if (indicator.isSelected()) {
				// The outline side is the extent plus half the stroke: an extent of 20 and a
				// thickness of 4 give a 22-unit square with corner radius 5.5.
				float dimension = (indicator.getExtent() + (indicator.thickness * .5f));
				paint.setStrokeStyle(indicator.thickness);
			    paint.drawRoundRectPathFill(0, 0, dimension, dimension, dimension / 4);
			}
		}
	}

    public int getColor() {
		return color;
	}

	public Indicator getIndicator() {
		return indicator;
	}

	public MenuItem getModel() {
		return model;
	}

	public synchronized boolean isSelected() {
		return selected;
	}

	public synchronized void setSelected(boolean selectedP) {
		this.selected = selectedP;
	}

	public void setColor(int colorP) {
		this.color = colorP;
	}
}
