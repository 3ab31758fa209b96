/*
 * A float-typed, pixels-per parameter that holds a Resolution. The constructor copies the given
 * value, and setValue copies into the held object, but getValue returns that held object itself.
 */
package com.pelretix.vectordraw.editors;

import com.pelretix.vectordraw.units.Resolution;

public class PixelsPerSetting extends Parameter {

	public PixelsPerSetting(int id, CharSequence label, Resolution value) {
		super(id, label);
		this.value = new Resolution(value);
	}

	@Override
	public ParameterType getType() {
		return ParameterType.Float;
	}

	@Override
	public ParameterKind getKind() {
		return ParameterKind.PixelsPer;
	}


	Resolution value;
	public Resolution getValue() {
		return value;
	}
	public void setValue(Resolution value) {
		this.value.copyFrom(value);
	}

}
