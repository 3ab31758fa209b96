package com.pelretix.vectordraw.arrowhead;

import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;

import com.pelretix.vectordraw.util.Copyable;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.FillTypeCodec;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.fill.PaintStyles;
import com.pelretix.vectordraw.units.Length.LengthUnit;
import com.pelretix.vectordraw.units.LengthUtil;

import java.io.IOException;

/**
 * Mutable settings structure for the symbols drawn on a line path.
 * <p>
 * Holds three groups of state:
 * </p>
 * <ol>
 *   <li><b>Path fill rule &amp; paint style</b> — the {@code Path.FillType}
 *       of the path and the {@code Paint.Style} used for the symbols.</li>
 *   <li><b>Arrowhead styles</b> — one {@link Arrowhead} per position (A, M,
 *       B). Slots default to {@link Arrowhead#None}.</li>
 *   <li><b>Size metrics</b> — per-position text and number sizes, stored
 *       both in document units (PDU) and as resolved {@code float}s in the
 *       current display unit. Sizes can be <em>linked</em> across all
 *       positions or <em>unlinked</em> for independent sizing.</li>
 * </ol>
 *
 * <h3>Serialization</h3>
 * <p>
 * The block begins with <code>LPS:{</code>, followed by the fill type, the
 * paint style, the three arrowhead styles, the size link flag and the sizes,
 * and ends with <code>}</code>.
 * </p>
 */
public class LinePathSettings
        extends
            Copyable {

    private static char[] header = "LPS:{".toCharArray();

    /**
     * Fill type of the path. Defaults to {@link Path.FillType#EVEN_ODD}.
     */
    protected Path.FillType fillType = Path.FillType.EVEN_ODD;

    /**
     * Paint style used for the symbols. Defaults to
     * {@link Paint.Style#FILL_AND_STROKE}.
     */
    protected Paint.Style symbolPaintStyle = Paint.Style.FILL_AND_STROKE;

    /**
     * Current style at position A.
     */
    private Arrowhead styleA = Arrowhead.None;

    /**
     * Current style at position M.
     */
    private Arrowhead styleM = Arrowhead.None;

    /**
     * Current style at position B.
     */
    private Arrowhead styleB = Arrowhead.None;

    ///////////////////////////////////////////SIZES/////////////////////////////////
    protected boolean sizeLinked = true;

    /**
     * Text size at position A in PDU units.
     */
    protected int sizeTextAPdu;

    /**
     * Text size at position A in current units.
     */
    protected float sizeTextA;

    /**
     * Number size at position A in PDU units.
     */
    protected int sizeNumberAPdu;

    /**
     * Number size at position A.
     */
    protected float sizeNumberA;

    /**
     * Text size at position M in PDU units.
     */
    protected int sizeTextMPdu;

    /**
     * Text size at position M.
     */
    protected float sizeTextM;

    /**
     * Number size at position M in PDU units.
     */
    protected int sizeNumberMPdu;

    /**
     * Number size at position M.
     */
    protected float sizeNumberM;

    /**
     * Text size at position B in PDU units.
     */
    protected int sizeTextBPdu;

    /**
     * Text size at position B.
     */
    protected float sizeTextB;

    /**
     * Number size at position B in PDU units.
     */
    protected int sizeNumberBPdu;

    /**
     * Number size at position B.
     */
    protected float sizeNumberB;

    /**
     * All twelve sizes start from one default, so every position begins with text size equal to
     * number size and sizeLinked true.
     */
    private LinePathSettings() {
        sizeTextAPdu = defaultSizePdu();
        sizeTextA = LengthUtil.toMillimetres(sizeTextAPdu);
        sizeNumberAPdu = sizeTextAPdu;
        sizeNumberA = sizeTextA;
        sizeTextMPdu = sizeTextAPdu;
        sizeTextM = sizeTextA;
        sizeNumberMPdu = sizeTextAPdu;
        sizeNumberM = sizeTextA;
        sizeTextBPdu = sizeTextAPdu;
        sizeTextB = sizeTextA;
        sizeNumberBPdu = sizeTextAPdu;
        sizeNumberB = sizeTextA;
    }

    /**
     * Copy constructor. Copies every settings field so that instances created
     * via {@link #copy()} are independent of their source.
     *
     * @param other source to copy from (may not be {@code null}).
     */
    public LinePathSettings(LinePathSettings other) {
        // Running the private constructor first computes a default size that is then overwritten;
        // every field is reassigned below.
        this();
        fillType = other.fillType;
        symbolPaintStyle = other.symbolPaintStyle;
        styleA = other.styleA;
        styleM = other.styleM;
        styleB = other.styleB;
        sizeLinked = other.sizeLinked;
        sizeTextA = other.sizeTextA;
        sizeTextAPdu = other.sizeTextAPdu;
        sizeNumberA = other.sizeNumberA;
        sizeNumberAPdu = other.sizeNumberAPdu;
        sizeTextM = other.sizeTextM;
        sizeTextMPdu = other.sizeTextMPdu;
        sizeNumberM = other.sizeNumberM;
        sizeNumberMPdu = other.sizeNumberMPdu;
        sizeTextB = other.sizeTextB;
        sizeTextBPdu = other.sizeTextBPdu;
        sizeNumberB = other.sizeNumberB;
        sizeNumberBPdu = other.sizeNumberBPdu;
    }

    /**
     * Parse a single <code>LPS:{...}</code> block from {@code tk}.
     *
     * @param tk token source positioned at the header.
     * @return the parsed settings, or {@code null} if the fill type, paint
     *         style or an arrowhead style cannot be parsed.
     * @throws IOException if the header is missing, or on underlying
     *         token/stream errors.
     */
    public static LinePathSettings fromStream(TokenReader tk)
            throws IOException {

        if (!tk.acceptSequence(header))
            throw new IOException("Parse Error: LinePathSettings");

        FillTypeCodec.FillTypeValue fillTypeValue = FillTypeCodec.parseFillRule(
                tk.readUntil(','));
        // A value that cannot be parsed returns null rather than throwing, so callers must check
        // for null; the stream is then left part-way through the block.
        if (fillTypeValue == null) return null;

        PaintStyles.PaintStyle paintStyleValue = PaintStyles.paintStyleFromString(
                tk.readUntil(','));
        if (paintStyleValue == null) return null;

        Arrowhead arrowheadA = Arrowhead.parse(
                tk.readUntil(','), null);
        if (arrowheadA == null) return null;

        Arrowhead arrowheadM = Arrowhead.parse(
                tk.readUntil(','), null);
        if (arrowheadM == null) return null;

        Arrowhead arrowheadB = Arrowhead.parse(
                tk.readUntil(','), null);
        if (arrowheadB == null) return null;

        // The instance is built only after every style parses, so a failed parse never yields a
        // half-filled object.
        LinePathSettings target = new LinePathSettings();
        target.setFillType(fillTypeValue);
        target.setPaintStyle(paintStyleValue);
        target.setStyleA(arrowheadA);
        target.setStyleM(arrowheadM);
        target.setStyleB(arrowheadB);

        // The flag is read before the sizes because it decides how many values follow: two when
        // linked, six when unlinked.
        boolean sizeLinked = tk.readBooleanUntil(',');

        // PDU
        if (tk.getMark() >= 8) {
            if (sizeLinked) {
                target.setSizesPdu(
                        tk.readParsedUntil(','),
                        tk.readParsedUntil('}'));
            } else {
                // Sizes must be unlinked before the per-position setters run, otherwise each call
                // would overwrite all three positions and only the last value read would survive.
                target.unlinkSizes();
                target.setTextSizePdu(LinePosition.A,
                        tk.readParsedUntil(','));
                target.setTextSizePdu(LinePosition.M,
                        tk.readParsedUntil(','));
                target.setTextSizePdu(LinePosition.B,
                        tk.readParsedUntil(','));
                target.setNumberSizePdu(LinePosition.A,
                        tk.readParsedUntil(','));
                target.setNumberSizePdu(LinePosition.M,
                        tk.readParsedUntil(','));
                target.setNumberSizePdu(LinePosition.B,
                        tk.readParsedUntil('}'));
            }
        }
        // Legacy
        else {
            // Linked legacy data carries one text size and one number size that apply to all three
            // positions.
            if (sizeLinked) {
                target.setSizesInUnits(
                        tk.readFloatUntil(','),
                        tk.readFloatUntil('}'));
            } else {
                target.unlinkSizes();
                target.setTextSizeInUnits(LinePosition.A,
                        tk.readFloatUntil(','));
                target.setTextSizeInUnits(LinePosition.M,
                        tk.readFloatUntil(','));
                target.setTextSizeInUnits(LinePosition.B,
                        tk.readFloatUntil(','));
                target.setNumberSizeInUnits(LinePosition.A,
                        tk.readFloatUntil(','));
                target.setNumberSizeInUnits(LinePosition.M,
                        tk.readFloatUntil(','));
                target.setNumberSizeInUnits(LinePosition.B,
                        tk.readFloatUntil('}'));
            }
        }

        return (target);
    }

    /**
     * Construct a fresh default settings instance (no arrowheads, default
     * size in the current display unit).
     *
     * @return a new {@link LinePathSettings} populated with defaults.
     */
    public static LinePathSettings createDefault() {
        return new LinePathSettings();
    }

    /**
     * Default arrowhead size, packed in PDU units for the current
     * {@link LengthUnit}:
     * <ul>
     *   <li>{@code uPoint}        — 18.0 pt</li>
     *   <li>{@code uInch}         — 0.25 in</li>
     *   <li>{@code uMillimetre}   — 5.0 mm</li>
     *   <li>{@code uCentimetre}   — 0.5 cm</li>
     * </ul>
     *
     * @return default arrowhead size as a PDU-packed {@code int}, or {@code 0}
     *         if the current unit has no default size.
     */
    public static int defaultSizePdu() {
        LengthUnit unit = LengthUnit.getCurrent();
        switch (unit) {
            case uPoint:
                return (LengthUtil.packLength(unit, 18.0f));
            case uInch:
                return (LengthUtil.packLength(unit, 0.25f));
            case uMillimetre:
                return (LengthUtil.packLength(unit, 5.0f));
            case uCentimetre:
                return (LengthUtil.packLength(unit, 0.5f));
            default:
        }

        return (0);
    }

    private static Path.FillType parseFillType(String fillTypeString,
            Path.FillType fillType) {
        return EnumParser.enumValueOr(fillTypeString, fillType, Path.FillType.class);
    }

    private static Paint.Style parsePaintStyle(String
            paintStyleString, Paint.Style paintStyle) {
        return EnumParser.enumValueOr(paintStyleString, paintStyle, Paint.Style.class);
    }

    /**
     * Reconstruct a {@link LinePathSettings} from a bundle previously written
     * by {@link #saveToBundle(String, Bundle)}.
     *
     * @param keyPrefix bundle-key prefix originally used for saving.
     * @param inState   bundle to read from.
     * @return a newly allocated, restored {@link LinePathSettings}.
     */
    public static LinePathSettings fromBundle(String keyPrefix,
            Bundle inState) {
        return (new LinePathSettings().restoreFromBundle(keyPrefix, inState));
    }

    /**
     * @return the arrowhead style at position B.
     */
    public Arrowhead getStyleB() {
        return styleB;
    }

    /**
     * @return the arrowhead style at position M.
     */
    public Arrowhead getStyleM() {
        return styleM;
    }

    /**
     * Returns the raw Paint.Style from the symbolPaintStyle field.
     * 
     * @return the symbolPaintStyle
     */
    public Paint.Style getPaintStyle() {
        return symbolPaintStyle;
    }

    /**
     * Returns the PaintStyleValue associated with the internal
     * symbolPaintStyle value.
     * 
     * @return the PaintStyleValue.
     */
    public PaintStyles.PaintStyle getPaintStyleValue() {
        return PaintStyles.PaintStyle.fromPaintStyle(symbolPaintStyle);
    }

    /**
     * Check if any styles are configured.
     *
     * @return {@code true} if any arrowhead slot is not {@link Arrowhead#None}.
     */
    public boolean hasAnyStyle() {
        return ((styleA != Arrowhead.None)
                || (styleM != Arrowhead.None)
                || (styleB != Arrowhead.None));
    }

    /**
     * Returns {@code true} if any arrowhead slot holds an <em>open</em> style
     * (see {@link Arrowhead#isOpen()}).
     *
     * @return {@code true} if at least one arrowhead is open-style.
     */
    public boolean hasOnlyBaseStyles() {
        return (styleA.isOpen()
                || styleM.isOpen()
                || styleB.isOpen());
    }

    /**
     * Returns {@code true} if <em>any</em> of the three arrowhead slots holds
     * a style other than {@link Arrowhead#None}.
     *
     * @return {@code true} if any arrowhead slot is not {@link Arrowhead#None}.
     */
    public boolean hasAnyStyleEnabled() {
        return ((hasStyleA())
                || (hasStyleM())
                || (hasStyleB()));
    }

    /**
     * @return {@code true} if the style at position A is not
     *         {@link Arrowhead#None}.
     */
    public boolean hasStyleA() {
        return (getStyleA() != Arrowhead.None);
    }

    /**
     * @return {@code true} if the style at position B is not
     *         {@link Arrowhead#None}.
     */
    public boolean hasStyleB() {
        return (getStyleB() != Arrowhead.None);
    }

    /**
     * @return {@code true} if the style at position M is not
     *         {@link Arrowhead#None}.
     */
    public boolean hasStyleM() {
        return (getStyleM() != Arrowhead.None);
    }

    /**
     * Persist this settings instance into {@code outState} using
     * {@code keyPrefix} as the leading key segment. Keys use the form
     * {@code keyPrefix + ".FieldName"} so multiple instances can coexist
     * inside a single bundle.
     * <p>
     * Writes: {@code FillType}, {@code SymbolPaintStyle},
     * {@code StyleA/M/B}, {@code SizeLink}, and the size fields
     * appropriate to whether the link flag is set.
     * </p>
     *
     * @param keyPrefix bundle-key prefix.
     * @param outState  bundle to write into.
     */
    public void saveToBundle(String keyPrefix, Bundle outState) {
        outState.putString(keyPrefix + ".FillType", fillType.toString());

        outState.putString(keyPrefix + ".SymbolPaintStyle",
                symbolPaintStyle.toString());

        outState.putString(keyPrefix + ".StyleA", getStyleA().toString());
        outState.putString(keyPrefix + ".StyleM", getStyleM().toString());
        outState.putString(keyPrefix + ".StyleB", getStyleB().toString());
        outState.putBoolean(keyPrefix + ".SizeLink", sizeLinked);

        // When linked only position A is written, because all three positions hold the same
        // values; restoreFromBundle copies A to M and B.
        if (sizeLinked) {
            outState.putFloat(keyPrefix + ".SizeTA", sizeTextA);
            outState.putFloat(keyPrefix + ".SizeNA", sizeNumberA);
            outState.putInt(keyPrefix + ".SizeTA_PDU", sizeTextAPdu);
            outState.putInt(keyPrefix + ".SizeNA_PDU", sizeNumberAPdu);
        } else {
            outState.putFloat(keyPrefix + ".SizeTA", sizeTextA);
            outState.putFloat(keyPrefix + ".SizeTM", sizeTextM);
            outState.putFloat(keyPrefix + ".SizeTB", sizeTextB);

            outState.putInt(keyPrefix + ".SizeTA_PDU", sizeTextAPdu);
            outState.putInt(keyPrefix + ".SizeTM_PDU", sizeTextMPdu);
            outState.putInt(keyPrefix + ".SizeTB_PDU", sizeTextBPdu);

            outState.putFloat(keyPrefix + ".SizeNA", sizeNumberA);
            outState.putFloat(keyPrefix + ".SizeNM", sizeNumberM);
            outState.putFloat(keyPrefix + ".SizeNB", sizeNumberB);

            outState.putInt(keyPrefix + ".SizeNA_PDU", sizeNumberAPdu);
            outState.putInt(keyPrefix + ".SizeNM_PDU", sizeNumberMPdu);
            outState.putInt(keyPrefix + ".SizeNB_PDU", sizeNumberBPdu);
        }
    }

    /**
     * Restore this settings instance from {@code inState}, reading back the
     * keys that {@link #saveToBundle(String, Bundle)} wrote using
     * {@code keyPrefix}. Missing fields fall back to their current value, or
     * for unit sizes to the value derived from the PDU size.
     *
     * @param keyPrefix bundle-key prefix matching the one passed to a prior
     *                  {@link #saveToBundle(String, Bundle)} call.
     * @param inState   bundle to read from.
     * @return {@code this}, for chaining.
     */
    public LinePathSettings restoreFromBundle(String keyPrefix, Bundle inState) {

        fillType = parseFillType(inState.getString(keyPrefix + ".FillType"),
                fillType);

        symbolPaintStyle = parsePaintStyle(inState
                .getString(keyPrefix + ".SymbolPaintStyle"), symbolPaintStyle);

        setStyleA(Arrowhead.parse(inState.getString(keyPrefix + ".StyleA"),
                getStyleA()));

        setStyleM(Arrowhead.parse(inState.getString(keyPrefix + ".StyleM"),
                getStyleM()));

        setStyleB(Arrowhead.parse(inState.getString(keyPrefix + ".StyleB"),
                getStyleB()));

        sizeLinked = inState.getBoolean(keyPrefix + ".SizeLink", sizeLinked);

        float sizeTA;
        float sizeTM;
        float sizeTB;
        int iPdu;
        float sizeNA;
        float sizeNM;
        float sizeNB;

        // Missing float keys fall back to the value converted from the PDU size just read, so a
        // bundle holding only PDU keys still gives consistent unit sizes.
        if (sizeLinked) {
            sizeTextAPdu = inState.getInt(keyPrefix + ".SizeTA_PDU",
                    sizeTextAPdu);

            // Linked restore copies A into M and B, so the two-value layout written by
            // saveToBundle rebuilds all three positions.
            sizeTextBPdu = sizeTextMPdu = sizeTextAPdu;

            sizeTA = LengthUtil.toMillimetres(sizeTextAPdu);

            sizeTextA = inState.getFloat(keyPrefix + ".SizeTA", sizeTA);
            sizeTextM = sizeTextA;
            sizeTextB = sizeTextA;

            iPdu = inState.getInt(keyPrefix + ".SizeNA_PDU", sizeNumberAPdu);
            sizeNumberAPdu = iPdu;
            sizeNumberMPdu = iPdu;
            sizeNumberBPdu = iPdu;

            sizeNA = LengthUtil.toMillimetres(iPdu);
            sizeNumberA = inState.getFloat(keyPrefix + ".SizeNA", sizeNA);
            sizeNumberM = sizeNumberA;
            sizeNumberB = sizeNumberA;
        } else {

            sizeTextAPdu = inState.getInt(keyPrefix + ".SizeTA_PDU",
                    sizeTextAPdu);
            sizeTextMPdu = inState.getInt(keyPrefix + ".SizeTM_PDU",
                    sizeTextMPdu);
            sizeTextBPdu = inState.getInt(keyPrefix + ".SizeTB_PDU",
                    sizeTextBPdu);

            sizeTA = LengthUtil.toMillimetres(sizeTextAPdu);
            sizeTM = LengthUtil.toMillimetres(sizeTextMPdu);
            sizeTB = LengthUtil.toMillimetres(sizeTextBPdu);

            sizeTextA = inState.getFloat(keyPrefix + ".SizeTA", sizeTA);
            sizeTextM = inState.getFloat(keyPrefix + ".SizeTM", sizeTM);
            sizeTextB = inState.getFloat(keyPrefix + ".SizeTB", sizeTB);

            sizeNumberAPdu = inState.getInt(keyPrefix + ".SizeNA_PDU",
                    sizeNumberAPdu);
            sizeNumberMPdu = inState.getInt(keyPrefix + ".SizeNM_PDU",
                    sizeNumberMPdu);
            sizeNumberBPdu = inState.getInt(keyPrefix + ".SizeNB_PDU",
                    sizeNumberBPdu);

            sizeNA = LengthUtil.toMillimetres(sizeNumberAPdu);
            sizeNM = LengthUtil.toMillimetres(sizeNumberMPdu);
            sizeNB = LengthUtil.toMillimetres(sizeNumberBPdu);
            sizeNumberA = inState.getFloat(keyPrefix + ".SizeNA", sizeNA);
            sizeNumberM = inState.getFloat(keyPrefix + ".SizeNM", sizeNM);
            sizeNumberB = inState.getFloat(keyPrefix + ".SizeNB", sizeNB);
        }

        return (this);
    }

    /**
     * Return a copy of this settings instance.
     */
    @Override
    public LinePathSettings copy() {
        return new LinePathSettings(this);
    }

    /**
     * Copy every settings field from {@code target} into this instance.
     *
     * @param target source to copy from (may not be {@code null}).
     */
    public void copyFrom(LinePathSettings target) {

        fillType = target.fillType;
        symbolPaintStyle = target.symbolPaintStyle;

        styleA = target.styleA;
        styleM = target.styleM;
        styleB = target.styleB;

        sizeLinked = target.sizeLinked;

        sizeTextAPdu = target.sizeTextAPdu;
        sizeTextMPdu = target.sizeTextMPdu;
        sizeTextBPdu = target.sizeTextBPdu;

        sizeTextA = target.sizeTextA;
        sizeTextM = target.sizeTextM;
        sizeTextB = target.sizeTextB;

        sizeNumberAPdu = target.sizeNumberAPdu;
        sizeNumberMPdu = target.sizeNumberMPdu;
        sizeNumberBPdu = target.sizeNumberBPdu;

        sizeNumberA = target.sizeNumberA;
        sizeNumberM = target.sizeNumberM;
        sizeNumberB = target.sizeNumberB;
    }

    /**
     * Set the path's fill type.
     * 
     * @param fillTypeValue the fill type to apply; ignored when {@code null}.
     */
    public void setFillType(FillTypeCodec.FillTypeValue fillTypeValue) {

        if (fillTypeValue != null)
            fillType = fillTypeValue.toFillType();
    }

    /**
     * Relinks sizes and sets all three positions from one text and one number size given in the
     * current display unit; both the float and its PDU form are stored.
     */
    public void setSizesInUnits(float sizeT, float sizeN) {

        sizeLinked = true;
        int iPduT = LengthUtil.packLength(LengthUnit.getCurrent(), sizeT);
        int iPduN = LengthUtil.packLength(LengthUnit.getCurrent(), sizeN);

        sizeTextAPdu = sizeTextBPdu = sizeTextMPdu = iPduT;
        sizeTextA = sizeTextB = sizeTextM = sizeT;

        sizeNumberAPdu = sizeNumberBPdu = sizeNumberMPdu = iPduN;
        sizeNumberA = sizeNumberB = sizeNumberM = sizeN;
    }

    /**
     * PDU counterpart of setSizesInUnits; it also relinks sizes.
     */
    public void setSizesPdu(int sizeT, int sizeN) {

        sizeLinked = true;
        float fSizeT = LengthUtil.toMillimetres(sizeT);
        float fSizeN = LengthUtil.toMillimetres(sizeN);

        sizeTextAPdu = sizeTextBPdu = sizeTextMPdu = sizeT;
        sizeTextA = sizeTextB = sizeTextM = fSizeT;

        sizeNumberAPdu = sizeNumberBPdu = sizeNumberMPdu = sizeN;
        sizeNumberA = sizeNumberB = sizeNumberM = fSizeN;
    }

    /**
     * When linked, the position is ignored and all three number sizes are set; when unlinked, only
     * the chosen position changes.
     */
    public void setNumberSizeInUnits(LinePosition ePos, float size) {

        int pdu = LengthUtil.packLength(LengthUnit.getCurrent(), size);

        if (sizeLinked) {
            sizeNumberB = sizeNumberM = sizeNumberA = size;
            sizeNumberAPdu = sizeNumberBPdu = sizeNumberMPdu = pdu;
        } else {
            switch (ePos) {
                case A:
                    sizeNumberA = size;
                    sizeNumberAPdu = pdu;
                    break;
                case M:
                    sizeNumberM = size;
                    sizeNumberMPdu = pdu;
                    break;
                case B:
                    sizeNumberB = size;
                    sizeNumberBPdu = pdu;
                    break;
                default:
            }
        }
    }

    /**
     * Same linking rule as setNumberSizeInUnits, with the size given in PDU and converted to the
     * display unit.
     */
    public void setNumberSizePdu(LinePosition ePos, int size) {

        float fSize = LengthUtil.toMillimetres(size);

        if (sizeLinked) {
            sizeNumberAPdu = sizeNumberBPdu = sizeNumberMPdu = size;
            sizeNumberB = sizeNumberM = sizeNumberA = fSize;
        } else
            switch (ePos) {
                case A:
                    sizeNumberAPdu = size;
                    sizeNumberA = fSize;
                    break;
                case M:
                    sizeNumberMPdu = size;
                    sizeNumberM = fSize;
                    break;
                case B:
                    sizeNumberBPdu = size;
                    sizeNumberB = fSize;
                    break;
            }
    }

    /**
     * Unlinking keeps the current per-position values; it only stops later setters from writing
     * all positions at once.
     */
    public void unlinkSizes() {
        sizeLinked = false;
    }

    /**
     * When linked, the position is ignored and all three text sizes are set.
     */
    public void setTextSizeInUnits(LinePosition ePos, float size) {

        int pdu = LengthUtil.packLength(LengthUnit.getCurrent(), size);

        if (sizeLinked) {
            sizeTextB = sizeTextM = sizeTextA = size;
            sizeTextAPdu = sizeTextBPdu = sizeTextMPdu = pdu;
        } else {
            switch (ePos) {
                case A:
                    sizeTextA = size;
                    sizeTextAPdu = pdu;
                    break;
                case M:
                    sizeTextM = size;
                    sizeTextMPdu = pdu;
                    break;
                case B:
                    sizeTextB = size;
                    sizeTextBPdu = pdu;
                    break;
            }
        }
    }

    /**
     * Same linking rule as setTextSizeInUnits, with the size given in PDU.
     */
    public void setTextSizePdu(LinePosition ePos, int size) {

        float fSize = LengthUtil.toMillimetres(size);

        if (sizeLinked) {
            sizeTextAPdu = sizeTextBPdu = sizeTextMPdu = size;
            sizeTextB = sizeTextM = sizeTextA = fSize;
        } else
            switch (ePos) {
                case A:
                    sizeTextAPdu = size;
                    sizeTextA = fSize;
                    break;
                case M:
                    sizeTextMPdu = size;
                    sizeTextM = fSize;
                    break;
                case B:
                    sizeTextBPdu = size;
                    sizeTextB = fSize;
                    break;
            }
    }

    public void setStyleA(Arrowhead newStyle) {
        styleA = newStyle;
    }

    public void setStyleB(Arrowhead newStyle) {
        styleB = newStyle;
    }

    public void setStyleM(Arrowhead newStyle) {
        styleM = newStyle;
    }

    public void setPaintStyle(PaintStyles.PaintStyle paintStyle) {

        if (paintStyle != null)
            symbolPaintStyle = paintStyle.toPaintStyle();
    }

    /**
     * 
     * @return {@code true} if the middle number size in PDU units equals the
     *         middle text size.
     */
    public boolean isMiddleSizeSymmetric() {
        // Both sizes are compared in PDU units, so the result does not depend on the current unit.
        return ((getNumberSizePdu(LinePosition.M) == getTextSizePdu(
                LinePosition.M)));
    }

    /**
     * Write all settings and arrowheads to {@code xw}.
     * <p>
     * Token sequence emitted:
     * </p>
     * <ol>
     *   <li><code>LPS:{</code></li>
     *   <li>{@code fillType,}</li>
     *   <li>{@code style,}</li>
     *   <li>{@code StyleA,} / {@code StyleM,} / {@code StyleB,}.</li>
     *   <li>{@code SizeLink,}.</li>
     *   <li>When linked: the text and number PDU sizes of position A.</li>
     *   <li>When unlinked: six integer sizes (T then N for A/M/B).</li>
     *   <li><code>}</code></li>
     * </ol>
     * 
     * @param xw {@link XmlWriter}
     */
    public void write(XmlWriter xw) {

        xw.writeChars(header);

        xw.writeString(FillTypeCodec.formatFillRule(getFillTypeValue()));
        xw.writeChar(',');

        xw.writeString(PaintStyles.paintStyleToString(getPaintStyleValue()));
        xw.writeChar(',');

        xw.writeString(styleA.toString());
        xw.writeChar(',');

        xw.writeString(styleM.toString());
        xw.writeChar(',');

        xw.writeString(styleB.toString());
        xw.writeChar(',');

        xw.writeBoolean(sizeLinked);
        xw.writeChar(',');

        // The linked form writes two values, the unlinked form six; fromStream relies on the flag
        // written above to read the matching count.
        if (sizeLinked) {
            xw.writeIntCompact(sizeTextAPdu);
            xw.writeChar(',');
            xw.writeIntCompact(sizeNumberAPdu);
        } else {
            xw.writeIntCompact(sizeTextAPdu);
            xw.writeChar(',');
            xw.writeIntCompact(sizeTextMPdu);
            xw.writeChar(',');
            xw.writeIntCompact(sizeTextBPdu);
            xw.writeChar(',');

            xw.writeIntCompact(sizeNumberAPdu);
            xw.writeChar(',');
            xw.writeIntCompact(sizeNumberMPdu);
            xw.writeChar(',');
            xw.writeIntCompact(sizeNumberBPdu);
        }
        xw.writeChar('}');
    }

    /**
     * @return {@code true} if any style is set, and every configured style
     *         is open (i.e. {@link Arrowhead#isOpen()}).
     *         A settings instance that resolves to all-{@link Arrowhead#None}
     *         is not considered valid.
     */
    public boolean hasValidStyles() {
        // Slots set to None are skipped; every slot that is set must be open for the result to be
        // true.
        if (!hasAnyStyle())
            return (false);
        if ((styleA != Arrowhead.None)
                && !styleA.isOpen())
            return (false);
        if ((styleM != Arrowhead.None)
                && !styleM.isOpen())
            return (false);
        if ((styleB != Arrowhead.None)
                && !styleB.isOpen())
            return (false);
        return (true);
    }

    /**
     * Draw the style at position A.
     * 
     * @param sd        drawer to draw with.
     * @param refX      x of the anchor point.
     * @param refY      y of the anchor point.
     * @param aX        x of the direction vector.
     * @param aY        y of the direction vector.
     * @param forExtent draw as position M instead of A.
     */
    public void drawStyleA(ShapeDrawer sd, float refX, float refY, float aX,
            float aY,
            boolean forExtent) {
        if (getStyleA() == Arrowhead.None)
            return;
        // The direction vector is scaled by half the text size along the line and by half the
        // number size across it; the cross vector (-aY, aX) is the direction turned 90 degrees.
        // For example, direction (1, 0) with text size 10 and number size 6 gives along (5, 0) and
        // across (0, 3).
        float size = sizeNumberA;
        float sizeT = sizeTextA;
        getStyleA().draw(sd,
                forExtent ? LinePosition.M : LinePosition.A,
                refX, refY,
                aX * (sizeT * 0.5f), aY * (sizeT * 0.5f), -aY * size * 0.5f,
                aX * size * 0.5f);
    }

    /**
     * Draw the style at position B.
     * 
     * @param sd        drawer to draw with.
     * @param refX      x of the anchor point.
     * @param refY      y of the anchor point.
     * @param aX        x of the direction vector.
     * @param aY        y of the direction vector.
     * @param forExtent draw as position M instead of B.
     */
    public void drawStyleB(ShapeDrawer sd, float refX, float refY, float aX,
            float aY, boolean forExtent) {
        if (getStyleB() == Arrowhead.None)
            return;

        float size = sizeNumberB;
        float sizeT = sizeTextB;
        getStyleB().draw(sd,
                forExtent ? LinePosition.M : LinePosition.B,
                refX, refY,
                aX * (sizeT * 0.5f), aY * (sizeT * 0.5f), -aY * size * 0.5f,
                aX * size * 0.5f);
    }

    /**
     * Draw the style at position M.
     * 
     * @param sd   drawer to draw with.
     * @param refX x of the anchor point.
     * @param refY y of the anchor point.
     * @param aX   x of the direction vector.
     * @param aY   y of the direction vector.
     */
    public void drawStyleM(ShapeDrawer sd, float refX, float refY, float aX,
            float aY) {
        if (getStyleM() == Arrowhead.None)
            return;

        float size = sizeNumberM;
        float sizeT = sizeTextM;
        getStyleM().draw(sd, LinePosition.M, refX, refY,
                aX * (sizeT * 0.5f), aY * (sizeT * 0.5f), -aY * size * 0.5f,
                aX * size * 0.5f);
    }

    /**
     * 
     * @return the distance from the anchors to the furthest point of all
     *         currently configured symbols.
     */
    public double getBoundingRadius(boolean forExtent) {
        double textXSize = 0;
        double numberXSize = 0;

        if (styleA != Arrowhead.None) {
            textXSize = Math.max(textXSize,
                    sizeTextA * (double) (1 + Math.abs(
                            styleA.extent(LinePosition.A, forExtent))));
            numberXSize = Math.max(numberXSize, sizeNumberA);
        }

        if (styleM != Arrowhead.None) {
            textXSize = Math.max(textXSize,
                    sizeTextM * (double) (1 + Math.abs(
                            styleM.extent(LinePosition.M, forExtent))));
            numberXSize = Math.max(numberXSize, sizeNumberM);
        }

        if (styleB != Arrowhead.None) {
            textXSize = Math.max(textXSize,
                    sizeTextB * (double) (1 + Math.abs(
                            styleB.extent(LinePosition.B, forExtent))));
            numberXSize = Math.max(numberXSize, sizeNumberB);
        }

        double distSquare = (textXSize * textXSize)
                + (numberXSize * numberXSize);

        // With no style set both sizes stay 0, and 0 is returned directly.
        if (distSquare == 0)
            return 0;

        return Math.sqrt(distSquare);
    }

    /**
     * @return the path's {@link Path.FillType}.
     */
    public Path.FillType getFillType() {
        return (fillType);
    }

    public FillTypeCodec.FillTypeValue getFillTypeValue() {
        return (FillTypeCodec.FillTypeValue.fromFillType(fillType));
    }

    public boolean isSizeLinked() {
        return (sizeLinked);
    }

    public float getSizeNumber(LinePosition ePos) {

        switch (ePos) {
            case A:
                return (sizeNumberA);
            case M:
                return (sizeNumberM);
            case B:
                return (sizeNumberB);
            default:
                return (0);
        }
    }

    public int getNumberSizePdu(LinePosition ePos) {

        switch (ePos) {
            case A:
                return (sizeNumberAPdu);
            case M:
                return (sizeNumberMPdu);
            case B:
                return (sizeNumberBPdu);
            default:
                return (0);
        }
    }

    public float getTextSize(LinePosition ePos) {

        switch (ePos) {
            case A:
                return (sizeTextA);
            case M:
                return (sizeTextM);
            case B:
                return (sizeTextB);
            default:
                return (0);
        }
    }

    public int getTextSizePdu(LinePosition ePos) {

        switch (ePos) {
            case A:
                return (sizeTextAPdu);
            case M:
                return (sizeTextMPdu);
            case B:
                return (sizeTextBPdu);
            default:
                return (0);
        }

    }

    public Arrowhead getStyleA() {
        return (styleA);
    }

}
