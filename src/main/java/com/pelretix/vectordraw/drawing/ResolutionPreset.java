/*
 * Named export resolutions, each giving fixed measures in pixels per inch, per centimetre and per
 * millimetre plus a numeric level. Lookups run both ways: from a level or a resolution to a
 * preset, and from a preset and unit to its resolution. When nothing matches, every lookup that
 * returns a preset falls back to Custom, which carries no measures.
 */
package com.pelretix.vectordraw.drawing;

import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.units.Resolution;
import com.pelretix.vectordraw.units.Resolution.ResolutionUnit;

public enum ResolutionPreset {
	/**
	 * Custom holds null in all three units, so getMeasure returns null for it.
	 */
	Custom(0, null, null, null),
	VeryLow(1, new Resolution(Resolution.ResolutionUnit.PPI, 36f), new Resolution(Resolution.ResolutionUnit.PPCM, 15f), new Resolution(Resolution.ResolutionUnit.PPMM, 1.5f)),
	Low(2, new Resolution(Resolution.ResolutionUnit.PPI, 72f), new Resolution(Resolution.ResolutionUnit.PPCM, 30f), new Resolution(Resolution.ResolutionUnit.PPMM, 3f)),
	Medium(3, new Resolution(Resolution.ResolutionUnit.PPI, 150f), new Resolution(Resolution.ResolutionUnit.PPCM, 60f), new Resolution(Resolution.ResolutionUnit.PPMM, 6f)),
	High(4, new Resolution(Resolution.ResolutionUnit.PPI, 225f), new Resolution(Resolution.ResolutionUnit.PPCM, 90f), new Resolution(Resolution.ResolutionUnit.PPMM, 9f)),
	VeryHigh(5, new Resolution(Resolution.ResolutionUnit.PPI, 300f), new Resolution(Resolution.ResolutionUnit.PPCM, 120f), new Resolution(Resolution.ResolutionUnit.PPMM, 12f));

	public final int level;
	public final Resolution ppi;
	public final Resolution ppcm;
	public final Resolution ppmm;

	ResolutionPreset(int level, Resolution ppi, Resolution ppcm, Resolution ppmm) {
		this.level = level;
		this.ppi = ppi;
		this.ppcm = ppcm;
		this.ppmm = ppmm;
	}

	/**
	 * Any level outside 1 to 5, including 0, yields Custom.
	 */
	public static ResolutionPreset fromLevel(int level) {
		if (level == VeryLow.level) {
			return VeryLow;
		}
		if (level == Low.level) {
			return Low;
		}
		if (level == Medium.level) {
			return Medium;
		}
		if (level == High.level) {
			return High;
		}
		if (level == VeryHigh.level) {
			return VeryHigh;
		}
		return Custom;
	}

	/**
	 * Select a preset matching some resolution measure
	 * @param unit The ResolutionUnit to compare in
	 * @param resolution The resolution to match
	 * @return The matching preset, or Custom if none matches
	 */
	public static ResolutionPreset fromMeasure(ResolutionUnit unit, Resolution resolution) {
		// Only the presets' measures in the given unit are tried, from lowest to highest level,
		// and the first sameAs match wins; an unknown unit or no match gives Custom.
		if (unit == ResolutionUnit.PPI) {
			if (VeryLow.ppi.sameAs(resolution)) {
				return VeryLow;
			}
			if (Low.ppi.sameAs(resolution)) {
				return Low;
			}
			if (Medium.ppi.sameAs(resolution)) {
				return Medium;
			}
			if (High.ppi.sameAs(resolution)) {
				return High;
			}
			if (VeryHigh.ppi.sameAs(resolution)) {
				return VeryHigh;
			}
		} else if (unit == ResolutionUnit.PPCM) {
			if (VeryLow.ppcm.sameAs(resolution)) {
				return VeryLow;
			}
			if (Low.ppcm.sameAs(resolution)) {
				return Low;
			}
			if (Medium.ppcm.sameAs(resolution)) {
				return Medium;
			}
			if (High.ppcm.sameAs(resolution)) {
				return High;
			}
			if (VeryHigh.ppcm.sameAs(resolution)) {
				return VeryHigh;
			}
		} else if (unit == ResolutionUnit.PPMM) {
			if (VeryLow.ppmm.sameAs(resolution)) {
				return VeryLow;
			}
			if (Low.ppmm.sameAs(resolution)) {
				return Low;
			}
			if (Medium.ppmm.sameAs(resolution)) {
				return Medium;
			}
			if (High.ppmm.sameAs(resolution)) {
				return High;
			}
			if (VeryHigh.ppmm.sameAs(resolution)) {
				return VeryHigh;
			}
		}

		return Custom;
	}

	public ChoiceOption toOption(int id, String name) {
		// Labels are in level order, so position 3, "medium", lines up with Medium.level.
		String[] labels = new String[]{"custom", "very low", "low", "medium", "high", "very high"};
		return new ChoiceOption(id, name, level, labels);
	}

	/**
	 * Get the Resolution that defines this preset
	 * @param unit The unit of the resolution to return
	 * @return The value of this preset in the given Resolution unit
	 */
	public Resolution getMeasure(ResolutionUnit unit) {
		// Returns the shared preset instance, not a copy; callers here copy from it rather than
		// changing it.
		switch (unit) {
			case PPI:
				return ppi;
			case PPCM:
				return ppcm;
			case PPMM:
				return ppmm;
		}
		return null;
	}
}
