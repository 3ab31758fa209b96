package com.pelretix.vectordraw.fill;

import android.graphics.Paint;
import android.os.Bundle;

import com.pelretix.vectordraw.util.Copyable;
import com.pelretix.vectordraw.drawing.ObjectRegistry;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;

import java.io.IOException;

/***
 * Abstract base for fill types.
 */

public abstract class Fill extends Copyable {
	/***Fill type name, written as a prefix when saving*/
	public static enum FillType{
		/***Null or unset fill*/
		None,
		/***Uniform-color fill*/
		Solid,
		/***Gradient fill*/
		Gradient,
		/***Picture fill*/
		Picture;
		
		/**
		 * Returns null for a null or unknown name instead of throwing. Matching is exact and
		 * case-sensitive against the enum constant names, e.g. "Solid".
		 */
		static FillType parse(String text){
			if (text == null) return null;
			try {
				return valueOf(text);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
	}

	/**Gets the type of this fill as an enum. */
	public abstract FillType getType();
	
	/**Creates a copy of this fill. */
	public abstract Fill copyFill();
	
	/** Returns true if this fill uses a picture. */
	public boolean isPicture(){ return false; }
	
	/**Writes the fill type name followed by ':'. */
	public XmlWriter writeType(XmlWriter writer){
		// Writes the enum constant name followed by ':', e.g. "Gradient:". read() expects exactly
		// this prefix.
		writer.writeString(getType().name());
		writer.writeChar(':');
		return writer;
	}
	
	/***
	 * Applies this fill to a Paint instance.
	 * @param paint  Paint instance to configure.
	 * @return  The given paint instance.
	 */
	public abstract Paint draw(Paint paint, float alpha, float dpi);
	
	/** @return null for a None fill */
	public static Fill read(TokenReader reader, ObjectRegistry registry) throws IOException{
		String text = reader.readUntil(':');
		FillType type = FillType.parse(text);
		// A missing or unknown type name is an error here, while the explicit None type yields a
		// null fill.
		if (type == null) throw new IOException("Fill: Error reading Fill Type");
		switch (type){
		case Picture:
			return PictureFill.parse(reader, registry);
		case Gradient:
			return FillGradient.read(reader);
		case Solid:
			return SolidFill.parse(reader);
		case None:
			return null;
		default:
			throw new IOException("Fill: Invalid Fill Type");
		}
	}
	
	/** @return null if the type is missing or not a stored fill */
	public static Fill fromBundle(String prefix, Bundle bundle, ObjectRegistry reg){
		// The key is prefix + ".Fill", the same key saveToBundle writes.
		String lowercaseName = bundle.getString(prefix + ".Fill");
		FillType type = FillType.parse(lowercaseName);
		if (type == null) return null;
		switch (type){
		case Picture:
			return PictureFill.fromBundle4(prefix, bundle, reg);
		case Gradient:
			return FillGradient.fromBundle(prefix, bundle);
		case Solid:
			return SolidFill.fromBundle(prefix, bundle);
		default:
			return null;
		}
	}

	public void saveToBundle(String prefix, Bundle bundle) {
		// Only the type name is stored here. Each subclass has to store its own data under the
		// same prefix for fromBundle to rebuild it.
		bundle.putString(prefix + ".Fill", getType().toString());
	}

	@Override
	public int hashCode() {
		// A constant hash keeps this consistent with equals below, where any two Fill objects
		// compare equal.
		return 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Fill)) return false;
		return true;
	}
	
	@Override
	public Object copy() { return copyFill(); }

}
