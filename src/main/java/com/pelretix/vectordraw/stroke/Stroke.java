/*
 * Base for all strokes. It holds the outline settings (above/below flag, width, cap, join, miter
 * limit and an optional dash pattern) and applies them to an Android Paint. Its static readers
 * send Bundle or token-text input to SolidStroke or GradientStroke according to a stored type
 * name. Width and miter limit are each kept twice, as a packed int and a derived float. Both
 * setters for each value go through the packed setter, which recomputes the float, and equals and
 * hashCode use only the packed forms. Subclasses supply getType and copyStroke and extend
 * writeType and saveType after the base has written the type name.
 */
package com.pelretix.vectordraw.stroke;

import android.graphics.Paint;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.editors.ValueRow;
import com.pelretix.vectordraw.util.Copyable;
import com.pelretix.vectordraw.units.Length.LengthUnit;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

import static com.pelretix.vectordraw.util.Equality.booleansEqual;
import static com.pelretix.vectordraw.util.Equality.longsEqual;
import static com.pelretix.vectordraw.util.Equality.objectsEqual;
import static com.pelretix.vectordraw.util.HashUtil.combine;
import static com.pelretix.vectordraw.util.HashUtil.hashBoolean;
import static com.pelretix.vectordraw.util.HashUtil.hashInt;
import static com.pelretix.vectordraw.util.HashUtil.hashObject;
import static com.pelretix.vectordraw.util.HashUtil.seed;

/** Code to support getting / creating / applying a stroke to a paint
 *  in particular, this provides access to stroke attributes */
public abstract class Stroke extends Copyable {

    /**
     * These constant names are what writeType and saveType store and what fromName looks up.
     * Renaming a constant would stop strokes saved under the old name from loading.
     */
    enum StrokeType {
        Solid, Gradient;
        static StrokeType fromName(String strokeName)
        {
            // A null name skips valueOf. An unknown name makes valueOf throw
            // IllegalArgumentException, which is logged and becomes a null result.
            if(strokeName != null) try
            {
                return valueOf(strokeName);
            }
            catch(Exception e)
            {
                //Catch attempt to read invalid stroke type (return null)
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Returns null when the Type key is missing or names no known type, so callers have to handle
     * a null stroke.
     */
    public static Stroke fromBundle(String name, android.os.Bundle bundle)
    {
        String typeName = bundle.getString(name + ".Type");
        StrokeType type = StrokeType.fromName(typeName);
        if(type != null)
        {
            switch(type)
            {
                case Solid:
                    return SolidStroke.fromBundle3(name,bundle);
                case Gradient:
                    return GradientStroke.fromBundle2(name, bundle);

            }
        }
        return null;
    }

    /**
     * Reads the type name up to ':' and passes the rest of the input to the matching subclass
     * parser. Unlike fromBundle, an unknown name throws an IOException rather than returning null.
     */
    public static Stroke read(TokenReader reader)
            throws IOException
    {
        String typeName = reader.readUntil(':');
        StrokeType type = StrokeType.fromName(typeName);
        if(null == type)
            throw new IOException("StrokeType: Error reading Stroke Type");
        switch(type)
        {
            case Solid:
                return SolidStroke.parse(reader);
            case Gradient:
                return GradientStroke.read2(reader);
            default:
                throw new IOException("Fill: Invalid Stroke Type");
        }
    }

    public static Paint.Cap defaultCap()
    {
        return Paint.Cap.ROUND;
    }

    public static Paint.Join defaultJoin()
    {
        return Paint.Join.ROUND;
    }

    public static float defaultMiterLimit()
    {
        return 5.0f;
    }

    /**
     * The default miter limit of 5.0 in packed form. It matches the initial value of
     * miterLimitPdv, so the two miter fields start in step.
     */
    public static int defaultMiterLimitPdv()
    {
        return NumberUtil.packFloat(defaultMiterLimit());
    }

    public static boolean defaultStrokeAbove()
    {
        return true;
    }

    public static float defaultStrokeWidth()
    {
        return 0;
    }

    /**
     * A zero width packed in the current length unit. isHairline treats this as a hairline.
     */
    public static int defaultWidthPdu()
    {
        return LengthUtil.packLength(LengthUnit.getCurrent(),defaultStrokeWidth());
    }

    /**
     * A width whose millimetre value is zero is replaced by the default. Because the default is
     * also zero, this only moves a zero width into the current unit, and any non-zero width is
     * returned unchanged.
     */
    public static int orDefaultWidthPdu(int widthPdu)
    {
        return LengthUtil.toMillimetres(widthPdu) == 0.0f
                ? Stroke.defaultWidthPdu() : widthPdu;
    }

    /**
     * Inverse of capToCode: 1 gives BUTT, 2 gives SQUARE, and 0 or any unknown code gives ROUND.
     */
    public static Paint.Cap capFromCode(int strokeCap)
    {
        switch(strokeCap)
        {
            case 1:
                return Paint.Cap.BUTT;
            case 2:
                return Paint.Cap.SQUARE;
            default:
                return Paint.Cap.ROUND;
        }
    }

    /**
     * A null cap throws NullPointerException, because switching on a null enum does.
     */
    public static int capToCode(Paint.Cap strokeCap)
    {
        switch(strokeCap) {
            case BUTT:
                return 1;
            case SQUARE:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Same numbering as the cap codes: ROUND is 0, BEVEL is 1 and MITER is 2. A null join throws
     * NullPointerException.
     */
    public static int joinToCode(Paint.Join strokeJoin)
    {
        switch(strokeJoin)
        {
            case BEVEL: return 1;
            case MITER: return 2;
            default:    return 0;
        }
    }

    /**
     * Unknown codes fall back to ROUND, the default join, so a malformed code still gives a usable
     * join.
     */
    public static Paint.Join joinFromCode(int strokeJoin)
    {
        switch(strokeJoin) {
            case 1:
                return Paint.Join.BEVEL;
            case 2:
                return Paint.Join.MITER;
            default:
                return Paint.Join.ROUND;
        }
    }

    public static ValueRow createMiterLimitParam(int parameterId, int valuePdv)
    {
        return new ValueRow(parameterId, "Miter limit",
                valuePdv,0.0f,
                100.0f);
    }

    protected Stroke() {}

    /**
     * Copies both the packed and the float forms directly, so the copy keeps exactly the same
     * pairs. The dash pattern goes through DashPattern.copy rather than being shared by reference.
     */
    protected Stroke(Stroke rhs)
    {
        this.strokeWidth = rhs.strokeWidth;
        this.widthPdu = rhs.widthPdu;
        this.cap = rhs.cap;
        this.join = rhs.join;
        this.miterLimit = rhs.miterLimit;
        this.miterLimitPdv = rhs.miterLimitPdv;
        this.strokeAbove = rhs.strokeAbove;
        this.dashEffect = DashPattern.copy(rhs.dashEffect);
    }

    /**
     * Instance field initialisers run before this body, so widthPdu already holds the default
     * width in the current unit when setStrokeWidth merges the float width into it.
     */
    protected Stroke(boolean strokeAbove, float strokeWidth,
                     Paint.Cap cap,
                     Paint.Join join, float miterLimit)
    {
        this.strokeAbove = strokeAbove;
        setStrokeWidth(strokeWidth);
        this.cap = cap;
        this.join = join;
        setMiterLimit(miterLimit);
    }

    /**
     * Takes the packed forms directly, and the setters recompute the millimetre width and the
     * float miter limit from them.
     */
    protected Stroke(boolean strokeAbove, int widthPdu,
                     Paint.Cap cap,
                     Paint.Join join, int miterLimit)
    {
        this.strokeAbove = strokeAbove;
        setWidthPdu(widthPdu);
        this.cap = cap;
        this.join = join;
        setMiterLimitPdv(miterLimit);
    }

    public abstract StrokeType getType();

    /**
     * Tests the millimetre conversion, so a zero width in any unit counts as a hairline.
     */
    public boolean isHairline()
    {
        return LengthUtil.toMillimetres(getWidthPdu()) == 0.0f;
    }

    public boolean isGradient()
    {
        return false;
    }

    /**
     * Writes "TypeName:", which Stroke.read later splits off with readUntil(':').
     */
    public XmlWriter writeType(XmlWriter writer)
    {
        writer.writeString(getType().name());
        writer.writeChar(':');
        return writer;
    }

    public void saveType(String name, android.os.Bundle bundle)
    {
        String sT = this.getType().toString();
        bundle.putString(name + ".Type",sT);
    }

    /**
     * Compares the packed width and miter limit rather than their float mirrors. The stroke type
     * is not compared here, and GradientStroke adds its fill on top.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Stroke)) return false;
        Stroke stroke = (Stroke) o;
        return booleansEqual(this.strokeAbove,stroke.strokeAbove)
                && longsEqual(this.widthPdu,stroke.widthPdu)
                && objectsEqual(this.cap,stroke.cap)
                && objectsEqual(this.join,stroke.join)
                && longsEqual(this.miterLimitPdv,stroke.miterLimitPdv)
                && objectsEqual(this.dashEffect, stroke.dashEffect);
    }

    /**
     * Combines the same fields, in the same packed forms, that equals compares.
     */
    @Override
    public int hashCode() {
        int result = seed();
        int hBool = strokeAbove ? 1 : 0;
        hashBoolean(hBool != 0);
        result = combine(result,hBool);
        int width = widthPdu;
        hashInt(width);
        result = combine(result,width);
        result = combine(result,hashObject(cap));
        result = combine(result,hashObject(join));
        int miterPdv = miterLimitPdv;
        hashInt(miterPdv);
        result = combine(result,miterPdv);
        result = combine(result,hashObject(dashEffect));
        return result;
    }

    @Override
    public Object copy()
    {
        return copyStroke();
    }

    public abstract Stroke copyStroke();

    /** Applies this stroke's width, cap, join and miter limit to the paint,
     *  creating a paint if none is given. */
    public Paint applyToPaint(Paint paint, float width, float height)
    {
        // Only the outline settings are applied here. GradientStroke uses width and height to size
        // its gradient before calling this.
        if (paint == null)
            paint = PaintFactory.createPaint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getStrokeWidth());
        paint.setStrokeCap(cap);
        paint.setStrokeJoin(join);
        paint.setStrokeMiter(miterLimit);
        return paint;
    }

    private Paint.Cap cap = defaultCap();
    public Paint.Cap getCap()
    {
        return cap;
    }
    protected int getCapCode()
    {
        return capToCode(cap);
    }
    public void setCap(Paint.Cap cap)
    {
        this.cap = cap;
    }

    private DashPattern dashEffect = null;
    public DashPattern getDashEffect()
    {
        return dashEffect;
    }
    /**
     * The pattern is stored as given; only the copy constructor makes a copy of it.
     */
    public void setDashEffect(DashPattern dashEffect)
    {
        this.dashEffect = dashEffect;
    }

    private Paint.Join join = defaultJoin();
    public Paint.Join getJoin()
    {
        return join;
    }
    protected int getJoinCode()
    {
        return joinToCode(join);
    }
    public void setJoin(Paint.Join join)
    {
        this.join = join;
    }

    /**
     * Float mirror of miterLimitPdv, used by applyToPaint and getStrokeExtent. It changes only
     * through setMiterLimitPdv or the copy constructor.
     */
    private float miterLimit = defaultMiterLimit();
    public void setMiterLimit(float ml)
    {
        setMiterLimitPdv(NumberUtil.packFloat(ml));
    }
    public float getMiterLimit()
    {
        return miterLimit;
    }
    private int miterLimitPdv = defaultMiterLimitPdv();
    public int getMiterLimitPdv()
    {
        return miterLimitPdv;
    }
    /**
     * Sets the packed value and then recomputes the float from it. setMiterLimit packs its
     * argument first, so getMiterLimit returns the value after one pack and unpack.
     */
    public void setMiterLimitPdv(int miterLimitPdv)
    {
        this.miterLimitPdv = miterLimitPdv;
        this.miterLimit = NumberUtil.toFloat(miterLimitPdv);
    }

    /**
     * getStrokeAbove and isStrokeAbove return this flag, and isStrokeBelow returns its negation.
     */
    private boolean strokeAbove = defaultStrokeAbove();
    public boolean getStrokeAbove()
    {
        return strokeAbove;
    }
    public boolean isStrokeAbove()
    {
        return strokeAbove;
    }
    public boolean isStrokeBelow()
    {
        return !strokeAbove;
    }
    public void setStrokeAbove(boolean strokeAbove)
    {
        this.strokeAbove = strokeAbove;
    }

    private float strokeWidth = defaultStrokeWidth();
    public float getStrokeWidth()
    {
        return strokeWidth;
    }
    /**
     * LengthUtil.setLengthValue merges the new value into the current packed width, and the result
     * goes through setWidthPdu. strokeWidth is therefore recomputed from the packed result, not
     * taken from the argument.
     */
    public void setStrokeWidth(float strokeWidth)
    {
        setWidthPdu(LengthUtil.setLengthValue(widthPdu, strokeWidth));

    }
    private int widthPdu = defaultWidthPdu();
    public int getWidthPdu()
    {
        return widthPdu;
    }
    /**
     * After this call, strokeWidth always equals the millimetre conversion of widthPdu.
     */
    public void setWidthPdu(int widthPdu)
    {
        this.widthPdu = widthPdu;
        this.strokeWidth = LengthUtil.toMillimetres(widthPdu);
    }

    /**
     * For example, a width of 2 with a MITER join and a limit of 5 gives an extent of 10. The same
     * stroke with a ROUND or BEVEL join gives 2.
     */
    public float getStrokeExtent()
    {
        //If the stroke creates a mitered join it can extend the stroke
        //by its miter limit from the location of the geometry.
        if(this.join == Paint.Join.MITER)
            return strokeWidth * miterLimit;
        else
            return strokeWidth;
    }

}
