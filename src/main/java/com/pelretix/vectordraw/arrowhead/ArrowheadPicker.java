/*
 * Shows a popup grid of every arrowhead style and reports choices through two abstract callbacks.
 * One item per constant holds the selection flag, and one shared preview drawable paints every
 * cell. Tapping a new cell moves the selection and calls onStyleChanged. Tapping the already
 * selected cell calls onSelected instead. The popup window is built on the first show and reused
 * afterward.
 */
package com.pelretix.vectordraw.arrowhead;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.controls.PageGrid;
import com.pelretix.vectordraw.controls.ShapeThing;
import com.pelretix.vectordraw.menu.PopupMenu;
import com.pelretix.vectordraw.arrowhead.ArrowheadDrawable.ArrowheadItem;
import com.pelretix.vectordraw.layout.Sizes;

public abstract class ArrowheadPicker {
    /**
     * Parallel to Arrowhead.all, so an index here is also an index into the enum's declaration
     * order.
     */
    final ArrowheadItem items[];
    final ArrowheadDrawable preview;
    final PageGrid list;
    /**
     * Index of the flagged item, or -1 when no item matches.
     */
    int selected = -1;

    public ArrowheadPicker(Context context, Arrowhead head, LinePosition position, Paint.Style paintStyle) {
        float size = Sizes.getTouchTargetSize();
        // The tile is one and a half touch targets wide and one tall, with stroke 4 and padding 6.
        preview = new ArrowheadDrawable(1.5f * size, size, 4, 6, position, paintStyle);
        items = new ArrowheadItem[Arrowhead.all.length];
        // Flags the item for the starting head; any non-null head matches exactly one constant.
        for (int i = 0; i < Arrowhead.all.length; ++i) {
            items[i] = new ArrowheadItem(Arrowhead.all[i]);
            if (head == Arrowhead.all[i]) {
                items[i].setSelected(true);
                selected = i;
            }
        }
        list = new PageGrid(context) {
            @Override
            public int getCount2() {
                return items.length;
            }

            @Override
            public Object getItem2(int position) {
                return items[position];
            }

            @Override
            public ShapeThing getThing(int page) {
                // The same preview instance is returned for every page, so cells differ only by
                // the item passed with them.
                return preview;
            }

            @Override
            public boolean onItemClick2(int index) {
                // A tap on a new cell clears the old flag and sets the new one. It then reports
                // the head and redraws the grid.
                if (selected != index) {
                    if (selected > -1)
                        items[selected].setSelected(false);
                    selected = index;
                    if (selected > -1)
                        items[selected].setSelected(true);
                    ArrowheadPicker.this.onStyleChanged(items[selected].getHead());
                    refresh();
                } else
                    ArrowheadPicker.this.onSelected();
                return super.onItemClick2(index);
            }

        };
    }

    PopupWindow popup = null;

    /**
     * The window is three touch targets tall and four and a half wide plus 10 pixels, capped to
     * the screen; with a 48-pixel target that is 226 by 154.
     */
    private void ensurePopup() {
        if (popup == null) {
            int maxWidth = App.getScreenWidth();
            int w = (int) (Sizes.getTouchTargetSize() * 3 * 1.5f) + 10;
            if (w > maxWidth)
                w = maxWidth;
            int maxHeight = App.getScreenHeight();
            int h = Sizes.getTouchTargetSize() * 3 + 10;
            if (h > maxHeight)
                h = maxHeight;
            popup = new PopupWindow(list.getView2(), w, h, true);
            popup.setOutsideTouchable(true);
            popup.setTouchable(true);
            popup.setBackgroundDrawable(new ColorDrawable(
                    Color.LTGRAY));
            // An outside touch dismisses the window and is consumed, so it does not reach the view
            // below.
            popup.setTouchInterceptor(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        if (popup.isShowing())
                            popup.dismiss();
                        return true;
                    }
                    return false;
                }

            });
        }
    }

    public void dismiss() {
        if (popup != null && popup.isShowing())
            popup.dismiss();
    }

    /**
     * The window is built on first use and reused, so repeated shows keep the same grid and
     * selection.
     */
    public void show(View anchor) {
        ensurePopup();
        PopupMenu.showAt(popup, anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    public LinePosition getPosition() {
        return preview.getPosition();
    }

    public void setPosition(LinePosition position) {
        preview.setPosition(position);
    }

    public void setPaintStyle(Paint.Style style) {
        preview.setPaintStyle(style);
    }

    /**
     * Updates only the flags and index; unlike a tap it calls neither callback and does not
     * refresh the grid.
     */
    public void select(Arrowhead arrowhead) {
        selected = -1;
        for (int i = 0; i < items.length; ++i) {
            if (items[i].getHead() == arrowhead) {
                items[i].setSelected(true);
                selected = i;
            } else
                items[i].setSelected(false);
        }
    }

    /**
     * Called with the newly chosen head each time the selection moves to a different cell.
     */
    public abstract void onStyleChanged(Arrowhead head);

    public abstract void onSelected();
}
