/*
 * Maps three paint styles between Android's Paint.Style, the integer values a choice editor uses,
 * and lowercase names. Every lookup returns null for an unknown input.
 */
package com.pelretix.vectordraw.fill;

import android.graphics.Paint.Style;

import com.pelretix.vectordraw.editors.ChoiceOption;

public class PaintStyles {
	public enum PaintStyle {
		Fill(0), Stroke(1), Both(2);

		/**
		 * Labels are indexed by each constant's value, so createProperty can pass getValue() as
		 * the selected choice.
		 */
		public final static String[] NAMES = { "Fill", "Stroke", "Both" };

		private final int value;

		PaintStyle(int value) {
			this.value = value;
		}

		/**
		 * Switching on a null Style throws NullPointerException instead of returning null.
		 */
		public static PaintStyle fromPaintStyle(Style s) {
			switch (s) {
			case FILL:
				return PaintStyle.Fill;
			case STROKE:
				return PaintStyle.Stroke;
			case FILL_AND_STROKE:
				return PaintStyle.Both;
			}
			return null;
		}

		public static PaintStyle fromValue(int n) {
			switch (n) {
			case 0:
				return Fill;
			case 1:
				return Stroke;
			case 2:
				return Both;
			}
			return null;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Builds a "Paint Style" choice row with the given style preselected; paintStyle must not
		 * be null.
		 */
		public static ChoiceOption createProperty(int id, PaintStyle paintStyle) {
			return new ChoiceOption(id, "Paint Style", paintStyle.getValue(), NAMES);
		}

		public Style toPaintStyle() {
			switch (this) {
			case Both:
				return Style.FILL_AND_STROKE;
			case Fill:
				return Style.FILL;
			case Stroke:
				return Style.STROKE;
			}
			return null;
		}
	}

	/**
	 * Matching is case-sensitive, so "Fill" or null gives null.
	 */
	public static PaintStyle paintStyleFromString(String style) {
		if ("fill".equals(style)) {
			return PaintStyle.Fill;
		} else if ("stroke".equals(style)) {
			return PaintStyle.Stroke;
		} else if ("both".equals(style)) {
			return PaintStyle.Both;
		} else {
			return null;
		}
	}

	/**
	 * A null style throws NullPointerException when switched on; "invalid" is unreachable for the
	 * three current constants.
	 */
	public static String paintStyleToString(PaintStyle style) {
		switch (style) {
		case Both:
			return "both";
		case Fill:
			return "fill";
		case Stroke:
			return "stroke";
		}
		return "invalid";

	}
}
