/*
 * Holds one length parameter as a packed integer and keeps its millimetre equivalent within min
 * and max. Out-of-range requests are rebuilt by LengthUtil.setLengthValue from the request and the
 * bound. getFloatValue and getUnitType decode the stored value.
 */
package com.pelretix.vectordraw.editors;

import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.units.FixedPoint;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;

public class UnitRow extends Parameter {

	private int value;
	/**
	 * Bounds in millimetres, compared against LengthUtil.toMillimetres of each request.
	 */
	private float min;
	private float max;

	public UnitRow(int id, CharSequence label, int value, float min, float max) {
		super(id, label);
		this.value = value;
		this.min = min;
		this.max = max;
	}

	public ParameterType getType() {
		return ParameterType.Int;
	}

	public int getInt2() {
		return value;
	}


	public ParameterKind getKind() {
		return ParameterKind.PackedDecimalUnit;
	}

	public boolean setInt2(int newValue) {
		int oldValue = value;

		float newValueFloat = LengthUtil.toMillimetres(newValue);
		if (newValueFloat > max) {
			// The request itself is passed along with the bound rather than the old stored value.
			value = LengthUtil.setLengthValue(newValue, max);
		} else if (newValueFloat < min) {
			value = LengthUtil.setLengthValue(newValue, min);
		} else {
			value = newValue;
		}

		// compares against the requested value, so a clamped request still reports a change
		return !Equality.longsEqual(oldValue, newValue);
	}

	public float getFloatValue() {
		return LengthUtil.toMillimetres(value);
	}

	public float getMin() {
		return min;
	}

	public Length.LengthUnit getUnitType() {
		return LengthUtil.unitOf(value);
	}

	public CharSequence getDisplayText() {
		return FixedPoint.formatValue(value);
	}
}
