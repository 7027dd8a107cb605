/*
 * Turns raw counters into short display strings: byte totals in binary units, link rates in
 * decimal bits per second, elapsed time as clock text, and a subscription label taken from its URL
 * host. The two unit scalers share number(), which picks how many decimals to show and the decimal
 * separator for the language. Each one-argument overload uses the language from Tr.language().
 */
package com.vallevia.droid;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Human values: traffic volume, link speed and uptime.
 */
final class Format {
    private Format() {
    }

    /** Byte count in binary units (1 KB = 1024 B). */
    static String bytes(long n, int lang) {
        String[] u = lang == Tr.RUSSIAN
                ? new String[]{"Б", "КБ", "МБ", "ГБ", "ТБ"}
                : new String[]{"B", "KB", "MB", "GB", "TB"};
        // Negative counts are clamped to zero, so they print as "0 B".
        double v = Math.max(n, 0);
        int i = 0;
        // Scaling stops at the last unit, so a very large count stays in TB with a value above
        // 1024. Example: 1536 is divided once to 1.5 with i = 1, giving "1.5 KB".
        while (v >= 1024 && i + 1 < u.length) {
            v /= 1024;
            i++;
        }
        return number(v, i == 0, lang) + " " + u[i];
    }

    static String bytes(long n) {
        return bytes(n, Tr.language());
    }

    /** Link speed from bytes per second (1 Kbit = 1000 bit). */
    static String rate(double bytesPerSec, int lang) {
        String[] u = {"bit/s", "Kbit/s", "Mbit/s", "Gbit/s"};
        // Bytes become bits first. Example: 1500 B/s is 12000 bit/s, divided once to 12, giving
        // "12 Kbit/s".
        double v = bytesPerSec > 0 ? bytesPerSec * 8 : 0;
        int i = 0;
        while (v >= 1000 && i + 1 < u.length) {
            v /= 1000;
            i++;
        }
        return number(v, i == 0, lang) + " " + Tr.in(u[i], lang);
    }

    static String rate(double bytesPerSec) {
        return rate(bytesPerSec, Tr.language());
    }

    /** Time since the connection was established. */
    static String uptime(long seconds) {
        if (seconds < 0) {
            return "";
        }
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%d:%02d", m, s);
    }

    private static String number(double v, boolean whole, int lang) {
        // Unscaled counts and values of 10 or more get no fraction, so 12.4 prints "12" and 1.54
        // prints "1.5".
        String fmt = v >= 10 || whole ? "%.0f" : "%.1f";
        String s = String.format(Locale.US, fmt, v);
        // Russian output uses a comma as the decimal separator.
        return lang == Tr.RUSSIAN ? s.replace('.', ',') : s;
    }

    /** Display name of a subscription: the host of its address. */
    static String subscriptionName(String url) {
        try {
            String host = new URI(url).getHost();
            if (host != null && !host.isEmpty()) {
                return host;
            }
        } catch (URISyntaxException ignored) {
        }
        // A URL that fails to parse or has no host gets this fixed label.
        return "subscription";
    }
}
