/*
 * Shows a list of shapes as a horizontally scrolling row of tappable thumbnails. For each shape,
 * the constructor adds a ToolEntry to a ToolBar. The entry pairs an ActionItem, whose perform
 * hands that shape to the abstract onShapeClicked, with a ShapeThumbnail that draws it. The
 * ToolBar is attached to a ToolBarPanel inside a HorizontalScrollView, and getView returns that
 * scroll view. Subclasses decide what a tap does by implementing onShapeClicked.
 */
package com.pelretix.vectordraw.shape;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.pelretix.vectordraw.menu.ActionItem;
import com.pelretix.vectordraw.menu.Indicator;
import com.pelretix.vectordraw.menu.ToolBar;
import com.pelretix.vectordraw.menu.ToolBarPanel;
import com.pelretix.vectordraw.menu.ToolEntry;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.thing.ThingView;

import java.util.List;

public abstract class ShapeStrip
{
    public class ShapeThumbnail extends Indicator
    {
        Shape shape;

        public ShapeThumbnail(Shape shape, float size, float border, float spacing)
        {
            super(size, border, spacing);

            this.shape = shape;
        }

        @Override
        public void draw(ShapeDrawer drawer)
        {
            // The drawable area comes from the inherited start, end and thickness. The corner
            // radius for the empty placeholder is one eighth of it.
            float area = start - 2 * end - 2 * thickness;
            float radius = area / 8.0f;

            if (shape != null)
            {
                // The shape's scale gives its width-to-height ratio. The longer side is fitted to
                // 85% of the area, and the shorter side is reduced by the ratio. With area 100 and
                // a unit size of 10, a scale of 2 gives rx 8.5 and ry 4.25. A scale of 0.5 gives
                // ry 8.5 and rx 4.25.
                float aspect = shape.getScale();

                float rx = ((area * 0.85f) / Shape.getUnitSize());
                float ry;

                if (aspect > 1.0f)
                {
                    // Wide shape
                    ry = rx / aspect;
                }
                else
                {
                    // Tall shape
                    ry = rx;
                    rx = aspect * ry;
                }

                // The save and restore pair keeps the scaling set here from affecting later
                // drawing on the same drawer.
                drawer.saveState();

                drawer.scaleCanvas(rx, ry);
                drawer.setPaintColor(0xff0000ff);
                drawer.setFillStyle();
                drawer.drawShape(shape);

                drawer.restoreState();
            }
            else
            {
                // Empty square
                drawer.setPaintColor(0xff888888);
                drawer.setStrokeStyle(2 * thickness);
                drawer.drawRoundRectPathFill(0, 0, area, area, radius);
            }
        }
    }

    HorizontalScrollView scrollView;
    ToolBar stackLayout;
    ToolBarPanel wrapLayout;

    List<Shape> shapes;

    /**
     * A null list is allowed: no toolbar is built, and the scroll view is returned empty.
     */
    ShapeStrip(Context context, List<Shape> list, float size, float border, float spacing)
    {
        shapes = list;

        if (shapes != null)
        {
            // Create the container...
            wrapLayout = new ToolBarPanel(context, ThingView.SizeMode.WrapThing);

            // ...and the layout...
            stackLayout = new ToolBar(0.0f, ToolBar.Orientation.LeftRight, 0);

            // ...and add the shapes
            for (final Shape shape : shapes)
            {
                stackLayout.addItem(
                    new ToolEntry(
                        new ActionItem(0, "")
                        {
                            @Override
                            public void perform()
                            {
                                onShapeClicked(shape);
                            }
                        },
                        new ShapeThumbnail(shape, size, border, spacing)
                    )
                );

            }

            wrapLayout.attachToolBar(stackLayout);
        }

        scrollView = new HorizontalScrollView(context);

        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            // Keep the parent from taking over touches while the strip is being scrolled
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        // Stop the parent from intercepting touch events.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Let the parent intercept touch events again.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Return false so the scroll view still handles the event itself.
                return false;
            }
        });


        if (wrapLayout != null)
        {
            scrollView.addView(wrapLayout.getView());
        }
    }

    public View getView()
    {
        return scrollView;
    }

    public abstract void onShapeClicked(Shape shape);

    public boolean hasShapeType(Shape.ShapeType type)
    {
        // Only the first shape is checked, so the answer speaks for the whole strip only when
        // every shape in the list has the same type. An empty or null list always gives false.
        return shapes != null && shapes.size() > 0 && shapes.get(0).getType() == type;
    }
}
