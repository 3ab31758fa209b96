/*
 * Builds a popup menu for choosing which objects selection picks up by lock state (any, locked or
 * unlocked) and for locking or unlocking. It also builds an action item that opens this menu and
 * an indicator that mirrors the chosen mode. The three mode choices belong to one ChoiceGroup;
 * selecting one calls setLockMode on the controller, and the constructor preselects the choice
 * that matches the lockMode argument. setLockState drives the toggle action's caption, icon and
 * availability, and resize keeps the menu's FeatureLock in line with the version manager's
 * lockingAndGrouping lock.
 */
package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.VersionManager.FeatureLock;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.ColorPalette;

public class SelectionMenu {
    public final PopupMenu selectionMenu;
    public final ChoiceGroup lockModeGroup;

    public final ChoiceItem anyItem;
    public final Indicator anyIcon;

    public final ChoiceItem lockedItem;
    public final Indicator lockedIcon;

    public final ChoiceItem unlockedItem;
    public final Indicator unlockedIcon;

    public final ActionItem toggleItem;
    public final Indicator toggleIcon;
    /**
     * Both flags are written only by setLockState; while showToggle is false the toggle keeps its
     * base caption.
     */
    private boolean showToggle = false;
    private boolean locked = false;

    public final ActionItem lockAllItem;
    public final Indicator lockAllIcon;

    public final ActionItem unlockAllItem;
    public final Indicator unlockAllIcon;
    public final Indicator selectionIcon;

    public final ActionItem advancedItem;
    /**
     * Built from lockingAndGrouping and handed to the popup menu; resize updates its locked state.
     */
    public final FeatureLock sizer;

    public SelectionMenu(final EditorController controller, final ColorPalette items, final float INITIAL_SCALE, float MIN_SCALE, float MAX_SCALE, final float ICON_SCALE, EditorController.LockMode lockMode) {
        anyItem = new ChoiceItem(items.next(), "Any") {
            @Override
            public void onSelected() {
                controller.setLockMode(EditorController.LockMode.Any);
            }

            // Leaving a mode does nothing; only the newly selected item sets the mode on the
            // controller.
            @Override
            public void onDeselected() {

            }
        };
        lockedItem = new ChoiceItem(items.next(), "Locked") {
            @Override
            public void onSelected() {
                controller.setLockMode(EditorController.LockMode.Locked);
            }

            @Override
            public void onDeselected() {

            }
        };
        unlockedItem = new ChoiceItem(items.next(), "Unlocked") {
            @Override
            public void onSelected() {
                controller.setLockMode(EditorController.LockMode.UnLocked);
            }

            @Override
            public void onDeselected() {

            }
        };
        lockModeGroup = new ChoiceGroup(false);
        lockModeGroup.addItem(anyItem);
        lockModeGroup.addItem(lockedItem);
        lockModeGroup.addItem(unlockedItem);
        // If lockMode matches none of the three values, no choice starts out selected.
        if (lockMode == EditorController.LockMode.Any) {
            anyItem.select();
        } else if (lockMode == EditorController.LockMode.Locked) {
            lockedItem.select();
        } else if (lockMode == EditorController.LockMode.UnLocked) {
            unlockedItem.select();
        }
        anyIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                g.drawSpokes(getExtent() * ICON_SCALE);
            }
        };
        lockedIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                // Locked mode and Lock All share the magnet, and Unlocked mode and Unlock All
                // share the curved arrow.
                g.drawMagnet(getExtent() * ICON_SCALE);
            }
        };
        unlockedIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                g.drawCurvedArrow(getExtent() * ICON_SCALE);
            }
        };
        lockAllIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                g.drawMagnet(getExtent() * ICON_SCALE);
            }
        };
        unlockAllIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                g.drawCurvedArrow(getExtent() * ICON_SCALE);
            }
        };
        toggleIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                // Shows the icon of the action a press would perform: the curved arrow while
                // locked (caption Unlock) and the magnet while unlocked (caption Lock).
                if (locked) {
                    g.drawCurvedArrow(getExtent() * ICON_SCALE);
                } else {
                    g.drawMagnet(getExtent() * ICON_SCALE);
                }
            }
        };
        toggleItem = new ActionItem(items.next(), "Toggle") {
            @Override
            public CharSequence getCaption() {
                // For example, showToggle true with locked true gives "Unlock", showToggle true
                // with locked false gives "Lock", and showToggle false falls back to the base
                // caption.
                if (showToggle == true) {
                    if (locked) {
                        return "Unlock";
                    }
                    return "Lock";
                } else {
                    return super.getCaption();
                }
            }

            @Override
            public void perform() {
                controller.toggleLock();
            }
        };
        // Stays inactive until setLockState is called with showToggle true.
        toggleItem.setActive(false);
        lockAllItem = new ActionItem(items.next(), "Lock All") {
            @Override
            public void perform() {
                controller.lockAll();
            }
        };
        unlockAllItem = new ActionItem(items.next(), "Unlock All") {
            @Override
            public void perform() {
                controller.unlockAll();
            }
        };
        sizer = new FeatureLock(App.getVersionManager().lockingAndGrouping);
        selectionMenu = new PopupMenu(controller.popupParent, sizer) {
            @Override
            public void onItemSelected(MenuItem item) {

                // After the default handling, popupHost is marked as not refreshed.
                super.onItemSelected(item);
                controller.popupHost.setRefreshed(false);
            }
        };
        // Menu order: toggle, Lock All, Unlock All, a spacer of 6, a "Select" label, then the
        // three mode choices.
        selectionMenu.addIndicatorItem(toggleItem, toggleIcon);
        selectionMenu.addIndicatorItem(lockAllItem, lockAllIcon);
        selectionMenu.addIndicatorItem(unlockAllItem, unlockAllIcon);
        selectionMenu.addSpacer(6);
        selectionMenu.addTextItem("Select");
        selectionMenu.addIndicatorItem(anyItem, anyIcon);
        selectionMenu.addIndicatorItem(lockedItem, lockedIcon);
        selectionMenu.addIndicatorItem(unlockedItem, unlockedIcon);
        // This item is not added to selectionMenu; it opens that menu through popupHost.
        advancedItem = new ActionItem(items.next(), "Advanced Selection Menu") {
            @Override
            public void perform() {
                controller.popupHost.showMenu(selectionMenu);
            }
        };
        // shows the icon of the current lock mode with a corner marker
        selectionIcon = new Indicator(INITIAL_SCALE, MIN_SCALE, MAX_SCALE) {
            @Override
            public void draw(ShapeDrawer g) {
                g.saveState();
                // The mode icon already scales by ICON_SCALE from its own extent, so it is scaled
                // twice. For example, extent 40 with ICON_SCALE 0.5 draws at 20 in a canvas scaled
                // by 0.5, which is 10 before that scaling.
                g.scaleCanvas(ICON_SCALE, ICON_SCALE);
                if (anyItem.isOn()) {
                    anyIcon.draw(g);
                } else if (lockedItem.isOn()) {
                    lockedIcon.draw(g);
                } else if (unlockedItem.isOn()) {
                    unlockedIcon.draw(g);
                }
                // Restoring before the triangle keeps the triangle at the unscaled extent of this
                // indicator.
                g.restoreState();
                g.drawCornerTriangle(getExtent());
            }
        };
    }

    public void resize() {
        if (selectionMenu != null) {
            // Copies the version manager's current lock on lockingAndGrouping into the menu's
            // FeatureLock.
            sizer.setLocked(App.getVersionManager().lockingAndGrouping.isLocked());
        }
    }

    public void setLockState(boolean showToggle, boolean locked) {
        this.showToggle = showToggle;
        this.locked = locked;
        // The toggle is active exactly when showToggle is true; locked only changes its caption
        // and icon.
        toggleItem.setActive(showToggle);
    }
}
