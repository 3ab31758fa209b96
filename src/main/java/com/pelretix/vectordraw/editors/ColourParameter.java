/*
 * Stores an ARGB colour as a plain int: the Int type lets ParameterStorage save it with putInt,
 * while the Colour kind makes ParameterPanel build a ButtonRow whose tap goes to onColourChanged.
 */
package com.pelretix.vectordraw.editors;

/**
 * An ARGB colour parameter, edited by a ButtonRow that opens the colour picker.
 */
public class ColourParameter extends Parameter {

	private int colour;

	public ColourParameter(int id, CharSequence label, int argb) {
		super(id, label);
		colour = argb;
	}

	@Override
	public ParameterType getType() {
		return ParameterType.Int;
	}

	@Override
	public ParameterKind getKind() {
		return ParameterKind.Colour;
	}

	@Override
	public int getInt2() {
		return colour;
	}

	/**
	 * Returns true when the colour changed.
	 */
	@Override
	public boolean setInt2(int argb) {
		boolean changed = colour != argb;
		colour = argb;
		return changed;
	}
}
