package com.pelretix.vectordraw.stroke;

import android.graphics.Paint;
import android.view.View;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;

/** View that renders a sample line with a dash pattern, drawn by a
 *  {@link DashRenderer}. */
public class DashPreview
        extends View
{

    DashRenderer renderer = null;

    public DashPreview(android.content.Context context, DashRenderer renderer)
    {
        super(context);
        // Software layers exist only from API 11; before that this call is skipped.
        if(android.os.Build.VERSION.SDK_INT >= 11)
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        setBackgroundDrawable(null);
        setDrawingCacheEnabled(false);
        setWillNotDraw(false);
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        //Draw the preview
        float width = DashPreview.this.getWidth();
        float height = getHeight();
        // Width and height are passed as the centre too, because draw halves the centre before
        // translating.
        renderer.draw(canvas,width,height,width,height);
    }

    public void setDashEffect(DashPattern effect)
    {
        renderer.setEffect(effect);
        invalidate();
    }

    //Draws dash swatches either on a Canvas or through a ShapeDrawer
    public static class DashRenderer
    {
        private static final float DASH_REPEATS = 3.0f;
        private float period = 0;
        private float spacing = 0;
        private Paint paint = null;

        public DashRenderer(DashPattern dash)
        {
            paint = PaintFactory.createPaint();
            paint.setColor(0xFF000000);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setEffect(dash);
        }

        public void draw(android.graphics.Canvas canvas, float centerX, float centerY,
                               float width, float height)
        {
            canvas.save();
            //Draw around the centre of the area
            canvas.translate(centerX * 0.5f, centerY * 0.5f);
            paint.setStrokeWidth(height * 0.1f);
            paint.setColor(0xFF000000);
            //Draw a plain line across the width if there is no period
            if(period == 0)
            {
                float width2 = width * 0.5f;
                canvas.drawLine(-width2,0,width2,0,paint);
            }
            else
            {
                //Number of times the pattern is repeated: from the spacing
                //if set, else the default count
                float dr = spacing != 0.0f
                        ? (spacing / period)
                        : DASH_REPEATS;
                //Scale the repeated pattern to fit the width
                float scale = width / (period * dr);

                //Get the width at which we'll draw the dash pattern
                float width2 = 0.5f * period * dr;
                // Only the x axis is scaled, so the stroke thickness stays at a tenth of the
                // height.
                canvas.save();
                canvas.scale(scale,1.0f);
                canvas.drawLine(-width2, 0, width2, 0, paint);
                canvas.restore();
            }
            canvas.restore();
        }

        public void drawPath(ShapeDrawer shapeDrawer, float width, float height)
        {

            paint.setStrokeWidth(height * 0.1f);
            if(period == 0)
            {
                //Set the dash renderer's paint and execute the drawLine()
                shapeDrawer.setPaint(paint);
                //Draw a plain line across the width if there is no period
                float width2 = width * 0.5f;
                shapeDrawer.drawLine(-width2,0,width2,0);
                // Restores the drawer's own paint so later shapes don't inherit the dash paint.
                shapeDrawer.useBasePaint();
            }
            else
            {
                shapeDrawer.saveState();
                // Unlike draw, the spacing is ignored here and the repeat count is always
                // DASH_REPEATS; for example, width 90 and period 10 give a scale of 3.
                shapeDrawer.scaleCanvas(
                        width / (period * DASH_REPEATS), 1.0f);
                shapeDrawer.setPaint(paint);
                float width2 = 0.5f * period * DASH_REPEATS;
                shapeDrawer.drawLine(-width2, 0, width2, 0);
                shapeDrawer.useBasePaint();
                shapeDrawer.restoreState();
            }
        }

        public DashRenderer setSpacing(float spacing)
        {
            this.spacing = spacing;
            return this;
        }

        public void setEffect(DashPattern dash)
        {
            // A null pattern clears the path effect and sets period to zero, so drawing falls back
            // to a solid line.
            if(dash == null)
            {
                paint.setPathEffect(null);
                period = 0;
            }
            else
            {
                //Save and set the dash paint for the canvas to use
                paint.setPathEffect(dash.createEffect());
                period = dash.getTotalExtent();
            }
        }
    }
}
