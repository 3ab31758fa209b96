/*
 * Builds a fixed table of thing views from an abstract item source and routes taps on them back to
 * the subclass by index. The constructor asks getCount, getThing and getItem for every position
 * and wraps each thing in a ThingView tagged with its index and given a pressed-state highlight.
 * It then feeds the views to RowLayout, which fills rows left to right. Click and long-click
 * listeners read the tag back and call onItemClick or onItemLongClick. The set of cells never
 * changes after construction; invalidateCell only redraws an existing cell.
 */
package com.pelretix.vectordraw.controls;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.thing.ThingView;

/**
 * A grid of thing views, laid out in rows of a fixed number of columns.
 */
public abstract class ItemGrid {

    RowLayout layout;
    /**
     * Holds the views in index order so invalidateCell can find a cell by its position.
     */
    View[] cells;

    public ItemGrid(final Context context, int columns) {
        layout = new RowLayout(context, columns);

        final View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View v) {
                // Only views tagged with an Integer are handled; the tag is the cell position set
                // during construction.
                Object tag = v.getTag();
                if (tag instanceof Integer)
                    ItemGrid.this.onItemClick((Integer) tag);
            }
        };

        final View.OnLongClickListener longListener = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof Integer)
                    return ItemGrid.this.onItemLongClick((Integer) tag);
                else
                    return false;
            }
        };

        // Create a rounded rectangle shape to indicate pressed grid cells.
        float roundCorner = 16.0f;
        // All eight radii are equal, so every corner of the highlight is rounded with radius 16.
        float[] outerRadii = new float[]{
                roundCorner, roundCorner, roundCorner, roundCorner,
                roundCorner, roundCorner, roundCorner, roundCorner};
        RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
        ShapeDrawable sd = new ShapeDrawable(rr);
        sd.getPaint().setColor(App.HIGHLIGHT_COLOR);

        // getCount, getThing and getItem run here, inside the base constructor and before any
        // subclass constructor body, so they must not rely on fields that the subclass sets
        // itself.
        cells = new View[getCount()];
        for (int i = 0; i < getCount(); ++i) {
            ThingView v = new ThingView(context, ThingView.SizeMode.WrapThing);
            v.setThing(getThing(i));
            v.setUserObject(getItem(i));
            v.setTag(i);
            v.setOnClickListener(listener);
            v.setOnLongClickListener(longListener);
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_pressed}, sd);
            // Empty drawable for normal state.
            sld.addState(StateSet.WILD_CARD, null);
            v.setBackgroundDrawable(sld);
            cells[i] = v;
        }
        for (int i=0; i< cells.length; ++i){
            layout.addCell(cells[i]);
        }

    }

    public abstract int getCount();
    public abstract ShapeThing getThing(int position);
    public abstract Object getItem(int position);
    public abstract boolean onItemClick(int position);

    /**
     * By default the long click is declined and reported as unhandled.
     */
    public boolean onItemLongClick(int position){
        return false;
    }

    public View getView() {
        return layout;
    }

    /**
     * Positions outside 0 to cells.length - 1 are ignored instead of throwing.
     */
    public void invalidateCell(int position){
        if(position >= 0 && position < cells.length)
            cells[position].invalidate();
    }

    // -----------------------------------------
    // Inner class

    /**
     * A table layout that arranges cells in rows of a fixed number of columns.
     */
    public static class RowLayout extends TableLayout {

        private TableRow currentRow = null;
        private final int columns;

        public RowLayout(Context context, int columns) {
            super(context);
            this.columns = columns;
        }

        /**
         * Each cell goes into the open row, and a new row is started when none is open. Once the
         * row holds columns children it is closed, so the next cell starts a fresh row. Example:
         * columns 3 and seven cells give rows of 3, 3 and 1. With columns 1 every cell gets its
         * own row; with 0 or less the count never matches and all cells share one row.
         */
        public void addCell(View cell) {
            if (currentRow == null) {
                currentRow = new TableRow(getContext());
                currentRow.addView(cell);
                addView(currentRow);
                if (currentRow.getChildCount() == columns)
                    currentRow = null;
            } else {
                currentRow.addView(cell);
                // The row is closed as soon as it holds the given number of columns.
                if (currentRow.getChildCount() == columns)
                    currentRow = null;
            }
        }
    }
}
