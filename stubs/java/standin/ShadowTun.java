/*
 * Stand-in for the VPN device: Robolectric's VpnService.Builder cannot add an address (it needs a
 * libcore method), so this shadow records what the Builder is given, and establish() hands out a
 * descriptor of a plain file in the cache dir as the tun.
 */
package standin;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTun {
    /** What the last established tun was built with. */
    public static final class Config {
        public String session, address;
        public int mask, mtu;
        public final List<String> routes = new ArrayList<>(), dns = new ArrayList<>(), disallowed = new ArrayList<>();
        public PendingIntent configure;
        public int fd = -1;
    }

    public static volatile Config last;
    private static final Map<Integer, ParcelFileDescriptor> OPEN = new ConcurrentHashMap<>();

    @RealObject private VpnService.Builder self;
    private final Config config = new Config();

    @Implementation protected VpnService.Builder setSession(String session) { config.session = session; return self; }
    @Implementation protected VpnService.Builder setMtu(int mtu) { config.mtu = mtu; return self; }
    @Implementation protected VpnService.Builder setConfigureIntent(PendingIntent intent) { config.configure = intent; return self; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { config.dns.add(address); return self; }
    @Implementation protected VpnService.Builder addDisallowedApplication(String pkg) { config.disallowed.add(pkg); return self; }

    @Implementation protected VpnService.Builder addAddress(String address, int prefix) {
        config.address = address;
        config.mask = prefix;
        return self;
    }

    @Implementation protected VpnService.Builder addRoute(String address, int prefix) {
        config.routes.add(address + "/" + prefix);
        return self;
    }

    @Implementation protected ParcelFileDescriptor establish() {
        try {
            File device = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun" + System.nanoTime());
            ParcelFileDescriptor tun = ParcelFileDescriptor.open(device,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            config.fd = tun.getFd();
            OPEN.put(config.fd, tun);
            last = config;
            return tun;
        } catch (IOException failed) {
            return null;
        }
    }

    /** Whether the tun with this fd is still open. */
    public static boolean isOpen(int fd) { return OPEN.containsKey(fd); }

    /** The engine closes the tun it was handed. */
    static void close(int fd) {
        ParcelFileDescriptor tun = OPEN.remove(fd);
        try { if (tun != null) tun.close(); } catch (IOException ignored) { }
    }
}
