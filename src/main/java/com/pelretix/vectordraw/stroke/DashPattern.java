/*
 * Holds a dash pattern as one int array (unit, then phase, then alternating dash and gap lengths)
 * and moves it between Bundle state, a brace-delimited token format and Android DashPathEffect
 * objects. Phase and segments are kept in multiples of the unit and are only scaled to millimetres
 * by the unit when an effect, inset intervals or an extent is built. After construction, values
 * change only through the raw setters, and each of them drops the cached effect only when the
 * stored value actually differs, so createEffect can reuse its last result. The linked flag
 * decides whether setUnitIfLinked may overwrite the unit.
 */
package com.pelretix.vectordraw.stroke;

import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.os.Bundle;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.units.NumberUtil;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

import java.io.IOException;
import java.util.Arrays;

public class DashPattern {
	/**
	 * Takes the array as given without copying; fromBundle and read pass arrays laid out as unit,
	 * phase, then segments.
	 */
	protected DashPattern(int[] values, boolean l) {
		this.values = values;
		linked = l;
	}

	/**
	 * Raw form of 1.0, used as the starting length of every segment made by the numSegs
	 * constructor.
	 */
	public static final int DEFAULT_UNIT = NumberUtil.packFloat(1.0f);
	// values[0] is the unit, values[1] the phase, the rest are the segment lengths
	final int[] values;
	/**
	 * When true, setUnitIfLinked replaces the unit; every constructor overwrites this initial
	 * value.
	 */
	boolean linked = true;

	/**
	 * Returns null when the key holds no array, so a missing pattern can be told from a stored
	 * one; the linked flag defaults to true when it was never saved.
	 */
	public static DashPattern fromBundle(final String key, final Bundle bundle) {
		final int[] values = bundle.getIntArray(key + ".Values");
		if (values == null) return null;

		final boolean lsw = bundle.getBoolean(key + ".LinkSW", true);
		return new DashPattern(values, lsw);
	}

	// Format: {linked,unit,phase,count,segment,...,segment}
	public static DashPattern read(TokenReader tr) throws IOException {
		// Returns null when the next token is not '{', which pairs with write emitting nothing for
		// a pattern without segments.
		if (!tr.acceptChar('{')) return null;
		final boolean lsw = tr.readBooleanUntil(',');
		final int unit = tr.readParsedUntil(',');
		final int phase = tr.readDecimalUntil(',');
		final int numVal = tr.readIntUntil(',');
		// Accepts a count of 1 or any even count; the upper bound keeps numVal + 2 from
		// overflowing int when the array is sized.
		if (numVal < 1 || numVal > Integer.MAX_VALUE - 2 || (numVal > 1 && (numVal & 1) != 0)) {
			throw new IOException("Invalid dash segment count: " + numVal);
		}
		// The array grows with the segments actually read rather than the declared count
		int[] values = new int[Math.min(numVal, 16) + 2];
		values[0] = unit;
		values[1] = phase;
		for (int n = 0; n < numVal - 1; ++n) {
			final int rawValue = tr.readDecimalUntil(',');
			// Each doubling is capped at numVal + 2. For numVal 40 the array starts with 18 slots,
			// grows to 36 when n is 16 and to 42 when n is 34.
			if (n + 2 >= values.length) {
				values = Arrays.copyOf(values, (int) Math.min((long) numVal + 2, values.length * 2L));
			}
			values[n + 2] = rawValue;
		}
		// Forces the length to exactly numVal + 2 so the final segment, which ends in '}' rather
		// than ',', lands in the last slot; for numVal 1 the loop runs zero times and that slot is
		// index 2.
		if (values.length != numVal + 2) {
			values = Arrays.copyOf(values, numVal + 2);
		}
		values[values.length - 1] = tr.readDecimalUntil('}');

		return new DashPattern(values, lsw);
	}

	/**
	 * Null-tolerant deep copy; the cached effect is not carried over and is rebuilt on first use.
	 */
	public static DashPattern copy(DashPattern other) {
		if (other == null) return null;
		return new DashPattern(other);
	}

	/**
	 * Goes through the float setters, so each value is packed and stored as a multiple of the unit
	 * set by the numSegs constructor.
	 */
	public static DashPattern createTwo(float phase, float seg0, float seg1) {
		DashPattern pattern = new DashPattern(2);
		pattern.setPhase(phase);
		pattern.setSegment(0, seg0);
		pattern.setSegment(1, seg1);
		return pattern;
	}

	public static DashPattern createFour(float phase, float seg0, float seg1, float seg2, float seg3) {
		DashPattern pattern = new DashPattern(4);
		pattern.setPhase(phase);
		pattern.setSegment(0, seg0);
		pattern.setSegment(1, seg1);
		pattern.setSegment(2, seg2);
		pattern.setSegment(3, seg3);
		return pattern;
	}

	public static DashPattern createSix(float phase, float seg0, float seg1, float seg2, float seg3, float seg4, float seg5) {
		DashPattern pattern = new DashPattern(6);
		pattern.setPhase(phase);
		pattern.setSegment(0, seg0);
		pattern.setSegment(1, seg1);
		pattern.setSegment(2, seg2);
		pattern.setSegment(3, seg3);
		pattern.setSegment(4, seg4);
		pattern.setSegment(5, seg5);
		return pattern;
	}

	/**
	 * Copies the array so later edits to this copy never reach other.
	 */
	private DashPattern(DashPattern other) {
		this.values = Arrays.copyOf(other.values, other.values.length);
		this.linked = other.linked;
	}

	/**
	 * Counts below 2 are raised to 2, so the smallest pattern is one dash and one gap. The unit is
	 * 1.0 in whichever length unit is current at construction, the phase is 0 and every segment is
	 * the packed 1.0.
	 */
	public DashPattern(final int numSegs) {
		super();

		final int nsegs = numSegs >= 2 ? numSegs : 2;
		this.values = new int[nsegs + 2];

		final int defaultUnitValue = LengthUtil.packLength(Length.LengthUnit.getCurrent(), 1.0f);

		// Unit and Phase
		this.values[0] = defaultUnitValue;
		this.values[1] = 0;

		// Default segment lengths of 1.0
		for (int n = 0; n < nsegs; ++n) {
			this.values[n + 2] = DEFAULT_UNIT;
		}
		values[2] = values[3] = DEFAULT_UNIT;
	}

	/**
	 * dashIndex counts segments only; the +2 skips the unit and phase slots. Even indices are
	 * dashes and odd indices are the gaps after them.
	 */
	public float getSegment(final int dashIndex) {
		return NumberUtil.toFloat(values[dashIndex + 2]);
	}

	public void setSegment(final int dashIndex, final float value) {
		setRawSegment(dashIndex, NumberUtil.packFloat(value));
	}

	public int getRawSegment(int dashIndex) {
		return values[dashIndex + 2];
	}

	// Only invalidates cached PathEffect if value changed
	public void setRawSegment(final int dashIndex, final int value) {
		if (values[dashIndex + 2] != value) {
			values[dashIndex + 2] = value;
			cachedEffect = null;
		}
	}

	/**
	 * At least 2 for patterns from the numSegs constructor, and 1 or more for those from read.
	 */
	public int getSegmentCount() {
		return values.length - 2;
	}

	public float getPhase() {
		return NumberUtil.toFloat(values[1]);
	}

	public int getRawPhase() {
		return values[1];
	}

	// Only invalidates cached PathEffect if value changed
	public void setRawPhase(final int value) {
		if (values[1] != value) {
			values[1] = value;
			cachedEffect = null;
		}
	}

	public void setPhase(final float phase) {
		setRawPhase(NumberUtil.packFloat(phase));
	}

	/**
	 * Unlike phase and segments, the unit is a packed length and is returned converted to
	 * millimetres.
	 */
	public float getUnit() {
		return LengthUtil.toMillimetres(values[0]);
	}

	public int getRawUnit() {
		return values[0];
	}

	// Only invalidates cached PathEffect if value changed
	public void setRawUnit(final int value) {
		if (values[0] != value) {
			values[0] = value;
			cachedEffect = null;
		}
	}

	/**
	 * Does nothing when unlinked. A unit that converts to 0 mm is replaced by 0.1 in the same
	 * length unit, so the scaling used by createEffect and the extent methods never collapses to
	 * zero; setRawUnit then clears the cache only if the value changed.
	 */
	public void setUnitIfLinked(final int rawUnit) {
		if (linked) {
			final int rawPhase = LengthUtil.toMillimetres(rawUnit) != 0 ? rawUnit : LengthUtil.packLength(LengthUtil.unitOf(rawUnit), 0.1f);
			setRawUnit(rawPhase);
		}
	}

	/**
	 * Stores a clone, so later setter calls on this pattern do not alter what was saved;
	 * fromBundle reads back the same two keys.
	 */
	public void saveToBundle(final String key, final Bundle b) {
		b.putIntArray(key + ".Values", values.clone());
		b.putBoolean(key + ".LinkSW", linked);
	}

	/**
	 * Emits the fields in the order read parses them, with the declared count before the segments
	 * and '}' instead of ',' after the last segment.
	 */
	public XmlWriter write(final XmlWriter xml) {
		int nsegs = getSegmentCount();
		if (nsegs > 0) {
			xml.writeChar('{');
			xml.writeBoolean(linked);
			xml.writeChar(',');
			xml.writeIntCompact(getRawUnit());
			xml.writeChar(',');
			xml.writeIntWide(getRawPhase());
			xml.writeChar(',');
			xml.writeInt(nsegs);
			xml.writeChar(',');
			for (int n = 0; n < nsegs - 1; ++n) {
				xml.writeIntWide(getRawSegment(n));
				xml.writeChar(',');
			}
			xml.writeIntWide(getRawSegment(nsegs - 1));
			xml.writeChar('}');
		}
		return xml;
	}

	/**
	 * Last effect built by createEffect; every raw setter resets it to null when its value
	 * changes.
	 */
	DashPathEffect cachedEffect = null;

	/**
	 * Multiplies phase and each segment by the unit in millimetres: with a 0.5 mm unit, phase 1
	 * and segments 2 and 1 it builds intervals {1.0, 0.5} with phase 0.5. With fewer than two
	 * segments it returns null and caches nothing.
	 */
	public DashPathEffect createEffect() {
		if (cachedEffect == null) {
			final int nseg = getSegmentCount();
			if (nseg < 2) {
				return null;
			}

			final float unit = LengthUtil.toMillimetres(values[0]);
			final float phase = getPhase() * unit;
			final float[] pattern = new float[nseg];
			for (int n = 0; n < nseg; ++n) {
				pattern[n] = getSegment(n) * unit;
			}
			cachedEffect = new DashPathEffect(pattern, phase);
		}
		return cachedEffect;
	}

	/**
	 * Widens each dash by extraWidth, taking the extra length from the following gap.
	 *
	 * @param extraWidth
	 *            The amount to add to each dash
	 * @return The effect, or null if there are fewer than two segments or extraWidth is not positive
	 */
	public PathEffect createInsetEffect(final float extraWidth) {
		final int nseg = getSegmentCount();
		if (nseg < 2) {
			return null;
		}

		// Moving the phase forward by half of extraWidth shifts each widened dash back by that
		// amount, so the extra length is split evenly before and after it.
		if (extraWidth > 0) {
			final float unit = LengthUtil.toMillimetres(values[0]);
			final float phase = (getPhase() * unit) + (extraWidth * 0.5f);
			final float[] pattern = new float[nseg];

			// Works on dash and gap pairs: each dash gains extraWidth and its following gap loses
			// it, and when the gap is shorter than extraWidth the whole gap joins the dash. With a
			// 1 mm unit and segments 2 and 1, extraWidth 0.5 gives {2.5, 0.5} and extraWidth 1.5
			// gives {3, 0}.
			for (int n = 0; n < nseg; n += 2) {
				final float seg1 = getSegment(n + 0) * unit;
				final float seg2 = getSegment(n + 1) * unit;
				final float seg2extraWidth = seg2 - extraWidth;
				if (seg2extraWidth < 0) {
					pattern[n + 0] = seg1 + seg2;
					pattern[n + 1] = 0;
				} else {
					pattern[n + 0] = seg1 + extraWidth;
					pattern[n + 1] = seg2extraWidth;
				}
			}

			return new DashPathEffect(pattern, phase);
		}
		return null;
	}

	/**
	 * Same interval arithmetic as createInsetEffect, returning the millimetre array without any
	 * phase shift; null when there are fewer than two segments or extraWidth is not positive.
	 */
	public float[] getInsetIntervals(final float extraWidth) {
		final int nseg = getSegmentCount();
		if (nseg < 2) {
			return null;
		}

		if (extraWidth > 0) {
			final float unit = LengthUtil.toMillimetres(values[0]);
			final float[] pattern = new float[nseg];

			for (int n = 0; n < nseg; n += 2) {
				final float seg1 = getSegment(n + 0) * unit;
				final float seg2 = getSegment(n + 1) * unit;
				final float seg2extraWidth = seg2 - extraWidth;
				if (seg2extraWidth < 0) {
					pattern[n + 0] = seg1 + seg2;
					pattern[n + 1] = 0;
				} else {
					pattern[n + 0] = seg1 + extraWidth;
					pattern[n + 1] = seg2extraWidth;
				}
			}

			return pattern;
		}
		return null;
	}

	/**
	 * Sum of all dashes and gaps as unit multiples, not millimetres; segments 1.5, 1, 1, 1 give
	 * 4.5.
	 */
	public float getTotalLength() {
		float len = 0;
		int n = getSegmentCount();
		for (int i = 0; i < n; ++i) {
			len += getSegment(i);
		}
		return len;
	}

	/**
	 * Largest odd-indexed segment, meaning the largest gap, as a unit multiple; segments 3, 1.5,
	 * 1.5, 2 give 2. With fewer than two segments it returns 0.
	 */
	public float getMaxLength() {
		int n = getSegmentCount();
		if (n < 2) return 0;

		float len = getSegment(1);
		for (int i = 3; i < n; i += 2) {
			float seg = getSegment(i);
			if (seg > len) len = seg;
		}
		return len;
	}

	/**
	 * Converts getTotalLength to millimetres: a 4.5-unit pattern with a 2 mm unit spans 9 mm.
	 */
	public float getTotalExtent() {
		return getTotalLength() * LengthUtil.toMillimetres(values[0]);
	}

	public float getMaxExtent() {
		return getMaxLength() * LengthUtil.toMillimetres(values[0]);
	}

	public boolean isLinked() {
		return linked;
	}

	/**
	 * Linking applies defaultUnit at once through setUnitIfLinked; unlinking keeps the current
	 * unit.
	 */
	public void setLinked(boolean linked, int defaultUnit) {
		this.linked = linked;
		if (linked) {
			setUnitIfLinked(defaultUnit);
		}
	}

	/**
	 * Half of g plus the phase in millimetres, the same half-width shift that createInsetEffect
	 * adds; g 2, phase 1 and a 0.5 mm unit give 1.5.
	 */
	public float getPhaseOffset(float g) {
		return (g * 0.5f) + (getPhase() * getUnit());
	}

	/**
	 * Compares only the raw array and the linked flag, so the cached effect never affects
	 * equality; hashCode covers the same two fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof DashPattern)) return false;
		DashPattern other = (DashPattern)obj;
		return Arrays.equals(values, other.values) && Equality.booleansEqual(linked, other.linked);
	}

	@Override
	public int hashCode() {
		int result = HashUtil.seed();
		result = HashUtil.combine(result, Arrays.hashCode(values));
		final int linkedHash = linked ? 1 : 0;
		HashUtil.hashBoolean(linkedHash != 0);
		return HashUtil.combine(result, linkedHash);
	}
}
