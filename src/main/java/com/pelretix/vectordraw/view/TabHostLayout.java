/*
 * Vertical layout with a horizontally scrolling strip of clickable tab labels above a frame that
 * holds tab content. The first addTab call builds the strip and the content container. Each Tab
 * gets its position as both index and label view id, and tabAt later finds a tab by looking up
 * that id in the strip. Selecting a tab deselects the old one, hiding its content and restoring
 * its label colors, then lazily attaches and shows the new tab's content. Each step is reported to
 * the tab's TabListener. When the strip has spare width, it stretches narrow labels to fill it.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;

public class TabHostLayout extends LinearLayout {

    /**
     * Number of tabs added so far; it is also the index the next tab receives.
     */
    private int tabCount = 0;

    /**
     * -1 while no tab is selected.
     */
    private int currentIndex = -1;

    private TabStripScrollView tabStrip;

    private TabContentContainer tabContent;

    /**
     * Callbacks a caller overrides per tab. onTabAttached runs after the tab's content frame is
     * created and before it is added to the container, so a listener can fill it.
     */
    public static class TabListener {

        public void onTabAttached(Tab tab) { throw null; }

        public void onTabDetached(Tab tab) { }

        public void onTabSelected(Tab tab) {  }

        public void onTabDeselected(Tab tab) {  }
    }

    public static class TabContentContainer extends FrameLayout
    {
        public TabContentContainer(Context context) {
            super(context);
        }

        public void addContent(FrameLayout layout) {
            addView(layout, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        }

        public void removeContent(FrameLayout layout) {
            removeView(layout);
        }
    }

    /**
     * Holds a label and a lazily created content frame; content is non-null exactly while the tab
     * is attached.
     */
    public class Tab
    {
        private int index;

        private TabListener listener;

        private FrameLayout content;

        private TabLabelView labelView;

        private TextButton titleView;

        public Tab (CharSequence title, int index, TabListener tabListener) {
            this.index = index;
            listener = tabListener;
            content = null;
            // The label's view id equals the tab index, which tabAt relies on to find the tab.
            labelView = new TabLabelView(getContext(), index);
            LinearLayout labelLayout = new LinearLayout(getContext());
            titleView = new TextButton(getContext());
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.spToPx(22));
            titleView.setTextColor(App.tabTextColor);
            titleView.setBackgroundResource(0);
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCurrentTab(Tab.this.index);
                }
            });
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            labelLayout.addView(titleView, new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            labelView.setBackgroundColor(App.tabColor);
            labelView.addView(labelLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        private class TabLabelView extends FrameLayout {

            public TabLabelView(Context context, int index) {
                super(context);
                setId(index);
            }

            public Tab getTab() {
                return Tab.this;
            }
        }

        /**
         * Detaching first means a repeat call replaces the content frame instead of adding a
         * second one.
         */
        public final void attach() {
            detach();
            content = new FrameLayout(getContext());
            if(listener != null) listener.onTabAttached(this);
            tabContent.addContent(content);
        }

        /**
         * Does nothing if the tab was never attached; otherwise the listener is told before the
         * frame leaves the container.
         */
        public final void detach() {
            if(content != null) {
                if(listener != null) listener.onTabDetached(this);
                tabContent.removeContent(content);
                content = null;
            }
        }

        public FrameLayout getContent() {
            return content;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Only an attached tab is changed; the listener is told before its content is hidden.
         */
        public final void deselect() {
            if(content != null) {
                if(listener != null) listener.onTabDeselected(this);
                content.setVisibility(View.GONE);
                labelView.setBackgroundColor(App.tabColor);
                titleView.setTextColor(App.tabTextColor);
            }
        }

        /**
         * The first selection creates the content. The listener is called last, after the content
         * is visible and the label is highlighted.
         */
        public final void select() {
            if(content == null) attach();
            if(content != null) {
                content.setVisibility(View.VISIBLE);
                labelView.setBackgroundColor(App.tabSelectedColor);
                titleView.setTextColor(0xFFFFFFFF);
                if(listener != null) listener.onTabSelected(this);
            }
        }
    }

    public TabHostLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public class TabStripScrollView extends HorizontalScrollView {

        private LinearLayout strip;

        public TabStripScrollView(Context context) {
            super(context);
            strip = new LinearLayout(context);
            strip.setOrientation(HORIZONTAL);
            setFillViewport(true);
            setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
            setBackgroundColor(0xFF000000);
            addView(strip, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        }

        /**
         * Resets the id to the index, then adds the label with margins of 1 px on the left, top
         * and right and 4 px on the bottom.
         */
        public void addTabView(Tab tab) {
            tab.labelView.setId(tab.getIndex());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.setMargins(1, 1, 1, 4);
            strip.addView(tab.labelView, params);
            requestLayout();
        }

        /**
         * Returns null when no strip child has that id or the found view is not a tab label.
         */
        public Tab tabAt(int index) {
            View v = strip.findViewById(index);
            if(v instanceof Tab.TabLabelView) {
                return ((Tab.TabLabelView)v).getTab();
            }
            return null;
        }

        // Spreads spare width over the narrow tabs; the last tab absorbs the rounding difference
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Example: w=301 with labels 50, 60 and 150 wide gives idealWidth 100. The two narrow
            // labels sum to 110, contentWidth is 260 and spare is 41. totalWidth is 151 and
            // narrowTabWidth is 75. The laid-out total is 75+75+150=300, so the last tab gains 1.
            int idealWidth = w / tabCount;
            int contentWidth = 0;
            // Counts tabs narrower than the equal share; narrowWidthSum sums their widths.
            int narrowCount = 0;
            int totalWidth = 0;
            int narrowWidthSum =0;
            for(int i = 0; i < tabCount; i++) {
                Tab t = tabAt(i);
                if(t != null) {
                    int labelWidth = t.labelView.getMeasuredWidth();
                    contentWidth += labelWidth;
                    if(labelWidth < idealWidth) {
                        narrowWidthSum += labelWidth;
                        narrowCount++;
                    }
                }
            }
            // Keeps the division below from being by zero when no label is narrower than the equal
            // share.
            if(narrowCount == 0) narrowCount = 1;
            int spareWidth = w - contentWidth;
            totalWidth = narrowWidthSum + spareWidth;
            int narrowTabWidth = totalWidth / narrowCount;
            if(spareWidth > 0) {
                totalWidth = 0;
                for(int i = 0; i < tabCount; i++) {
                    Tab t = tabAt(i);
                    if(t != null) {
                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) t.labelView.getLayoutParams();
                        int labelWidth = t.labelView.getMeasuredWidth();
                        if(labelWidth < idealWidth) {
                            // The layout width is 2 less than the slot, matching the 1 px left and
                            // right margins, while totalWidth counts the whole slot.
                            layout.width = narrowTabWidth - 2;
                            totalWidth += narrowTabWidth;
                        } else {
                            layout.width = labelWidth - 2;
                            totalWidth += labelWidth;
                        }
                        t.labelView.setLayoutParams(layout);
                    }
                }
                if(totalWidth > w) {
                    Tab t = tabAt(tabCount - 1);
                    if(t != null) {
                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) t.labelView.getLayoutParams();
                        layout.width = layout.width - (totalWidth - w);
                        t.labelView.setLayoutParams(layout);
                    }
                } else if(totalWidth < w) {
                    Tab t = tabAt(tabCount - 1);
                    if(t != null) {
                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) t.labelView.getLayoutParams();
                        layout.width = layout.width + (w - totalWidth);
                        t.labelView.setLayoutParams(layout);
                    }
                }
            } else {
                for(int i = 0; i < tabCount; i++) {
                    Tab t = tabAt(i);
                    if(t != null) {
                        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) t.labelView.getLayoutParams();
                        layout.width = LayoutParams.WRAP_CONTENT;
                        t.labelView.setLayoutParams(layout);
                    }
                }
            }
            // Called after the layout params are updated, so a single layout pass uses the new
            // widths.
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    /**
     * The strip and content container are created on the first call only; later tabs reuse them.
     */
    public Tab addTab(CharSequence title, TabListener listener) {
        if(tabCount == 0)
        {
            tabStrip = new TabStripScrollView(getContext());
            addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            tabContent = new TabContentContainer(getContext());
            addView(tabContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        Tab t = new Tab(title, tabCount, listener);
        tabCount++;
        tabStrip.addTabView(t);
        // The first tab added becomes selected automatically.
        if(currentIndex == -1) setCurrentTab(0);
        return t;
    }

    public Tab getCurrentTab()
    {
        return tabStrip.tabAt(currentIndex);
    }

    public int getCurrentTabIndex() { return currentIndex; }

    /**
     * Does nothing if index is already current. For an index with no tab, the old tab is still
     * deselected and currentIndex becomes -1.
     */
    public void setCurrentTab(int index)
    {
        if(currentIndex == index) return;
        if(currentIndex > -1) {
            Tab old = tabStrip.tabAt(currentIndex);
            if(old != null) old.deselect();
        }
        Tab t = tabStrip.tabAt(index);
        if(t != null) {
            t.select();
            currentIndex = index;
        } else {
            currentIndex = -1;
        }
    }
}
