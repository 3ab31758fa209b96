/*
 * Lays out a row (LeftRight) or a column (BottomTop) of tool entries, draws them on a ShapeDrawer
 * and turns touch callbacks into actions, mode toggles and drags on their MenuItem models.
 * addItemSize and relayout keep a running content size, and hitTest and drawShape use the same
 * centring arithmetic to place entries inside maxWidth or maxHeight. A ToolBarPanel attaches
 * through setPanel and forwards its gestures: onDragStart on press, onTouchDown on long press,
 * onDragMove, onTouchUp on release and onTouchCancel. Redraws and the popup-anchoring methods go
 * through the attached panel, and that panel field is read and written only inside synchronized
 * methods.
 */
package com.pelretix.vectordraw.menu;

import android.graphics.Color;
import android.view.Gravity;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.ShapeThing;
import java.util.ArrayList;
import java.util.Collections;

public class ToolBar extends ShapeThing
{
    public enum Orientation { LeftRight, BottomTop }

    /**
     * Holds the entries in display order: left to right for LeftRight, top to bottom for
     * BottomTop.
     */
    private ArrayList<ToolEntry> items;
    private float rowWidth = 0f;        // used for LeftRight layout
    private float columnHeight = 0f;    // used for BottomTop layout
    /**
     * maxWidth and maxHeight only grow in addItemSize and relayout; setScale can replace the one
     * along the layout axis. When they exceed the content size, the extra space is split equally
     * on both sides.
     */
    private float maxWidth = 0f;
    private float maxHeight = 0f;
    private float itemSpacing = 0f;
    /**
     * The entry under the initial press, set by onDragStart; the later touch callbacks act on it.
     */
    private ToolEntry activeItem = null;
    /**
     * Null while detached; every redraw request is then dropped.
     */
    private ToolBarPanel panel = null;
    private final Orientation orientation;
    boolean roundTopLeft = false;
    boolean roundTopRight = false;
    boolean roundBottomLeft = false;
    boolean roundBottomRight = false;
    /**
     * Set by onTouchDown (wired to long press) and cleared by onDragStart, so on release a true
     * value means a long press happened and the normal action must not run.
     */
    private boolean dragging = false;

    // An ARGB integer color for the drawn border, or 0 to disable
    private int borderColour;

    public ToolBar(float iconSpacing, Orientation orientation, int borderColour)
    {
        items = new ArrayList<>(8);
        this.itemSpacing = iconSpacing;
        this.borderColour = borderColour;
        this.orientation = orientation;
    }

    /**
     * Resets the content size but keeps maxWidth and maxHeight, so the bar does not shrink when it
     * is refilled.
     */
    public void clearItems()
    {
        items.clear();
        rowWidth = 0f;
        columnHeight = 0f;
    }

    /**
     * Only the order changes, so the sizes stay valid; the new order is both drawn and hit-tested.
     */
    public void reverseItems()
    {
        Collections.reverse(items);
        refresh();
    }

    public synchronized void setPanel(ToolBarPanel panel)
    {
        this.panel = panel;
    }

    public void setCornerRounding(boolean topLeft, boolean topRight, boolean bottomLeft, boolean bottomRight)
    {
        roundTopLeft = topLeft;
        roundTopRight = topRight;
        roundBottomLeft = bottomLeft;
        roundBottomRight = bottomRight;
        refresh();
    }

    /**
     * Does nothing while detached; the left flag swaps the two gravity values passed to
     * showAnchored.
     */
    public synchronized void drawCornerBorders(PopupMenu popupMenu, boolean left)
    {
        if (panel != null) {
            if (left) {
                popupMenu.showAnchored(panel.getView(), Gravity.BOTTOM | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT);
            }
            else {
                popupMenu.showAnchored(panel.getView(), Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT);
            }
        }
    }

    public synchronized void drawPanelTop(PopupMenu popupMenu)
    {
        if (panel != null) {
            popupMenu.showAnchored(panel.getView(), Gravity.TOP | Gravity.LEFT, Gravity.BOTTOM | Gravity.LEFT);
        }
    }

    /**
     * The offset is the total width of the entries before the selected one, rounded to the nearest
     * pixel; spacing is not added. If the item is not found, all widths are summed.
     */
    public synchronized void drawSelectionTop(PopupMenu popupMenu, MenuItem selected)
    {
        if (panel != null) {
            float tempOffset = 0f;
            for (ToolEntry item : items) {
                if (selected == item.getModel()) {
                    break;
                }
                tempOffset += item.getWidth();
            }
            popupMenu.showAtOffset(panel.getView(), Gravity.BOTTOM | Gravity.LEFT, Gravity.TOP | Gravity.LEFT, (int)(0.5f + tempOffset), 0);
        }
    }

    /**
     * Does the same with heights and negates the total, so the popup is shifted up by the height
     * of the entries below... before the selected one.
     */
    public synchronized void drawSelectionSide(PopupMenu popupMenu, MenuItem selected, boolean left)
    {
        // N.b. this method is for the BottomTop orientation only.
        if (orientation == Orientation.BottomTop) {
            float tempOffset = 0f;
            for (ToolEntry item : items) {
                if (selected == item.getModel()) {
                    break;
                }
                tempOffset += item.getHeight();
            }
            tempOffset = -tempOffset;
            if (left) {
                popupMenu.showAtOffset(panel.getView(), Gravity.BOTTOM | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT, 0, (int) (0.5f + tempOffset));
            }
            else {
                popupMenu.showAtOffset(panel.getView(), Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, 0, (int) (0.5f + tempOffset));
            }
        }
    }

    public ToolEntry hitTest(float evX, float evY)
    {
        // A point outside the bar's own bounds never hits an entry.
        if (evX < getLeft() || evX > getRight() || evY < getTop() || evY > getBottom())
            return null;

        if (orientation == Orientation.LeftRight) {
            // The first slot starts one spacing in from the left, plus half the unused width; for
            // example with maxWidth 100, rowWidth 92 and spacing 4 it starts at left + 8. The loop
            // must advance x exactly as drawShape advances xPos, or touches and drawing drift
            // apart.
            float x = getLeft() + itemSpacing + 0.5f * (maxWidth - rowWidth);
            for (ToolEntry item : items) {
                if (evY >= item.getTop() && evY <= item.getBottom() && evX >= x && evX <= x + item.getWidth()) {
                    return item;
                }
                x += item.getWidth() + itemSpacing;
            }
        }
        else if (orientation == Orientation.BottomTop) {
            float y = getTop() + itemSpacing + 0.5f * (maxHeight - columnHeight);
            for (ToolEntry item : items) {
                if (evX >= item.getLeft() && evX <= item.getRight() && evY >= y && evY <= y + item.getHeight()) {
                    return item;
                }
                y += item.getHeight() + itemSpacing;
            }
        }
        return null;
    }

    @Override
    public void drawShape(ShapeDrawer d)
    {
        // The border is drawn first, so the entries are painted over it.
        drawBorder(d);

        if (orientation == Orientation.LeftRight) {
            float xPos = getLeft() + itemSpacing + 0.5f * (maxWidth - rowWidth);
            for (ToolEntry item : items) {
                // Moves to the middle of the entry's slot, translates the canvas there so the
                // entry draws relative to that point, then moves past the second half and one
                // spacing.
                xPos += 0.5f * item.getWidth();
                d.saveState();
                d.translateCanvas(xPos, 0);
                item.drawShape(d);
                d.restoreState();
                xPos += 0.5f * item.getWidth() + itemSpacing;
            }
        }
        else if (orientation == Orientation.BottomTop) {
            float yPos = getTop() + itemSpacing + 0.5f * (maxHeight - columnHeight);
            for (ToolEntry item : items) {
                yPos += 0.5f * item.getHeight();
                d.saveState();
                d.translateCanvas(0, yPos);
                item.drawShape(d);
                d.restoreState();
                yPos += 0.5f * item.getHeight() + itemSpacing;
            }
        }
    }

    public ToolBar addAction(MenuItem menuItem, Indicator icon)
    {
        addItemSize(new ToolEntry(menuItem, icon));
        return this;
    }

    public ToolBar addActionWithIcon(MenuItem menuItem, Indicator icon, int iconRes)
    {
        addItemSize(new ToolEntry(menuItem, icon, iconRes));
        return this;
    }

    public ToolBar addItem(ToolEntry item)
    {
        addItemSize(item);
        return this;
    }

    public synchronized void highlight(final MenuItem item)
    {
        highlightWithColour(item, Color.BLUE);
    }

    /**
     * Skipping an entry that is already selected keeps a second highlight from recording the
     * highlight colour as oldColour. Only the first matching entry is highlighted, and nothing
     * happens while detached.
     */
    public synchronized void highlightWithColour(final MenuItem item, int colour)
    {
        if (panel != null) {
            for (final ToolEntry entry : items) {
                if (entry.getModel() == item && !entry.isSelected()) {
                    entry.setSelected(true);
                    final int oldColour = entry.getColor();
                    entry.setColor(colour);
                    panel.refreshView(false);
                    // After one second the old colour and selection come back; the redraw then
                    // goes through whatever panel is attached at that time, and is dropped if none
                    // is.
                    panel.getView().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            entry.setColor(oldColour);
                            entry.setSelected(false);
                            requestRedraw(false);
                        }
                    }, 1000);
                    break;
                }
            }
        }
    }

    private void addItemSize(ToolEntry item)
    {
        items.add(item);
        if (orientation == Orientation.LeftRight) {
            // The first entry also adds the leading spacing, so the total is spacing plus each
            // width plus spacing; for spacing 4 and two entries 40 wide: 48 after the first, then
            // 92.
            rowWidth += item.getWidth() + itemSpacing + ((items.size() == 1) ? itemSpacing : 0);
            if (rowWidth > maxWidth) {
                maxWidth = rowWidth;
            }
            // The cross-axis size follows the largest entry.
            maxHeight = Math.max(maxHeight, item.getHeight());
        }
        else if (orientation == Orientation.BottomTop) {
            columnHeight += item.getHeight() + itemSpacing + ((items.size() == 1) ? itemSpacing : 0);
            if (columnHeight > maxHeight) {
                maxHeight = columnHeight;
            }
            maxWidth = Math.max(maxWidth, item.getWidth());
        }
    }

    public synchronized void detachPanel()
    {
        panel = null;
    }

    @Override
    public float getWidth()
    {
        return maxWidth;
    }

    @Override
    public float getHeight()
    {
        return maxHeight;
    }

    /**
     * Only the layout-axis maximum is taken from the panel's size; the entries are then centred in
     * it.
     */
    @Override
    public void setScale(float partWidth, float partHeight)
    {
        if (orientation == Orientation.LeftRight) {
            maxWidth = partWidth;
        }
        else if (orientation == Orientation.BottomTop) {
            maxHeight = partHeight;
        }
    }

    /**
     * Long press: an action is not run on release; an active action entry runs its alternate form
     * instead. A hint is shown only if the pressed entry is the one already made active by
     * onDragStart.
     */
    public boolean onTouchDown(float x, float y)
    {
        // This is the long-press callback, so it marks the gesture as already used; onTouchUp then
        // skips the normal action.
        dragging = true;
        ToolEntry menuItem = hitTest(x, y);
        // The hint and the alternate action apply only when the long-pressed entry is the one
        // recorded on press.
        if (menuItem == activeItem && menuItem != null) {
            menuItem.model.showHint();
            if (menuItem.model.getKind() == MenuItem.ItemKind.Action && menuItem.model.isActive()) {
                ((ActionItem) menuItem.model).performAlternate();
            }
        }
        refresh();
        return true;
    }

    public boolean onTouchCancel()
    {
        // Puts the indicator back to the model's real state and forgets the pressed entry, undoing
        // the preview set in onDragStart.
        if (activeItem != null && activeItem.model.isActive()) {
            activeItem.indicator.setSelected(activeItem.model.isOn());
            activeItem = null;
            refresh();
        }
        return false;
    }

    public boolean onDragStart(float x, float y, float down, float current)
    {
        dragging = false;
        activeItem = hitTest(x, y);
        // Inactive entries get no preview and no drag anchor, though activeItem still records
        // them.
        if (activeItem != null && activeItem.model.isActive()) {
            // Response to press depends on if this is a toggle item or not
            activeItem.indicator.setSelected(!activeItem.model.isOn());
            if (activeItem.model.getKind() == MenuItem.ItemKind.Drag) {
                ((DragAction)activeItem.model).setAnchor(down, current);
            }
            refresh();
        }
        return true;
    }

    public boolean onDragMove(float x, float y, float down, float current)
    {
        if (activeItem != null && activeItem.model.isActive()) {
            if (activeItem.model.getKind() == MenuItem.ItemKind.Drag) {
                ((DragAction)activeItem.model).dragTo(down, current);
            }
        }
        return false;
    }

    public boolean onTouchUp(float x, float y, float down, float current)
    {
        // A drag entry always gets its final position, whether or not the gesture was a long
        // press.
        if (activeItem != null && activeItem.model.isActive()) {
            if (activeItem.model.getKind() == MenuItem.ItemKind.Drag) {
                ((DragAction)activeItem.model).dragUpdate(down, current);
            }
        }
        if (dragging) {
            if (activeItem != null && activeItem.model.isActive()) {
                // Restore the indicator state and release the item
                activeItem.indicator.setSelected(activeItem.model.isOn());
                activeItem = null;
                refresh();
            }
            return true;
        }
        // The action runs only if the release lands on the same entry as the press; releasing
        // elsewhere cancels it.
        ToolEntry menuItem = hitTest(x, y);
        if (menuItem == activeItem) {
            if (menuItem == null || !menuItem.model.isActive()) {
                return true;
            }
            ChoiceItem oldSelectedItem = null;
            // Response to action/toggle depends on the type of this item
            switch (menuItem.model.getKind()) {
                case Mode: {
                    ChoiceItem choiceItem = (ChoiceItem) menuItem.model;
                    ChoiceGroup choiceGroup = choiceItem.getGroup();
                    if (choiceGroup != null) {
                        // A non-null old selection means another entry of the group may have been
                        // turned off, so every indicator is refreshed below instead of only this
                        // one.
                        oldSelectedItem = choiceGroup.getSelected();
                    }
                    choiceItem.toggle();
                    break;
                }
                case Action:
                    ((ActionItem) menuItem.model).runIfEnabled();
                    break;
                default:
                    break;
            }
            if (oldSelectedItem != null) {
                // Choice has changed so update all the items
                for (ToolEntry pair : items) {
                    pair.indicator.setSelected(pair.model.isOn());
                }
            }
            else {
                menuItem.indicator.setSelected(menuItem.model.isOn());
            }
        }
        else {
            if (activeItem != null && activeItem.model.isActive()) {
                activeItem.indicator.setSelected(activeItem.model.isOn());
            }
            activeItem = null;
        }
        refresh();
        return true;
    }

    public void relayout()
    {
        boolean maxSizeChanged = false;
        if (orientation == Orientation.LeftRight) {
            float oldMaxWidth = maxWidth;
            // Recomputes the content size from scratch with the same formula as addItemSize,
            // syncing each indicator with its model on the way.
            rowWidth = itemSpacing;
            for (ToolEntry item : items) {
                item.indicator.setSelected(item.model.isOn());
                rowWidth += item.getWidth() + itemSpacing;
            }
            if (rowWidth > maxWidth) {
                maxWidth = rowWidth;
            }
            // A change in maximum size asks the panel for a new layout instead of only a repaint.
            maxSizeChanged = (oldMaxWidth != maxWidth);
        }
        else if (orientation == Orientation.BottomTop) {
            float oldHeight = maxHeight;
            columnHeight = itemSpacing;
            for (ToolEntry item : items) {
                item.indicator.setSelected(item.model.isOn());
                columnHeight += item.getHeight() + itemSpacing;
            }
            if (columnHeight > maxHeight) {
                maxHeight = columnHeight;
            }
            maxSizeChanged = (oldHeight != maxHeight);
        }
        else {
            return;
        }
        requestRedraw(maxSizeChanged);
    }

    public void drawBorder(ShapeDrawer s)
    {
        if (borderColour != 0) {
            float width = s.getCanvasWidth();
            float height = s.getCanvasHeight();
            // The corner radius is a quarter of the smaller canvas side; for a 200 by 48 canvas it
            // is 12. Only corners whose flag is set are rounded.
            float scale = Math.min(width, height);
            float radius = 0.25f * scale;

            s.setPaintColor(borderColour);
            s.setFillStyle();
            s.drawRoundRectPathCornersCentered(0, 0, width, height,
                    (roundBottomLeft ? radius : 0),
                    (roundTopLeft ? radius : 0),
                    (roundBottomRight ? radius : 0),
                    (roundTopRight ? radius : 0));
        }
    }

    public synchronized void refresh()
    {
        requestRedraw(false);
    }

    /**
     * True asks the panel for a new layout, because the bar's size changed; false only repaints.
     */
    public synchronized void requestRedraw(boolean maxSizeChanged)
    {
        if (panel != null) {
            panel.refreshView(maxSizeChanged);
        }
    }

    public synchronized boolean isAttached()
    {
        return panel != null;
    }
}
