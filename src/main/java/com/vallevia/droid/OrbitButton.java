package com.vallevia.droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

/** Connect button: a state-coloured ring around a power glyph. Idle and error
 *  stay still, connecting spins fast, connected spins slowly; a pulse ring
 *  restarts on every state change. */
final class OrbitButton extends View {
    /**
     * The paint, oval and dialWeights are reused across frames so onDraw allocates nothing per
     * frame.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Drawable powerIcon;

    private String state = "idle";
    private boolean running = true;
    private float angle;
    /**
     * At 1 no pulse ring is drawn; onDraw draws it only while pulseAt is below 1.
     */
    private float pulseAt = 1f;   // 0..1, restarts on state change
    private boolean pressed;
    private Tween spinner, pulse, morph, tintAnim, shake;
    private Tween pressSpring;
    private float press;

    /** Outline of the face and ring on expressive themes, a lobed cookie whose
     *  amplitude follows the state. */
    private final Path cookie = new Path();
    private float amplitude = Shapes.AMPLITUDE;
    /**
     * The starting tint and amplitude match the default "idle" state.
     */
    private int shownTint = Theme.stateColor("idle");   // animated on change
    private LinearGradient face;
    private float faceTop, faceBottom; private int faceHi, faceLo;
    private int iconTint; private boolean iconTintSet;

    // Lobe counts blended while connecting, weighted by the orbit angle.
    private static final int[] DIAL_LOBES = {9, 5, 3, 7};
    private final float[] dialWeights = new float[DIAL_LOBES.length];

    // Animates the press heave toward the target; expressive themes only.
    private void springPress(float to) {
        if (!expressive()) return;
        if (pressSpring != null) pressSpring.cancel();
        pressSpring = Tween.ofFloat(press, to);
        // The press sinks quickly in 140 ms and springs back more slowly in 480 ms.
        pressSpring.setDuration(to > 0 ? 140 : 480);
        pressSpring.setInterpolator(to > 0 ? Motion.ENTER : Motion.SPRING);
        pressSpring.addUpdateListener(new Tween.Update() {
            public void onUpdate(Tween a) {
                press = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        pressSpring.start();
    }

    OrbitButton(Context c) {
        super(c);
        powerIcon = Icons.glyph(c, "power", 0);
        setClickable(true);
        setFocusable(true);
    }

    void setStateKey(String key) {
        if (key == null) key = "idle";
        // Repeating the current key changes nothing, so the pulse, morph and shake do not restart.
        if (key.equals(state)) return;
        state = key;
        syncSpin();
        startPulse();
        // Shape morph, colour fade, and a shake on error.
        startMorph();
        startTint();
        if ("error".equals(key)) startShake();
        invalidate();
    }

    /** Whether the host is running; the orbit only spins while it is. */
    void setRunning(boolean running) {
        this.running = running;
        syncSpin();
        // A stopped spinner draws no more frames, so the still dot is drawn here.
        invalidate();
    }

    private void startTint() {
        if (tintAnim != null) tintAnim.cancel();
        final int to = Theme.stateColor(state);
        // When detached there is nothing to animate, so the tint jumps straight to the target
        // colour.
        if (getWindowToken() == null) { shownTint = to; return; }
        tintAnim = Tween.ofArgb(shownTint, to);
        tintAnim.setDuration(380);
        tintAnim.addUpdateListener(new Tween.Update() {
            public void onUpdate(Tween a) { shownTint = (Integer) a.getAnimatedValue(); invalidate(); }
        });
        tintAnim.start();
    }

    /** A horizontal shake: decaying sine over the error state. */
    private void startShake() {
        if (shake != null) shake.cancel();
        // No shake is started while detached; translation is left as it is.
        if (getWindowToken() == null) return;
        shake = Tween.ofFloat(0, 1);
        shake.setDuration(480);
        shake.addUpdateListener(new Tween.Update() {
            public void onUpdate(Tween a) {
                float t = (Float) a.getAnimatedValue();
                // Three full sine cycles over 480 ms, fading linearly to zero. At t = 1/12,
                // sin(π/2) = 1 and the offset is 11/12 × 14dp, about 12.8dp.
                ViewFx.translationX(OrbitButton.this,
                        (float) (Math.sin(t * Math.PI * 6) * (1 - t) * Ui.dp(14)));
            }
        });
        shake.addListener(new Tween.End() {
            // The end listener puts the view back at translation 0.
            public void onEnd(Tween a, boolean c) { ViewFx.translationX(OrbitButton.this, 0f); }
        });
        shake.start();
    }

    private boolean expressive() {
        return Theme.current().flags.contains("expressive");
    }

    private float targetAmplitude() {
        if ("connected".equals(state)) return 0f;
        if ("connecting".equals(state)) return 0.075f;
        return Shapes.AMPLITUDE;
    }

    private void startMorph() {
        if (morph != null) morph.cancel();
        if (!expressive()) return;   // other themes keep the circle face
        final float to = targetAmplitude();
        if (getWindowToken() == null) { amplitude = to; return; }
        morph = Tween.ofFloat(amplitude, to);
        morph.setDuration(480);
        morph.setInterpolator(Motion.SPRING);
        morph.addUpdateListener(new Tween.Update() {
            public void onUpdate(Tween a) {
                // Clamped so the cookie amplitude never goes negative, even if the tween dips
                // below its target.
                amplitude = Math.max(0f, (Float) a.getAnimatedValue());
                invalidate();
            }
        });
        morph.start();
    }

    private void startPulse() {
        if (pulse != null) pulse.cancel();
        // While detached pulseAt keeps its value, so a resting 1 draws no ring.
        if (getWindowToken() == null) return;
        pulse = Tween.ofFloat(0f, 1f);
        pulse.setDuration(650);
        pulse.setInterpolator(new DecelerateInterpolator());
        pulse.addUpdateListener(new Tween.Update() {
            public void onUpdate(Tween a) {
                pulseAt = (Float) a.getAnimatedValue();
                invalidate();
            }
        });
        // Reset before starting so the ring is drawn from its smallest size on the first frame.
        pulseAt = 0f;
        pulse.start();
    }

    /** The orbit animates only while wanted here AND the host runs. */
    private boolean orbitWanted() {
        // Idle and error always stay still, whatever the running flag says.
        return running && !"idle".equals(state) && !"error".equals(state);
    }

    private void syncSpin() {
        // also frozen while animations are disabled
        boolean want = Tween.enabled() && orbitWanted()
                && getWindowToken() != null && getWindowVisibility() == VISIBLE;
        if (!want) {
            if (spinner != null) { spinner.cancel(); spinner = null; }
            return;
        }
        long period = "connecting".equals(state) ? 1400 : 4500;
        // The spinner keeps running if its period is unchanged. Attach, visibility and setRunning
        // all call this method, and the orbit would stutter if each call restarted it.
        if (spinner != null && spinner.getDuration() == period) return;
        if (spinner != null) spinner.cancel();
        // Starts from the current angle so a speed change does not make the dot jump.
        spinner = Tween.ofFloat(angle, angle + 360f);
        spinner.setDuration(period);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.setRepeatCount(Tween.INFINITE);
        spinner.addUpdateListener(new Tween.Update() {
            public void onUpdate(Tween a) {
                // The tween value grows past 360 from its start angle; the modulo keeps angle in
                // [0, 360).
                angle = (Float) a.getAnimatedValue() % 360f;
                invalidate();
            }
        });
        spinner.start();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        syncSpin();
    }

    @Override protected void onWindowVisibilityChanged(int v) {
        super.onWindowVisibilityChanged(v);
        syncSpin();
    }

    // Stop every animation and settle the fields at their resting values.
    @Override protected void onDetachedFromWindow() {
        if (spinner != null) { spinner.cancel(); spinner = null; }
        if (pulse != null) { pulse.cancel(); pulse = null; }
        if (morph != null) { morph.cancel(); morph = null; }
        if (tintAnim != null) { tintAnim.cancel(); tintAnim = null; }
        if (shake != null) { shake.cancel(); shake = null; }
        if (pressSpring != null) { pressSpring.cancel(); pressSpring = null; }
        press = 0f;
        shownTint = Theme.stateColor(state);
        // Non-expressive themes never animate amplitude, so it is left as it is.
        amplitude = expressive() ? targetAmplitude() : amplitude;
        pulseAt = 1f;
        ViewFx.cancel(this);
        ViewFx.resetScale(this);
        super.onDetachedFromWindow();
    }

    /** Press feedback: scale down on touch, spring back on release. */
    @Override public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                springPress(1f);
                ViewFx.scaleTo(this, expressive() ? 0.96f : 0.94f,
                        expressive() ? 110 : 90, new DecelerateInterpolator());
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                springPress(0f);
                ViewFx.scaleTo(this, 1f, expressive() ? 560 : 260,
                        expressive() ? Motion.WOBBLE : new OvershootInterpolator(2.2f));
                invalidate();
                break;
        }
        // The super call still gets the event, so click and focus handling keep working.
        return super.onTouchEvent(ev);
    }

    /** Square, capped at 320dp (380dp on tablets). */
    @Override protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        int h = MeasureSpec.getSize(hSpec);
        // A zero dimension falls back to the other one. For example, w = 0 and h = 500 give 500.
        int size = Math.min(w > 0 ? w : h, h > 0 ? h : w);
        if (size <= 0 && MeasureSpec.getMode(wSpec) == MeasureSpec.UNSPECIFIED
                && MeasureSpec.getMode(hSpec) == MeasureSpec.UNSPECIFIED) {
            size = Ui.dp(200);   // unconstrained probe (UNSPECIFIED), a sane default
        }
        // Capped at the theme size limit, and never negative.
        size = Math.max(0, Math.min(size, Ui.dp(Wide.tablet() ? 380 : 320)));
        setMeasuredDimension(size, size);
    }

    // One vertical gradient per geometry and colours, not per frame.
    private LinearGradient faceShader(float top, float bottom, int hi, int lo) {
        // Rebuilt only when the bounds or either colour change.
        if (face == null || top != faceTop || bottom != faceBottom || hi != faceHi || lo != faceLo) {
            face = new LinearGradient(0, top, 0, bottom, hi, lo, Shader.TileMode.CLAMP);
            faceTop = top; faceBottom = bottom; faceHi = hi; faceLo = lo;
        }
        return face;
    }

    /** The cookie outline shared by the face and the stroke ring. Turns with
     *  the orbit and swells on press. */
    private Path cookieAt(float cx, float cy, float coreR) {
        // The outline turns with the orbit only while it spins; otherwise it rests at 0.
        double rot = orbitWanted() ? Math.toRadians(angle) : 0;
        // While connecting, the lobe weights follow the orbit angle.
        if ("connecting".equals(state) && orbitWanted() && amplitude > 0.02f) {
            float[] w = dialWeights;
            // Maps 0..360° to 0..4 across the four lobe counts.
            float dial = angle / 360f * DIAL_LOBES.length;
            for (int i = 0; i < w.length; i++) {
                // Wrapped circular distance from lobe i, folded into (-2, 2].
                float d = ((dial - i) % w.length + w.length) % w.length;
                if (d > w.length / 2f) d -= w.length;
                // Raised cosine: weight 0.085 at distance 0, falling to 0 at distance 1 or more.
                // At 45°, dial = 0.5, so lobes 0 and 1 each get 0.0425.
                w[i] = (float) (Math.cos(Math.min(1f, Math.abs(d)) * Math.PI) + 1.0) * 0.085f / 2f;
            }
            return Shapes.blend(cookie, cx, cy, coreR, DIAL_LOBES, w, rot);
        }
        // Press adds up to 0.035. For example, amplitude 0.05 with a full press gives 0.085, and
        // the base radius becomes coreR / 1.085.
        float heave = amplitude + press * 0.035f;
        return Shapes.cookie(cookie, cx, cy, coreR / (1f + heave), heave, Shapes.LOBES,
                rot + press * 0.5);
    }

    // Track ring, glow, pulse, face, stroke ring, power glyph, and the orbit
    // arc with its leading dot, all tinted with the state colour.
    @Override protected void onDraw(Canvas canvas) {
        final float s = Math.min(getWidth(), getHeight());
        final float cx = getWidth() / 2f, cy = getHeight() / 2f;
        final float dotRadius = Math.max(Ui.dp(4), 0.018f * s);
        // Leaves the dot's radius plus 3dp of margin, so the orbit dot stays inside the view.
        final float trackRadius = 0.5f * s - dotRadius - Ui.dp(3);  // dot inside the view
        final float ring = trackRadius * 0.76f;
        // The face stops 1 px inside the stroke ring.
        final float face = ring - 1;

        final int tint = shownTint;
        final boolean idle = "idle".equals(state);
        // Flat, non-glass themes get an even face with no lighting or press shading.
        final boolean snap = Theme.current().flat() && !Theme.current().glass();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(1));
        paint.setColor(Ui.alpha(tint, 0.22f));
        canvas.drawCircle(cx, cy, trackRadius, paint);
        // Focus ring for keyboard and d-pad navigation.
        if (isFocused()) {
            paint.setStrokeWidth(Ui.dp(3));
            paint.setColor(Theme.color(Theme.ACCENT));
            canvas.drawCircle(cx, cy, trackRadius, paint);
            paint.setStrokeWidth(Ui.dp(1));
        }
        if (!idle) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.alpha(tint, 0.18f));
            canvas.drawCircle(cx, cy, ring + Ui.dp(6), paint);
        }
        if (pulseAt < 1f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(3));
            paint.setColor(Ui.alpha(tint, (1f - pulseAt) * 0.55f));
            // The pulse grows from the stroke ring to the dot's outer edge while its alpha fades
            // from 0.55 to 0.
            canvas.drawCircle(cx, cy, ring + (trackRadius + dotRadius - ring) * pulseAt,
                    paint);
        }
        paint.setStyle(Paint.Style.FILL);
        final int hi = Theme.color(Theme.CELL_HI);
        // Flat themes get an even face; others a lit gradient that darkens on press.
        paint.setShader(faceShader(cy - face,
                cy + face,
                Ui.shade(hi, snap ? -0.03f
                        : pressed ? -0.1f : 0.04f),
                Ui.shade(hi, snap ? -0.03f : -0.14f)));
        if (expressive()) canvas.drawPath(cookieAt(cx, cy, face), paint);
        else canvas.drawCircle(cx, cy, face, paint);
        paint.setShader(null);

        // stroke
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(Ui.dp(2.5f), 0.013f * s));
        paint.setColor(tint);
        if (expressive()) canvas.drawPath(cookieAt(cx, cy, ring), paint);
        else canvas.drawCircle(cx, cy, ring, paint);

        // The centre power glyph, sized to the ring and tinted with the state
        // colour (the filter is only reset when the tint changes).
        if (powerIcon != null) {
            int g = Math.round(ring * 0.48f);
            powerIcon.setBounds(Math.round(cx) - g, Math.round(cy) - g,
                    Math.round(cx) + g, Math.round(cy) + g);
            if (!iconTintSet || iconTint != tint) {
                powerIcon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                iconTint = tint; iconTintSet = true;
            }
            powerIcon.draw(canvas);
        }

        // orbit arc + its leading dot, only while the animation is wanted;
        // otherwise a still dot at the right of the track.
        if (orbitWanted()) {
            double rad = Math.toRadians(angle);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(2));
            paint.setColor(Ui.alpha(tint, 0.45f));
            oval.set(cx - trackRadius, cy - trackRadius, cx + trackRadius, cy + trackRadius);
            // The arc spans the 60° behind the dot. Both use the same angle, measured clockwise
            // from 3 o'clock, so the dot sits at the arc's leading end.
            canvas.drawArc(oval, angle - 60f, 60f, false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(tint);
            canvas.drawCircle((float) (cx + trackRadius * Math.cos(rad)),
                    (float) (cy + trackRadius * Math.sin(rad)), dotRadius, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.alpha(tint, idle ? 0.35f : 0.8f));
            // A still dot at angle 0, fainter when idle than when stopped in other states.
            canvas.drawCircle(cx + trackRadius, cy, dotRadius * 0.6f, paint);
        }
    }
}
