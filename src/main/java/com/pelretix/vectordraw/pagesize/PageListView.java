/*
 * Shows a list of page sizes in a ListView, with each row giving the size's key as a bold title,
 * its description below it and a gear button on the right. PageAdapter reads rows from an ItemList
 * that can be swapped at any time. PageItemView rows are reused when they belong to the same
 * context. Taps, long presses and the gear button all go to a PageListener along with the page and
 * its position. The gear button reaches the listener through longPressAt, using the row's view id,
 * which holds the row position.
 */
package com.pelretix.vectordraw.pagesize;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.store.ItemList;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.ModeButton;
import com.pelretix.vectordraw.controls.ShapeDrawer;

public class PageListView {

    private ListView listView = null;
    private PageAdapter adapter = null;
    /**
     * May be null; every callback checks it before use, so setting it to null silences the list
     * while the installed item listeners stay in place.
     */
    private PageListener listener = null;

    public PageListView(Context context, ItemList<PageSize> source, PageListener listener) {

        super();

        listView = new ListView(context);
        adapter = new PageAdapter(context, source);
        {
            // Highlight the pressed list item
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(App.HIGHLIGHT_COLOR));
            // Empty drawable for normal state.
            sld.addState(StateSet.WILD_CARD, null);
            listView.setSelector(sld);
        }
        // Add a narrow divider line between items.
        listView.setDivider(new ColorDrawable(App.dividerColor));
        // The divider height is in pixels.
        listView.setDividerHeight(2);

        listView.setAdapter(adapter);

        // With a null listener, no item listeners are installed until setListener is called with
        // one.
        if (listener != null)
            setListener(listener);
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Does nothing when no listener is set or when the position is at or past the end of the
     * source.
     */
    public void longPressAt(int position) {
        if (listener != null) {
            PageSize item = adapter.getPage(position);
            if (item != null)
                listener.onPageLongClick(item, position);
        }
    }

    public void setPageSource(ItemList<PageSize> source) {
        adapter.setSource(source);
    }

    public void setListener(PageListener listener) {
        this.listener = listener;

        if (listener != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (PageListView.this.listener != null) {
                        PageSize item = adapter.getPage(position);
                        if (item != null)
                            PageListView.this.listener.onPageClick(item, position);
                    }
                }
            });

            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    if (PageListView.this.listener != null) {
                        PageSize item = adapter.getPage(position);
                        // Returns the listener's answer so the ListView knows whether the long
                        // press was consumed; with no page or no listener it returns false.
                        if (item != null)
                            return PageListView.this.listener.onPageLongClick(item, position);
                    }
                    return false;
                }
            });
        }
    }

    private class PageAdapter extends BaseAdapter {
        private Context context;
        private ItemList<PageSize> source;

        public PageAdapter(Context context, ItemList<PageSize> source) {
            this.context = context;
            this.source = source;
        }

        /**
         * Returns null for a null source or for a position at or past its size.
         */
        public PageSize getPage(int i) {
            return source != null && i < source.size() ? source.getItem(i) : null;
        }

        public void setSource(ItemList<PageSize> source){
            this.source = source;
            // Tells the ListView to rebuild its rows from the new source.
            adapter.notifyDataSetChanged();
        }
        public int getCount() {
            return source == null ? 0 : source.size();
        }

        public Object getItem(int i) {
            return source != null && i < source.size() ? source.getItem(i) : null;
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * A recycled PageItemView is reused only if rebind accepts it. Rebound views keep the menu
         * button they were built with, so only new views get one added.
         */
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            PageSize page = getPage(i);
            View ret = null;
            if (convertView != null && convertView instanceof PageItemView)
                if (((PageItemView) convertView).rebind(context, i, page))
                    ret = convertView;
            if (ret == null) {
                // The recycled view can't be reused, so make a new one.
                PageItemView v = new PageItemView(context, i, page);
                v.addMenuButton(context, PageListView.this);
                ret = v;
            }
            return ret;
        }
    }

    static class PageItemView extends RelativeLayout {

        private TextView titleView;
        private TextView subtitleView;
        private ModeButton menuButton = null;

        public PageItemView(Context context, int position, PageSize item) {
            super(context);

            // The padding is a fraction of the display size found by integer division; a display
            // size of 1080 gives 6 pixels.
            int margin = App.getDisplaySize() / 180;
            setPadding(margin, margin, margin, margin);

            LinearLayout stack = new LinearLayout(context);
            stack.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lpStretchAcross = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(26));
            titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            stack.addView(titleView, lpStretchAcross);

            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(22));
            subtitleView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            subtitleView.setGravity(Gravity.CENTER_HORIZONTAL);
            stack.addView(subtitleView, lpStretchAcross);

            RelativeLayout.LayoutParams positionRelative = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            positionRelative.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(stack, positionRelative);

            // The view id holds the row position, which the menu button reads back to report which
            // page it belongs to.
            setId(position);

            titleView.setText(item.getKey());
            subtitleView.setText(item.describe());
        }

        protected void addMenuButton(final Context context, final PageListView list) {
            float buttonSize = Sizes.getHandleSize();

            // The menu button behaves like a long press on its row.
            ActionItem menuAction = new ActionItem(1, "Menu") {
                @Override
                public void perform() {
                    list.longPressAt(PageItemView.this.getId());
                }
            };

            Indicator menuIndicator = new Indicator(
                    buttonSize, Sizes.getThickLineWidth(), Sizes.getBoldLineWidth()) {

                @Override
                public void draw(ShapeDrawer d) {
                    d.setFillStyle();
                    d.drawGearWheel(getExtent()
                            * Sizes.getDefaultOpacity());
                }
            };

            menuButton = new ModeButton(context, menuAction, menuIndicator, -3355444 /* LTGREY */);
            int roundedButtonSize = Math.round(buttonSize);
            RelativeLayout.LayoutParams menuLayout = new RelativeLayout.LayoutParams(roundedButtonSize, roundedButtonSize);
            menuLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            menuLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            addView(menuButton, menuLayout);
        }

        public boolean rebind(Context context, int position, PageSize item) {
            // A view made for a different context is not reused; returning false makes the adapter
            // build a new one.
            if (context != getContext())
                return false;

            setId(position);

            titleView.setText(item.getKey());
            subtitleView.setText(item.describe());
            return true;
        }
    }

    /**
     * The list ignores the result of onPageClick, while the result of onPageLongClick tells the
     * ListView whether the long press was handled.
     */
    public static abstract class PageListener {
        abstract public boolean onPageClick(PageSize item, int position);

        abstract public boolean onPageLongClick(PageSize item, int position);
    }
}
