/*
 * Answers device questions used to adapt the UI, namely screen size, television mode, D-pad input
 * and cameras, and provides Column, a container that caps its one child's width and centres it.
 * reachable() walks a view tree making clickable views focusable so remote or D-pad users can get
 * to them. A Column built with walk set reruns that walk after every global layout while attached,
 * so views added later are covered too.
 */
package com.vallevia.droid;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

// Screen adaptation from phones to televisions: on a wide screen the content
// is kept in a centred column rather than stretched across the whole width.
final class Wide {
    private Wide() {}

    // Width of the content column on a large screen.
    static final int COLUMN_DP = 640;

    // The smaller screen edge is at least 600dp, whatever the orientation.
    static boolean tablet() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Uses dp, not pixels: a 1080 by 1920 screen at density 2.625 has a smaller edge of about
        // 411dp, so it is not a tablet.
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density >= 600f;
    }

    // Whether the system reports a television UI mode.
    static boolean television(Context context) {
        UiModeManager modes = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not a television.
        return modes != null && modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    // Whether a D-pad or trackball is expected to drive the screen.
    static boolean dpad(Context context) {
        if (television(context)) return true;
        int nav = context.getResources().getConfiguration().navigation;
        return nav == Configuration.NAVIGATION_DPAD || nav == Configuration.NAVIGATION_TRACKBALL;
    }

    // Whether the device declares a back or front camera.
    static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
            || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    // Makes every clickable view focusable so a D-pad can reach it. An
    // AdapterView manages its own children, so those are left alone.
    static void reachable(View view) {
        // Only ever adds focusability; it never takes it away from a view.
        if (view.isClickable() && !view.isFocusable()) view.setFocusable(true);
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        if (group instanceof AdapterView) return;
        for (int i = 0; i < group.getChildCount(); i++) reachable(group.getChildAt(i));
    }

    // The content column: lays its single child out centred, no wider than
    // COLUMN_DP. With walk set, it makes clickable descendants reachable after
    // every layout.
    static final class Column extends ViewGroup implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Converted once per Column from system density, so a density change reaches only newly
         * built columns.
         */
        private final int cap = Ui.dp(COLUMN_DP);
        private final boolean walk;

        Column(Context context, boolean walk) {
            super(context);
            this.walk = walk;
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registration is tied to attachment and undone on detach, so the listener exists only
            // while the view is in a window.
            if (walk) getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        @Override protected void onDetachedFromWindow() {
            // Unregister so the observer does not keep this view alive.
            if (walk) Compat.removeLayoutListener(getViewTreeObserver(), this);
            super.onDetachedFromWindow();
        }

        /**
         * Walks the whole subtree on every layout pass, so the cost grows with the number of views
         * under the column.
         */
        @Override public void onGlobalLayout() { reachable(this); }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
            // Uses the offered sizes whatever the spec mode, so the column fills what its parent
            // offers rather than wrapping its content.
            setMeasuredDimension(width, height);
            // Only the first child is measured and laid out; any further children are ignored.
            View child = getChildCount() > 0 ? getChildAt(0) : null;
            if (child == null) return;
            // The child gets exactly the smaller of the column width and the cap: 1920 px wide at
            // density 2 gives a 1280 px child.
            child.measure(MeasureSpec.makeMeasureSpec(Math.min(width, cap), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            View child = getChildCount() > 0 ? getChildAt(0) : null;
            if (child == null) return;
            // Centres horizontally: (1920 - 1280) / 2 puts the child 320 px from the left, and it
            // spans the full height.
            int width = child.getMeasuredWidth(), x = (right - left - width) / 2;
            child.layout(x, 0, x + width, bottom - top);
        }
    }
}
