package com.pelretix.vectordraw.shape;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.icon.IconEntry;
import com.pelretix.vectordraw.thing.ThingView;

/**
 * Recycler view grid of selectable icons.
 */
public abstract class ShapeGridPanel {
    private final RecyclerView recycler;
    private final ShapeDrawable highlight;
    private final PointMarker thing;
    private final View.OnClickListener clickListener;
    private final View.OnLongClickListener longClickListener;
    /**
     * -1 means no item is selected, so no icon gets highlighted.
     */
    private int selectedId = -1;

    /**
     * Shape grid panel constructor.
     *
     * @param context     Android context.
     * @param columns     Number of grid columns.
     * @param strokeWidth Stroke width.
     * @param textScale   Text scale.
     * @param iconScale   Icon scale.
     * @param selectId    Selected item value.
     */
    public ShapeGridPanel(Context context, int columns, float strokeWidth, float textScale, float iconScale, int selectId) {
        this.thing = new PointMarker(iconScale, strokeWidth, textScale);
        this.recycler = new RecyclerView(context);
        this.recycler.setHasFixedSize(true);
        this.recycler.setLayoutManager(new GridLayoutManager(context, columns));
        this.recycler.setAdapter(new GridAdapter());
        this.selectedId = selectId;
        // Only positive ids trigger the scroll; the list is searched for the first code point at
        // or past the selection.
        if (selectId > 0) {
            // Find the item in the set
            int n = getItemCount();
            for (int i = 0; i < n; i++) {
                // Stops at the first code point not below the selected one, so a missing id
                // scrolls to the next higher entry.
                if (getItem(i).getCodepoint() >= selectedId) {
                    // Scroll the item into view
                    this.recycler.scrollToPosition(i);
                    break;
                }
            }
        }
        // Rounded highlight with 16 pixel radii on all four corners, shown only while an item is
        // pressed.
        this.highlight = new ShapeDrawable(new RoundRectShape(new float[]{16, 16, 16, 16, 16, 16, 16, 16}, null, null));
        this.highlight.getPaint().setColor(App.HIGHLIGHT_COLOR);
        this.clickListener = new View.OnClickListener() {

            public void onClick(View view) {
                // The tag holds the adapter position set when the item is bound; any other tag is
                // ignored.
                Object tag = view.getTag();
                if (tag instanceof Integer) {
                    onItemClick((int) (Integer) tag);
                }
            }

        };
        this.longClickListener = new View.OnLongClickListener() {

            public boolean onLongClick(View view) {
                Object tag = view.getTag();
                if (tag instanceof Integer) {
                    return onItemLongClick((int) (Integer) tag);
                }
                // Reports the long click as unhandled when no position tag is present.
                return false;
            }

        };
    }

    public abstract IconEntry getItem(int position);

    public abstract int getItemCount();

    public View getView() {
        return this.recycler;
    }

    public void refresh() {
        this.recycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Called when a grid item is clicked - the tag is the index (0..n) of the affected item
     *
     * @param index Item index.
     */
    public abstract void onItemClick(int index);

    /**
     * Called when a grid item is long-clicked - the tag is the index (0..n) of the affected item
     *
     * @param index Item index.
     */
    public abstract boolean onItemLongClick(int index);

    /**
     * Shape adapter.
     */
    public class GridAdapter extends RecyclerView.Adapter<ShapeHolder> {

        @Override
        public ShapeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ShapeHolder(recycler.getContext());
        }
        
        @Override
        public void onBindViewHolder(ShapeHolder holder, int position) {
        	holder.bindItem(position, getItem(position));
        }

        @Override
        public int getItemCount() {
            return ShapeGridPanel.this.getItemCount();
        }
        
        @Override
        public long getItemId(int position) {
            // Uses the code point as a stable id for each entry.
            return getItem(position).getCodepoint();
        }
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

    }

    /**
     * Shape holder.
     */
    public class ShapeHolder extends RecyclerView.ViewHolder {
        private ThingView view;
        /**
         * Each holder keeps one model and state and swaps the icon on bind instead of building new
         * ones.
         */
        private PathIconShape model = new PathIconShape(null);
        private PointMarker.SavedState userObject = new PointMarker.SavedState(model);

        /**
         * Shape holder constructor.
         *
         * @param parent Parent Android context.
         */
        public ShapeHolder(Context parent) {
            super(new ThingView(parent, ThingView.SizeMode.WrapThing));
            this.view = (ThingView) itemView;
            // Every holder shares the panel's single marker, so icon scale and stroke width match
            // across the grid.
            this.view.setThing(thing);
            this.view.setUserObject(userObject);
            this.view.setOnClickListener(clickListener);
            this.view.setOnLongClickListener(longClickListener);
            // Create tinted drawable for background touch feedback
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed}, highlight);
            // The wildcard state gives no background when the item is not pressed.
            drawable.addState(StateSet.WILD_CARD, null);
            this.view.setBackgroundDrawable(drawable);
        }
        
        public void bindItem(int position, IconEntry iconEntry) {

            // Stores the position for the click listeners to read back.
            this.view.setTag(position);
            this.model.setIcon(iconEntry);
            // The highlight is set from the selected id, not from the position.
            this.userObject.setHighlighted(selectedId == model.getIcon().getCodepoint());

        }
    }
}
