package com.vallevia.droid;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

final class RootHost implements EngineHost {
    private static final String TAG = "vallevia";

    private final String socket;
    private volatile String tunError = "";

    RootHost(Context context) {
        socket = Paths.rootSocket(context).getAbsolutePath();
    }

    @Override
    public boolean protect(int fd) {
        // null means the helper kept the socket out of the tunnel.
        String why = Engine.nativeRootProtect(socket, fd);
        if (why == null) {
            return true;
        }
        Log.w(TAG, "a socket could not be kept out of the tunnel: " + why);
        return false;
    }

    /**
     * The IPv6 address, prefix and DNS are ignored here.
     */
    @Override
    public int openTun(String address4, int prefix4, String address6, int prefix6,
            String dns4, int mtu) {
        // only the IPv4 settings are passed on to the helper
        try {
            int fd = Engine.nativeRootOpenTun(socket, address4, prefix4, dns4, mtu);
            // Cleared on success so tunError reports only the latest attempt.
            tunError = "";
            return fd;
        } catch (IOException refused) {
            tunError = refused.getMessage() != null ? refused.getMessage()
                    : "the root helper refused the tunnel";
            Log.e(TAG, tunError);
            // -1 signals failure; the reason is left in tunError.
            return -1;
        }
    }

    @Override
    public String tunError() {
        return tunError;
    }
}
