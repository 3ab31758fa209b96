/*
 * Defines the common contract for the parametric vector shapes, each drawn in a unit square from
 * -1 to 1. Subclasses report their ShapeType and build an Android Path in toPath. They may also
 * supply straight-line points through addLines or curves through addCurves, which toGeometry tries
 * in that order to build a LinePath fitted to a target rectangle. Editable values are exposed as
 * Parameters by index up to getParameterCount and applied through setParameter, while parse and
 * writeTo handle the shape's brace-delimited attribute block.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;
import android.graphics.RectF;

import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;

import java.io.IOException;

/**
 *  Base of the parametric vector shapes.
 */
public abstract class Shape {
    Shape() { }

    /**
     * Each type's label is the key fromLabel matches on and is also what toString returns.
     */
    public enum ShapeType {
        Rectangle(1, "Rectangle"),
        RoundedRectangle(2, "Round Rectangle"),
        Oval(3, "Oval"),
        Polygon(4, "Polygon"),
        Star(5, "Star"),
        Droplet(6, "Droplet"),
        Heart(7, "Heart"),
        Petals(8, "Petals"),
        Triangle(9, "Triangle"),
        Kite(11, "Kite"),
        Arrow(12, "Arrow"),
        Cross(13, "Cross"),
        Ring(14, "Ring"),
        Frame(15, "Frame"),
        Pie(16, "Pie"),
        Parallelogram(17, "Parallelogram"),
        Trapezium(18, "Trapezium"),
        Chevron(19, "Chevron"),
        Egg(20, "Egg"),
        PathIcon(21, "PathIcon");

        public static final ShapeType[] STANDARD_TYPES = {
                Oval, Ring,
                Rectangle, Frame, RoundedRectangle,
                Parallelogram, Trapezium, Chevron,
                Triangle, Kite,
                Polygon, Star, Petals, Heart, Droplet, Cross,
                Pie, Egg
        };

        /** shape types outside the standard list */
        public static final ShapeType[] EXTRA_TYPES = { PathIcon };

        final String label;

        ShapeType(int identifier, String label) { this.label = label;
        }

        /**
         * Searches the standard types first, then the extra ones, and returns null when no label
         * matches; a null label throws NullPointerException.
         */
        public static ShapeType fromLabel(String label) {
            for (int i = 0; i < STANDARD_TYPES.length; i++) {
                if (label.equals(STANDARD_TYPES[i].label)) return STANDARD_TYPES[i];
            }
            for (int i = 0; i < EXTRA_TYPES.length; i++) {
                if (label.equals(EXTRA_TYPES[i].label)) return EXTRA_TYPES[i];
            }
            return null;
        }
        public String getLabel() { return label; }
        @Override
        public String toString() {
            return getLabel();
        }
    }

    /**
     * Returns the shared static RectF, not a copy, so changing it changes the bounds every shape
     * draws into.
     */
    public static RectF getUnitBounds() { return UNIT_BOUNDS; }
    /**
     * The unit size 2 matches the width and height of the unit bounds.
     */
    public static float getUnitSize() { return 2.0f; }

    public boolean hasHole() { return false; }

    /** set to true for generated poly's */
    public boolean isPolygonal(){ return false; }

    /** true when the shape supplies its own geometry; by default polygonal or holed shapes */
    public boolean usesCustomGeometry() { return isPolygonal() || hasHole(); }

/*
     * geometry/mathematics
     */

    /** clamp values to -1..1 */
    public double clamp(double value) {
        // For example, 1.5 gives 1.0 and -3 gives -1.0.
        return Math.max( Math.min(value, 1.0), -1.0 );
    }

    public abstract Shape copy();

    /** parameter scale for controllers */
    public float getScale() { return 1; }

    /** Builds the geometry from line points, or else from curves, fitted to the given rectangle. */
    public LinePath toGeometry(float left, float top, float width, float height) {

        // A shape whose addLines returns true takes the polygon route. Curves are tried only if
        // addLines returns false, and null comes back when neither adds anything.
        PathBuilder pathBuilder = PathBuilder.obtain();
        if (addLines(pathBuilder)) {
            pathBuilder.mapToRect(left, top, width, height);
            return pathBuilder.toOutline();
        }
        VectorPath vectorPath = VectorPath.obtainFirst();
        if (addCurves(vectorPath)) {
            vectorPath.fitTo(left, top, width, height);
            return vectorPath.toShapeGeometry();
        }
        return null;
    }

    public Parameter getParameter(int index) { return null; }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (!(obj instanceof Shape)) return false;
        Shape shape = (Shape) obj;
        return super.equals(obj) &&
                Equality.objectsEqual(this.getType(), shape.getType());
    }

    @Override
    public int hashCode() {
        // Folds the inherited Object hash and the type hash into the seed; equals likewise
        // requires both the inherited equality and equal types.
        return HashUtil.combine(HashUtil.combine(HashUtil.seed(), super.hashCode()), this.getType().hashCode());
    }

    public int getParameterCount() { return 0; }

    public abstract ShapeType getType();

    /** Path units are prescaled up to Unit Size. */
    public abstract Path toPath(Path dstPath);

    /** Path units are prescaled up to Unit Size. */
    public boolean addLines(PathBuilder linePath) { return false; }

    /** Path units are prescaled up to Unit Size. */
    public boolean addCurves(VectorPath linePath) {
        return false;
    }

    public boolean isInverted() { return false; }

    public void draw(ShapeDrawer painter) {
        // The painter's reset path is reused as the destination, and a null result skips drawing.
        Path resultPath = this.toPath(painter.resetPath());
        if (resultPath != null) painter.drawPath(resultPath);
    }

    /** copy specific attributes from an existing shape */
    public void copyStateFrom(Shape existingShape) { }

    /**
     * The base ignores every parameter, so subclasses that forward unknown ids here drop them.
     */
    public void setParameter(Parameter source) {
    }


/*
     * persistence
     */

    /** parse Shape specific attributes
     * @throws IOException */
    public boolean parse(TokenReader reader) throws IOException {
        // The default attribute block is exactly the empty braces that the base writeTo emits.
        return reader.acceptSequence("{}".toCharArray());
    }
    public boolean isResizable() { return false; }
    public boolean isRotatable() { return false; }
    public void writeTo(XmlWriter writer) {
        writer.writeString("{}");
    }

    static final RectF UNIT_BOUNDS = new RectF(-1, -1, 1, 1);

}
