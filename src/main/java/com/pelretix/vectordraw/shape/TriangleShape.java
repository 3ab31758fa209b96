/*
 * Describes a triangle sized to the shape's unit size, with a base along one edge and a tip on the
 * opposite edge placed by a percentage, plus an optional rotation. Each setting is held twice: an
 * encoded int used by parameters and by parse and writeTo, and a float used to build geometry.
 * Every constructor, create, setParameter and parse update both together. toPath turns the points
 * from addLines into an Android Path through a pooled PathBuilder.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.AngleRow;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

public class TriangleShape extends Shape
{
    /**
     * The tip position as a fraction of the side, derived by dividing tipPosition's value by 100.
     */
    private float tipRatio;
    /**
     * Rotation in degrees, decoded from rotationValue through AngleUtil.
     */
    private float rotationAngle;


    private int rotationValue;
    private int tipPosition;



    public TriangleShape() {
        tipPosition = NumberUtil.packFloat(50.0f);
        tipRatio = NumberUtil.toFloat(tipPosition) / 100.0f;
        rotationValue = 0;
        rotationAngle = 0.0f;
    }

    /**
     * Copies all four fields directly, so no value needs recomputing.
     */
    public TriangleShape(TriangleShape src) {
        tipPosition = src.tipPosition;
        tipRatio = src.tipRatio;
        rotationValue = src.rotationValue;
        rotationAngle = src.rotationAngle;
    }

    public static TriangleShape create(float tipPosition, float rot) {
        TriangleShape result = new TriangleShape();
        // Clamps the tip to the range 0 to 100 before encoding, so -10 becomes 0 and 150 becomes
        // 100.
        result.tipPosition = NumberUtil.packFloat(Math.min(100.0f, Math.max(tipPosition, 0.0f)));
        result.tipRatio = NumberUtil.toFloat(result.tipPosition) / 100.0f;
        result.rotationValue = AngleUtil.floatToAngle(rot);
        // Decoded back from the encoded value so the float matches what writeTo will save.
        result.rotationAngle = AngleUtil.angleToFloat(result.rotationValue);

        return result;
    }

    @Override
    public boolean isPolygonal() {
        return true;
    }


    @Override
    public Shape copy() {
        return new TriangleShape(this);
    }

    @Override
    public Parameter getParameter(int index) {
        // Ids 0 and 1 match the cases in setParameter.
        switch (index)
        {
            case 1: // rotation
                return AngleRow.createWrapping(index, "Rotation", rotationValue);
            case 0: // tip position
                return new PercentRow(index,"Tip Position", tipPosition, 0.0f, 100.0f);
        }
        return null;
    }

    @Override
    public int getParameterCount() {
        return 2;
    }

    @Override
    public boolean addLines(PathBuilder pb) {
        double sz = getUnitSize();
        double hsz = sz * 0.5;
        // Unrotated triangles skip the trigonometry; with size 100 and the tip at 50 percent the
        // corners are (-50,-50), (50,-50) and (0,50).
        if (rotationAngle != 0) {
            // Each corner (x1,x1), (x2,x1) and (x3,x2) is turned about the centre by the negated
            // angle, using x' = x cos - y sin and y' = x sin + y cos.
            double r = Math.toRadians(-rotationAngle);
            double sin = Math.sin(r);
            double cos = Math.cos(r);
            double x1 = -hsz ;
            double x2 = hsz;
            double x1n_cos = x1 * cos;
            double x1n_sin = x1 * sin;
            double x2n_cos = x2 * cos;
            double x2n_sin = x2 * sin;
            // The tip's x is measured from the left edge by the tip fraction of the side.
            double x3 = x1 + tipRatio * sz;

            pb.reset(Path.FillType.WINDING);
            pb.addPoint(x1n_cos - x1n_sin,x1n_sin + x1n_cos );
            pb.addPoint(x2n_cos - x1n_sin,x1n_cos + x2n_sin );
            pb.addPoint(x3 * cos - x2n_sin,x3 * sin + x2n_cos );
            // Fits the rotated points to a box sz by sz.
            pb.fitInto(sz, sz);

        } else {
            pb.reset(Path.FillType.WINDING);
            pb.addPoint(-hsz , -hsz);
            pb.addPoint(hsz , -hsz);
            pb.addPoint(-hsz + tipRatio * sz , hsz);
        }
        return true;
    }



    @Override
    public Shape.ShapeType getType() {
        return Shape.ShapeType.Triangle;
    }


    @Override
    public Path toPath(Path path) {
        if (path == null) path = new Path();

        // The builder comes from a pool and goes back to it after its points are appended.
        PathBuilder pb = PathBuilder.obtain();
        if (addLines(pb))
        {
            pb.appendTo(path);
            PathBuilder.recycle(pb);
        }

        return path;
    }

    @Override
    public void setParameter(Parameter parameter) {
        switch (parameter.getId())
        {
            case 0: // tip position
                tipPosition = parameter.getInt2();
                tipRatio = NumberUtil.toFloat(tipPosition) / 100.0f;
                break;
            case 1: // rotation
                rotationValue = parameter.getInt2();
                rotationAngle = AngleUtil.angleToFloat(rotationValue);
                break;
        }
    }

    @Override
    public boolean parse(TokenReader tk) throws IOException {
        // Expects the form {tip,rotation}; returns false when the next character is not '{'.
        if (!tk.acceptChar('{')) return false;
        tipPosition = tk.readDecimalUntil(',');
        rotationValue = tk.readCodeUntil('}');
        // The derived floats are recomputed after reading so the geometry matches the parsed ints.
        tipRatio = NumberUtil.toFloat(tipPosition) / 100.0f;
        rotationAngle = AngleUtil.angleToFloat(rotationValue);
        return true;
    }

    @Override
    public boolean isRotatable() {
        return true;
    }

    @Override
    public void writeTo(XmlWriter writer) {
        writer.writeChar('{');
        // Writes the tip, then the rotation, in the order parse reads them back.
        writer.writeIntWide(tipPosition);
        writer.writeChar(',');
        writer.writeIntPacked(rotationValue);
        writer.writeChar('}');
    }
}
