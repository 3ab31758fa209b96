/*
 * A StringValue that also carries a fixed suffix; StringRow shows the suffix after the field, and
 * only the text before it is stored.
 */
package com.pelretix.vectordraw.editors;

/**
 * A text value shown with a fixed suffix after it, such as a file name and its extension.
 */
public class SuffixParameter extends StringValue {

	private final String suffix;

	public SuffixParameter(int id, CharSequence label, String value, String suffix) {
		super(id, label, value);
		this.suffix = suffix;
	}

	public String getSuffix() {
		return suffix;
	}
}
