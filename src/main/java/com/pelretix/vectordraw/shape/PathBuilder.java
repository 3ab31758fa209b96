package com.pelretix.vectordraw.shape;

import android.graphics.Path;

import com.pelretix.vectordraw.arrowhead.ArrowTypes;
import com.pelretix.vectordraw.arrowhead.LinePath;

import java.util.Arrays;

/**
 * This builder is very different from the Android system path. It stores the individual points to be joined in a polygon and also derived metrics regarding the final path such as width and height.
 * It includes methods to scale and offset the points to fit them into a particular destination area.
 */
public class PathBuilder {
  /**
   * One shared instance is pooled, guarded by poolLock; obtain and recycle are the only places
   * that read or write it.
   */
  private static Object poolLock = new Object();
  private static PathBuilder pooledInstance;

  /**
   * Hands out the pooled builder if there is one, otherwise a new builder; the caller owns it
   * until passing it to recycle.
   */
  public static PathBuilder obtain() {
    PathBuilder instance = null;
    synchronized (poolLock) {
      if (pooledInstance == null) {
        instance = new PathBuilder();
      } else {
        instance = pooledInstance;
        pooledInstance = null;
      }
    }
    return instance;
  }

  /**
   * Keeps at most one builder; a second recycle while one is pooled drops the extra instance.
   */
  public static void recycle(PathBuilder instance) {
    synchronized (poolLock) {
      if (pooledInstance != null) return;
      pooledInstance = instance;
    }
  }


  // The X coordinates of the polygon.
  private double[] xs = new double[16];

  // The Y coordinates of the polygon.
  private double[] ys = new double[16];

  // The number of points in the polygon.
  private int count = 0;

  // The minimum X value found so far.
  private double minX = Double.POSITIVE_INFINITY;

  // The maximum X value found so far.
  private double maxX = Double.NEGATIVE_INFINITY;

  // The minimum Y value found so far.
  private double minY = Double.POSITIVE_INFINITY;

  // The maximum Y value found so far.
  private double maxY = Double.NEGATIVE_INFINITY;

  // The way that internal areas are filled, the 'winding' to be used.
  private Path.FillType fillType = Path.FillType.WINDING;

  /**
   * Shifts the later points down by one; slots at or beyond the new count keep stale values.
   */
  private void removePoint(int i) {
    // We don't bother to clean up old points.
    while (i < count - 1) {
      xs[i] = xs[i + 1];
      ys[i] = ys[i + 1];
      i++;
    }
    count--;
  }

  /**
   * Collapses near-duplicate points, then drops middle points of nearly collinear triples, so the
   * outline has no zero-length or straight-through corners.
   */
  private void removeRedundantPoints() {
    // BY looking for three consecutive points with the inner part of an area of 0 as duplicates or one that is in the middle of a line, I get rid of
    // a problem with getting really bad angles in the shape outlines.
    double m = 0.00001;
    // The index wraps with % count, so the last point is also compared with the first; i is not
    // advanced after a removal so the new neighbour is tested too.
    for (int i = 0; i < count; ) {
      // First look for consecutive duplicates. Can't say if(xs[i] == xs[i+1] && ys[i]==ys[i+1]) as the values are not exact.
      double x0 = xs[i];
      double y0 = ys[i];
      double x1 = xs[(i + 1) % count];
      double y1 = ys[(i + 1) % count];
      if (Math.abs(x1 - x0) < m && Math.abs(y1 - y0) < m) {
        removePoint((i + 1) % count);
      } else {
        i++;
      }
    }
    // With fewer than three points left the (i + 2) % count wrap reuses points, so every triple
    // reads as zero area and points keep being removed.
    for (int i = 0; i < count; ) {
      double x0 = xs[i];
      double y0 = ys[i];
      double x1 = xs[(i + 1) % count];
      double y1 = ys[(i + 1) % count];
      double x2 = xs[(i + 2) % count];
      double y2 = ys[(i + 2) % count];

      // Twice the signed area of the triangle formed by the three points.
      double a = x0 * (y1 - y2) + x1 * (y2 - y0) + x2 * (y0 - y1);
      if (Math.abs(a) < m) {
        removePoint((i + 1) % count);
      } else {
        i++;
      }
    }
  }

  /**
   * Get the x coordinate of the i'th point.
   *
   * @param i the index to look up.
   * @return the x coordinate of that point.
   */
  public double getX(int i) {
    return xs[i];
  }

  /**
   * Get the y coordinate of the i'th point.
   *
   * @param i the index to look up.
   * @return the y coordinate of that point.
   */
  public double getY(int i) {
    return ys[i];
  }

  /**
   * Add a point to the end of the polygon.
   *
   * @param x The x coordinate
   * @param y The y coordinate
   */
  public void addPoint(double x, double y) {
    // Only this call grows the arrays, so it must run before the count slot is written.
    ensureCapacity(1);
    minX = Math.min(minX, x);
    maxX = Math.max(maxX, x);
    minY = Math.min(minY, y);
    maxY = Math.max(maxY, y);
    xs[count] = x;
    ys[count] = y;
    count++;
  }

  /**
   * Append the polygon to an existing system path. Does not clear existing content first.
   *
   * @param pathTo The path to which we should append.
   */
  public void appendTo(Path pathTo) {
    // Sets the fill type on the whole target path, also for any contours already in it.
    pathTo.setFillType(fillType);
    // Reads point 0 even when count is 0, so an empty builder adds a stale or zero point.
    pathTo.moveTo((float) xs[0], (float) ys[0]);
    for (int i = 1; i < count; i++) {
      pathTo.lineTo((float) xs[i], (float) ys[i]);
    }
    pathTo.close();
  }

  /**
   * Clear out the path builder ready to be built from scratch.
   *
   * @param fillType the type of fill to be used to render the path.
   */
  public void reset(Path.FillType fillType) {
    // Only the count is reset; the arrays keep their capacity and old values.
    this.fillType = fillType;
    this.count = 0;
    this.minX = Double.POSITIVE_INFINITY;
    this.maxX = Double.NEGATIVE_INFINITY;
    this.minY = Double.POSITIVE_INFINITY;
    this.maxY = Double.NEGATIVE_INFINITY;
  }

  public int size() {
    return count;
  }

  /**
   * Scale and move the polygon to fit within a width and height, placed at the origin.
   *
   * @param width the width to fit into.
   * @param height the height to fit into.
   */
  public void fitInto(double width, double height) {
    // Moves the bounds centre to the origin before scaling. Example: x from 2 to 6 gives dx = -4,
    // and with width 2 the scale is 0.5, so x ends between -1 and 1.
    double dx = -(minX + maxX) * 0.5;
    double dy = -(minY + maxY) * 0.5;
    // A zero-width or zero-height polygon divides by zero here and yields infinite or NaN
    // coordinates.
    double xs = width / (maxX - minX);
    double ys = height / (maxY - minY);
    for (int i = 0; i < count; i++) {
      this.xs[i] += dx;
      this.xs[i] *= xs;
      this.ys[i] += dy;
      this.ys[i] *= ys;
    }
    updateBounds();
  }

  public void ensureCapacity(int additionalCount) {
    // If the outlines list would go past its current capacity then we need to expand it.
    if (count + additionalCount > xs.length) {
      xs = Arrays.copyOf(xs, xs.length * 2);
      ys = Arrays.copyOf(ys, ys.length * 2);
    }
  }

  public double getCenterX() {
    return minX + (maxX - minX) * 0.5;
  }

  public double getCenterY() {
    return minY + (maxY - minY) * 0.5;
  }

  public Path.FillType getFillType() {
    return fillType;
  }

  public double getHeight() {
    return maxY - minY;
  }

  public LinePath toOutline() {
    // Removes points in place, so size() after this call may be smaller than before.
    removeRedundantPoints();
    // Needs at least two points left after removal, since xs[1] and ys[1] are read without a
    // check.
    LinePath lp = new LinePath((float) xs[0], (float) ys[0], (float) xs[1], (float) ys[1], LinePath.EdgeType.Linear);
    lp.setFillType(fillType);
    for (int i = 2, n = size(); i < n; i++) {
      lp.addEdge((float) xs[i], (float) ys[i], LinePath.EdgeType.Linear);
    }
    lp.closeWith(LinePath.EdgeType.Linear);

    for (int i = 0, n = lp.getNodeCount(); i < n; i++) {
      lp.getNode(i).setType(ArrowTypes.ArrowStyle.Corner);
    }
    return lp;
  }

  public double getWidth() {
    return maxX - minX;
  }

  /**
   * Scales about the origin, not about minX/minY, so the result fills the rect from x, y only when
   * the bounds were already centred at the origin.
   */
  public void mapToRect(double x, double y, double newWidth, double newHeight) {
    double xs = newWidth / (maxX - minX);
    double ys = newHeight / (maxY - minY);
    for (int i = 0; i < count; i++) {
      this.xs[i] *= xs;
      this.xs[i] += x;
      this.ys[i] *= ys;
      this.ys[i] += y;
    }
    updateBounds();
  }

  public void transform(double xTo, double yTo, double xs, double ys) {
    for (int i = 0; i < count; i++) {
      this.xs[i] *= xs;
      this.xs[i] += xTo;
      this.ys[i] *= ys;
      this.ys[i] += yTo;
    }
    updateBounds();
  }

  /**
   * Overwrites the bounds without touching the points, so later scaling treats the shape as a
   * size-by-size square centred on the origin.
   */
  public void setCentered(double size) {
    size *= 0.5;
    maxY = maxX = size;
    minY = minX = -size;
  }

  /**
   * Starts from point 0, so it must not be called on an empty builder.
   */
  public void updateBounds() {
    minX = xs[0];
    maxX = xs[0];
    minY = ys[0];
    maxY = ys[0];
    for (int i = 1; i < count; i++) {
      minX = Math.min(minX, xs[i]);
      maxX = Math.max(maxX, xs[i]);
      minY = Math.min(minY, ys[i]);
      maxY = Math.max(maxY, ys[i]);
    }
  }
}
