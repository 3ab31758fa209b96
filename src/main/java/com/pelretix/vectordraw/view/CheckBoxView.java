/*
 * Wraps a CheckBox so subclasses hear user check changes through onCheckedChange, while setChecked
 * changes the box without a callback.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public abstract class CheckBoxView {

	public final NotifyingCheckBox checkBox;

	protected boolean suppressCallback = false;

	class NotifyingCheckBox extends CheckBox {

		public NotifyingCheckBox(Context ctx) {
			super(ctx);

			this.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					dispatchChecked(arg1);
				}

			});

		}

	}

	public CheckBoxView(Context context) {
		super();
		checkBox = new NotifyingCheckBox(context);
	}

	public View getView() {
		return checkBox;
	}

	/**
	 * Called by the NotifyingCheckBox listener on every change, whatever caused it.
	 */
	public void dispatchChecked(boolean isChecked) {
		if (!suppressCallback) {
			onCheckedChange(isChecked);
		}
	}

	public abstract void onCheckedChange(boolean isChecked);

	/**
	 * The listener fires inside checkBox.setChecked, and only when the state actually changes, so
	 * it sees the raised flag and dispatchChecked drops the event.
	 */
	public CheckBoxView setChecked(boolean isChecked) {
		suppressCallback = true;
		checkBox.setChecked(isChecked);
		suppressCallback = false;
		return this;
	}

	public CheckBoxView setEnabled(boolean enabled) {
		checkBox.setEnabled(enabled);
		return this;
	}

}
