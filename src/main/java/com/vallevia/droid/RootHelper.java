/*
 * Starts and tracks a privileged helper process that, on Android releases before API 14, serves
 * the app over a local socket. start finds the helper binary among the app's native libraries,
 * launches su, writes it one exec line naming the socket and the app's uid, and records the
 * process only after the helper prints READY. running and stop act on that single recorded process
 * under the class lock, and daemon threads drain the helper's stdout and stderr.
 */
package com.vallevia.droid;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

final class RootHelper {
    /**
     * Lets startSu try paths without knowing how a process is made; start supplies one that execs
     * the path with no arguments, so the real command arrives later on stdin.
     */
    static interface SuLauncher {
        Process launch(String path) throws IOException;
    }

    private static final String LIBRARY = "libsenkorootd.so";
    private static final String TAG = "vallevia";
    private static final String[] SU_PATHS = {
        "su",
        "/system/xbin/su",
        "/system/bin/su",
        "/sbin/su",
        "/su/bin/su",
        "/system/bin/failsafe/su"
    };
    /**
     * Caps the wait for the helper's first output line at 60 seconds; the wait begins after su is
     * launched, so it covers su granting root as well as the helper's startup.
     */
    private static final long READY_TIMEOUT_MS = 60000L;

    /**
     * Set only after the helper printed READY and cleared by running or stop; every access is
     * inside a synchronized static method.
     */
    private static Process process;

    private RootHelper() {
    }

    static boolean needed() {
        return Build.VERSION.SDK_INT < 14;
    }

    static synchronized boolean running(Context context) {
        if (process == null) {
            return false;
        }
        try {
            // exitValue throws while the process lives, so reaching the next line means it has
            // exited and the stale record is dropped.
            process.exitValue();
            process = null;
            return false;
        } catch (IllegalThreadStateException alive) {
            // the process is still alive; it counts as running only if
            // its socket answers
        }
        // Only a null ping result counts as running.
        return Engine.nativeRootPing(Paths.rootSocket(context).getAbsolutePath()) == null;
    }

    /**
     * Does nothing if a helper already answers; a recorded one that is alive but does not answer is
     * stopped first. On any failure the su process is destroyed and no process is recorded.
     */
    static synchronized void start(Context context) throws IOException {
        if (running(context)) {
            return;
        }
        stop();
        File helper = new File(context.getApplicationInfo().nativeLibraryDir, LIBRARY);
        if (!helper.isFile()) {
            throw new IOException("the root helper is not part of this build for this cpu");
        }
        String socket = Paths.rootSocket(context).getAbsolutePath();

        // su runs the helper with the socket path and the app's uid
        final String line = "exec " + shellWord(helper.getAbsolutePath()) + " "
                + shellWord(socket) + " " + android.os.Process.myUid() + "\n";
        final Process started = startSu(new SuLauncher() {
            @Override
            public Process launch(String path) throws IOException {
                return Runtime.getRuntime().exec(new String[]{path});
            }
        });
        try {
            OutputStream stdin = started.getOutputStream();
            stdin.write(line.getBytes("UTF-8"));
            stdin.flush();
            // whatever su or the helper print as errors goes to the log
            drain(started);
            awaitReady(started);
        } catch (IOException refused) {
            // Covers su refusal, timeout and a non-READY first line alike; process stays null
            // because stop cleared it and the assignment below is skipped.
            started.destroy();
            throw refused;
        }
        process = started;
    }

    /**
     * Tries the bare name first, then fixed locations, returning the first launch that does not
     * throw; success means only that su started, not that root was granted. If every path fails,
     * the last failure becomes the cause.
     */
    static Process startSu(SuLauncher launcher) throws IOException {
        IOException last = null;
        for (String path : SU_PATHS) {
            try {
                return launcher.launch(path);
            } catch (IOException refused) {
                last = refused;
            }
        }
        throw new IOException("root access is needed on this android"
                + " and su could not be started", last);
    }

    static synchronized void stop() {
        if (process == null) {
            return;
        }
        try {
            // close the helper's stdin before the process is destroyed
            process.getOutputStream().close();
        } catch (IOException cleanly) {
            Log.w(TAG, "the root helper's pipe was already closed", cleanly);
        }
        process.destroy();
        process = null;
    }

    /**
     * Returns the path unchanged rather than quoting it: any character other than letters, digits,
     * slash, dot, underscore or hyphen is rejected, so /data/app-lib/x y fails at the space.
     */
    static String shellWord(String path) throws IOException {
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '/' || c == '.'
                    || c == '_' || c == '-';
            if (!safe) {
                throw new IOException("the app path has a character the root"
                        + " helper cannot take: " + path);
            }
        }
        return path;
    }

    // waits until the helper's first output line is READY
    private static void awaitReady(final Process started) throws IOException {
        // One-slot array used as both result holder and monitor; null means the reader has not
        // reported, an empty string means the stream ended or failed first.
        final String[] outcome = new String[1];
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader out = new BufferedReader(
                            new InputStreamReader(started.getInputStream(), "UTF-8"));
                    String first = out.readLine();
                    synchronized (outcome) {
                        outcome[0] = first != null ? first : "";
                        outcome.notifyAll();
                    }
                    // keep reading whatever follows so the pipe never fills up
                    while (out.readLine() != null) {
                    }
                } catch (IOException stream) {
                    synchronized (outcome) {
                        if (outcome[0] == null) {
                            outcome[0] = "";
                        }
                        outcome.notifyAll();
                    }
                }
            }
        }, "vallevia-rootd-out");
        reader.setDaemon(true);
        reader.start();

        long deadline = System.currentTimeMillis() + READY_TIMEOUT_MS;
        synchronized (outcome) {
            // Looping on the slot with a recomputed remainder absorbs spurious wakeups and keeps
            // the total wait within the one deadline.
            while (outcome[0] == null) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IOException("root access was not granted in time");
                }
                try {
                    outcome.wait(left);
                } catch (InterruptedException canceled) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while waiting for root access");
                }
            }
        }
        // Exact match: READY with trailing text, or any su message printed first on stdout, counts
        // as refusal.
        if (!"READY".equals(outcome[0])) {
            throw new IOException("root access was refused or the helper could not start");
        }
    }

    private static void drain(final Process started) {
        Thread errors = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader err = new BufferedReader(
                            new InputStreamReader(started.getErrorStream(), "UTF-8"));
                    String line;
                    while ((line = err.readLine()) != null) {
                        Log.w(TAG, "vallevia_rootd: " + line);
                    }
                } catch (IOException ignored) {
                }
            }
        }, "vallevia-rootd-err");
        errors.setDaemon(true);
        errors.start();
    }
}
