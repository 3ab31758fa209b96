/*
 * Shows a labelled colour button for one ColourParameter, with a text label and a brush swatch
 * side by side in a horizontal layout. The swatch is built from the parameter's int value.
 * Clicking either the label or the swatch calls the subclass's applyItem while the row is enabled,
 * and the label click also refreshes the swatch through updateDisplay. Subclasses supply applyItem
 * and bindItem, which updateDisplay calls after pushing the value into the swatch.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.controls.ThingFactory;
import com.pelretix.vectordraw.icon2.IconFactory;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.view.TextLabel;

public abstract class ButtonRow extends com.pelretix.vectordraw.editors.Row {

	protected final com.pelretix.vectordraw.editors.ColourParameter item;
	protected final LinearLayout container;
	protected final TextLabel toggle;
	protected final ThingView button;
	/**
	 * Checked by both click handlers; setEnabled changes it along with the label colour, while the
	 * swatch itself stays clickable.
	 */
	protected boolean enabled = true;

	public ButtonRow(Context context, com.pelretix.vectordraw.editors.ColourParameter i) {
		super();
		item = i;
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		toggle = new TextLabel(context);
		toggle.setText(i.getLabel());

		int size = IconFactory.smallSize();
		// Local swatch shadows the field until it is assigned below; the click listener reads
		// enabled and item at click time.
		ThingView button = ThingFactory.createBrush(container.getContext(), ThingView.SizeMode.WrapThing, size, i.getInt2());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (enabled) {
					applyItem(item);
				}
			}
		});
		this.button = button;

		RowLayouts.addCenteredView(container, toggle.getView());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 10;
		params.gravity = Gravity.CENTER_VERTICAL;
		container.addView(button, params);
		// Attaches the label's click handler; the swatch's handler is set above.
		bindClick();
	}

	public void onChange() {
	}

	public com.pelretix.vectordraw.editors.Parameter getItem() {
		return item;
	}

	public View getView() {
		return container;
	}

	public abstract void applyItem(com.pelretix.vectordraw.editors.ColourParameter item);

	@Override
	public void updateDisplay() {
		button.setUserObject(item.getInt2());
		bindItem(item);
	}

	@Override
	public Row setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			toggle.setTextColor(Color.BLACK);
		} else {
			toggle.setTextColor(Color.GRAY);
		}
		return this;
	}

	public ButtonRow bindClick() {
		toggle.getTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (enabled) {
					applyItem(item);
					updateDisplay();
				}
			}
		});
		return this;
	}

}
