/*
 * Carries out the action chosen in a recent file's menu by matching the tapped position against
 * the indices RecentItemMenu computed. It can return the file to the chooser's caller, view the
 * backup, jump to the browser tab at the file, or drop the entry from the recent list. The menu
 * dialog is dismissed after every tap, whether or not an action matched.
 */
package com.pelretix.vectordraw.file;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.dialog.DocFileViewerDialog;
import com.pelretix.vectordraw.document.DrawingDocument;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;

import java.io.File;

/**
 * Handle items selected from the recent file menu list.
 */
class RecentItemMenuListener extends ItemListLayout.OnItemActionListener {
    final RecentItemMenu menu;
    final DrawingDocument document;
    final DialogBuilder menuBuilder;
    final int openIndex;
    /**
     * -1 when the document has no backup; clicks are checked for a non-negative index, so -1 never
     * matches.
     */
    final int backupIndex;
    final int folderIndex;
    final int hideIndex;

    RecentItemMenuListener(RecentItemMenu menu, DrawingDocument document, DialogBuilder builder,
                                    int openIndex, int backupIndex, int folderIndex, int hideIndex) {
        this.menu = menu;
        this.document = document;
        this.menuBuilder = builder;
        this.openIndex = openIndex;
        this.backupIndex = backupIndex;
        this.folderIndex = folderIndex;
        this.hideIndex = hideIndex;
    }

    /**
     * Handle the selected file menu item.
     * @param view The item that was selected.
     * @return True if the item click was handled.
     */
    @Override
    public boolean onItemClick(ItemListLayout.Item view) {
        // A document without a file does nothing, but the menu is still closed below.
        File file = document.getFile();
        if (file != null) {
            int which = view.getIndex();
            if (which >= 0) {
                if (which == openIndex)
                    menu.tab.activity.returnFile(file.toString());
                else if  (which == backupIndex) {
                    // Uses request code 0, so a path chosen in the viewer returns through the
                    // chooser's receiveResult like a pick from the browser.
                    DocFileViewerDialog.openFile(menu.tab.activity.getActivityRequest(), 0, document.getBackupFile());
                } else if  (which == folderIndex) {
                    // Index 1 is the browser tab because the Recent tab is added first in the
                    // modes that show it.
                    menu.tab.tabHost.setCurrentTab(1);
                    menu.tab.activity.fileBrowser.setPath(file);
                } else if  (which == hideIndex) {
                    // The list reloads only when the entry was actually removed.
                    if (App.getRecentFiles().remove(file.toString()))
                        menu.tab.recentView.reload();
                }
            }
        }
        // Runs for every click, so the menu closes even when nothing matched.
        menuBuilder.dismiss();
        return true;
    }

}
