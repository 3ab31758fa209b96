/*
 * Fills with a single ARGB colour. It is read from "{colour}" tokens or a bundle key and written
 * back the same way. draw sets that colour and FILL style on the given Paint, or on a new one from
 * PaintFactory, and ignores the canvas size.
 */
package com.pelretix.vectordraw.fill;

import android.graphics.Paint;
import android.os.Bundle;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

import java.io.IOException;

public class SolidFill extends Fill {
	/**
	 * Instances made by the no-argument constructor keep this default colour.
	 */
	private int color = defaultColor();

	public SolidFill(int colour) {
		this.color = colour;
	}

	public SolidFill() {
	}

	public SolidFill(SolidFill soldFill) {
		this.color = soldFill.color;
	}

	public static SolidFill parse(TokenReader tokens) throws IOException {
		if (tokens.acceptChar('{')) {
			return new SolidFill(tokens.readColourUntil('}'));
		}
		throw new IOException("FillSolid: Expected character '{' not found");

	}

	/**
	 * Bundle.getInt returns 0 for a missing key, so a missing colour gives colour value 0, not
	 * defaultColor.
	 */
	public static Fill fromBundle(String prefix, Bundle data) {
		int colour = data.getInt(prefix + ".Colour");
		return new SolidFill(colour);
	}

	public static int defaultColor() {
		return 0xff888888;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof SolidFill))
			return false;
		SolidFill that = (SolidFill) o;
		// Equal only when the base fields match and the colour ints are the same.
		return super.equals(that) && Equality.longsEqual(this.color, that.color);
	}

	@Override
	public int hashCode() {
		int result = HashUtil.seed();
		result = HashUtil.combine(result, super.hashCode());
		HashUtil.hashInt(this.color);
		result = HashUtil.combine(result, this.color);
		return result;
	}

	@Override
	public Fill copyFill() {
		return copy();
	}

	@Override
	public Paint draw(Paint paint, float canvasWidth, float canvasHeight) {
		if (paint == null) {
			paint = PaintFactory.createPaint();
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(this.color);
		return paint;
	}

	@Override
	public FillType getType() {
		return FillType.Solid;
	}

	@Override
	public boolean isPicture() {
		return false;
	}

	@Override
	public XmlWriter writeType(XmlWriter writer) {
		super.writeType(writer);
		writer.writeChar('{');
		// Written as an int value inside braces, matching what parse reads with readColourUntil.
		writer.writeIntValue(this.color);
		writer.writeChar('}');
		return writer;
	}

	@Override
	public void saveToBundle(String prefix, Bundle data) {
		super.saveToBundle(prefix, data);
		data.putInt(prefix + ".Colour", this.color);
	}

	@Override
	public SolidFill copy() {
		return new SolidFill(this);
	}

	public int getColor() {
		return this.color;
	}
}
