/*
 * Builds SVG markup for arrowheads and end caps. A shape is first built in a reusable VectorPath,
 * then written as path data, either with a translate/rotate transform or with the rotation applied
 * to the coordinates. Every element method clears the shared buffer before appending, so each
 * returned string holds only that one element. Because the buffer and scratch path are shared
 * fields, one instance must not build two elements at the same time. shapeElement writes an
 * element at the origin with an id, which useElement can then place and rotate.
 */
package com.pelretix.vectordraw.icon;

import android.graphics.Path;

import com.pelretix.vectordraw.arrowhead.Arrowhead;
import com.pelretix.vectordraw.shape.VectorPath;

public class SvgWriter {
	
	/**
	 * Turns each coordinate, radius and angle into text, so the number format of all output
	 * depends on it.
	 */
	private final ExportOptions formatter;
	/**
	 * Accumulates markup between reset calls; the element methods return its contents.
	 */
	private StringBuilder buffer = new StringBuilder();
	/**
	 * Scratch path that buildMarkerPath rebuilds on each marker or shape call, so no geometry
	 * carries over between elements.
	 */
	private VectorPath path = new VectorPath();
	
	public SvgWriter(ExportOptions formatter) {
		this.formatter = formatter;
	}

	/**
	 * Append an ellipse with radii rx and ry, centred on the origin, as two arc segments.
	 */
	private void appendArc(double rx, double ry) {
		
		// Draws the ellipse as two half-ellipse arcs, because an SVG arc whose start and end are
		// the same point draws nothing. With plain number formatting, rx=3 and ry=2 give "M -3,0 a
		// 3,2 0 1,0 6,0 a 3,2 0 1,0 -6,0 Z". The "-" is written separately, so the formatter only
		// ever sees the positive width.
		append("M ");
		appendNumber(-rx);
		append(",");
		appendNumber(0);
		append(" a ");
		appendNumber(rx);
		append(",");
		appendNumber(ry);
		append(" 0 1,0 ");
		appendNumber(rx + rx);
		append(",0 a ");
		appendNumber(rx);
		append(",");
		appendNumber(ry);
		append(" 0 1,0 ");
		append("-");
		appendNumber(rx + rx);
		append(",0 Z");
	}
	
	private String format(double d) {
		return formatter.format(d);
	}

	public void appendNumber(double d) {
		append(format(d));
	}

	public void append(String string) {
		buffer.append(string);
	}
	
	/**
	 * Each point index carries its own verb, so a curve uses several indices: a quadratic uses two
	 * and a cubic uses three. Only the first move has no leading space. For example, move (0,0),
	 * line (1,0), close gives "M 0,0 L 1,0 Z".
	 */
	public void appendPath(VectorPath svgPath) {
		
		int n = svgPath.size();
		int i = 0;
		
		while (i < n) {
			switch (svgPath.getVerb(i)) {
			case 0: append((i == 0) ? "M " : " M "); break; // move
			case 1: append(" L "); break; // line
			// A close command has no coordinates, so it advances one index and skips the shared
			// point output below.
			case 5: append(" Z"); i++; continue; // close
			case 2: // quadratic: control point, then end point
				append(" Q ");
				appendNumber(svgPath.getX(i));
				append(",");
				appendNumber(svgPath.getY(i++));
				append(" ");
				appendNumber(svgPath.getX(i));
				append(",");
				appendNumber(svgPath.getY(i++));
				// Both quadratic points are already written here, so the loop skips the shared
				// tail.
				continue;
			case 3: // cubic: two control points, then end point
				append(" C ");
				appendNumber(svgPath.getX(i));
				append(",");
				appendNumber(svgPath.getY(i++));
				append(" ");
				appendNumber(svgPath.getX(i));
				append(",");
				appendNumber(svgPath.getY(i++));
				append(" ");
				// The cubic's third point is written by the shared code below, just like the
				// single point of a move or line.
				break;
			default: continue;
			}
			appendNumber(svgPath.getX(i));
			append(",");
			appendNumber(svgPath.getY(i++));
		}
	}

	/**
	 * Fills the given path with an arrowhead shape centred on the origin and pointing along +x, so
	 * callers only need to translate and rotate it. It returns false when there is nothing to put
	 * in a path, and callers then handle that case themselves.
	 */
	public boolean buildMarkerPath(VectorPath path, Arrowhead arrowhead, double halfWidth, double halfHeight) {
		
		switch (arrowhead) {
		// Any arrowhead without a case here produces no path, and the element methods then return
		// "".
		default: return false;
		case Square:
			path.resetSymmetric(Path.FillType.EVEN_ODD, halfWidth, halfHeight);
			path.moveTo(halfWidth, halfHeight);
			path.lineTo(-halfWidth, halfHeight);
			path.lineTo(-halfWidth, -halfHeight);
			path.lineTo(halfWidth, -halfHeight);
			path.close();
			break;
		case Diamond:
			path.resetSymmetric(Path.FillType.EVEN_ODD, halfWidth, halfHeight);
			path.moveTo(halfWidth, 0);
			path.lineTo(0, halfHeight);
			path.lineTo(-halfWidth, 0);
			path.lineTo(0, -halfHeight);
			path.close();
			break;
		case EndLine:
			path.resetSymmetric(Path.FillType.EVEN_ODD, halfWidth, halfHeight);
			path.moveTo(0, halfHeight);
			path.lineTo(0, -halfHeight);
			break;
		case OpenTriangle:
			path.resetSymmetric(Path.FillType.EVEN_ODD, halfWidth, halfHeight);
			path.moveTo(-halfWidth, -halfHeight);
			path.lineTo(halfWidth, 0);
			path.lineTo(-halfWidth, halfHeight);
			break;
		case OpenTriangleR:
			path.resetSymmetric(Path.FillType.EVEN_ODD, halfWidth, halfHeight);
			path.moveTo(halfWidth, -halfHeight);
			path.lineTo(-halfWidth, 0);
			path.lineTo(halfWidth, halfHeight);
			break;
		case OpenArrow:
			path.resetSymmetric(Path.FillType.EVEN_ODD, halfWidth, halfHeight);
			path.moveTo(halfWidth, 0);
			path.lineTo(-halfWidth * .5, halfHeight);
			path.lineTo(-halfWidth, halfHeight);
			path.lineTo(halfWidth * .5, 0);
			path.lineTo(-halfWidth, -halfHeight);
			path.lineTo(-halfWidth * .5, -halfHeight);
			path.close();
			break;
		case OpenArrowR:
			path.resetSymmetric(Path.FillType.EVEN_ODD, halfWidth, halfHeight);
			path.moveTo(-halfWidth, 0);
			path.lineTo(halfWidth * .5, halfHeight);
			path.lineTo(halfWidth, halfHeight);
			path.lineTo(-halfWidth * .5, 0);
			path.lineTo(halfWidth, -halfHeight);
			path.lineTo(halfWidth * .5, -halfHeight);
			path.close();
			break;
		case Triangle:
			path.resetSymmetric(Path.FillType.EVEN_ODD, halfWidth, halfHeight);
			path.moveTo(-halfWidth, -halfHeight);
			path.lineTo(halfWidth, 0);
			path.lineTo(-halfWidth, halfHeight);
			path.close();
			break;
		case TriangleR:
			path.resetSymmetric(Path.FillType.EVEN_ODD, halfWidth, halfHeight);
			path.moveTo(halfWidth, -halfHeight);
			path.lineTo(-halfWidth, 0);
			path.lineTo(halfWidth, halfHeight);
			path.close();
			break;
		case Oval:
			// A circle needs no path, so this returns false and the callers write a <circle>
			// element instead.
			if (halfWidth == halfHeight) return false;
			path.resetSymmetric(Path.FillType.EVEN_ODD, halfWidth, halfHeight);
			path.addOval(0, 0, halfWidth, halfHeight);
			break;
		}
		
		return true;
	}

	/**
	 * Writes one marker as a path in local coordinates plus a transform attribute that moves and
	 * turns it into place.
	 */
	public String markerElement(Arrowhead arrowhead, double px, double py, double nx, double ny, double halfWidth, double halfHeight, double overlap, boolean noFill, boolean noStroke, boolean nonScaling) {
		
		reset();
		
		// Takes the rotation from the direction (nx, ny): for example, (0, 1) gives 90 degrees.
		double angle = Math.toDegrees(Math.atan2(ny, nx));
		// Moves the marker along the direction by overlap × halfWidth. With px=10, nx=1,
		// overlap=0.5 and halfWidth=4, x becomes 12.
		double x = px + nx * overlap * halfWidth;
		double y = py + ny * overlap * halfWidth;

		if (buildMarkerPath(path, arrowhead, halfWidth, halfHeight)) {
			
			append("\n<path d=\"");
			appendPath(path);
			append("\"");
			append(" transform=\"translate(");
			appendNumber(x);
			append(",");
			appendNumber(y);
			append(") rotate(");
			appendNumber(angle);
			append(")\"");
			if (noFill) append(" fill=\"none\"");
			// The non-scaling stroke attribute is only written when a stroke is present, because
			// it has no effect once the stroke is "none".
			if (noStroke) append(" stroke=\"none\""); else if (nonScaling) append(" vector-effect=\"non-scaling-stroke\"");
			append("/>");
		
		} else if (arrowhead == Arrowhead.Oval) {

			// A circle looks the same at every angle, so only its centre is given and no rotate is
			// written.
			if (halfWidth == halfHeight) {
			
				append("\n<circle cx=\"");
				appendNumber(x);
				append("\" cy=\"");
				appendNumber(y);
				append("\" r=\"");
				appendNumber(halfWidth);
				append("\"");
				if (noFill) append(" fill=\"none\"");
				if (noStroke) append(" stroke=\"none\""); else if (nonScaling) append(" vector-effect=\"non-scaling-stroke\"");
			
			} else {

				append("\n<path d=\"");
				appendArc(halfWidth, halfHeight);
				append("\" transform=\"translate(");
				appendNumber(x);
				append(",");
				appendNumber(y);
				append(") rotate(");
				appendNumber(angle);
				append(")\"");
				if (noFill) append(" fill=\"none\"");
				if (noStroke) append(" stroke=\"none\""); else if (nonScaling) append(" vector-effect=\"non-scaling-stroke\"");
			
			}
			
			append("/>");
		
		} else return "";
		
		return buffer.toString();
	}

	/**
	 * Writes the shape at the origin with no transform, tagged with id, so useElement can refer to
	 * it many times.
	 */
	public String shapeElement(String id, Arrowhead arrowhead, double halfWidth, double halfHeight, boolean noFill, boolean noStroke, boolean nonScaling) {
		
		reset();
		
		if (buildMarkerPath(path, arrowhead, halfWidth, halfHeight)) {
			
			append("\n<path id=\"");
			append(id);
			append("\" d=\"");
			appendPath(path);
			append("\"");
			if (noFill) append(" fill=\"none\"");
			if (noStroke) append(" stroke=\"none\""); else if (nonScaling) append(" vector-effect=\"non-scaling-stroke\"");
		
		} else if (arrowhead == Arrowhead.Oval) {
			
			// The id and radius are enough here, because a centre of (0,0) is the SVG default.
			if (halfWidth == halfHeight) {
				
				append("<circle id=\"");
				append(id);
				append("\" r=\"");
				appendNumber(halfWidth);
				append("\"");
				if (noFill) append(" fill=\"none\"");
				if (noStroke) append(" stroke=\"none\""); else if (nonScaling) append(" vector-effect=\"non-scaling-stroke\"");
			
			} else {

				append("\n<path id=\"");
				append(id);
				append("\" d=\"");
				appendArc(halfWidth, halfHeight);
				append("\"");
				if (noFill) append(" fill=\"none\"");
				if (noStroke) append(" stroke=\"none\""); else if (nonScaling) append(" vector-effect=\"non-scaling-stroke\"");
			
			}

		} else return "";
			
		append("/>");
		
		return buffer.toString();
	}
	
	/**
	 * Same output as markerElement, except that path markers have the rotation and translation
	 * applied to their coordinates and carry no transform attribute.
	 */
	public String rotatedMarkerElement(Arrowhead arrowhead, double px, double py, double nx, double ny, double halfWidth, double halfHeight, double overlap, boolean noFill, boolean noStroke, boolean nonScaling) {
	
		reset();
		
		double angle = Math.toDegrees(Math.atan2(ny, nx));
		double x = px + nx * overlap * halfWidth;
		double y = py + ny * overlap * halfWidth;

		if (buildMarkerPath(path, arrowhead, halfWidth, halfHeight)) {
			
			// This changes the scratch path in place, which is harmless because buildMarkerPath
			// rebuilds it on the next call.
			path.rotateAndTranslate(angle, x, y);
			append("\n<path d=\"");
			appendPath(path);
			append("\"");
			if (noFill) append(" fill=\"none\"");
			if (noStroke) append(" stroke=\"none\""); else if (nonScaling) append(" vector-effect=\"non-scaling-stroke\"");
		
		} else if (arrowhead == Arrowhead.Oval) {
			
			if (halfWidth == halfHeight) {
				
				append("\n<circle cx=\"");
				appendNumber(x);
				append("\" cy=\"");
				appendNumber(y);
				append("\" r=\"");
				appendNumber(halfWidth);
				append("\"");
				if (noFill) append(" fill=\"none\"");
				if (noStroke) append(" stroke=\"none\""); else if (nonScaling) append(" vector-effect=\"non-scaling-stroke\"");
			
			} else {

				append("\n<path d=\"");
				appendArc(halfWidth, halfHeight);
				append("\" transform=\"translate(");
				appendNumber(x);
				append(",");
				appendNumber(y);
				append(") rotate(");
				appendNumber(angle);
				append(")\"");
				if (noFill) append(" fill=\"none\"");
				if (noStroke) append(" stroke=\"none\""); else if (nonScaling) append(" vector-effect=\"non-scaling-stroke\"");
			
			}

		} else return "";
			
		append("/>");
		
		return buffer.toString();
	}

	/**
	 * Each element method calls this first; call it directly before building markup by hand with
	 * the append methods.
	 */
	public void reset() {
		buffer.setLength(0);
	}

	/** The markup appended since the last reset. */
	@Override
	public String toString() {
		return buffer.toString();
	}

	/**
	 * Places a copy of the element with the given id at (px, py), turned to face the direction
	 * (nx, ny).
	 */
	public String useElement(String id, Arrowhead arrowhead, boolean circleCap, double px, double py, float nx, float ny) {
		
		// A circular oval cap looks the same at every angle, so it gets only a translate.
		if (arrowhead == Arrowhead.Oval && circleCap) {

			reset();
			append("\n<use xlink:href=\"#");
			append(id);
			append("\" transform=\"translate(");
			appendNumber(px);
			append(",");
			appendNumber(py);
		
		} else {
			
			double angle = Math.toDegrees(Math.atan2(ny, nx));
		
			reset();
			append("\n<use xlink:href=\"#");
			append(id);
			append("\" transform=\"translate(");
			appendNumber(px);
			append(",");
			appendNumber(py);
			append(") rotate(");
			appendNumber(angle);
		
		}
		
		// Both branches leave the last transform function open, and this single closing
		// parenthesis finishes it.
		append(")\"");
		append("/>");

		return buffer.toString();
	}
}
