package com.vallevia.droid;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application's shared domain: control calls are made here on a background thread, and
 * the result is published on the main thread to every registered {@link Listener}. Screens
 * read the values they need from the accessors.
 */
final class Vallevia {

    /** Things a screen may care about; screens read the values they need from the accessors. */
    static final int STATE = 1, TRAFFIC = 2, CATALOG = 4, PING = 8, ERROR = 16, BUSY = 64,
            ENGINE = 32, HISTORY = 90;

    /** Latency checks that may run at once. */
    private static final int PING_PARALLEL = 6;

    /** Check mode used for latency probes. */
    private static final String PING_MODE = "real";

    /** Most servers tried by a fastest-server connect. */
    private static final int AUTO_PROBE_LIMIT = 24;

    /** Wait after the first answer before the fastest-server connect picks its best result. */
    private static final long AUTO_SETTLE_MS = 400L;

    private static Vallevia instance;

    static synchronized Vallevia get() { return instance; }

    static synchronized void init(Context context) {
        // The application context is held, so the singleton never retains a screen.
        if (instance == null) instance = new Vallevia(context.getApplicationContext());
    }

    private final Context context;
    private final ControlClient client;
    private final EventStream events;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    /** One thread per concern, so a slow ping can never queue the connect behind it. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService connection = Executors.newSingleThreadExecutor();
    private final ExecutorService stopper = Executors.newSingleThreadExecutor();

    /** Runs latency checks, a bounded number at a time. */
    private final ExecutorService pinger = Executors.newFixedThreadPool(PING_PARALLEL);

    private int busy;

    // --- engine state ---

    private boolean engineUp;
    private String serverState = "idle";
    /** Server connections and native AmneziaWG keep separate running states; whichever is
     * active is the one {@link #state()} reports. */
    private String awgState = "idle";
    private long up, down, upRate, downRate, peakUp, peakDown;
    private long trafficAt, uptimeBase, uptimeAt;
    /** Distinguishes a genuine zero-second session from "the engine did not report uptime". */
    private boolean uptimeKnown;
    private final long[] downHistory = new long[HISTORY];
    private final long[] upHistory = new long[HISTORY];
    private int historyCount;

    // --- server catalogue ---

    private Model.Catalog catalog = new Model.Catalog();
    private boolean catalogLoaded;
    private int picked = -1;
    private String lastError = "";
    // Pings are kept by stable server identity, not by UI index, which belongs to the
    // currently loaded catalogue.
    private final Map<String, Integer> pings = new HashMap<>();
    private final Set<Integer> pinging = new HashSet<>();
    /** Bumped by every ping-all, so the UI can ignore results that outlived their sweep. */
    private final AtomicInteger pingGeneration = new AtomicInteger();
    /** Cancels a superseded "find the fastest" job. Pings may still complete, but cannot select. */
    private final AtomicInteger autoGeneration = new AtomicInteger();
    private int connectionGeneration;
    private String hwid = "";

    /**
     * While a screen is in the foreground, the tunnel state is refreshed every five seconds,
     * so a tunnel that stops on its own is noticed.
     */
    private static final long HEARTBEAT_MS = 5000;
    private int watchers;
    /** Set while a disconnect is in flight. */
    private volatile boolean disconnecting;
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            // The heartbeat dies once no screen is watching. While work is busy it skips the
            // refresh but keeps rescheduling.
            if (watchers == 0) return;
            if (busy == 0) refreshTunnelState();
            main.postDelayed(this, HEARTBEAT_MS);
        }
    };

    interface Listener { void onChange(int what); }
    interface Work<T> { T run(ControlClient client) throws IOException; }
    interface Done<T> { void done(T value, IOException error); }

    private Vallevia(Context context) {
        this.context = context;
        this.client = LocalTransport.client(context);
        this.events = new EventStream(client, new EventStream.Listener() {
            @Override public void onLine(final String line) {
                // Stream events arrive on another thread and are moved to the main thread before
                // they touch state.
                main.post(new Runnable() { @Override public void run() { handleLine(line); } });
            }

            @Override public void onConnected(final boolean connected) {
                main.post(new Runnable() { @Override public void run() {
                    engineUp = connected;
                    if (connected) {
                        // Each time the event socket connects, the device id, catalogue and tunnel
                        // state are reloaded, since they may have changed or failed while it was down.
                        loadHwid();
                        loadCatalog(null);
                        refreshTunnelState();
                    }
                    notifyChange(ENGINE);
                } });
            }
        });
        loadPings();
    }

    ControlClient client() { return client; }
    Context context() { return context; }
    Handler handler() { return main; }

    void addListener(Listener listener) { listeners.addIfAbsent(listener); }
    void removeListener(Listener listener) { listeners.remove(listener); }

    private void notifyChange(int what) {
        for (Listener listener : listeners) listener.onChange(what);
    }

    // --- engine lifetime ---

    /** The first foreground screen starts the event socket and the heartbeat; every later one
     * just joins them. The engine is asked to start each time. */
    void screenStarted() {
        watchers++;
        ServiceCore.screenShown();
        startEngine();
        // Only the first watcher starts the event socket and the heartbeat, so repeated starts
        // never double-post it.
        if (watchers == 1) {
            events.start();
            main.postDelayed(heartbeat, HEARTBEAT_MS);
        }
    }

    /** The engine deliberately outlives the screen: a VPN has to survive the UI going away. */
    void screenStopped() {
        // Extra stop calls never push the watcher count below zero.
        if (watchers > 0) {
            watchers--;
            ServiceCore.screenHidden();
        }
        if (watchers == 0) {
            events.stop();
            main.removeCallbacks(heartbeat);
        }
    }

    void startEngine() {
        String service = RootHelper.needed()
                ? "com.vallevia.droid.ValleviaRootService" : "com.vallevia.droid.ValleviaVpnService";
        Intent intent = new Intent().setClassName(context, service)
                .setAction("com.vallevia.droid.action.START");
        context.startService(intent);
    }

    // --- engine state ---

    boolean engineUp() { return engineUp; }
    /**
     * The native tunnel state wins whenever it is active. Otherwise the server state is reported.
     */
    String state() { return Protocol.isActive(awgState) ? awgState : serverState; }
    boolean isActive() { return Protocol.isActive(state()); }
    boolean canConnect() {
        // Native AmneziaWG must work even when the selected server configuration is absent.
        if (awgSelected()) return true;
        // Automatic selection chooses at press time, so any supported server is enough.
        if (Prefs.autoServer()) {
            for (Model.Server server : catalog.servers) if (server.supported) return true;
            return false;
        }
        return picked >= 0;
    }
    int activeBackend() {
        // Report whichever tunnel is actually running, not the stored selection.
        if (Protocol.isActive(awgState)) return Prefs.BACKEND_AWG;
        if (Protocol.isActive(serverState)) return Prefs.BACKEND_SERVER;
        return -1;
    }
    long uptimeSeconds() {
        // Returns -1 when not connected or when no uptime has been reported.
        if (!"connected".equals(state()) || !uptimeKnown) return -1;
        // Uptime is the reported base plus the wall time since it was captured. A base of 120 read
        // 30500 ms ago gives 150 seconds.
        return uptimeBase + (SystemClock.elapsedRealtime() - uptimeAt) / 1000;
    }

    long up() { return up; }
    long down() { return down; }
    /** A copy of the recorded samples, oldest first. */
    long[] downHistory() { return Arrays.copyOfRange(downHistory, HISTORY - historyCount, HISTORY); }
    long[] upHistory() { return Arrays.copyOfRange(upHistory, HISTORY - historyCount, HISTORY); }
    long peakDown() { return peakDown; }
    long peakUp() { return peakUp; }
    /** The live rate, captured when the engine reported rather than by interpolation. */
    long upRate() { return upRate; }
    long downRate() { return downRate; }

    Model.Catalog catalog() { return catalog; }
    boolean catalogLoaded() { return catalogLoaded; }
    int picked() { return picked; }
    /** Selecting a server returns the app to the server backend. */
    void pick(int index) {
        picked = index;
        Model.Server target = catalog.server(index);
        if (target != null) Prefs.setPickedIdentity(target.identity);
        Prefs.setSelectedBackend(Prefs.BACKEND_SERVER);
        notifyChange(CATALOG);
    }
    Model.Server pickedServer() { return catalog.server(picked); }
    String lastError() { return lastError; }
    void clearError() {
        if (lastError.isEmpty()) return;
        lastError = "";
        notifyChange(ERROR);
    }
    boolean busy() { return busy > 0; }
    String hwid() { return hwid; }

    // --- event stream ---

    private void handleLine(String line) {
        Protocol.State state = Protocol.parseState(line);
        if (state != null) {
            setState(state.name, state.uptime);
            return;
        }
        long[] traffic = Protocol.parseTraffic(line);
        if (traffic != null) {
            long now = SystemClock.elapsedRealtime();
            // The first report after a reset only records a baseline, because trafficAt is 0 until
            // then. The now > trafficAt test also keeps span from being zero in the division.
            if (trafficAt != 0 && now > trafficAt) {
                long span = now - trafficAt;
                // Bytes gained since the last report, scaled to a per-second rate. For example,
                // 50000 more bytes over a 500 ms span gives 100000. A counter that went backwards
                // would give a negative rate, which is clamped to zero.
                upRate = Math.max(0, (traffic[0] - up) * 1000 / span);
                downRate = Math.max(0, (traffic[1] - down) * 1000 / span);
                // Shifts the sample window one place left, so the newest rate always sits at
                // HISTORY - 1 and the oldest falls off the front.
                System.arraycopy(downHistory, 1, downHistory, 0, HISTORY - 1);
                System.arraycopy(upHistory, 1, upHistory, 0, HISTORY - 1);
                downHistory[HISTORY - 1] = downRate;
                upHistory[HISTORY - 1] = upRate;
                if (historyCount < HISTORY) historyCount++;
                peakDown = Math.max(peakDown, downRate);
                peakUp = Math.max(peakUp, upRate);
            }
            trafficAt = now;
            up = traffic[0];
            down = traffic[1];
            notifyChange(TRAFFIC);
            return;
        }
        if (Protocol.isError(line)) setError(Protocol.message(line));
    }

    private void setState(String next, long uptime) {
        boolean wasConnected = "connected".equals(state());
        serverState = next;
        if ("connected".equals(next)) {
            // A zero uptime on a session already known to be running keeps the local clock.
            if (uptime > 0 || !wasConnected || !uptimeKnown) {
                uptimeBase = uptime;
                uptimeAt = SystemClock.elapsedRealtime();
                uptimeKnown = true;
            }
        } else {
            uptimeKnown = false;
            uptimeBase = 0;
            up = down = upRate = downRate = 0;
            trafficAt = 0;
            historyCount = 0;
            peakDown = peakUp = 0;
        }
        // A successful connection clears any earlier error.
        if ("connected".equals(next)) lastError = "";
        notifyChange(STATE | TRAFFIC);
        // The catalogue is reloaded on every state change except the move to "connecting".
        if (!next.equals("connecting")) loadCatalog(null);
    }

    private void setError(String message) {
        lastError = message == null ? "" : message;
        notifyChange(ERROR);
    }

    private void begin() {
        // Listeners hear about BUSY only on the 0-to-1 and 1-to-0 transitions.
        if (busy++ == 0) notifyChange(BUSY);
    }

    private void end() {
        // The guard keeps an extra end() from driving the count below zero.
        if (busy > 0 && --busy == 0) notifyChange(BUSY);
    }

    <T> void run(boolean busyWhileRunning, final Work<T> work, final Done<T> done) {
        submit(worker, busyWhileRunning, work, done);
    }

    <T> void submit(ExecutorService pool, final boolean busyWhileRunning,
                    final Work<T> work, final Done<T> done) {
        if (busyWhileRunning) begin();
        pool.execute(new Runnable() {
            @Override public void run() {
                T result = null;
                IOException error = null;
                try { result = work.run(client); } catch (IOException e) { error = e; }
                final T value = result;
                final IOException failure = error;
                // The outcome is handed back on the main thread, where all mutable state of this
                // class is read and written.
                main.post(new Runnable() {
                    @Override public void run() {
                        // Busy is released before the callback, so done already sees the updated
                        // busy().
                        if (busyWhileRunning) end();
                        if (done != null) done.done(value, failure);
                    }
                });
            }
        });
    }

    // --- catalogue ---

    void loadCatalog(final Done<Model.Catalog> done) {
        run(false, new Work<Model.Catalog>() {
            @Override public Model.Catalog run(ControlClient client) throws IOException { return client.list(); }
        }, new Done<Model.Catalog>() {
            @Override public void done(Model.Catalog value, IOException error) {
                if (value != null) applyCatalog(value);
                if (done != null) done.done(value, error);
            }
        });
    }

    private void applyCatalog(Model.Catalog next) {
        catalog = next;
        catalogLoaded = true;
        Model.Server selected = next.selected();
        String remembered = Prefs.pickedIdentity();
        Model.Server rememberedServer = null;
        if (!remembered.isEmpty()) for (Model.Server server : next.servers) {
            if (remembered.equals(server.identity)) rememberedServer = server;
        }
        // A remembered identity wins over an index, because indexes belong to one catalogue.
        // Otherwise the current pick is kept while it still exists, then the engine's selected
        // server, then -1.
        if (rememberedServer != null) picked = rememberedServer.index;
        else if (next.server(picked) == null) picked = selected != null ? selected.index : -1;
        notifyChange(CATALOG);
    }

    // --- actions ---

    /**
     * Dispatching once here is the whole point: which protocol runs is a preference, and no
     * screen ever needs to know.
     */
    void connect(final Done<Protocol.State> done) {
        if (awgSelected()) {
            startAwg(new Done<String>() {
                @Override public void done(String value, IOException error) {
                    if (done != null) done.done(null, error);
                }
            });
            return;
        }
        if (Prefs.autoServer()) { connectFastest(done); return; }
        // A manual connect with nothing picked reports an error instead of dialling.
        if (picked < 0) {
            setError("no configuration is selected");
            if (done != null) done.done(null, new ControlException("no configuration is selected"));
            return;
        }
        connect(picked, done);
    }

    void connect(final int index, final Done<Protocol.State> done) {
        autoGeneration.incrementAndGet();
        // Each connect gets its own number. Any later connect or disconnect makes this one stale
        // when it completes.
        final int generation = ++connectionGeneration;
        clearError();
        serverState = "connecting";
        notifyChange(STATE);
        submit(connection, true, new Work<Protocol.State>() {
            @Override public Protocol.State run(ControlClient client) throws IOException { return client.connect(index); }
        }, new Done<Protocol.State>() {
            @Override public void done(Protocol.State value, IOException error) {
                // A disconnect may outrank an older long-running connect. Do not let its
                // late success or failure overwrite the user's newest intent.
                if (generation != connectionGeneration) {
                    if (done != null) done.done(null, new ControlException("connection cancelled"));
                    return;
                }
                if (error != null) {
                    setError(error.getMessage());
                    serverState = "error";
                    notifyChange(STATE);
                } else if (value != null) {
                    setState(value.name, value.uptime);
                }
                if (done != null) done.done(value, error);
            }
        });
    }

    /** True while a disconnect is in flight — see {@link #disconnect}. */
    boolean disconnecting() { return disconnecting; }

    /**
     * Stopping the engine may take a while, so {@link #disconnecting} stays true until it
     * answers.
     */
    void disconnect(final Done<Void> done) {
        // The backend to stop is decided when the disconnect is pressed, not when the stop
        // finishes.
        final boolean awg = Protocol.isActive(awgState);
        // Disconnect must not be trapped behind a server connection already dialling, so it
        // cancels pending connects and runs on its own executor.
        connectionGeneration++;
        autoGeneration.incrementAndGet();
        disconnecting = true;
        notifyChange(STATE);
        submit(stopper, true, new Work<Void>() {
            @Override public Void run(ControlClient client) throws IOException {
                if (awg) {
                    // The stop counts as successful only when the reply begins with "idle".
                    if (!client.awgStop().startsWith("idle")) {
                        throw new ControlException("could not stop amneziawg");
                    }
                } else {
                    client.disconnect();
                }
                return null;
            }
        }, new Done<Void>() {
            @Override public void done(Void value, IOException error) {
                disconnecting = false;
                if (error != null) {
                    setError(error.getMessage());
                    notifyChange(STATE);
                } else {
                    if (awg) {
                        awgState = "idle";
                        // A stopped native tunnel also drops its uptime. The server-side state and
                        // traffic are left as they are.
                        uptimeKnown = false;
                        notifyChange(STATE | TRAFFIC);
                    } else {
                        setState("idle", 0);
                    }
                }
                if (done != null) done.done(value, error);
            }
        });
    }

    /** Supported servers, those with a known measurement first and fastest first. */
    private java.util.List<Integer> autoCandidates() {
        java.util.List<Model.Server> measured = new ArrayList<>();
        java.util.List<Model.Server> unknown = new ArrayList<>();
        for (Model.Server server : catalog.servers) {
            if (!server.supported) continue;
            if (ping(server) >= 0) measured.add(server); else unknown.add(server);
        }
        // Any current measurement from an earlier sweep is better evidence than catalogue order.
        Collections.sort(measured, new Comparator<Model.Server>() {
            @Override public int compare(Model.Server a, Model.Server b) {
                // Only latencies of 0 or more reach this comparator, so the subtraction orders
                // them by speed without overflow.
                return ping(a) - ping(b);
            }
        });
        measured.addAll(unknown);
        java.util.List<Integer> indexes = new ArrayList<Integer>();
        for (Model.Server server : measured) {
            // At most AUTO_PROBE_LIMIT servers are probed, taken from the front of the
            // measured-first list.
            if (indexes.size() >= AUTO_PROBE_LIMIT) break;
            indexes.add(server.index);
        }
        return indexes;
    }

    /**
     * Pings the candidates in parallel and connects to the fastest one that answered, shortly
     * after the first answer or once every check is in, whichever comes first.
     */
    void connectFastest(final Done<Protocol.State> done) {
        clearError();
        serverState = "connecting";
        notifyChange(STATE);
        final java.util.List<Integer> candidates = autoCandidates();
        // With no supported candidate, the state returns to idle and done is told there are no
        // servers.
        if (candidates.isEmpty()) {
            setError("no configuration is selected");
            serverState = "idle";
            notifyChange(STATE);
            if (done != null) done.done(null, new ControlException("no servers"));
            return;
        }
        // One busy count covers the whole sweep. The last completion releases it in every case.
        begin();
        final int generation = autoGeneration.incrementAndGet();
        // best[0] is the fastest index so far, best[1] its latency.
        final int[] best = { -1, Integer.MAX_VALUE };
        final int[] pending = { candidates.size() };
        final boolean[] armed = { false };
        final Runnable settle = new Runnable() {
            // Settle can be reached from both the timer and the last answer. This flag makes its
            // body run at most once.
            private boolean settled;

            @Override public void run() {
                if (settled) return;
                settled = true;
                if (generation != autoGeneration.get()) return;
                if (best[0] < 0) {
                    setError("Could not connect to the server. Check the address, network, and server availability.");
                    serverState = "idle";
                    notifyChange(STATE);
                    if (done != null) done.done(null, new ControlException("no working server"));
                    return;
                }
                // The winner becomes the remembered selection. connect() then bumps autoGeneration,
                // so checks from this sweep that are still running record nothing.
                pick(best[0]);
                connect(best[0], done);
            }
        };
        for (final int index : candidates) {
            submit(pinger, false, new Work<Integer>() {
                @Override public Integer run(ControlClient client) throws IOException {
                    // A check that has not started when a newer connect or disconnect arrives is
                    // skipped and returns null.
                    if (generation != autoGeneration.get()) return null;
                    return client.check(index, PING_MODE).ms;
                }
            }, new Done<Integer>() {
                @Override public void done(Integer ms, IOException error) {
                    // Pending is counted down before the generation check, so a superseded sweep
                    // still balances its single begin() with one end().
                    pending[0]--;
                    if (generation != autoGeneration.get()) {
                        // For a superseded sweep, the busy count is released only when its last
                        // check returns. Nothing else is done for it.
                        if (pending[0] == 0) end();
                        return;
                    }
                    if (ms != null && ms >= 0) {
                        setPing(index, ms);
                        // Strictly less keeps the earlier answer when two latencies tie.
                        if (ms < best[1]) {
                            best[0] = index;
                            best[1] = ms;
                        }
                        if (!armed[0]) {
                            armed[0] = true;
                            // The settle timer starts on the first usable answer, not when the
                            // sweep is sent. A sweep with no usable answers therefore settles only
                            // after every check is in.
                            main.postDelayed(settle, AUTO_SETTLE_MS);
                        }
                    } else {
                        setPing(index, -1);
                    }
                    if (pending[0] > 0) return;
                    end();
                    // The last answer settles at once. The pending timer is dropped so it does not
                    // fire later for nothing.
                    main.removeCallbacks(settle);
                    settle.run();
                }
            });
        }
    }

    // --- native AmneziaWG ---

    File awgProfile() { return new File(Paths.awgDir(context), "vallevia.conf"); }
    boolean hasAwgProfile() { return awgProfile().isFile(); }
    boolean awgSelected() { return Prefs.selectedBackend() == Prefs.BACKEND_AWG && hasAwgProfile(); }
    void selectAwg() { Prefs.setSelectedBackend(Prefs.BACKEND_AWG); notifyChange(CATALOG); }
    void selectServer() { Prefs.setSelectedBackend(Prefs.BACKEND_SERVER); notifyChange(CATALOG); }

    void startAwg(final Done<String> done) {
        if (!hasAwgProfile()) {
            setError("amneziawg config not found");
            if (done != null) done.done(null, new ControlException("amneziawg config not found"));
            return;
        }
        clearError();
        selectAwg();
        awgState = "connecting";
        notifyChange(STATE);
        final String path = awgProfile().getAbsolutePath();
        submit(worker, true, new Work<String>() {
            @Override public String run(ControlClient client) throws IOException {
                String result = client.awgStart(path);
                // Drops the five-character "error" prefix and keeps the rest as the message.
                if (result.startsWith("error")) throw new ControlException(result.substring(5).trim());
                return result;
            }
        }, new Done<String>() {
            @Override public void done(String value, IOException error) {
                if (error != null) {
                    setError(error.getMessage());
                    awgState = "error";
                    notifyChange(STATE);
                } else {
                    // A successful start leaves the server backend idle, and polling then decides
                    // when the tunnel is really connected.
                    serverState = "idle";
                    awgState = "connecting";
                    notifyChange(STATE);
                    refreshTunnelState();
                }
                if (done != null) done.done(value, error);
            }
        });
    }

    void refreshTunnelState() {
        if (!engineUp) return;
        submit(worker, false, new Work<ControlClient.AwgStatus>() {
            @Override public ControlClient.AwgStatus run(ControlClient client) throws IOException {
                return client.awgStatusWithUptime();
            }
        }, new Done<ControlClient.AwgStatus>() {
            @Override public void done(ControlClient.AwgStatus value, IOException error) {
                if (value == null) return;
                String next = value.state;
                boolean up = Protocol.isActive(next);
                // Change is judged on the raw reply, before an error reply is mapped to idle.
                boolean changed = !next.equals(awgState);
                // A reported uptime of 0 or more replaces the local base. A negative one is
                // accepted only when none is known yet, and is then clamped to 0.
                if (up && "connected".equals(next) && (value.uptime >= 0 || !uptimeKnown)) {
                    uptimeBase = Math.max(0, value.uptime);
                    uptimeAt = SystemClock.elapsedRealtime();
                    uptimeKnown = true;
                }
                if (next.startsWith("error")) {
                    // An engine error is surfaced only when the native backend is selected and no
                    // other error is already showing.
                    if (Prefs.selectedBackend() == Prefs.BACKEND_AWG && lastError.isEmpty())
                        setError(next);
                    next = "idle";
                }
                awgState = up ? next : "idle";
                if (changed) notifyChange(STATE | TRAFFIC);
                // While the tunnel is still coming up, poll sooner than the heartbeat.
                if ("connecting".equals(awgState))
                    main.postDelayed(new Runnable() { @Override public void run() { refreshTunnelState(); } }, 2000);
            }
        });
    }

    /** Validates a draft file before installing it, so a failed save cannot replace or
     * destroy the previous working native config. */
    void saveAwgConfig(final String text, final boolean start, final Done<String> done) {
        final File target = awgProfile();
        // A leading byte order mark is stripped and a trailing newline is ensured before writing.
        final String savedText = text.startsWith("\ufeff") ? text.substring(1) : text;
        final String content = savedText.endsWith("\n") ? savedText : savedText + "\n";
        submit(worker, true, new Work<String>() {
            @Override public String run(ControlClient client) throws IOException {
                File directory = target.getParentFile();
                if (!directory.isDirectory() && !directory.mkdirs())
                    throw new ControlException("could not save native AmneziaWG config");
                File draft = new File(directory, "draft.conf");
                // The draft is synced to disk before validation, so the validator reads the
                // complete content.
                FileOutputStream output = new FileOutputStream(draft);
                try {
                    output.write(content.getBytes("UTF-8"));
                    output.getFD().sync();
                } finally {
                    output.close();
                }
                String result = client.awgValidate(draft.getAbsolutePath());
                if (!result.startsWith("VALID")) {
                    // A rejected draft is removed, so it is never left next to the live profile.
                    draft.delete();
                    throw new ControlException(result.isEmpty() ? "invalid native AmneziaWG config" : result);
                }
                // The rename happens only after a VALID reply, so the live profile is only ever
                // replaced by a validated file. The draft sits in the same directory as the
                // target.
                if (!draft.renameTo(target)) throw new ControlException("could not save native AmneziaWG config");
                return result;
            }
        }, new Done<String>() {
            @Override public void done(String value, IOException error) {
                if (error == null) {
                    selectAwg();
                    if (start) startAwg(null);
                } else setError(error.getMessage());
                if (done != null) done.done(value, error);
            }
        });
    }

    void removeAwgProfile(final Done<Void> done) {
        final boolean active = Protocol.isActive(awgState);
        submit(worker, true, new Work<Void>() {
            @Override public Void run(ControlClient client) throws IOException {
                // The tunnel is stopped only if it was running when removal was requested.
                if (active && !client.awgStop().startsWith("idle"))
                    throw new ControlException("could not stop amneziawg");
                awgProfile().delete();
                return null;
            }
        }, new Done<Void>() {
            @Override public void done(Void value, IOException error) {
                if (error == null) {
                    awgState = "idle";
                    Prefs.setSelectedBackend(Prefs.BACKEND_SERVER);
                    clearError();
                    notifyChange(STATE | CATALOG);
                } else setError(error.getMessage());
                if (done != null) done.done(value, error);
            }
        });
    }

    /** Probes the native profile; reports the milliseconds after "PING ", or -1 if absent. */
    void probeAwg(final Done<Integer> done) {
        final String path = awgProfile().getAbsolutePath();
        submit(pinger, false, new Work<Integer>() {
            @Override public Integer run(ControlClient client) throws IOException {
                String reply = client.awgProbe(path);
                // A reply containing "PING 42" yields 42. A missing marker or an unparsable number
                // yields -1.
                int marker = reply.indexOf("PING ");
                if (marker < 0) return -1;
                try { return Integer.parseInt(reply.substring(marker + 5).trim()); }
                catch (NumberFormatException e) { return -1; }
            }
        }, done);
    }

    // --- pings ---

    /** Servers without an identity fall back to an index key, which is never persisted. */
    private static String pingKey(Model.Server server) {
        // An index key starts with "#", which is how persistPings tells it apart.
        return server.identity.isEmpty() ? "#" + server.index : server.identity;
    }

    /** Latency in ms, -3 while a check runs, -2 when never measured. */
    int ping(Model.Server server) {
        // A running check is reported as -3 ahead of any stored value.
        if (pinging.contains(server.index)) return -3;
        Integer value = pings.get(pingKey(server));
        return value == null ? -2 : value;
    }

    /** Record one finished probe, then persist it. Called for a single tile as well as a batch. */
    private void setPing(int index, int ms) {
        Model.Server server = catalog.server(index);
        if (server != null) pings.put(pingKey(server), ms);
        // The server is cleared from the running set even if it has left the catalogue.
        pinging.remove(index);
        persistPings();
        notifyChange(PING);
    }

    boolean isPinging(int index) { return pinging.contains(index); }

    /** Pings every supported server of a group; group -2 means all groups. */
    void pingGroup(int group, final Done<Void> done) {
        java.util.List<Integer> targets = new ArrayList<Integer>();
        for (Model.Server server : catalog.servers) {
            // Group -2 selects every supported server regardless of group.
            if (server.supported && (group == -2 || server.group == group)) targets.add(server.index);
        }
        pingServers(targets, done);
    }

    void pingServers(final java.util.List<Integer> indexes, final Done<Void> done) {
        if (indexes.isEmpty()) {
            if (done != null) done.done(null, null);
            return;
        }
        final int generation = pingGeneration.incrementAndGet();
        final int[] remaining = { indexes.size() };
        begin();
        for (Integer index : indexes) pinging.add(index);
        notifyChange(PING);

        for (final int index : indexes) {
            submit(pinger, false, new Work<Integer>() {
                @Override public Integer run(ControlClient client) throws IOException {
                    return client.check(index, PING_MODE).ms;
                }
            }, new Done<Integer>() {
                @Override public void done(Integer ms, IOException error) {
                    // A result from a superseded sweep is dropped, and only its running mark is
                    // cleared.
                    if (generation == pingGeneration.get()) setPing(index, ms != null ? ms : -1);
                    else pinging.remove(index);
                    // Only the last completion ends busy, notifies and calls done, so done runs
                    // once per sweep.
                    if (--remaining[0] > 0) return;
                    end();
                    notifyChange(PING);
                    if (done != null) done.done(null, null);
                }
            });
        }
    }

    /** Runs one check of the given mode against a server. */
    void check(final int index, final String mode, final Done<Model.CheckResult> done) {
        submit(pinger, false, new Work<Model.CheckResult>() {
            @Override public Model.CheckResult run(ControlClient client) throws IOException {
                return client.check(index, mode);
            }
        }, done);
    }

    /** Stores identity-keyed pings; index-keyed ones are only valid for the loaded catalogue. */
    private void persistPings() {
        StringBuilder out = new StringBuilder();
        for (java.util.Map.Entry<String, Integer> entry : pings.entrySet()) {
            // Index-keyed entries are skipped, because they have no meaning in another catalogue.
            if (entry.getKey().startsWith("#")) continue;
            out.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        Prefs.setPings(out.toString());
    }

    private void loadPings() {
        for (String line : Prefs.pings().split("\n")) {
            int eq = line.indexOf('=');
            // Lines with no '=' or an empty key are skipped, which includes the empty string left
            // by a trailing newline.
            if (eq <= 0) continue;
            try { pings.put(line.substring(0, eq), Integer.parseInt(line.substring(eq + 1))); }
            catch (NumberFormatException e) {
                // Malformed rows are skipped.
            }
        }
    }

    void forgetPings() {
        pings.clear();
        persistPings();
        notifyChange(PING);
    }

    // --- misc ---

    void loadHwid() {
        run(false, new Work<String>() {
            @Override public String run(ControlClient client) throws IOException { return client.hwid(); }
        }, new Done<String>() {
            @Override public void done(String value, IOException error) {
                if (value != null) {
                    hwid = value;
                    notifyChange(ENGINE);
                }
            }
        });
    }

    static String describe(IOException error) { return Errors.human(error == null ? "" : error.getMessage()); }
}
