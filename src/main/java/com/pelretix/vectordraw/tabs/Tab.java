/*
 * Represents one tab: a clickable label in a coloured container that sits in the tab strip, plus a
 * content FrameLayout that TabHost places in its content area. Clicking the label goes through
 * TabHost.setCurrentTab, which calls deselect on the old tab and select on the new one. The
 * content view is created lazily by show and discarded only by hide. deselect only removes it from
 * the content area, so a tab selected again reuses the same content. TabListener callbacks report
 * each of these transitions.
 */
package com.pelretix.vectordraw.tabs;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.view.TextButton;

public class Tab {
    final int index;
    final TextButton label;
    final TabListener listener;
    final TabHost tabHost;
    final TabContainer container;
    FrameLayout view;

    /**
     * index is the tab's position and becomes the container's view id, which TabStrip.getTab uses
     * to find the tab.
     */
    Tab(final Context context, final TabHost tabHost, final int index, final CharSequence tabLabel, final TabListener listener) {
        this.index = index;
        this.listener = listener;
        this.tabHost = tabHost;

        label = new TextButton(context);
        label.setText(tabLabel);
        // The unit is pixels, so scaleText is expected to return an already scaled pixel size.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scaleText(22));
        label.setTextColor(App.textColor);
        label.setBackgroundResource(0);
        label.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                tabHost.setCurrentTab(Tab.this);
            }
        });
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);

        //container
        container = new TabContainer(context, index);
        container.setBackgroundColor(App.panelColor);
        container.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Calling hide first detaches any previous content view and fires onTabDetached before the
     * fresh view is created. The listener's onTabAttached can then fill the new view before it is
     * shown.
     */
    public final void show() {
        hide();
        view = new FrameLayout(container.getContext());

        if (listener != null)
            listener.onTabAttached(this);

        tabHost.showContent(view);
    }

    /**
     * view stays set after deselect, so hide is what actually drops the content.
     */
    public final void hide() {
        if (view != null) {
            if (listener != null)
                listener.onTabDetached(this);

            tabHost.hideContent(view);
            view = null;
        }
    }

    public FrameLayout getView() {
        return view;
    }

    public TabContainer getContainer() {
        return container;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Only the view is taken out of the content area; it is kept for the next select.
     */
    public final void deselect() {
        if (view != null) {
            if (listener != null)
                listener.onTabDeselected(this);

            tabHost.hideContent(view);
            container.setBackgroundColor(App.panelColor);
            label.setTextColor(App.textColor);
        }
    }

    /**
     * show is called only when no content view exists yet. showContent here then adds nothing new,
     * because the view already has a parent.
     */
    public final void select() {
        if (view == null)
            show();

        if (view != null) {
            if (listener != null)
                listener.onTabSelected(this);

            tabHost.showContent(view);
            container.setBackgroundColor(App.accentColor);
            label.setTextColor(Color.WHITE);
        }
    }

    /**
     * Its id equals the tab index, so TabStrip.findViewById can map an index back to the Tab.
     */
    class TabContainer extends FrameLayout {
        public TabContainer(Context context, int tabIndex) {
            super(context);
            setId(tabIndex);
        }

        public Tab getTab() {
            return Tab.this;
        }
    }

    /**
     * Every callback is an empty method, so a listener overrides only the ones it needs.
     */
    public static class TabListener {
        public void onTabSelected(Tab tab) {}
        public void onTabDeselected(Tab tab) {}
        public void onTabAttached(Tab tab) {}
        public void onTabDetached(Tab tab) {}
    }
}
