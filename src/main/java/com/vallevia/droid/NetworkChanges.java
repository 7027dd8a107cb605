/*
 * Tracks the last online transport so callers can tell a real network switch from a repeated
 * report; all state lives in these four fields.
 */
package com.vallevia.droid;

/** Remembers the last network state, with no Android dependencies. */
final class NetworkChanges {
    private boolean known;
    private boolean online;
    private int type = -1;
    private String name = "";

    /** Records a network state; returns true only for a change to a new online state after a known one. */
    boolean update(int nextType, String nextName, boolean nextOnline) {
        // Offline reports never trigger and never set known, so a first call while offline leaves
        // the tracker empty.
        if (!nextOnline) {
            if (known && type == nextType) {
                // Only the loss of the tracked transport marks it offline.
                online = false;
            }
            return false;
        }
        String safeName = nextName == null ? "" : nextName;
        // Example: online on type 1, then online on type 0 gives true; the same type and name
        // again gives false; after type 1 goes offline, type 1 returning gives true.
        boolean trigger = known && (!online || type != nextType || !name.equals(safeName));
        known = true;
        online = true;
        type = nextType;
        name = safeName;
        return trigger;
    }
}
