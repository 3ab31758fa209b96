/*
 * Holds the settings for a drop shadow drawn behind a shape item: colour, colour strength, blur
 * radius, X and Y offsets and scale. Each setting is kept twice, once as the packed int that is
 * stored and edited, and once as a derived float used for drawing. The setters keep the two in
 * step and drop cached filters that depend on them. The shadow can be restored from a Bundle or
 * the token stream, saved back in the same field order, and edited through the ParameterSet ids 0
 * to 5. Before drawing, render calls prepare, which rebuilds the blur and colour filters and the
 * paint.
 */
package com.pelretix.vectordraw.effects;

import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;

import com.pelretix.vectordraw.colourpicker.ColorUtils;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.editors.ColourParameter;
import com.pelretix.vectordraw.editors.ParameterSet;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.stroke.StrokePainter;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

final public class ShadowEffect extends Effect implements ParameterSet {
    /**
     * Each packed setting sits beside its derived float, and both are set in this order so that
     * field initialisers can derive one from the other; a strength or scale value of 100 percent
     * gives a factor of 1.0.
     */
    private int colour = ShadowEffect.defaultColour();
    private int colourStrengthValue = ShadowEffect.defaultColourStrength();
    private float colourStrength = NumberUtil.toFloat(colourStrengthValue)/100f;
    private int blurRadius = ShadowEffect.defaultBlurRadius();
    private float blurRadiusPixels = LengthUtil.toMillimetres(blurRadius);
    private int offsetX = ShadowEffect.defaultOffsetX();
    private float offsetXPixels = LengthUtil.toMillimetres(offsetX);
    private int offsetY = ShadowEffect.defaultOffsetY();
    private float offsetYPixels = LengthUtil.toMillimetres(offsetY);
    private int scaleValue = ShadowEffect.defaultScale();
    private float scale = NumberUtil.toFloat(scaleValue)/100f;

    /**
     * These caches start empty and dirty starts true, so the first prepare builds the filters and
     * the paint; a setter that sets a filter to null forces it to be rebuilt on the next prepare.
     */
    private BlurMaskFilter blurFilter = null;
    private ColorMatrixColorFilter colourFilter = null;
    private boolean dirty = true;
    private Paint paint = null;

    private ShadowEffect() {
    }
    /**
     * Goes through the setters for strength, blur and offsets so that their derived floats are
     * computed; the scale factor is derived inline the same way setScale would derive it.
     */
    private ShadowEffect(int colour, int colourStrengthValue, int blurRadius, int offsetX, int offsetY, int scaleValue) {
        this.colour = colour;
        this.colourStrengthValue = colourStrengthValue;
        this.setColourStrength(colourStrengthValue);
        this.setBlurRadius(blurRadius);
        this.setOffsetX(offsetX);
        this.setOffsetY(offsetY);
        this.scaleValue = scaleValue;
        this.scale = NumberUtil.toFloat(scaleValue)/100f;
    }

    /**
     * Create a copy of the Shadow effect.
     *
     * @param old
     */
    public ShadowEffect(ShadowEffect old) {
        // Copies only the settings and their derived floats; the copy keeps its own null filters,
        // null paint and dirty flag, so its first prepare builds fresh drawing objects rather than
        // sharing the original's.
        this.colour = old.colour;
        this.colourStrengthValue = old.colourStrengthValue;
        this.colourStrength = old.colourStrength;
        this.blurRadius = old.blurRadius;
        this.blurRadiusPixels = old.blurRadiusPixels;
        this.offsetX = old.offsetX;
        this.offsetXPixels = old.offsetXPixels;
        this.offsetY = old.offsetY;
        this.offsetYPixels = old.offsetYPixels;
        this.scaleValue = old.scaleValue;
        this.scale = old.scale;
    }

    /**
     * restore the state from the bundle.
     *
     * @param key
     * @param bundle
     * @return
     */
    public static ShadowEffect fromBundle(String key, Bundle bundle) {
        // Reads the same keys that saveToBundle writes; colour, strength and scale fall back to
        // their defaults when absent.
        int colour = bundle.getInt(key + ".Colour", ShadowEffect.defaultColour());
        int colourStrength = bundle.getInt(key + ".ColourStrengthPDV", ShadowEffect.defaultColourStrength());
        // Blur radius and both offsets have no usable default here, so a missing key makes the
        // whole effect unreadable and null is returned. A saved negative offset is kept, as the
        // editor allows offsets down to -1000.
        int blurRadius = bundle.getInt(key + ".BlurRadiusPDU", -1);
        if( blurRadius < 0) {
            return null;
        }
        int offsetX = bundle.getInt(key + ".OffsetXPDU", -1);
        if( !bundle.containsKey(key + ".OffsetXPDU")) {
            return null;
        }
        int offsetY = bundle.getInt(key + ".OffsetYPDU", -1);
        if( !bundle.containsKey(key + ".OffsetYPDU")) {
            return null;
        }
        int scale = bundle.getInt(key + ".ScalePDV", ShadowEffect.defaultScale());
        return new ShadowEffect(colour, colourStrength, blurRadius, offsetX, offsetY, scale);
    }

    /**
     * read the Shadow effect from the token stream.
     *
     * @param reader
     * @return
     * @throws IOException
     */
    public static ShadowEffect read(TokenReader reader) throws IOException {
        // Expects the exact layout writeText produces,
        // {colour,strength,blur,offsetX,offsetY,scale}, and reads the fields in that order; any
        // change to one method must be made in the other.
        if (reader.acceptChar('{')) {
            int colour = reader.readColourUntil(',');
            int colourStrengthValue = reader.readDecimalUntil(',');
            int blurRadius = reader.readParsedUntil(',');
            int offsetX = reader.readParsedUntil(',');
            int offsetY = reader.readParsedUntil(',');
            int scaleValue = reader.readDecimalUntil('}');

            return new ShadowEffect(colour, colourStrengthValue, blurRadius, offsetX, offsetY, scaleValue);
        }
        throw new IOException("FXGlow: Expected character '{' not found");
    }

    /**
     * create a Shadow effect initialised with a gaussian blur radius.
     *
     * @param blurRadius
     * @return
     */
    public static ShadowEffect fromBlurRadius(int blurRadius) {
        // A zero blur radius returns a shadow built only from the field defaults. Otherwise the
        // same offset, LengthUtil.multiplyLength(blurRadius, 2f), is used for both X and Y, so the
        // shadow falls diagonally by equal amounts, with default colour, strength and scale.
        float blurRadiusPixels = LengthUtil.toMillimetres(blurRadius);
        if( blurRadiusPixels == 0f ) {
            // return empty shadow with no effect.
            return new ShadowEffect();
        }
        int offset = LengthUtil.multiplyLength(blurRadius, 2f);
        return new ShadowEffect(ShadowEffect.defaultColour(), ShadowEffect.defaultColourStrength(), blurRadius, offset, offset, ShadowEffect.defaultScale());
    }

    /**
     * Default blur size is a copy of the Glow Effect value.
     * @return
     */
    private static int defaultBlurRadius() {
        return GlowEffect.defaultBlurRadius();
    }

    /**
     * Default shadow colour is black.
     * @return
     */
    private static int defaultColour() {
        return Color.BLACK;
    }

    /**
     * Stored in packed form; NumberUtil.toFloat of it gives 100, which the strength setter divides
     * to 1.0, meaning full strength.
     */
    private static int defaultColourStrength() {
        return NumberUtil.packFloat(100f);
    }

    private static int defaultOffsetX() {
        // The default offset depends on the unit currently in use, for example 2 in millimetres or
        // 6 in points, and is packed in that unit; any other unit gives an offset of 0.
        Length.LengthUnit lengthUnit = Length.LengthUnit.getCurrent();
        float offset;
        switch (lengthUnit) {
            case uCentimetre: offset = 0.2f; break;
            case uInch: offset = 0.1f; break;
            case uMillimetre: offset = 2f; break;
            case uPoint: offset = 6f; break;
            default: return 0;
        }
        return LengthUtil.packLength( lengthUnit, offset);
    }

    private static int defaultOffsetY() {
        Length.LengthUnit lengthUnit = Length.LengthUnit.getCurrent();
        float offset;
        switch (lengthUnit) {
            case uCentimetre: offset = 0.2f; break;
            case uInch: offset = 0.1f; break;
            case uMillimetre: offset = 2f; break;
            case uPoint: offset = 6f; break;
            default: return 0;
        }

        return LengthUtil.packLength( lengthUnit, offset);
    }

    private static int defaultScale() {
        return NumberUtil.packFloat(100f);
    }

    /**
     * Only the blur filter depends on the radius, so only it is dropped here; the paint keeps its
     * mask filter until prepare runs with dirty set.
     */
    private void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
        this.blurRadiusPixels = LengthUtil.toMillimetres(blurRadius);
        this.blurFilter = null;
    }

    /**
     * Divides by 100 so, for example, a stored 50 becomes 0.5, which lies in the partial range
     * that prepare handles with a colour matrix filter.
     */
    private void setColourStrength(int strength) {
        this.colourStrengthValue = strength;
        this.colourStrength = NumberUtil.toFloat(strength)/100f;
        this.colourFilter = null;
    }

    private void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        this.offsetXPixels = LengthUtil.toMillimetres(this.offsetX);
    }

    private void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        this.offsetYPixels = LengthUtil.toMillimetres(this.offsetY);
    }

    /**
     * The blur filter is dropped as well, because prepare divides the blur radius by the scale
     * when it builds the filter.
     */
    private void setScale(int scaleValue) {
        this.scaleValue = scaleValue;
        this.scale = NumberUtil.toFloat(scaleValue)/100f;
        this.blurFilter = null;
    }

    public float getScale() {
        return scale;
    }

    public boolean hasBlur() {
        return blurRadiusPixels > 0f;
    }

    public boolean hasNoStrength() {
        return colourStrength <= 0f;
    }

    /**
     * Updates a paint that already exists directly, since prepare only copies the colour into the
     * paint when dirty is set.
     */
    public void setColour(int colour) {
        this.colour = colour;
        this.colourFilter = null;
        if( paint != null ) {
            paint.setColor(this.colour);
        }
    }

    @Override
    public Parameter getParameter(int parameterId) {
        // Ids must match storeParameter and notifyChanged: 0 colour, 1 scale 1 to 200 percent, 2
        // blur 0 to 1000, 3 and 4 offsets -1000 to 1000, 5 strength 0 to 100 percent; an unknown
        // id gives null.
        switch (parameterId) {
            case 0:
                return new ColourParameter(parameterId, "Shadow Colour", this.colour);
            case 1:
                return new PercentRow(parameterId, "Scale", this.scaleValue,1, 200f);
            case 2:
                return new UnitRow(parameterId, "Blur Radius", this.blurRadius, 0, 1000f);
            case 3:
                return new UnitRow(parameterId, "Offset X", this.offsetX, -1000f, 1000f);
            case 4:
                return new UnitRow(parameterId, "Offset Y", this.offsetY, -1000f, 1000f);
            case 5:
                return new PercentRow(parameterId, "Colour Strenth", this.colourStrengthValue, 0f, 100f);
        }
        return null;
    }

    @Override
    public int getCount() {
        // Six ids are handled above, so the count is 6.
        return 6;
    }

    @Override
    public void storeParameter(Parameter parameter) {
        // Each case goes through a setter so that the derived float and any dependent cached
        // filter are updated together; unknown ids are ignored.
        switch( parameter.getId() ) {
            case 0: this.setColour(parameter.getInt2());
                break;
            case 1: this.setScale(parameter.getInt2());
                break;
            case 2: this.setBlurRadius(parameter.getInt2());
                break;
            case 3: this.setOffsetX(parameter.getInt2());
                break;
            case 4: this.setOffsetY(parameter.getInt2());
                break;
            case 5: this.setColourStrength(parameter.getInt2());
                break;
        }
    }

    @Override
    public void notifyChanged(Parameter parameter) {
        // Copies the current stored value back into the parameter for the same id mapping; an
        // unknown id leaves the parameter untouched.
        int value;
        switch(parameter.getId()) {
            case 0: value = colour; break;
            case 1: value = scaleValue; break;
            case 2: value = blurRadius; break;
            case 3: value = offsetX; break;
            case 4: value = offsetY; break;
            case 5: value = colourStrengthValue; break;
            default: return;
        }
        parameter.setInt2(value);
    }

    @Override
    public boolean equals(Object obj) {
        if( this == obj ) {
            return true;
        }
        if( !(obj instanceof ShadowEffect) ) {
            return false;
        }
        ShadowEffect other = (ShadowEffect)obj;
        // Compares only the six stored int settings plus the base class state, never the derived
        // floats or caches, so two shadows read from the same data compare equal.
        if( !super.equals(other) ||
                !Equality.longsEqual(this.blurRadius, other.blurRadius) ||
                !Equality.longsEqual(this.scaleValue, other.scaleValue) ||
                !Equality.longsEqual(this.offsetX, other.offsetX) ||
                !Equality.longsEqual(this.offsetY, other.offsetY) ||
                !Equality.longsEqual(this.colour, other.colour) ||
                !Equality.longsEqual(this.colourStrengthValue, other.colourStrengthValue) ) {
            return false;
        }
        return true;
    }

    @Override
    public EffectType getType() {
        return EffectType.Shadow;
    }

    @Override
    public boolean isActive() {
        // Only the alpha of the colour decides this, so a fully transparent colour disables the
        // shadow whatever its strength or blur.
        return Color.alpha(colour) > 0;
    }

    @Override
    public void applyTo(Bounds bounds) {
        // Passes the derived offsets, scale and blur so the item's bounds can grow to cover the
        // shadow drawn by render.
        bounds.unionScaled(offsetXPixels, offsetYPixels, scale, blurRadiusPixels);
    }

    @Override
    public int hashCode() {
        // Combines the same six settings that equals compares, so equal shadows give equal hash
        // codes.
        int result = HashUtil.combine(HashUtil.seed(), super.hashCode());
        HashUtil.hashInt(this.blurRadius);
        result = HashUtil.combine(result, this.blurRadius);
        HashUtil.hashInt(this.scaleValue);
        result = HashUtil.combine(result, this.scaleValue);
        HashUtil.hashInt(this.offsetX);
        result = HashUtil.combine(result, this.offsetX);
        HashUtil.hashInt(this.offsetY);
        result = HashUtil.combine(result, this.offsetY);
        HashUtil.hashInt(this.colour);
        result = HashUtil.combine(result, this.colour);
        HashUtil.hashInt(this.colourStrengthValue);
        return HashUtil.combine(result, this.colourStrengthValue);
    }

    /**
     * Render the shadow into the canvas.
     *
     * We need to draw the item and its fill and/or stroke
     * with the blur in order to get the offset shadow.
     *
     * @param target
     * @param item
     * @param fillPainter
     * @param strokePainter
     */
    @Override
    public void render(final ShapeDrawer target, final ItemSingle item, final FillPainter fillPainter, final StrokePainter strokePainter) {
        // Must run first so the filters and paint used below match the current settings and the
        // current stroke.
        this.prepare(strokePainter.getStroke());

        target.saveState();
        {
            // The translation is applied before the scale, so the offset is not multiplied by the
            // scale while the item itself is drawn at scale about the shifted origin.
            target.translateCanvas(offsetXPixels, offsetYPixels);
            target.scaleCanvas(scale, scale);

            // At full strength the item is drawn once with the prepared paint, which carries the
            // shadow colour and blur. Otherwise fill and stroke are drawn through the blur and
            // colour filters, with the stroke placed before or after the fill as the stroke
            // painter reports.
            if( this.isFullStrength() ) {
                item.drawWithPaint(target, colour, paint);
            } else {
                if (strokePainter.isFinished()) {
                    item.drawStrokeFiltered(target, blurFilter, colourFilter);
                }

                item.drawFillFiltered(target, blurFilter, colourFilter);

                if (strokePainter.isReady()) {
                    item.drawStrokeFiltered(target, blurFilter, colourFilter);
                }
            }
        }
        // The item's own layers are drawn after the canvas is restored, so they sit on top of the
        // shadow without its offset or scale.
        target.restoreState();
        item.drawLayers(target);
    }

    @Override
    public void onPrepare(Stroke stroke) {
        // Only marks the paint as stale; the actual rebuild waits for the next prepare call.
        dirty = true;
    }

    /**
     * write the shadow effect to the output stream.
     *
     * @param result
     * @return
     */
    @Override
    public XmlWriter writeText(XmlWriter result) {
        // The field order written here is the one read expects.
        super.writeText(result);
        result.writeChar('{');
        result.writeIntValue(colour);
        result.writeChar(',');
        result.writeIntWide(colourStrengthValue);
        result.writeChar(',');
        result.writeIntCompact(blurRadius);
        result.writeChar(',');
        result.writeIntCompact(offsetX);
        result.writeChar(',');
        result.writeIntCompact(offsetY);
        result.writeChar(',');
        result.writeIntWide(scaleValue);
        result.writeChar('}');
        return result;
    }

    @Override
    public void saveToBundle(String key, Bundle bundle) {
        // The key names must match those read in fromBundle.
        super.saveToBundle(key, bundle);
        bundle.putInt(key + ".Colour", colour);
        bundle.putInt(key + ".ColourStrengthPDV", colourStrengthValue);
        bundle.putInt(key + ".BlurRadiusPDU", blurRadius);
        bundle.putInt(key + ".OffsetXPDU", offsetX);
        bundle.putInt(key + ".OffsetYPDU", offsetY);
        bundle.putInt(key + ".ScalePDV", scaleValue);
    }

    /**
     * Prepare to render the object.
     *
     * @param stroke
     */
    protected void prepare(Stroke stroke) {
        // A colour filter is needed only for partial strength, strictly between 0 and 1; at 0 or
        // at full strength it is cleared, because full strength uses the paint instead.
        if( this.colourStrength > 0f && this.colourStrength < 1f) {
            if (colourFilter == null) {
                colourFilter = this.createColourFilter(colour, colourStrength);
            }
        } else {
            colourFilter = null;
        }

        if( blurRadiusPixels > 0f) {
            if( blurFilter == null ) {
                // The radius is divided by the scale because render scales the canvas by the same
                // factor; for example, a radius of 4 with scale 2 gives a filter radius of 2.
                blurFilter = new BlurMaskFilter( blurRadiusPixels / scale, BlurMaskFilter.Blur.NORMAL);
            }
        } else {
            blurFilter = null;
        }

        // The paint is rebuilt only when dirty is set, as onPrepare does. At full strength it
        // takes the stroke's width, cap, join and miter, or a width of 0 and default settings
        // without a stroke, and it is dropped otherwise.
        if( dirty) {
            if( this.isFullStrength() ) {
                // we will need to draw with a paint.
                if (paint == null) {
                    paint = PaintFactory.createPaint();
                }
                if (stroke != null) {
                    paint.setStrokeWidth(stroke.getStrokeWidth());
                    paint.setStrokeCap(stroke.getCap());
                    paint.setStrokeJoin(stroke.getJoin());
                    paint.setStrokeMiter(stroke.getMiterLimit());
                } else {
                    paint.setStrokeWidth(0f);
                    paint.setStrokeCap(Stroke.defaultCap());
                    paint.setStrokeJoin(Stroke.defaultJoin());
                    paint.setStrokeMiter(Stroke.defaultMiterLimit());
                }
                paint.setColor(this.colour);
                paint.setMaskFilter(blurFilter);
            } else {
                paint = null;
            }
            dirty = false;
        }
    }

    /**
     * create a copy of the Shadow effect.
     *
     * @return
     */
    @Override
    public ShadowEffect copy() {
        return new ShadowEffect(this);
    }

    public boolean isFullStrength() {
        return colourStrength >= 1f;
    }

    /**
     * Can return a filter over a null matrix when strength is 0 or at least 1; prepare only calls
     * it for partial strength.
     */
    public ColorMatrixColorFilter createColourFilter(final int colour, double strength) {
        return new ColorMatrixColorFilter(this.createColourMatrix(colour, strength));
    }

    public float getBlurPixels() {
        return blurRadiusPixels;
    }

    /**
     * Create a colour matrix for the shadow prior to a rendering.
     *
     * Returns null when the strength is not strictly between 0 and 1.
     *
     * @param colour
     * @return
     */
    public float[] createColourMatrix(final int colour, double strength) {
        // Strength outside the open range 0 to 1 gives null, which matches prepare's test for when
        // a colour filter is needed.
        if( strength <= 0) {
            return null;
        }
        if( strength >= 1) {
            return null;
        }
        // Each output channel is a times the input channel plus the shadow colour's channel
        // weighted by strength. With strength 0.25, for example, a is 0.75, so the input keeps
        // three quarters of its value and a quarter of the shadow colour is added.
        final float a = (float)(1.0-strength);
        final float r = ColorUtils.fractionToChannel(ColorUtils.alphaToDouble(Color.red(colour)) * strength);
        final float g = ColorUtils.fractionToChannel(ColorUtils.alphaToDouble(Color.green(colour)) * strength);
        final float b = ColorUtils.fractionToChannel(ColorUtils.alphaToDouble(Color.blue(colour)) * strength);
        final float alpha2 = ColorUtils.fractionToChannel(ColorUtils.alphaToDouble(Color.alpha(colour)) * strength);

        Log.d("Color", " "+r+" "+g+" "+b+" "+alpha2);
        return new float[] {
                a, 0f, 0f, 0f, r,
                0f, a, 0f, 0f, g,
                0f, 0f, a, 0f, b,
                0f, 0f, 0f, a, alpha2,
        };
    }

    public int getColour() {
        return this.colour;
    }

    /**
     * Blend the shadow effect colour with the supplied colour.
     *
     * Weight the colours according to the colour strength setting.
     *
     * @param other
     * @return
     */
    public int blendColour(int other) {
        // The result depends on strength: at 0 or below the input colour is returned, at 1 or
        // above the shadow colour is returned, and in between each channel mixes the two linearly.
        if (this.colourStrength <= 0f) {
            // no shadow colour used at all.
            return other;
        }
        if (this.colourStrength >= 1f) {
            // full shadow colour used.
            return colour;
        }
        // partial colour strength.
        final double src_factor = 1.0 - colourStrength;
        final double src_alpha = ColorUtils.alphaToDouble(Color.alpha(other)) * src_factor;
        final double src_red = ColorUtils.alphaToDouble(Color.red(other)) * src_factor;
        final double src_green = ColorUtils.alphaToDouble(Color.green(other)) * src_factor;
        final double src_blue = ColorUtils.alphaToDouble(Color.blue(other)) * src_factor;

        final double dst_alpha = ColorUtils.alphaToDouble(Color.alpha(colour)) * colourStrength;
        final double dst_red = ColorUtils.alphaToDouble(Color.red(colour)) * colourStrength;
        final double dst_green = ColorUtils.alphaToDouble(Color.green(colour)) * colourStrength;
        final double dst_blue = ColorUtils.alphaToDouble(Color.blue(colour)) * colourStrength;

        final int alpha = ColorUtils.fractionToChannel(src_alpha + dst_alpha);
        final int red = ColorUtils.fractionToChannel(src_red + dst_red);
        final int green = ColorUtils.fractionToChannel(src_green + dst_green);
        final int blue = ColorUtils.fractionToChannel(src_blue + dst_blue);
        return Color.argb(alpha, red, green, blue);
    }

    public float getOffsetXPixels() {
        return offsetXPixels;
    }

    /**
     * Get the sign of the offset X.
     *
     * @return
     */
    public float getOffsetXSign() {
        // Returns -1, 0 or 1 as a float according to the derived X offset, with a zero offset
        // giving 0.
        if ( offsetXPixels < 0 ) {
            return -1;
        } else if( offsetXPixels > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Get the Y offset in device pixel units.
     *
     * @return
     */
    public float getOffsetYPixels() {
        return offsetYPixels;
    }

    /**
     * The same three-way sign test as for X, applied to the derived Y offset.
     */
    public float getOffsetYSign() {
        if ( offsetYPixels < 0 ) {
            return -1;
        } else if( offsetYPixels > 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
