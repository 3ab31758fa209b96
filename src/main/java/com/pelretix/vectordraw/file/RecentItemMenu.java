/*
 * Opens a per-entry menu when an item in the recent files list is tapped. Each tap builds a dialog
 * for the tapped document and gives each action its position: open or import first, then view
 * backup only if a backup exists, then explore folder and hide. RecentItemMenuListener receives
 * those positions and the dialog, so the items must be added in that same order.
 */
package com.pelretix.vectordraw.file;

import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.document.DrawingDocument;
import com.pelretix.vectordraw.text.Labels;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemAdapter;
import com.pelretix.vectordraw.view.ItemListLayout;

/**
 * Context menu for a recently used file entry.
 */
class RecentItemMenu extends ItemAdapter.ItemClickListener {
    final RecentTab tab;

    RecentItemMenu(RecentTab tab) {
        this.tab = tab;
    }

    /**
     * Show the menu for the clicked recent file.
     */
    @Override
    public boolean onItemClick(int position, Object item) {
        ItemListLayout menuLayout = new ItemListLayout(tab.activity);
        DialogBuilder builder = new DialogBuilder(tab.activity);

        DrawingDocument document = tab.recentView.getItem(position);
        // With a backup the positions are open 0, backup 1, folder 2, hide 3; without one the
        // backup stays -1 and folder and hide become 1 and 2.
        int openIndex = 0;
        int backupIndex = -1;
        int folderIndex = -1;
        int hideIndex = -1;
        if (document.hasBackup())
            backupIndex = ++openIndex;
        folderIndex = ++openIndex;
        hideIndex = ++openIndex;
        menuLayout.setListener(new RecentItemMenuListener(this, document, builder,
                0, backupIndex, folderIndex, hideIndex));
        // The Recent tab is added only in modes 1 and 2, so one of these labels fills position 0.
        if (tab.activity.mode == 1) {
            Labels.plain("Open");
            menuLayout.addTextItem("Open");
        } else if (tab.activity.mode == 2) {
            Labels.plain("Import");
            menuLayout.addTextItem("Import");
        }
        if (backupIndex >= 0) {
            Labels.plain("View backup");
            menuLayout.addTextItem("View backup");
        }
        if (folderIndex >= 0) {
            Labels.plain("Explore folder");
            menuLayout.addTextItem("Explore folder");
        }
        if (hideIndex >= 0) {
            Labels.plain("Hide from Recent");
            menuLayout.addTextItem("Hide from Recent");
        }
        // The menu is 300 dp wide, converted to pixels.
        builder.addViewWidth(menuLayout, DisplayUtil.dpToPixels(300.0F));
        builder.showWithOutsideCancel(true);
        return true;
    }

    @Override
    public boolean onItemLongClick(int position, Object item) {
        return false;
    }

}
