/*
 * Builds themed drawables, text views and layout params, reading colours from Theme at call time
 * and converting dp sizes with the system display density. Plates are composed in steps: plateFill
 * makes a vertical gradient with a hairline edge, plateLike picks its colours, elevated may swap
 * the edge for an offset shadow, and pressablePlate wraps these in a StateListDrawable. Because
 * every builder reads Theme when called, drawables already handed out keep the old theme's colours
 * until rebuilt. The colour helpers alpha, shade and onColor work on packed ARGB ints.
 */
package com.vallevia.droid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

// Theme-aware drawable and view construction.
final class Ui {
    private Ui() {}

    /**
     * Reads the system display metrics, so sizes can be computed without a Context.
     */
    static float density() { return Resources.getSystem().getDisplayMetrics().density; }

    /**
     * Rounds to the nearest pixel: dp(0.6f) at density 2.75 is round(1.65) = 2, while dp(0.5f) at
     * density 0.75 rounds to 0, which is why callers clamp thin lines to 1.
     */
    static int dp(float value) { return Math.round(value * density()); }

    /**
     * Scales the colour's existing alpha instead of replacing it: opaque ink at 0.10 gives
     * round(25.5) = 26, and half-transparent ink at the same fraction gives 13.
     */
    static int alpha(int color, float fraction) {
        int a = Math.round(Color.alpha(color) * fraction);
        return (a << 24) | (color & 0x00FFFFFF);
    }

    /**
     * A positive amount moves each channel toward white and a negative one toward black, by the
     * fraction |amount|; alpha is kept. Red 200 at -0.10 becomes 180.
     */
    static int shade(int color, float amount) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        float target = amount >= 0 ? 255 : 0;
        float t = Math.abs(amount);
        return Color.argb(Color.alpha(color),
            Math.round(r + (target - r) * t),
            Math.round(g + (target - g) * t),
            Math.round(b + (target - b) * t));
    }

    // Reads correctly on either a light or dark accent colour.
    static int onColor(int accentColor) {
        // Weighs red, green and blue as in the common luma formula. Pure yellow scores about 0.89
        // and gets near-black text; pure blue scores 0.114 and gets white.
        double luminance = (0.299 * Color.red(accentColor)
                + 0.587 * Color.green(accentColor)
                + 0.114 * Color.blue(accentColor)) / 255.0;
        return luminance > 0.62 ? 0xFF111111 : 0xFFFFFFFF;
    }

    static GradientDrawable gradient(int top, int bottom, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {top, bottom});
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    static GradientDrawable solid(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    // The page background for the active theme.
    static Drawable page() { return Decor.page(); }

    // A surface card raised off the page: soft gradient plus a crisp edge.
    static Drawable plate(float radiusDp, int plateColor) {
        // A plateColor of 0 means use the theme's colours, so fully transparent black cannot be
        // asked for as a custom colour.
        return elevated(plateLike(radiusDp, plateColor), radiusDp, plateColor);
    }

    static Drawable plate() { return plate(Theme.current().radius, 0); }

    // A tappable plate with pressed and focused states, so D-pad navigation
    // stays legible.
    static Drawable pressablePlate(float radiusDp, int plateColor) {
        StateListDrawable states = new StateListDrawable();
        // The same zero-means-theme rule as plateLike, applied once so every state derives from
        // one base colour.
        int base = plateColor == 0 ? Theme.color(Theme.CELL_HI) : plateColor;
        // Pressed darkens the top by 10% and the bottom by 18%, so the gradient deepens toward the
        // bottom.
        GradientDrawable pressed = plateFill(radiusDp, shade(base, -0.10f), shade(base, -0.18f));
        states.addState(new int[] {android.R.attr.state_pressed}, elevated(pressed, radiusDp, plateColor));
        GradientDrawable focused = focusRing(radiusDp, base);
        states.addState(new int[] {android.R.attr.state_focused}, elevated(focused, radiusDp, plateColor));
        // StateListDrawable uses the first entry that matches, and the empty set matches
        // everything, so it must come last; pressed is listed before focused so a press shows even
        // on a focused plate.
        states.addState(new int[0], plate(radiusDp, plateColor));
        return states;
    }

    // The feedback for a tappable row; clear when neither pressed nor focused.
    static Drawable rowPress() {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed},
            new ColorDrawable(alpha(Theme.ink(), 0.10f)));
        states.addState(new int[] {android.R.attr.state_focused},
            new ColorDrawable(alpha(Theme.ink(), 0.16f)));
        states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    private static GradientDrawable plateFill(float radiusDp, int topColor, int bottomColor) {
        GradientDrawable fill = gradient(topColor, bottomColor, radiusDp);
        // At least 1 px wide, and a little stronger on dark themes, where a faint edge is harder
        // to see.
        fill.setStroke(Math.max(1, dp(0.6f)), alpha(Theme.ink(), Theme.isLight() ? 0.10f : 0.14f));
        return fill;
    }

    private static GradientDrawable plateLike(float radiusDp, int plateColor) {
        return plateFill(radiusDp,
                plateColor == 0 ? Theme.color(Theme.CELL_HI) : plateColor,
                plateColor == 0 ? Theme.color(Theme.CELL_LO) : shade(plateColor, -0.08f));
    }

    // Themed plates under the "material5" flag get a shadow layer instead of an edge.
    private static Drawable elevated(GradientDrawable fill, float radiusDp, int plateColor) {
        // Custom-coloured plates, and all plates without the flag, keep their stroked edge
        // unchanged.
        if (plateColor != 0 || !Theme.current().flags.contains("material5")) return fill;
        // A zero-width stroke removes the edge the fill was given in plateFill.
        fill.setStroke(0, 0);
        int shadow = Theme.isLight() ? 0x47000000 : 0x66000000;
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {solid(shadow, radiusDp), fill});
        // The shadow starts 1.5dp down and the fill stops 2dp short of the bottom, so a 2dp band
        // of shadow shows under the plate.
        drawable.setLayerInset(0, 0, dp(1.5f), 0, 0);
        drawable.setLayerInset(1, 0, 0, 0, dp(2f));
        return drawable;
    }

    private static GradientDrawable focusRing(float radiusDp, int base) {
        GradientDrawable fill = plateFill(radiusDp, base, shade(base, -0.08f));
        // A 2dp ring in the accent colour replaces the hairline edge plateFill set, which is what
        // makes D-pad focus visible.
        fill.setStroke(dp(2), Theme.color(Theme.ACCENT));
        return fill;
    }

    // A focus highlight for list views provided by the platform.
    static Drawable listSelector() {
        StateListDrawable states = new StateListDrawable();
        // Unlike rowPress there is no pressed state, so only focus is drawn.
        states.addState(new int[] {android.R.attr.state_focused},
            new ColorDrawable(alpha(Theme.ink(), 0.16f)));
        states.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    // A press that scales rather than ripples.
    static void pressEffect(final View view) {
        // setOnTouchListener holds one listener, so this replaces any touch listener already on
        // the view.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View touchView, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Shrinks quickly on touch-down; the expressive shape style shrinks less but a
                    // little more slowly.
                    ViewFx.scaleTo(touchView, Shapes.expressive() ? 0.96f : 0.92f,
                            Shapes.expressive() ? 110 : 80, new DecelerateInterpolator());
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Release and cancel both spring back to full size, more slowly than the
                    // shrink and on a settle or wobble curve.
                    ViewFx.scaleTo(touchView, 1f, Shapes.expressive() ? 560 : 380,
                            Shapes.expressive() ? Motion.WOBBLE : Motion.SETTLE);
                }
                // Returning false leaves the touch unconsumed, so the view still gets its own
                // pressed state and click handling.
                return false;
            }
        });
    }

    static void background(View view, Drawable drawable) {
        Compat.setBackground(view, drawable);
    }

    static TextView text(Context context, CharSequence value, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        // The single-argument setTextSize takes sp, so the size follows the user's font scale.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        Typeface preferred = Fonts.forTheme(context, bold);
        // A null themed font means the platform default; bold then falls back to the default bold
        // face, and regular keeps the default.
        if (preferred != null) view.setTypeface(preferred);
        else if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    static TextView label(Context context, CharSequence value) {
        return text(context, value, 16, Theme.ink(), false);
    }

    static TextView caption(Context context, CharSequence value) {
        return text(context, value, 13, Theme.muted(), false);
    }

    static View divider(Context context) {
        View view = new View(context);
        view.setBackgroundColor(alpha(Theme.ink(), 0.12f));
        view.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));
        return view;
    }

    static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static LinearLayout.LayoutParams weighted(float weight) {
        // Zero width with a weight lets LinearLayout share out the row's remaining width by
        // weight.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
    }

    static FrameLayout.LayoutParams centered(int width, int height) {
        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
    }

    static void padding(View view, float left, float top, float right, float bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    // Stacks the given drawables into one LayerDrawable.
    static Drawable layers(Drawable... drawables) {
        // Layers draw in argument order, so the first drawable ends up at the bottom.
        return new LayerDrawable(drawables);
    }
}
