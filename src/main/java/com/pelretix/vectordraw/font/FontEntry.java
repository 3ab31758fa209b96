/*
 * Identifies a font by where it lives (built-in, app asset, or file in the fonts folder), its
 * display name and its path. It loads a `Typeface` from those values, writes itself to and reads
 * itself from the document token format and `Bundle`s, and streams the font file as a base64 data
 * URI. Bold and italic are not separate files: `applyStyle` fakes them on a `Paint` with fake-bold
 * text and a skew.
 */
package com.pelretix.vectordraw.font;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.store.Keyed;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class FontEntry implements Keyed
{
	public final FontLocation location;
	public final String name;
	public final String path;

	public FontEntry(final FontLocation location, final String name, final String path)
	{
		this.location = location;
		this.name = name;
		this.path = path;
	}

	@Override
	public String getKey()
	{
		// The key is the name alone, so two entries with the same name but different paths share a
		// key while `equals` still tells them apart.
		return name;
	}

	public enum FontStyle
	{
		Regular, Bold, Italic, BoldItalic;
		/**
		 * Matches constant names exactly through `valueOf`; null or unknown text yields null.
		 */
		public static FontStyle parse(final String s)
		{
			if(s != null)
			{
				try
				{
					return FontStyle.valueOf(s);
				}
				catch(final IllegalArgumentException ignore)
				{
				}
			}
			return null;
		}

		public FontStyle toggleBold()
		{
			switch(this)
			{
				case Regular: return Bold;
				case Bold: return Regular;
				case Italic: return BoldItalic;
				case BoldItalic: return Italic;
			}
			return this;
		}

		public FontStyle toggleItalic()
		{
			switch(this)
			{
				case Regular: return Italic;
				case Bold: return BoldItalic;
				case Italic: return Regular;
				case BoldItalic: return Bold;
			}
			return this;
		}

		public boolean isBold()
		{
			return this == Bold || this == BoldItalic;
		}

		public boolean isItalic()
		{
			return this == Italic || this == BoldItalic;
		}
	}

	public enum FontFormat
	{
		OTF, TTF;
		public static FontFormat parse(final String s)
		{
			// Compares case-insensitively, so "TTF" and "ttf" both give `TTF`; any other extension
			// gives null.
			if(s.equalsIgnoreCase("otf"))
				return OTF;
			if(s.equalsIgnoreCase("ttf"))
				return TTF;
			return null;
		}
	}

	public enum FontLocation
	{
		Default, Asset, File;
		/**
		 * Any parse failure is printed and turned into null, like a null argument.
		 */
		public static FontLocation parse(String s)
		{
			if(s != null)
			{
				try
				{
					return FontLocation.valueOf(s);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	/**
	 * `Regular` clears both fake bold and skew, but `Bold` sets only fake bold and `Italic` only
	 * skew, leaving the other property as it was; `resetStyle` clears both. A skew of -0.25 slants
	 * glyphs to the right as a synthetic italic.
	 */
	public static void applyStyle(final Paint paint, final FontStyle fontStyle)
	{
		switch(fontStyle)
		{
			case Regular:
				paint.setTextSkewX(0.0f);
				paint.setFakeBoldText(false);
				break;
			case Bold:
				paint.setFakeBoldText(true);
				break;
			case Italic:
				paint.setTextSkewX(-0.25f);
				break;
			case BoldItalic:
				paint.setFakeBoldText(true);
				paint.setTextSkewX(-0.25f);
				break;
		}
	}

	public static void resetStyle(final Paint paint)
	{
		paint.setFakeBoldText(false);
		paint.setTextSkewX(0.0f);
	}

	/**
	 * Expects `{Location,name,path}`, with the path read as a wrapped string up to '}'. It returns
	 * null when the opening brace is missing or any part fails, e.g. an unknown location word, and
	 * `writeTo` produces the same layout with only the path escaped.
	 */
	public static FontEntry readFrom(final TokenReader parser) throws IOException
	{
		if(!parser.acceptChar('{'))
			return null;
		final FontLocation location = FontLocation.parse(parser.readUntil(','));
		final String name = parser.readUntil(',');
		final String path = parser.readWrappedStringUntilChar('}');
		return location != null && name != null && path != null ? new FontEntry(location, name, path) : null;
	}

	public void writeTo(final XmlWriter writer)
	{
		writer.writeChar('{');
		writer.writeString(location.toString());
		writer.writeChar(',');
		writer.writeString(name);
		writer.writeChar(',');
		writer.writeEscapedString(path);
		writer.writeChar('}');
	}

	public static FontEntry fromBundle(final String prefix, final Bundle source)
	{
		// Uses the keys prefix+".type", ".name" and ".path", matching `saveToBundle`; a missing or
		// unparsable value yields null.
		final FontLocation location = FontLocation.parse(source.getString(prefix + ".type"));
		final String name = source.getString(prefix + ".name");
		final String path = source.getString(prefix + ".path");
		return location != null && name != null && path != null ? new FontEntry(location, name, path) : null;
	}

	public void saveToBundle(final String prefix, final Bundle destination)
	{
		destination.putString(prefix + ".type", location.toString());
		destination.putString(prefix + ".name", name);
		destination.putString(prefix + ".path", path.toString());
	}

	public String getPath()
	{
		return path;
	}

	public String getLocationName()
	{
		return location.toString();
	}

	public FontLocation getLocation()
	{
		return location;
	}

	/**
	 * Asset paths are opened from the app's assets, and File paths are resolved under the fonts
	 * directory. A load failure is logged and gives `Typeface.DEFAULT`, as does the `Default`
	 * location.
	 */
	public Typeface createTypeface()
	{
		switch(location)
		{
			case Asset:
				try
				{
					return Typeface.createFromAsset(App.getAssetManager(), path);
				}
				catch(Exception e)
				{
					App.log("Font", "couldn't load from Assets, " + path);
				}
				return Typeface.DEFAULT;
			case File:
				try
				{
					return Typeface.createFromFile(new File(AppStorage.getFontsDir(), path).toString());
				}
				catch(Exception e) {
					App.log("Font", "couldn't load User font from File, " + path);
				}
				return Typeface.DEFAULT;
			default:
				return Typeface.DEFAULT;
		}
	}

	/**
	 * Compares only location and path, ignoring the name.
	 */
	public boolean matches(final FontLocation location, final String path)
	{
		return Equality.objectsEqual(this.location, location) && Equality.objectsEqual(this.path, path);
	}

	@Override
	public String toString()
	{
		return "Name: " + name + ", Type: " + location.toString() + ", Path: " + path;
	}

	public String mimeType()
	{
		// The suffix checks are case-sensitive, so "Font.OTF" gets the generic
		// "application/x-font" type.
		if(path.endsWith("otf"))
			return "application/x-font-opentype";
		else if(path.endsWith("ttf"))
			return "application/x-font-ttf";
		return "application/x-font";
	}

	public String cssFormat()
	{
		if(path.endsWith("otf"))
			return "opentype";
		else if(path.endsWith("ttf"))
			return "truetype";
		return "";
	}

	/**
	 * Writes "data:", the MIME type and ";base64," followed by the encoded bytes. It returns false
	 * when the location is `Default` or the source can't be opened; other I/O errors propagate,
	 * and the stream is closed either way.
	 */
	public boolean writeDataUri(final Writer writer) throws IOException
	{
		InputStream stream=null;

		switch(location)
		{
			case Asset:
				try
				{
					stream=App.getAssetManager().open(path);
				}
				catch(FileNotFoundException e)
				{
					e.printStackTrace();
					return false;
				}
				break;

			case File:
				try
				{
					File file=new File(AppStorage.getFontsDir(), path);
					stream=new FileInputStream(file);
				}
				catch(FileNotFoundException e)
				{
					e.printStackTrace();
					return false;
				}
				break;

			default: return false;
		}

		if(stream==null)
			return false;

		try
		{
			writer.append("data:");
			writer.append(mimeType());
			writer.append(";base64,");

			// a multiple of 3 bytes, so the encoded chunks join without padding
			byte[] buffer=new byte[114];
			while(true)
			{
				int numRead=EnumParser.readChunk(stream, buffer);
				// A count of zero or less ends the loop as end of input.
				if(numRead<=0)
					break;

				writer.append(Base64.encodeToString(buffer, 0, numRead, Base64.NO_WRAP));
			}
		}
		finally
		{
			stream.close();
		}
		return true;
	}

	public boolean isAvailable()
	{
		// Only file-based fonts are checked on disk; asset and default entries always count as
		// available.
		if(location==FontLocation.File)
		{
			File file = new File(AppStorage.getFontsDir(), path);
			return file.exists() && file.canRead();
		}
		return true;
	}

	@Override
	public boolean equals(Object otherObj)
	{
		if(this == otherObj)
			return true;

		if(!(otherObj instanceof FontEntry))
			return false;

		FontEntry other=(FontEntry)otherObj;
		// Compares all three fields, and `hashCode` combines the same three, so equal entries hash
		// alike.
		return Equality.objectsEqual(location, other.location) && Equality.objectsEqual(name, other.name) && Equality.objectsEqual(path, other.path);
	}

	@Override
	public int hashCode()
	{
		int h=HashUtil.seed();
		h=HashUtil.combine(h, location.hashCode());
		h=HashUtil.combine(h, name.hashCode());
		h=HashUtil.combine(h, path.hashCode());
		return h;
	}
}
