/*
 * Builds a popup menu of ten dash presets, one row each, and passes the preset of a tapped row to
 * select before closing the menu. The constructor fills presets and their renderers before adding
 * one PresetItem per index, so each item's createView can look up both arrays by its index.
 */
package com.pelretix.vectordraw.stroke;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.stroke.DashPreview.DashRenderer;
import com.pelretix.vectordraw.menu.PopupMenu;

public class DashPresetPicker {
	/**
	 * Menu row bound to one preset index, which is shared by presets and presetViews.
	 */
	private class PresetItem extends PopupMenu.Item {
		private final int index;

		public PresetItem(int n) {
			this.index = n;
		}

		@Override
		public View createView(Context context) {
			final LinearLayout layout = new LinearLayout(context);
			// Row height comes from getHeight, so every preset row matches the handle size.
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getHeight());

			final DashPreview item = new DashPreview(context, presetViews[index]);
			layout.addView(item, params);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					select(presets[index]);
					adapter.dismiss();
				}

			});
			return layout;
		}

		@Override
		public void update() {
		}

		@Override
		public int getHeight() {
			return Sizes.getHandleSize();
		}

	}

	private PopupMenu adapter;
	/**
	 * Entry 0 stays null; the other nine take their unit from the length unit current when the
	 * picker is built.
	 */
	final DashPattern[] presets = new DashPattern[10];
	final DashRenderer[] presetViews;

	public PopupMenu getAdapter() {
		return adapter;
	}

	public void select(final DashPattern dashPattern) {
		throw null;
	}

	public DashPresetPicker(final Context context) {
		presets[0] = null;
		presets[1] = DashPattern.createTwo(0, 1.0f, 1.0f);
		presets[2] = DashPattern.createTwo(0, 1.0f, 2.0f);
		presets[3] = DashPattern.createTwo(0, 2.0f, 2.0f);
		presets[4] = DashPattern.createFour(0, 1.5f, 1.0f, 1.0f, 1.0f);
		presets[5] = DashPattern.createFour(0, 1.5f, 2.0f, 1.0f, 2.0f);
		presets[6] = DashPattern.createTwo(0, 3.0f, 3.0f);
		presets[7] = DashPattern.createTwo(0, 3.0f, 1.5f);
		presets[8] = DashPattern.createFour(0, 3.0f, 1.5f, 1.5f, 1.5f);
		presets[9] = DashPattern.createSix(0, 3.0f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f);

		// Twenty times preset 1's unit in millimetres, given to every renderer as its spacing so
		// all previews share one scale.
		final float newUnitValue = presets[1].getUnit() * 20.0f;

		adapter = new PopupMenu(context);
		// Sized to presets.length so every index has a renderer, including the null entry 0.
		presetViews = new DashRenderer[presets.length];
		for (int i = 0; i < presets.length; i++) {
			final DashRenderer pp = new DashRenderer(presets[i]);
			pp.setSpacing(newUnitValue);
			presetViews[i] = pp;
			adapter.addItem(new PresetItem(i));
		}
	}

}
