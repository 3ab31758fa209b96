package com.pelretix.vectordraw.file;

import com.pelretix.vectordraw.tabs.Tab;
import com.pelretix.vectordraw.tabs.TabHost;

/**
 * Tab showing recently used files.
 */
class RecentTab extends Tab.TabListener {
    /**
     * Kept so the menu classes can reach the activity mode and the browser.
     */
    final DocFileChooserActivity activity;
    final TabHost tabHost;
    RecentFilesView recentView;

    RecentTab(DocFileChooserActivity activity, TabHost tabHost) {
        this.activity = activity;
        this.tabHost = tabHost;
    }

    /**
     * Attach the recent file list view to the tab.
     * @param tab The recent files tab.
     */
    @Override
    public void onTabAttached(Tab tab) {
        recentView = new RecentFilesView(tab.getView().getContext());
        recentView.setOnItemClickListener(new RecentItemMenu(this));
        tab.getView().addView(recentView.getView());
    }

    /**
     * Reload recent files when the tab is selected.
     */
    @Override
    public void onTabSelected(Tab tab) {
        // The view exists only after the tab is attached.
        if (recentView != null)
            recentView.refresh();
    }

}
