package com.vallevia.droid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A theme is sixteen colours, an id, a name, a corner radius and a set of
 * flags such as "ios26" or "flat". Two palettes - light and dark - live with
 * it. Shipped themes are read from a tab-separated table; custom themes are
 * kept in a separate list and never replace a shipped one.
 */
final class Theme {

    /** The theme a fresh install boots with. */
    static final String DEFAULT_ID = "vallevia-ios6";

    static final int SLOTS = 16;
    static final int BG = 0, BG_BOTTOM = 1, FELT = 2, CONN_ON = 3, CONN_ON_LO = 4,
            IDLE = 5, IDLE_LO = 6, INK = 7, INK_MUTED = 8, ACCENT = 9, ACCENT_LO = 10,
            CHROME_HI = 11, CHROME_LO = 12, CELL_HI = 13, CELL_LO = 14, WELL = 15;

    static final class Def {
        String id = "", name = "", blurb = "";
        final Set<String> flags = new HashSet<String>();
        float radius = 10f;
        String group = "ios", aliases = "";
        int[] light = new int[SLOTS], dark = new int[SLOTS];

        boolean flat() { return flags.contains("flat"); }
        boolean glass() { return flags.contains("ios26"); }
        boolean lightOnly() { return flags.contains("lightonly") || flags.contains("aero"); }
        boolean darkOnly() { return flags.contains("darkonly"); }
        boolean allowsDark() { return !flags.contains("lightonly"); }
    }

    private static final List<Def> DEFS = new ArrayList<Def>();
    private static final List<Def> CUSTOM = new ArrayList<Def>();
    private static Def current;
    private static boolean light;
    private static int ios6Accent;
    // The composed palette for `current`. color() reads this and nothing else,
    // so a shipped theme keeps exactly what its table says while the default
    // one has its accent laid over it on every rebuild().
    private static int[] palette = new int[SLOTS];
    private static volatile int version;
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<Listener>();
    /**
     * The accent variants of the default theme, one entry per accent, each
     * `{conn, connLo, idle, idleLo, accent, accentLo}`. A null entry leaves
     * that colour alone.
     */
    private static final float[][][] IOS6_LIGHT = {
            {{1f, .62f, .22f}, {.90f, .48f, .14f}, {.98f, .78f, .58f}, {.92f, .66f, .42f}, {.95f, .48f, .12f}, {.82f, .38f, .08f}},
            {{.95f, .30f, .26f}, {.80f, .18f, .16f}, {.98f, .68f, .65f}, {.90f, .52f, .50f}, {.88f, .22f, .20f}, {.72f, .14f, .12f}},
            {{.25f, .55f, .98f}, {.14f, .40f, .85f}, {.66f, .80f, .98f}, {.50f, .66f, .90f}, {.15f, .45f, .92f}, {.08f, .33f, .78f}},
            {{.30f, .78f, .34f}, {.18f, .62f, .24f}, {.70f, .90f, .70f}, {.54f, .78f, .56f}, {.20f, .66f, .28f}, {.12f, .52f, .20f}},
            {{.98f, .82f, .18f}, {.88f, .68f, .08f}, {.99f, .92f, .62f}, {.92f, .82f, .42f}, {.90f, .70f, .06f}, {.76f, .56f, .04f}},
            {{.66f, .40f, .92f}, {.52f, .26f, .80f}, {.80f, .70f, .94f}, {.68f, .55f, .86f}, {.58f, .32f, .86f}, {.46f, .22f, .72f}},
    };
    private static final float[][][] IOS6_DARK = {
            {{1f, .58f, .12f}, {.82f, .36f, .04f}, null, null, {1f, .55f, .10f}, {.78f, .32f, .04f}},
            {{1f, .36f, .32f}, {.80f, .16f, .14f}, null, null, {1f, .34f, .30f}, {.74f, .14f, .12f}},
            {{.30f, .60f, 1f}, {.10f, .36f, .80f}, null, null, {.28f, .58f, 1f}, {.08f, .32f, .76f}},
            {{.32f, .82f, .38f}, {.14f, .58f, .22f}, null, null, {.30f, .80f, .36f}, {.12f, .54f, .20f}},
            {{1f, .86f, .22f}, {.80f, .62f, .06f}, null, null, {1f, .84f, .20f}, {.78f, .60f, .05f}},
            {{.70f, .46f, .96f}, {.50f, .26f, .78f}, null, null, {.68f, .44f, .95f}, {.46f, .24f, .74f}},
    };

    private Theme() {}

    /** Replace the shipped themes with the ones in this table. */
    static synchronized void load(InputStream in) throws IOException {
        // If the table yields nothing, DEFS is left empty and the call throws. current() then
        // falls back to the built-in theme.
        DEFS.clear();
        add(in);
        if (DEFS.isEmpty()) throw new IOException("no themes in the table");
    }

    /** Add the themes of another table without clearing what is loaded. */
    static synchronized void add(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            // Limit -1 keeps trailing empty fields, so a row whose last columns are blank still
            // counts toward the nine-field minimum.
            String[] f = line.split("\t", -1);
            // Rows with fewer than nine fields are skipped silently, which also covers blank
            // lines.
            if (f.length < 9) continue;
            Def d = new Def();
            d.id = f[0];
            d.name = f[1];
            d.blurb = f[2];
            // An empty flags field gives no flags, not one empty-string flag.
            if (!f[3].isEmpty()) d.flags.addAll(Arrays.asList(f[3].split(",")));
            // A bad radius throws and stops the rest of the table, but rows already added stay in
            // DEFS.
            d.radius = Float.parseFloat(f[4]);
            d.group = f[5];
            d.aliases = f[6];
            d.light = colors(f[7]);
            d.dark = colors(f[8]);
            DEFS.add(d);
        }
    }

    private static int[] colors(String csv) {
        String[] s = csv.split(",");
        int[] out = new int[SLOTS];
        // Fewer than sixteen entries leave the remaining slots 0, and extra entries are ignored.
        // The first character of each entry is dropped, so "#ff141416" parses as 0xff141416.
        for (int i = 0; i < SLOTS && i < s.length; i++)
            // Parse through long - 0xff forms are negative ints.
            out[i] = (int) Long.parseLong(s[i].substring(1), 16);
        return out;
    }

    static synchronized List<Def> all() {
        List<Def> out = new ArrayList<Def>(DEFS);
        out.addAll(CUSTOM);
        return out;
    }

    static synchronized Def find(String id) {
        // Shipped themes are searched first, so a custom theme reusing a shipped id is never
        // found.
        for (Def d : DEFS) if (d.id.equals(id)) return d;
        for (Def d : CUSTOM) if (d.id.equals(id)) return d;
        return null;
    }

    static synchronized void setCustom(List<Def> defs) {
        CUSTOM.clear();
        CUSTOM.addAll(defs);
        // If the active theme is a custom that no longer exists, fall back.
        if (current != null && current.group.equals("custom")) {
            // The lookup is by id, so an edited copy of the active custom theme replaces the old
            // object. If that id is gone, the default takes over.
            Def now = find(current.id);
            current = now != null ? now : find(DEFAULT_ID);
            rebuild();
        }
    }

    /** Theme groups in display order. Unknown groups sort after the known ones. */
    static synchronized List<String> groups() {
        List<String> out = new ArrayList<String>();
        for (Def d : all()) if (!out.contains(d.group)) out.add(d.group);
        // Custom is listed even while empty: its "+" is the way to make the first custom theme.
        if (!out.contains("custom")) out.add("custom");
        Collections.sort(out, new Comparator<String>() {
            // Collections.sort is stable, so unknown groups, all ranked 3, keep the order they
            // were first seen in.
            public int compare(String a, String b) { return rank(a) - rank(b); }
            private int rank(String g) {
                return g.equals("android") ? 0 : g.equals("ios") ? 1
                        : g.equals("custom") ? 2 : 3;
            }
        });
        return out;
    }

    static String groupTitle(String g) {
        if (g.equals("android")) return "Android";
        if (g.equals("ios")) return "iOS";
        if (g.equals("custom")) return "Custom";
        // An unknown group is capitalised, so "retro" becomes "Retro".
        return g.isEmpty() ? "Custom" : Character.toUpperCase(g.charAt(0)) + g.substring(1);
    }

    static synchronized List<Def> inGroup(String group) {
        List<Def> out = new ArrayList<Def>();
        for (Def d : all()) if (d.group.equals(group)) out.add(d);
        return out;
    }

    static synchronized String currentId() { return current().id; }

    /** The active theme, never null. */
    static synchronized Def current() {
        if (current == null) current = find(DEFAULT_ID);
        // fallback() adds itself to DEFS, so later find(DEFAULT_ID) calls succeed.
        if (current == null) current = fallback();
        return current;
    }

    /** When even the default is missing, a valid theme must still exist. */
    private static Def fallback() {
        Def d = new Def();
        d.id = DEFAULT_ID; d.name = "Vallevia";
        int[] dark = {0xff141416, 0xff08080a, 0xff1f1f21, 0xff3dc75c, 0xff2a9d44,
                0xff6b6b72, 0xff38383c, 0xffffebd1, 0xffb8a994, 0xffff8c1a,
                0xffc7520a, 0xff615c57, 0xff292624, 0xff474240, 0xff24211f, 0xff0f0f12};
        // Light and dark share one array, and there are no flags, so both modes show the same dark
        // colours.
        d.dark = dark; d.light = dark;
        DEFS.add(d);
        return d;
    }

    /**
     * Apply a theme. Resolves the light/dark choice against what the theme
     * actually supports.
     */
    static synchronized void apply(String themeId, boolean wantLight, int accent) {
        Def d = find(themeId);
        if (d == null) d = find(DEFAULT_ID);
        if (d == null) d = fallback();
        current = d;
        // An out-of-range accent becomes 0, so rebuild() can always index the variant tables.
        ios6Accent = accent >= 0 && accent < IOS6_LIGHT.length ? accent : 0;
        // A theme that cannot honour the request quietly does otherwise.
        if (d.darkOnly()) light = false;
        else if (d.lightOnly()) light = true;
        else light = wantLight;
        rebuild();
    }

    private static void rebuild() {
        int[] base = light ? current.light : current.dark;
        // The clone keeps the accent overlay from writing into the Def's own arrays.
        palette = base.clone();
        // Only the default theme carries accent variants; lay the chosen one
        // over its palette here.
        if (current.id.equals(DEFAULT_ID)) {
            float[][][] table = light ? IOS6_LIGHT : IOS6_DARK;
            float[][] v = table[ios6Accent];
            palette[Theme.CONN_ON] = rgb(v[0]);
            palette[Theme.CONN_ON_LO] = rgb(v[1]);
            // Dark variants have null idle entries, so the theme's table colours stay for IDLE and
            // IDLE_LO.
            if (v[2] != null) {
                palette[Theme.IDLE] = rgb(v[2]);
                palette[Theme.IDLE_LO] = rgb(v[3]);
            }
            palette[Theme.ACCENT] = rgb(v[4]);
            palette[Theme.ACCENT_LO] = rgb(v[5]);
        }
    }

    private static int rgb(float[] c) {
        // Each channel is scaled to 0..255 and rounded. For example {1, .62, .22} gives 255, 158,
        // 56, which is 0xffff9e38.
        return 0xff000000
                | (Math.round(c[0] * 255) << 16)
                | (Math.round(c[1] * 255) << 8)
                | Math.round(c[2] * 255);
    }

    /** The swatch colour for an accent - what the chooser paints. */
    static int accentSwatch(int accent) {
        int i = accent >= 0 && accent < IOS6_LIGHT.length ? accent : 0;
        // This always uses the light variant's accent, whatever mode is active.
        return rgb(IOS6_LIGHT[i][4]);
    }

    /** Apply and remember - the user's choice survives a restart. */
    static void choose(String themeId, boolean wantLight, int accent) {
        // The choice is stored before it is applied, so it survives a restart even if applying
        // falls back to another theme.
        Prefs.setTheme(themeId);
        Prefs.setLight(wantLight);
        Prefs.setIos6Accent(accent);
        apply(themeId, wantLight, accent);
        // Listeners run on the calling thread, outside the lock.
        changed();
    }

    static synchronized boolean isLight() { return light; }

    static int color(int slot) { return palette[slot]; }

    // Convenience accessors for the hot paths.
    static int bg() { return palette[BG]; }
    static int ink() { return palette[INK]; }
    /**
     * Headings use fixed near-black or white, never a palette slot.
     */
    static int heading() { return light ? 0xff111111 : 0xffffffff; }
    static int muted() { return palette[INK_MUTED]; }
    static int accent() { return palette[ACCENT]; }

    // --- live notification -------------------------------------------------

    interface Listener { void onThemeChanged(); }

    /**
     * A listener already present is not added twice.
     */
    static void addListener(Listener l) { LISTENERS.addIfAbsent(l); }

    static void removeListener(Listener l) { LISTENERS.remove(l); }

    static int version() { return version; }

    static void changed() {
        // The counter goes up on every change, so a holder of an older value knows its drawing is
        // stale.
        version++;
        // The copy-on-write list lets a listener remove itself during this loop.
        for (Listener l : LISTENERS) l.onThemeChanged();
    }

    /** The Settings status line. */
    static String statusLine() {
        Def d = current();
        return d.name + "    " + Tr.t(light ? "Light" : "Dark");
    }

    /** The conn-bar colour for a state, shaded by the active theme. */
    static int stateColor(String state) {
        if ("connected".equals(state))
            return light && current().flags.contains("material5")
                    ? color(CONN_ON) : 0xff3dc75c;
        if ("error".equals(state)) return 0xfff24d42;
        // Any other state, including null, uses the accent.
        return color(ACCENT);
    }
}
