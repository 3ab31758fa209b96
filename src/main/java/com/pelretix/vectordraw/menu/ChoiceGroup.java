package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.App;

import java.util.ArrayList;

/** Ensures only one entry in a set of menu entries can be active at a time
 */
public class ChoiceGroup {

    private final ArrayList<ChoiceItem> items = new ArrayList<>();
    private ChoiceItem selected = null;

    private boolean deselectable = true;
    private boolean updating = false;

    public ChoiceGroup() {

    }

    public ChoiceGroup(boolean canDeselectAll) {
        deselectable = canDeselectAll;
    }

    // called by a Choice to make itself the selected item
    void select(ChoiceItem item) {
        // The updating flag is raised while the previous item is deselected, so callbacks running
        // during the switch can tell it is an internal change.
        updating = true;
        if (item.group == this) {
            if (selected != null) {
                App.check(selected.isSelected());
                selected.deselect();
            }
            // Deselecting the previous item clears the selected field through deselect(item),
            // which the assertion checks.
            App.check(selected == null);
            selected = item;
        }
        updating = false;
    }

    // called by a Choice to deselect itself
    void deselect(ChoiceItem item) {
        if (item.group == this) {
            if (selected != null) {
                // Only the current selection may clear itself; a mismatch trips the assertion.
                App.check(selected == item);
                selected = null;
            }
        }
    }

    /** Makes {@code choice} the group's current item, clearing the selected
     *  flag of the prior one. Only the flags change; no selection callbacks
     *  run. */
    public void setSelected(ChoiceItem choice) {
        if (selected != null) {
            selected.setSelected(false);
        }
        // A choice from another group, or null, still clears the previous item's flag but leaves
        // the selected reference pointing at it.
        if (choice != null && choice.group == this) {
            selected = choice;
            choice.setSelected(true);
        }
    }

    /** Registers a {@link ChoiceItem} as a member of this group, deselecting it first. Returns the item for inline use. */
    public ChoiceItem addItem(ChoiceItem item) {
        // Deselecting runs before the group is assigned, so any earlier group is told and this
        // group's state stays untouched.
        item.deselect();
        item.group = this;
        items.add(item);
        return item;
    }

    public boolean isDeselectable() {
        return deselectable;
    }

    public ChoiceItem getSelected() { return selected; }

    public boolean isUpdating() {return updating; }
}
