/*
 * Builds a vertical layout with a tab bar on top and a content area below. The bar holds a
 * scrollable TabStrip, which takes the leftover width, followed by any mode or menu buttons added
 * later. currentTab holds the selected index, or -1 when none is selected. setCurrentTab is the
 * single place where the old tab is deselected and the new one selected. Tabs call back into
 * showContent and hideContent to move their content views in and out of the content area.
 */
package com.pelretix.vectordraw.tabs;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.MenuItem;
import com.pelretix.vectordraw.menu.ModeButton;
import com.pelretix.vectordraw.menu.PopupMenu;

public class TabHost extends LinearLayout {
    private final LinearLayout tabBar;
    private final TabStrip strip;
    private final TabContent content;
    private int tabCount = 0;
    private int currentTab = -1;

    public TabHost(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);
        tabBar = new LinearLayout(context);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(App.panelColor);

        strip = new TabStrip(context, this);
        // Zero width with weight 1 lets the strip take whatever width the right-hand buttons
        // leave.
        LinearLayout.LayoutParams sParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        sParams.weight = 1;
        tabBar.addView(strip, sParams);

        // Add tab bar to layout

        addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        content = new TabContent(context);
        addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Buttons are appended after the strip, so they line up on the bar's right side in the order
     * they were added.
     */
    public void addItem(MenuItem item, Indicator indicator) {
        ModeButton button = new ModeButton(getContext());
        button.bindModel(item, indicator);
        LinearLayout.LayoutParams bParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        tabBar.addView(button, bParam);
    }

    // Add a tab's content view to the content area
    public void showContent(FrameLayout view) {
        content.show(view);
    }

    // Adds a button to the tab bar that opens the given popup menu
    public void addButton(PopupMenu item, CharSequence name) {
        final PopupMenu menu = item;
        final float dotSize = Sizes.getHandleSize();
        final float radius = Sizes.getThickLineWidth();
        final float strokeWidth = Sizes.getBoldLineWidth();

        ModeButton button = new ModeButton(getContext());
        button.bindModel(new ActionItem(0, name) {
            @Override
            public void perform() {
                menu.showAnchored(button, Gravity.BOTTOM | Gravity.LEFT, Gravity.TOP | Gravity.LEFT);
            }
        } , new Indicator(dotSize, radius, strokeWidth) {
            @Override
            public void draw(ShapeDrawer s) {
                // The button's icon is a set of dots drawn within the indicator's extent.
                s.drawDots(getExtent());
            }
        });


        LinearLayout.LayoutParams bParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        tabBar.addView(button, bParam);
    }

    // Adds tab to strip
    public Tab addTab(CharSequence tabLabel, Tab.TabListener listener) {
        int index = tabCount;
        Tab tab = new Tab(getContext(), this, index, tabLabel, listener);
        ++tabCount;
        strip.addTab(tab);

        if (currentTab == -1) {
            setCurrentTab(0);
        }

        return tab;
    }

    /**
     * Forces the current tab through select again, so listeners get onTabSelected and the colours
     * are reapplied.
     */
    public void reselect() {
        updateTab(currentTab, true);
    }

    // remove content from FrameLayout content
    public void hideContent(FrameLayout v) {
        content.remove(v);
    }

    /**
     * A different index switches tabs; the same index does nothing unless force is set.
     */
    public void updateTab(int index, boolean force) {
        if (currentTab == index) {
            if (force) {
                Tab tab = strip.getTab(currentTab);
                if (tab != null) {
                    tab.select();
                }
            }
        } else {
            setCurrentTab(index);
        }
    }

    public int getCurrentTabIndex() {
        return currentTab;
    }

    public int getTabCount() {
        return tabCount;
    }

    /**
     * If the old tab is deselected but no tab exists at index, currentTab becomes -1, and the next
     * addTab selects tab 0.
     */
    public void setCurrentTab(int index) {
        // If current tab equals index
        if (currentTab == index) {

            // Returning early avoids a deselect/select pair that would fire listener callbacks
            // with no change.
            return;
        }

        // Deselect the current tab, which removes its view from the content area
        if (currentTab > -1) {
            Tab current = strip.getTab(currentTab);

            if (current != null) {
                current.deselect();
            }
        }

        // Select the new tab, which adds its view to the content area
        Tab newTab = strip.getTab(index);

        if (newTab != null) {
            newTab.select();
            currentTab = index;
        } else {
            currentTab = -1;
        }
    }

    public void setCurrentTab(Tab t) {
        setCurrentTab(t.getIndex());
    }

    /**
     * Several content views can be children at once; each one is added or removed on its own.
     */
    static class TabContent extends FrameLayout {
        public TabContent(Context context) {
            super(context);
        }

        /**
         * Adding only parentless views makes repeated show calls for the same view harmless.
         */
        public void show(FrameLayout v) {
            if (v.getParent() == null) {
                addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        public boolean contains(FrameLayout v) {
            int childCount = getChildCount();
            for (int index = 0; index < childCount; index++) {
                if (getChildAt(index) == v)
                    return true;
            }

            return false;
        }

        /**
         * Checking first limits removal to direct children of this container.
         */
        public void remove(FrameLayout v) {
            if (contains(v)) {
                removeView(v);
            }
        }
    }
}
