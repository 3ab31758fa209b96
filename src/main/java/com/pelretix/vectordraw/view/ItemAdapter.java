/*
 * Wraps a ListView around a BaseAdapter that hands count, items and row views to the abstract
 * methods. A tap calls onItemSelected and then the listener, and a long press goes only to the
 * listener. notifyDataChanged lets the subclass refresh before the list rebinds, and the scroll
 * state methods save and restore the first visible row.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A scrolling list of rows (files, fonts, recents, features). Subclasses give the count and build
 * or rebind the row views; the list recycles rows through reuse and reports taps to an
 * ItemClickListener.
 */
public abstract class ItemAdapter {

    /**
     * Receives taps on the rows, with the row's position and its getItem value.
     */
    public static abstract class ItemClickListener {
        /**
         * The list ignores the return value of a tap.
         */
        public abstract boolean onItemClick(int position, Object item);

        /**
         * True consumes the long press.
         */
        public abstract boolean onItemLongClick(int position, Object item);
    }

    /**
     * First visible row and its top offset, so a list can be put back where it was.
     */
    public static class ScrollState {
        /**
         * Adapter position of the first visible row.
         */
        int position = 0;
        /**
         * Pixel offset of that row from the list's top padding; it is negative when the row is
         * partly scrolled off.
         */
        int top = 0;
    }

    private final Context context;
    private final ListView listView;
    private final BaseAdapter adapter;
    /**
     * While this is null, taps only reach onItemSelected and long presses are not consumed.
     */
    private ItemClickListener listener = null;

    public ItemAdapter(Context context) {
        this.context = context;
        this.listView = new ListView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Inside a scrolling dialog (no height limit) the list is as tall as all its rows.
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                    // A very large AT_MOST bound makes the ListView measure the height of all its
                    // rows. The shift keeps the value inside the size bits of a MeasureSpec, since
                    // the mode takes the top two bits.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        this.adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return ItemAdapter.this.getCount();
            }

            @Override
            public Object getItem(int position) {
                return ItemAdapter.this.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are just positions, so they do not stay the same when rows are added or
                // removed.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is kept when the subclass can rebind it, else a new one is built.
                if (convertView != null && reuse(convertView, ItemAdapter.this.context, position)) {
                    return convertView;
                }
                return createView(ItemAdapter.this.context, position);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The subclass hears of the tap first; the listener then gets getItem's value,
                // which is null by default.
                onItemSelected(position);
                if (listener != null) {
                    listener.onItemClick(position, getItem(position));
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener, the long press is left unconsumed.
                return listener != null && listener.onItemLongClick(position, getItem(position));
            }
        });
    }

    public abstract int getCount();

    /**
     * The value handed to the click listener; null unless a subclass gives one.
     */
    public Object getItem(int position) {
        return null;
    }

    public abstract View createView(Context context, int position);

    /**
     * Rebinds a recycled row to the given position; false makes the list build a new row.
     */
    public abstract boolean reuse(View view, Context context, int position);

    public abstract void onItemSelected(int position);

    /**
     * Called after the data changed, before the list redraws its rows.
     */
    public abstract void onRefresh();

    public View getView() {
        return listView;
    }

    public void notifyDataChanged() {
        // The subclass updates its data first, so getCount and the row views read the new state
        // when the list asks.
        onRefresh();
        adapter.notifyDataSetChanged();
        // A detached list misses the notice; this makes it lay its rows out anew when attached.
        listView.requestLayout();
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setDivider(Drawable divider) {
        listView.setDivider(divider);
    }

    public void setDividerHeight(int height) {
        listView.setDividerHeight(height);
    }

    public void setSelection(int position) {
        listView.setSelection(position);
    }

    /**
     * Fills the given state (or a new one when it is null) with the current scroll position.
     */
    public ScrollState saveScrollState(ScrollState state) {
        if (state == null) state = new ScrollState();
        state.position = listView.getFirstVisiblePosition();
        View first = listView.getChildAt(0);
        // Measured from the padding, because setSelectionFromTop adds the padding back. For
        // example, a row top at 4 px with 10 px padding is stored as -6.
        state.top = first == null ? 0 : first.getTop() - listView.getPaddingTop();
        return state;
    }

    public void restoreScrollState(ScrollState state) {
        if (state != null) {
            // A null state leaves the scroll position as it is.
            listView.setSelectionFromTop(state.position, state.top);
        }
    }
}
