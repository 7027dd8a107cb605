package com.vallevia.droid;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pure parsing of the engine's local control-protocol lines. */
final class Protocol {
    private Protocol() {}

    static final class State {
        String name;
        long uptime;
    }

    /**
     * Parses {@code SRV i sel grp proto net sec sup host port prof remark}.
     * The remark always comes last because it alone may contain spaces.
     */
    static Model.Server parseServer(String line) {
        if (line == null || !line.startsWith("SRV ")) return null;
        // The split limit of 12 keeps every space after the eleventh field inside the remark, so
        // "SRV 3 1 0 vless tcp tls 1 h 443 2 My server" gives remark "My server". Lines with fewer
        // than 12 fields are rejected.
        String[] f = line.split(" ", 12);
        if (f.length < 12) return null;
        try {
            Model.Server s = new Model.Server();
            s.index = Integer.parseInt(f[1]);
            s.selected = "1".equals(f[2]);
            s.group = Integer.parseInt(f[3]);
            s.proto = f[4];
            s.net = f[5];
            s.security = f[6];
            s.supported = "1".equals(f[7]);
            s.host = f[8];
            s.port = Integer.parseInt(f[9]);
            s.profile = Integer.parseInt(f[10]);
            s.remark = f[11];
            return s;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Parses {@code SUB i name url} — name has spaces rendered as underscores. */
    static Model.Sub parseSubscription(String line) {
        if (line == null || !line.startsWith("SUB ")) return null;
        String[] f = line.split(" ", 4);
        if (f.length < 4) return null;
        try {
            Model.Sub s = new Model.Sub();
            s.index = Integer.parseInt(f[1]);
            // Underscores in the name become spaces. The split limit of 4 leaves the URL as the
            // rest of the line.
            s.name = f[2].replace('_', ' ');
            s.url = f[3];
            return s;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Decodes the engine's %-escapes as UTF-8; {@code -} is empty. */
    static String pctDecode(String value) {
        // A null value and the placeholder "-" both give an empty string, so callers never receive
        // null.
        if (value == null || value.equals("-")) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // An escape needs two hex digits after the '%'. A '%' without them, as at the end of
            // the value, is copied through literally.
            if (c == '%' && i + 2 < value.length()
                    && hex(value.charAt(i + 1)) >= 0 && hex(value.charAt(i + 2)) >= 0) {
                // This writes one raw byte from 0 to 255. Multi-byte UTF-8 sequences are
                // reassembled only when the whole buffer is decoded at the end.
                out.write(hex(value.charAt(i + 1)) * 16 + hex(value.charAt(i + 2)));
                i += 2;
            } else {
                // Re-encode non-ASCII instead of narrowing it to one byte; a surrogate pair is
                // encoded whole.
                int chars = Character.charCount(value.codePointAt(i));
                byte[] utf8;
                try {
                    utf8 = value.substring(i, i + chars).getBytes("UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    // Every Android runtime ships UTF-8; this is unreachable in practice.
                    throw new IllegalStateException(e);
                }
                out.write(utf8, 0, utf8.length);
                i += chars - 1;
            }
        }
        try {
            // Byte sequences that are not valid UTF-8 come out as replacement characters rather
            // than throwing. For example, "a%20b" decodes to "a b".
            return out.toString("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        return -1;
    }

    /**
     * Unparseable numeric fields become 0 instead of rejecting the line. Only the parsers that
     * call parseLong or parseInt directly drop malformed lines.
     */
    private static long number(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
    }

    /** Assembles the backend's subscription-metadata lines onto their rows. */
    static Model.Catalog parseCatalog(List<String> lines) {
        // Metadata lines attach to rows added by earlier SUB or SRV lines. A SUBMETA, SUBINFO,
        // SUBPANEL, SUBHDR or SRVID line whose index lookup gives null is skipped, so it must
        // follow its row. The trailing space in each prefix keeps "SUB " from matching "SUBMETA"
        // and "SRV " from matching "SRVID".
        Model.Catalog catalog = new Model.Catalog();
        for (String line : lines) {
            if (line.startsWith("SUB ")) {
                Model.Sub sub = parseSubscription(line);
                if (sub != null) catalog.subs.add(sub);
            } else if (line.startsWith("SUBMETA ")) {
                // SUBMETA needs exactly three fields, and extra trailing fields drop the line.
                // SUBINFO below accepts extra fields.
                String[] f = line.split(" ");
                if (f.length == 3) {
                    Model.Sub sub = catalog.sub((int) number(f[1]));
                    if (sub != null) sub.expire = number(f[2]);
                }
            } else if (line.startsWith("SUBINFO ")) {
                String[] f = line.split(" ");
                if (f.length >= 7) {
                    Model.Sub sub = catalog.sub((int) number(f[1]));
                    if (sub != null) {
                        sub.upload = number(f[2]);
                        sub.download = number(f[3]);
                        sub.total = number(f[4]);
                        sub.description = pctDecode(f[5]);
                        sub.supportUrl = pctDecode(f[6]);
                    }
                }
            } else if (line.startsWith("SUBPANEL ")) {
                String[] f = line.split(" ");
                if (f.length == 6) {
                    Model.Sub sub = catalog.sub((int) number(f[1]));
                    if (sub != null) {
                        sub.updateHours = (int) number(f[2]);
                        sub.refillDate = number(f[3]);
                        sub.webPageUrl = f[4].equals("-") ? "" : pctDecode(f[4]);
                        sub.announce = f[5].equals("-") ? "" : pctDecode(f[5]);
                    }
                }
            } else if (line.startsWith("SUBHDR ")) {
                // The split limit of 3 keeps any spaces inside the encoded header.
                String[] f = line.split(" ", 3);
                if (f.length == 3) {
                    Model.Sub sub = catalog.sub((int) number(f[1]));
                    if (sub != null) sub.header = pctDecode(f[2]);
                }
            } else if (line.startsWith("SECTION")) {
                // A bare "SECTION" gives an empty order. "SECTION 2 0 1" gives {2, 0, 1}. A later
                // SECTION line replaces an earlier one.
                String[] f = line.trim().split(" ");
                int[] order = new int[Math.max(0, f.length - 1)];
                for (int i = 1; i < f.length; i++) order[i - 1] = (int) number(f[i]);
                catalog.order = order;
            } else if (line.startsWith("SRV ")) {
                Model.Server server = parseServer(line);
                if (server != null) catalog.servers.add(server);
            } else if (line.startsWith("SRVID ")) {
                String[] f = line.split(" ");
                if (f.length == 3) {
                    Model.Server server = catalog.server((int) number(f[1]));
                    if (server != null) server.identity = f[2];
                }
            }
        }
        return catalog;
    }

    /** Parses {@code STATE <name> [<uptime>]}. */
    static State parseState(String line) {
        if (line == null || !line.startsWith("STATE ")) return null;
        String[] f = line.split(" ");
        // Only two or three fields are accepted. Uptime stays 0 when it is absent, and a
        // non-numeric uptime rejects the whole line.
        if (f.length < 2 || f.length > 3) return null;
        State state = new State();
        state.name = f[1];
        if (f.length == 3) {
            try { state.uptime = Long.parseLong(f[2]); } catch (NumberFormatException e) { return null; }
        }
        return state;
    }

    /** Parses {@code STAT <up> <down>}; null for anything else. */
    static long[] parseTraffic(String line) {
        if (line == null || !line.startsWith("STAT ")) return null;
        String[] f = line.split(" ");
        if (f.length != 3) return null;
        try {
            return new long[]{Long.parseLong(f[1]), Long.parseLong(f[2])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Parses {@code PONG <index> <ms>}; null for anything else. */
    static int[] parsePong(String line) {
        if (line == null || !line.startsWith("PONG ")) return null;
        String[] f = line.split(" ");
        if (f.length != 3) return null;
        try {
            return new int[]{Integer.parseInt(f[1]), Integer.parseInt(f[2])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Matches {@code ERR} and {@code ERR <message>}, but not {@code ERRORS ...}. */
    static boolean isError(String line) { return line != null && (line.equals("ERR") || line.startsWith("ERR ")); }
    /** Matches {@code OK} and {@code OK <message>}, but not {@code OKAY}. */
    static boolean isOk(String line) { return line != null && (line.equals("OK") || line.startsWith("OK ")); }
    /**
     * Returns the text after the first space, so "ERR no route" gives "no route". A bare "ERR" or
     * "OK" gives "".
     */
    static String message(String line) {
        if (line == null) return "";
        int space = line.indexOf(' ');
        return space < 0 ? "" : line.substring(space + 1);
    }

    /** Pairs the backend's {@code SET key value} lines; the value keeps its spaces. */
    static List<String[]> parseSettings(List<String> lines) {
        List<String[]> out = new ArrayList<>();
        for (String line : lines) {
            if (!line.startsWith("SET ")) continue;
            // The split limit of 3 keeps spaces in the value. A key with no value is skipped.
            String[] f = line.split(" ", 3);
            if (f.length == 3) out.add(new String[]{f[1], f[2]});
        }
        return out;
    }

    /** {@code RULE i action type hits value} — the value is raw and may hold spaces. */
    static Model.Rule parseRule(String line) {
        if (line == null || !line.startsWith("RULE ")) return null;
        // The split limit of 6 leaves the value raw, spaces included. Non-numeric index and hits
        // become 0.
        String[] f = line.split(" ", 6);
        if (f.length < 6) return null;
        Model.Rule rule = new Model.Rule();
        rule.index = (int) number(f[1]);
        rule.action = f[2];
        rule.type = f[3];
        rule.hits = number(f[4]);
        rule.value = f[5];
        return rule;
    }

    /** {@code ROUTING i active global rules unsupported geo updated name}. */
    static Model.RoutingProfile parseRouting(String line) {
        if (line == null || !line.startsWith("ROUTING ")) return null;
        // The name comes last and keeps its spaces. Any non-zero number counts as true for the
        // active and global flags.
        String[] f = line.split(" ", 9);
        if (f.length < 9) return null;
        Model.RoutingProfile profile = new Model.RoutingProfile();
        profile.index = (int) number(f[1]);
        profile.active = number(f[2]) != 0;
        profile.globalProxy = number(f[3]) != 0;
        profile.rules = (int) number(f[4]);
        profile.unsupported = (int) number(f[5]);
        profile.geoTags = (int) number(f[6]);
        profile.updated = number(f[7]);
        profile.name = f[8];
        return profile;
    }

    /** {@code RENTRY action kind supported name} — kind {@code ip} marks an IP entry. */
    static Model.RoutingEntry parseRoutingEntry(String line) {
        if (line == null || !line.startsWith("RENTRY ")) return null;
        String[] f = line.split(" ", 5);
        if (f.length < 5) return null;
        Model.RoutingEntry entry = new Model.RoutingEntry();
        entry.action = f[1];
        entry.isIp = f[2].equals("ip");
        entry.supported = number(f[3]) != 0;
        entry.entry = f[4];
        return entry;
    }

    /**
     * {@code GEO busy updated missing result [message...]} — the message rides at the end
     * so it may hold spaces.
     */
    static Model.GeoState parseGeo(String line) {
        if (line == null || !line.startsWith("GEO ")) return null;
        // The split limit of 6 makes the message the rest of the line. Five fields are enough, and
        // then the message is empty.
        String[] f = line.split(" ", 6);
        if (f.length < 5) return null;
        Model.GeoState geo = new Model.GeoState();
        geo.busy = number(f[1]) != 0;
        geo.stamp = number(f[2]);
        geo.missing = (int) number(f[3]);
        geo.result = (int) number(f[4]);
        geo.message = f.length == 6 ? f[5] : "";
        return geo;
    }

    /** {@code DIAG <key> <value>} — the value rides raw to the end of the line. */
    static Model.DiagFact parseDiag(String line) {
        if (line == null || !line.startsWith("DIAG ")) return null;
        String rest = line.substring("DIAG ".length());
        int gap = rest.indexOf(' ');
        // A gap of 0 means "DIAG" was followed by two spaces, an empty key. A gap of -1 means no
        // value. Both reject the line. "DIAG mtu 1400" gives key "mtu" and value "1400".
        if (gap <= 0) return null;
        Model.DiagFact fact = new Model.DiagFact();
        fact.key = rest.substring(0, gap);
        fact.value = rest.substring(gap + 1).trim();
        return fact;
    }

    /** {@code STAGE <ok> <ms> <name>} — any non-zero ok counts as passed. */
    static Model.CheckStage parseStage(String line) {
        if (line == null || !line.startsWith("STAGE ")) return null;
        String[] f = line.split(" ", 4);
        if (f.length < 4) return null;
        Model.CheckStage stage = new Model.CheckStage();
        stage.ok = number(f[1]) != 0;
        stage.ms = (int) number(f[2]);
        stage.name = f[3];
        return stage;
    }

    /**
     * Assembles one CHECK transaction from its STAGE, PONG and ERR lines.
     * Unknown or malformed lines are ignored.
     */
    static Model.CheckResult parseCheck(List<String> lines) {
        Model.CheckResult result = new Model.CheckResult();
        for (String raw : lines) {
            // Trimming lets lines with a trailing CR or surrounding spaces still match the
            // prefixes.
            String line = raw.trim();
            Model.CheckStage stage = parseStage(line);
            if (stage != null) { result.stages.add(stage); continue; }
            int[] pong = parsePong(line);
            // Only the latency is kept, and the PONG index is ignored. A later PONG overwrites an
            // earlier one.
            if (pong != null) { result.ms = pong[1]; continue; }
            if (isError(line)) result.error = message(line);
        }
        // A bare "ERR" leaves the error empty, so it also falls into this default message when ms
        // is negative.
        if (result.ms < 0 && result.error.isEmpty()) result.error = "the engine did not answer";
        return result;
    }

    /**
     * Only these two exact states count as active. Any other name, including null, is inactive.
     */
    static boolean isActive(String state) { return "connecting".equals(state) || "connected".equals(state); }

    /**
     * Arrays.asList is fixed-size, so this copies the lines into a list that can grow.
     */
    static List<String> copyOf(String... lines) { return new ArrayList<>(Arrays.asList(lines)); }
}
