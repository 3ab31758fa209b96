package com.pelretix.vectordraw.menu;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.PreferenceStore;
import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.anchor.GridPosition;
import com.pelretix.vectordraw.anchor.Location;
import com.pelretix.vectordraw.anchor.Placement;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Bounds;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.ChoiceOption;
import com.pelretix.vectordraw.editors.ColourParameter;
import com.pelretix.vectordraw.editors.IntOption;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterSet;
import com.pelretix.vectordraw.editors.ParameterStorage;
import com.pelretix.vectordraw.editors.UnitRow;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;

/** Drawing-wide grid configuration: overlay visibility and style, line
 *  paint, spacing, offset relative to a page alignment, snap-to-grid and
 *  rotation snap. The {@code boundsOffset} fields cache the offset combined
 *  with the aligned point of the bounds and are recomputed by
 *  {@link #updateOffsets}. */
public class GridSettings extends PreferenceStore implements ParameterSet
{

    /** Visual treatment for the grid overlay. {@code Lines} draws full grid
     *  lines across the viewport; {@code Dots} draws a single point at each
     *  grid intersection. */
    public enum GridStyle
    {Lines, Dots;

        public static GridStyle fromItem(Parameter item)
        {
            // Any index other than 1 falls back to Lines, so unknown stored values load as lines.
            final int index = item.getInt2();
            switch (index)
            {
                case 1:
                    return Dots;
                case 0:
                default:
                    return Lines;
            }
        }

        public int getStyleIndex()
        {
            switch (this)
            {
                case Dots:
                    return 1;
                //noinspection UnnecessaryDefault
                default:
                case Lines:
                    return 0;
            }
        }

        public ChoiceOption createStyleItem(int id)
        {
            final String[] labels = {
                "lines",
                "dots",
            };
            return new ChoiceOption(id, "Grid style",  getStyleIndex(), labels);
        }
    }

    private boolean showGrid = false;
    private final Paint gridPaint = PaintFactory.createPaint();
    private boolean snapToGrid = false;

    private int gridSize;
    /**
     * The field initialiser runs before the constructor body, so gridSize is already set when the
     * constructor runs.
     */
    private float gridSpacing =
        LengthUtil.toMillimetres(gridSize = defaultGridSize());

    private Placement bounds;
    private float boundsOffsetX;
    private float boundsOffsetY;

    private GridPosition pageAlign = GridPosition.Centre;

    private int offsetX;
    private float offsetXPx;
    private int offsetY;
    private float offsetYPx;

    private boolean rotationSnap;
    private boolean showDivisions;
    private int divisions;
    private GridStyle gridStyle;

    /** Defaults: overlay off with black hairline lines, size from the
     *  current unit, zero offset, no snap, no rotation snap, and 8
     *  divisions per turn. */
    public GridSettings()
    {
        offsetXPx = LengthUtil.toMillimetres(offsetX = defaultOffset());
        offsetY = offsetX;
        offsetYPx = offsetXPx;

        bounds = null;
        boundsOffsetX = 0;
        boundsOffsetY = 0;

        rotationSnap = false;
        showDivisions = false;
        divisions = 8;
        gridStyle = GridStyle.Lines;

        gridPaint.setColor(Color.BLACK);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0);
    }
    /** Default grid offset: zero in the preferred unit. */
    public static int defaultOffset()
    {
        return LengthUtil.packInUnit(App.getSettings().getDefaultUnit(), 0.0f);
    }

    /** Default grid spacing in the current length unit: 1cm, 10mm, 0.5in
     *  or 36pt; 0 for any other unit. */
    public static int defaultGridSize()
    {
        Length.LengthUnit unit = Length.LengthUnit.getCurrent();
        final float value;
        switch (unit)
        {
            case uCentimetre:
                value = 1.0f;
                break;
            case uMillimetre:
                value = 10.0f;
                break;
            case uInch:
                value = 0.5f;
                break;
            case uPoint:
                value = 36f;
                break;
            default:
                // Units outside the four listed give a spacing of 0. drawGrid then returns early
                // because the on-screen spacing is below the limit, and snapping leaves positions
                // as they are.
                return 0;
        }
        return LengthUtil.packLength(unit, value);
    }

    /** Builds and loads a GridSettings from a bundle at the given key
     *  prefix. Convenience wrapper around {@link #load(String, Bundle)}. */
    public static GridSettings create(String in, Bundle bundle)
    {
        GridSettings grid = new GridSettings();
        return grid.load(in, bundle);
    }

    /** Rounds the value to the nearest multiple of {@code step}. */
    public static double roundTo(double magnifier_stepped, double step)
    {
        // Math.round on a double returns a long; it is widened back to double before being scaled
        // by the step.
        magnifier_stepped = Math.round(magnifier_stepped / step);
        return magnifier_stepped * step;
    }

    /** Rounds the value to the nearest multiple of {@code step} (origin at
     *  zero). Sibling of {@link #roundToStepOffset}. */
    public static float roundToStep(float x, float step)
    {
        return Math.round(x / step) * step;
    }

    /** Rounds the value to the nearest grid line given a grid start offset
     *  of {@code offset}; a coord of (offset + n * step) for any integer n
     *  is on the grid. */
    public static float roundToStepOffset(float x, float step, float offset)
    {
        // Example: x 7.3, step 2, offset 1 gives round(3.15) = 3, so 3 * 2 + 1 = 7.
        return Math.round((x - offset) / step) * step + offset;
    }

    /** Restores all grid fields to their defaults: grid hidden, black
     *  hairline lines, snap off, size from the current unit, centred
     *  alignment, default offset and no bounds. */
    public void reset()
    {
        showGrid = false;
        gridPaint.setColor(Color.BLACK);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(0);

        snapToGrid = false;
        gridSpacing = LengthUtil.toMillimetres(gridSize = defaultGridSize());

        pageAlign = GridPosition.Centre;
        offsetXPx = LengthUtil.toMillimetres(offsetX = defaultOffset());
        offsetY = offsetX;
        offsetYPx = offsetXPx;

        bounds = null;
        boundsOffsetX = 0;
        boundsOffsetY = 0;

        rotationSnap = false;
        showDivisions = false;
        divisions = 8;
        gridStyle = GridStyle.Lines;
    }

    /** Replaces the bounds the grid aligns against and recomputes the
     *  cached offsets. The reference is shared, not copied. */
    public void setBounds(Placement bounds)
    {
        this.bounds = bounds;
        updateOffsets();
    }

    /** Sets the grid line colour. */
    public void setGridColor(int color)
    {
        gridPaint.setColor(color);
    }

    /** Writes the grid state to {@code bundle} under {@code key}. The
     *  bounds are saved under a {@code ".Bounds"} sub-key; null bounds
     *  skip the sub-key. */
    public void save(String key, Bundle bundle)
    {
        if (bounds != null)
        {
            bounds.save(key + ".Bounds", bundle);
        }
        ParameterStorage.saveToBundle(this, key, bundle);
    }

    /** Returns the preference-UI row for {@code index}; {@link #storeParameter}
     *  translates input back. */
    @Override
    public Parameter getParameter(int index)
    {
        switch (index) {
            case 0:
            {
                Labels.plain("Show grid");
                final boolean value = showGrid;
                return new BooleanParameter(index, "Show grid", value);
            }
            case 1:
            {
                Labels.plain("Grid colour");
                final int grid_colour = gridPaint.getColor();
                return new ColourParameter(index, "Grid colour",
                    grid_colour);
            }
            case 2:
            {
                Labels.plain("Snap to grid");
                final boolean snap = snapToGrid;
                return new BooleanParameter(index, "Snap to grid", snap);
            }
            case 3:
            {
                Labels.plain("Grid size");
                final int size = gridSize;
                // The UnitRow range bounds the size from 0 to 10000; a size of 0 hides the grid
                // and turns snapping off.
                return new UnitRow(index, "Grid size", size,
                    0.0f, 10000.0f);
            }
            case 4:
            {
                return pageAlign.toOption(index, "Page align");
            }
            case 5:
            {
                Labels.plain("Offset X");
                final int offset = offsetX;
                return new UnitRow(index, "Offset X", offset,
                    -10000.0f, 10000.0f);
            }
            case 6:
            {
                Labels.plain("Offset Y");
                final int offset = offsetY;
                return new UnitRow(index, "Offset Y", offset,
                    -10000.0f, 10000.0f);
            }
            case 7:
            {
                Labels.plain("Rotation Snap");
                final boolean rotationSnap1 = rotationSnap;
                return new BooleanParameter(index, "Rotation Snap",
                    rotationSnap1);
            }
            case 8:
            {
                Labels.plain("Divisions");
                final int divisions1 = divisions;
                return new IntOption(index, "Divisions", divisions1,
                    4, 3600, false);
            }
            case 9:
            {
                Labels.plain("Show divisions");
                final boolean value = showDivisions;
                return new BooleanParameter(index, "Show divisions", value);
            }
            case 10:
                return gridStyle.createStyleItem(index);
        }
        return null;
    }

    @Override
    public int getCount()
    {
        return 11;
    }

    @Override
    public void storeParameter(Parameter item)
    {
        switch (item.getId())
        {
            case 0:
                showGrid = item.getBoolean2();
                return;
            case 1:
                gridPaint.setColor(item.getInt2());
                return;
            case 2:
                snapToGrid = item.getBoolean2();
                return;
            case 3:
                // The packed unit value and its converted spacing are updated together so they
                // cannot drift apart.
                gridSpacing = LengthUtil.toMillimetres(gridSize = item.getInt2());
                return;
            case 4:
                pageAlign = GridPosition.read(item);
            // Alignment and offset changes break out of the switch so that updateOffsets runs. The
            // other cases return because they do not affect the cached offsets.
            break;
            case 5:
                offsetXPx = LengthUtil.toMillimetres(offsetX = item.getInt2());
            break;
            case 6:
                offsetYPx = LengthUtil.toMillimetres(offsetY = item.getInt2());
            break;
            case 7:
                rotationSnap = item.getBoolean2();
                return;
            case 8:
                divisions = item.getInt2();
                return;
            case 9:
                showDivisions = item.getBoolean2();
                return;
            case 10:
                gridStyle = GridStyle.fromItem(item);
                return;
            default:
                return;
        }
        updateOffsets();
    }

    /** Reflects the live grid state into {@code item}. Alignment ids
     *  round-trip via {@link GridPosition#getIndex}. */
    @Override
    public void notifyChanged(Parameter item)
    {
        switch (item.getId())
        {
            case 0:
                item.setBoolean2(showGrid);
            return;
            case 1:
                item.setInt2(gridPaint.getColor());
            return;
            case 2:
                item.setBoolean2(snapToGrid);
            return;
            case 3:
                item.setInt2(gridSize);
            return;
            case 4:
                item.setInt2(pageAlign.getIndex());
            return;
            case 5:
                item.setInt2(offsetX);
            return;
            case 6:
                item.setInt2(offsetY);
            return;
            case 7:
                item.setBoolean2(rotationSnap);
            return;
            case 8:
                item.setInt2(divisions);
            return;
            case 9:
                item.setBoolean2(showDivisions);
            return;
            case 10:
                item.setInt2(gridStyle.getStyleIndex());

        }
    }

    /** Loads grid settings from the stored preferences under "Grid". */
    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean readPreferences(SharedPreferences prefs)
    {
        // Loading goes through storeParameter, so the offsets are recomputed as each alignment or
        // offset id is read.
        ParameterStorage.loadFromPreferences(this, "Grid", prefs);
        return true;
    }

    /** Saves grid settings to the stored preferences under the same prefix
     *  {@link #readPreferences} reads from. */
    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean writePreferences(SharedPreferences.Editor prefs)
    {
        ParameterStorage.saveToEditor(this, "Grid", prefs);
        return true;
    }

    /** Draws the grid (lines or dots) over the given area, clipped to the
     *  viewport bounds. Skipped when the grid is hidden or its spacing would
     *  be too small on screen. */
    public void drawGrid(ShapeDrawer drawer, Viewport viewport,
        float gridLeft, float gridRight, float gridTop, float gridBottom)
    {
        if (!showGrid)
            return;
        final float gridSize  = gridSpacing;
        final float limit
            = App.getDisplaySize() / 40.0f;

        // Below 1/40 of the display size per step the lines would crowd together, so nothing is
        // drawn.
        final float minUnavoidableDiff = viewport.toViewLength(gridSize);
        if (minUnavoidableDiff < limit)
            return; // grid spacing too small on screen

        Bounds bounds = viewport.getBounds();
        final float bl = bounds.left;
        final float br = bounds.right;
        final float bt = bounds.top;
        final float bb = bounds.bottom;

        float x     = roundToStepOffset(gridLeft, gridSize, boundsOffsetX);
        // Rounding can land one step before the area's left edge; stepping forward keeps the first
        // line inside it.
        if (x < gridLeft)
            x      += gridSize;
        if (gridLeft < bl)
            x      += ((int) (((bl - gridLeft) / gridSize) + 0.5f)) * gridSize;
        if (br < gridRight)
            gridRight = br;

        float y     = roundToStepOffset(gridTop, gridSize, boundsOffsetY);
        if (y < gridTop)
            y      += gridSize;
        if (gridTop < bt)
            y      += ((int) (((bt - gridTop) / gridSize) + 0.5f)) * gridSize;
        if (bb < gridBottom)
            gridBottom = bb;

        drawer.setPaint(gridPaint);
        if (gridStyle == GridStyle.Dots)
        {
            // Dots are drawn as points, so a stroke width of a twentieth of the spacing gives them
            // a visible size; the width is reset to the hairline 0 afterwards.
            gridPaint.setStrokeWidth(gridSize / 20.0f);
            final Canvas canvas  = drawer.getCanvas();
            while (x <= gridRight)
            {
                for (float yLine = y; yLine <= gridBottom; yLine += gridSize)
                    canvas.drawPoint(x, yLine, gridPaint);
                x += gridSize;
            }
            gridPaint.setStrokeWidth(0);
        }
        else
        {
            while (x <= gridRight)
            {
                drawer.drawLine(x, gridTop, x, gridBottom);
                x += gridSize;
            }
            while (y <= gridBottom)
            {
                // Horizontal lines still span from the original gridLeft, which is not clamped to
                // the bounds the way gridRight is.
                drawer.drawLine(gridLeft, y, gridRight, y);
                y += gridSize;
            }
        }
        drawer.useBasePaint();
    }

    /** Whether the grid overlay is drawn. */
    public boolean isShowGrid()
    {
        return showGrid;
    }

    /** Whether drawing snap is active: {@link #snapX} / {@link #snapY}
     *  round positions to the grid. Does not gate the visual
     *  {@link #showGrid} overlay. */
    public boolean isSnapToGrid()
    {
        return snapToGrid;
    }

    /** Number of rotation divisions used when {@link #rotationSnap} is on
     *  (default 8). */
    public int getDivisions()
    {
        return divisions;
    }

    /** Whether the divisions overlay is drawn. */
    public boolean isShowDivisions()
    {
        return showDivisions;
    }

    /** Whether snap-to-rotation is active: {@link #snapRotation} rounds
     *  angles to the nearest division. */
    public boolean isRotationSnap()
    {
        return rotationSnap;
    }

    /** Returns the snapped X coordinate for a position (or the input
     *  unchanged when snap is disabled or the grid size is 0). */
    public float snapX(float x)
    {
        return snapToGrid && gridSpacing > 0 ? roundToStepOffset(x, gridSpacing, boundsOffsetX) : x;
    }

    /** Returns the snapped Y coordinate (vertical sibling of
     *  {@link #snapX}). */
    public float snapY(float y)
    {
        return snapToGrid && gridSpacing > 0 ? roundToStepOffset(y, gridSpacing, boundsOffsetY) : y;
    }

    /** Returns the rotation snapped to the nearest of {@link #divisions}
     *  equal sectors (or the input unchanged when rotation snap is
     *  off). */
    public float snapRotation(float angle)
    {
        // Example: 8 divisions give 45-degree steps, so 50 degrees snaps to 45. With 0 divisions
        // the step would be infinite, but the editor only allows at least 4.
        return rotationSnap ? roundToStep(angle, 360f / divisions) : angle;
    }

    /** Quantises {@code length} to the nearest grid step when snap-to-grid
     *  is on and the grid size is above 0 (otherwise unchanged). */
    public float snapToGridSize(float length)
    {
        return snapToGrid && gridSpacing > 0 ? roundToStep(length, gridSpacing) : length;
    }

    /** Populates this instance from {@code bundle} at {@code key}, with the
     *  bounds read from the {@code ".Bounds"} sub-key. Always returns
     *  {@code this}. */
    public GridSettings load(String key, Bundle bundle)
    {
        String bounds_key = key + ".Bounds";
        // The bounds are restored before the parameters so that updateOffsets, triggered while
        // loading, sees the restored bounds.
        bounds = Placement.restore(bounds_key, bundle);
        ParameterStorage.loadFromBundle(this, key, bundle);
        return this;
    }

    /** Refreshes the cached {@link #boundsOffsetX} / {@link #boundsOffsetY}:
     *  the user offset plus, when bounds and an anchor exist, the offset of
     *  the aligned point of the bounds. */
    public void updateOffsets()
    {
        boundsOffsetX = offsetXPx;
        boundsOffsetY = offsetYPx;
        if (bounds != null)
        {
            Placement placement = this.bounds;
            // A null anchor means this alignment adds no page point, leaving only the user offset.
            final Anchor anchor = pageAlign.toAnchor();
            if (anchor != null)
            {
                Location loc = placement.locate(anchor);
                boundsOffsetX += loc.offset.first;
                boundsOffsetY += loc.offset.second;
            }
        }
    }
}
