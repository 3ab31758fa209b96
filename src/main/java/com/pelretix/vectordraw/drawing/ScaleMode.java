/*
 * Five size modes; each constructor number is accepted but not stored.
 */
package com.pelretix.vectordraw.drawing;

public enum ScaleMode {
	Manual(0), AutoSize(1), Crop(2), Inside(3), Stretch(4);

	ScaleMode(int value) {
	}
}
