/*
 * A float parameter whose kind marks it as a rotation in degrees. It equals only another
 * RotationSetting, and then defers to the base comparison.
 */
package com.pelretix.vectordraw.editors;

public class RotationSetting extends FloatParameter {

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof RotationSetting))
			return false;
		RotationSetting other = (RotationSetting) obj;
		return super.equals(other);
	}

	@Override
	public ParameterKind getKind() {
		return ParameterKind.RotationDegrees;
	}

	protected RotationSetting() {
		// Passes zeros and a null label to FloatParameter.
		super(0, null, 0, 0, 0, false, 0);
	}

}
