/*
 * Single-colour stroke that adds an ARGB colour to the shared Stroke settings: above-fill flag,
 * width, cap, join, miter limit and dash pattern. It can be built from a token stream by parse,
 * from a Bundle by fromBundle3, or from defaults. writeType and saveType write it back in the
 * field order and under the keys those readers expect. applyToPaint lets the superclass set up the
 * Paint and then sets the colour, and equals and hashCode extend the superclass versions with the
 * colour.
 */
package com.pelretix.vectordraw.stroke;

import android.graphics.Paint;
import android.os.Bundle;

import java.io.IOException;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;

public class SolidStroke extends Stroke {
    /**
     * Starts as opaque black; every other setting is whatever Stroke's no-argument constructor
     * gives.
     */
    public SolidStroke() {
        colour = defaultColour();
    }

    public SolidStroke(int colour) {
        this.colour = colour;
    }

    /**
     * Copy constructor behind copy(): the superclass copies the shared settings and the colour is
     * copied here.
     */
    public SolidStroke(SolidStroke from) {
        super(from);
        colour = from.colour;
    }

    /**
     * Integer form, used by the first two layouts of parse, by fromBundle3 and by createDefault.
     */
    public SolidStroke(boolean strokeAbove, int widthPdu, Paint.Cap cap, Paint.Join join, int miterLimitPdv, int colour) {
        super(strokeAbove, widthPdu, cap, join, miterLimitPdv);
        this.colour = colour;
    }

    /**
     * Float form, used only by the third layout of parse.
     */
    public SolidStroke(boolean strokeAbove, float width, Paint.Cap cap, Paint.Join join, float miterLimit, int colour) {
        super(strokeAbove, width, cap, join, miterLimit);
        this.colour = colour;
    }

    /**
     * A missing '{' throws IOException. The value from getMark picks one of three layouts. At 16
     * or more it reads the full form that writeType writes, including the above-fill flag and the
     * dash pattern. From 9 to 15 it reads width, colour, cap, join and miter with no flag or dash.
     * Below 9 it reads width and miter as floats. Both shorter layouts set the flag to true.
     */
    public static SolidStroke parse(TokenReader tokenReader) throws IOException {
        if (!tokenReader.acceptChar('{')) {
            throw new IOException("StrokeSolid: Expected character '{' not found");
        }

        int tokenSize = tokenReader.getMark();
        int colour;
        Paint.Cap cap;
        Paint.Join join;
        int miterv;
        if (tokenSize >= 16) {
            boolean above = tokenReader.readBooleanUntil(',');
            int widthPdu = tokenReader.readParsedUntil(',');
            colour = tokenReader.readColourUntil(',');
            cap = capFromCode(tokenReader.readIntUntil(','));
            join = joinFromCode(tokenReader.readIntUntil(','));
            miterv = tokenReader.readDecimalUntil(',');
            DashPattern dashEffect = DashPattern.read(tokenReader);
            // Only this layout checks the closing brace separately, and when it is absent the
            // method returns null instead of throwing.
            if (!tokenReader.acceptChar('}')) {
                return null;
            } else {
                SolidStroke result = new SolidStroke(above, widthPdu, cap, join, miterv, colour);
                result.setDashEffect(dashEffect);
                return result;
            }
        } else if (tokenSize >= 9) {
            int widthPdu = tokenReader.readParsedUntil(',');
            colour = tokenReader.readColourUntil(',');
            cap = capFromCode(tokenReader.readIntUntil(','));
            join = joinFromCode(tokenReader.readIntUntil(','));
            miterv = tokenReader.readDecimalUntil('}');
            return new SolidStroke(true, widthPdu, cap, join, miterv, colour);
        } else {
            float width = tokenReader.readFloatUntil(',');
            colour = tokenReader.readColourUntil(',');
            cap = capFromCode(tokenReader.readIntUntil(','));
            join = joinFromCode(tokenReader.readIntUntil(','));
            float miter = tokenReader.readFloatUntil('}');
            return new SolidStroke(true, width, cap, join, miter, colour);
        }
    }

    /**
     * Reads the keys under the given prefix that saveType writes; any missing key falls back to
     * its matching default, and the dash pattern is read from the ".DashEffect" sub-prefix.
     */
    public static Stroke fromBundle3(String key, Bundle bundle) {
        boolean aboveFill = bundle.getBoolean(key + ".AboveFill", defaultStrokeAbove());
        int colour = bundle.getInt(key + ".Colour", defaultColour());
        int widthPdu = bundle.getInt(key + ".WidthPDU", defaultWidthPdu());
        Paint.Cap cap = capFromCode(bundle.getInt(key + ".Cap", capToCode(defaultCap())));
        Paint.Join join = joinFromCode(bundle.getInt(key + ".Join", joinToCode(defaultJoin())));
        int miterv = bundle.getInt(key + ".MiterLimitPDV", defaultMiterLimitPdv());
        Stroke result = new SolidStroke(aboveFill, widthPdu, cap, join, miterv, colour);
        result.setDashEffect(DashPattern.fromBundle(key + ".DashEffect", bundle));
        return result;
    }

    /**
     * Opaque black in ARGB: alpha 0xFF and every colour channel 0.
     */
    public static int defaultColour() {
        return 0xFF000000;
    }

    /**
     * Takes its width from defaultWidth, which follows the current length unit, rather than from
     * defaultWidthPdu.
     */
    public static SolidStroke createDefault() {
        return new SolidStroke(
                defaultStrokeAbove(),
                defaultWidth(),
                defaultCap(),
                defaultJoin(),
                defaultMiterLimitPdv(),
                defaultColour()
        );
    }

    /**
     * Picks a width for the current unit and packs it with LengthUtil.packInUnit. Centimetre 0.2
     * and millimetre 2 both mean 2 mm, and inch 0.1 and point 7.2 both mean a tenth of an inch.
     * Any other unit returns 0 without packing.
     */
    public static int defaultWidth() {
        Length.LengthUnit unit = Length.LengthUnit.getCurrent();
        float value;
        switch (unit) {
            case uCentimetre:
                value = 0.2f;
                break;
            case uInch:
                value = 0.1f;
                break;
            case uMillimetre:
                value = 2f;
                break;
            case uPoint:
                value = 7.2f;
                break;
            default:
                return 0;
        }
        return LengthUtil.packInUnit(unit, value);
    }

    @Override
    public StrokeType getType() {
        return StrokeType.Solid;
    }

    @Override
    public XmlWriter writeType(XmlWriter writer) {
        // The superclass writes its part first, and the body follows in the order the first branch
        // of parse reads: flag, width, colour, cap code, join code, miter limit, dash pattern,
        // closing brace.
        super.writeType(writer);
        writer.writeChar('{');
        writer.writeBoolean(getStrokeAbove());
        writer.writeChar(',');
        writer.writeIntCompact(getWidthPdu());
        writer.writeChar(',');
        writer.writeIntValue(colour);
        writer.writeChar(',');
        writer.writeInt(getCapCode());
        writer.writeChar(',');
        writer.writeInt(getJoinCode());
        writer.writeChar(',');
        writer.writeIntWide(getMiterLimitPdv());
        writer.writeChar(',');
        // With no dash pattern, nothing is written between the last comma and '}'.
        DashPattern dashPattern = getDashEffect();
        if (dashPattern != null) {
            dashPattern.write(writer);
        }
        writer.writeChar('}');
        return writer;
    }

    @Override
    public void saveType(String key, Bundle bundle) {
        // These keys match the ones fromBundle3 reads; no dash entries are written for a null
        // pattern, so reading back falls to its default there.
        super.saveType(key, bundle);
        bundle.putBoolean(key + ".AboveFill", getStrokeAbove());
        bundle.putInt(key + ".Colour", colour);
        bundle.putInt(key + ".WidthPDU", getWidthPdu());
        bundle.putInt(key + ".Cap", getCapCode());
        bundle.putInt(key + ".Join", getJoinCode());
        bundle.putInt(key + ".MiterLimitPDV", getMiterLimitPdv());
        DashPattern dashEffect = getDashEffect();
        if (dashEffect != null) dashEffect.saveToBundle(key + ".DashEffect", bundle);
    }

    @Override
    public SolidStroke copy() {
        return new SolidStroke(this);
    }
    private int colour;

    public int getColour() {
        return colour;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a class comparison, so a subclass instance also passes this
        // check.
        if (!(o instanceof SolidStroke)) return false;

        SolidStroke solidStroke = (SolidStroke) o;

        // The int colours are compared through the long helper, which widens each value.
        return super.equals(solidStroke) && Equality.longsEqual(colour, solidStroke.colour);
    }

    public void setColour(int i) {
        colour = i;
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the colour, so the colour that equals compares also feeds
        // the hash.
        int result = HashUtil.seed();
        result = HashUtil.combine(result, super.hashCode());
        HashUtil.hashInt(colour);
        result = HashUtil.combine(result, colour);
        return result;
    }

    @Override
    public Stroke copyStroke() {
        return copy();
    }

    @Override
    public Paint applyToPaint(Paint paint, float width, float height) {
        // The superclass sets up the Paint first, so the colour set afterwards is the one kept.
        paint = super.applyToPaint(paint, width, height);
        paint.setColor(colour);
        return paint;
    }
}
