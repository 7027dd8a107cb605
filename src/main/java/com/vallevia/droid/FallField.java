package com.vallevia.droid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.Random;

/**
 * The fall layer over a screen: a sparse field of descending particles that drift on a parallax
 * of depth. Two flavors share the code: soft snow flakes, or a drawable sprite that falls and tilts.
 *
 * Speeds are scaled by density so every screen falls the same relative distance per second.
 */
final class FallField extends View {
    /**
     * 33 ms per frame is about 30 frames a second.
     */
    private static final long FRAME_MS = 33;      /* ~30 fps */
    private static final int SNOW_COUNT = 32;
    private static final int SPRITE_COUNT = 10;
    /**
     * The flake box is 2 × 16 = 32 units wide. The drawn circle has radius 13 inside it.
     */
    private static final float SNOW_RADIUS = 16f;

    private final Random random = new Random();
    private final boolean snow;
    private final Bitmap sprite;          /* null for snow */
    private final float baseHeight;       /* logical sprite height in px (before depth) */

    private final float[] x, y, vx, vy; /* per-particle state */
    private final float[] rotation, spin;   /* sprite tilt, degrees / degrees-per-second */
    private final float[] scale, alpha;     /* depth scale and opacity */
    private final float[] phase, phaseSpeed, sway;   /* snow drift wobble */

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF target = new RectF();
    private long last;
    private boolean running;
    /**
     * Reposts itself only while running. stop also removes any pending post, so no frame outlives
     * a stop.
     */
    private final Runnable frame = new Runnable() {
        public void run() {
            if (!running) return;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    FallField(Context context, String drawable) {
        super(context);
        setClickable(false);
        snow = drawable == null;
        baseHeight = Ui.dp(snow ? 12 : 70);   /* display height, not the art's size */
        // Decoded at 1.2 × baseHeight, matching the largest sprite depth scale, so no sprite is
        // drawn upscaled.
        sprite = snow ? null : loadSprite(context, drawable, Math.round(baseHeight * 1.2f));
        int count = snow ? SNOW_COUNT : SPRITE_COUNT;
        x = new float[count]; y = new float[count];
        vx = new float[count]; vy = new float[count];
        rotation = new float[count]; spin = new float[count];
        scale = new float[count]; alpha = new float[count];
        phase = new float[count]; phaseSpeed = new float[count]; sway = new float[count];
        // Centered on the origin, matching the drawCircle at 0,0 after translate. Opaque to 35% of
        // radius 13, then fading to transparent at the edge.
        if (snow) paint.setShader(new android.graphics.RadialGradient(0, 0, 13f,
                new int[] { 0xFFFFFFFF, 0x00FFFFFF }, new float[] { 0.35f, 1f },
                android.graphics.Shader.TileMode.CLAMP));
    }

    /** the drawable decoded and scaled to the wanted height; null if it is missing */
    private static Bitmap loadSprite(Context context, String name, int wantHeight) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier gives 0 when the drawable does not exist. The sprite is then null and
        // nothing is drawn.
        if (id == 0) return null;
        /* decode at a power-of-two sample so large art is not decoded at full size */
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeResource(context.getResources(), id, bounds);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        int sample = 1;
        while ((bounds.outHeight / (sample * 2)) >= wantHeight) sample *= 2;
        opts.inSampleSize = sample;
        Bitmap full = android.graphics.BitmapFactory.decodeResource(context.getResources(), id, opts);
        if (full == null) return null;
        // Keeps the aspect ratio, with a floor of 1 px in width.
        float ratio = (float) wantHeight / full.getHeight();
        int width = Math.max(1, Math.round(full.getWidth() * ratio));
        Bitmap scaled = Bitmap.createScaledBitmap(full, width, wantHeight, true);
        // createScaledBitmap can return its input when the size already matches, so only a
        // separate copy frees the original.
        if (scaled != full) full.recycle();
        return scaled;
    }

    private float between(float a, float b) { return a + random.nextFloat() * (b - a); }

    private void reset(int i, boolean anywhere) {
        // Before layout, width and height are 0. The 320×480 dp floor still spreads particles
        // across a plausible area.
        int width = Math.max(getWidth(), Ui.dp(320));
        int height = Math.max(getHeight(), Ui.dp(480));
        float density = Ui.density();
        if (snow) {
            /* bigger flakes fall faster: a parallax of depth */
            scale[i] = between(0.45f, 1.5f);
            alpha[i] = between(0.55f, 1f);
            // Speed grows with depth. Scale 1.5 with base 40 gives (40 + 33) = 73 dp/s, and the
            // slowest is about 26 + 9.9 ≈ 36 dp/s.
            vy[i] = (between(26f, 40f) + scale[i] * 22f) * density;
            vx[i] = between(-5f, 5f) * density;            /* a gentle sideways drift */
            sway[i] = between(6f, 18f) * density;          /* the drift amplitude */
            // A start phase anywhere in one full sine cycle (0 to 2π), so flakes do not sway in
            // step.
            phase[i] = between(0f, 6.2832f);
            phaseSpeed[i] = between(0.6f, 1.6f);
        } else {
            scale[i] = between(0.7f, 1.2f);
            alpha[i] = between(0.84f, 1f);
            vy[i] = between(44f, 64f) * density;
            vx[i] = between(-6f, 6f) * density;
            rotation[i] = between(-10f, 10f);
            spin[i] = between(-16f, 16f);
        }
        // Keeps a 24 dp margin from each side. The max keeps the range non-empty on very narrow
        // widths.
        x[i] = between(Ui.dp(24), Math.max(Ui.dp(25), width - Ui.dp(24)));
        /* scattered on first fill, dropped from above after that */
        y[i] = anywhere ? between(-Ui.dp(40), height) : between(-(baseHeight + Ui.dp(40)), -Ui.dp(36));
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Re-scatters only when the size actually changed.
        if (w != laidWidth || h != laidHeight) {
            laidWidth = w;
            laidHeight = h;
            for (int i = 0; i < x.length; i++) reset(i, true); /* any resize re-scatters */
        }
    }
    private int laidWidth, laidHeight;

    @Override protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // dt is capped at 0.1 s, so a delayed frame does not make particles jump. The first frame
        // after start assumes 33 ms.
        float dt = last == 0 ? 0.033f : Math.min(0.100f, (now - last) / 1000f);
        last = now;
        int width = getWidth(), height = getHeight();
        for (int i = 0; i < x.length; i++) {
            y[i] += vy[i] * dt;
            x[i] += vx[i] * dt;
            if (snow) {
                phase[i] += phaseSpeed[i] * dt;
                x[i] += (float) Math.sin(phase[i]) * sway[i] * dt;
            } else {
                rotation[i] += spin[i] * dt;
            }
            float size = baseHeight * scale[i];
            // Past the bottom, or more than two sizes off either side, the particle respawns above
            // and is not drawn this frame.
            if (y[i] > height + size || x[i] < -size * 2 || x[i] > width + size * 2) {
                reset(i, false);
                continue;
            }
            // alpha stays in 0.55–1 (snow) or 0.84–1 (sprites), so every particle stays visible.
            paint.setAlpha(Math.round(alpha[i] * 255));
            canvas.save();
            canvas.translate(x[i], y[i]);
            if (snow) {
                // For size 24 dp, dot is 0.75 and the drawn radius is about 9.75 dp.
                float dot = size / (SNOW_RADIUS * 2f);   /* fits the 32-unit flake box to size */
                canvas.scale(dot, dot);
                canvas.drawCircle(0, 0, 13f, paint);
            } else if (sprite != null) {
                canvas.rotate(rotation[i]);
                float h = size;
                // Width follows the sprite's own aspect ratio at the drawn height.
                float w = h * sprite.getWidth() / sprite.getHeight();
                target.set(-w / 2f, -h / 2f, w / 2f, h / 2f);
                canvas.drawBitmap(sprite, null, target, paint);
            }
            canvas.restore();
        }
    }

    /** the clock runs only while the field is attached AND its window is on screen (Activity stopped=off) */
    private void start() {
        if (running) return;
        running = true;
        last = 0;
        postDelayed(frame, FRAME_MS);
    }

    private void stop() {
        running = false;
        removeCallbacks(frame);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching while the window is hidden does not start the clock. The visibility callback
        // starts it later.
        if (getWindowVisibility() == VISIBLE) start();
    }

    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) start(); else stop();
    }

    /** the field for the current theme (boykisser sprites) or snow, or null when neither applies */
    static FallField forCurrent(Context context) {
        // The theme flag wins over the snow preference.
        if (Theme.current().flags.contains("boykisser")) return new FallField(context, "boykisser");
        if (Prefs.snow()) return new FallField(context, null);
        return null;
    }
}
