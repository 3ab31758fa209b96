/*
 * Variant of ValueRow that keeps the same clamping but reports scale 1000, a "%" suffix and no
 * decimal places instead of 100, null and one.
 */
package com.pelretix.vectordraw.editors;

public class PercentRow extends com.pelretix.vectordraw.editors.ValueRow {

	public PercentRow(int id, CharSequence label, int value, float min, float max) {
		super(id, label, value, min, max);
	}

	@Override
	public int getScale() {
		return 1000;
	}

	@Override
	public String getUnitSuffix() {
		return "%";
	}

	@Override
	public int getDecimalPlaces() {
		return 0;
	}
}
