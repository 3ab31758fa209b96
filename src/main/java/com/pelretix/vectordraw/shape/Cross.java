/*
 * Models a cross filling the -1..1 square, set by four percentages: arm thickness at the centre,
 * arm thickness at the edges, and the horizontal and vertical position of the crossing. Each
 * percentage is held twice, as a packed int used by the editor rows and writeTo, and as a 0..1
 * fraction used by the geometry. create, setParameter and parse all update both forms together.
 * addLines builds the twelve-point outline into a PathBuilder, and toPath borrows the pooled
 * builder and appends that polygon to an Android Path.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;

public class Cross extends Shape {
  private int innerThickness = NumberUtil.packFloat(20);
  private int outerThickness = NumberUtil.packFloat(20);
  private int horizontalPosition = NumberUtil.packFloat(50);
  private int verticalPosition = NumberUtil.packFloat(50);

  /**
   * These initializers read the packed fields above, so they must stay declared after them. The
   * defaults give thicknesses of 0.2 and a centred position of 0.5.
   */
  private float innerFraction = NumberUtil.toFloat(innerThickness) / 100;
  private float outerFraction = NumberUtil.toFloat(outerThickness) / 100;
  private float horizontalFraction = NumberUtil.toFloat(horizontalPosition) / 100;
  private float verticalFraction = NumberUtil.toFloat(verticalPosition) / 100;

  Cross() {
  }

  /**
   * Both the packed and the fraction forms are copied, so nothing needs recomputing.
   */
  Cross(Cross source) {
    innerFraction = source.innerFraction;
    outerFraction = source.outerFraction;
    horizontalFraction = source.horizontalFraction;
    verticalFraction = source.verticalFraction;
    innerThickness = source.innerThickness;
    outerThickness = source.outerThickness;
    horizontalPosition = source.horizontalPosition;
    verticalPosition = source.verticalPosition;

  }

  /**
   * Inputs are percentages clamped to 0..100. As in the other setters, each fraction is derived
   * from the packed value.
   */
  public static Cross create(float inner, float outer, float horizontalPosition, float verticalPosition) {
    Cross cross = new Cross();
    // For this shape the maximum thickness is 100% of the width/height.
    cross.innerThickness = NumberUtil.packFloat(Math.min(100, Math.max(inner, 0)));
    cross.innerFraction = NumberUtil.toFloat(cross.innerThickness) / 100;

    cross.outerThickness = NumberUtil.packFloat(Math.min(100, Math.max(outer, 0)));
    cross.outerFraction = NumberUtil.toFloat(cross.outerThickness) / 100;

    cross.horizontalPosition = NumberUtil.packFloat(Math.min(100, Math.max(horizontalPosition, 0)));
    cross.horizontalFraction = NumberUtil.toFloat(cross.horizontalPosition) / 100;

    cross.verticalPosition = NumberUtil.packFloat(Math.min(100, Math.max(verticalPosition, 0)));
    cross.verticalFraction = NumberUtil.toFloat(cross.verticalPosition) / 100;
    return cross;
  }

  @Override
  public boolean isPolygonal() {
    return true;
  }
  @Override
  public Shape copy() {
    return new Cross(this);
  }

  @Override
  public Parameter getParameter(int parameterId) {
    switch (parameterId) {
      case 0:
        return new PercentRow(parameterId, "Inner thickness", innerThickness, 0, 100);
      case 1:
        return new PercentRow(parameterId, "Outer thickness", outerThickness, 0, 100);
      case 2:
        return new PercentRow(parameterId, "Horizontal position", horizontalPosition, 0, 100);
      case 3:
        return new PercentRow(parameterId, "Vertical position", verticalPosition, 0, 100);
    }
    return super.getParameter(parameterId);

  }

  @Override
  public int getParameterCount() {
    return 4;
  }


  @Override
  public boolean addLines(PathBuilder pb) {
    pb.reset(Path.FillType.WINDING);
    // Positions map 0..1 onto -1..1, so 0.5 becomes 0. With the defaults (px = py = 0, both
    // thicknesses 0.2) the points are (-0.2,1), (-0.2,0.2), (-1,0.2), (-1,-0.2), (-0.2,-0.2),
    // (-0.2,-1), (0.2,-1), (0.2,-0.2), (1,-0.2), (1,0.2), (0.2,0.2), (0.2,1). Outer sets the arm
    // half-width where an arm meets the box edge, and inner sets it at the junction.
    double px = horizontalFraction * 2.0 - 1.0;
    double py = verticalFraction * 2.0 - 1.0;
    pb.addPoint(clamp(px - outerFraction), 1);
    pb.addPoint(clamp(px - innerFraction), clamp(py + innerFraction));
    pb.addPoint(-1, clamp(py + outerFraction));
    pb.addPoint(-1, clamp(py - outerFraction));
    pb.addPoint(clamp(px - innerFraction), clamp(py - innerFraction));

    pb.addPoint(clamp(px - outerFraction), -1);
    pb.addPoint(clamp(px + outerFraction), -1);
    pb.addPoint(clamp(px + innerFraction), clamp(py - innerFraction));
    pb.addPoint(1, clamp(py - outerFraction));
    pb.addPoint(1, clamp(py + outerFraction));

    pb.addPoint(clamp(px + innerFraction), clamp(py + innerFraction));
    pb.addPoint(clamp(px + outerFraction), 1);
    return true;
  }

  @Override
  public ShapeType getType() {
    return ShapeType.Cross;
  }

  @Override
  public Path toPath(Path reuse) {
    if (reuse == null) reuse = new Path();
    // The builder comes from the single-slot pool and is returned only after its polygon has been
    // appended. reuse is not cleared first.
    PathBuilder pb = PathBuilder.obtain();
    if (addLines(pb)) {
      pb.appendTo(reuse);
      PathBuilder.recycle(pb);
    }
    return reuse;
  }

  @Override
  public void setParameter(Parameter parameter) {
    switch (parameter.getId()) {
      case 0:
        // The packed value from getInt2 is stored and its fraction recomputed; unlike create, no
        // range check is applied.
        innerThickness = parameter.getInt2();
        innerFraction = NumberUtil.toFloat(innerThickness) / 100;
        break;
      case 1:
        outerThickness = parameter.getInt2();
        outerFraction = NumberUtil.toFloat(outerThickness) / 100;
        break;
      case 2:
        horizontalPosition = parameter.getInt2();
        horizontalFraction = NumberUtil.toFloat(horizontalPosition) / 100;
        break;
      case 3:
        verticalPosition = parameter.getInt2();
        verticalFraction = NumberUtil.toFloat(verticalPosition) / 100;
        break;
      default:
        super.setParameter(parameter);
    }
  }

  @Override
  public boolean parse(TokenReader reader) throws IOException {
    // Expects {inner,outer,horizontal,vertical}; without the opening brace it returns false.
    if (!reader.acceptChar('{')) return false;
    // When getMark() is above 1, the values are packed decimals in the order writeTo uses.
    // Otherwise they are 0..1 fractions, which are scaled by 100, packed, and then turned back
    // into fractions from the packed value so both forms match; for example, 0.2 becomes a packed
    // 20 and then 0.2 again.
    if (reader.getMark() > 1) {
      innerThickness = reader.readDecimalUntil(',');
      innerFraction = NumberUtil.toFloat(innerThickness) / 100;
      outerThickness = reader.readDecimalUntil(',');
      outerFraction = NumberUtil.toFloat(outerThickness) / 100;
      horizontalPosition = reader.readDecimalUntil(',');
      horizontalFraction = NumberUtil.toFloat(horizontalPosition) / 100;
      verticalPosition = reader.readDecimalUntil('}');
    } else {
      innerFraction = Float.parseFloat(reader.readUntil(','));
      outerFraction = Float.parseFloat(reader.readUntil(','));
      horizontalFraction = Float.parseFloat(reader.readUntil(','));
      verticalFraction = Float.parseFloat(reader.readUntil('}'));
      innerThickness = NumberUtil.packFloat(innerFraction * 100);
      innerFraction = NumberUtil.toFloat(innerThickness) / 100;
      outerThickness = NumberUtil.packFloat(outerFraction * 100);
      outerFraction = NumberUtil.toFloat(outerThickness) / 100;
      horizontalPosition = NumberUtil.packFloat(horizontalFraction * 100);
      horizontalFraction = NumberUtil.toFloat(horizontalPosition) / 100;
      verticalPosition = NumberUtil.packFloat(verticalFraction * 100);
    }
    // Both branches share this step, which sets the vertical fraction last from the packed value.
    verticalFraction = NumberUtil.toFloat(verticalPosition) / 100;
    return true;
  }

  @Override
  public void writeTo(XmlWriter writer) {
    // Writes the packed percentages, not the fractions, in the order the first parse branch reads
    // them.
    writer.writeChar('{');
    writer.writeIntWide(innerThickness);
    writer.writeChar(',');
    writer.writeIntWide(outerThickness);
    writer.writeChar(',');
    writer.writeIntWide(horizontalPosition);
    writer.writeChar(',');
    writer.writeIntWide(verticalPosition);
    writer.writeChar('}');
  }
}
