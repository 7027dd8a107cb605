package com.vallevia.droid;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Procedurally drawn shapes: the wavy cookie, a blend of cosine waves, and a press pad built on them. */
final class Shapes {

    private Shapes() {}

    /** Default amplitude of the cookie wave, as a fraction of the radius. */
    static final float AMPLITUDE = 0.05F;

    /** Default lobe count of the cookie. */
    static final int LOBES = 9;

    /** Whether the expressive look is switched on for the active theme. */
    static boolean expressive() { return Theme.current().flags.contains("expressive"); }

    /** Fill {@code out} with a circle whose rim waves in and out in {@code lobes} lobes.
     * {@code amplitude} is the lobe height as a fraction of the radius, so 0 gives a plain circle. */
    static Path cookie(Path out, float cx, float cy, float radius, float amplitude, int lobes, double rotation) {
        out.reset();
        // The loop includes i == steps, so the last point lands on the first and the path closes
        // without a seam.
        final int steps = 96;
        for (int i = 0; i <= steps; i++) {
            double a = 2 * Math.PI * i / steps;
            // The radius swings between radius*(1-amplitude) and radius*(1+amplitude): 95 to 105
            // for radius 100 and amplitude 0.05. The rim can go past radius. Rotation here is a
            // phase, so it turns the shape by rotation/lobes radians.
            double r = radius * (1 + amplitude * Math.cos(lobes * a + rotation));
            float x = (float) (cx + r * Math.cos(a));
            float y = (float) (cy + r * Math.sin(a));
            if (i == 0) out.moveTo(x, y); else out.lineTo(x, y);
        }
        out.close();
        return out;
    }

    /** Fill {@code out} with a sum-of-cosines blend of frequencies, with per-term amplitudes. Radius is
     * normalised by {@code 1 + sum(amps)} so the shape stays inside {@code radius}. */
    static Path blend(Path out, float cx, float cy, float radius, int[] orders, float[] amps, double rotation) {
        // The largest wave is 1 + total, so dividing by it keeps the rim within radius. For amps
        // 0.1 and 0.05, total is 0.15 and the peak is exactly radius.
        float total = 0;
        for (float a : amps) total += a;
        out.reset();
        final int steps = 120;
        for (int i = 0; i <= steps; i++) {
            double a = 2 * Math.PI * i / steps;
            double wave = 1;
            // Unlike cookie, the angle itself is shifted here, so rotation turns the whole shape
            // by that many radians.
            for (int k = 0; k < orders.length; k++) wave += amps[k] * Math.cos(orders[k] * (a - rotation));
            double r = radius / (1 + total) * wave;
            float x = (float) (cx + r * Math.cos(a));
            float y = (float) (cy + r * Math.sin(a));
            if (i == 0) out.moveTo(x, y); else out.lineTo(x, y);
        }
        out.close();
        return out;
    }

    /** A drawable that paints the press pad as an eight-lobed cookie which grows wavier, turns and
     * changes colour while it is pressed. */
    static Drawable pressableCookie() {
        int fill = Theme.color(Theme.CELL_HI);
        return new Cookie(fill, Ui.shade(fill, -0.10f));
    }

    private static final class Cookie extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int rest;
        private final int pressed;
        // Drives the amplitude, turn and colour at once. 0 at rest, 1 fully pressed.
        private Tween spring;
        private float press;
        private boolean pressedNow;
        // The alpha a caller set, applied over the colour's own on each draw.
        private int alpha = 255;

        Cookie(int rest, int pressed) {
            this.rest = rest;
            this.pressed = pressed;
            paint.setColor(rest);
        }

        @Override public boolean isStateful() { return true; }

        @Override protected boolean onStateChange(int[] states) {
            boolean down = false;
            for (int s : states) if (s == android.R.attr.state_pressed) down = true;
            // Returns false for state changes that do not flip pressed, so nothing is animated or
            // redrawn for them.
            if (down == pressedNow) return false;
            pressedNow = down;
            // The old animation is cancelled so two cannot write press at once. The new one starts
            // from the current press, so letting go mid-press reverses from where it is.
            if (spring != null) spring.cancel();
            // Press in fast; let the release spring settle.
            spring = Tween.ofFloat(press, down ? 1F : 0F);
            spring.setDuration(down ? 130 : 480);
            spring.setInterpolator(down ? Motion.ENTER : Motion.SPRING);
            spring.addUpdateListener(new Tween.Update() {
                public void onUpdate(Tween a) { press = (Float) a.getAnimatedValue(); invalidateSelf(); }
            });
            spring.start();
            return true;
        }

        // Skip the animation and snap straight to the frame for the current state.
        @Override public void jumpToCurrentState() {
            if (spring != null) { spring.cancel(); spring = null; }
            press = pressedNow ? 1F : 0F;
            invalidateSelf();
        }

        // On being hidden, settle at once rather than leaving an animation running.
        @Override public boolean setVisible(boolean visible, boolean restart) {
            if (!visible) jumpToCurrentState();
            return super.setVisible(visible, restart);
        }

        @Override public void draw(Canvas canvas) {
            float w = getBounds().width(), h = getBounds().height();
            // Wavier and turned further as it is pressed; the radius shrinks so the lobes stay inside the bounds.
            float amp = press * 0.08F + AMPLITUDE;
            float r = Math.min(w, h) / 2f / (amp + 1F);
            cookie(path, getBounds().exactCenterX(), getBounds().exactCenterY(), r,
                    amp, 8, press * 0.6);
            // Only the colour clamps press to 0..1; the amplitude and turn use it as it is.
            paint.setColor(blend(rest, pressed, Math.max(0, Math.min(1, press))));
            paint.setAlpha(paint.getAlpha() * alpha / 255);
            canvas.drawPath(path, paint);
        }

        // Colour mix between the resting and pressed colours; t is clamped by the caller.
        private int blend(int a, int b, float t) {
            return Tween.mix(a, b, t);
        }

        @Override public void setAlpha(int alpha) { this.alpha = alpha; }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        /**
         * Translucent because the area outside the wavy shape is left unpainted.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
