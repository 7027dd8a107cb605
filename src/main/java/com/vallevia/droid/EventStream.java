package com.vallevia.droid;

import java.io.IOException;
import java.util.logging.Logger;

/** Keeps an event socket to the daemon open on a background thread: connects, asks for STATUS,
 *  forwards every pushed line, and on any error or close waits and reconnects. */
final class EventStream {
    /** Callbacks, made on the stream's own thread. */
    interface Listener {
        /** true once a session is open, false when it closes while the stream still runs. */
        void onConnected(boolean up);
        /** every line the daemon pushes */
        void onLine(String line);
    }

    /** Pause before reconnecting. */
    private static final int RETRY_MS = 1500;

    private final ControlClient client;
    private final Listener listener;
    /** the session in use, for [stop] to shut down -- guarded */
    private ControlClient.Session session;
    private Thread thread;
    private boolean running;
    /** Bumped by every start and stop, so a loop from an earlier run sees it is stale and ends. */
    private int generation;

    EventStream(ControlClient client, Listener listener) {
        this.client = client;
        this.listener = listener;
    }

    /** Idempotent: a second call while running does nothing. */
    synchronized void start() {
        if (running) return;
        running = true;
        // The id is taken under the lock before the thread exists. A later stop or start changes
        // generation and retires this loop.
        final int id = ++generation;
        thread = new Thread(new Runnable() { public void run() { loop(id); } }, "vallevia-events");
        thread.start();
    }

    /** Whether loop [id] still owns the stream. Every later [stop] or restart makes it false. */
    private synchronized boolean current(int id) {
        return running && generation == id;
    }

    /** Stops the stream: shuts down the open session's input so a blocked read returns, and
     *  interrupts the thread. Idempotent. */
    synchronized void stop() {
        running = false;
        // Bumped as well as clearing running, so a quick stop then start does not revive the old
        // loop.
        generation++;
        if (session != null) {
            try {
                session.connection.shutdownInput();
            } catch (IOException error) {
                /* The socket may already be closed while the event thread retires. This stop
                 * remains idempotent, but the skipped wake-up is visible in diagnostics. */
                Logger.getLogger(EventStream.class.getName())
                        .warning("could not stop event socket: " + error);
            }
        }
        // The interrupt ends a retry sleep. A blocked read is woken by the input shutdown above
        // instead.
        if (thread != null) thread.interrupt();
        // A later start creates a fresh thread. The old one ends on its own once it sees it is
        // stale.
        thread = null;
    }

    private void loop(final int id) {
        while (current(id)) {
            /* Opened outside the lock so a slow connect never blocks [stop]; a session opened after
             * the stream went stale is closed below instead of adopted. */
            ControlClient.Session s = null;
            try {
                s = client.open(3000);
                synchronized (this) {
                    // Returning here still runs finally, which closes the unadopted session
                    // without reporting it.
                    if (!current(id)) return;
                    session = s;
                    /* The connect timeout must NOT govern the blocking reads below: 3 s with nothing
                     * pushed would throw SocketTimeoutException, the catch would report onConnected
                     * (false), and an idle-but-alive stream would reconnect every 1.5 s. */
                    s.connection.setReadTimeout(0);
                    listener.onConnected(true);
                }
                /* Ask for the current state first. It is sent inside the try so a failed send is
                 * handled like a failed read. */
                s.send("STATUS");
                for (String line; (line = s.next()) != null; ) {
                    // Lines are delivered under the same lock as stop, so no line reaches the
                    // listener after stop returns.
                    synchronized (this) {
                        if (!current(id)) return;
                        listener.onLine(line);
                    }
                }
                /* next() returned null: the daemon closed the link. Fall through to the reconnect. */
            } catch (IOException error) {
                /* the daemon is down or restarting: wait and try again */
            } finally {
                synchronized (this) {
                    // Cleared only if this session is still the one recorded, so a newer session
                    // is never dropped.
                    if (session == s) session = null;
                    if (s != null) {
                        // Each session this loop opened is closed exactly once, here, on every
                        // exit path.
                        s.close();
                        /* a stale stream's close is not reported */
                        if (current(id)) listener.onConnected(false);
                    }
                }
            }
            /* a stopped stream does not reconnect */
            if (!current(id)) return;
            try {
                // An interrupt from stop ends the loop instead of reconnecting.
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }
}
