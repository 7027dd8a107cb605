/*
 * Builds the page background for the current theme: a top-to-bottom gradient from the theme's two
 * background colours, with a bitmap artwork layered over it when the theme's flags call for one.
 * The artwork is decoded from a drawable resource, subsampled so it stays at least as wide as the
 * screen, and held in static fields as a single-entry cache, with a blurred copy made for the aero
 * artwork. init must run before page can return anything but the gradient, and page is
 * synchronized because it reads and replaces the shared cache.
 */
package com.vallevia.droid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

/**
 * The optional full screen artwork that some themes lay under their content, drawn over the theme's gradient.
 */
final class Decor {

    /**
     * Stays null until init is called, and page returns only the gradient while it is null.
     */
    private static Context app;
    /**
     * The cache holds one artwork, keyed by resource name and by screen width at decode time.
     */
    private static String cachedName = "";
    private static int cachedWidth = -1;
    /**
     * cachedSoft is cleared on every fresh decode and set again only for the two aero artworks.
     */
    private static Bitmap cached, cachedSoft;

    private Decor() {
    }

    static void init(Context context) {
        app = context.getApplicationContext();
    }

    /**
     * The artwork the current theme asks for, or null when it asks for none. The choice follows the appearance actually shown.
     */
    static String wallpaperName() {
        Theme.Def d = Theme.current();
        if (d.flags.contains("miside")) return "miside_bg";
        // Aero and glass choose by Theme.isLight, so switching appearance changes the name and
        // forces a new decode.
        if (d.flags.contains("aero")) return Theme.isLight() ? "frutiger_bg" : "frutiger_bg_dark";
        if (d.glass()) return Theme.isLight() ? "ios26_bg_light" : "ios26_bg_dark";
        return null;
    }

    /**
     * The page background: the flat gradient, with the artwork over it when the theme has any. The gradient alone is the fallback when the artwork cannot be loaded.
     */
    static synchronized Drawable page() {
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Theme.color(Theme.BG), Theme.color(Theme.BG_BOTTOM)});
        String name = wallpaperName();
        if (name == null || app == null) return gradient;
        Bitmap bitmap = load(name);
        if (bitmap == null) return gradient;
        // Only an aero theme uses the blurred copy, and only when one was made.
        Bitmap draw = (Theme.current().flags.contains("aero") && cachedSoft != null) ? cachedSoft : bitmap;
        return new LayerDrawable(new Drawable[]{gradient, new Cover(draw)});
    }

    /** Decodes the artwork once, sized to the screen, and keeps it around. */
    private static Bitmap load(String name) {
        Resources res = app.getResources();
        int width = res.getDisplayMetrics().widthPixels;
        // Both name and width must match, so a width change such as a rotation decodes again.
        if (cached != null && cachedName.equals(name) && cachedWidth == width) return cached;
        int id = res.getIdentifier(name, "drawable", app.getPackageName());
        // getIdentifier returns 0 when no drawable has this name, and the caller then falls back
        // to the gradient.
        if (id == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth without allocating pixels.
        BitmapFactory.decodeResource(res, id, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= width) options.inSampleSize *= 2;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap decoded = BitmapFactory.decodeResource(res, id, options);
        if (decoded == null) return null;
        cached = decoded;
        cachedSoft = null;
        // The aero artwork also gets a blurred copy.
        if (name.equals("frutiger_bg") || name.equals("frutiger_bg_dark")) cachedSoft = soften(decoded);
        cachedName = name;
        cachedWidth = width;
        return cached;
    }

    /**
     * A soft copy of the same frame: scaled down and box blurred.
     */
    private static Bitmap soften(Bitmap source) {
        // Shrinks by 24 on each side, never below 1, so the 3x3 blur below works on a small image.
        Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / 24), Math.max(1, source.getHeight() / 24), true);
        int w = small.getWidth(), h = small.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[in.length];
        small.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int yy = y + dy;
                    // Neighbours outside the image are skipped, so corners average 4 pixels, edges
                    // 6 and the interior 9.
                    if (yy < 0 || yy >= h) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= w) continue;
                        int p = in[yy * w + xx];
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                }
                out[y * w + x] = 0xff000000 | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        blurred.setPixels(out, 0, w, 0, 0, w, h);
        // createScaledBitmap can return the source itself when the size is unchanged, and
        // recycling it would destroy the cached decode.
        if (small != source) small.recycle();
        return blurred;
    }

    /** Fills the page area at cover scaling, so the picture is never stretched or letterboxed. */
    private static final class Cover extends Drawable {

        private final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect source = new Rect();

        Cover(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.width() <= 0 || bounds.height() <= 0) return;
            float w = bitmap.getWidth(), h = bitmap.getHeight();
            // Takes the larger ratio so the image covers both sides; with a 2000x1000 bitmap in
            // 1080x1920 bounds, scale is 1.92, the crop is 563x1000 and it starts at x 718, a
            // centred slice.
            float scale = Math.max(bounds.width() / w, bounds.height() / h);
            int cw = Math.min(bitmap.getWidth(), Math.round(bounds.width() / scale));
            int ch = Math.min(bitmap.getHeight(), Math.round(bounds.height() / scale));
            int sx = (bitmap.getWidth() - cw) / 2, sy = (bitmap.getHeight() - ch) / 2;
            source.set(sx, sy, sx + cw, sy + ch);
            canvas.drawBitmap(bitmap, source, bounds, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Reports OPAQUE because the crop always fills the whole bounds with RGB_565 pixels,
            // which have no alpha.
            return PixelFormat.OPAQUE;
        }
    }
}
