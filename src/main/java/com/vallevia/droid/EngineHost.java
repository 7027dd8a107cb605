package com.vallevia.droid;

/** What the engine needs from whoever runs it, typically the VpnService. */
interface EngineHost {
    /** Exempts the socket from the tunnel; false if that failed. */
    boolean protect(int socketFd);
    /** Opens the tun and returns its fd; negative on failure, then tunError explains. */
    int openTun(String address, int mask, String routes, int mtu, String dns, int flags);
    /** Why the tun could not be opened. */
    String tunError();
}
