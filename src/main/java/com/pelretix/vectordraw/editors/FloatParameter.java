/*
 * Holds one float that every setFloat2 call wraps or clamps into its range and rounds to a fixed
 * number of decimals; getStep and formatValue derive the row's step and its text from the same
 * decimals count.
 */
package com.pelretix.vectordraw.editors;

import java.util.Locale;

import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

/**
 * A plain number kept within min..max, either wrapped around or clamped, and rounded to a number
 * of decimals; edited by a NumberRow.
 */
public class FloatParameter extends Parameter {

	private float value;
	private final float min;
	private final float max;
	private final boolean wrap;
	private final int decimals;

	public FloatParameter(int id, CharSequence label, float value, float min, float max, boolean wrap, int decimals) {
		super(id, label);
		this.min = min;
		this.max = max;
		this.wrap = wrap;
		this.decimals = decimals;
		// The starting value is stored as given, without the range check or rounding that
		// setFloat2 applies.
		this.value = value;
	}

	@Override
	public ParameterType getType() {
		return ParameterType.Float;
	}

	@Override
	public ParameterKind getKind() {
		return ParameterKind.Float;
	}

	@Override
	public float getFloat2() {
		return value;
	}

	/**
	 * Wraps into [min, max) or clamps to [min, max], then rounds to the decimals. Returns true when
	 * the stored value differs from the one asked for.
	 */
	@Override
	public boolean setFloat2(float newValue) {
		double v = newValue;
		// Wrapping needs a non-empty range; with max <= min it falls through to clamping. Java's %
		// keeps the sign of the dividend, so with min 0 and max 360, -30 gives r = -30 and then
		// -30 + 360 = 330, while 370 gives r = 10 and then 10 + 0 = 10.
		if (wrap && max > min) {
			double r = (v - min) % (max - min);
			v = r + ((r < 0) ? max : min);
		} else if (v < min) {
			v = min;
		} else if (v > max) {
			v = max;
		}
		double scale = Math.pow(10, decimals);
		// Rounds half up: with 1 decimal, 2.46 becomes floor(24.6 + 0.5) / 10 = 2.5, and the
		// method returns true because 2.5 differs from the 2.46 asked for.
		value = (float) (Math.floor(v * scale + 0.5) / scale);
		return !Equality.floatsEqual(value, newValue);
	}

	public float getMinimum() {
		return min;
	}

	/**
	 * The smallest shown change, e.g. 0.1 at one decimal.
	 */
	public float getStep() {
		return (float) (1 / Math.pow(10, decimals));
	}

	/**
	 * The value as the edit field shows it, with the parameter's decimals.
	 */
	public CharSequence formatValue() {
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof FloatParameter))
			return false;
		FloatParameter other = (FloatParameter) obj;
		return Equality.floatsEqual(value, other.value) && Equality.floatsEqual(min, other.min)
				&& Equality.floatsEqual(max, other.max) && wrap == other.wrap && decimals == other.decimals
				&& super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Hashes only the value on top of id and label; objects that are equal by equals still get
		// equal hashes, since equals compares those fields and more.
		return HashUtil.combine(super.hashCode(), HashUtil.hashFloat(value));
	}
}
