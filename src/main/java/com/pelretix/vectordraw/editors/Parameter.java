/*
 * Base of all editable values. It carries an id and a label, and each subclass overrides only the
 * accessor pair its ParameterType names, so code such as ParameterStorage can switch on getType
 * and call the matching getter and setter without knowing the subclass. getKind separately picks
 * the editor row, which lets one type, such as Int, appear as several different rows.
 */
package com.pelretix.vectordraw.editors;

import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

/**
 * One named value of a ParameterSet, identified by its id within the set. The type says which
 * accessor pair holds the value, the kind which row edits it. The accessors of the other types
 * hold no value: they return 0, false or null, and their setters return false.
 */
public abstract class Parameter {

	/** Which accessor pair holds the value. */
	public enum ParameterType {
		Int, Float, String, Boolean
	}

	/** How the value is edited and shown. */
	public enum ParameterKind {
		PackedDecimalValue, PackedDecimalRotation, PackedDecimalUnit, Int, Boolean, Colour, Float, Percent, Unit,
		PixelsPer, RotationDegrees, String, Path
	}

	private final int id;
	private final CharSequence label;

	public Parameter(int id, CharSequence label) {
		this.id = id;
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public CharSequence getLabel() {
		return label;
	}

	public abstract ParameterType getType();

	public abstract ParameterKind getKind();

	public int getInt2() {
		return 0;
	}

	/**
	 * Setters return true when the value kept differs from the one asked for.
	 */
	public boolean setInt2(int value) {
		return false;
	}

	public float getFloat2() {
		return 0;
	}

	public boolean setFloat2(float value) {
		return false;
	}

	public String getString2() {
		return null;
	}

	public boolean setString2(String value) {
		return false;
	}

	public boolean getBoolean2() {
		return false;
	}

	public boolean setBoolean2(boolean value) {
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Parameter))
			return false;
		Parameter other = (Parameter) obj;
		// Equality and hashCode use only id and label; subclasses such as FloatParameter compare
		// their own fields and call this as well.
		return id == other.id && Equality.objectsEqual(label, other.label);
	}

	@Override
	public int hashCode() {
		int hash = HashUtil.seed();
		hash = HashUtil.combine(hash, HashUtil.hashInt(id));
		return HashUtil.combine(hash, HashUtil.hashObject(label));
	}
}
