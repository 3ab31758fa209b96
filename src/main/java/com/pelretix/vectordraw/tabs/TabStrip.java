/*
 * A horizontally scrolling row of tab containers that spreads narrow tabs to fill the width
 * whenever all tabs fit. Tabs are found by view id, because TabStrip.addTab sets each container's
 * id to its tab index. The tab count comes from the owning TabHost. onSizeChanged recomputes the
 * widths of all tabs from their measured widths each time the strip's size changes.
 */
package com.pelretix.vectordraw.tabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

@SuppressLint("ViewConstructor")
public class TabStrip extends HorizontalScrollView {
    private final LinearLayout tabLayout;
    private final TabHost host;

    public TabStrip(Context context, TabHost tabHost) {
        super(context);
        host = tabHost;
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        // fillViewport stretches the inner row to the strip's width when the tabs are narrower
        // than it.
        setFillViewport(true);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setBackgroundColor(Color.BLACK);
        addView(tabLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void addTab(Tab tab) {
        tab.container.setId(tab.getIndex());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tabLayout.addView(tab.getContainer(), params);
        requestLayout();
    }

    /**
     * Returns null when no container has this id, for example when the index is out of range.
     */
    public Tab getTab(int index) {
        View view = tabLayout.findViewById(index);
        if (view != null)
            return ((Tab.TabContainer) view).getTab();

        return null;
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        int tabCount = host.getTabCount();
        if (tabCount == 0) {
            super.onSizeChanged(w, h, ow, oh);
            return;
        }

        // Example with w=300 and measured widths 50, 60 and 150: the average is 100, and the two
        // tabs below it count as narrow, with a combined width of 110.
        int averageWidth = w / tabCount;
        int availableWidth = 0;
        int maxCount = 0;
        int totalWidth = 0;

        for (int index = 0; index < tabCount; ++index) {
            Tab tab = getTab(index);
            if (tab == null)
                continue;

            int width = tab.container.getMeasuredWidth();
            totalWidth += width;
            if (width < averageWidth) {
                ++maxCount;
                availableWidth += width;
            }
        }

        // In the example, total=260, so delta=40. The narrow tabs then share 110+40=150, which
        // gives 75 each, and the widths come to 75, 75 and 150, exactly 300.
        int delta = w - totalWidth;
        int availableSum = availableWidth + delta;
        // When no tab is below the average, the divisor 1 avoids a division by zero. No tab gets
        // availableWidth in that case, and the last tab takes up the remaining width.
        maxCount = (maxCount == 0) ? 1 : maxCount;
        availableWidth = availableSum / maxCount;

        // A positive delta means all tabs fit with room to spare, so the narrow tabs are widened
        // and the wider tabs keep their measured width.
        if (delta > 0) {
            int finalWidth = 0;
            for (int index = 0; index < tabCount; ++index) {
                Tab tab = getTab(index);

                if (tab != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.container.getLayoutParams();

                    int len = tab.container.getMeasuredWidth();

                    if (len < averageWidth) {
                        params.width = availableWidth;
                        finalWidth += availableWidth;
                    } else {
                        params.width = len;
                        finalWidth += len;
                    }
                    tab.container.setLayoutParams(params);
                }
            }

            // Integer division can leave the sum a few pixels off w. With w=301, the example gives
            // 75+75+150=300, so the last tab grows by 1 and the row fills exactly.
            if (finalWidth > w) {
                Tab tab = getTab(tabCount - 1);
                if (tab != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.container.getLayoutParams();
                    params.width = params.width - (finalWidth- w);
                    tab.container.setLayoutParams(params);
                }
            } else if (finalWidth < w) {
                Tab tab = getTab(tabCount - 1);
                if (tab != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.container.getLayoutParams();
                    params.width = params.width + (w - finalWidth);
                    tab.container.setLayoutParams(params);
                }
            }
        } else {
            // If the tabs are too wide to fit, every tab goes back to wrap_content and the strip
            // scrolls horizontally instead.
            for (int index = 0; index < tabCount; ++index) {
                Tab tab = getTab(index);
                if (tab != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tab.container.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    tab.container.setLayoutParams(params);
                }
            }
        }

        super.onSizeChanged(w, h, ow, oh);
    }
}
