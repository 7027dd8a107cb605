/*
 * Shows a full-screen camera preview and passes preview frames, one at a time, to a single
 * background thread that runs ZXing QR decoding. Each decoded text goes to a native series handle,
 * which can finish at once, collect one more part, or report a joined result. Surface callbacks
 * and the pause/resume pair open and release the camera, and the surfaceReady flag lets a resume
 * reopen it. Once the finished flag is set, frames are dropped and later results or failures are
 * ignored. The outcome is either RESULT_OK with the text under EXTRA_TEXT, or RESULT_CANCELED
 * after a message has been shown for 1.5 seconds.
 */
package com.vallevia.droid;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * In-app QR scanner built on the platform Camera and the bundled ZXing core.
 */
public final class QrScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    static final String EXTRA_TEXT = "text";
    /**
     * Request code that onRequestPermissionsResult matches before it acts on a grant.
     */
    private static final int REQUEST_CAMERA = 7;

    /**
     * Used only on the decoder thread and reset after every decode attempt.
     */
    private final Reader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    /**
     * With a single worker thread and the decoding flag, at most one frame is being decoded at any
     * time.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();

    private SurfaceView surface;
    private TextView hint;
    private Camera camera;
    /**
     * Volatile because onPreviewFrame sets it and the decoder thread clears it; frames that arrive
     * while it is true are dropped.
     */
    private volatile boolean decoding;
    /**
     * Set once by fail or finishWith; after that, open, fail, accept and finishWith do nothing.
     */
    private boolean finished;
    /**
     * Native handle that accumulates multi-frame codes; zero after onDestroy frees it.
     */
    private long series;
    /**
     * Number of frames that returned status 1, shown in the hint.
     */
    private int parts;
    private int previewWidth;
    private int previewHeight;
    /** Whether the preview surface exists, so a resume can reopen the camera that a pause released. */
    private boolean surfaceReady;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        // Created before the surface exists, so the handle is ready before any frame can arrive.
        series = Engine.nativeQrNew();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        // Before API 11, a camera preview surface must be declared as push-buffers.
        if (android.os.Build.VERSION.SDK_INT < 11) setPushBuffers(surface.getHolder());
        root.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        hint = new TextView(this);
        hint.setTextColor(0xFFFFFFFF);
        hint.setBackgroundColor(0x99000000);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(16), Ui.dp(12));
        hint.setText(Tr.t("Point the camera at a QR code"));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        root.addView(hint, params);
        setContentView(root);
    }

    @Override protected void onDestroy() {
        // Interrupts the worker and waits up to two seconds for a decode in progress before the
        // native series is freed.
        decoder.shutdownNow();
        try { decoder.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Zeroing the handle prevents a second free.
        if (series != 0) Engine.nativeQrFree(series);
        series = 0;
        super.onDestroy();
    }

    @Override protected void onPause() {
        // Releases the camera on every pause; the surface may survive the pause, so onResume has
        // to reopen the camera.
        release();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // If the surface outlived the pause, surfaceCreated will not fire again, so it is called
        // here directly.
        if (surfaceReady && !finished) surfaceCreated(surface.getHolder());
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // On API 23 and later the permission is requested at runtime; the camera is then opened
        // from onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        open(holder);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        if (request != REQUEST_CAMERA) return;
        // An empty results array, as from a cancelled request, is treated as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) open(surface.getHolder());
        else fail("camera access is denied");
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
    /**
     * Clearing surfaceReady stops onResume from opening the camera onto a surface that no longer
     * exists.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; release(); }

    private void open(SurfaceHolder holder) {
        // Open and permission callbacks can both reach here, so a camera that is already open is
        // not opened again.
        if (camera != null || finished) return;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = bestPreviewSize(parameters);
            parameters.setPreviewSize(size.width, size.height);
            previewWidth = size.width;
            previewHeight = size.height;
            // Size the surface to the preview's own aspect so the image is not stretched.
            fitSurface();
            // NV21 is the format ZXing reads without a conversion; run AF continuously.
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Continuous focus is set only when listed, so setParameters is never given a mode the
            // device lacks.
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(displayOrientation());
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // Any failure while opening or configuring the camera ends the scan with a message and
            // a cancelled result.
            fail("No camera available");
        }
    }

    /**
     * Picks the preview size, 640 to 1920 wide, whose aspect is closest to the display's;
     * falls back to the current preview size when none qualifies.
     */
    private Camera.Size bestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> supported = parameters.getSupportedPreviewSizes();
        Camera.Size fallback = parameters.getPreviewSize();
        if (supported == null || supported.isEmpty()) return fallback;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Long side divided by short side, so device rotation does not matter; for example,
        // 2340x1080 gives about 2.17.
        float displayAspect = (float) Math.max(metrics.widthPixels, metrics.heightPixels)
                / Math.min(metrics.widthPixels, metrics.heightPixels);
        float epsilon = 0.02f;
        float bestDelta = Float.MAX_VALUE;
        Camera.Size best = null;
        for (Camera.Size size : supported) {
            if (size.width < 640 || size.width > 1920) continue;
            float aspect = (float) size.width / size.height;
            float delta = Math.abs(aspect - displayAspect);
            // Prefer the closest-aspect size; break an aspect tie toward fewer pixels.
            boolean newClass = delta < bestDelta - epsilon;
            // Example on a 16:9 display: if 1920x1080 comes first it becomes best with delta 0;
            // 1280x720 then ties within epsilon and has fewer pixels, so it replaces it, while
            // 1440x1080 (delta about 0.44) is never chosen.
            boolean smaller = best != null && Math.abs(delta - bestDelta) <= epsilon
                    && size.width * size.height < best.width * best.height;
            if (best == null || newClass || smaller) {
                best = size;
                bestDelta = delta;
            }
        }
        return best != null ? best : fallback;
    }

    private int displayOrientation() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Front cameras are mirrored, so their rotation is inverted; for example, a front
            // orientation of 270 gives 90. If the info cannot be read, 90 is used.
            Camera.getCameraInfo(0, info);
            return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - info.orientation) % 360 : info.orientation;
        } catch (RuntimeException e) {
            return 90;
        }
    }

    private void fitSurface() {
        View parent = (View) surface.getParent();
        int boxW = parent.getWidth(), boxH = parent.getHeight();
        // Before layout the parent reports zero size; the surface then keeps its full-size
        // parameters.
        if (boxW <= 0 || boxH <= 0 || previewWidth <= 0 || previewHeight <= 0) return;
        // Display-oriented (portrait) dimensions, scaled to the largest size that fits the parent.
        float drawW = previewHeight, drawH = previewWidth;
        // Example: a 1280x720 preview is drawn as 720x1280; in a 1080x2000 parent the scale is
        // min(1.5, 1.5625) = 1.5, giving a centred 1080x1920 surface.
        float scale = Math.min(boxW / drawW, boxH / drawH);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(drawW * scale), Math.round(drawH * scale), Gravity.CENTER);
        surface.setLayoutParams(params);
    }

    private void release() {
        if (camera == null) return;
        // The callback is cleared first so that no frame is delivered after the camera has
        // stopped.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    private void fail(String english) {
        if (finished) return;
        finished = true;
        hint.setText(Tr.t(english));
        hint.setVisibility(View.VISIBLE);
        setResult(Activity.RESULT_CANCELED);
        // The delay leaves the message readable before the activity closes.
        hint.postDelayed(new Runnable() { @Override public void run() { finish(); } }, 1500);
    }

    @Override public void onPreviewFrame(final byte[] data, Camera cam) {
        // Frames are skipped while one is still decoding.
        if (finished || decoding || data == null) return;
        decoding = true;
        // Dimensions are captured on this thread so the decoder uses the values that belong to
        // this frame.
        final int width = previewWidth, height = previewHeight;
        decoder.execute(new Runnable() {
            @Override public void run() {
                String text;
                try { text = decode(data, width, height); }
                finally { decoding = false; }
                if (text != null) runOnUiThread(new Runnable() {
                    // finished is checked again on the UI thread, because another result may have
                    // ended the scan after this frame was queued.
                    @Override public void run() { if (!finished) accept(text); }
                });
            }
        });
    }

    private String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            // A frame without a readable code yields null and is skipped silently.
            return null;
        } finally {
            // Reset so that no state carries over from one frame to the next.
            reader.reset();
        }
    }

    private void accept(String text) {
        // Status 0 returns this text as it is, 1 counts a part, 3 fetches the joined result and a
        // negative value fails; any other value keeps scanning.
        int status = Engine.nativeQrAdd(series, text);
        if (status == 0) finishWith(text);
        else if (status == 1) {
            parts += 1;
            hint.setText(Tr.f("Collected %s frames of the profile", String.valueOf(parts)));
        } else if (status == 3) {
            String joined = Engine.nativeQrResult(series);
            if (joined == null || joined.isEmpty()) fail("QR code is empty or unreadable");
            else finishWith(joined);
        } else if (status < 0) {
            fail("QR code is empty or unreadable");
        }
    }

    private void finishWith(String text) {
        if (finished) return;
        finished = true;
        // The camera is released before finishing so the preview stops immediately.
        release();
        Intent data = new Intent();
        data.putExtra(EXTRA_TEXT, text);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * The deprecated setType call has its own method so the suppression covers only that call; it
     * runs only below API 11.
     */
    @SuppressWarnings("deprecation")
    private static void setPushBuffers(SurfaceHolder holder) {
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
}
