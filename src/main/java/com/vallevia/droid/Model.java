/*
 * Groups the mutable records the app fills from daemon replies, with no behaviour beyond Catalog's
 * lookups. Strings default to "" and lists to empty, so readers can skip null checks on them.
 * Numbers default to zero, except CheckResult.ms, which starts at -1. Catalog ties the records
 * together: subscriptions and servers sit in separate lists and are found by their index field
 * rather than by list position.
 */
package com.vallevia.droid;

import java.util.ArrayList;
import java.util.List;

/** Plain holders for data returned by the daemon. */
final class Model {
    private Model() {
    }

    /** State of the geo data lookup. */
    static final class GeoState {
        boolean busy;

        int missing;

        long stamp;

        String message = "";

        int result;
    }

    /** Summary of one routing profile. */
    static final class RoutingProfile {
        String name = "";

        long updated;

        int rules;

        int geoTags;

        int unsupported;

        int index;

        boolean active;

        boolean globalProxy;
    }

    /** One routing rule. */
    static final class Rule {
        /** Position in the rule list. */
        int index;

        String type = "";

        String value = "";

        String action = "";

        /** Matches counted so far; 0 when never matched. */
        long hits;
    }

    /** One key/value diagnostic fact. */
    static final class DiagFact {
        String key = "";

        String value = "";
    }

    static final class RoutingEntry {
        String entry = "";

        boolean isIp;

        boolean supported;

        String action = "";
    }

    /** One stage of a check run. */
    static final class CheckStage {
        String name = "";

        boolean ok;

        int ms;
    }

    /** Results of one check run: its stages plus the overall time and error. */
    static final class CheckResult {
        /**
         * Assigned once when the result is created and never replaced; stages are added to it.
         */
        final List<CheckStage> stages = new ArrayList<CheckStage>();

        /**
         * Starts at -1 rather than 0 until a time is assigned.
         */
        int ms = -1;

        String error = "";
    }

    /** One server entry. */
    static final class Server {
        int index;

        boolean selected;

        int profile;

        String identity = "";

        int group;

        String proto = "";

        String net = "";

        String security = "";

        boolean supported;

        String host = "";

        int port;

        String remark = "";

        String link = "";
    }

    /** One subscription with its traffic quota and provider details. */
    static final class Sub {
        int index;

        String name = "";

        String url = "";

        String header = "";

        String description = "";

        String supportUrl = "";

        String webPageUrl = "";

        String announce = "";

        long upload;

        long download;

        long total;

        long expire;

        /** The subscription's refresh interval in hours. */
        int updateHours;

        /** When the traffic budget is refilled; 0 = no cycle. */
        long refillDate;
    }

    /** The daemon's subscriptions and servers. */
    static final class Catalog {
        final List<Sub> subs = new ArrayList<Sub>();

        final List<Server> servers = new ArrayList<Server>();

        /** Display order as server indices; empty until known. */
        int[] order = new int[0];

        /**
         * Linear scan on Sub.index, not list position; returns the first match when indexes repeat
         * and null when none matches, so callers must check.
         */
        Sub sub(int index) {
            for (Sub sub : subs) {
                if (sub.index == index) {
                    return sub;
                }
            }
            return null;
        }

        /**
         * Same lookup as sub(int) over servers, keyed on Server.index.
         */
        Server server(int index) {
            for (Server server : servers) {
                if (server.index == index) {
                    return server;
                }
            }
            return null;
        }

        /**
         * First server whose selected flag is set, or null if none is; nothing in Catalog stops
         * more than one from being set.
         */
        Server selected() {
            for (Server server : servers) {
                if (server.selected) {
                    return server;
                }
            }
            return null;
        }
    }
}
