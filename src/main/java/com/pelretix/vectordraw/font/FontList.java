/*
 * Takes all fonts from the font manager and sorts them by name with a case-sensitive comparison
 * (e.g. "Zeta" before "alpha"), so the Fonts tab adapter can read them by position.
 */
package com.pelretix.vectordraw.font;

import com.pelretix.vectordraw.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FontList
{
	private ArrayList<FontEntry> entries;

	public FontList()
	{
		entries = App.getFontManager().getAllFonts();
		Collections.sort(entries, new Comparator<FontEntry>()
		{
			@Override
			public int compare(FontEntry a, FontEntry b)
			{
				return a.name.compareTo(b.name);
			}
		});
	}

	public FontEntry getEntry(int i)
	{
		return entries.get(i);
	}

	public int getCount()
	{
		return entries.size();
	}

}
