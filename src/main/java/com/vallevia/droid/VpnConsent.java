/*
 * Passes straight through to VpnService.prepare; a returned intent must be launched and approved
 * before the app may establish a tunnel.
 */
package com.vallevia.droid;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

// Asks the system for VPN permission.
final class VpnConsent {
    private VpnConsent() {}

    // Intent to launch when consent is still needed, or null when the app
    // already has permission to bring a tunnel up.
    static Intent prepare(Context context) {
        return VpnService.prepare(context);
    }
}
