/*
 * Builds a star outline by alternating tips on the unit circle with inner points whose radius is 1
 * minus the sharpness fraction. The star can be turned by a rotation. Sharpness and rotation are
 * each kept twice: as an encoded int for storage and the editors, and as a decoded float for
 * drawing. Every setter updates both forms together. Editors read and change the four fields
 * through getParameter and setParameter by index. parse and writeTo move the same fields to and
 * from "{points,sharpness,rotation,fit}". fitToBounds decides whether the outline is stretched to
 * the unit square or centred, and it also drives isInverted and isResizable.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.editors.AngleRow;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.IntOption;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

public class StarShape extends Shape
{
    // Field indices
    private static final int FIELD_FIT_TO_BOUNDS = 0;
    private static final int FIELD_POINT_COUNT = 1;
    private static final int FIELD_SHARPNESS = 2;
    private static final int FIELD_ROTATION = 3;


    private boolean fitToBounds = true;
    private int pointCount = 5;
    private int sharpnessRaw = NumberUtil.packFloat(50.0f);
    /**
     * Decoded from the raw value so the two start in step: 50 percent becomes a fraction of 0.5.
     */
    private float sharpness = NumberUtil.toFloat(sharpnessRaw) / 100;
    private int rotationRaw = 0;
    private float rotation = 0;

    StarShape()
    {
    }

    StarShape(StarShape prototype)
    {
        super();

        this.fitToBounds = prototype.fitToBounds;
        this.pointCount = prototype.pointCount;
        this.sharpnessRaw = prototype.sharpnessRaw;
        this.sharpness = prototype.sharpness;
        this.rotationRaw = prototype.rotationRaw;
        this.rotation = prototype.rotation;
    }

    public static StarShape create(int points, float sharp, float angle)
    {
        StarShape instance = new StarShape();

        instance.pointCount = points;

        // Sharpness is clamped to 0..100 before packing, so create(5, 150, 0) stores 100. At 100
        // the inner radius is 0 and every inner point sits at the centre. The point count is
        // stored as given, and addLines refuses counts below 3.
        instance.sharpnessRaw = NumberUtil.packFloat(Math.min(100.0f, Math.max(sharp, 0.0f)));
        instance.sharpness = NumberUtil.toFloat(instance.sharpnessRaw) / 100.0f;

        instance.rotationRaw = AngleUtil.floatToAngle(angle);
        instance.rotation = AngleUtil.angleToFloat(instance.rotationRaw);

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
        return new StarShape(this);
    }

    @Override
    public Parameter getParameter(int id)
    {
        if (id == FIELD_FIT_TO_BOUNDS)
        {
            return new BooleanParameter(id, "Fit to Bounds", fitToBounds);
        }
        else if (id == FIELD_POINT_COUNT)
        {
            // Editors limit points to 3..30 and sharpness to 0..99, which is narrower than what
            // create accepts.
            return new IntOption(id, "Points", pointCount, 3, 30, false);
        }
        else if (id == FIELD_SHARPNESS)
        {
            return new PercentRow(id, "Sharpness", sharpnessRaw, 0.0f, 99.0f);
        }
        else if (id == FIELD_ROTATION)
        {
            return AngleRow.createWrapping(id, "Rotation", rotationRaw);
        }

        return super.getParameter(id);
    }

    @Override
    public int getParameterCount()
    {
        // Must equal the number of field indices handled above, 0 to 3.
        return 4;
    }

    @Override
    public boolean addLines(PathBuilder path)
    {
        // With fewer than 3 points, false is returned before the builder is reset, and toPath then
        // appends nothing.
        if (pointCount < 3) return false;
        path.reset(Path.FillType.WINDING);

        double aspect = Shape.getUnitSize();

        // Half of a full turn per point: for 5 points, stepAngle is 36 degrees. Starting at 90
        // minus the rotation puts the first tip on the +y axis when the rotation is 0.
        double divisionAngle = Math.toRadians(360.0);
        double stepAngle = divisionAngle / (pointCount * 2);

        double startAngle = Math.toRadians(90 - rotation);
        double shortProportion = 1.0f - sharpness;

        // The first tip and first inner point are added before the loop. The loop then adds
        // pointCount - 1 more pairs, for 2 × pointCount vertices in total. For 5 points the loop
        // runs for i = 2, 4, 6, 8.
        path.addPoint((Math.cos(startAngle)) * 1.0, (Math.sin(startAngle)) * 1.0);

        double currentAngle = startAngle + stepAngle;

        path.addPoint((Math.cos(currentAngle)) * shortProportion, (Math.sin(currentAngle)) * shortProportion);

        currentAngle += stepAngle;

        // One outer and one inner point for each remaining star point
        for (int i = 2; i < pointCount * 2; i += 2)
        {
            path.addPoint((Math.cos(currentAngle)) * 1.0, (Math.sin(currentAngle)) * 1.0);
            currentAngle += stepAngle;
            path.addPoint((Math.cos(currentAngle)) * shortProportion, (Math.sin(currentAngle)) * shortProportion);
            currentAngle += stepAngle;
        }

        // Fitting stretches the outline to the unit size on both axes. Centring keeps the circle
        // proportions, so the tips may not reach the edges.
        if (fitToBounds)
        {
            path.fitInto(aspect, aspect);
        }
        else
        {
            path.setCentered(aspect);
        }

        return true;
    }

    @Override
    public ShapeType getType()
    {
        return ShapeType.Star;
    }

    @Override
    public Path toPath(Path into)
    {
        if (into == null)
        {
            into = new Path();
        }

        PathBuilder path = PathBuilder.obtain();

        // The builder is only appended and handed back to recycle when addLines succeeds. If it
        // fails, into is returned unchanged.
        if (addLines(path))
        {
            path.appendTo(into);

            PathBuilder.recycle(path);
        }

        return into;
    }

    @Override
    public boolean isInverted()
    {
        return !fitToBounds;
    }

    @Override
    public void copyStateFrom(Shape source)
    {
        // Only the fit flag is copied, and only from another StarShape. Point count, sharpness and
        // rotation stay as they are.
        if (source instanceof StarShape)
        {
            this.fitToBounds = ((StarShape) source).fitToBounds;
        }
    }

    @Override
    public void setParameter(Parameter parameter)
    {
        int id = parameter.getId();

        if (id == FIELD_FIT_TO_BOUNDS)
        {
            fitToBounds = parameter.getBoolean2();
        }
        else if (id == FIELD_POINT_COUNT)
        {
            pointCount = parameter.getInt2();
        }
        else if (id == FIELD_SHARPNESS)
        {
            sharpnessRaw = parameter.getInt2();
            sharpness = NumberUtil.toFloat(sharpnessRaw) / 100.0f;
        }
        else if (id == FIELD_ROTATION)
        {
            rotationRaw = parameter.getInt2();
            rotation = AngleUtil.angleToFloat(rotationRaw);
        }
        else
        {
            super.setParameter(parameter);
        }
    }

    @Override
    public boolean parse(TokenReader reader) throws IOException
    {
        // Expect a block
        if (!reader.acceptChar('{')) return false;

        pointCount = Integer.parseInt(reader.readUntil(','));

        // At mark 2 and above, sharpness is read as an encoded percent. Lower marks store a
        // fraction, which is scaled by 100: "0.5" becomes 50.
        if (reader.getMark() > 1)
        {
            sharpnessRaw = reader.readDecimalUntil(',');
        }
        else
        {
            sharpness = Float.parseFloat(reader.readUntil(','));
            sharpnessRaw = NumberUtil.packFloat(sharpness * 100.0f);
        }

        sharpness = NumberUtil.toFloat(sharpnessRaw) / 100.0f;

        // Below mark 17 the rotation is the last field and the block ends at '}'. From 17 on, a
        // fit flag follows the rotation.
        if (reader.getMark() < 17)
        {
            // Older data has no fit to bounds flag
            rotationRaw = reader.readCodeUntil('}');
            fitToBounds = true;
        }
        else
        {
            rotationRaw = reader.readCodeUntil(',');
            fitToBounds = reader.readBooleanUntil('}');
        }

        // Below mark 10 the stored angle is negated and re-encoded, so a stored 30 degrees becomes
        // -30. This makes the field match the direction addLines applies.
        if (reader.getMark() < 10)
        {
            // Older data stores the rotation negated
            rotation = AngleUtil.angleToFloat(rotationRaw);
            rotation *= -1.0f;
            rotationRaw = AngleUtil.floatToAngle(rotation);
        }
        else
        {
            rotation = AngleUtil.angleToFloat(rotationRaw);
        }

        return true;
    }

    @Override
    public boolean isResizable()
    {
        return !fitToBounds;
    }

    @Override
    public boolean isRotatable()
    {
        return true;
    }

    @Override
    public void writeTo(XmlWriter writer)
    {
        // Writes all four fields in the order that parse reads them for marks of 17 and above.
        writer.writeChar('{');
        writer.writeInt(pointCount);
        writer.writeChar(',');
        writer.writeIntWide(sharpnessRaw);
        writer.writeChar(',');
        writer.writeIntPacked(rotationRaw);
        writer.writeChar(',');
        writer.writeBoolean(fitToBounds);
        writer.writeChar('}');
    }
}
