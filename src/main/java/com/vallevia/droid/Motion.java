/*
 * Holds the shared durations and Interpolator curves, built once as static fields when the class
 * loads. Curves come from three builders: inline ease-out polynomials, bezier(), which precomputes
 * a lookup table, and spring(), which evaluates a damped oscillator per frame. overshoots() picks
 * out the spring curves, whose output can pass 1 before settling.
 */
package com.vallevia.droid;

import android.view.animation.Interpolator;

/** The app's animation curves and durations. */
final class Motion {
    private Motion() {
    }

    static final long SETTLE_MS = 380L;

    /** Ease-out cubic. */
    static final Interpolator SWEEP = new Interpolator() {
        @Override public float getInterpolation(float elapsed) {
            // Example: at elapsed 0.5, t is 0.5 and the result is 1 - 0.125 = 0.875; clamp keeps
            // out-of-range input at 0 or 1.
            float t = 1f - clamp(elapsed);
            return 1f - t * t * t;
        }
    };

    static final long LIST_MS = 250L;

    static final Interpolator LIST_MOVE = bezier(0.19919473f, 0.010644531f, 0.27920938f, 0.9102539f);

    static final long DISMISS_MS = 200L;

    /** Ease-out quadratic. */
    static final Interpolator DISMISS = new Interpolator() {
        @Override public float getInterpolation(float elapsed) {
            float t = 1f - clamp(elapsed);
            // Example: elapsed 0.5 gives 1 - 0.25 = 0.75, a gentler start than SWEEP's 0.875.
            return 1f - t * t;
        }
    };
    
    static final long POPUP_ENTER_MS = 340L;
    static final long POPUP_EXIT_MS = 200L;
    static final Interpolator POPUP_ENTER = bezier(.05f, .70f, .10f, 1.00f);
    static final Interpolator POPUP_EXIT  = bezier(.30f, .00f, .80f, .15f);
    /** Enter and exit durations. */
    static final long ENTER_MS = 320L;
    static final long EXIT_MS = 180L;

    /** ease-out quint: decisive arrival. */
    static final Interpolator ENTER = bezier(0.23f, 1f, 0.32f, 1f);

    /** ease-in: accelerating out. */
    static final Interpolator EXIT = bezier(0.42f, 0f, 1f, 1f);

    /** The press spring. */
    static final long SPRING_MS = 480L;

    static final Interpolator SPRING = spring(650f, 0.6f, 0.48f);

    /** A looser spring with a lower damping ratio than SPRING. */
    static final Interpolator WOBBLE = spring(520f, 0.38f, 0.56f);

    static final long WOBBLE_MS = 560L;

    /** A stiffer, more damped spring. */
    static final Interpolator SETTLE = spring(700f, 0.72f, 0.38f);

    /** True for the spring curves, which can overshoot. */
    static boolean overshoots(Interpolator curve) {
        // Compares identity, so only these three instances count; a new curve from spring()
        // returns false.
        return curve == SPRING || curve == WOBBLE || curve == SETTLE;
    }

    /**
     * A closed-form under-damped spring response, sampled over the given seconds and normalized
     * so the curve ends at 1.
     */
    static Interpolator spring(final float stiffness, final float ratio, final float seconds) {
        // zeta is the decay rate (ratio times the natural frequency) and omegaD the damped
        // frequency; ratio must stay below 1 or the square root gives NaN. For SPRING: omega0 ≈
        // 25.5, zeta ≈ 15.3, omegaD ≈ 20.4.
        final double omega0 = Math.sqrt(stiffness);
        final double zeta = ratio * omega0;
        final double omegaD = omega0 * Math.sqrt(1.0 - ratio * ratio);
        // Dividing by the value at the full duration scales the curve to reach 1 there; for
        // SPRING, exp(-15.3 × 0.48) ≈ 0.00065, so end is within 0.001 of 1 and the scaling is
        // slight.
        final double end = springAt(zeta, omegaD, seconds);
        return new Interpolator() {
            @Override public float getInterpolation(float elapsed) {
                if (elapsed <= 0f) {
                    return 0f;
                }
                if (elapsed >= 1f) {
                    return 1f;
                }
                // elapsed is the 0..1 fraction of the animation; scaling it by seconds maps it
                // onto the spring's own time axis.
                float t = seconds * elapsed;
                return (float) (springAt(zeta, omegaD, t) / end);
            }
        };
    }

    /** Step response of an under-damped spring at time t. */
    private static double springAt(double zeta, double omegaD, double t) {
        return 1.0 - Math.exp(-zeta * t)
                * (Math.cos(omegaD * t) + (zeta / omegaD) * Math.sin(omegaD * t));
    }

    /**
     * A cubic-bezier ease, solved once by binary search into a fixed table so the per-frame
     * cost is a lookup, not an iteration loop.
     */
    static Interpolator bezier(final float x1, final float y1, final float x2, final float y2) {
        // Entry i holds the eased value for x = i/256, so each bezier() call costs 257 × 24
        // evaluations up front.
        final float[] y = new float[257];
        for (int i = 0; i <= 256; i++) {
            float x = i / 256f;
            float lo = 0f;
            float hi = 1f;
            // Finds the bezier parameter whose x equals the wanted x; this needs x to rise with
            // the parameter, which holds when x1 and x2 lie in 0..1 as in every shown call. 24
            // halvings narrow it to about 6e-8.
            for (int iter = 0; iter < 24; iter++) {
                float mid = (lo + hi) * 0.5f;
                if (cubic(mid, x1, x2) < x) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            y[i] = cubic((lo + hi) * 0.5f, y1, y2);
        }
        // Pins the end points so the curve starts at exactly 0 and ends at exactly 1.
        y[0] = 0f;
        y[256] = 1f;
        return new Interpolator() {
            @Override public float getInterpolation(float t) {
                // Example: t = 0.3 gives pos 76.8, so the result is y[76] plus 0.8 of the step to
                // y[77]; t = 1 gives i = 256 and returns 1 without reading past the table.
                float pos = clamp(t) * 256f;
                int i = (int) pos;
                if (i >= 256) {
                    return 1f;
                }
                return y[i] + (y[i + 1] - y[i]) * (pos - i);
            }
        };
    }

    private static float cubic(float t, float a, float b) {
        float u = 1f - t;
        // One coordinate of a cubic bezier whose first and last points are fixed at 0 and 1, with
        // a and b as the two control values.
        return 3f * u * u * t * a + 3f * u * t * t * b + t * t * t;
    }

    static float clamp(float t) {
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }
}
