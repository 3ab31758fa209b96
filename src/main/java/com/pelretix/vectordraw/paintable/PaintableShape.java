/*
 * Draws a Shape at a width and height by caching its Path already transformed to that size. A
 * scale matrix maps the shape's unit size onto the current width and height, and it must be set
 * before setShape builds the path. setSizeIfChanged rebuilds both when the size changes. parse and
 * writeTo share the {width,height,label={shape}} text form.
 */
package com.pelretix.vectordraw.paintable;

import android.graphics.Matrix;
import android.graphics.Path;

import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.shape.Shape;
import com.pelretix.vectordraw.shape.ShapeFactory;

import java.io.IOException;

public class PaintableShape
        extends PaintableBase {

    Matrix matrix = new Matrix();
    protected Shape shape = null;

    // cached paths
    protected Path path = new Path();

    /**
     * The matrix is set first because setShape transforms the new path by it. For example, with U
     * as Shape.getUnitSize(), width 2U and height U scale the shape by 2 and 1.
     */
    public PaintableShape(float width, float height, Shape shape) {
        super(width, height);
        float scalex = getWidth() / Shape.getUnitSize();
        float scaley = getHeight() / Shape.getUnitSize();
        matrix.setScale(scalex, scaley);
        setShape(shape);
    }

    /**
     * The two leading floats become width and height, matching writeTo. A failed shape parse
     * returns null, while a missing closing brace throws.
     */
    public static PaintableShape parse(TokenReader reader) throws IOException {
        // {x,y,shapetype={def}}
        if (!reader.acceptChar('{'))
            return null;

        float x = Float.parseFloat(reader.readUntil(','));
        float y = Float.parseFloat(reader.readUntil(','));
        Shape.ShapeType shapeType = Shape.ShapeType.fromLabel(reader.readUntil('='));
        Shape shape = ShapeFactory.createShape(shapeType);

        if (!shape.parse(reader))
            return null;

        if (!reader.acceptChar('}'))
            throw new IOException("Parse Error: PaintableShape");

        return new PaintableShape(x, y, shape);
    }

    @Override
    public void draw(ShapeDrawer drawer, MatrixHolder holder) {
        // Draws only the cached path; the holder is not used.
        drawer.drawPath(path);
    }

    /**
     * Resets and rescales the matrix, and rebuilds the path from the current shape, only when the
     * size actually changed.
     */
    @Override
    public boolean setSizeIfChanged(float width, float height) {
        if (super.setSizeIfChanged(width, height)) {
            float scalex = getWidth() / Shape.getUnitSize();
            float scaley = getHeight() / Shape.getUnitSize();
            matrix.reset();
            matrix.setScale(scalex, scaley);
            setShape(shape);
            return true;
        }
        return false;
    }

    @Override
    public PaintableShape copy() {
        return new PaintableShape(getWidth(), getHeight(), shape.copy());
    }

    /**
     * Returns null when the shape lacks custom geometry or yields none. Otherwise the segment runs
     * from (0, 0) to (endx, endy) with smoothing turned off.
     */
    public PaintablePath buildSegment(float startx, float starty, float endx, float endy) {
        if (!isValid()) return null;
        LinePath line = shape.toGeometry(0, 0, endx, endy);
        if (line == null) return null;
        line.setAllSmooth(false);
        return new PaintablePath(endx, endy, line);
    }

    public Shape getShape() {
        return shape;
    }

    public boolean isValid() {
        return shape.usesCustomGeometry();
    }

    /**
     * Rewinds the cached path, has the shape fill in its outline, then scales it. toPath's return
     * value replaces the field, so the drawn path is whatever toPath returns.
     */
    public void setShape(Shape shape) {
        this.shape = shape;
        path.rewind();
        path.setFillType(Path.FillType.WINDING);
        path = shape.toPath(path);
        path.transform(matrix);
    }

    public XmlWriter writeTo(XmlWriter writer) {
        writer.writeChar('{');
        writer.writeFloat(getWidth());
        writer.writeChar(',');
        writer.writeFloat(getHeight());
        writer.writeString(",");
        writer.writeString(shape.getType().getLabel());
        writer.writeString("=");
        shape.writeTo(writer);
        writer.writeString("}");
        return writer;
    }
}
