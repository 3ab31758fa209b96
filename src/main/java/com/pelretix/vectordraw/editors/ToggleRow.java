/*
 * Edits one BooleanParameter with a label and a checkbox in a horizontal layout. Ticking the box
 * writes the item, re-syncs the box when the write reports a change, and calls the subclass's
 * bindItem. Clicking the label flips the item and does the same. setChecked writes the item and
 * refreshes the box without calling bindItem.
 */
package com.pelretix.vectordraw.editors;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.view.CheckBoxView;
import com.pelretix.vectordraw.view.TextLabel;

public abstract class ToggleRow extends com.pelretix.vectordraw.editors.Row {

	protected final com.pelretix.vectordraw.editors.BooleanParameter item;
	protected final LinearLayout container;
	protected final TextLabel toggle;
	protected final CheckBoxView field;

	public ToggleRow(Context context, com.pelretix.vectordraw.editors.BooleanParameter i) {
		super();
		item = i;
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		toggle = new TextLabel(context);
		toggle.setText(i.getLabel());
		final CheckBoxView f = new CheckBoxView(context) {
			@Override
			public void onCheckedChange(boolean value) {
				if (item.setBoolean2(value)) {
					// Re-reads the item so the box shows what was stored; bindItem below runs
					// whether or not the item changed.
					field.setChecked(item.getBoolean2());
				}
				bindItem(item);
			}
		};
		f.setChecked(item.getBoolean2());
		field = f;

		RowLayouts.addCenteredView(container, toggle.getView());
		RowLayouts.addCenteredView(container, field.getView());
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

	@Override
	public void updateDisplay() {
		field.setChecked(item.getBoolean2());
	}

	@Override
	public Row setEnabled(boolean enabled) {
		applyEnabled(enabled);
		return this;
	}

	public ToggleRow bindClick() {
		toggle.getTextView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This handler has no enabled check; applyEnabled disables only the checkbox and
				// greys the label.
				item.setBoolean2(!item.getBoolean2());
				bindItem(item);
				updateDisplay();
			}
		});
		return this;
	}

	public void setChecked(boolean flagb) {
		item.setBoolean2(flagb);
		updateDisplay();
	}

	public ToggleRow applyEnabled(boolean enabled) {
		field.setEnabled(enabled);
		if (enabled) {
			toggle.setTextColor(Color.BLACK);
		} else {
			toggle.setTextColor(Color.GRAY);
		}

		return this;
	}

	public ToggleRow setGravity(int i) {
		container.setGravity(i);
		return this;
	}
}
