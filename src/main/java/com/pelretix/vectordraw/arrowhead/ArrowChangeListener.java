/*
 * Callback through which an arrow widget reports its index and style when tapped.
 */
package com.pelretix.vectordraw.arrowhead;

import com.pelretix.vectordraw.arrowhead.ArrowTypes.ArrowStyle;

public interface ArrowChangeListener
{
	void onArrowChanged(int arrowId, ArrowStyle newStyle);
}
