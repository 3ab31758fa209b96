/*
 * A pressable button that previews an Effect on a dark grey circle centred over a checkerboard,
 * inside a rounded rectangle with a black outline. Paints and bounds are built on the first draw,
 * once the view has a size, and are then reused; setFX swaps the effect and redraws. A glow adds a
 * coloured ring, a shadow adds an offset circle beneath, and an edge blur blurs the circle itself.
 * Each takes its blur filter from a cache and clears it after use.
 */
package com.pelretix.vectordraw.colourpicker;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.StateSet;
import android.view.View;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.effects.EdgeBlurEffect;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.effects.GlowEffect;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.view.TextButton;

public class EffectView extends TextButton {

    private Effect effect;
    private float tileSize = 0;
    private final Paint fillPaint = PaintFactory.createPaint();
    private final Paint circlePaint = PaintFactory.createPaint();
    private final Paint strokePaint = PaintFactory.createPaint();
    private final RectF bounds = new RectF();
    private ShapeDrawer.BlurCache blur = new ShapeDrawer.BlurCache();

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public EffectView(Context context) {
        super(context);
        // The blur mask filters set in onDraw need software rendering on many platform levels, so
        // a software layer is forced wherever the call exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        setBackgroundDrawable(null);
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(App.pressedColour));
        // The wildcard entry must follow the pressed one, because a StateListDrawable uses the
        // first entry whose states match; when the button is not pressed, no background is drawn.
        background.addState(StateSet.WILD_CARD, null);
        setBackgroundDrawable(background);
    }

    void initPaints() {
        final int thinLineWidth = Sizes.getThinLineWidth();
        final int mediumLineWidth = Sizes.getMediumLineWidth();
        final int w = getWidth();
        final int h = getHeight();
        // The border stroke is two thin widths wide and centred on bounds, so it reaches out to
        // mediumLineWidth from each edge; with medium 4 and thin 2 on a 100 by 60 view, bounds run
        // from 6,6 to 94,54.
        int inset = mediumLineWidth + thinLineWidth;
        bounds.set(inset, inset, w - inset, h - inset);

        // Two checker tiles fill the height inside the borders, giving (60 - 8) / 2 = 26 for the
        // example above; the shader is shifted so the pattern starts at the outer edge of the
        // border.
        tileSize = (h - mediumLineWidth * 2) / 2f;
        int tileInt = Math.round(tileSize);
        Bitmap bitmap = Checkerboard.createCheckerBitmap(tileInt);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        matrix.postTranslate(mediumLineWidth, mediumLineWidth);
        shader.setLocalMatrix(matrix);
        fillPaint.setShader(shader);

        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);

        strokePaint.setColor(0xff000000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(thinLineWidth * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Initialise paints on first draw so that we know the size of the control
        if (tileSize == 0) {
            // tileSize stays 0 while the view has no height beyond its borders, so initialisation
            // is retried on each draw until it has.
            initPaints();
        }

        final float radius = tileSize / 4;
        if (effect == null) return;

        final float w = tileSize;

        if (w != 0 && effect != null) {
            // Centre and size of the preview circle.
            final float cx = getWidth() * 0.5f;
            final float cy = getHeight() * 0.5f;
            final float size = Math.min(cx, cy);
            final float iconRadius = size * 0.5f;
            // For a 100 by 60 view: cx 50, cy 30, size 30, iconRadius 15 and blurSize 45, giving a
            // glow ring 9 wide, a blur radius of 2.25 and a shadow offset of 4.5.
            final float blurSize = iconRadius * 3;

            // Draw the checkerboard background and border.
            canvas.drawRoundRect(bounds, radius, radius, fillPaint);
            canvas.drawRoundRect(bounds, radius, radius, strokePaint);

            // Draw the effect, then the grey circle it applies to.
            canvas.save();

            if (effect instanceof GlowEffect) {
                GlowEffect glow = (GlowEffect) effect;
                {
                    // The ring is stroked, so half its width lies outside the circle and still
                    // shows around the grey circle drawn afterwards.
                    circlePaint.setStyle(Paint.Style.STROKE);

                    float width = blurSize * 0.2f;

                    circlePaint.setStrokeWidth(width);
                    circlePaint.setColor(glow.getColour());
                    if (glow.hasBlur())
                        circlePaint.setMaskFilter(blur.get(blurSize * 0.05f));

                    canvas.drawCircle(cx, cy, iconRadius, circlePaint);
                    // Cleared so the grey circle drawn afterwards is not blurred by the glow's
                    // filter.
                    circlePaint.setMaskFilter(null);
                }
            }
            else if (effect instanceof ShadowEffect) {
                ShadowEffect shadow = (ShadowEffect) effect;
                if (shadow.hasBlur())
                    circlePaint.setMaskFilter(blur.get(blurSize * 0.05f));
                circlePaint.setStyle(Paint.Style.FILL);
                circlePaint.setColor(shadow.blendColour(Color.DKGRAY));
                // Screen y grows downward, so the y sign is negated and a positive vertical offset
                // moves the shadow up.
                canvas.drawCircle(cx + blurSize * 0.1f * shadow.getOffsetXSign(), cy + blurSize * 0.1f * -1 * shadow.getOffsetYSign(), iconRadius, circlePaint);
                circlePaint.setMaskFilter(null);
            }
            else if (effect instanceof EdgeBlurEffect) {
                // The filter stays on the paint so the grey circle drawn next is itself blurred;
                // it is cleared right after that draw.
                circlePaint.setMaskFilter(blur.get(blurSize * 0.05f));
            }

            // Style and colour are reset because the glow and shadow branches changed them.
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(Color.DKGRAY);
            canvas.drawCircle(cx, cy, iconRadius, circlePaint);
            circlePaint.setMaskFilter(null);

            canvas.restore();
        }
    }

    public void setFX(Effect fx) {
        // A null effect makes onDraw stop after initialising, so only the pressed background can
        // show.
        effect = fx;
        invalidate();
    }
}
