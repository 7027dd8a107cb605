/*
 * Turns raw engine and daemon error lines into user-facing sentences, and masks secrets in
 * diagnostic text. human strips transport prefixes, tries a whole-line catalog translation, then
 * walks an ordered chain of fragment and exact matches and finally translates whichever text it
 * settled on. redact is separate from human: it runs three regular-expression passes in sequence.
 * Both methods are static and share only the gate prefix constant.
 */
package com.vallevia.droid;

/** Converts native and daemon diagnostics into user-facing text, and redacts secrets from
 *  diagnostic text. */
final class Errors {
    private Errors() {}

    static String human(String raw) {
        if (raw == null) return "";
        String text = raw.trim();
        if (text.startsWith("ERR ")) text = text.substring(4);
        // detail drops a leading "server: " only for the whole-line lookup; the chain below still
        // tests text with that prefix kept. Example: "ERR server: dns resolution failed" gives
        // text "server: dns resolution failed" and detail "dns resolution failed".
        String detail = text.startsWith("server: ") ? text.substring("server: ".length()) : text;
        /* exact engine-catalog lines translate whole, before any fragment matching */
        String exact = Tr.t(detail);
        // A Tr.t result that differs from its input counts as a catalog hit; an unknown line comes
        // back unchanged and falls through to the chain.
        if (!exact.equals(detail)) return exact;

        String match = null;
        // The first matching branch wins, so the specific "tunnel: cannot open the tunnel" check
        // must stay ahead of the broad startsWith("tunnel:") branch, which would otherwise catch
        // it. Several daemon wordings share one sentence. The gate-prefix branch alone returns
        // directly, appending the provider's own text untranslated after the translated lead
        // sentence.
        if (text.contains("handshake timed out without udp response"))
            match = "AmneziaWG server does not answer: check the endpoint, port, keys and whether UDP is blocked";
        else if (text.contains("unrelated udp responses")
                || text.contains("handshake authentication failed")
                || text.contains("invalid response packet"))
            match = "AmneziaWG received packets that do not match this profile: check the keys and packet settings";
        else if (text.contains("udp transport failed") || text.contains("udp socket")
                || text.startsWith("error endpoint udp"))
            match = "AmneziaWG could not send or receive data: check the network and System Logs";
        else if (text.startsWith("tunnel: cannot open the tunnel")
                || text.startsWith("error cannot open the tunnel"))
            match = "The tunnel could not be opened. The VPN permission may have been withdrawn: connect again.";
        else if (text.equals("server: dns resolution failed"))
            match = "The server name could not be resolved. Check the internet connection and server address.";
        else if (text.equals("routing: the tunnel stopped before its check could run"))
            match = "The tunnel stopped right after it started. Open the log from the menu for the reason.";
        else if (text.equals("tunnel: the tunnel could not start")
                || text.startsWith("tunnel:"))
            match = "The tunnel could not start. Open the log from the menu to see what failed.";
        else if (text.equals("server: unsupported protocol or security"))
            match = "This server uses a protocol or security mode that Vallevia does not support.";
        else if (text.equals("server: bad uuid in server link"))
            match = "The server link has an invalid UUID. Import the link again from its source.";
        else if (text.startsWith("this address only hands back its own link"))
            match = "This device received a link back to the same address instead of a " +
                    "subscription feed. Check device access and ask the provider for the feed URL.";
        else if (text.startsWith("the happ crypt5 bundle on this page could not be opened"))
            match = "The Happ crypt5 bundle on this page could not be opened. It is either " +
                    "damaged or sealed with a key this build does not carry.";
        else if (text.startsWith("this address opens a web page"))
            match = "This address opens a web page instead of a subscription feed. Copy the " +
                    "subscription link the page offers, not the page address.";
        else if (text.equals("connect timeout") || text.equals("switch timeout"))
            match = "The connection attempt timed out. Check the network and try another server.";
        else if (text.startsWith("daemon offline") || text.equals("engine offline"))
            match = "The Vallevia engine is not responding. Open the app again.";
        else if (text.equals("server: no working server"))
            match = "Could not connect to the server. Check the address, network, and server availability.";
        else if (text.startsWith("profile handshake failed:"))
            match = "The server port is reachable, but the profile could not complete a real connection. Check its UUID or password, security, SNI, and transport settings.";
        else if (text.equals("disconnect before checking another profile"))
            match = "This profile cannot be checked while another profile is connected. Disconnect first.";
        else if (text.equals("server address is invalid"))
            match = "The server address is invalid, unsafe, or cannot be resolved.";
        else if (text.equals("server address is unsafe or cannot be resolved"))
            match = "The server address is invalid, unsafe, or cannot be resolved.";
        else if (text.equals("unsafe or unresolved address"))
            match = "The server address is invalid, unsafe, or cannot be resolved.";
        else if (text.equals("profile uses an unsupported transport or security mode"))
            match = "This server uses a protocol or security mode that Vallevia does not support.";
        else if (text.equals("profile has an invalid UUID"))
            match = "The server link has an invalid UUID. Import the link again from its source.";
        else if (text.equals("unknown content type"))
            match = "Unknown content type. This is not a server link, a subscription, or a profile Vallevia can read.";
        else if (text.equals("no server vallevia can run in this file"))
            match = "No server Vallevia can run was found in this content.";
        else if (text.equals("every server in this file is already saved"))
            match = "Every server in this content is already saved.";
        else if (text.equals("nothing to import"))
            match = "There was nothing to import.";
        else if (text.equals("no configuration is selected"))
            match = "No configuration is selected. Pick a server first.";
        else if (text.equals("the clipboard is empty"))
            match = "The clipboard is empty.";
        else if (text.equals("the file is empty or could not be read"))
            match = "The file is empty or could not be read.";
        else if (text.startsWith(GATE_PREFIX))
            /* the provider's gate message rides along verbatim */
            return Tr.t("The subscription refused this device.") + " "
                    + text.substring(GATE_PREFIX.length());

        // A matched sentence is used as a Tr.t key; with no match the cleaned text itself is
        // offered, so a line without a catalog entry reaches the user in its prefix-stripped form,
        // e.g. "ERR disk full" yields "disk full".
        return Tr.t(match != null ? match : text);
    }

    /**
     * Tested against text after "ERR " is stripped; everything after it is the provider's message.
     */
    private static final String GATE_PREFIX = "subscription refused this device: ";

    /** Redacts known secrets from diagnostic text: values after secret-looking headers and keys,
     *  credentials in URLs, and secret query parameters. */
    static String redact(String value) {
        // null and "" are returned as they are. Each pass works on the previous pass's output.
        if (value == null || value.isEmpty()) return value;
        String text = value;
        // Case-insensitive: the key, the ":" or "=" separator and the rest of the line are
        // replaced, the key keeps its case and the separator becomes ": ". Example: "PrivateKey =
        // abc123" becomes "PrivateKey: <redacted>".
        text = text.replaceAll("(?i)(authorization|proxy-authorization|cookie|set-cookie|" +
                "privatekey|presharedkey)\\s*[:=]\\s*[^\\r\\n]+", "$1: <redacted>");
        text = text.replaceAll("(://)[^/@\\s]+@", "$1<redacted>@");
        // Masks listed query values up to the next &, # or whitespace, keeping ?name= or &name=:
        // "?sid=ab&x=1" becomes "?sid=<redacted>&x=1". A name not preceded by ? or & is left
        // alone.
        text = text.replaceAll("(?i)([?&](token|key|password|pass|uuid|pbk|sid)=)[^&#\\s]+",
                "$1<redacted>");
        return text;
    }
}
