/*
 * Sets and animates a view's alpha, translation, scale and rotation, choosing by API level between
 * the property setters (API 11), view.animate() (API 14) and legacy view Animations. Legacy
 * animations only change how the view is drawn, not its properties, so they use fill flags to hold
 * their end state, and several helpers simply do nothing on platforms that are too old. enter()
 * fades the view in together with a rise and zoom, and gives the fade its own curve when the move
 * overshoots.
 */
package com.vallevia.droid;

import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

// View animation helpers with fallbacks for older API levels.
//
// The property animator does not exist until API 11, so older platforms fall
// back to view animations.
final class ViewFx {
    private ViewFx() {}

    static void cancel(View view) {
        // Below API 14 nothing is cancelled, so a legacy animation already running keeps going.
        if (Build.VERSION.SDK_INT >= 14) view.animate().cancel();
    }

    static void alpha(View view, float value) {
        if (Build.VERSION.SDK_INT >= 11) {
            view.setAlpha(value);
            return;
        }
        // Before API 11 the only way to show full opacity is to drop the held animation, which
        // also drops any other legacy animation on the view.
        if (value >= 1f) {
            view.clearAnimation();
            return;
        }
        // A zero-length animation with fillAfter keeps the view drawn at this alpha for as long as
        // the animation stays attached.
        AlphaAnimation hold = new AlphaAnimation(value, value);
        hold.setDuration(0);
        hold.setFillAfter(true);
        view.startAnimation(hold);
    }

    static void translationX(View view, float px) {
        // Does nothing before API 11.
        if (Build.VERSION.SDK_INT >= 11) view.setTranslationX(px);
    }

    static void resetScale(View view) {
        if (Build.VERSION.SDK_INT >= 11) {
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
    }

    static void fadeIn(View view, long durationMs) {
        if (Build.VERSION.SDK_INT >= 14) {
            // Starting from 0 every time means a repeated call always fades the whole way, even
            // from a half-visible view.
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(durationMs).start();
            return;
        }
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(durationMs);
        view.startAnimation(fade);
    }

    static void enter(View view, float risePx, float scaleFrom, long delay, long durationMs,
            Interpolator curve) {
        // Decided once so both the property path and the legacy path fade on the same terms.
        boolean apart = Motion.overshoots(curve);
        if (Build.VERSION.SDK_INT >= 14) {
            view.setAlpha(0f);
            if (scaleFrom != 1f) {
                view.setScaleX(scaleFrom);
                view.setScaleY(scaleFrom);
            }
            if (risePx != 0f) view.setTranslationY(risePx);
            ViewPropertyAnimator move = view.animate().scaleX(1f).scaleY(1f).translationY(0f)
                    .setStartDelay(delay).setDuration(durationMs).setInterpolator(curve);
            // An overshooting curve would push the opacity past 1, so it fades
            // on its own curve instead.
            if (apart) {
                ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
                fade.setStartDelay(delay);
                // The fade is capped at 200 ms, so with a 500 ms move the view is fully opaque
                // long before the overshoot settles.
                fade.setDuration(Math.min(durationMs, 200));
                fade.setInterpolator(Motion.SWEEP);
                fade.start();
            } else {
                // A non-overshooting curve can carry alpha on the same animator, keeping fade and
                // move in step.
                move.alpha(1f);
            }
            move.start();
            return;
        }
        // Not sharing one interpolator lets the fade keep SWEEP while the zoom and rise use the
        // given curve, which each part then takes itself.
        AnimationSet set = new AnimationSet(false);
        set.setInterpolator(curve);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setInterpolator(apart ? Motion.SWEEP : curve);
        set.addAnimation(fadeIn);
        if (scaleFrom != 1f) {
            // Pivot the zoom at the centre of the view.
            ScaleAnimation zoom = new ScaleAnimation(scaleFrom, 1f, scaleFrom, 1f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                    android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
            zoom.setInterpolator(curve);
            set.addAnimation(zoom);
        }
        if (risePx != 0f) {
            TranslateAnimation rise = new TranslateAnimation(0f, 0f, risePx, 0f);
            rise.setInterpolator(curve);
            set.addAnimation(rise);
        }
        set.setStartOffset(delay);
        set.setDuration(durationMs);
        // Together with the start offset this applies the first frame (transparent, scaled,
        // lowered) during the delay, so the view does not show at its final state before
        // animating.
        set.setFillBefore(true);
        view.startAnimation(set);
    }

    static void scaleTo(View view, float scale, long durationMs, Interpolator curve) {
        // Below API 14 this does nothing, so the press scale effect has no visible feedback there.
        if (Build.VERSION.SDK_INT < 14) return;
        view.animate().scaleX(scale).scaleY(scale).setDuration(durationMs).setInterpolator(curve).start();
    }

    // A turn to an absolute angle. Immediate when not animated or when no
    // property animator is available.
    static void rotation(View view, float from, float to, boolean animate) {
        if (Build.VERSION.SDK_INT >= 11) {
            if (animate) {
                // Snapping to from first means the turn always starts there, whatever angle the
                // view was left at.
                view.setRotation(from);
                if (Build.VERSION.SDK_INT >= 14) {
                    view.animate().rotation(to).setDuration(220).start();
                    return;
                }
            }
            // Reached when not animating, and on API 11 to 13, which have the rotation setter but
            // not view.animate().
            view.setRotation(to);
            return;
        }
        // When not animating, from and to are the same, so this only holds the final angle;
        // fillAfter keeps it, pivoting at the view's centre.
        RotateAnimation turn = new RotateAnimation(animate ? from : to, to,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(animate ? 220 : 0);
        turn.setFillAfter(true);
        view.startAnimation(turn);
    }
}
