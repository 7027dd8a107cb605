/*
 * Looks up drawables packaged in the app by resource name and wraps them for display. Name lookups
 * go through resource, which returns null when no drawable of that name exists and otherwise
 * returns a mutated copy, tinted when a nonzero color is given. Bitmap-backed results of flag,
 * rounded and placeholder are redrawn by RoundedBitmap with corners cut to a fraction of the
 * shorter side. inBox wraps any drawable in Centered, which pins it to a fixed square at the
 * middle of the bounds it receives.
 */
package com.vallevia.droid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * Resolves packaged drawables by name. A missing asset returns null.
 */
final class Icons {
    /**
     * Each constant's lowercase name completes a material_shape_ resource name in shape, so
     * CHEVRON looks up material_shape_chevron.
     */
    enum Shape { CHEVRON, BACK, PLUS, DOTS, CHECK, REFRESH, GAUGE }

    private Icons() {}

    /**
     * Hyphens become underscores before lookup, so arrow-left resolves material_glyph_arrow_left;
     * null comes back when that drawable is absent.
     */
    static Drawable glyph(Context c, String name, int color) {
        return resource(c, "material_glyph_" + name.replace('-', '_'), color);
    }

    /** Packaged drawable by name, tinted when a color is given. */
    static Drawable resource(Context c, String name, int color) {
        Resources res = c.getResources();
        // getIdentifier answers 0 for a name with no drawable, which is reported as null rather
        // than thrown.
        int id = res.getIdentifier(name, "drawable", c.getPackageName());
        if (id == 0) return null;
        // mutate gives this drawable its own state, so the color filter below does not tint other
        // drawables loaded from the same resource.
        Drawable d = res.getDrawable(id).mutate();
        // A color of 0 means untinted; SRC_IN keeps the drawable's alpha shape and paints it
        // entirely in the given color.
        if (color != 0) d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        return d;
    }

    /** Drawable for a two-letter country code: rounded flag from the app bundle, else null. */
    static Drawable flag(Context c, String code) {
        // Anything but exactly two characters is rejected before lookup; lowercasing with a fixed
        // locale makes US look up flag_us.
        if (code == null || code.length() != 2) return null;
        Drawable bundled = resource(c, "flag_" + code.toLowerCase(Locale.US), 0);
        // A missing flag leaves bundled null, which fails the instanceof and returns null;
        // non-bitmap drawables come back unrounded.
        if (bundled instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) bundled).getBitmap() != null) {
            return new RoundedBitmap(((android.graphics.drawable.BitmapDrawable) bundled).getBitmap(), 0.24f);
        }
        return bundled;
    }

    /**
     * Takes a known id with no name lookup or tint; only bitmap-backed drawables get rounded
     * corners.
     */
    static Drawable rounded(Context c, int resId, float radiusFraction) {
        Drawable d = c.getResources().getDrawable(resId);
        if (d instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) d).getBitmap() != null) {
            return new RoundedBitmap(((android.graphics.drawable.BitmapDrawable) d).getBitmap(), radiusFraction);
        }
        return d;
    }

    /** Keep an icon centered inside a fixed-size slot. */
    static Drawable inBox(Drawable icon, final int sizeDp) {
        return icon == null ? null : new Centered(icon, sizeDp);
    }

    static Drawable placeholder(Context c) {
        int id = c.getResources().getIdentifier("server_placeholder", "drawable", c.getPackageName());
        // Rounded like flags at 0.24 of the shorter side; null when no server_placeholder drawable
        // ships with the app.
        return id == 0 ? null : rounded(c, id, 0.24f);
    }

    /** A glyph drawable by shape. */
    static Drawable shape(Context c, Shape s, int color) {
        return resource(c, "material_shape_" + s.name().toLowerCase(Locale.US), color);
    }

    /** Bundled PNGs (flags, placeholder) arrive raw; square assets are clipped here. */
    private static final class RoundedBitmap extends Drawable {
        private final Bitmap bitmap;
        private final float radiusFraction;  // corner radius as a fraction of the shorter side
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final RectF rect = new RectF();

        RoundedBitmap(Bitmap bitmap, float radiusFraction) {
            this.bitmap = bitmap;
            this.radiusFraction = radiusFraction;
            // CLAMP repeats edge pixels; the shader's matrix, set in draw, maps the bitmap onto
            // the current bounds every frame.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            rect.set(b);
            
            // Each axis is scaled separately to fill the bounds: a 64x48 bitmap in 32x32 bounds
            // scales by 0.5 and about 0.667, then shifts to the bounds' top-left corner.
            Matrix m = new Matrix();
            m.setScale(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
            m.postTranslate(rect.left, rect.top);
            paint.getShader().setLocalMatrix(m);
            
            // With fraction 0.24 and 32x32 bounds the corner radius is 7.68 pixels.
            float radius = Math.min(rect.width(), rect.height()) * radiusFraction;
            c.drawRoundRect(rect, radius, radius, paint);
        }

        @Override public int getIntrinsicWidth() { return bitmap.getWidth(); }
        @Override public int getIntrinsicHeight() { return bitmap.getHeight(); }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Keep a fixed-size icon centered in larger bounds. */
    private static final class Centered extends Drawable {
        private final Drawable inner;
        private final int sizeDp;

        Centered(Drawable inner, int sizeDp) {
            this.inner = inner;
            this.sizeDp = sizeDp;
        }

        @Override protected void onBoundsChange(Rect bounds) {
            // Ui.dp's result for sizeDp is halved by integer division, so an odd size loses a
            // pixel; with bounds 0,0,100,60 and a value of 24, inner gets 38,18,62,42.
            int half = Ui.dp(sizeDp) / 2;
            inner.setBounds(
                bounds.centerX() - half, bounds.centerY() - half,
                bounds.centerX() + half, bounds.centerY() + half);
        }
        /**
         * Intrinsic size is not overridden, so it stays the Drawable default of -1 and the
         * holder's bounds decide the slot.
         */
        @Override public void draw(Canvas c) { inner.draw(c); }
        @Override public void setAlpha(int alpha) { inner.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter cf) { inner.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
