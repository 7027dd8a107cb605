/*
 * Sends the engine's socket-protect and tunnel requests to the root helper through its socket,
 * reporting failure as false, or as -1 plus a stored message.
 */
package com.vallevia.droid;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

final class RootHost implements EngineHost {
    private static final String TAG = "vallevia";

    private final String socket;
    /**
     * Volatile so a read from another thread sees the latest openTun outcome; reset to empty on
     * each successful open.
     */
    private volatile String tunError = "";

    RootHost(Context context) {
        socket = Paths.rootSocket(context).getAbsolutePath();
    }

    @Override
    public boolean protect(int fd) {
        String why = Engine.nativeRootProtect(socket, fd);
        if (why == null) {
            return true;
        }
        Log.w(TAG, "a socket could not be kept out of the tunnel: " + why);
        return false;
    }

    /**
     * Only the address, mask, DNS and MTU are passed on to the helper; the routes and flags are
     * not.
     */
    @Override
    public int openTun(String address, int mask, String routes, int mtu, String dns, int flags) {
        try {
            int fd = Engine.nativeRootOpenTun(socket, address, mask, dns, mtu);
            tunError = "";
            return fd;
        } catch (IOException refused) {
            // A failure without a message still stores a non-empty reason, so tunError is empty
            // only before any failure or after a success.
            tunError = refused.getMessage() != null ? refused.getMessage()
                    : "the root helper refused the tunnel";
            Log.e(TAG, tunError);
            return -1;
        }
    }

    @Override
    public String tunError() {
        return tunError;
    }
}
