/*
 * Maps the two export formats to Android compress formats and file extensions; anything other than
 * JPEG compresses as PNG.
 */
package com.pelretix.vectordraw.drawing;

import android.graphics.Bitmap;

public enum ImageFormat {
	PNG, JPEG;

	public Bitmap.CompressFormat toCompressFormat() {
		switch (this) {
			case JPEG:
				return Bitmap.CompressFormat.JPEG;
			default:
				return Bitmap.CompressFormat.PNG;
		}
	}

	public String getExtension() {
		switch (this) {
			case PNG:
				return ".png";
			case JPEG:
				return ".jpg";
		}
		return "";
	}
}
