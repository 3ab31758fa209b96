/*
 * Describes a teardrop outline whose tip sharpness and body roundness come from two scale values.
 * Each scale is held both as a float used in drawing and as a packed int used by the editor rows
 * and the saved text. withScales, setParameter and parse always set both forms of a scale
 * together. addCurves lays four cubic curves into a pooled VectorPath, and toPath copies that into
 * an Android Path. parse and writeTo handle the two values as a braced, comma-separated pair.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.arrowhead.ArrowTypes.ArrowStyle;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ValueRow;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

/**
 * Teardrop shape.
 */
public class Droplet extends Shape {

    /**
     * Sets how far the tip's control points sit from the bottom tip; it is kept in step with
     * spikeScaleValue.
     */
    private float spikeScale = 1.0f;

    private float roundScale = 1.0f;
    
    /**
     * Packed form of spikeScale, given to the editor row and written by writeTo; both scales start
     * from 1.0.
     */
    private int spikeScaleValue=NumberUtil.packFloat(spikeScale);
    
    private int roundScaleValue=NumberUtil.packFloat(roundScale);

    public Droplet() {
    }

    /**
     * Copies all four fields, so the copy keeps the packed values as well as the floats.
     */
    public Droplet(Droplet block) {
        this.spikeScale = block.spikeScale;
        this.roundScale = block.roundScale;
        this.spikeScaleValue = block.spikeScaleValue;
        this.roundScaleValue = block.roundScaleValue;
    }

    /**
     * Both scales are clamped to 0.0 .. 3.0.
     */
    public static Droplet withScales(float spikeScale, float roundScale) {
        Droplet shape = new Droplet();
        // The float is rebuilt from the packed value rather than taken from the argument, so
        // drawing uses exactly what writeTo will save.
        shape.spikeScaleValue= NumberUtil.packFloat(spikeScale = Math.min(3f,Math.max(spikeScale, 0f)));
        shape.spikeScale = NumberUtil.toFloat(shape.spikeScaleValue);
        shape.roundScaleValue = NumberUtil.packFloat(roundScale = Math.min(3f,Math.max(roundScale, 0f)));
        shape.roundScale = NumberUtil.toFloat(shape.roundScaleValue);
        return shape;
    }

    @Override
    public boolean hasHole() {
        return true;
    }

    @Override
    public Shape copy() {
        return new Droplet(this);
    }

    @Override
    public float getScale() {
        return 2.0F / 3;
    }

    @Override
    public LinePath toGeometry(float startX, float startY, float endX, float endY) {
        // Retypes nodes 0 to 3, so the base geometry must have at least four nodes.
        LinePath path = super.toGeometry(startX, startY, endX, endY);
        path.getNode(0).setType(ArrowStyle.StraightLs);
        path.getNode(1).setType(ArrowStyle.Straight);
        path.getNode(2).setType(ArrowStyle.MirrorLs);
        path.getNode(3).setType(ArrowStyle.Straight);
        return path;
    }

    @Override
    public Parameter getParameter(int id) {
        final Parameter p;
        // TODO constants
        switch (id) {
            case 0:
                // Ids 0 and 1 match the cases in setParameter, so a row's id routes its edited
                // value back to the right scale; the 0 to 3 range matches withScales.
                p = new ValueRow(id, "Spike scale", spikeScaleValue, 0, 3) {
                    @Override
                    public int getDecimalPlaces() {
                        return 2;
                    }

                    @Override
                    public int getScale() {
                        return 10;
                    }
                };
                break;
            case 1:
                p = new ValueRow(id, "Round scale", roundScaleValue, 0, 3) {
                    @Override
                    public int getDecimalPlaces() {
                        return 2;
                    }

                    @Override
                    public int getScale() {
                        return 10;
                    }
                };
                break;
            default:
                p = super.getParameter(id);
                break;
        }
        return p;
    }

    @Override
    public int getParameterCount() {
        return 2;
    }

    @Override
    public boolean addCurves(VectorPath path) {
        // With a unit size of 2, half is 1; at roundScale 1, x is 0.5 and cx is about 0.333, and y
        // places the side points a third of half from the centre toward the top.
        final double half = 0.5f * getUnitSize();
        final double x = roundScale * 0.5 * half;
        final double cx = roundScale * 0.5 * half * 2.0 / 3;
        final double y = -half / 3;
        // Control point height above the bottom tip, set by the spike scale
        final double bottom = half - spikeScale * half * 2.0 / 3;
        // Resets the path with even-odd filling and the current unit size before any segment is
        // added.
        path.resetSquare(Path.FillType.EVEN_ODD,getUnitSize());
        // Start top
        path.moveTo(0, -half);
        // Top to the right side: the first control point runs horizontally from the top by x, so
        // roundScale sets how far the curve leaves the top before turning.
        path.cubicTo(x, -half,
                half, y - cx,
                half, y);

        // Right side down to the tip at (0, half); the second control point sits at height bottom,
        // e.g. with half 1, spikeScale 1 gives about 0.333, spikeScale 0 puts it on the tip
        // itself, and spikeScale 3 gives -1, level with the top.
        path.cubicTo(half, y + cx * 2,
                0, bottom,
                0, half);

        // Tip back up to the left side, mirroring the right-side descent with x negated.
        path.cubicTo(0, bottom,
                -half, y + cx * 2,
                -half, y);

        // Returns to the top point, mirroring the first curve.
        path.cubicTo(-half, y - cx,
                -x, -half,
                0, -half);
        path.close();
        return true;
    }

    @Override
    public ShapeType getType() {
        return ShapeType.Droplet;
    }

    @Override
    public Path toPath(Path path) {
        if (path == null) {
            path = new Path();
        }
        // Borrows a pooled VectorPath, fills it through addCurves and copies it into the given
        // Path, or into a new one when the argument is null.
        VectorPath cached = VectorPath.obtainFirst();
        if (addCurves(cached)) {
            cached.toAndroidPath(path);
            VectorPath.releaseFirst(cached);
        }
        return path;
    }

    @Override
    public void setParameter(Parameter parameter) {
        switch (parameter.getId()) {
            case 0:
                // Stores the packed int from the row and derives the float from it, the same order
                // that parse and withScales use.
                spikeScale=NumberUtil.toFloat(spikeScaleValue = parameter.getInt2());
                break;
            case 1:
                roundScale=NumberUtil.toFloat(roundScaleValue = parameter.getInt2());
                break;
            default:
                super.setParameter(parameter);
                break;
        }
    }

    @Override
    public boolean parse(TokenReader s) throws IOException {
        if (!s.acceptChar('{')) {
            return false;
        }
        // Two encodings are chosen by the reader's mark: at 9 or more the values are packed
        // decimals, and below 9 they are plain floats that are packed here.
        if (s.getMark() >= 9) {
            spikeScale = NumberUtil.toFloat(spikeScaleValue = s.readDecimalUntil(','));
            roundScale = NumberUtil.toFloat(roundScaleValue = s.readDecimalUntil('}'));
        } else {
            spikeScale = s.readFloatUntil(',');
            roundScale = s.readFloatUntil('}');
            spikeScaleValue = NumberUtil.packFloat(spikeScale);
            roundScaleValue = NumberUtil.packFloat(roundScale);
        }
        return true;
    }

    @Override
    public void writeTo(XmlWriter s) {
        // Always writes the packed form as {spike,round}, the brace-and-comma layout that both
        // parse branches read.
        s.writeChar('{');
        s.writeIntWide(spikeScaleValue);
        s.writeChar(',');
        s.writeIntWide(roundScaleValue);
        s.writeChar('}');
    }
}
