package com.vallevia.droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * Text whose colour slides along it, like a highlight passing over it.
 *
 * It paints with a gradient anchored to the view's width and offset by an animated fraction of a
 * repeating period.
 */
final class ShimmerText extends TextView {

    /** How long one pass takes. */
    private static final long PERIOD_MS = 4200L;

    private final int[] colors;
    private final Matrix matrix = new Matrix();

    private LinearGradient shader;
    private int shaderWidth;
    private float shift;
    private Tween drift;

    ShimmerText(Context context, int[] colors) {
        super(context);
        this.colors = colors;
    }

    /** Build one with the current theme's palette, text colour and font. */
    static ShimmerText create(Context context, CharSequence text, float sp) {
        ShimmerText view = new ShimmerText(context, palette());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(Theme.color(Theme.ACCENT));
        Typeface face = Fonts.forTheme(context, true);
        view.setTypeface(face != null ? face : Typeface.DEFAULT_BOLD);
        return view;
    }

    /** The band of light that passes across: the text colour, a faded version of it, and the text colour again. */
    private static int[] palette() {
        // Light themes get a dark band and dark themes a light one.
        if (Theme.isLight()) return new int[] { 0xff111111, 0xff555555, 0xff111111 };
        return new int[] { 0xffffffff, 0xffcccccc, 0xffffffff };
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // At zero width no gradient is made, and the text draws in its plain colour.
        if (w <= 0) return;
        // The gradient spans one view width. With MIRROR tiling the pattern repeats every two
        // widths, the distance onDraw moves it per period.
        shader = new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.MIRROR);
        shaderWidth = w;
    }

    /** Animate only while the text is attached, its window is visible and animations are enabled. */
    private void syncDrift() {
        boolean should = Tween.enabled() && getWindowToken() != null && getWindowVisibility() == VISIBLE;
        if (!should) {
            if (drift != null) { drift.cancel(); drift = null; }
            return;
        }
        // A running animation is left alone, so repeated calls do not restart it and make the band
        // jump.
        if (drift != null) return;
        // Starts from the current shift, so resuming continues where it stopped.
        drift = Tween.ofFloat(shift, shift + 1F);
        drift.setDuration(PERIOD_MS);
        drift.setInterpolator(new LinearInterpolator());
        drift.setRepeatCount(Tween.INFINITE);
        drift.addUpdateListener(new Tween.Update() {
            @Override public void onUpdate(Tween a) {
                // For example, a run from 0.7 to 1.7 wraps its values above 1 back to 0..0.7,
                // keeping shift in [0, 1).
                shift = (Float) a.getAnimatedValue() % 1F;
                invalidate();
            }
        });
        drift.start();
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); syncDrift(); }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        syncDrift();
    }

    @Override protected void onDetachedFromWindow() {
        // Cancelled so a detached view is not kept invalidating.
        if (drift != null) { drift.cancel(); drift = null; }
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        if (shader != null) {
            // Two widths, because the mirror tiling repeats every two widths of gradient.
            matrix.setTranslate(2F * shift * shaderWidth, 0);
            shader.setLocalMatrix(matrix);
            getPaint().setShader(shader);
        }
        super.onDraw(canvas);
    }
}
