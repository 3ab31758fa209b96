/*
 * Holds one packed decimal value and clamps it to min and max in NumberUtil's float form;
 * out-of-range requests store the packed bound instead. Scale, suffix and decimal places can be
 * overridden, as PercentRow does.
 */
package com.pelretix.vectordraw.editors;

import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.units.FixedPoint;
import com.pelretix.vectordraw.units.NumberUtil;

public class ValueRow extends com.pelretix.vectordraw.editors.Parameter {
	
		private int	value;
		private float min = 0.0f;
		/**
		 * These defaults are overwritten by the only constructor.
		 */
		private float max = 100.0f;


		public ValueRow(int id, CharSequence label, int value, float min, float max)
		{
			super(id, label);
			this.value = value;
			this.min = min;
			this.max = max;
		}
		
		public com.pelretix.vectordraw.editors.Parameter.ParameterType getType()
		{
			return com.pelretix.vectordraw.editors.Parameter.ParameterType.Int;
		}

		public int getInt2() {
			return value;
		}

		public com.pelretix.vectordraw.editors.Parameter.ParameterKind getKind() {
			return com.pelretix.vectordraw.editors.Parameter.ParameterKind.PackedDecimalValue;
		}

		public boolean setInt2(int newValue) {
			int oldValue = value;

			float newValueFloat = NumberUtil.toFloat(newValue);
			// For example, with max 100 a request decoding to 150 stores
			// NumberUtil.packFloat(100), while one decoding to 40 is stored unchanged.
			if (newValueFloat > max) {
				value = NumberUtil.packFloat(max);
			} else if (newValueFloat < min) {
				value = NumberUtil.packFloat(min);
			} else {
				value = newValue;
			}

			// compares against the requested value, so a clamped request still reports a change
			return !Equality.longsEqual(oldValue, newValue);
		}

	public float getMin() {
		return min;
	}

	public int getScale() { return 100; }

	public String getUnitSuffix() { return null; }

	public int getDecimalPlaces() { return 1; }

		/**
		 * Formats the stored packed value, so after a clamped request it shows the bound.
		 */
		public CharSequence getDisplayText() {
			return FixedPoint.formatValue(value);
		}
	}
