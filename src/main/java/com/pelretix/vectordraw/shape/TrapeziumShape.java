/*
 * Builds a four-cornered shape in the -1..1 square from the two slants it inherits from
 * ParallelogramShape. A positive horizontal slant moves the two top corners inward, and a negative
 * one moves the two bottom corners; the vertical slant does the same to the left or right pair.
 * create clamps each percent to -100..100 and keeps the encoded and decoded forms together.
 * addLines sends the corners to a PathBuilder, and toPath writes the same corners straight into an
 * android Path.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.units.NumberUtil;

public final class TrapeziumShape extends ParallelogramShape
{
    TrapeziumShape() {}

    TrapeziumShape(TrapeziumShape prototype)
    {
        super(prototype);
    }

    public static TrapeziumShape create(float x, float y)
    {
        TrapeziumShape instance = new TrapeziumShape();

        // The percent is clamped before packing and the slant is decoded from the packed value, so
        // the two agree: 25 becomes a slant of about 0.25.
        instance.horizontalPercent = NumberUtil.packFloat(Math.min(100.0f, Math.max(x, -100.0f)));
        instance.horizontalSlant = NumberUtil.toFloat(instance.horizontalPercent) / 100.0f;

        instance.verticalPercent = NumberUtil.packFloat(Math.min(100.0f, Math.max(y, -100.0f)));
        instance.verticalSlant = NumberUtil.toFloat(instance.verticalPercent) / 100.0f;

        return instance;
    }

    @Override
    public boolean isPolygonal()
    {
        return true;
    }

    @Override
    public Shape copy()
    {
        return new TrapeziumShape(this);
    }

    @Override
    public boolean addLines(PathBuilder path)
    {
        // Shape spans -1 to 1 on both axes.
        // Each slant pulls two of the corners inward, the sign choosing which two.

        double p1x;
        double p1y;

        double p2x;
        double p2y;

        double p3x;
        double p3y;

        double p4x;
        double p4y;

        // Trace with horizontal 0.25 and vertical 0: p1 (-1,-1), p2 (-0.75,1), p4 (0.75,1), p3
        // (1,-1). The edge at y = 1 shrinks from 2 to 1.5. At a slant of 1, p2x and p4x both reach
        // 0 and the shape becomes a triangle.
        if (horizontalSlant < 0.0f)
        {
            p1x = -1.0f - horizontalSlant;
            p3x = horizontalSlant + 1.0f;

            p2x = -1.0f;
            p4x = 1.0f;
        }
        else
        {
            p1x = -1.0f;
            p3x = 1.0f;

            p2x = horizontalSlant + -1.0f;
            p4x = 1.0f - horizontalSlant;
        }

        if (verticalSlant < 0.0f)
        {
            p1y = -1.0f - verticalSlant;
            p2y = verticalSlant + 1.0f;

            p3y = -1.0f;
            p4y = 1.0f;
        }
        else
        {
            p1y = -1.0f;
            p2y = 1.0f;

            p3y = verticalSlant + -1.0f;
            p4y = 1.0f - verticalSlant;
        }

        path.reset(Path.FillType.WINDING);

        // The order p1, p2, p4, p3 goes around the outline without crossing, because p2 and p4
        // share one side and p1 and p3 the other.
        path.addPoint(p1x, p1y);
        path.addPoint(p2x, p2y);
        path.addPoint(p4x, p4y);
        path.addPoint(p3x, p3y);

        return true;
    }

    @Override
    public ShapeType getType()
    {
        return ShapeType.Trapezium;
    }

    @Override
    public Path toPath(Path into)
    {
        if (into == null)
        {
            into = new Path();
        }

        // These are the same corner formulas as in addLines, in float. Any change to one copy must
        // be made to the other, or the path will differ from the outline built by addLines.
        float p1x;
        float p1y;

        float p2x;
        float p2y;

        float p3x;
        float p3y;

        float p4x;
        float p4y;

        if (horizontalSlant < 0.0f)
        {
            p1x = -1.0f - horizontalSlant;
            p3x = horizontalSlant + 1.0f;

            p2x = -1.0f;
            p4x = 1.0f;
        }
        else
        {
            p1x = -1.0f;
            p3x = 1.0f;

            p2x = horizontalSlant + -1.0f;
            p4x = 1.0f - horizontalSlant;
        }

        if (verticalSlant < 0.0f)
        {
            p1y = -1.0f - verticalSlant;
            p2y = verticalSlant + 1.0f;

            p3y = -1.0f;
            p4y = 1.0f;
        }
        else
        {
            p1y = -1.0f;
            p2y = 1.0f;

            p3y = -1.0f + verticalSlant;
            p4y = 1.0f - verticalSlant;
        }

        // The corners are added directly in the -1..1 square, with no fitting or centring step.
        into.moveTo(p1x, p1y);
        into.lineTo(p2x, p2y);
        into.lineTo(p4x, p4y);
        into.lineTo(p3x, p3y);
        into.close();

        return into;
    }
}
