/*
 * Builds an SVG document for one page in two buffers: body gets the background rect and one group
 * per layer, while defs gets gradient definitions as paint first meets each fill and item pair.
 * write drives the walk: each layer goes to writeNode, which recurses through groups down to
 * writeItem, and writeItem picks a shape outline, a line path or a text and adds fill and stroke
 * attributes. The header is built only after the body is done, so defs is complete when it is
 * placed ahead of the body. The buffers and gradient ids are never cleared, so they build up over
 * the instance's life.
 */
package com.pelretix.vectordraw.menu;

import android.graphics.Color;
import android.graphics.Path;

import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.SolidFill;
import com.pelretix.vectordraw.font.TextBox;
import com.pelretix.vectordraw.icon.ExportOptions;
import com.pelretix.vectordraw.icon.SvgWriter;
import com.pelretix.vectordraw.icon.UniqueNameMap;
import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintableBase;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.paintable.PaintableText;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.shape.PathBuilder;
import com.pelretix.vectordraw.shape.Shape;
import com.pelretix.vectordraw.shape.VectorPath;
import com.pelretix.vectordraw.stroke.GradientStroke;
import com.pelretix.vectordraw.stroke.SolidStroke;
import com.pelretix.vectordraw.stroke.Stroke;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPOutputStream;

/**
 * Writes a page as an SVG document: the page background, then one group per layer holding a
 * path, or a text, for each item, in drawing units (millimetres) scaled to the export unit.
 */
class SvgDocumentWriter {

    private final ExportOptions options;
    /**
     * Shared by every curve shape; shapePath resets it before each path.
     */
    private final SvgWriter svg;
    /** Ids of the gradients, one per fill and item. */
    private final UniqueNameMap<Fill, DrawableNode> gradients = new UniqueNameMap<>("gradient");
    /**
     * Filled while the body is built; write places it in a defs element ahead of the body.
     */
    private final StringBuilder defs = new StringBuilder();
    private final StringBuilder body = new StringBuilder();

    SvgDocumentWriter(ExportOptions options) {
        this.options = options;
        this.svg = new SvgWriter(options);
    }

    /**
     * Every number in the output goes through the export options, so they set the precision.
     */
    private String num(double value) {
        return options.format(value);
    }

    /**
     * The viewBox runs from minus half to plus half the page size, which puts the drawing origin
     * at the page centre; for example, a 210 mm wide page starts at -105. Width and height carry
     * the converted unit, while the viewBox keeps drawing units, so a viewer scales between them.
     */
    void write(Page page, File file) throws IOException {
        float width = page.getWidth(), height = page.getHeight();
        Fill background = page.getStyle();
        // Only a solid background gets a rect; any other fill leaves the page bare. The rect is
        // centred on the origin, so it needs no flip.
        if (background instanceof SolidFill) {
            body.append("\n<rect x=\"").append(num(-0.5 * width)).append("\" y=\"").append(num(-0.5 * height))
                    .append("\" width=\"").append(num(width)).append("\" height=\"").append(num(height)).append("\"")
                    .append(paint("fill", background, null)).append("/>");
        }
        // Drawing y grows upwards, SVG y downwards.
        body.append("\n<g transform=\"scale(1,-1)\">");
        for (int i = 0; i < page.getItemCount(); i++) {
            Layer layer = page.getItem(i);
            // Hidden layers are left out, unless all layers are exported; in that case they are
            // written with visibility hidden.
            if (!layer.isVisible() && !options.isAllLayers()) continue;
            body.append("\n<g id=\"").append(escape(layer.getName())).append("\"");
            // Layer opacity runs from 0 to 255 and SVG's from 0 to 1; for example, 128 gives about
            // 0.502. Full opacity writes no attribute.
            if (layer.getOpacity() < 255) body.append(" opacity=\"").append(num(layer.getOpacity() / 255.0)).append("\"");
            if (!layer.isVisible()) body.append(" visibility=\"hidden\"");
            body.append(">");
            writeNode(layer.getShapes());
            body.append("\n</g>");
        }
        body.append("\n</g>");

        StringBuilder out = new StringBuilder();
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.append("<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.1\"");
        out.append(" width=\"").append(num(options.toUnits(width))).append(options.getUnitSymbol()).append("\"");
        out.append(" height=\"").append(num(options.toUnits(height))).append(options.getUnitSymbol()).append("\"");
        out.append(" viewBox=\"").append(num(-0.5 * width)).append(' ').append(num(-0.5 * height)).append(' ')
                .append(num(width)).append(' ').append(num(height)).append("\">");
        // A defs element appears only when at least one gradient was written.
        if (defs.length() > 0) out.append("\n<defs>").append(defs).append("\n</defs>");
        out.append(body).append("\n</svg>\n");

        File parent = file.getParentFile();
        // Creates missing parent folders; if that fails, nothing is written and an IOException is
        // thrown.
        if (parent != null && !parent.exists() && !parent.mkdirs()) throw new IOException("No folder " + parent);
        OutputStream stream = new FileOutputStream(file);
        // Closing the writer closes the gzip stream too, which finishes the compressed data and
        // then closes the file.
        if (options.isCompress()) stream = new GZIPOutputStream(stream);
        try (Writer writer = new OutputStreamWriter(stream, "UTF-8")) {
            writer.write(out.toString());
        }
    }

    /**
     * Each group becomes a bare nested g element. A node that is neither a group nor a single item
     * writes nothing.
     */
    private void writeNode(DrawableNode node) {
        if (node instanceof ShapeGroup) {
            ShapeGroup group = (ShapeGroup) node;
            body.append("\n<g>");
            for (int i = 0; i < group.getChildCount(); i++) writeNode(group.getChild(i));
            body.append("\n</g>");
        } else if (node instanceof ItemSingle) {
            writeItem((ItemSingle) node);
        }
    }

    private void writeItem(ItemSingle item) {
        PaintableBase element = item.getPaintable();
        ItemPlacement.Flip flip = item.getFlip();
        // SVG applies the right-most step first: the flip scale, then the rotation in degrees,
        // then the move to the item's position. Inside the page's scale(1,-1), a positive angle
        // turns anticlockwise on screen.
        String transform = " transform=\"translate(" + num(item.getX()) + "," + num(item.getY()) + ") rotate("
                + num(item.getRotation()) + ") scale(" + num(flip.getScaleX()) + "," + num(flip.getScaleY()) + ")\"";
        // Passing the item keys any gradient to this item, so text and path share the same style
        // string.
        String style = paint("fill", item.getFillInternal(), item) + stroke(item.getStrokeInternal(), item);

        if (element instanceof PaintableText) {
            TextBox text = ((PaintableText) element).getText();
            // A text item without a text box writes nothing.
            if (text == null) return;
            // Text is drawn upright, so it undoes the page's flip.
            body.append("\n<g").append(transform).append(style).append("><text transform=\"scale(1,-1)\" font-size=\"")
                    .append(num(text.getSize())).append("\" text-anchor=\"middle\" dominant-baseline=\"central\">")
                    .append(escape(text.getText())).append("</text></g>");
            return;
        }
        String d = null;
        if (element instanceof PaintableShape) {
            // The shape's size divided by the unit size gives the scale factors; a shape twice the
            // unit size wide gets sx = 2.
            d = shapePath(((PaintableShape) element).getShape(), element.getWidth() / Shape.getUnitSize(),
                    element.getHeight() / Shape.getUnitSize());
        } else if (element instanceof PaintablePath) {
            // The path data lies about the centre of its bounds, which the item's origin stands for.
            LinePath data = ((PaintablePath) element).getPathData();
            Bounds bounds = new Bounds();
            data.appendPoints(bounds);
            // For example, points from (10,20) to (30,40) have their centre at (20,30), so (10,20)
            // is written as (-10,-10).
            d = linePath(data, bounds.getCenterX(), bounds.getCenterY());
        }
        // A missing or empty outline writes no path element at all.
        if (d == null || d.isEmpty()) return;
        body.append("\n<path").append(transform).append(" d=\"").append(d).append("\"").append(style).append("/>");
    }

    /** The outline of a shape; unit coordinates scaled by sx, sy. */
    private String shapePath(Shape shape, float sx, float sy) {
        // Three sources are tried in order: straight lines, then curves, then the shape's own
        // geometry, then a flattened Android path. The pooled builder is recycled on both
        // branches.
        PathBuilder lines = PathBuilder.obtain();
        if (shape.addLines(lines)) {
            StringBuilder d = new StringBuilder();
            for (int i = 0; i < lines.size(); i++) {
                // The first point moves, the rest draw lines, and Z closes the polygon. A unit
                // square scaled by 2 gives, for example, "M 0,0 L 2,0 L 2,2 L 0,2 Z".
                d.append(i == 0 ? "M " : " L ").append(num(lines.getX(i) * sx)).append(',').append(num(lines.getY(i) * sy));
            }
            PathBuilder.recycle(lines);
            return d.append(" Z").toString();
        }
        PathBuilder.recycle(lines);
        VectorPath curves = new VectorPath();
        // Shapes such as the oval give only their own geometry, at the item's size; the frame,
        // pie and ring only an Android path, which is flattened.
        if (!shape.addCurves(curves)) {
            // toGeometry wants the size in drawing units, so the unit size is multiplied back in.
            // Its output is already at item size, so no offset is applied.
            LinePath outline = shape.toGeometry(0, 0, sx * Shape.getUnitSize(), sy * Shape.getUnitSize());
            return outline != null ? linePath(outline, 0, 0) : flattenedPath(shape, sx, sy);
        }
        VectorPath scaled = new VectorPath();
        // Each point is scaled and its verb is kept, so curve commands survive the scaling.
        for (int i = 0; i < curves.size(); i++) {
            scaled.addPoint(curves.getVerb(i), curves.getX(i) * sx, curves.getY(i) * sy);
        }
        svg.reset();
        svg.appendPath(scaled);
        return svg.toString();
    }

    /**
     * A shape's Android path as straight lines, one subpath per contour; the contours keep their
     * directions, so the winding rule still cuts the holes of the frame and the ring.
     */
    private String flattenedPath(Shape shape, float sx, float sy) {
        Path path = shape.toPath(new Path());
        if (path == null) return null;
        // Triples of (fraction of the length, x, y); a contour starts where a fraction repeats.
        float[] points = path.approximate(0.002f);
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < points.length; i += 3) {
            // For example, fractions 0.4, 0.5, 0.5, 0.6 start a new contour at the second 0.5, and
            // the contour before it is closed with Z.
            boolean start = i == 0 || points[i] == points[i - 3];
            if (start && i > 0) d.append(" Z ");
            d.append(start ? "M " : " L ").append(num(points[i + 1] * sx)).append(',').append(num(points[i + 2] * sy));
        }
        // With no points this returns null, which writeItem takes as nothing to draw.
        return d.length() == 0 ? null : d.append(" Z").toString();
    }

    /** The edges of a path, moved by -ox, -oy into the item's coordinates. */
    private String linePath(LinePath path, float ox, float oy) {
        if (path == null || path.getEdgeCount() == 0) return null;
        StringBuilder d = new StringBuilder();
        // Only the first edge's start is written; each edge then draws from where the previous one
        // ended, so the edges must follow one another.
        LinePath.Node start = path.getEdge(0).startNode;
        d.append("M ").append(num(start.getX() - ox)).append(',').append(num(start.getY() - oy));
        for (int i = 0; i < path.getEdgeCount(); i++) {
            LinePath.Edge edge = path.getEdge(i);
            // A quad uses only startHandle as its control point, a cubic uses both handles, and
            // any other edge type draws a straight line.
            switch (edge.type) {
                case Quad:
                    d.append(" Q ").append(num(edge.startHandle.x - ox)).append(',').append(num(edge.startHandle.y - oy));
                    break;
                case Cubic:
                    d.append(" C ").append(num(edge.startHandle.x - ox)).append(',').append(num(edge.startHandle.y - oy))
                            .append(' ').append(num(edge.endHandle.x - ox)).append(',').append(num(edge.endHandle.y - oy));
                    break;
                default:
                    d.append(" L");
                    break;
            }
            d.append(' ').append(num(edge.endNode.getX() - ox)).append(',').append(num(edge.endNode.getY() - oy));
        }
        if (path.isClosed()) d.append(" Z");
        return d.toString();
    }

    private String colour(int colour) {
        // Alpha is masked off; for example, 0x80ff0000 gives "#ff0000". opacity writes the alpha
        // as a separate attribute.
        return String.format("#%06x", colour & 0xffffff);
    }

    private String opacity(String attribute, int colour) {
        int alpha = Color.alpha(colour);
        // For example, alpha 51 gives "0.2"; an opaque colour adds nothing.
        return alpha < 255 ? " " + attribute + "-opacity=\"" + num(alpha / 255.0) + "\"" : "";
    }

    /** A fill attribute: a colour, a gradient (written into the defs once per fill and item) or none. */
    private String paint(String attribute, Fill fill, DrawableNode item) {
        // The attribute name lets strokes reuse this. A null fill, an unknown fill or a gradient
        // without colours gives "none".
        if (fill instanceof SolidFill) {
            int colour = ((SolidFill) fill).getColor();
            return " " + attribute + "=\"" + colour(colour) + "\"" + opacity(attribute, colour);
        }
        if (fill instanceof FillGradient) {
            String id = gradient((FillGradient) fill, item);
            if (id != null) return " " + attribute + "=\"url(#" + id + ")\"";
        }
        return " " + attribute + "=\"none\"";
    }

    private String gradient(FillGradient gradient, DrawableNode item) {
        // Ids are keyed by the pair of fill and item, so one gradient on two items is written
        // twice, while a second use on the same item reuses the id.
        String id = gradients.getName(gradient, item);
        if (id != null) return id;
        id = gradients.generate(gradient, item, true);
        int[] colours = gradient.getColours();
        float[] positions = gradient.getPositions();
        if (colours == null || colours.length == 0) return null;
        String kind = gradient.isRadial() ? "radialGradient" : "linearGradient";
        defs.append("\n<").append(kind).append(" id=\"").append(id).append("\"");
        if (!gradient.isRadial()) {
            // Turns the linear gradient about the middle of the item's bounding box. Radial
            // gradients get no transform.
            defs.append(" gradientTransform=\"rotate(").append(num(gradient.getRotation())).append(" 0.5 0.5)\"");
        }
        defs.append(">");
        for (int i = 0; i < colours.length; i++) {
            // Positions are used where given; otherwise the stops are spread evenly. Three colours
            // give 0, 0.5 and 1, and a single colour gives 0.
            float offset = positions != null && i < positions.length ? positions[i]
                    : (colours.length > 1 ? i / (float) (colours.length - 1) : 0);
            defs.append("\n<stop offset=\"").append(num(offset)).append("\" stop-color=\"").append(colour(colours[i]))
                    .append("\"").append(opacity("stop", colours[i])).append("/>");
        }
        defs.append("\n</").append(kind).append(">");
        return id;
    }

    private String stroke(Stroke stroke, DrawableNode item) {
        // A missing or unknown stroke gets no width attribute either.
        if (stroke == null) return " stroke=\"none\"";
        String paint;
        if (stroke instanceof SolidStroke) {
            int colour = ((SolidStroke) stroke).getColour();
            paint = " stroke=\"" + colour(colour) + "\"" + opacity("stroke", colour);
        } else if (stroke instanceof GradientStroke) {
            paint = paint("stroke", ((GradientStroke) stroke).getFill(), item);
        } else {
            return " stroke=\"none\"";
        }
        // The width is in drawing units; the item transform only flips, so the width is not
        // changed.
        return paint + " stroke-width=\"" + num(stroke.getStrokeWidth()) + "\"";
    }

    private static String escape(String text) {
        if (text == null) return "";
        // The ampersand is replaced first, so the entities added after it are not escaped again.
        // Apostrophes stay as they are, since every attribute here is in double quotes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
