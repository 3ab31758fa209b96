/*
 * Selectable menu item, reported as a Mode entry and on while its selected flag is set. select and
 * deselect update the owning ChoiceGroup before flipping the flag and running onSelected or
 * onDeselected; setSelected flips only the flag. toggle refuses to clear the group's current item
 * when the group is not deselectable.
 */
package com.pelretix.vectordraw.menu;

public abstract class ChoiceItem extends MenuItem
{
    boolean autoDeselect = false;  // whether to deselect when made inactive (default = false)
    boolean selected = false;
    ChoiceGroup group = null;

    /** Initialise a ChoiceItem with the given ID and caption. */
    public ChoiceItem(int id, CharSequence caption)
    {
        super(id, caption);
    }

    @Override
    public boolean deactivate()
    {
        if (autoDeselect) { deselect(); }
        return super.deactivate();
    }

    @Override
    public boolean activate()
    {
        return super.activate();
    }

    @Override
    public ItemKind getKind()
    {
        return ItemKind.Mode;
    }

    @Override
    public boolean isOn()
    {
        return selected;
    }

    abstract public void onSelected();

    abstract public void onDeselected();

    public void select()
    {
        // Selecting an item that is already selected only calls onRefresh; an inactive item stays
        // unselected.
        if (selected) { onRefresh(); }
        else if(active)
        {
            // The group deselects the previous item, firing its onDeselected, before this item is
            // marked.
            if (null != group) { group.select(this); }
            selected = true;
            onSelected();
        }
    }

    public void deselect()
    {
        if (selected)
        {
            if (null != group) { group.deselect(this); }
            selected = false;
            onDeselected();
        }
    }

    public void setSelected(boolean value)
    {
        // No group bookkeeping or callbacks run; ChoiceGroup.setSelected relies on this.
        selected = value;
    }
    public void toggle()
    {
        if (selected)
        {
            // can't deselect if we are the selected item of a group
            if (null != group && group.getSelected() == this)
            {
                if (!group.isDeselectable()) { return; }
                else { deselect(); }
            }
            else { deselect(); }
        }
        else { select(); }
    }
    public void onRefresh() { }

    public ChoiceGroup getGroup() { return group; }

    public boolean isSelected() { return selected; }
}
