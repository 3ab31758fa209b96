/*
 * A FloatParameter that never wraps, so values outside min..max are clamped; its Percent kind
 * gives it a PercentRow2 in ParameterPanel.
 */
package com.pelretix.vectordraw.editors;

/**
 * A percentage, e.g. 50 for half; edited by a PercentRow2, which shows the "%" after the number.
 */
public class PercentValue extends FloatParameter {

	public PercentValue(int id, CharSequence label, float value, float min, float max, int decimals) {
		super(id, label, value, min, max, false, decimals);
	}

	@Override
	public ParameterKind getKind() {
		return ParameterKind.Percent;
	}
}
