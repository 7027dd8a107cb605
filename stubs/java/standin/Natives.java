/*
 * Stand-in for the native side of com.vallevia.droid.Engine (libvallevia.so, libsenkocore.so and
 * the root helper libsenkorootd.so are not part of the sources). stubs/native/engine.c hands each
 * native method on to the static method of the same name here.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Natives {
    private Natives() {}

    private static volatile StandInEngine engine;

    /** Serves the control socket until stop(); returns 0. */
    public static int run(String filesDir, String sockPath, String coreBin, Object host) {
        StandInEngine running = new StandInEngine(new java.io.File(filesDir), sockPath, host);
        engine = running;
        try {
            running.serve();
            return 0;
        } catch (IOException failed) {
            return 1;
        }
    }

    public static void stop() {
        StandInEngine running = engine;
        if (running != null) running.stop();
    }

    // QR: a pool per scan; each scanned text is a whole payload.
    private static final Map<Long, String> POOLS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_POOL = new AtomicLong(1);

    public static long qrNew() {
        long pool = NEXT_POOL.getAndIncrement();
        POOLS.put(pool, "");
        return pool;
    }

    public static int qrAdd(long pool, String line) {
        POOLS.put(pool, line);
        return 0;
    }

    public static String qrResult(long pool) { return POOLS.get(pool); }

    public static void qrFree(long pool) { POOLS.remove(pool); }

    public static boolean amneziaLooksLike(byte[] body) { return false; }

    public static String amneziaExtract(byte[] conf) throws IOException {
        String text = new String(conf, StandardCharsets.UTF_8);
        if (text.contains("[Interface]") && text.contains("[Peer]")) return text;
        throw new IOException("the file holds no AmneziaWG configuration");
    }

    // No root helper runs on this host.
    public static int rootOpenTun(String socket, String address, int mask, String dns, int mtu) throws IOException {
        throw new IOException("no root helper runs on this device");
    }

    public static String rootProtect(String socket, int fd) { return "no root helper runs on this device"; }

    public static String rootPing(String socket) { return "no root helper runs on this device"; }
}
