package com.vallevia.droid;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Pure classification of imported material into one explicit {@link Kind}.
 */
final class Importer {
    enum Kind {
        EMPTY,
        AWG_CONF,
        AMNEZIA_BUNDLE,
        SERVER_LINK,
        SUBSCRIPTION,
        INSECURE_SUBSCRIPTION,
        CONTENT
    }

    /** Decides whether bytes are an Amnezia bundle. */
    interface Amnezia {
        boolean looksLikeBundle(byte[] data);
    }

    private Importer() {}

    static boolean isNativeAwg(String text) {
        String lower = text.toLowerCase(Locale.US);
        // Case-insensitive, and both sections are required anywhere in the text, so "[Interface]"
        // alone is not a config.
        return lower.contains("[interface]") && lower.contains("[peer]");
    }

    /**
     * One server link on a single line, not a subscription.
     */
    static boolean looksLikeSingleServerLink(String text) {
        if (text.indexOf('\n') >= 0) return false;
        if (text.startsWith("vless://") || text.startsWith("vmess://")
                || text.startsWith("socks5://") || text.startsWith("trojan://")
                || text.startsWith("ss://")) return true;
        if (!text.startsWith("http://") && !text.startsWith("https://")) return false;
        final URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            return false;
        }
        // Userinfo, a #fragment, or an explicit port with no
        // subscription-shaped path is treated as a single server link.
        if (uri.getUserInfo() != null) return true;
        if (uri.getFragment() != null) return true;
        String path = uri.getRawPath();
        return uri.getPort() >= 0 && (path == null || path.isEmpty() || path.equals("/"));
    }

    static boolean looksLikeSubscriptionUrl(String text) {
        return text.indexOf('\n') < 0
            && (text.startsWith("http://") || text.startsWith("https://"));
    }

    /**
     * Classifies pasted or scanned text. A null {@code amnezia} skips the
     * bundle check.
     */
    static Kind classify(String raw, Amnezia amnezia) {
        String value = raw == null ? "" : raw.trim();
        // trim() does not strip U+FEFF, so the BOM is removed separately and the rest trimmed
        // again.
        if (value.startsWith("\uFEFF")) value = value.substring(1).trim();
        if (value.isEmpty()) return Kind.EMPTY;
        // Order matters: text with both config sections is AWG_CONF even if the bundle check or a
        // link prefix would also match.
        if (isNativeAwg(value)) return Kind.AWG_CONF;
        try {
            if (amnezia != null && amnezia.looksLikeBundle(value.getBytes("UTF-8")))
                return Kind.AMNEZIA_BUNDLE;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);  // UTF-8 is guaranteed on Android
        }
        if (looksLikeSingleServerLink(value)) return Kind.SERVER_LINK;
        if (looksLikeSubscriptionUrl(value))
            return value.startsWith("http://") ? Kind.INSECURE_SUBSCRIPTION : Kind.SUBSCRIPTION;
        return Kind.CONTENT;
    }

    /**
     * Classifies a file: a .vpn name or a bundle signature wins first, then a
     * native config, then a lone subscription URL; anything else is content.
     */
    static Kind classifyFile(String fileName, byte[] body, Amnezia amnezia) {
        if (body == null || body.length == 0) return Kind.EMPTY;
        boolean amneziaName = fileName != null
            && fileName.toLowerCase(Locale.US).endsWith(".vpn");
        // The ".vpn" name forces a bundle without a signature check, but a null amnezia skips both
        // the name and the signature.
        if (amnezia != null && (amneziaName || amnezia.looksLikeBundle(body)))
            return Kind.AMNEZIA_BUNDLE;
        String text;
        try {
            text = new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        // A leading byte order mark is dropped, as classify does for text.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        String url = text.trim();
        // A whitespace-only body is CONTENT, not EMPTY.
        if (!url.isEmpty() && isNativeAwg(text)) return Kind.AWG_CONF;
        // A lone single-server link in a file falls through to CONTENT. A subscription URL comes
        // back from classify as SUBSCRIPTION or INSECURE_SUBSCRIPTION.
        if (!url.isEmpty() && looksLikeSubscriptionUrl(url) && !looksLikeSingleServerLink(url))
            return classify(url, null);
        return Kind.CONTENT;
    }

    /**
     * The last space-separated token of a reply as an int, or -1.
     */
    static int trailingInt(String reply) {
        if (reply == null) return -1;
        // Only single spaces separate tokens, so "ok\t3" yields -1. A negative token such as "-2"
        // parses as is, so callers must check for >= 0.
        String[] tokens = reply.trim().split(" ");
        if (tokens.length == 0) return -1;
        try {
            return Integer.parseInt(tokens[tokens.length - 1]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
