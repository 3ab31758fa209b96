/*
 * Records adding one drawable to a group and also offers helpers on that drawable: size getters
 * that answer 0 when there is no element, type checks, and a drag-resize that can hold an aspect
 * ratio. undo removes the element from the last child slot, so it expects the element to still be
 * the group's last child.
 */
package com.pelretix.vectordraw.command2;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.menu.AspectRatioController;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.paintable.PaintableText;
import com.pelretix.vectordraw.paintable.ShapeGroup;

/**
 * Records add / remove an item from a document
 *
 */
public class ElementAction extends Action {


    protected ShapeGroup document = null;
    protected DrawableNode element = null;


    public ElementAction(ShapeGroup doc,DrawableNode elem) {
        this.document = doc;
        this.element = elem;
    }
    /**
     * Returns the magnitude Sign carrying the sign of arg, with zero counting as positive;
     * copySign(-3, 5) gives -5 and copySign(0, 5) gives 5.
     */
    public static float copySign(float arg, float Sign) {
        return (arg >= 0.0f) ? Sign : -Sign;
    }

    @Override
    public void apply() {
        document.attachChild(element);
    }

    @Override
    public void redo() {
        apply();
    }
    @Override
    public void undo() {
        // Passes only while no other child has been attached after this element, so actions must
        // be undone in reverse order.
        App.check(element == document.getChild(document.getLastIndex()));
        document.removeChildAt(element,document.getLastIndex());
    }


    /**
     * Returns the element's height, or 0 when there is no element.
     */
    public float getHeight() {
        return (element!=null) ? element.getHeight() : 0;
    }

    public int getHeightPdu() {
        return (element!=null) ? element.getHeightPdu() : 0;
    }

    public int getRotationPdu(){
        return (element!=null) ? element.getRotationPdu() : 0;
    }

    public float getWidth() {
        return (element!=null) ? element.getWidth() : 0;
    }

    public int getWidthPdu() {
        return (element!=null) ? element.getWidthPdu() : 0;
    }

    /**
     * True only for an ItemSingle whose paintable is a PaintableShape; any other node, including
     * null, gives false.
     */
    public boolean isShape() {
        if (element instanceof ItemSingle) {
            ItemSingle item = (ItemSingle) element;
            return item.getPaintable() instanceof PaintableShape;
        }
        return false;
    }

    public boolean isText() {
        if (element instanceof ItemSingle) {
            ItemSingle item = (ItemSingle) element;
            return item.getPaintable() instanceof  PaintableText;
        }
        return false;
    }

    public void setBounds(float x,float y,float w,float h){
        if (element != null) {
            element.setBounds(x,y,w,h);
        }
    }

    /**
     * Turns a drag from (x1, y1) to (x2, y2) into a centre point and size for the element, first
     * trimming one side to keep the aspect ratio when one is set.
     */
    public void resizeWithAspect(
            float x1,float y1,
            float x2,float y2,
            boolean fromCenter,
            AspectRatioController aspect) {
        float deltaX = x2 - x1;
        float fx = Math.abs(deltaX);
        float deltaY = y2 - y1;
        float fy = Math.abs(deltaY);

        boolean hasRatio = aspect.hasRatio();
        if (hasRatio) {
            float scale = aspect.scaleFor(fx,fy);
            // A scale of 1 makes a square by cutting the longer side to the shorter. Dragging 10
            // across and 4 down sets x2 to x1 + 4 and fx to 4.
            if (scale == 1) {
                if (fx < fy) {
                    y2 = copySign(deltaY, fx) + y1;
                    fy = fx;
                } else {
                    x2 = copySign(deltaX, fy) + x1;
                    fx = fy;
                }
            } else {
                // Keeps width over height equal to scale by shrinking whichever side is too long;
                // with scale 2, fx 10 and fy 8, scaledX is 16 > 10, so fy becomes 10 / 2 = 5.
                float scaledX = fy * scale;
                float scaledY = fx / scale;
                if (scaledX > fx) {
                    y2 = copySign(deltaY, scaledY) + y1;
                    fy = scaledY;
                } else {
                    x2 = copySign(deltaX, scaledX) + x1;
                    fx = scaledX;
                }
            }

        }

        // Treats (x1, y1) as the centre: x1 moves to the mirror of x2, so the box is twice the
        // drag size and its midpoint stays at the press point.
        if (fromCenter) {
            x1 -= x2 - x1;
            y1 -= y2 - y1;
            fx *= 2;
            fy *=2;
        }
        // setBounds is given the box centre, not a corner.
        float midX = (x1 + x2) * 0.5f;
        float midY = (y1 + y2) * 0.5f;
        setBounds(midX,midY,fx,fy);
        // Records whether the ratio was held, so the element keeps that lock.
        element.setLockAspectRatio(hasRatio);
    }



}
