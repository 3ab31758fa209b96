/*
 * Wraps a File as a string-typed, path-kind parameter: getString2 returns the file's toString, and
 * setString2 replaces the file with a new File built from the text.
 */
package com.pelretix.vectordraw.editors;

import java.io.File;

import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

public class FileSetting extends Parameter {

	private File file;

	public FileSetting(int id, String label, File setting) {
		super(id, label);
		file = setting;
	}

	@Override
	public ParameterType getType() {
		return ParameterType.String;
	}

	@SuppressWarnings("nls")
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof FileSetting))
			return false;
		FileSetting other = (FileSetting) obj;
		// The files are compared first, and then the base parameter fields are compared through
		// super.equals.
		if (!Equality.objectsEqual(file, other.file))
			return false;
		return super.equals(other);
	}

	@Override
	public String getString2() {
		return file.toString();
	}

	@Override
	public ParameterKind getKind() {
		return ParameterKind.Path;
	}

	@Override
	public int hashCode() {
		int hash = HashUtil.seed();
		hash = HashUtil.combine(hash, super.hashCode());
		hash = HashUtil.combine(hash, HashUtil.hashObject(file));
		HashUtil.hashInt(hash);
		return hash;
	}

	@Override
	public boolean setString2(String s) {
		file = new File(s);
		// Any string is accepted, so this call always reports a change.
		return true;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
