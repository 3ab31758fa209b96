/*
 * Keeps one boolean and reports whether a set actually changed it; type and kind Boolean make
 * ParameterStorage save it as a boolean and ParameterPanel give it a ToggleRow.
 */
package com.pelretix.vectordraw.editors;

/**
 * An on/off parameter, edited by a ToggleRow.
 */
public class BooleanParameter extends Parameter {

	private boolean value;

	public BooleanParameter(int id, CharSequence label, boolean value) {
		super(id, label);
		this.value = value;
	}

	@Override
	public ParameterType getType() {
		return ParameterType.Boolean;
	}

	@Override
	public ParameterKind getKind() {
		return ParameterKind.Boolean;
	}

	@Override
	public boolean getBoolean2() {
		return value;
	}

	/**
	 * Returns true when the value changed.
	 */
	@Override
	public boolean setBoolean2(boolean value) {
		boolean changed = this.value != value;
		this.value = value;
		return changed;
	}
}
