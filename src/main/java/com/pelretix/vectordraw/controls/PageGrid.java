/*
 * Shows items from an abstract source as a scrolling grid of ThingView thumbnails and reports taps
 * by position. ThumbnailGridView wires up a GridAdapter that pulls counts, things and items from
 * the outer PageGrid, reusing recycled ThingViews where it can. Column width comes from the first
 * thing, and onMeasure pads the grid so the columns sit centered. That centering depends on
 * setNumColumns and setHorizontalSpacing being overridden to remember their values. refresh makes
 * the grid rebuild its visible cells from the source.
 */
package com.pelretix.vectordraw.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.thing.ThingView;

public abstract class PageGrid {

    final ThumbnailGridView gridView;

    public PageGrid(Context context) {
        super();
        // The grid's constructor already calls getCount2 and getThing(0), so the subclass
        // implementations run before the subclass's own constructor body.
        gridView = new ThumbnailGridView(context);
    }

    public View getView2() {
        return gridView;
    }

    public abstract int getCount2();

    public abstract ShapeThing getThing(int position);

    public abstract Object getItem2(int position);

    public void refresh() {
        gridView.invalidateViews();
    }

    public boolean onItemClick2(int position) {
        return false;
    }

    public boolean onItemLongClick2(int position) {
        return false;
    }

    public class ThumbnailGridView extends GridView {
        /**
         * Stays null until getInLayout builds the wrapper the first time.
         */
        protected RelativeLayout wrapper = null;
        /**
         * When true, onMeasure recenters the columns by adjusting the padding.
         */
        protected boolean fitColumns = true;
        /**
         * Last value passed to setHorizontalSpacing; it is added to each column width when
         * centering.
         */
        protected int spacing = 0;
        /**
         * Last value passed to setNumColumns; with AUTO_FIT the measured width decides the column
         * count.
         */
        protected int numColumns = GridView.AUTO_FIT;
        protected final GridAdapter adapter;

        ThumbnailGridView(Context context) {
            super(context);

            // Create a rounded rectangle shape to indicate pressed grid cells.
            float roundCorner = 16.0f;
            float[] outerRadii = new float[]{
                    roundCorner, roundCorner, roundCorner, roundCorner,
                    roundCorner, roundCorner, roundCorner, roundCorner};
            RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
            ShapeDrawable sd = new ShapeDrawable(rr);
            sd.getPaint().setColor(App.HIGHLIGHT_COLOR);
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_pressed}, sd);
            // Empty drawable for normal state.
            sld.addState(StateSet.WILD_CARD, null);
            setSelector(sld);

            setGravity(Gravity.CENTER);

            setBackgroundColor(Color.WHITE);

            adapter = new GridAdapter();
            setAdapter(adapter);

            // Every column takes the width of the first thing, rounded to the nearest pixel; with
            // an empty source the default column width is kept.
            if (PageGrid.this.getCount2() > 0) {
                int w = (int) (PageGrid.this.getThing(0).getWidth() + 0.5f);
                setColumnWidth(w);
            }
            setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The result of onItemClick2 is dropped, since this listener returns nothing.
                    PageGrid.this.onItemClick2(position);
                }
            });
            setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                    return PageGrid.this.onItemLongClick2(position);
                }
            });
        }

        /**
         * Wraps a grid view in a centering relative layout. This layout is returned only the first time.
         */
        public RelativeLayout getInLayout() {
            // A second call returns null because the grid already has the wrapper as its parent,
            // and a view can only be added to one parent.
            if (wrapper != null)
                return null;

            wrapper = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams posInCentre =
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.FILL_PARENT);
            posInCentre.addRule(RelativeLayout.CENTER_IN_PARENT);
            wrapper.addView(this, posInCentre);
            return wrapper;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

            // Measures once with no padding to learn the available width, then pads and measures
            // again. Example: width 1000, thing width 199.6 and spacing 10 give size 210, so
            // AUTO_FIT fits 4 columns with a total of 840, and the left and top padding become 80.
            // When the columns fill or exceed the width, the padding stays 0.
            if (PageGrid.this.getCount2() > 0 && fitColumns) {
                // This trick tweaks the padding of the grid
                // so that the grid elements are centered in the panel,
                // regardless of the number per row.
                setStretchMode(GridView.NO_STRETCH);
                setNumColumns(numColumns);
                setPadding(0, 0, 0, 0);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                int viewWidth = getMeasuredWidth();
                int size =
                        (int) (PageGrid.this.getThing(0).getWidth() + 0.5f) + spacing;
                int cols = numColumns == GridView.AUTO_FIT
                        ? viewWidth / size
                        : numColumns;
                int totalWidth = size * cols;
                int singleSidePadding = (viewWidth - totalWidth) / 2;
                if (viewWidth > totalWidth)
                    setPadding(singleSidePadding, singleSidePadding, 0, 0);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public void setHorizontalSpacing(int horizontalSpacing) {
            // Must trap this so we can tweak the horizontal spacing later, when centering columns.
            spacing = horizontalSpacing;
            super.setHorizontalSpacing(horizontalSpacing);
        }

        @Override
        public void setNumColumns(int cols) {
            // Must trap this so we can tweak the number of columns later, when centering columns.
            numColumns = cols;
            super.setNumColumns(cols);
        }

        class GridAdapter extends BaseAdapter {
            public GridAdapter() {
                super();
            }

            public int getCount() {
                return PageGrid.this.getCount2();
            }

            public Object getItem(int i) {
                return PageGrid.this.getItem2(i);
            }

            public long getItemId(int i) {
                // Ids are simply the positions.
                return i;
            }

            public View getView(int i, View convertView, ViewGroup viewGroup) {
                // A recycled ThingView is rebound to the new position and item; anything else is
                // replaced by a fresh view that wraps its thing.
                if (convertView != null && convertView instanceof ThingView) {
                    ThingView v = (ThingView) convertView;
                    v.setThing(PageGrid.this.getThing(i));
                    v.setUserObject(PageGrid.this.getItem2(i));
                    return v;
                } else {
                    ThingView v = new ThingView(getContext(), ThingView.SizeMode.WrapThing);
                    v.setThing(PageGrid.this.getThing(i));
                    v.setUserObject(PageGrid.this.getItem2(i));
                    return v;
                }
            }
        } // class GridAdapter
    }
}
