/*
 * Base for drawing effects, carrying the type tag that lets an effect be written and read back
 * either as text or through an Android Bundle. Subclasses render, report whether they are active
 * and grow bounds. writeText and saveToBundle here emit the type name first. readEffect and
 * loadEffect parse that name with EffectType.parseType and hand the rest to the matching subclass
 * reader. The base equals and hashCode treat all effects alike, leaving real comparison to
 * subclasses.
 */
package com.pelretix.vectordraw.effects;

import android.os.Bundle;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.stroke.StrokePainter;

import java.io.IOException;

public abstract class Effect
{
    public enum EffectType
    {
        None,
        EdgeBlur,
        Glow,
        Shadow;

        /**
         * Accepts "Blur" as another name for EdgeBlur. A null name returns null, and any other
         * unknown name prints the exception's stack trace and also returns null.
         */
        static EffectType parseType(String name)
        {
            if(name == null)
                return null;
            if("Blur".equals(name))
                return EdgeBlur;

            try
            {
                return EffectType.valueOf(name);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    public abstract void render(ShapeDrawer canvas, ItemSingle sourceFrame, FillPainter fill, StrokePainter stroke);

    /**
     * Does nothing by default; a subclass may override it to prepare for a stroke.
     */
    public void onPrepare(Stroke stroke)
    {
    }

    public abstract EffectType getType();
    public abstract boolean isActive();
    public abstract void applyTo(Bounds bounds);

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || !(obj instanceof Effect))
        {
            return false;
        }
        // At this level every Effect equals every other; subclasses check their own type and
        // fields.
        return true;
    }

    @Override
    public int hashCode()
    {
        // A constant 0 matches equals treating all effects alike.
        return 0;
    }

    public static Effect loadEffect(String prefix, Bundle bundle)
    {
        EffectType effectType = EffectType.parseType(bundle.getString(prefix + ".FX"));
        if(effectType == null)
            return null;
        Effect effect = null;
        // None has no case here and leaves effect null, so callers get null both for no effect and
        // for a missing or rejected one.
        switch(effectType)
        {
            case EdgeBlur:
                effect = EdgeBlurEffect.fromBundle(prefix, bundle);
                break;
            case Glow:
                effect = GlowEffect.fromBundle(prefix, bundle);
                break;
            case Shadow:
                effect = ShadowEffect.fromBundle(prefix, bundle);
                break;
        }
        return effect;
    }

    public abstract Effect copy();

    public XmlWriter writeText(XmlWriter writer)
    {
        writer.writeString(getType().name());
        writer.writeChar(':');
        return writer;
    }

    public void saveToBundle(String prefix, Bundle bundle)
    {
        bundle.putString(prefix + ".FX", getType().toString());
    }

    public static Effect readEffect(TokenReader tokens) throws IOException
    {
        // The name ends at ':', the separator that writeText emits.
        String effectName = tokens.readUntil(':');
        EffectType effectType = EffectType.parseType(effectName);
        if(effectType == null)
            throw new IOException("FX: Error reading FX Type");
        Effect effect = null;
        switch(effectType)
        {
            // None is a valid name meaning no effect, unlike an unknown name, which throws.
            case None:
                return null;
            case EdgeBlur:
                effect = EdgeBlurEffect.readBlur(tokens);
                break;
            case Glow:
                effect = GlowEffect.parse(tokens);
                break;
            case Shadow:
                effect = ShadowEffect.read(tokens);
                break;
            default:
                throw new IOException("FX: Invalid FX Type");
        }
        return effect;
    }
}
