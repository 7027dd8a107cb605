/*
 * Turns share-link remarks into chip titles and protocol labels. displayName works in a fixed
 * order: percent-decode with unescape, cut the first flag found by flagAt, drop trailing
 * protocol-only parentheticals, then drop a trailing IPv4 address with an optional port. flagCode
 * uses unescape and flagAt to turn the same flag into a two-letter code. title and protocolLabel
 * read a Model.Server and fall back to the host or to defaults when fields are empty.
 */
package com.vallevia.droid;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Extracts a readable name out of a share-link remark. Remarks such as
 * "🇺🇸 US 203.0.113.7 (vless/h2/reality)" carry a flag emoji, an address and a protocol
 * parenthetical; the readable name is what remains: "US".
 */
final class Names {
    private Names() {
    }

    /**
     * Matches the low surrogate of a regional indicator letter; flagAt pairs it with the high
     * surrogate 0xD83C.
     */
    private static boolean regional(char c) {
        return c >= 0xDDE6 && c <= 0xDDFF;
    }

    /** Percent-decodes a remark as UTF-8; returns it unchanged when it has no '%'. */
    static String unescape(String raw) {
        // Null and '%'-free input come back as the same object, with no decoding or copying.
        if (raw == null || raw.indexOf('%') < 0) {
            return raw;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                int hi;
                int lo;
                // Needs two hex digits after the '%'; a malformed escape such as "%zz" or a
                // trailing "%4" is written out as literal characters.
                if (c == '%' && i + 2 < raw.length()
                        && (hi = Character.digit(raw.charAt(i + 1), 16)) >= 0
                        && (lo = Character.digit(raw.charAt(i + 2), 16)) >= 0) {
                    // Example: "US%20East" writes byte 0x20 here and decodes to "US East".
                    out.write(hi * 16 + lo);
                    i += 2;
                } else if (Character.isHighSurrogate(c) && i + 1 < raw.length()
                        && Character.isLowSurrogate(raw.charAt(i + 1))) {
                    // Encode the surrogate pair together so characters such as flag emoji survive.
                    byte[] bytes = raw.substring(i, i + 2).getBytes("UTF-8");
                    out.write(bytes, 0, bytes.length);
                    i++;
                } else {
                    // Literal characters are re-encoded as UTF-8 into the same byte stream, so
                    // decoded escapes and raw text join into one UTF-8 string.
                    byte[] bytes = String.valueOf(c).getBytes("UTF-8");
                    out.write(bytes, 0, bytes.length);
                }
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            return raw;
        }
    }

    /** The position of a flag emoji, or -1 (a surrogate pair of two regional indicators). */
    private static int flagAt(String s) {
        // Stops with four chars left so that i + 3 is always in range; only the first flag is
        // found.
        for (int i = 0; i + 3 < s.length(); i++) {
            if (s.charAt(i) == 0xD83C
                    && s.charAt(i + 2) == 0xD83C
                    && regional(s.charAt(i + 1))
                    && regional(s.charAt(i + 3))) {
                return i;
            }
        }
        return -1;
    }

    /** Lowercase two-letter country code from a flag emoji in the remark ("us"), or null. */
    static String flagCode(String remark) {
        if (remark == null || remark.isEmpty()) {
            return null;
        }
        String s = unescape(remark);
        int at = flagAt(s);
        if (at < 0) {
            return null;
        }
        char first = s.charAt(at + 1);
        char second = s.charAt(at + 3);
        // Each indicator's offset from the first regional letter is added to 'a', so the first
        // indicator of the range maps to 'a'.
        return String.valueOf(new char[] {
            (char) ('a' + (first - 0xDDE6)),
            (char) ('a' + (second - 0xDDE6))
        });
    }

    /** Tags a remark uses to restate the protocol. */
    private static final Set<String> TECHNICAL = new HashSet<String>(Arrays.asList(
            "grpc", "h2", "http2", "ws", "websocket", "tcp", "tls", "reality", "xhttp",
            "vless", "trojan", "ss", "shadowsocks", "vmess", "tuic", "hy2", "hysteria2"));

    /**
     * True for a parenthetical made only of transport/protocol tags: "(h2/reality)".
     * Any word that isn't one (a city, a provider nickname) keeps the parenthetical.
     */
    private static boolean technicalSuffix(String suffix) {
        if (suffix.isEmpty()) {
            return false;
        }
        boolean any = false;
        // Splits on space, slash, plus, pipe and comma; empty pieces from doubled separators are
        // skipped.
        for (String tag : suffix.split("[ /+|,]")) {
            String word = tag.trim().toLowerCase(Locale.US);
            if (word.isEmpty()) {
                continue;
            }
            if (!TECHNICAL.contains(word)) {
                return false;
            }
            any = true;
        }
        // Example: "h2/reality" gives true, "Frankfurt h2" gives false, and " / " gives false
        // because no word was seen.
        return any;
    }

    /** A dotted quad we can recognize without a regex-per-call. */
    private static boolean ipv4(String token) {
        // The -1 limit keeps trailing empty parts, so "1.2.3." yields four parts, one of them
        // empty, and is rejected.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                if (part.charAt(i) < '0' || part.charAt(i) > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * A readable display name: percent-encoding decoded, the flag emoji removed, trailing
     * parentheticals made only of protocol tags dropped, and a trailing IPv4 address (with an
     * optional ":port") dropped when it follows other text. Empty for a null or empty remark.
     */
    static String displayName(String remark) {
        if (remark == null || remark.isEmpty()) {
            return "";
        }
        String s = unescape(remark);
        int at = flagAt(s);
        if (at >= 0) {
            // A flag is four chars, two surrogate pairs, so the cut removes at through at + 3.
            s = s.substring(0, at) + s.substring(at + 4);
        }
        s = s.trim();

        // Trailing parentheticals that only restate the protocol: drop them, repeatedly.
        for (;;) {
            int close = s.lastIndexOf(')');
            // Only a ')' that is the last character starts a candidate, so any text after a
            // parenthetical keeps it.
            if (close < 0 || close + 1 != s.length()) {
                break;
            }
            int open = s.lastIndexOf('(', close - 1);
            // open must be above 0, so a remark that is only a parenthetical, such as "(h2)",
            // stays whole rather than becoming empty.
            if (open <= 0 || !technicalSuffix(s.substring(open + 1, close))) {
                break;
            }
            s = s.substring(0, open).trim();
        }

        // Finds the last whitespace; the token after it is the only one tested as an address.
        int space = -1;
        for (int i = s.length() - 1; i >= 0; i--) {
            if (Character.isWhitespace(s.charAt(i))) {
                space = i;
                break;
            }
        }
        if (space >= 0 && space + 1 < s.length()) {
            String last = s.substring(space + 1);
            int colon = last.lastIndexOf(':');
            if (colon >= 0 && colon + 1 < last.length()) {
                String port = last.substring(colon + 1);
                boolean numeric = true;
                for (int i = 0; i < port.length(); i++) {
                    if (port.charAt(i) < '0' || port.charAt(i) > '9') {
                        numeric = false;
                    }
                }
                if (numeric) {
                    last = last.substring(0, colon);
                }
            }
            if (ipv4(last)) {
                s = s.substring(0, space).trim();
            }
        }
        return s;
    }

    /** "proto/network/security" label for a server chip. */
    static String protocolLabel(Model.Server server) {
        String proto = server.proto;
        // Example: a vless server with an empty net and security "reality" gives
        // "vless/tcp/reality".
        if (proto.equals("vless") || proto.equals("vmess")) {
            return proto
                    + "/"
                    + orElse(server.net, "tcp")
                    + "/"
                    + orElse(server.security, "none");
        }
        if (proto.equals("trojan")) {
            return proto + "/" + orElse(server.net, "tcp") + "/" + orElse(server.security, "tls");
        }
        if (proto.equals("shadowsocks") || proto.equals("ss")) {
            return "ss/" + orElse(server.security, "aead");
        }
        if (proto.equals("hysteria2")) {
            return "hysteria2/quic";
        }
        // For other protocols, an empty one gives "unknown", a supported one is shown as is, and
        // an unsupported one has its hyphens turned into spaces.
        return server.supported || proto.isEmpty() ? (proto.isEmpty() ? "unknown" : proto) : proto.replace('-', ' ');
    }

    private static String orElse(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** Title for a server chip: the display name of the remark when present, else the host, else a stub. */
    static String title(Model.Server server) {
        String name = displayName(server.remark);
        if (!name.isEmpty()) {
            return name;
        }
        return server.host.isEmpty() ? "server" : server.host;
    }
}
