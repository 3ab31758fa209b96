/*
 * A stroke whose colour comes from a FillGradient, combined with the inherited width, cap, join,
 * miter limit, above/below flag and dash pattern. applyToPaint sizes the gradient to cover the
 * stroke and then lets the base class apply the outline settings. The state is saved to a Bundle
 * by saveType and loaded back by fromBundle2, using the same name-prefixed keys. It is written as
 * text by writeType and read back by read2. read2 accepts three field layouts, chosen by the
 * reader's mark value, and writeType produces the fields in the order of the newest one.
 */
package com.pelretix.vectordraw.stroke;

import android.graphics.Paint;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.fill.FillGradient;

import java.io.IOException;

import static com.pelretix.vectordraw.util.Equality.objectsEqual;
import static com.pelretix.vectordraw.util.HashUtil.combine;
import static com.pelretix.vectordraw.util.HashUtil.hashObject;
import static com.pelretix.vectordraw.util.HashUtil.seed;

public class GradientStroke
        extends BaseStroke
{

    /**
     * The copy constructor stores fill.copy(), so it needs a non-null fill in the source. The
     * other constructors and setFill keep the object they are given.
     */
    FillGradient fill = null;

    public GradientStroke()
    {
        fill = FillGradient.createDefault();
    }

    protected GradientStroke(GradientStroke rhs)
    {
        super(rhs);
        this.fill = rhs.fill.copy();
    }

    @Override
    public Stroke copyStroke()
    {
        return new GradientStroke(this);
    }

    @Override
    public Paint applyToPaint(Paint paint, float width, float height)
    {
        // Each dimension grows by one stroke width, so the gradient also covers the stroke's outer
        // half on both sides. For example, a 40 by 20 area with a stroke width of 2 gives a 42 by
        // 22 gradient area.
        float calcW = width + this.getStrokeWidth();
        float calcH = height + this.getStrokeWidth();
        // The paint returned by fill.draw is the one that gets configured as a stroke, so a
        // replacement paint from the fill is not lost.
        paint = fill.draw(paint,calcW,calcH);
        return super.applyToPaint(paint,calcW,calcH);
    }

    public GradientStroke(FillGradient fill, boolean strokeAbove, float strokeWidth,
                          Paint.Cap cap,
                          Paint.Join join, float miterLimit)
    {
        super(strokeAbove,strokeWidth,cap,join,miterLimit);
        this.fill = fill;
    }



    /**
     * Width and miter limit arrive packed, as they are stored in bundles and in the token format,
     * so they need no conversion before being stored.
     */
    public GradientStroke(FillGradient fill, boolean strokeAbove, int strokeWidthPdu,
                          Paint.Cap cap,
                          Paint.Join join, int miterLimitPdv)
    {
        super(strokeAbove,strokeWidthPdu,cap,join,miterLimitPdv);
        this.fill = fill;
    }

    /**
     * Counterpart of saveType, reached from Stroke.fromBundle after the Type key has been matched.
     * A missing key falls back to the matching Stroke default. The gradient and dash pattern are
     * read from nested prefixes, and saveType writes the dash entries only when a pattern is set.
     */
    public static GradientStroke fromBundle2(String name, android.os.Bundle bundle)
    {
        boolean strokeAbove = bundle.getBoolean(name + ".StrokeAbove", defaultStrokeAbove());
        int strokeWidthPdu = bundle.getInt(name + ".WidthPDU", defaultWidthPdu());
        Paint.Cap cap = capFromCode(bundle.getInt(name + ".Cap", capToCode(defaultCap())));
        Paint.Join join = joinFromCode(bundle.getInt(name + ".Join", joinToCode(defaultJoin())));
        int miterLimitPdv = bundle.getInt(name + ".MiterLimitPDV", defaultMiterLimitPdv());
        FillGradient fill = FillGradient.fromBundle(name + ".FillGradient", bundle);
        DashPattern dashEffect = DashPattern.fromBundle(name + ".DashEffect", bundle);
        GradientStroke stroke = new GradientStroke(fill, strokeAbove, strokeWidthPdu, cap, join, miterLimitPdv);

        stroke.setDashEffect(dashEffect);
        return stroke;
    }

    /**
     * Called after Stroke.read has consumed the type name and its ':'. A missing opening '{'
     * throws an IOException. Later, a null fill or a missing ',' or '}' makes the method return
     * null instead.
     */
    public static GradientStroke read2(TokenReader reader)
            throws IOException
    {
        if(!reader.acceptChar('{'))
            throw new IOException("StrokeSolid: Expected character '{' not found");
        int markPosition = reader.getMark();
        // Marks of 16 and above use the layout that writeType writes: the strokeAbove flag, packed
        // width, cap code, join code, packed miter limit, the fill, then the dash pattern.
        if(markPosition >= 16)
        {
            boolean isEnabled = reader.readBooleanUntil(',');
            int width = reader.readParsedUntil(',');
            int capCode = reader.readIntUntil(',');
            Paint.Cap cap = capFromCode(capCode);
            int joinCode = reader.readIntUntil(',');
            Paint.Join join = joinFromCode(joinCode);
            int miterLimitPdv = reader.readDecimalUntil(',');
            FillGradient fill = FillGradient.read(reader);
            if(fill == null)
                return null;
            if(!reader.acceptChar(','))
                return null;
            // The dash pattern sits between the ',' and the closing '}'. writeType writes nothing
            // there when the stroke has no pattern.
            DashPattern dashEffect = DashPattern.read(reader);
            if(!reader.acceptChar('}'))
                return null;
            GradientStroke stroke = new GradientStroke(fill,isEnabled, width, cap, join, miterLimitPdv);
            stroke.setDashEffect(dashEffect);
            return stroke;
        }
        else if(markPosition >= 9)
        {
            // Marks 9 to 15 have packed width and miter limit but no strokeAbove flag and no dash
            // pattern. For example, a mark of 12 lands here, and the stroke is placed above.
            int width = reader.readParsedUntil(',');
            int capCode = reader.readIntUntil(',');
            Paint.Cap cap = capFromCode(capCode);
            int joinCode = reader.readIntUntil(',');
            Paint.Join join = joinFromCode(joinCode);
            int miterLimitPdv = reader.readDecimalUntil(',');
            FillGradient fill = FillGradient.read(reader);
            if(fill == null)
                return null;
            if(!reader.acceptChar('}'))
                return null;
            GradientStroke stroke = new GradientStroke(fill,true, width, cap, join, miterLimitPdv);
            return stroke;
        }
        else
        {
            // Marks below 9 store width and miter limit as plain floats. The float constructor
            // packs them through setStrokeWidth and setMiterLimit.
            float width = reader.readFloatUntil(',');
            int capCode = reader.readIntUntil(',');
            Paint.Cap cap = capFromCode(capCode);
            int joinCode = reader.readIntUntil(',');
            Paint.Join join = joinFromCode(joinCode);
            float miterLimit = reader.readFloatUntil(',');
            FillGradient fill = FillGradient.read(reader);
            if(fill == null)
                return null;
            if(!reader.acceptChar('}'))
                return null;
            GradientStroke stroke = new GradientStroke(fill,true, width, cap, join, miterLimit);
            return stroke;
        }
    }

    @Override
    public StrokeType getType()
    {
        return StrokeType.Gradient;
    }

    @Override
    public boolean isGradient()
    {
        return true;
    }

    /**
     * The base class writes "Gradient:" first. The comma before the dash pattern is written even
     * when there is no pattern, so read2's newest layout always finds it.
     */
    @Override
    public XmlWriter writeType(XmlWriter writer)
    {
        super.writeType(writer);
        writer.writeChar('{');
        writer.writeBoolean(getStrokeAbove());
        writer.writeChar(',');
        writer.writeIntCompact(getWidthPdu());
        writer.writeChar(',');
        writer.writeInt(getCapCode());
        writer.writeChar(',');
        writer.writeInt(getJoinCode());
        writer.writeChar(',');
        writer.writeIntWide(getMiterLimitPdv());
        writer.writeChar(',');
        fill.writeFields(writer);
        writer.writeChar(',');
        DashPattern dashEffect = getDashEffect();
        if(dashEffect != null)
            dashEffect.write(writer);
        writer.writeChar('}');
        return writer;
    }

    /**
     * The base class stores the Type key, which Stroke.fromBundle uses to route back to
     * fromBundle2. Each remaining field goes under the key that fromBundle2 reads.
     */
    @Override
    public void saveType(String name, android.os.Bundle bundle)
    {
        super.saveType(name, bundle);
        bundle.putBoolean(name + ".StrokeAbove",getStrokeAbove());
        bundle.putInt(name + ".WidthPDU",getWidthPdu());
        bundle.putInt(name + ".Cap", getCapCode());
        bundle.putInt(name + ".Join", getJoinCode());
        bundle.putInt(name + ".MiterLimitPDV", getMiterLimitPdv());
        fill.saveToBundle(name + ".FillGradient", bundle);
        DashPattern dashEffect = this.getDashEffect();
        if(dashEffect != null)
        {
            dashEffect.saveToBundle(name + ".DashEffect",bundle);
        }
    }

    public FillGradient getFill() {return fill;}
    public void setFill(FillGradient fill) { this.fill = fill; }

    /**
     * The base comparison already covers the packed width, miter limit, cap, join, flag and dash
     * pattern, and this adds the fill.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GradientStroke)) return false;
        GradientStroke that = (GradientStroke) o;
        return super.equals(that) && objectsEqual(this.fill,that.fill);
    }

    /**
     * Hashes the base state plus the fill, the same fields equals compares, so equal strokes hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = seed();
        result = combine(result,super.hashCode());
        result = combine(result,hashObject(fill));
        return result;
    }
}
