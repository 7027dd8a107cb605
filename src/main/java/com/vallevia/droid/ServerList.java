/*
 * Turns a catalog of servers and subscriptions into what the server screen shows: ordered
 * sections, one collapsed row per distinct display name, filter chips, and the rows left after a
 * chip and a search query are applied. build groups servers by subscription and orders the groups.
 * It collapses and sorts each group through collapse and sort, then derives chips and filters.
 * Ping values come through the Pings callback, whose negative codes bestPing and rank interpret.
 * The other helpers turn subscription names into a title plus flag emoji and format traffic and
 * expiry text in three languages; no state is kept between calls.
 */
package com.vallevia.droid;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** Server-screen projection logic: sections, collapsed rows, chips and filtering. */
final class ServerList {
    /**
     * Section key for servers whose group is negative; also used as a position marker in the
     * section order list.
     */
    static final int MANUAL = -1;
    /** Chip key that shows only the AmneziaWG row. */
    static final int FILTER_AWG = -2;
    /**
     * Engine order means sort leaves rows in the order collapse produced them.
     */
    static final int SORT_ENGINE = 0;
    static final int SORT_PING = 1;
    static final int SORT_NAME = 2;

    /**
     * Characters at which sharedHead may end a shared prefix; a prefix is only cut right after one
     * of these.
     */
    private static final String SEPARATORS = " |·-—:/,";

    /**
     * One visible line on the screen: servers sharing a display name are merged here, with server
     * as the head whose name and host are shown.
     */
    static final class Row {
        Model.Server server;
        String name = "";
        /**
         * Catalog indices of every merged server, in catalog order, kept alongside nodes so pings
         * can be looked up by index.
         */
        final List<Integer> members = new ArrayList<>();
        final List<Model.Server> nodes = new ArrayList<>();
    }

    static final class Section {
        /**
         * Subscription index this section was built from, or MANUAL.
         */
        int subIdx;
        String title = "";
        String flag = "";
        /**
         * Traffic and expiry text joined with a bullet separator; empty when the subscription
         * reports neither.
         */
        String meta = "";
        final List<Row> rows = new ArrayList<>();

        boolean manual() {
            return subIdx == MANUAL;
        }
    }

    static final class Result {
        final List<Section> sections = new ArrayList<>();
        /**
         * Parallel to chipTitles; the first key is null for the "All" chip, then one key per
         * section, then FILTER_AWG when present.
         */
        final List<Integer> chipKeys = new ArrayList<>();
        final List<String> chipTitles = new ArrayList<>();
        boolean awgRowShown;
    }

    interface Pings {
        /**
         * Returns a millisecond value when non-negative; negative results are codes that bestPing
         * and rank distinguish (-1, -2, -3).
         */
        int of(int serverIndex);
    }

    private ServerList() {
    }

    /** Shared display-prefix trimming for names already passed through {@link Names#displayName}. */
    static String sharedHead(List<String> names) {
        // A single name has nothing to share, so no prefix is reported.
        if (names.size() < 2) {
            return null;
        }
        String first = names.get(0);
        int common = first.length();
        // Shrinks common to the longest prefix every name shares; the first name compares with
        // itself and leaves it unchanged.
        for (String name : names) {
            int i = 0;
            while (i < common && i < name.length() && name.charAt(i) == first.charAt(i)) {
                i++;
            }
            common = i;
            if (common == 0) {
                return null;
            }
        }
        // Moves the cut back to just past the last separator inside the common part, so a prefix
        // never ends mid-word. Example: "Fast Net | DE 1" and "Fast Net | DE 2" share 14
        // characters, the last space sits at 13, so the prefix is "Fast Net | DE ".
        int cut = 0;
        for (int i = 0; i < common; i++) {
            if (SEPARATORS.indexOf(first.charAt(i)) >= 0) {
                cut = i + 1;
            }
        }
        // Prefixes shorter than 8 characters are kept in the names, since trimming them would
        // remove too little to be worth it.
        if (cut < 8) {
            return null;
        }
        return first.substring(0, cut);
    }

    private static List<String> shownNames(List<Model.Server> servers) {
        List<String> raw = new ArrayList<>();
        for (Model.Server server : servers) {
            raw.add(Names.displayName(server.remark));
        }
        String head = sharedHead(raw);
        List<String> shown = new ArrayList<>();
        for (String name : raw) {
            String out = name;
            // A node named exactly like the shared prefix keeps its full displayed name.
            if (head != null && !head.isEmpty() && name.length() > head.length()) {
                // Trimming may leave only whitespace, in which case the full name is restored
                // below.
                out = name.substring(head.length()).trim();
                if (out.isEmpty()) {
                    out = name;
                }
            }
            shown.add(out);
        }
        return shown;
    }

    /**
     * Builds rows in first-appearance order, merging servers whose display names are equal. Names
     * are assigned afterwards from the heads so the shared prefix is computed across all rows of
     * the group.
     */
    static List<Row> collapse(List<Model.Server> servers, int selectedIndex) {
        List<Model.Server> heads = new ArrayList<>();
        List<Row> out = new ArrayList<>();
        Map<String, Row> byKey = new HashMap<>();
        for (Model.Server server : servers) {
            String visible = Names.displayName(server.remark);
            // An empty display name gets no key, so such servers are never merged and each gets
            // its own row.
            String key = visible.isEmpty() ? null : visible;
            Row found = key != null ? byKey.get(key) : null;
            if (found != null) {
                found.members.add(server.index);
                found.nodes.add(server);
                // The head is swapped at most once: the first supported server to join a row whose
                // head is unsupported becomes the head, and heads is updated in step so the name
                // below comes from it.
                if (!found.server.supported && server.supported) {
                    // Row has no equals override, so indexOf finds this exact row object and the
                    // heads entry at the same position.
                    heads.set(out.indexOf(found), server);
                    found.server = server;
                }
                continue;
            }
            Row row = new Row();
            row.server = server;
            row.members.add(server.index);
            row.nodes.add(server);
            out.add(row);
            heads.add(server);
            if (key != null) {
                byKey.put(key, row);
            }
        }
        // heads and out are parallel, so shown.get(i) is the trimmed name for row i.
        List<String> shown = shownNames(heads);
        for (int i = 0; i < out.size(); i++) {
            out.get(i).name = shown.get(i);
        }
        return out;
    }

    /**
     * The group member that a connect or test would use: the supported node with the lowest
     * measured ping, else the first supported node, else the row's head server.
     */
    static int pick(Row row, Pings pings) {
        // Unsupported nodes are skipped entirely. Example: nodes with pings 80, -2 and 35, all
        // supported, pick the one at 35; if none has a non-negative ping, the first supported node
        // wins.
        int best = -1;
        int bestMs = Integer.MAX_VALUE;
        int firstRunnable = -1;
        for (Model.Server node : row.nodes) {
            if (!node.supported) {
                continue;
            }
            int i = node.index;
            if (firstRunnable < 0) {
                firstRunnable = i;
            }
            int ms = pings.of(i);
            if (ms >= 0 && ms < bestMs) {
                bestMs = ms;
                best = i;
            }
        }
        if (best >= 0) {
            return best;
        }
        return firstRunnable >= 0 ? firstRunnable : row.server.index;
    }

    /**
     * Combines the members' pings: -2 entries are ignored, any -3 returns -3 at once, otherwise
     * the lowest non-negative value. If every member was -2 (or none exist) the result is -2; if
     * some were checked but none had a value it is -1. Example: {-2, 40, 25} gives 25, {-1, -2}
     * gives -1.
     */
    private static int bestPing(Row row, Pings pings) {
        int best = -2;
        boolean checked = false;
        for (int i : row.members) {
            int ms = pings.of(i);
            if (ms == -2) {
                continue;
            }
            checked = true;
            if (ms == -3) {
                return -3;
            }
            if (ms >= 0 && (best < 0 || ms < best)) {
                best = ms;
            }
        }
        if (best >= 0) {
            return best;
        }
        return checked ? -1 : -2;
    }

    /** Ranks measured groups first, unknown second, and unavailable/-1 groups last. */
    private static int rank(int ms) {
        if (ms == -2) {
            return 1;
        }
        // So -1 and -3 both fall into the last bucket and are ordered only by name.
        return ms >= 0 ? 0 : 2;
    }

    static void sort(List<Row> rows, int mode, Pings pings) {
        // SORT_ENGINE and any unknown mode leave the list untouched.
        if (mode != SORT_NAME && mode != SORT_PING) {
            return;
        }
        Collections.sort(rows, new Comparator<Row>() {
            @Override public int compare(Row a, Row b) {
                String na = Names.displayName(a.server.remark);
                String nb = Names.displayName(b.server.remark);
                // Rows without a display name are ordered by host instead.
                if (na.isEmpty()) {
                    na = a.server.host;
                }
                if (nb.isEmpty()) {
                    nb = b.server.host;
                }
                if (mode == SORT_PING) {
                    int pa = bestPing(a, pings);
                    int pb = bestPing(b, pings);
                    int ra = rank(pa);
                    int rb = rank(pb);
                    if (ra != rb) {
                        return ra < rb ? -1 : 1;
                    }
                    // Only measured rows are compared by milliseconds; ties and the other buckets
                    // fall through to the name comparison.
                    if (ra == 0 && pa != pb) {
                        return pa < pb ? -1 : 1;
                    }
                }
                // Collections.sort is stable, so rows with equal names keep their collapse order.
                return na.compareToIgnoreCase(nb);
            }
        });
    }

    private static boolean regional(char c) {
        // Low surrogates of the regional indicator letters, which pair with the high surrogate
        // 0xD83C to form flag emoji.
        return c >= 0xDDE6 && c <= 0xDDFF;
    }

    /** Replaces literal escaped flag surrogate pairs with the UTF-16 characters of the flag emoji. */
    static String expandFlagEscapes(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            // Requires twelve characters from i: two escape sequences of six characters each.
            // Other escape sequences are copied literally.
            if (i + 11 < text.length()
                    && escapedUnit(text, i) >= 0
                    && escapedUnit(text, i + 6) >= 0
                    && escapedUnit(text, i) == 0xD83C
                    && regional((char) escapedUnit(text, i + 6))) {
                out.append((char) escapedUnit(text, i)).append((char) escapedUnit(text, i + 6));
                // Together with the loop's i++ this steps past all twelve escaped characters.
                i += 11;
            } else {
                out.append(text.charAt(i));
            }
        }
        return out.toString();
    }

    private static int escapedUnit(String text, int at) {
        // Needs a backslash, a 'u' and four more characters; returns -1 otherwise, so any
        // non-negative result is a valid code unit up to 0xFFFF.
        if (at + 5 >= text.length() || text.charAt(at) != '\\' || text.charAt(at + 1) != 'u') {
            return -1;
        }
        int value = 0;
        for (int i = 2; i < 6; i++) {
            // Character.digit accepts both upper- and lower-case hex digits and gives -1 for
            // anything else.
            int digit = Character.digit(text.charAt(at + i), 16);
            if (digit < 0) {
                return -1;
            }
            value = value << 4 | digit;
        }
        return value;
    }

    private static String stripLeaders(String text) {
        String out = text.trim();
        // Removes repeated leading ellipses and whitespace, e.g. "… ...Name" becomes "Name".
        while (true) {
            if (out.startsWith("...") || out.startsWith("•••")) {
                out = out.substring(3).trim();
            } else if (out.startsWith("…")) {
                out = out.substring(1).trim();
            } else {
                return out;
            }
        }
    }

    /** {name, flag} from a subscription's name. */
    static String[] subscriptionTitle(String raw) {
        if (raw == null || raw.isEmpty()) {
            return new String[]{"Subscription", ""};
        }
        String text = expandFlagEscapes(Names.unescape(raw));
        // Scans for the first pair of regional indicators, i.e. a flag emoji made of four UTF-16
        // units, removes it from the text and returns it separately.
        for (int i = 0; i + 3 < text.length(); i++) {
            if (text.charAt(i) == 0xD83C && text.charAt(i + 2) == 0xD83C
                    && regional(text.charAt(i + 1)) && regional(text.charAt(i + 3))) {
                String flag = text.substring(i, i + 4);
                String clean = stripLeaders(text.substring(0, i) + text.substring(i + 4));
                return new String[]{clean.isEmpty() ? "Subscription" : clean, flag};
            }
        }
        String clean = stripLeaders(text);
        return new String[]{clean.isEmpty() ? "Subscription" : clean, ""};
    }

    static String usage(Model.Sub sub, int lang) {
        // && binds tighter than ||, so null is returned for a missing subscription or one whose
        // total, upload and download are all zero.
        if (sub == null || sub.total == 0 && sub.upload == 0 && sub.download == 0) {
            return null;
        }
        long used = sub.upload + sub.download;
        if (sub.total != 0) {
            // With a known total the remaining amount is shown, clamped at zero: a total of 10 GB
            // with 12 GB used reports 0 left.
            long left = sub.total > used ? sub.total - used : 0;
            String size = Format.bytes(left, lang);
            return lang == Tr.CHINESE ? "剩余 " + size
                    : lang == Tr.RUSSIAN ? "осталось " + size : size + " left";
        }
        String size = Format.bytes(used, lang);
        return lang == Tr.CHINESE ? "已用 " + size
                : lang == Tr.RUSSIAN ? "исп. " + size : size + " used";
    }

    static String expiry(long expireSeconds, long nowSeconds, int lang) {
        // Zero means no expiry is set.
        if (expireSeconds == 0) {
            return null;
        }
        if (expireSeconds <= nowSeconds) {
            return lang == Tr.CHINESE ? "已过期" : lang == Tr.RUSSIAN ? "истекла" : "expired";
        }
        Calendar date = Calendar.getInstance(TimeZone.getDefault());
        // The value is in seconds and is multiplied as a long, then read as a calendar date in the
        // device's default time zone.
        date.setTimeInMillis(expireSeconds * 1000L);
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DAY_OF_MONTH);
        if (lang == Tr.CHINESE) {
            // Locale.US keeps the digits ASCII whatever the device locale; the Russian and English
            // forms print a two-digit year via year % 100.
            return String.format(java.util.Locale.US, "至 %04d-%02d-%02d", year, month, day);
        }
        if (lang == Tr.RUSSIAN) {
            return String.format(java.util.Locale.US, "до %02d.%02d.%02d", day, month, year % 100);
        }
        return String.format(java.util.Locale.US, "until %02d/%02d/%02d", month, day, year % 100);
    }

    /**
     * Case-insensitive substring search over the row's trimmed name, the head's full display name,
     * its host and its flag code. Only the head server is inspected, not the other merged members.
     */
    static boolean matches(Row row, String query) {
        String code = Names.flagCode(row.server.remark);
        String[] fields = {row.name, Names.displayName(row.server.remark), row.server.host,
                code == null ? "" : code};
        String needle = query.toLowerCase(java.util.Locale.US);
        for (String field : fields) {
            if (field != null && !field.isEmpty()
                    && field.toLowerCase(java.util.Locale.US).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    static Result build(Model.Catalog catalog, int selectedIndex, int sortMode, Pings pings,
            Integer filter, String query, boolean hasAwg, long nowSeconds, int lang) {
        Result result = new Result();
        List<Model.Server> manual = new ArrayList<>();
        Map<Integer, List<Model.Server>> bySub = new HashMap<>();
        Map<Integer, String> flagBySub = new HashMap<>();
        // Servers with a negative group go to the manual list; others are bucketed by group, and
        // the flag of the first server in each group that has one is remembered as the section's
        // fallback flag.
        for (Model.Server server : catalog.servers) {
            if (server.group < 0) {
                manual.add(server);
                continue;
            }
            List<Model.Server> list = bySub.get(server.group);
            if (list == null) {
                list = new ArrayList<>();
                bySub.put(server.group, list);
            }
            list.add(server);
            if (!flagBySub.containsKey(server.group)) {
                String code = flagOf(server.remark);
                if (code != null) {
                    flagBySub.put(server.group, code);
                }
            }
        }

        List<Section> all = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        List<Integer> order = new ArrayList<>();
        for (int key : catalog.order) {
            order.add(key);
        }
        // Without a saved order, Manual comes first followed by subscriptions in catalog order.
        if (order.isEmpty()) {
            order.add(MANUAL);
            for (Model.Sub sub : catalog.subs) {
                order.add(sub.index);
            }
        }
        // Subscriptions missing from a saved order are appended at the end so none is dropped.
        for (Model.Sub sub : catalog.subs) {
            if (!order.contains(sub.index)) {
                order.add(sub.index);
            }
        }
        // Manual is forced to the front only when it has something to show: manual servers or the
        // AmneziaWG row.
        if (!order.contains(MANUAL) && (!manual.isEmpty() || hasAwg)) {
            order.add(0, MANUAL);
        }
        for (int key : order) {
            // Guards against a key listed more than once in the saved order.
            if (seen.contains(key)) {
                continue;
            }
            if (key == MANUAL) {
                // The Manual section is still built with no rows when hasAwg is set, so the
                // AmneziaWG entry has a section to live in.
                if (manual.isEmpty() && !hasAwg) {
                    continue;
                }
                Section section = new Section();
                section.subIdx = MANUAL;
                section.title = "Manual";
                section.rows.addAll(collapse(manual, selectedIndex));
                sort(section.rows, sortMode, pings);
                all.add(section);
                seen.add(key);
                continue;
            }
            Model.Sub sub = catalog.sub(key);
            // Keys in the saved order that no longer match a subscription are skipped.
            if (sub == null) {
                continue;
            }
            Section section = new Section();
            section.subIdx = key;
            String[] title = subscriptionTitle(sub.name.isEmpty() ? "Subscription" : sub.name.replace('_', ' '));
            section.title = title[0];
            // A flag found in the subscription name wins; otherwise the first flagged server
            // remark in that group supplies it.
            section.flag = title[1].isEmpty() && flagBySub.get(key) != null ? flagBySub.get(key) : title[1];
            List<String> parts = new ArrayList<>();
            String used = usage(sub, lang);
            String until = expiry(sub.expire, nowSeconds, lang);
            if (used != null) {
                parts.add(used);
            }
            if (until != null) {
                parts.add(until);
            }
            StringBuilder meta = new StringBuilder();
            for (String part : parts) {
                meta.append(meta.length() > 0 ? "  •  " : "").append(part);
            }
            section.meta = meta.toString();
            List<Model.Server> rows = bySub.get(key);
            section.rows.addAll(collapse(rows == null ? new ArrayList<Model.Server>() : rows, selectedIndex));
            sort(section.rows, sortMode, pings);
            all.add(section);
            seen.add(key);
        }

        result.chipTitles.add("All");
        result.chipKeys.add(null);
        for (Section section : all) {
            String title = section.manual() ? "Manual" : section.title;
            if (!section.flag.isEmpty()) {
                title = section.flag + " " + title;
            }
            result.chipTitles.add(title);
            result.chipKeys.add(section.subIdx);
        }
        if (hasAwg) {
            result.chipTitles.add("AmneziaWG");
            result.chipKeys.add(FILTER_AWG);
        }
        // A filter that matches no current chip, e.g. a removed subscription, falls back to
        // showing everything.
        if (filter != null && !result.chipKeys.contains(filter)) {
            filter = null;
        }
        String needle = query == null ? "" : query.trim();
        boolean awgOnly = filter != null && filter == FILTER_AWG;
        // The check runs in reverse: the query must be contained in "amneziawg", so typing "wg" or
        // "amnez" keeps the row.
        result.awgRowShown = hasAwg && (needle.isEmpty()
                || "amneziawg".contains(needle.toLowerCase(java.util.Locale.US)));
        for (Section section : all) {
            if (awgOnly) {
                // The AmneziaWG chip shows only a copy of the Manual section with no server rows,
                // and nothing at all when the query hides that row.
                if (!section.manual() || !result.awgRowShown) {
                    continue;
                }
                result.sections.add(copy(section));
                continue;
            }
            // filter is unboxed here; it is non-null and not FILTER_AWG at this point.
            if (filter != null && section.subIdx != filter) {
                continue;
            }
            if (!needle.isEmpty()) {
                // Searches work on a header-only copy so the unfiltered section's rows are not
                // modified.
                Section narrowed = copy(section);
                for (Row row : section.rows) {
                    if (matches(row, needle)) {
                        narrowed.rows.add(row);
                    }
                }
                // An empty Manual section survives a search if the AmneziaWG row still matches.
                if (!narrowed.rows.isEmpty() || section.manual() && result.awgRowShown) {
                    result.sections.add(narrowed);
                }
                continue;
            }
            // Without a query the built section is added as is, sharing its row list with the one
            // used for chips.
            result.sections.add(section);
        }
        return result;
    }

    /**
     * Copies header fields only; callers either add matching rows or leave it empty on purpose.
     */
    private static Section copy(Section source) {
        Section section = new Section();
        section.subIdx = source.subIdx;
        section.title = source.title;
        section.flag = source.flag;
        section.meta = source.meta;
        return section;
    }

    private static String flagOf(String remark) {
        if (remark == null || remark.isEmpty()) {
            return null;
        }
        String text = expandFlagEscapes(Names.unescape(remark));
        // Same flag scan as subscriptionTitle, but returns just the first flag emoji or null when
        // the remark has none.
        for (int i = 0; i + 3 < text.length(); i++) {
            if (text.charAt(i) == 0xD83C && text.charAt(i + 2) == 0xD83C
                    && regional(text.charAt(i + 1)) && regional(text.charAt(i + 3))) {
                return text.substring(i, i + 4);
            }
        }
        return null;
    }
}
