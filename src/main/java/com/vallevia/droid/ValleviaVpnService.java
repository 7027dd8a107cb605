/*
 * Passes its lifecycle calls to a ServiceCore that uses this service as its EngineHost. The engine
 * then calls openTun to build the interface and tunError to learn why it failed.
 */
package com.vallevia.droid;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

/** Hosts the engine and opens its tun through the system's VpnService. */
public final class ValleviaVpnService extends VpnService implements EngineHost {
    private static final String TAG = "vallevia";

    private final ServiceCore core = new ServiceCore(this, this);
    /**
     * volatile, so a read on another thread sees openTun's last write. It is empty after a
     * success.
     */
    private volatile String tunError = "";

    @Override public void onCreate() { super.onCreate(); core.create(); }
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return core.command(intent); }
    @Override public void onDestroy() { core.destroy(); super.onDestroy(); }
    /**
     * Called when the system withdraws the VPN; only the core reacts to it.
     */
    @Override public void onRevoke() { core.revoked(); }

    /**
     * Builds the tun from the engine's settings; routes and DNS are comma-separated ("addr/len",
     * "addr"). The apps the user routes directly are left out. Returns the detached fd, or -1 with
     * tunError saying why.
     */
    @Override
    public int openTun(String address, int mask, String routes, int mtu, String dns, int flags) {
        try {
            Builder builder = new Builder().setSession(getString(R.string.app_name))
                    .addAddress(address, mask).setConfigureIntent(core.openAppIntent());
            if (mtu > 0) builder.setMtu(mtu);
            for (String route : split(routes)) {
                int slash = route.indexOf('/');
                if (slash < 0) builder.addRoute(route, 32);
                else builder.addRoute(route.substring(0, slash), Integer.parseInt(route.substring(slash + 1)));
            }
            for (String server : split(dns)) builder.addDnsServer(server);
            for (String pkg : Prefs.appDirect()) {
                try {
                    builder.addDisallowedApplication(pkg);
                } catch (PackageManager.NameNotFoundException gone) {
                    // An uninstalled package is skipped with a warning, so the tunnel still opens
                    // for the others.
                    Log.w(TAG, "an app routed directly is no longer installed: " + pkg);
                }
            }
            ParcelFileDescriptor tun = builder.establish();
            // establish returns null when the VPN has not been prepared for this app.
            if (tun == null) {
                tunError = "the VPN permission is missing";
                return -1;
            }
            core.tunnelOpened();
            tunError = "";
            // After detachFd the descriptor belongs to the caller, and the ParcelFileDescriptor no
            // longer closes it.
            return tun.detachFd();
        } catch (RuntimeException error) {
            tunError = "the tunnel could not be opened: " + error.getMessage();
            Log.e(TAG, tunError, error);
            return -1;
        }
    }

    private static String[] split(String list) {
        return list == null || list.trim().isEmpty() ? new String[0] : list.trim().split("\\s*,\\s*");
    }

    @Override public String tunError() { return tunError; }
}
