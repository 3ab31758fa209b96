/*
 * Draws a coloured, optionally blurred glow outline around a single drawable item, either below or
 * above the item's own layers, and holds five settings: colour, blur radius, glow width, whether
 * the stroke width is added, and top or bottom placement. Settings come in through the
 * constructors, bundle reading, token parsing or the parameter-editor methods, and go out through
 * writeText, saveToBundle and notifyChanged in the same field order. onPrepare, called directly or
 * from prepareMaskFilter when no paint exists yet, builds the shared Paint, records the stroke
 * width and decides whether a DashState is needed. render then applies the blur mask filter and
 * draws through either DashState or drawPlain, and applyTo grows bounds from the same derived
 * widths.
 */
package com.pelretix.vectordraw.effects;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.stroke.DashPattern;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.stroke.StrokePainter;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.ColourParameter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterSet;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

import java.io.IOException;

public final class GlowEffect extends Effect implements ParameterSet
{
    private int mColour = defaultColour();
    private int mBlurRadius = defaultBlurRadius();
    /**
     * Lengths are kept as packed length ints for storage and editing, with float copies from
     * LengthUtil.toMillimetres used for drawing; each constructor and setter shown keeps each pair
     * in step.
     */
    private float mBlurRadiusPx = LengthUtil.toMillimetres(mBlurRadius);
    private boolean mGlowOnTop = defaultGlowOnTop();
    private int mGlowWidth = defaultGlowWidth();
    private float mGlowWidthPx = LengthUtil.toMillimetres(mGlowWidth);
    private boolean mGrowWithStroke = defaultGrowWithStroke();

    /**
     * Paint and blur filter are built lazily by onPrepare and prepareMaskFilter, and the copy
     * constructor does not copy them, so a copy builds its own on first use.
     */
    private Paint mPaint = null;
    private BlurMaskFilter mBlurFilter = null;

    /**
     * Width of the item's stroke from the last onPrepare, or 0 when there was no stroke;
     * getEffectiveWidth, setupDash and applyTo all read it.
     */
    private float mStrokeWidth = 0;

    /**
     * Non-null only while the stroke has a dash effect that setupDash accepted; otherwise
     * onPrepare clears it and drawing takes the plain path.
     */
    DashState mDashState = null;

    /**
     * Holds the widths and optional inset path effect worked out for a dashed stroke, and draws
     * the glow using them and the outer paint.
     */
    private class DashState
    {
        private PathEffect mPathEffect = null;
        private float mLineWidth = 0;
        private float mDashLength = 0;
        private float mDashOffset = 0;

        /**
         * Draws the glow once using the shared paint, choosing a path effect and opening an alpha
         * layer when needed, then leaves the paint with no path effect.
         */
        private void drawWithEffect(ShapeDrawer drawer, ItemSingle item, PathEffect pathEffect)
        {
            boolean haveLayer;

            if (isDashable(item))
            {
                // In the dashable case a solid band of mLineWidth is drawn first with the outline
                // flag false, then the paint width is put back so the pass below uses the full
                // effective width.
                haveLayer = drawer.beginAlphaLayer(mColour, mPaint, item);
                mPaint.setStrokeWidth(mLineWidth);
                item.drawPaintWithOutline(drawer, mPaint, false, false);
                mPaint.setStrokeWidth(getEffectiveWidth());
            }
            else
            {
                // Otherwise a layer is only opened for degenerate paths and text, as in drawPlain;
                // the short-circuit keeps beginAlphaLayer uncalled for other items.
                haveLayer = (item.isDegeneratePath() || item.isText()) && drawer.beginAlphaLayer(mColour, mPaint, item);
            }

            // The inset effect built for butt caps takes priority; for other caps it is null and
            // the stroke's own path effect is used.
            if (mPathEffect != null)
                mPaint.setPathEffect(mPathEffect);
            else
                mPaint.setPathEffect(pathEffect);

            item.drawPaintWithOutline(drawer, mPaint, true, false);
            // Cleared right after drawing because the paint is shared with drawPlain and with the
            // solid pass, which must not inherit the dash.
            mPaint.setPathEffect(null);

            if (haveLayer)
                drawer.endAlphaLayer(mColour, mPaint, item);
        }

        /**
         * Intervals of the stroke's pattern, inset by the glow line width from setupDash.
         */
        public float[] getDashArray(DashPattern pattern)
        {
            return pattern.getInsetIntervals(mLineWidth);
        }

        public float getDashOffset(DashPattern pattern)
        {
            return pattern.getPhaseOffset(mLineWidth);
        }

        /**
         * Puts the glow under the item's layers unless mGlowOnTop is set, and over them otherwise,
         * matching the plain path in render.
         */
        public void drawStroke(ShapeDrawer drawer, ItemSingle item, PathEffect pathEffect)
        {
            if (!mGlowOnTop)
                drawWithEffect(drawer, item, pathEffect);

            item.drawLayers(drawer);

            if (mGlowOnTop)
                drawWithEffect(drawer, item, pathEffect);
        }

        /**
         * True only when setupDash left a positive line width, the pattern has some extent and the
         * item has a fill; with growWithStroke off and a stroke wider than the glow, mLineWidth is
         * negative and this is false.
         */
        public boolean isDashable(ItemSingle item)
        {
            return (mLineWidth > 0) && (mDashLength > 0) && item.hasFill();
        }

        public boolean setupDash(DashPattern pattern, Paint.Cap cap)
        {
            // Example: glow 5 and stroke 2 give a full width of 7 and a line width of 5 when
            // growing with the stroke; without growing, the full width is 5 and the line width 3.
            float fullWidth = getEffectiveWidth();
            mLineWidth = (fullWidth - mStrokeWidth);

            mDashLength = pattern.getMaxExtent();
            // For square caps the offset is 0.41 of the full width, and applyTo adds it to the
            // bounds expansion; other caps add nothing.
            mDashOffset = cap == Paint.Cap.SQUARE ? fullWidth * 0.41f : 0;

            // With butt caps an inset effect is built only when the longest dash exceeds the line
            // width; otherwise false makes onPrepare drop the dash state and the glow is drawn
            // undashed. Other caps keep the dash state without an own effect.
            if (cap == Paint.Cap.BUTT)
            {
                if (mDashLength > mLineWidth)
                    mPathEffect = pattern.createInsetEffect(mLineWidth);
                else
                {
                    mPathEffect = null;
                    return false;
                }
            }
            else
                mPathEffect = null;

            return true;
        }
    }

    /**
     * Leaves every setting at the field defaults, whose lengths depend on the current length unit.
     */
    private GlowEffect()
    {}

    /**
     * Sets the five settings and derives both converted widths; paint, filter, stroke width and
     * dash state are left for onPrepare.
     */
    private GlowEffect(int colour, int blurRadius, boolean glowAbove, int glowWidth, boolean growWithStroke)
    {
        mColour = colour;

        mBlurRadius = blurRadius;
        mBlurRadiusPx = LengthUtil.toMillimetres(mBlurRadius);

        mGlowOnTop = glowAbove;

        mGlowWidth = glowWidth;
        mGlowWidthPx = LengthUtil.toMillimetres(mGlowWidth);

        mGrowWithStroke = growWithStroke;
    }

    /**
     * Copies only the five settings and their converted widths; stroke width, paint, filter and
     * dash state start empty and are rebuilt on the next prepare or render.
     */
    public GlowEffect(GlowEffect other)
    {
        mColour = other.mColour;

        mBlurRadiusPx = other.mBlurRadiusPx;
        mBlurRadius = other.mBlurRadius;

        mGlowOnTop = other.mGlowOnTop;

        mGlowWidthPx = other.mGlowWidthPx;
        mGlowWidth = other.mGlowWidth;

        mGrowWithStroke = other.mGrowWithStroke;
    }

    //=================================================================================================
    public static GlowEffect fromBundle(String prefix, Bundle bundle)
    {
        int colour, blurRadius, glowWidth;
        boolean glowAbove, growWithStroke;

        // Reads the keys written by saveToBundle. Colour and the two flags fall back to their
        // defaults, but a missing or negative blur radius or glow width, with -1 as the missing
        // marker, makes the whole result null.
        colour = bundle.getInt(prefix + ".Colour", defaultColour());

        blurRadius = bundle.getInt(prefix + ".BlurRadiusPDU", -1);
        if (blurRadius < 0)
            return null;

        glowAbove = bundle.getBoolean(prefix + ".GlowOnTop", defaultGlowOnTop());

        glowWidth = bundle.getInt(prefix + ".GlowWidthPDU", -1);
        if (glowWidth < 0)
            return null;

        growWithStroke = bundle.getBoolean(prefix + ".GrowWithStroke", defaultGrowWithStroke());

        return new GlowEffect(colour, blurRadius, glowAbove, glowWidth, growWithStroke);
    }

//=================================================================================================
    public static GlowEffect parse(TokenReader tokenReader) throws IOException
//-------------------------------------------------------------------------------------------------
    {
        // Expects a brace-delimited, comma-separated list in the order writeText emits: colour,
        // blur radius, glow-on-top, glow width, grow-with-stroke; a missing '{' throws
        // IOException.
        if (!tokenReader.acceptChar('{'))
            throw new IOException("FXGlow: Expected character '{' not found");

        int colour = tokenReader.readColourUntil(',');
        int blurRadius = tokenReader.readParsedUntil(',');
        boolean glowAbove = tokenReader.readBooleanUntil(',');
        int glowWidth = tokenReader.readParsedUntil(',');
        boolean growWithStroke = tokenReader.readBooleanUntil('}');

        return new GlowEffect(colour, blurRadius, glowAbove, glowWidth, growWithStroke);
    }

//=================================================================================================
    public static GlowEffect fromBlurRadius(int blurRadius)
//-------------------------------------------------------------------------------------------------
    {
        // A radius that converts to 0 gives the no-argument effect with the unit defaults, so its
        // blur is the default radius rather than zero.
        if (LengthUtil.toMillimetres(blurRadius) == 0)
            return new GlowEffect();

        // The glow is made twice as wide as the blur radius
        int glowWidth = LengthUtil.multiplyLength(blurRadius, 2.0f);
        // Colour and both flags take the same defaults as the no-argument constructor.
        return new GlowEffect(defaultColour(), blurRadius, defaultGlowOnTop(), glowWidth, defaultGrowWithStroke());
    }

//=================================================================================================
    @Override public GlowEffect copy()
//-------------------------------------------------------------------------------------------------
    {   return new GlowEffect(this);    }


//=================================================================================================
    public static int defaultBlurRadius()
//-------------------------------------------------------------------------------------------------
    {
        // Picks a nominal radius in the current length unit and packs it with that unit, for
        // example 2.5 in millimetres; any unit outside these four cases gives 0.
        Length.LengthUnit unit = Length.LengthUnit.getCurrent();
        float nominal;

        switch(unit)
        {
            case uCentimetre:   nominal = 0.25f;    break;
            case uInch:         nominal = 0.15f;    break;
            case uPoint:        nominal = 9.0f;     break;
            case uMillimetre:   nominal = 2.5f;     break;
            default:            return 0;
        }
        return LengthUtil.packLength(unit, nominal);
    }

//=================================================================================================
    private static int defaultColour()
//-------------------------------------------------------------------------------------------------
    {
        // Fully opaque, so isTranslucent is false for a new effect.
        return Color.argb(255, 0, 191, 255);
    }

//=================================================================================================
    private static boolean defaultGlowOnTop()
//-------------------------------------------------------------------------------------------------
    {
        return false;
    }

//=================================================================================================
    private static boolean defaultGrowWithStroke()
//-------------------------------------------------------------------------------------------------
    {
        return true;
    }

//=================================================================================================
    public static int defaultGlowWidth()
//-------------------------------------------------------------------------------------------------
    {
        // Same per-unit scheme as defaultBlurRadius; for centimetres, points and millimetres the
        // width is twice the blur default, for example 5 against 2.5 in millimetres, while inches
        // use 0.25 against 0.15.
        Length.LengthUnit unit = Length.LengthUnit.getCurrent();
        float nominal;

        switch(unit)
        {
            case uCentimetre:   nominal = 0.5f;     break;
            case uInch:         nominal = 0.25f;    break;
            case uPoint:        nominal = 18;       break;
            case uMillimetre:   nominal = 5;        break;
            default:            return 0;
        }
        return LengthUtil.packLength(unit, nominal);
    }


//=================================================================================================
    public void setColour(int colour)
//-------------------------------------------------------------------------------------------------
    {
        // The paint is updated at once if it already exists; otherwise onPrepare picks up mColour
        // when it creates the paint.
        mColour = colour;
        if (mPaint != null)
            mPaint.setColor(mColour);
    }

//=================================================================================================
    private void setBlurRadius(int radius)
//-------------------------------------------------------------------------------------------------
    {
        mBlurRadius = radius;
        mBlurRadiusPx = LengthUtil.toMillimetres(mBlurRadius);
        // Dropping the cached filter makes prepareMaskFilter build a new one with the new radius
        // on the next render.
        mBlurFilter = null;
    }

//=================================================================================================
    private void setGlowOnTop(boolean onTop)
//-------------------------------------------------------------------------------------------------
    {   mGlowOnTop = onTop; }

//=================================================================================================
    private void setGlowWidth(int width)
//-------------------------------------------------------------------------------------------------
    {
        mGlowWidth = width;
        mGlowWidthPx = LengthUtil.toMillimetres(mGlowWidth);
        // The paint width follows at once because getEffectiveWidth depends on the converted glow
        // width.
        updatePaintWidth();
    }

//=================================================================================================
    private void setGrowWithStroke(boolean grow)
//-------------------------------------------------------------------------------------------------
    {
        mGrowWithStroke = grow;
        // Changes whether mStrokeWidth is added to the glow width, so the paint width is
        // refreshed.
        updatePaintWidth();
    }

//=================================================================================================
    private void drawPlain(ShapeDrawer drawer, ItemSingle item)
//-------------------------------------------------------------------------------------------------
    {
        boolean haveLayer;

        // haveLayer records whether beginAlphaLayer actually opened a layer, so endAlphaLayer is
        // only called to match one; items other than degenerate paths and text are drawn with no
        // layer.
        if (item.isDegeneratePath() || item.isText())
            haveLayer = drawer.beginAlphaLayer(mColour, mPaint, item);
        else
            haveLayer = false;

        // Draw the glow in a single pass
        item.drawPaintWithOutline(drawer, mPaint, true, false);

        if (haveLayer)
            drawer.endAlphaLayer(mColour, mPaint, item);
    }

//=================================================================================================
    public float getDashOffset(DashPattern pattern)
//-------------------------------------------------------------------------------------------------
    {
        // Zero without dash state; with it, the pattern's phase adjusted by the glow line width.
        if (mDashState != null)
            return mDashState.getDashOffset(pattern);
        else
            return 0;
    }

//=================================================================================================
    public float getEffectiveWidth()
//-------------------------------------------------------------------------------------------------
    {
        // Example: glow 5 and stroke 2 give 7 when growing with the stroke and 5 otherwise; before
        // any onPrepare mStrokeWidth is 0, so both give the glow width.
        return mGrowWithStroke ? (mGlowWidthPx + mStrokeWidth) : mGlowWidthPx;
    }

//=================================================================================================
    @Override
    public boolean isActive()
//-------------------------------------------------------------------------------------------------
    {
        // Inactive when the colour is fully transparent or the effective width is zero or less.
        return (Color.alpha(mColour) > 0) && (getEffectiveWidth() > 0);
    }

//=================================================================================================
    public boolean isTranslucent()
//-------------------------------------------------------------------------------------------------
    {
        // Any alpha below 255 counts, fully transparent included.
        return Color.alpha(mColour) < 255;
    }

//=================================================================================================
    public boolean hasBlur()
//-------------------------------------------------------------------------------------------------
    {
        // Uses the converted radius, the same test prepareMaskFilter uses to decide whether to
        // build a filter.
        return mBlurRadiusPx > 0;
    }

//=================================================================================================
    @Override
    public Effect.EffectType getType()
//-------------------------------------------------------------------------------------------------
    {
        return Effect.EffectType.Glow;
    }

//=================================================================================================
    public boolean isDashableFor(ItemSingle item)
//-------------------------------------------------------------------------------------------------
    {
        // False whenever onPrepare dropped the dash state.
        if (mDashState != null)
            return mDashState.isDashable(item);
        else
            return false;
    }

//=================================================================================================
    public boolean hasPathEffect()
//-------------------------------------------------------------------------------------------------
    {   return mDashState != null && mDashState.mPathEffect != null;    }

//=================================================================================================
    public float getBlurRadiusPx()
//-------------------------------------------------------------------------------------------------
    {   return mBlurRadiusPx;   }

//=================================================================================================
    public int getColour()
//-------------------------------------------------------------------------------------------------
    {   return mColour; }

//=================================================================================================
    public float[] getDashArray(DashPattern pattern)
//-------------------------------------------------------------------------------------------------
    {
        // Null, not an empty array, when the glow is not dashed.
        if (mDashState != null)
            return mDashState.getDashArray(pattern);
        else
            return null;
    }

//=================================================================================================
    public float getLineWidth()
//-------------------------------------------------------------------------------------------------
    {
        // Zero when not dashed; when dashed it can be negative, with growWithStroke off and a
        // stroke wider than the glow.
        if (mDashState != null)
            return mDashState.mLineWidth;
        else
            return 0;
    }

//=================================================================================================
    void updatePaintWidth()
//-------------------------------------------------------------------------------------------------
    {
        // Does nothing until onPrepare has created the paint; onPrepare calls it again after
        // recording the stroke width.
        if (mPaint != null)
            mPaint.setStrokeWidth(getEffectiveWidth());
    }

//=================================================================================================
    public boolean isDashed()
//-------------------------------------------------------------------------------------------------
    {   return mDashState != null;  }

//=================================================================================================
    @Override public Parameter getParameter(int index)
//-------------------------------------------------------------------------------------------------
    {
        // Ids 0 to 4 must match storeParameter, notifyChanged and getCount; both length rows are
        // given the range 0 to 1000, and any other index gives null.
        switch(index)
        {
            case 0: return new ColourParameter(index, "Glow Colour", mColour);
            case 1: return new UnitRow(index, "Blur Radius", mBlurRadius, 0.0f, 1000.0f);
            case 2: return new UnitRow(index, "Glow Width", mGlowWidth, 0.0f, 1000.0f);
            case 3: return new BooleanParameter(index, "Add Stroke Width", mGrowWithStroke);
            case 4: return new BooleanParameter(index, "Glow On Top", mGlowOnTop);

            default: return null;
        }
    }

//=================================================================================================
    @Override public int getCount()
//-------------------------------------------------------------------------------------------------
    {   return 5;   }

//=================================================================================================
    @Override public void storeParameter(Parameter parameter)
//-------------------------------------------------------------------------------------------------
    {
        // Edits go through the setters so converted widths, cached filter and paint stay in step;
        // unknown ids are ignored.
        switch(parameter.getId())
        {
            case 0:     setColour(parameter.getInt2());         break;
            case 1:     setBlurRadius(parameter.getInt2());     break;
            case 2:     setGlowWidth(parameter.getInt2());      break;
            case 3:     setGrowWithStroke(parameter.getBoolean2());     break;
            case 4:     setGlowOnTop(parameter.getBoolean2());     break;
        }
    }

//=================================================================================================
    @Override public void notifyChanged(Parameter parameter)
//-------------------------------------------------------------------------------------------------
    {
        // Pushes current values back into an editor parameter, using the same ids as getParameter.
        switch(parameter.getId())
        {
            case 0:     parameter.setInt2(mColour);         break;
            case 1:     parameter.setInt2(mBlurRadius);     break;
            case 2:     parameter.setInt2(mGlowWidth);      break;
            case 3:     parameter.setBoolean2(mGrowWithStroke);     break;
            case 4:     parameter.setBoolean2(mGlowOnTop);     break;
        }
    }

//=================================================================================================
    @Override public boolean equals(Object o)
//-------------------------------------------------------------------------------------------------
    {
        if (this == o)
            return true;

        if (!(o instanceof GlowEffect))
            return false;

        GlowEffect other = (GlowEffect) o;

        // Compares base state plus the five stored settings only; converted widths, paint, filter,
        // stroke width and dash state are left out, so effects differing only in prepared state
        // are equal.
        return super.equals(other) &&
                Equality.longsEqual(mColour, other.mColour) &&
                Equality.longsEqual(mBlurRadius, other.mBlurRadius) &&
                Equality.booleansEqual(mGlowOnTop, other.mGlowOnTop) &&
                Equality.longsEqual(mGlowWidth, other.mGlowWidth) &&
                Equality.booleansEqual(mGrowWithStroke, other.mGrowWithStroke);
    }


//=================================================================================================
    @Override
    public int hashCode()
//-------------------------------------------------------------------------------------------------
    {
        // Mixes the base hash and then the same five fields equals compares, in the same order, so
        // equal effects hash alike.
        int hash = HashUtil.combine(HashUtil.seed(), super.hashCode());
        HashUtil.hashInt(mColour);
        hash = HashUtil.combine(hash, mColour);
        HashUtil.hashInt(mBlurRadius);
        hash = HashUtil.combine(hash, mBlurRadius);
        HashUtil.hashBoolean(mGlowOnTop);
        hash = HashUtil.combine(hash, mGlowOnTop ? 1 : 0);
        HashUtil.hashInt(mGlowWidth);
        hash = HashUtil.combine(hash, mGlowWidth);
        HashUtil.hashBoolean(mGrowWithStroke);
        return HashUtil.combine(hash, mGrowWithStroke ? 1 : 0);
    }

    protected void prepareMaskFilter(Stroke stroke)
//-------------------------------------------------------------------------------------------------
    {
        // The filter is built once per radius and reused, and setBlurRadius nulls it to force a
        // rebuild; a radius of 0 or less removes it.
        if (mBlurRadiusPx > 0)
        {
            if (mBlurFilter == null)
            {
                mBlurFilter = new BlurMaskFilter(mBlurRadiusPx, BlurMaskFilter.Blur.NORMAL);
            }
        }
        else
            mBlurFilter = null;

        // When render comes before any onPrepare, the paint is created here from the given stroke.
        if (mPaint == null)
            onPrepare(stroke);
        App.check(mPaint != null);

        // Set on every call so that a removed filter also clears the one left on the paint.
        mPaint.setMaskFilter(mBlurFilter);
    }

//=================================================================================================
    @Override public void render(ShapeDrawer drawer, ItemSingle item, FillPainter fill, StrokePainter stroke)
//-------------------------------------------------------------------------------------------------
    {
        // Must come first: it makes sure the paint exists and carries the current blur before
        // either drawing path uses it.
        prepareMaskFilter(stroke.getStroke());

        // Without dash state the glow goes under the item layers unless mGlowOnTop is set, and
        // over them otherwise.
        if (mDashState != null)
            mDashState.drawStroke(drawer, item, stroke.getPathEffect());
        else
        {
            if (!mGlowOnTop)
                drawPlain(drawer, item);

            item.drawLayers(drawer);

            if (mGlowOnTop)
                drawPlain(drawer, item);
        }
    }

//=================================================================================================
    @Override
    public void onPrepare(Stroke stroke)
//-------------------------------------------------------------------------------------------------
    {
        super.onPrepare(stroke);

        // Created once and reused across prepares; later colour changes reach it through
        // setColour.
        if (mPaint == null)
        {
            mPaint = PaintFactory.createPaint();
            mPaint.setColor(mColour);
            mPaint.setStyle(Paint.Style.STROKE);
        }

        // Recorded before updatePaintWidth and setupDash because both read mStrokeWidth through
        // getEffectiveWidth.
        mStrokeWidth = stroke != null ? stroke.getStrokeWidth() : 0;
        updatePaintWidth();

        if (stroke != null)
        {
            // The glow outline copies the stroke's cap, join and miter limit, so its ends and
            // corners follow the stroke.
            mPaint.setStrokeCap(stroke.getCap());
            mPaint.setStrokeJoin(stroke.getJoin());
            mPaint.setStrokeMiter(stroke.getMiterLimit());

            // Determine the behaviour of the glow under a dashed style
            if (stroke.getDashEffect() != null)
            {
                // An existing dash state is reused; setupDash recomputes all of its values.
                if (mDashState == null)
                   mDashState = new DashState();

                // Accepted dash settings end the method here; every other route falls through to
                // clearing the dash state below.
                if (mDashState.setupDash(stroke.getDashEffect(), stroke.getCap()))
                    return;
            }
        }
        else
        {
            // Without a stroke the Stroke defaults are used, and mStrokeWidth is already 0.
            mPaint.setStrokeCap(Stroke.defaultCap());
            mPaint.setStrokeJoin(Stroke.defaultJoin());
            mPaint.setStrokeMiter(Stroke.defaultMiterLimit());
        }

        // Reached when there is no stroke, no dash effect, or setupDash refused the dash.
        mDashState = null;
    }

//=================================================================================================
    @Override public XmlWriter writeText(XmlWriter xmlWriter)
//-------------------------------------------------------------------------------------------------
    {
        // Base fields are written first, then the settings in the order parse reads them.
        super.writeText(xmlWriter);

        xmlWriter.writeChar('{');
        xmlWriter.writeIntValue(mColour);
        xmlWriter.writeChar(',');
        xmlWriter.writeIntCompact(mBlurRadius);
        xmlWriter.writeChar(',');
        xmlWriter.writeBoolean(mGlowOnTop);
        xmlWriter.writeChar(',');
        xmlWriter.writeIntCompact(mGlowWidth);
        xmlWriter.writeChar(',');
        xmlWriter.writeBoolean(mGrowWithStroke);
        xmlWriter.writeChar('}');
        return xmlWriter;
    }

//=================================================================================================
    @Override public void saveToBundle(String prefix, Bundle bundle)
//-------------------------------------------------------------------------------------------------
    {
        super.saveToBundle(prefix, bundle);

        // Keys must match those fromBundle reads; both lengths are saved as packed ints, not
        // converted widths.
        bundle.putInt(prefix + ".Colour", mColour);
        bundle.putInt(prefix + ".BlurRadiusPDU", mBlurRadius);
        bundle.putBoolean(prefix + ".GlowOnTop", mGlowOnTop);
        bundle.putInt(prefix + ".GlowWidthPDU", mGlowWidth);
        bundle.putBoolean(prefix + ".GrowWithStroke", mGrowWithStroke);
    }

//=================================================================================================
    public boolean isGlowOnTop()
//-------------------------------------------------------------------------------------------------
    {   return mGlowOnTop;  }

//=================================================================================================
    public boolean isGlowBelow()
//-------------------------------------------------------------------------------------------------
    {   return !mGlowOnTop; }

//=================================================================================================
    @Override public void applyTo(Bounds bounds)
//-------------------------------------------------------------------------------------------------
    {
        // Example: blur 2.5 and glow 5 give 2.5 + 2.5 = 5 when growing with the stroke; without
        // growing and with stroke 2, the width is 3 and the expansion 4.
        float width = mGrowWithStroke ? mGlowWidthPx : (mGlowWidthPx - mStrokeWidth);

        float by = mBlurRadiusPx + width * 0.5f;
        if (mDashState != null)
            by += mDashState.mDashOffset;

        // Only a positive amount expands, so a negative width from a stroke wider than the glow
        // never shrinks the bounds.
        if (by > 0)
            bounds.expandAll(by);
    }
}
