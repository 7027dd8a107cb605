/*
 * Each call to open connects a new LocalSocket to a path in the filesystem namespace and exposes
 * its streams, read timeout, input shutdown and close as a ControlClient.Connection. client()
 * pairs this transport with the socket path and token from Paths.
 */
package com.vallevia.droid;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The control socket: a filesystem-namespace unix socket in the app's files dir. */
final class LocalTransport implements ControlClient.Transport {
    private final File socket;

    LocalTransport(File socket) { this.socket = socket; }

    /** A client for the engine of this app, authenticated with the token the engine wrote. */
    static ControlClient client(Context context) {
        return new ControlClient(new LocalTransport(Paths.socket(context)), Paths.token(context));
    }

    @Override
    public ControlClient.Connection open() throws IOException {
        final LocalSocket local = new LocalSocket();
        try {
            local.connect(new LocalSocketAddress(socket.getAbsolutePath(),
                    LocalSocketAddress.Namespace.FILESYSTEM));
        } catch (IOException error) {
            // A socket whose connect failed is closed here so it is not leaked, and the caller
            // still gets the original IOException.
            local.close();
            throw error;
        }
        return new ControlClient.Connection() {
            @Override public InputStream input() throws IOException { return local.getInputStream(); }
            @Override public OutputStream output() throws IOException { return local.getOutputStream(); }
            // Milliseconds, passed to setSoTimeout, so a read that waits longer fails instead of
            // blocking forever.
            @Override public void setReadTimeout(int ms) throws IOException { local.setSoTimeout(ms); }
            @Override public void shutdownInput() throws IOException { local.shutdownInput(); }
            @Override public void close() throws IOException { local.close(); }
        };
    }
}
