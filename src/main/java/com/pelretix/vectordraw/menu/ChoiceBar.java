package com.pelretix.vectordraw.menu;

import android.app.Activity;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.util.ColorPalette;

/** Tool-bar entry generic over the choice type {@code Choice}. It shows the
 *  currently selected choice and opens a popup listing every choice, exactly
 *  one of which is selected at a time. Subclasses supply the labels and
 *  paint each choice's graphic. */
public abstract class ChoiceBar<Choice>
{
    private ToolBarPanel owner;
    private ToolBar listener;
    private ChoiceGroup group;

    private PopupMenu popup;
    private ToolEntry wrapper;
    private Choice selectedChoice;
    private Choice [] choices;
    private ChoiceItem [] items;

    /** Builds the wrapper entry and one popup item per choice; each item
     *  carries a {@link ChoiceItem} registered with a fresh non-deselectable
     *  {@link ChoiceGroup}, and the item matching {@code selected} starts
     *  selected. Graphics call back through {@link #drawChoice} with their
     *  extent scaled by {@code length}. */
    public ChoiceBar(Activity activity,
                     ToolBarPanel owner, ToolBar owner_panel,
                     ColorPalette icon_colours, String iconLabel, Choice selected, Choice [] choices,
                     float cx, float cy, float lineWidth, float length)
    {
        this.owner = owner;
        this.listener = owner_panel;
        // Passing false makes the group non-deselectable, so the popup always has exactly one
        // selected choice.
        group = new ChoiceGroup(false);

        popup = new PopupMenu(activity)
        {
            @Override
            public void onItemSelected(MenuItem item)
            {
                if (ChoiceBar.this.owner != null)
                {
                    ChoiceBar.this.owner.refreshView(false);
                }
            }
        };
        popup.addTextItem(iconLabel);
        ActionItem icon = new ActionItem(icon_colours.next(), iconLabel)
        {
            @Override
            public void perform()
            {
                if (listener != null) { listener.drawSelectionTop(popup, this); }
            }
        };

        Indicator iconGraphic = new Indicator(cx, cy, lineWidth)
        {
            @Override
            public void draw(ShapeDrawer drawer)
            {
                // Reads selectedChoice at draw time, so the bar icon follows the most recent pick.
                drawChoice(drawer, getExtent() * length, selectedChoice);
            }
        };

        wrapper = new ToolEntry(icon, iconGraphic, -16777216);

        selectedChoice = selected;
        this.choices = choices;
        items = new ChoiceItem[choices.length];

        for(int i = 0; i < this.choices.length; i++)
        {
            final Choice choice = this.choices[i];

            ChoiceItem menu_choice = new ChoiceItem(icon_colours.next(), labelFor(choice))
            {
                @Override
                public void onSelected()
                {
                    // The field is updated before the hook runs, so onChoiceSelected sees the new
                    // choice.
                    selectedChoice = choice;
                    onChoiceSelected(choice);
                }

                @Override
                public void onDeselected() { }
            };
            Indicator menu_graphic = new Indicator(cx, cy, lineWidth)
            {
                @Override
                public void draw(ShapeDrawer drawer)
                {
                    drawChoice(drawer,  getExtent() * length, choice);
                }
            };

            // The item must join the group before select, so the group records it as its
            // selection.
            group.addItem(menu_choice);

            // Uses reference equality, so the initial choice must be the same instance as an
            // element of the array.
            if (choice == selectedChoice)  { menu_choice.select(); }

            popup.addEntry(new ToolEntry(menu_choice, menu_graphic));
            items[i] = menu_choice;
        }
    }

    /** Shows {@code choice} as the selected one when the owner has changed
     *  its value in another way; {@link #onChoiceSelected} is not called. */
    public void setSelectedChoice(Choice choice)
    {
        for(int i = 0; i < choices.length; i++)
        {
            if (choices[i] == choice)
            {
                selectedChoice = choice;
                group.setSelected(items[i]);
            }
        }
        if (owner != null) { owner.refreshView(false); }
    }

    /** Subclass hook: returns the text label shown for {@code choice} in the
     *  popup menu. */
    public abstract String labelFor(Choice choice);

    /** Returns the entry the owner inserts into the host {@link ToolBarPanel}
     *  to represent this bar. */
    public ToolEntry getWrapper() { return wrapper; }

    /** Subclass hook: paints one of the bar's choices at the given size.
     *  Called both for the in-bar selected-choice indicator and for each
     *  menu-item indicator. */
    public abstract void drawChoice(ShapeDrawer drawer, float length_wide, Choice choice);
    /** Subclass hook: called after the user picks a menu item, with the
     *  newly-selected choice. */
    public abstract void onChoiceSelected(Choice select);
}
