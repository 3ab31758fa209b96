/*
 * Defines three ways to fit a picture to a canvas. applyStretch applies a mode to a Matrix, and
 * three-letter codes convert modes to and from storage.
 */
package com.pelretix.vectordraw.fill;

import android.graphics.Matrix;

import com.pelretix.vectordraw.editors.ChoiceOption;

public class StretchModes {
	public enum StretchMode {
		StretchBoth(0), StretchHorizontal(1), StretchVertical(2);

		/**
		 * Editor labels are indexed by each mode's value. These labels differ from the stored
		 * codes used by stretchFromString.
		 */
		public final static String[] NAMES = { "both", "horizontal", "vertical" };

		private final int value;

		private StretchMode(int value) {
			this.value = value;
		}

		public static StretchMode fromValue(int n) {
			switch (n) {
			case 0:
				return StretchBoth;
			case 1:
				return StretchHorizontal;
			case 2:
				return StretchVertical;
			}
			return null;
		}

		public int getValue() {
			return value;
		}

		public static ChoiceOption createProperty(int id, StretchMode stretchMode) {
			return new ChoiceOption(id, "Stretch mode", stretchMode.getValue(), NAMES);
		}
	}

	/**
	 * StretchBoth fills the canvas exactly, distorting the aspect ratio. The other two modes keep
	 * the aspect ratio by applying one axis's ratio to both axes; for example, ratios 4 and 2 give
	 * 4x4 for horizontal and 2x2 for vertical.
	 */
	public static void applyStretch(Matrix m, StretchMode stretchMode, float scaleX, float scaleY) {
		switch (stretchMode) {
		case StretchBoth:
			m.postScale(scaleX, scaleY);
			break;
		case StretchHorizontal:
			m.postScale(scaleX, scaleX);
			break;
		case StretchVertical:
			m.postScale(scaleY, scaleY);
			break;
		}
	}

	/**
	 * Unknown or null codes give null; callers treat that as an error or as missing data.
	 */
	static StretchMode stretchFromString(String string) {
		if ("sxy".equals(string)) {
			return StretchMode.StretchBoth;
		} else if ("sxx".equals(string)) {
			return StretchMode.StretchHorizontal;
		} else if ("syy".equals(string)) {
			return StretchMode.StretchVertical;
		}
		return null;
	}

	/**
	 * A null mode throws NullPointerException when switched on, instead of returning "invalid".
	 */
	static String stretchToString(StretchMode stretch) {
		switch (stretch) {
		case StretchBoth:
			return "sxy";
		case StretchHorizontal:
			return "sxx";
		case StretchVertical:
			return "syy";
		default:
			return "invalid";
		}
	}
}
