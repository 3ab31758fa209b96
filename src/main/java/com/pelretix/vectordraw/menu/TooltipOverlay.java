package com.pelretix.vectordraw.menu;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.DrawingView;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.font.TextBox;

/** Floating status label anchored near the edge of the view. Holds its own
 *  text layout and paints; a posted hide task clears {@code visible} after
 *  the requested delay. */
public class TooltipOverlay
{
    float maxWidth = 0f;
    boolean visible = false;
    float anchorX = 0.5f;
    float anchorY = 0.95f;

    TextBox textLayout;
    Paint textPaint;
    Paint backgroundPaint;

    private DrawingView view = null;

    /** Posted after a {@link #show} call's delay so the overlay vanishes on
     *  its own. Every show removes the pending task and posts it again, so a
     *  quick re-show extends the delay. */
    Runnable hideTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Resetting the width here lets the next show size the box afresh from its own text.
            maxWidth = 0f;
            // Invalidates only when visibility actually flipped, so a hide on an already hidden
            // overlay causes no redraw.
            if (updateVisible(false) && view != null)
                view.invalidate();
        }
    };

    /** Builds the overlay's text layout and paints, sized from the display
     *  text size; the background paint takes the accent colour. */
    public TooltipOverlay()
    {
        float textSize = DisplayUtil.getTextSize();
        textPaint = PaintFactory.createFill(Color.WHITE);

        backgroundPaint = PaintFactory.createStroke(textSize / 4, App.getSettings().getDefaultColour());
        backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textLayout = new TextBox();
        textLayout.setSize(textSize);
        textLayout.setAlignment(TextBox.HorizontalAlignment.Centred);
        textLayout.setAutoHeight(true);
    }

    /**
     * Returns true only when the flag changed, so callers can skip redundant invalidation.
     */
    private boolean updateVisible(boolean show)
    {
        if (visible == show) {
            return false;
        }
        visible = show;
        return true;
    }

    /** Paints the overlay anchored at {@code anchorX}/{@code anchorY} on the
     *  view. The background grows to the widest layout seen since the
     *  overlay was last hidden. */
    public void draw(ShapeDrawer drawer)
    {
        if (!visible)
            return;

        textLayout.setBoundsChecked(drawer.getCanvasWidth(), 1.0f);
        float textHeight = textLayout.getHeight();

        // The first measurement after a hide pads the width by 20 percent; later frames only widen
        // it, so the box never shrinks while shown. Example: a 100px line gives 120px, then a
        // 130px line gives 130px.
        if (maxWidth == 0)
            maxWidth = 1.2f * textLayout.getMaxLineWidth();
        else
            maxWidth = Math.max(maxWidth, textLayout.getMaxLineWidth());

        float spareWidth = drawer.getCanvasWidth() - maxWidth;
        // The anchor spreads the box across the spare width: with a 1000px canvas and a 200px box,
        // anchorX 0.5 puts the centre at 100 + 0.5 * 800 = 500.
        float x = 0.5f * maxWidth + anchorX * spareWidth;
        float spareHeight = drawer.getCanvasHeight() - textHeight;
        // With anchorY 0.95 the box sits near the bottom edge; it still stays fully inside the
        // canvas because only the spare height is scaled.
        float y = 0.5f * textHeight + anchorY * spareHeight;

        Canvas canvas = drawer.getCanvas();
        drawer.setPaint(backgroundPaint);
        drawer.drawCenteredRect(x, y, maxWidth, textHeight);

        // Save and restore keep the translations from leaking into later drawing on the shared
        // canvas.
        canvas.save();
        canvas.translate(x, y);
        // The text layout draws from its top-left corner, so this second shift moves it back by
        // half its size to centre it on the box.
        canvas.translate(-0.5f * textLayout.getWidth(), -0.5f * textLayout.getHeight());

        textLayout.draw(canvas, textPaint);

        canvas.restore();
    }

    public void adjustAnchor(EditorSettings settings)
    {
        DrawingView.ZoomWindowLocation position = settings.getZoomWindowLocation();
        boolean onLeft = position.isLeft();
        boolean hasBorder = position.hasBorder();
        // Only a bordered zoom window on the right moves the label to the top; every other
        // placement keeps it near the bottom.
        if (onLeft || !hasBorder)
            anchorY = 0.95f;
        else
            anchorY = 0.1f;
    }

    /** Stores the view whose {@link DrawingView#invalidate} call should fire
     *  when the overlay's visibility flips. */
    public void setView(DrawingView v)
    {
        view = v;
    }

    /** Updates the text and restarts the hide timer. Returns true if the
     *  text was non-null and the layout accepted it. */
    public boolean show(String text, int message_delay)
    {
        if (text != null && textLayout.updateText(text))
        {
            // Removing before posting keeps a single pending hide, so the delay always counts from
            // the latest show.
            App.getHandler().removeCallbacks(hideTask);
            App.getHandler().postDelayed(hideTask, message_delay);

            // This sets the flag directly without invalidating; the caller is expected to trigger
            // its own redraw.
            visible = true;
            return true;
        }

        return false;
    }

}
