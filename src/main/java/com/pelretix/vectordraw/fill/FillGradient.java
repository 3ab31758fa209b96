/*
 * Describes a gradient fill (linear, radial or sweep) by its colour stops, tile mode, stretch mode
 * and an offset, rotation and scale transform, and turns it into an Android shader on a Paint in
 * draw. Instances are read from and written to a brace-delimited text form and an Android Bundle,
 * and are edited through eight numbered parameters shared by getParameter, storeParameter and
 * notifyChanged. Each transform value is held twice, as a packed int (the Pdv/Pdr field) and as a
 * float mirror; equality, hashing and saving use the packed ints, while drawing uses the floats,
 * so any change must update both.
 */
package com.pelretix.vectordraw.fill;

import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.SweepGradient;
import android.os.Bundle;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.fill.StretchModes.StretchMode;
import com.pelretix.vectordraw.fill.TileModes.TileModeKind;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.editors.AngleRow;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterSet;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.NumberUtil;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

import java.io.IOException;
import java.util.Arrays;

public class FillGradient extends Fill implements ParameterSet {
    /**
     * Each default float is derived from its packed int rather than written as a literal, so the
     * float mirror always equals what unpacking the stored int gives.
     */
    private final static int defaultOffsetPdv = NumberUtil.packFloat(0.0f);
    private final static float defaultOffset = NumberUtil.toFloat(defaultOffsetPdv);
    private final static int defaultRotationPdr = AngleUtil.floatToAngle(0.0f);
    private final static float defaultRotation = AngleUtil.angleToFloat(defaultRotationPdr);
    private final static int defaultScalePdv = NumberUtil.packFloat(100.0f);
    private final static float defaultScale = NumberUtil.toFloat(defaultScalePdv);

    /**
     * Parallel arrays: colours[i] is placed at positions[i]; setStops and setStopsFrom only accept
     * them when both are present, of equal length and hold at least two stops.
     */
    int[] colours = null;
    float[] positions = null;

    private GradientType type = null;
    private TileMode tileMode = null;
    private StretchMode stretchMode = StretchMode.StretchBoth;

    /**
     * Offsets and scales are percentages: an offset is a share of the fill width or height, and a
     * scale of 100 means unscaled.
     */
    private int offsetXPdv = defaultOffsetPdv;
    private float offsetX = defaultOffset;
    private int offsetYPdv = defaultOffsetPdv;
    private float offsetY = defaultOffset;
    private int rotationPdr = defaultRotationPdr;
    private float rotation = defaultRotation;
    private int scaleXPdv = defaultScalePdv;
    private float scaleX = defaultScale;
    private int scaleYPdv = defaultScalePdv;
    private float scaleY = defaultScale;


    /**
     * Leaves every offset, rotation and scale at its default, so the gradient is drawn unrotated
     * at its natural size.
     */
    public FillGradient(GradientType type, int[] colours, float[] positions, TileMode tileMode, StretchMode stretchMode) {
        this.type = type;
        this.colours = colours;
        this.positions = positions;
        this.tileMode = tileMode;
        this.stretchMode = stretchMode;
    }

    /**
     * Rotation is rounded through its packed form before the float mirror is set; scale is a
     * percentage applied to X only, so scaleY keeps its default of 100.
     */
    public FillGradient(FillGradient.GradientType type,
                        int[] colours, float[] positions, TileMode tileMode,
                        StretchMode stretchMode, float rotation, float scale) {
        this.type = type;
        this.colours = colours;
        this.positions = positions;
        this.tileMode = tileMode;
        this.stretchMode = stretchMode;
        this.rotationPdr = AngleUtil.floatToAngle(rotation);
        this.rotation = AngleUtil.angleToFloat(this.rotationPdr);
        this.scaleXPdv = NumberUtil.packFloat(scale);
        this.scaleX = NumberUtil.toFloat(scaleXPdv);
    }

    /**
     * Takes already packed values; the single scale goes to X only and scaleY keeps its default.
     */
    public FillGradient(FillGradient.GradientType type,
                           int[] colours, float[] positions, TileMode tileMode,
                           StretchMode stretchMode,
                           int offsetXPdv, int offsetYPdv, int rotationPdr, int scalePdv) {
        this.type = type;
        this.colours = colours;
        this.positions = positions;
        this.tileMode = tileMode;
        this.stretchMode = stretchMode;
        this.offsetXPdv = offsetXPdv;
        this.offsetX = AngleUtil.angleToFloat(offsetXPdv);
        this.offsetYPdv = offsetYPdv;
        this.offsetY = AngleUtil.angleToFloat(offsetYPdv);
        this.rotationPdr = rotationPdr;
        this.rotation = AngleUtil.angleToFloat(rotationPdr);
        this.scaleXPdv = scalePdv;
        this.scaleX = NumberUtil.toFloat(scalePdv);
    }

    public FillGradient(FillGradient.GradientType type,
                        int[] colours, float[] positions, TileMode tileMode,
                        StretchMode stretchMode,
                        int offsetXPdv, int offsetYPdv, int rotationPdr, int scaleXPdv, int scaleYPdv) {
        this.type = type;
        this.colours = colours;
        this.positions = positions;
        this.tileMode = tileMode;
        this.stretchMode = stretchMode;
        this.offsetXPdv = offsetXPdv;
        this.offsetX = AngleUtil.angleToFloat(offsetXPdv);
        this.offsetYPdv = offsetYPdv;
        this.offsetY = AngleUtil.angleToFloat(offsetYPdv);
        this.rotationPdr = rotationPdr;
        this.rotation = AngleUtil.angleToFloat(rotationPdr);
        this.scaleXPdv = scaleXPdv;
        this.scaleX = NumberUtil.toFloat(scaleXPdv);
        this.scaleYPdv = scaleYPdv;
        this.scaleY = NumberUtil.toFloat(scaleYPdv);
    }

    /**
     * Arrays are cloned so that reverse or later edits on the copy do not change the source's
     * stops.
     */
    public FillGradient(FillGradient o) {
        this.type = o.type;
        if(o.colours!=null) {
            this.colours = o.colours.clone();
        }
        if(o.positions!=null) {
            this.positions = o.positions.clone();
        }
        this.tileMode = o.tileMode;
        this.stretchMode = o.stretchMode;
        this.offsetXPdv = o.offsetXPdv;
        this.offsetX = o.offsetX;
        this.offsetYPdv = o.offsetYPdv;
        this.offsetY = o.offsetY;
        this.rotationPdr = o.rotationPdr;
        this.rotation = o.rotation;
        this.scaleXPdv = o.scaleXPdv;
        this.scaleX = o.scaleX;
        this.scaleYPdv = o.scaleYPdv;
        this.scaleY = o.scaleY;
    }

    /**
     * Parses either layout: a newer one carrying stretch mode, offsets, rotation and one or two
     * scales, or an older one carrying only rotation and a fractional scale; any malformed part
     * throws IOException.
     */
    public static FillGradient read(TokenReader xr) throws IOException {

        if (!xr.acceptChar('{')) {
            throw new IOException("FillGradient: Expected Character '{' not found");
        }

        // The name is matched against the enum constants exactly, so a misspelt or differently
        // cased name fails here.
        String linearName = xr.readUntil(',');
        GradientType type = GradientType.parse(linearName);
        if( type==null ) {
            throw new IOException("FillGradient: Invalid Gradient Type");
        }

        int[] col = null;
        try {
            col = xr.readIntArray('{', ',', '}');
        } catch (IOException e) {
            throw new IOException("FillGradient: Error reading gradient colours, " + e.getMessage());
        }
        // Each array must be followed by a comma; a null array or missing separator is reported as
        // a read error.
        if (col == null || !xr.acceptChar(',')) {
            throw new IOException("FillGradient: Error reading gradient colours");
        }

        float[] pos = null;
        try {
            pos = xr.readFloatArray('{', ',', '}');
        } catch (IOException e) {
            throw new IOException("FillGradient: Error reading gradient positions, " + e.getMessage());
        }
        if (pos == null || !xr.acceptChar(',')) {
            throw new IOException("FillGradient: Error reading gradient positions");
        }

        String modeName = xr.readUntil(',');
        TileMode tileMode = TileModes.parseTileMode(modeName);
        if( tileMode==null) {
            throw new IOException("FillGradient: Invalid Tile Mode");
        }

        // The reader's mark selects the layout: above 1 takes the newer branch, otherwise the
        // older one.
        int mark = xr.getMark();

        if( mark > 1 ) {
            String stretchName = xr.readUntil(',');
            StretchMode stretchMode = StretchModes.stretchFromString(stretchName);
            if (stretchMode == null) {
                throw new IOException("FillPicture: Invalid Stretch Mode");
            }
            int offsetXPdv = xr.readDecimalUntil(',');
            int offsetYPdv = xr.readDecimalUntil(',');
            int rotationPdr = xr.readCodeUntil(',');

            // A mark below 19, or no comma found before the closing brace within the search
            // window, means only one scale follows; otherwise X and Y scales are both present.
            if( mark < 19 || !xr.findBefore(',','}',40) ) {
                int scalePdv = xr.readDecimalUntil('}');
                return new FillGradient(type, col, pos, tileMode, stretchMode, offsetXPdv, offsetYPdv, rotationPdr, scalePdv);

            } else {
                // Scale X and Y format
                int scaleXPdv = xr.readDecimalUntil(',');
                int scaleYPdv = xr.readDecimalUntil('}');
                return new FillGradient(type, col, pos, tileMode, stretchMode, offsetXPdv, offsetYPdv, rotationPdr, scaleXPdv, scaleYPdv);
            }

        } else {
            // Old format
            float rotation = xr.readFloatUntil(',');
            // The older form stores scale as a fraction, converted here to a percentage, e.g. 1.5
            // becomes 150.
            float scale = xr.readFloatUntil('}');
            return new FillGradient(type, col, pos, tileMode, StretchMode.StretchBoth,
                    rotation, scale * 100.0f);
        }

    }

    /**
     * Returns null when any of type, colours, positions, tile mode or stretch mode is missing or
     * unparsable; the numeric entries fall back to their defaults instead.
     */
    public static FillGradient fromBundle(String preKey, Bundle bundle) {

        GradientType linearType = GradientType.parse(bundle.getString(preKey + ".Type"));
        if( linearType==null ) {
            return null;
        }

        int[] colours = bundle.getIntArray(preKey+".Colours");
        if( colours==null ) {
            return null;
        }
        float[] positions = bundle.getFloatArray(preKey+".Positions");
        if(positions == null) {
            return null;
        }

        String modeName = bundle.getString(preKey+".TileMode");
        TileMode tileMode = TileModes.parseTileMode(modeName);
        if( tileMode==null) {
            return null;
        }

        String stretchName = bundle.getString(preKey+".StretchMode");
        StretchMode stretchMode = StretchModes.stretchFromString(stretchName);
        if( stretchMode==null) {
            return null;
        }

        int offsetXPdv = bundle.getInt(preKey+".OffsetXPDV",defaultOffsetPdv);
        int offsetYPdv = bundle.getInt(preKey+".OffsetYPDV",defaultOffsetPdv);
        int rotationPdr = bundle.getInt(preKey+".RotationPDR",defaultRotationPdr);

        // The X scale is kept under the ".ScalePDV" key, matching saveToBundle.
        int scaleX = bundle.getInt(preKey+".ScalePDV",defaultScalePdv);
        int scaleY = bundle.getInt(preKey+".ScaleYPDV",defaultScalePdv);
        return new FillGradient(linearType, colours, positions, tileMode, stretchMode,
                offsetXPdv, offsetYPdv, rotationPdr, scaleX, scaleY);

    }

    /**
     * A black-to-white linear gradient with stops at both ends, clamped, with the default
     * transform.
     */
    public static FillGradient createDefault() {
        return createLinear(100.0f,
                new int[]{0xFF000000, 0xFFFFFFFF},
                new float[]{0.f, 1.f}, TileMode.CLAMP);
    }


    /**
     * The given arrays are stored without copying, and the stretch mode is StretchBoth.
     */
    public static FillGradient createLinear(float l, int[] col, float[] stop,
                                      TileMode mode) {
        return new FillGradient(FillGradient.GradientType.Linear, col, stop, mode, StretchMode.StretchBoth);
    }


    public float getRotation() {
        return rotation;
    }

        public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public StretchMode getStretchMode() {
        return stretchMode;
    }

    /**
     * Converts the stored shader tile mode into the editor's kind each time it is called.
     */
    public TileModeKind getTileMode() {
        return TileModeKind.fromShaderMode(tileMode);
    }

    /**
     * Only radial gradients report non-uniform scale; for the other types a differing scaleY is
     * ignored here.
     */
    public boolean isNonUniformScale() {
        return isRadial() && (scaleXPdv != scaleYPdv);
    }

    public boolean isRadial() {
        return type == GradientType.Radial;
    }

    /**
     * Copies the X scale onto Y in both forms, making the scale uniform again.
     */
    public void commitScale() {
        scaleY = scaleX;
        scaleYPdv = scaleXPdv;
    }

    public boolean setStops(int[] col,float[] pos) {
        if( col == null || pos ==null) {
            return false;
        }
        if( col.length < 2) {
            return false;
        }
        if( col.length != pos.length ) {
            return false;
        }
        // The caller's arrays are kept by reference, so changing them afterwards changes this
        // fill.
        colours = col;
        positions = pos;
        return true;
    }

    public boolean setStopsFrom(FillGradient gf) {
        if( gf.colours == null || gf.positions == null) {
            return false;
        }
        if( gf.colours.length < 2) {
            return false;
        }
        if( gf.colours.length != gf.positions.length ) {
            return false;
        }
        // Unlike setStops, the other fill's arrays are cloned, so the two fills do not share
        // stops.
        colours = gf.colours.clone();
        positions = gf.positions.clone();
        return true;
    }

    /**
     * A null type is ignored, so an out-of-range code passed through GradientType.fromValue leaves
     * the current type unchanged.
     */
    public void setType(GradientType type) {
        if( type != null ) {
            this.type = type;
        }
    }

    /**
     * Clamps to 1..500 percent and repacks the clamped value, e.g. an input meaning 0.5 is stored
     * as 1 and one meaning 800 as 500.
     */
    public void setScaleX(int scalePdv) {
        scaleXPdv = scalePdv;
        float scale = NumberUtil.toFloat(scaleXPdv);
        scaleX = scale;
        if( scale < 1.0f ) {
            scaleX = NumberUtil.toFloat(scaleXPdv = NumberUtil.packFloat(1.0f));
        } else if( scale > 500.0f ) {
            scaleX = NumberUtil.toFloat(scaleXPdv = NumberUtil.packFloat(500.0f));
        }
    }

    public void setScaleY(int scalePdv) {
        scaleYPdv = scalePdv;
        float scale = NumberUtil.toFloat(scaleYPdv);
        scaleY = scale;
        if( scale < 1.0f ) {
            scaleY = NumberUtil.toFloat(scaleYPdv = NumberUtil.packFloat(1.0f));
        } else if( scale > 500.0f ) {
            scaleY = NumberUtil.toFloat(scaleYPdv = NumberUtil.packFloat(500.0f));
        }
    }

    public void setStretchMode(StretchMode stretchMode) {
        if( stretchMode != null) {
            this.stretchMode = stretchMode;
        }
    }

    /**
     * Null is ignored; otherwise the editor kind is turned back into an Android shader tile mode.
     */
    public void setTileMode(TileModeKind mode) {
        if( mode != null) {
            this.tileMode = mode.toShaderTileMode();
        }
    }

    /**
     * Writes the newer two-scale layout in the same field order that read expects: type, colours,
     * positions, tile mode, stretch mode, offset X, offset Y, rotation, scale X, scale Y.
     */
    public XmlWriter writeFields(XmlWriter xml) {
        xml.writeChar('{');
        xml.writeString(type.name());
        xml.writeChar(',');
        xml.writeInts('{',',','}',colours);
        xml.writeChar( ',');
        xml.writeFloats('{',',','}', positions);
        xml.writeChar(',');
        xml.writeString(TileModes.tileModeName(tileMode));
        xml.writeChar(',');
        xml.writeString(StretchModes.stretchToString(stretchMode));
        xml.writeChar(',');
        xml.writeIntWide(offsetXPdv);
        xml.writeChar(',');
        xml.writeIntWide(offsetYPdv);
        xml.writeChar(',');
        // Rotation is written packed and read back with readCodeUntil, while the other numbers use
        // the wide decimal form.
        xml.writeIntPacked(rotationPdr);
        xml.writeChar(',');
        xml.writeIntWide(scaleXPdv);
        xml.writeChar(',');
        xml.writeIntWide(scaleYPdv);
        xml.writeChar('}');
        return xml;
    }

    /**
     * Ids 0 to 7 here must match the cases in storeParameter and notifyChanged and the count
     * returned by getCount; scale rows share the 1..500 range that setScaleX and setScaleY
     * enforce.
     */
    @Override
    public Parameter getParameter(int i) {
        switch (i) {
            case 0:
                return GradientType.createProperty(i, getType2());
            case 1:
                return TileModeKind.tileModeParameter(i, getTileMode());
            case 2:
                return StretchMode.createProperty(i, stretchMode);
            case 3:
                return new PercentRow(i,"Offset X",offsetXPdv,-100.0f,100.0f);
            case 4:
                return new PercentRow(i,"Offset Y",offsetYPdv,-100.0f,100.0f);
            case 5:
                return AngleRow.createWrapping(i,"Rotation",rotationPdr);
            case 6:
                return new PercentRow(i,"Scale",scaleXPdv,1.0f,500.0f);
            case 7:
                return new PercentRow(i,"Scale Y",scaleYPdv,1.0f,500.0f);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 8;
    }

    @Override
    public void storeParameter(Parameter prop) {
        switch(prop.getId()) {
            case 0:
                // Choice parameters carry an index; each setter ignores the null returned for an
                // unknown index.
                setType(GradientType.fromValue(prop.getInt2()));
                break;
            case 1:
                setTileMode(TileModeKind.fromIndex(prop.getInt2()));
                break;
            case 2:
                setStretchMode(StretchMode.fromValue(prop.getInt2()));
                break;
            case 3:
                // Offsets and rotation are stored without clamping; the editor rows are relied on
                // for their ranges.
                offsetXPdv = prop.getInt2();
                offsetX = NumberUtil.toFloat(offsetXPdv);
                break;
            case 4:
                offsetYPdv = prop.getInt2();
                offsetY = NumberUtil.toFloat(offsetYPdv);
                break;
            case 5:
                rotationPdr = prop.getInt2();
                rotation = AngleUtil.angleToFloat(rotationPdr);
                break;
            case 6:
                setScaleX(prop.getInt2());
                break;
            case 7:
                setScaleY(prop.getInt2());
                break;
            default:
                break;
        }
    }

    @Override
    public void notifyChanged(Parameter prop) {
        int value;
        switch (prop.getId()) {
            case 0:
                value = getType2().getCode();
                break;
            case 1:
                value = getTileMode().getValue();
                break;
            case 2:
                value = getStretchMode().getValue();
                break;
            case 3:
                value = offsetXPdv;
                break;
            case 4:
                value = offsetYPdv;
                break;
            case 5:
                value = rotationPdr;
                break;
            case 6:
                value = scaleXPdv;
                break;
            case 7:
                value = scaleYPdv;
                break;
            default:
                return;
        }
        prop.setInt2(value);
    }

    @Override
    public boolean equals(Object o) {
        if( this==o) {
            return true;
        }
        if( !(o instanceof FillGradient)) {
            return false;
        }
        FillGradient gf = (FillGradient)o;
        // Compares the base fill first, then every field; arrays are compared by content and
        // transform values by their packed ints only.
        boolean result = super.equals( o );
        result = result && Equality.objectsEqual(this.type,gf.type);
        result = result && Arrays.equals(this.colours,gf.colours);
        result = result && Arrays.equals(this.positions,gf.positions);
        result = result && Equality.objectsEqual(this.tileMode,gf.tileMode);
        result = result && Equality.objectsEqual(this.stretchMode,gf.stretchMode);
        result = result && Equality.longsEqual(this.offsetXPdv,gf.offsetXPdv);
        result = result && Equality.longsEqual(this.offsetYPdv,gf.offsetYPdv);
        result = result && Equality.longsEqual(this.rotationPdr, gf.rotationPdr );
        result = result && Equality.longsEqual(this.scaleXPdv, gf.scaleXPdv);
        result = result && Equality.longsEqual(this.scaleYPdv, gf.scaleYPdv);
        return result;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, using the packed ints so equal fills hash
        // equally.
        int hc = HashUtil.seed();
        hc = HashUtil.combine(hc, super.hashCode());
        hc = HashUtil.combine(hc,type.hashCode());
        hc = HashUtil.combine(hc, Arrays.hashCode(colours));
        hc = HashUtil.combine(hc, Arrays.hashCode(positions));
        hc = HashUtil.combine(hc, tileMode.hashCode());
        hc = HashUtil.combine(hc, stretchMode.hashCode());
        HashUtil.hashInt(offsetXPdv);
        hc = HashUtil.combine(hc, offsetXPdv);
        HashUtil.hashInt(offsetYPdv);
        hc = HashUtil.combine(hc, offsetYPdv);
        HashUtil.hashInt(rotationPdr);
        hc = HashUtil.combine(hc, rotationPdr);
        HashUtil.hashInt(scaleXPdv);
        hc = HashUtil.combine(hc, scaleXPdv);
        HashUtil.hashInt(scaleYPdv);
        hc = HashUtil.combine(hc, scaleYPdv);
        return hc;
    }

    @Override
    public Fill copyFill() {
        return copy();
    }

    @Override
    public Paint draw(Paint paint, float w, float h) {
        // A null paint gets a fresh one from the factory; the paint is always switched to fill
        // style, and without colours it is returned with no shader change.
        Paint p = (paint==null)?PaintFactory.createPaint():paint;
        p.setStyle(Paint.Style.FILL);
        if( colours==null) {
            return p;
        }

        // An existing shader on the paint is kept and only its local matrix is replaced below, so
        // the gradient type and stops are applied only when the paint has no shader yet.
        Shader shader = p.getShader();
        if( shader == null ) {
            // Unit-sized gradient centred on the origin; the local matrix scales and places it.
            switch( type ) {
                case Linear:
                    shader = new LinearGradient(-0.5f, 0.0f, 0.5f, 0.0f, colours, positions, tileMode);
                    break;

                case Radial:
                    shader = new RadialGradient(0.0f, 0.0f, 0.5f, colours, positions, tileMode);
                    break;

                case Sweep:
                    // Sweep gradients take no tile mode.
                    shader = new SweepGradient(0.0f,0.0f, colours, positions);
                    break;
            }

            p.setShader(shader);

        }

        if( shader!=null) {
            // Post-concatenation applies the steps in order: scale, then rotate about the origin,
            // then stretch to the fill size, then translate.
            Matrix m = new Matrix();
            float xs = scaleX * 0.01f;
            float ys = scaleY * 0.01f;
            m.postScale( xs, ys );
            m.postRotate( rotation );

            // Offsets are added after the stretch, so they are in fill pixels and are not scaled
            // again.
            StretchModes.applyStretch( m, stretchMode, w, h );

            // Example: offsetX of 10 on a fill 200 wide moves the gradient by 0.1 * 200 = 20
            // pixels.
            float ox = offsetX * 0.01f * w;
            float oy = offsetY * 0.01f * h;
            m.postTranslate( ox, oy );
            shader.setLocalMatrix(m);
        }

        return p;
    }

    @Override
    public FillType getType() {
        return FillType.Gradient;
    }

    @Override
    public boolean isPicture() {
        return true;
    }

    @Override
    public XmlWriter writeType(XmlWriter xml) {
        // The base type marker comes first, followed by the brace-delimited fields.
        super.writeType(xml);
        writeFields(xml);
        return xml;
    }

    @Override
    public void saveToBundle(String preKey, Bundle bundle) {
        super.saveToBundle(preKey, bundle);
        bundle.putString(preKey+".Type",type.toString());
        // Arrays are cloned so the Bundle does not share them with this fill; the keys match those
        // read by fromBundle.
        bundle.putIntArray(preKey + ".Colours", colours.clone());
        bundle.putFloatArray(preKey + ".Positions", positions.clone());
        bundle.putString(preKey+".TileMode",TileModes.tileModeName(tileMode));
        bundle.putString(preKey+".StretchMode",StretchModes.stretchToString(stretchMode));
        bundle.putInt(preKey+".OffsetXPDV", offsetXPdv);
        bundle.putInt(preKey+".OffsetYPDV", offsetYPdv);
        bundle.putInt(preKey+".RotationPDR", rotationPdr);
        bundle.putInt(preKey+".ScalePDV",scaleXPdv);
        bundle.putInt(preKey+".ScaleYPDV",scaleYPdv);
    }

    @Override
    public FillGradient copy() {
        return new FillGradient(this);
    }

    /**
     * Only horizontal or vertical stretch rescales the other axis's offset by the fill's aspect
     * ratio, e.g. StretchHorizontal with offsetY 10, w 200 and h 100 gives 20; the result is
     * repacked and the float reread so both forms agree.
     */
    public void adjustForStretch(float w, float h) {
        switch (stretchMode) {
            case StretchHorizontal:
                if( offsetY != 0.0f) {
                    offsetY = offsetY * (w / h);
                    offsetYPdv = NumberUtil.packFloat(offsetY);
                    offsetY = NumberUtil.toFloat(offsetYPdv);
                }
                break;

            case StretchVertical:
                if( offsetX != 0.0f) {
                    offsetX = offsetX * (h / w);
                    offsetXPdv = NumberUtil.packFloat(offsetX);
                    offsetX = NumberUtil.toFloat(offsetXPdv);
                }
                break;
        }
    }


    /**
     * Reverses colour order and mirrors each position about 1, e.g. colours a,b,c at 0,0.3,1
     * become c,b,a at 0,0.7,1; the middle stop of an odd count is mirrored alone.
     */
    public void reverse() {
        int l = colours.length;
        for(int i=0;i<l/2;++i) {
            int c = colours[i];
            int ri = l - i - 1;
            colours[i] = colours[ri];
            colours[ri] = c;

            float p = positions[i];
            positions[i] = 1.0f - positions[ri];
            positions[ri] = 1.0f - p;
        }
        if(l%2==1) {
            positions[l/2] = 1.0f-positions[l/2];
        }
    }

    /**
     * Returns the live array, not a copy.
     */
    public int[] getColours() {
        return colours;
    }

    public GradientType getType2() {
        return type;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float[] getPositions() {
        return positions;
    }

    /**
     * Each code equals the constant's index in NAMES, which the choice row and fromValue both rely
     * on.
     */
    public enum GradientType {
        Linear(0),Radial(1),Sweep(2);

        public final static String[] NAMES = {"Linear","Radial","Sweep"};

        private final int code;

        GradientType(int code) {
            this.code = code;
        }

        /**
         * Returns null for any code other than 0, 1 or 2.
         */
        public static GradientType fromValue(int value) {
            switch(value) {
                case 0:
                    return Linear;
                case 1:
                    return Radial;
                case 2:
                    return Sweep;
                default:
                    return null;
            }
        }

        public static ChoiceOption createProperty(int id, GradientType type) {
            return new ChoiceOption(id,"Gradient",type.getCode(),NAMES);
        }

        /**
         * Returns null for a null name or one that matches no constant exactly, printing the stack
         * trace in the latter case.
         */
        static GradientType parse(String linearName) {
            if( linearName==null) {
                return null;
            }
            try {
                return GradientType.valueOf(linearName);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        public int getCode() {
            return code;
        }
    }
}
