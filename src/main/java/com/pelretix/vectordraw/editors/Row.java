/*
 * Contract each editor row fulfils: it exposes its parameter and view, pushes values through
 * bindItem, refreshes via updateDisplay and switches editing on or off.
 */
package com.pelretix.vectordraw.editors;

import android.view.View;

public abstract class Row {

	Row() {}

	public abstract void bindItem(Parameter item);
	public abstract void onChange();
	public abstract Parameter getItem();
	public abstract View getView();
	public abstract void updateDisplay();
	public abstract Row setEnabled(boolean enabled);

	public interface Listener {
		void onValueChanged();
	}
}
