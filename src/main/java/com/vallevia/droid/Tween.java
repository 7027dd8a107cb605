/*
 * Animates a float, or a packed ARGB colour, between two endpoints over a fixed duration,
 * reporting each new value to an optional update listener and finishing through an optional end
 * listener. start() stamps the start time, publishes progress 0 and schedules a frame; each frame,
 * step() derives progress from elapsed uptime, publishes it and reschedules until the repeat count
 * runs out. Frames come from Choreographer callbacks on API 16 and later, and from main-thread
 * Handler posts before that. The setters return this for chaining, and step reads them on every
 * frame, so changing them while running takes effect mid-animation.
 */
package com.vallevia.droid;

import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.animation.Interpolator;

// A small stand-in for android.animation.ValueAnimator, built on a Choreographer
// frame loop (handler-postDelayed frame ticks before API 16).
//
// Progress is derived from elapsed time, not from counting frames.
final class Tween {
    /**
     * Passed to setRepeatCount, it makes step's end check never pass, so the tween runs until
     * cancel().
     */
    static final int INFINITE = -1;

    interface Update { void onUpdate(Tween tween); }

    interface End { void onEnd(Tween tween, boolean canceled); }

    /**
     * Only the Handler path before API 16 uses this delay; Choreographer paces itself to the
     * display.
     */
    private static final long FRAME_MS = 16;

    private final float from;
    private final float to;
    /**
     * Selects the pair publish interpolates: argbFrom/argbTo per channel when true, from/to
     * otherwise.
     */
    private final boolean argb;
    private int argbFrom;
    private int argbTo;

    private long duration = 300;
    private Interpolator interpolator;
    /**
     * Extra cycles after the first: 0 plays once. A negative count other than INFINITE ends on the
     * first frame, because cycle is never below 0.
     */
    private int repeat;
    private Update update;
    private End end;

    private boolean running;
    private long startedAt;
    private Object value;
    /**
     * Created once and reused, so the callback that is removed is the same object that was posted;
     * typed as Object so only Api16 names the Choreographer types.
     */
    private Object frameCallback;

    /**
     * One shared Runnable, so removeCallbacks(frame) finds whatever the Handler path posted.
     */
    private final Runnable frame = new Runnable() {
        @Override public void run() { step(); }
    };

    private Tween(float from, float to, boolean argb) {
        this.from = from;
        this.to = to;
        this.argb = argb;
        // For a colour tween this placeholder is replaced by ofArgb straight away.
        this.value = argb ? (Object) Integer.valueOf((int) from) : Float.valueOf(from);
    }

    static Tween ofFloat(float from, float to) {
        return new Tween(from, to, false);
    }

    static Tween ofArgb(int from, int to) {
        Tween t = new Tween(0f, 1f, true);
        t.argbFrom = from;
        t.argbTo = to;
        t.value = from;
        return t;
    }

    // True unless the platform is telling animations to turn themselves off.
    static boolean enabled() {
        // Below API 26 there is no platform query, so animations count as enabled.
        return Build.VERSION.SDK_INT < 26 || Api26.animatorsEnabled();
    }

    /**
     * Clamped to at least 1 ms so step's divisions never divide by zero; a 1 ms tween ends on its
     * first frame.
     */
    Tween setDuration(long ms) { duration = Math.max(1, ms); return this; }

    long getDuration() { return duration; }

    Tween setInterpolator(Interpolator value) { interpolator = value; return this; }

    Tween setRepeatCount(int count) { repeat = count; return this; }

    Tween addUpdateListener(Update listener) { update = listener; return this; }

    Tween addListener(End listener) { end = listener; return this; }

    Object getAnimatedValue() { return value; }

    void start() {
        // Removes any pending frame from an earlier run without firing onEnd, so start() can
        // restart a running tween.
        cancelQuietly();
        running = true;
        startedAt = SystemClock.uptimeMillis();
        // Lets the listener see the start value at once instead of waiting a frame.
        publish(0f);
        scheduleFrame();
    }

    // Stops the animation, leaving the value wherever it last got to, and fires
    // onEnd(canceled = true). A no-op on one already finished or stopped.
    void cancel() {
        if (!running) return;
        cancelQuietly();
        if (end != null) end.onEnd(this, true);
    }

    /**
     * Stops without notifying; start, cancel and the finishing step use it. The Handler branch
     * also runs when no frame callback was ever created.
     */
    private void cancelQuietly() {
        running = false;
        if (Build.VERSION.SDK_INT >= 16 && frameCallback != null) {
            Api16.remove(frameCallback);
        } else {
            Main.HANDLER.removeCallbacks(frame);
        }
    }

    private void step() {
        if (!running) return;
        long elapsed = SystemClock.uptimeMillis() - startedAt;
        long cycle = elapsed / duration;
        // With duration 300 and repeat 0, elapsed 299 gives cycle 0 and keeps going; elapsed 300
        // gives cycle 1 and ends.
        if (repeat != INFINITE && cycle > repeat) {
            // Publishes exactly 1 so the end value is reached whatever time the last frame landed
            // at.
            publish(1f);
            cancelQuietly();
            if (end != null) end.onEnd(this, false);
            return;
        }
        // Progress within the current cycle: duration 300, elapsed 450 and repeat 1 give cycle 1
        // and t 0.5.
        float t = (float) (elapsed % duration) / duration;
        publish(t);
        // The update listener may have called cancel() during publish, so only a still-running
        // tween reschedules.
        if (running) scheduleFrame();
    }

    private void scheduleFrame() {
        if (Build.VERSION.SDK_INT >= 16) {
            if (frameCallback == null) frameCallback = Api16.callback(frame);
            Api16.post(frameCallback);
        } else {
            Main.HANDLER.postDelayed(frame, FRAME_MS);
        }
    }

    private void publish(float t) {
        float curved = interpolator == null ? t : interpolator.getInterpolation(t);
        if (argb) {
            value = mix(argbFrom, argbTo, curved);
        } else {
            // With from 10, to 20 and curved 0.25 this gives 12.5.
            value = from + (to - from) * curved;
        }
        if (update != null) update.onUpdate(this);
    }

    /**
     * Interpolates each channel separately, truncating toward zero; alpha uses >>> so a high alpha
     * byte is not sign-extended. Black to white at t 0.5 gives 127 in each colour channel.
     */
    static int mix(int a, int b, float t) {
        int a0 = a >>> 24, r0 = (a >> 16) & 0xFF, g0 = (a >> 8) & 0xFF, b0 = a & 0xFF;
        int a1 = b >>> 24, r1 = (b >> 16) & 0xFF, g1 = (b >> 8) & 0xFF, b1 = b & 0xFF;
        int a2 = (int) (a0 + (a1 - a0) * t);
        int r2 = (int) (r0 + (r1 - r0) * t);
        int g2 = (int) (g0 + (g1 - g0) * t);
        int b2 = (int) (b0 + (b1 - b0) * t);
        return (a2 << 24) | (r2 << 16) | (g2 << 8) | b2;
    }

    private static final class Main {
        /**
         * Lives in a holder class so the Handler is only created when the pre-16 path first needs
         * it; it posts onto the main thread.
         */
        static final Handler HANDLER = new Handler(Looper.getMainLooper());
    }

    private static final class Api16 {
        static Object callback(final Runnable run) {
            return new Choreographer.FrameCallback() {
                // The frame time is ignored because step measures progress from its own uptime
                // clock.
                @Override public void doFrame(long frameTimeNanos) { run.run(); }
            };
        }

        static void post(Object callback) {
            // Choreographer.getInstance() returns the calling thread's instance, so posting and
            // removing have to happen on the same Looper thread.
            Choreographer.getInstance().postFrameCallback((Choreographer.FrameCallback) callback);
        }

        static void remove(Object callback) {
            Choreographer.getInstance().removeFrameCallback((Choreographer.FrameCallback) callback);
        }
    }

    private static final class Api26 {
        static boolean animatorsEnabled() {
            return ValueAnimator.areAnimatorsEnabled();
        }
    }
}
