/*
 * Describes a chevron, an eight-point arrow-like polygon inside the -1..1 square, shaped by two
 * inherited slants that are each kept as a packed percentage and as a float fraction. create and
 * the editor rows work on the packed percentages. addLines and toPath each derive the same eight
 * vertices from the cached slants, the first into a PathBuilder in doubles and the second into an
 * Android Path in floats, so any change to the geometry has to be made in both.
 */
package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.PercentRow;
import com.pelretix.vectordraw.units.NumberUtil;

public final class Chevron extends ParallelogramShape {
  Chevron() {
  }

  Chevron(Chevron source) {
    super(source);
  }

  public static Chevron create(float xSkewLeft, float xSkewRight) {
    Chevron chevron = new Chevron();
    // Each input is clamped to -100..100 and packed, and the slant is then read back from the
    // packed value rather than the raw input, so both forms agree after any rounding in packing.
    chevron.horizontalPercent = NumberUtil.packFloat(Math.min(100f, Math.max(xSkewLeft, -100)));
    chevron.horizontalSlant = NumberUtil.toFloat(chevron.horizontalPercent) / 100f;
    chevron.verticalPercent = NumberUtil.packFloat(Math.min(100f, Math.max(xSkewRight, -100)));
    chevron.verticalSlant = NumberUtil.toFloat(chevron.verticalPercent) / 100f;
    return chevron;
  }

  @Override
  public boolean isPolygonal() {
    return true;
  }


  @Override
  public Shape copy() {
    return new Chevron(this);
  }

  @Override
  public Parameter getParameter(int parameterId) {
    switch (parameterId) {
      case 0:
        return new PercentRow(parameterId, "Horizontal", horizontalPercent, -99, 99);
      case 1:
        return new PercentRow(parameterId, "Vertical", verticalPercent, -99, 99);
    }
    // Only ids 0 and 1 are handled; any other id yields null instead of falling back to the
    // superclass.
    return null;
  }

  @Override
  public boolean addLines(PathBuilder pb) {
    double x0, y0, x1, y1, x2, y2, x3, y3;
    double x0b, x1b, x2b, x3b;
    double y0b, y1b, y2b, y3b;

    // Based on that we can create the lines that link all the points up.

    float l = horizontalSlant;
    float t = verticalSlant;

    // A negative horizontal slant mirrors the shape. With l = 0.25 and t = 0 the points come out
    // as (-1,-1), (-0.5,0), (-1,1), (-0.25,1), (0.5,1), (1,0), (0.5,-1), (-0.25,-1): a notch at
    // the left and a tip at the right. With l = -0.25 the tip moves to (-1,0) and the notch to
    // (0.5,0).
    x0 = l < 0 ? -1f - 2f * l : -1f;
    x1 = l < 0 ? -1f : -1f + 2f * l;
    x2 = l < 0 ? -1f - 2f * l : -1f;
    x3 = l < 0 ? 1 : 1f - 2f * l;

    x0b = l < 0 ? 1f + 2f * l : 1;
    x1b = l < 0 ? 1 : 1f - 2f * l;

    x2b = (x2 + x3) * 0.5;
    x3b = (x1b + x0) * 0.5;

    y0 = t < 0 ? -1f - 2f * t : -1;
    y1 = t < 0 ? 1 : 1f - 2f * t;
    y2 = t < 0 ? 1f + 2f * t : 1;
    y3 = t < 0 ? 1 : 1f - 2f * t;

    y0b = t < 0 ? -1f - 2f * t : -1f;
    y1b = t < 0 ? -1f : -1f + 2f * t;

    y2b = (y0 + y1) * 0.5;
    y3b = (y3 + y0b) * 0.5;

    pb.reset(Path.FillType.WINDING);
    pb.addPoint(x0, y0);
    pb.addPoint(x1, y2b);
    pb.addPoint(x2, y1);
    pb.addPoint(x2b, y2);
    pb.addPoint(x3, y3);
    pb.addPoint(x0b, y3b);
    pb.addPoint(x1b, y0b);
    pb.addPoint(x3b, y1b);

    return true;
  }

  @Override
  public Shape.ShapeType getType() {
    return Shape.ShapeType.Chevron;
  }

  @Override
  public Path toPath(Path reuse) {
    // Points are appended to reuse without clearing it, and the path keeps whatever fill type it
    // already has.
    Path path = reuse == null ? path = new Path() : reuse;

    float x0, y0, x1, y1, x2, y2, x3, y3;
    float x0b, x1b, x2b, x3b;
    float y0b, y1b, y2b, y3b;

    // Based on that we can create the lines that link all the points up.

    float l = horizontalSlant;
    float t = verticalSlant;

    x0 = l < 0 ? -1f - 2f * l : -1f;
    x1 = l < 0 ? -1f : -1f + 2f * l;
    x2 = l < 0 ? -1f - 2f * l : -1f;
    x3 = l < 0 ? 1 : 1f - 2f * l;

    x0b = l < 0 ? 1f + 2f * l : 1;
    x1b = l < 0 ? 1 : 1f - 2f * l;

    x2b = (x2 + x3) * 0.5f;
    x3b = (x1b + x0) * 0.5f;

    y0 = t < 0 ? -1f - 2f * t : -1;
    y1 = t < 0 ? 1 : 1f - 2f * t;
    y2 = t < 0 ? 1f + 2f * t : 1;
    y3 = t < 0 ? 1 : 1f - 2f * t;

    y0b = t < 0 ? -1f - 2f * t : -1f;
    y1b = t < 0 ? -1f : -1f + 2f * t;

    y2b = (y0 + y1) * 0.5f;
    y3b = (y3 + y0b) * 0.5f;

    path.moveTo(x0, y0);
    path.lineTo(x1, y2b);
    path.lineTo(x2, y1);
    path.lineTo(x2b, y2);
    path.lineTo(x3, y3);
    path.lineTo(x0b, y3b);
    path.lineTo(x1b, y0b);
    path.lineTo(x3b, y1b);
    path.close();

    return path;
  }
}
