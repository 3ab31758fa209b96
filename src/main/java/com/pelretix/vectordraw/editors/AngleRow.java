/*
 * Holds one angle parameter as a packed integer and keeps it inside a float range. setInt2
 * converts each request with AngleUtil and compares it with min and max, then stores it, stores a
 * bound, or wraps it. Rows from the public constructor always clamp, while createWrapping builds a
 * row that wraps over -360 to 360. getDisplayText formats whatever packed value was finally
 * stored.
 */
package com.pelretix.vectordraw.editors;

import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.FixedPoint;

public class AngleRow extends com.pelretix.vectordraw.editors.Parameter {

	/**
	 * Packed angle as AngleUtil encodes it; min and max are compared against
	 * AngleUtil.angleToFloat of each request.
	 */
	private int value;
	private boolean wrapping = false;
	private boolean clamped = true;
	private float min = -180.0f;
	private float max = 180.0f;


	/**
	 * Rows built here clamp without wrapping, since wrapping and clamped keep their defaults.
	 */
	public AngleRow(int id, CharSequence label, int value, float min, float max) {
		super(id, label);
		this.value = value;
		this.min = min;
		this.max = max;
	}

	private AngleRow(int id, CharSequence label, int value, boolean wrapping, boolean clamped, float min, float max) {
		super(id, label);
		this.value = value;
		this.wrapping = wrapping;
		this.clamped = clamped;
		this.min = min;
		this.max = max;
	}

	public static AngleRow createWrapping(int id, CharSequence label, int value) {
		return new AngleRow(id, label, value, true, false, -360.0f, 360.0f);
	}

	public com.pelretix.vectordraw.editors.Parameter.ParameterType getType() {
		return com.pelretix.vectordraw.editors.Parameter.ParameterType.Int;
	}

	public int getInt2() {
		return value;
	}

	public com.pelretix.vectordraw.editors.Parameter.ParameterKind getKind() {
		return com.pelretix.vectordraw.editors.Parameter.ParameterKind.PackedDecimalRotation;
	}

	public boolean setInt2(int newValue) {
		int oldValue = value;

		float newValueFloat = AngleUtil.angleToFloat(newValue);
		if (newValueFloat > max) {
			// Only rows built by createWrapping reach the wrap branch; the public constructor's
			// clamped flag sends every out-of-range request to the bound.
			if (wrapping && !clamped) {
				// wrap back into range by repeatedly taking off the limit
				float delta = newValueFloat;
				while (delta > max) delta -= max;
				// With max 360, a float of 800 drops to 440, then 80, before being packed again.
				value = AngleUtil.floatToAngle(delta);
			} else {
				value = AngleUtil.floatToAngle(max);
			}
		} else if (newValueFloat < min) {
			if (!wrapping || clamped) {
				value = AngleUtil.floatToAngle(min);
			} else {
				// Subtracting a negative min adds its size: with min -360, a float of -800 becomes
				// -440, then -80.
				float delta = newValueFloat;
				while (delta < min) delta -= min;
				value = AngleUtil.floatToAngle(delta);
			}
		} else {
			value = newValue;
		}

		// compares against the requested value, so a clamped request still reports a change
		return !Equality.longsEqual(oldValue, newValue);
	}

	public float getMin() {
		return min;
	}

	public int getScale() {
		return 1000;
	}

	public int getDecimalPlaces() {
		return 0;
	}

	public CharSequence getDisplayText() {
		return FixedPoint.formatValue(value);
	}
}
