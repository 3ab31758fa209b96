// Stand-in for androidx.recyclerview.widget.RecyclerView (an AAR that needs the Android Gradle
// build): a scrolling view that creates and binds one holder per item, in a list or a grid.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical scrolling view of an adapter's items: one holder per item, laid out by the layout
 * manager's column count (1 for a list), from the bottom when the list is reversed.
 */
public class RecyclerView extends ScrollView {

    public static final long NO_ID = -1;
    public static final int NO_POSITION = -1;

    private final ItemPanel panel;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    /** Set by setAdapter: the items are bound at the next measure, as the real view does. */
    private boolean stale;

    public RecyclerView(Context context) {
        super(context);
        setFillViewport(true);
        panel = new ItemPanel(context);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** A size hint only: the items are measured either way. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        // A manager already used by another view is accepted here; androidx throws
        // IllegalArgumentException.
        layoutManager = layout;
        panel.requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        stale = true;
        panel.requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Scrolls just far enough to show the item at position. */
    public void scrollToPosition(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                if (position < 0 || position >= holders.size()) {
                    return;
                }
                View item = holders.get(position).itemView;
                int top = panel.getTop() + item.getTop();
                int bottom = panel.getTop() + item.getBottom();
                if (top < getScrollY()) {
                    scrollTo(0, top);
                } else if (bottom > getScrollY() + getHeight()) {
                    scrollTo(0, bottom - getHeight());
                }
            }
        });
    }

    int getSpanCount() {
        return layoutManager instanceof GridLayoutManager ? ((GridLayoutManager) layoutManager).getSpanCount() : 1;
    }

    boolean isReversed() {
        return layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).getReverseLayout();
    }

    void rebuild() {
        stale = false;
        panel.removeAllViews();
        holders.clear();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            insert(i);
        }
    }

    void insert(int position) {
        ViewHolder holder = adapter.onCreateViewHolder(panel, adapter.getItemViewType(position));
        holder.itemViewType = adapter.getItemViewType(position);
        holder.recyclerView = this;
        holders.add(position, holder);
        panel.addView(holder.itemView, position);
        adapter.onBindViewHolder(holder, position);
    }

    void remove(int position) {
        holders.remove(position).recyclerView = null;
        panel.removeViewAt(position);
    }

    /** Binds the item again, with a new holder if its view type changed. */
    void rebind(int position) {
        if (holders.get(position).itemViewType != adapter.getItemViewType(position)) {
            remove(position);
            insert(position);
        } else {
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }

    void move(int fromPosition, int toPosition) {
        ViewHolder holder = holders.remove(fromPosition);
        panel.removeViewAt(fromPosition);
        holders.add(toPosition, holder);
        panel.addView(holder.itemView, toPosition);
    }

    int positionOf(ViewHolder holder) {
        return holders.indexOf(holder);
    }

    /** Lays the items out in getSpanCount() equal columns, row by row. */
    private class ItemPanel extends ViewGroup {

        ItemPanel(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (stale) {
                rebuild();
            }
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int span = getSpanCount();
            int cellWidth = width / span;
            int height = 0;
            int rowHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // In a grid every item is forced to the full cell width whatever its layout width,
                // where androidx's grid still honours WRAP_CONTENT within the cell.
                int childWidthSpec = span > 1 ? MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY)
                        : getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, lp.width);
                child.measure(childWidthSpec, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, lp.height));
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                if (i % span == span - 1 || i == getChildCount() - 1) {
                    height += rowHeight;
                    rowHeight = 0;
                }
            }
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int span = getSpanCount();
            int cellWidth = (r - l) / span;
            boolean reversed = isReversed();
            int y = reversed ? b - t : 0;
            for (int row = 0; row * span < getChildCount(); row++) {
                int rowHeight = 0;
                for (int i = row * span; i < Math.min(getChildCount(), (row + 1) * span); i++) {
                    rowHeight = Math.max(rowHeight, getChildAt(i).getMeasuredHeight());
                }
                int top = reversed ? y - rowHeight : y;
                for (int i = row * span; i < Math.min(getChildCount(), (row + 1) * span); i++) {
                    View child = getChildAt(i);
                    int left = (i - row * span) * cellWidth;
                    child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                }
                y = reversed ? top : top + rowHeight;
            }
        }
    }

    /** Decides how the items are arranged. */
    public abstract static class LayoutManager {
    }

    /** Holds the view of one item. */
    public abstract static class ViewHolder {

        public final View itemView;
        int itemViewType;
        RecyclerView recyclerView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The holder's item position, or NO_POSITION when it is not shown. */
        public final int getPosition() {
            return recyclerView == null ? NO_POSITION : recyclerView.positionOf(this);
        }
    }

    /** Supplies the items and their holders, and reports changes to the view that shows them. */
    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public long getItemId(int position) {
            return NO_ID;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        /** Stable ids only serve item animations, which this view does not run. */
        public void setHasStableIds(boolean hasStableIds) {
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Every holder is rebuilt and bound at once, where androidx waits for its next
                // layout pass.
                recyclerView.rebuild();
            }
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            if (recyclerView != null && !recyclerView.stale) {
                for (int i = positionStart; i < positionStart + itemCount; i++) {
                    recyclerView.rebind(i);
                }
            }
        }

        public final void notifyItemInserted(int position) {
            if (recyclerView != null && !recyclerView.stale) {
                // The new holder is created and bound at once; androidx does so at its next layout
                // pass.
                recyclerView.insert(position);
            }
        }

        public final void notifyItemRemoved(int position) {
            if (recyclerView != null && !recyclerView.stale) {
                recyclerView.remove(position);
            }
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            if (recyclerView != null && !recyclerView.stale) {
                recyclerView.move(fromPosition, toPosition);
            }
        }
    }
}
