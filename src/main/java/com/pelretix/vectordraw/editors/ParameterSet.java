/*
 * Contract between a settings object and its editors: getParameter hands out copies, edits happen
 * on those copies, only storeParameter writes a value back, and notifyChanged refreshes a copy
 * from the set.
 */
package com.pelretix.vectordraw.editors;

/**
 * A group of settings edited as parameters, e.g. by a ParameterPanel, and saved by
 * ParameterStorage. Ids run from 0 to getCount() - 1.
 */
public interface ParameterSet {

	int getCount();

	/**
	 * Returns a new parameter holding the current value of id, or null when there is none.
	 */
	Parameter getParameter(int id);

	/**
	 * Copies the value of an edited parameter into the set.
	 */
	void storeParameter(Parameter p);

	/**
	 * Writes the set's current value of p's id into p.
	 */
	void notifyChanged(Parameter p);
}
