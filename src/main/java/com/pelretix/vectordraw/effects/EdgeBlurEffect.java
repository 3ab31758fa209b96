/*
 * Blurs the edges of an item's drawn layers with an Android BlurMaskFilter whose radius comes from
 * a packed length. The packed radius is the value that is stored and compared. Each constructor
 * and setRadius also derive radiusPixels through LengthUtil.toMillimetres, and each drops the
 * cached filter, which updateFilter rebuilds lazily the next time render runs. The radius travels
 * through the editor as parameter 0, through a Bundle under prefix plus ".BlurRadiusPDU", and as
 * text in braces after the type name that Effect.writeText writes.
 */
package com.pelretix.vectordraw.effects;

import android.graphics.BlurMaskFilter;
import android.os.Bundle;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.stroke.StrokePainter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterSet;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.units.Length.LengthUnit;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

import java.io.IOException;

public final class EdgeBlurEffect extends Effect implements ParameterSet
{
    /**
     * Packed length holding unit and value, in the form LengthUtil.packLength produces in
     * defaultRadius; equals, hashCode, the editor and serialisation all use this value.
     */
    private int radius;
    /**
     * Radius converted by LengthUtil.toMillimetres; it decides isActive, the bounds growth and the
     * blur size, so it must be recomputed whenever radius changes.
     */
    private float radiusPixels;
    /**
     * Built lazily by updateFilter; null means it has to be rebuilt, or that the converted radius
     * is not positive.
     */
    private BlurMaskFilter maskFilter;

    private EdgeBlurEffect()
    {
        radius = defaultRadius();
        radiusPixels = LengthUtil.toMillimetres(radius);
        maskFilter = null;
    }

    private EdgeBlurEffect(int radius)
    {
        this.radius = radius;
        radiusPixels = LengthUtil.toMillimetres(radius);
        maskFilter = null;
    }

    public EdgeBlurEffect(EdgeBlurEffect original)
    {
        this.radius = original.radius;
        this.radiusPixels = original.radiusPixels;
        // The filter is not shared with the original; this copy builds its own on its first
        // render.
        this.maskFilter = null;
    }

    public static EdgeBlurEffect fromBundle(String prefix, Bundle bundle)
    {
        // The default of -1 marks a missing key, and a stored negative radius is rejected in the
        // same way, so both give null.
        int radius = bundle.getInt(prefix + ".BlurRadiusPDU", -1);
        if(radius < 0)
            return null;
        return new EdgeBlurEffect(radius);
    }

    public static EdgeBlurEffect readBlur(TokenReader tokens) throws IOException
    {
        // Expects the form "{radius}" that writeText emits after the type name and colon, once
        // Effect.readEffect has consumed the name up to ':'.
        if(tokens.acceptChar('{') == false)
            throw new IOException("FXBlur: Expected character '" + '{' + "' not found");
        int radius = tokens.readParsedUntil('}');
        return new EdgeBlurEffect(radius);
    }

    // A radius that resolves to zero falls back to the default radius.
    public static EdgeBlurEffect forRadius(int radius)
    {
        if(LengthUtil.toMillimetres(radius) == 0.0f)
            return new EdgeBlurEffect();
        return new EdgeBlurEffect(radius);
    }

    /**
     * Picks a medium radius in the user's current unit, e.g. 2.5 for millimetres or 9 for points,
     * and packs it with that unit; any other unit gives 0.
     */
    public static int defaultRadius()
    {
        LengthUnit unit = LengthUnit.getCurrent();
        float medValue;
        switch(unit)
        {
            case uCentimetre:
                medValue = 0.25f;
                break;
            case uMillimetre:
                medValue = 2.5f;
                break;
            case uInch:
                medValue = 0.15f;
                break;
            case uPoint:
                medValue = 9.0f;
                break;
            default:
                return 0;
        }
        return LengthUtil.packLength(unit, medValue);
    }

    /**
     * Every radius change must also refresh radiusPixels and clear maskFilter, otherwise render
     * would keep drawing with the old blur.
     */
    private void setRadius(int radius)
    {
        this.radius = radius;
        this.radiusPixels = LengthUtil.toMillimetres(radius);
        maskFilter = null;
    }

    @Override
    public Parameter getParameter(int id)
    {
        switch(id)
        {
            case 0:
                // Parameter 0 is the only one, as getCount reports; the editor row limits the
                // radius to 0 through 1000.
                return new UnitRow(id, "Blur Radius", radius, 0.0f, 1000.0f);
        }
        return null;
    }

    @Override
    public int getCount()
    {
        return 1;
    }

    @Override
    public void storeParameter(Parameter param)
    {
        switch(param.getId())
        {
            case 0:
                // The edited packed length is read from the parameter's second int slot, the same
                // slot that notifyChanged fills.
                setRadius(param.getInt2());
                break;
        }
    }

    @Override
    public void notifyChanged(Parameter parameter)
    {
        switch(parameter.getId())
        {
            case 0:
                // Copies the current radius into the row's second int slot, mirroring what
                // storeParameter reads.
                parameter.setInt2(radius);
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || !(obj instanceof EdgeBlurEffect))
        {
            return false;
        }
        EdgeBlurEffect other = (EdgeBlurEffect) obj;
        // Effect.equals accepts any Effect, so two blurs are equal exactly when their packed radii
        // match.
        return super.equals(other) == true &&
                Equality.longsEqual(radius, other.radius);
    }

    @Override
    public EffectType getType()
    {
        return EffectType.EdgeBlur;
    }

    @Override
    public boolean isActive()
    {
        // A zero or negative converted radius makes the effect inactive, which matches
        // updateFilter leaving no filter in that case.
        return radiusPixels > 0.0f;
    }

    @Override
    public void applyTo(Bounds bounds)
    {
        // Grows the bounds on every side by the converted radius, making room for the blur that
        // spreads past the shape's edge.
        bounds.expandAll(radiusPixels);
    }

    @Override
    public int hashCode()
    {
        int hash = HashUtil.seed();
        // The base hash is always 0, so only the radius changes the result, in line with equals.
        hash = HashUtil.combine(hash,super.hashCode());
        HashUtil.hashInt(radius);
        hash = HashUtil.combine(hash,radius);
        return hash;
    }

    @Override
    public void render(ShapeDrawer canvas, ItemSingle sourceFrame, FillPainter fill, StrokePainter stroke)
    {
        // The filter must be built before drawing; when the radius is not positive, null is passed
        // as the filter.
        updateFilter();
        sourceFrame.drawLayersFiltered(canvas, maskFilter, null);
    }

    @Override
    public XmlWriter writeText(XmlWriter writer)
    {
        // The base writes the type name and ':'; the radius follows in braces so that readBlur can
        // parse it back.
        super.writeText(writer);
        writer.writeChar('{');
        writer.writeIntCompact(radius);
        writer.writeChar('}');
        return writer;
    }

    @Override
    public void saveToBundle(String prefix, Bundle bundle)
    {
        // The base stores the type under prefix + ".FX", which Effect.loadEffect reads first to
        // choose this class.
        super.saveToBundle(prefix, bundle);
        bundle.putInt(prefix + ".BlurRadiusPDU", radius);
    }

    @Override
    public EdgeBlurEffect copy()
    {
        return new EdgeBlurEffect(this);
    }

    public float getBlurRadius()
    {
        return radiusPixels;
    }

    protected void updateFilter()
    {
        // Keeps an existing filter, so a BlurMaskFilter is created only once after each radius
        // change.
        if(radiusPixels > 0)
        {
            if(maskFilter != null)
                return;
            maskFilter = new BlurMaskFilter(radiusPixels, BlurMaskFilter.Blur.NORMAL);
        }
        else
            maskFilter = null;
    }
}
