package com.vallevia.droid;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/** Bridge to the native engine in libsenko. One engine thread per process: a second start()
 *  while one runs is refused. */
final class Engine {
    private Engine() {}

    static {
        // Loaded once, when the class is first used, so every native method below has its library
        // before it can be called.
        System.loadLibrary("vallevia");
    }

    /** Whether the bundled core binary can run on this device. */
    static boolean coreSupported() {
        int sdk = Build.VERSION.SDK_INT;
        // API 21 and later always qualify, whatever the ABI.
        if (sdk >= 21) return true;
        /* before Lollipop only x86 devices from KitKat on qualify */
        return sdk >= 19 && Build.CPU_ABI != null && Build.CPU_ABI.startsWith("x86");
    }

    /** Success status. */
    static final int OK = 0;

    /** Told on the engine thread, with the status the engine returned, once the engine loop ends.
     *  null = nothing is told. */
    interface ExitListener { void onExit(int code); }

    private static Thread thread;

    /**
     * Launches the engine on its own thread. Already running → false, nothing happens.
     *
     * @param context supplies the files dir, the control socket path and the native library dir
     * @param host the callbacks the engine uses to open the tun and protect sockets
     * @param listener what to tell when the engine loop returns; may be null
     */
    static boolean start(Context context, final EngineHost host,
                         final ExitListener listener) {
        synchronized (Engine.class) {
            // The check and the assignment share the class lock, so two concurrent starts cannot
            // both launch. A thread from a finished run is replaced.
            if (thread != null && thread.isAlive()) return false;
            final String files = context.getFilesDir().getAbsolutePath();
            final String socket = Paths.socket(context).getAbsolutePath();
            /* The core ships as a lib*.so in nativeLibraryDir; empty when it cannot run here. */
            final String core = coreSupported()
                    ? new File(context.getApplicationInfo().nativeLibraryDir,
                            "libsenkocore.so").getAbsolutePath()
                    : "";
            /* 2 MB stack for the native loop */
            thread = new Thread(null, new Runnable() { public void run() {
                int code = nativeRun(files, socket, core, host);
                // Runs on the engine thread after nativeRun returns, so the listener must not
                // expect the caller's thread.
                if (listener != null) listener.onExit(code);
            } }, "vallevia-engine", 2L * 1024 * 1024);
            thread.start();
            return true;
        }
    }

    /** Asks the engine to stop and waits up to timeoutMillis for its thread to end. Safe from
     *  any thread, any number of times. */
    static void stop(long timeoutMillis) {
        Thread engineThread;
        synchronized (Engine.class) {
            // Only the read is locked. nativeStop and the join run outside the lock, so a long
            // join does not block start or isRunning.
            engineThread = thread;
        }
        if (engineThread != null && engineThread.isAlive()) {
            // The native stop is sent only while an engine thread is alive, so repeated stops are
            // harmless.
            nativeStop();
            try {
                // The join can return after the timeout with the thread still running. A later
                // isRunning can still be true.
                engineThread.join(timeoutMillis);
            } catch (InterruptedException error) {
                // Restores the interrupt flag that join cleared, so the caller still sees the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Static synchronized takes the same Engine.class lock as start.
     */
    static synchronized boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    /* === native methods === */

    /** Runs the engine loop until it ends or nativeStop is called; returns its exit status. */
    private static native int nativeRun(String filesDir, String sockPath, String coreBin, EngineHost host);
    private static native void nativeStop();

    /** Native QR assembly: create a pool, add scanned parts, read the result, free the pool. */
    static native long nativeQrNew();
    static native int nativeQrAdd(long pool, String line);
    static native String nativeQrResult(long pool);
    static native void nativeQrFree(long pool);

    /** Reads an AmneziaWG configuration out of the given bytes. */
    static native String nativeAmneziaExtract(byte[] conf) throws IOException;

    /** Whether the given bytes look like AmneziaWG content. */
    static native boolean nativeAmneziaLooksLike(byte[] body);

    /* === root helpers === */

    static native int nativeRootOpenTun(String socket, String address, int mask, String dns, int mtu)
            throws IOException;

    static native String nativeRootProtect(String socket, int fd);

    static native String nativeRootPing(String socket);
}
