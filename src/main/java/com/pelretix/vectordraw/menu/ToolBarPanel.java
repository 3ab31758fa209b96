/*
 * Wraps a ThingView that displays one attached ToolBar and sends its touch callbacks to it. The
 * panel acts as the view's ShapeThing and passes size, scale and drawing to the bar, giving a size
 * of zero while none is attached. attachToolBar and detachToolBar switch bars, set their panel
 * link and show or hide the view.
 */
package com.pelretix.vectordraw.menu;

import android.content.Context;
import android.view.View;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.controls.ShapeThing;
import com.pelretix.vectordraw.controls.TouchListener;
import com.pelretix.vectordraw.thing.ThingView;

public class ToolBarPanel extends ShapeThing
{
    private ToolBar toolBar = null;
    private final ThingView view;

    public ToolBarPanel(Context context, ThingView.SizeMode sizeMode)
    {
        view = new ThingView(context, sizeMode);
        // Press starts an entry, long press marks the gesture, and release completes it; each call
        // returns false while no bar is attached.
        view.setMyListener(new TouchListener(false)
        {
            @Override
            public boolean onLongPress(float x, float y)
            {
                return (toolBar != null) && toolBar.onTouchDown(x, y);
            }

            @Override
            public boolean onDrag(float x, float y, float dx, float dy)
            {
                return (toolBar != null) && toolBar.onDragMove(x, y, dx, dy);
            }

            @Override
            public boolean onRelease(float x, float y, float dx, float dy)
            {
                return (toolBar != null) && toolBar.onTouchUp(x, y, dx, dy);
            }

            @Override
            public boolean onPress(float x, float y, float dx, float dy)
            {
                return (toolBar != null) && toolBar.onDragStart(x, y, dx, dy);
            }

            @Override
            public boolean onCancel() {
                return (toolBar != null) && toolBar.onTouchCancel();
            }
        });
        view.setThing(this);
    }

    public View getView()
    {
        return view;
    }

    public void refreshView(boolean maxSizeChanged)
    {
        if (maxSizeChanged) {
            // A size change needs a new layout pass so the view measures again; otherwise a
            // repaint is enough.
            view.requestLayout();
        }
        else {
            view.invalidate();
        }
    }

    public boolean attachToolBar(ToolBar toolBar)
    {
        // Attaching null or the bar already attached returns false and changes nothing.
        if (toolBar == null || this.toolBar == toolBar) {
            return false;
        }
        if (this.toolBar != null) {
            this.toolBar.detachPanel();
        }
        this.toolBar = toolBar;
        // The layout and indicators are refreshed before the link is set, so this redraw request
        // goes to the panel the bar held before, if any.
        toolBar.relayout();
        toolBar.setPanel(this);
        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        toolBar.requestRedraw(false);
        return true;
    }

    public void detachToolBar()
    {
        if (toolBar != null) {
            toolBar.detachPanel();
            // INVISIBLE hides the bar but keeps the view's space in the layout.
            view.setVisibility(View.INVISIBLE);
            toolBar = null;
        }
    }

    @Override
    public float getWidth()
    {
        return (toolBar != null) ? toolBar.getWidth() : 0;
    }

    @Override
    public float getHeight()
    {
        return (toolBar != null) ? toolBar.getHeight() : 0;
    }

    @Override
    public void setScale(float partWidth, float partHeight)
    {
        if (toolBar != null) {
            toolBar.setScale(partWidth, partHeight);
        }
    }

    @Override
    public void drawShape(ShapeDrawer c)
    {
        if (toolBar != null) {
            toolBar.drawShape(c);
        }
    }
}
