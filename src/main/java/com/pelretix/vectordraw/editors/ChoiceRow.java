/*
 * Shows one choice setting as a label and a spinner listing the setting's value strings. Picking
 * an entry stores its position as the setting's integer and calls bindItem. The label is left out
 * when the setting's label is null or empty, and the colour code checks for that. No typed text is
 * ever pending, so onChange does nothing.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.controls.ArrowThing;
import com.pelretix.vectordraw.thing.ThingView;
import com.pelretix.vectordraw.view.ItemSpinner;
import com.pelretix.vectordraw.view.TextLabel;

public abstract class ChoiceRow extends Row {

	protected final ChoiceOption setting;
	protected final LinearLayout layout;
	protected final TextLabel label;
	protected final ItemSpinner chooser;
	protected ThingView wheel = null;

	public ChoiceRow(Context context, ChoiceOption setting) {
		this.setting = setting;

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		// When the label is null, the layout gets only the spinner, and setColorScheme skips the
		// label colour.
		if (setting.getLabel() == null || setting.getLabel().length() == 0) {
			label = null;
		} else {
			label = new TextLabel(context);
			label.setText(setting.getLabel());
			label.getTextView().setPadding(0, 0, 10, 0);
		}

		chooser = new ItemSpinner(context) {

			@Override
			public int getCount() {
				// A null value array gives an empty spinner, and getItemText returns an empty
				// string.
				return setting.getValues() == null ? 0 : setting.getValues().length;
			}

			@Override
			public CharSequence getItemText(int position) {
				return setting.getValues() == null ? "" : setting.getValues()[position];
			}

			@Override
			public void onNothingSelected() {
			}

			@Override
			public void onItemSelected(int position) {
				setting.setInt2(position);
				bindItem(setting);
			}
		};
		// The stored integer is used directly as the spinner position, so it has to lie within the
		// values array.
		chooser.setSelectionQuietly(setting.getInt2());

		if (label != null)
			RowLayouts.addCenteredView(layout, label.getView());
		RowLayouts.addCenteredView(layout, chooser.getView());
	}

	@Override
	public void onChange() {
	}

	@Override
	public ChoiceOption getItem() {
		return setting;
	}

	@Override
	public View getView() {
		return layout;
	}

	@Override
	public void updateDisplay() {
		chooser.setSelection(setting.getInt2());
	}

	@Override
	public Row setEnabled(boolean enabled) {
		setColorScheme(enabled);
		return this;
	}

	public ChoiceRow setColorScheme(boolean enabled) {
		if (label != null) {
			if (enabled) {
				label.setTextColor(0xff000000);
			} else {
				label.setTextColor(0xff888888);
			}
		}
		chooser.setEnabled(enabled);
		// wheel is only ever null in this class, so this branch acts only when a subclass assigns
		// it.
		if (wheel != null) {
			if (((ArrowThing)wheel.getThing()).setEnabled(enabled))  {
				wheel.invalidate();
			}
		}
		return this;
	}

	public ChoiceRow setGravity(int gravity) {
		layout.setGravity(gravity);
		return this;
	}

}
