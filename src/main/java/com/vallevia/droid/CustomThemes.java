package com.vallevia.droid;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * User themes: full palettes authored on the device and kept as plain JSON data in preferences.
 */
final class CustomThemes {

    /**
     * Every palette is stored as a JSON object keyed by these slot names, so the index order
     * matters only in memory. TITLES and HINTS must stay the same length and order as KEYS.
     */
    static final String PREF = "custom_themes";
    static final String PREFIX = "custom-";
    static final String FORMAT = "vallevia-theme-v1";
    static final int MAX = 64;

    /** Geometry presets. */
    static final int STYLE_CLASSIC = 0;
    static final int STYLE_FLAT = 1;
    static final int STYLE_GLASS = 2;

    /** Slot keys with display labels and hints. */
    static final String[] KEYS = {"bg", "bgBot", "felt", "connOn", "connOnLo", "idle", "idleLo", "ink", "inkMuted", "accent", "accentLo", "chromeHi", "chromeLo", "cellHi", "cellLo", "well"};
    static final String[] TITLES = {"Background", "Background low", "Felt", "Online", "Online low", "Offline", "Offline low", "Text", "Text muted", "Accent", "Accent low", "Chrome", "Chrome low", "Cell", "Cell low", "Well"};
    static final String[] HINTS = {"wallpaper top", "wallpaper bottom", "list backdrop", "connected button top", "connected button bottom", "disconnected button top", "disconnected button bottom", "primary label", "secondary label", "links and glyphs", "pressed accent", "bars top", "bars bottom", "row top", "row bottom", "list inset tint"};

    /** Editable working copy. */
    static final class Draft {
        String id = "";
        String name = "";
        int style = STYLE_FLAT;
        float radius = 12f;
        /**
         * Indexed in KEYS order and always KEYS.length long; readPalette and palette rely on that.
         */
        int[] light = new int[KEYS.length];
        /** Null when the palette is light only. */
        int[] dark;
    }

    private CustomThemes() {
    }

    /** Canonical { #RRGGBB } form used on disk. */
    static String hex(int c) {
        // Alpha is dropped on disk, so 0x80FF8800 is written as "#FF8800".
        return String.format(Locale.US, "#%06X", 0xffffff & c);
    }

    /**
     * Returns null for anything that is not { #RRGGBB } once an optional leading hash or whitespace is removed.
     */
    static Integer parseHex(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6) return null;
        for (int i = 0; i < 6; i++) {
            // This per-character check is needed because Integer.parseInt would also accept a
            // sign, as in "+12345".
            if (Character.digit(s.charAt(i), 16) < 0) return null;
        }
        // The stored form has no alpha, so colours come back fully opaque: "ff8800" gives
        // 0xFFFF8800.
        return 0xff000000 | Integer.parseInt(s, 16);
    }

    // ── Serialisation ──

    private static JSONObject palette(int[] p) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < KEYS.length; i++) o.put(KEYS[i], hex(p[i]));
        return o;
    }

    private static int[] readPalette(JSONObject o) {
        if (o == null) return null;
        int[] out = new int[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            Integer c = parseHex(o.optString(KEYS[i], null));
            // A single missing or malformed slot rejects the whole palette.
            if (c == null) return null; // partial palettes are rejected
            out[i] = c;
        }
        return out;
    }

    static JSONObject toJson(Draft d) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", d.id);
        o.put("name", d.name);
        o.put("style", d.style);
        o.put("radius", d.radius);
        o.put("light", palette(d.light));
        if (d.dark != null) o.put("dark", palette(d.dark));
        return o;
    }

    /** Reads one entry, dropping anything that is not a complete, named theme. */
    static Draft fromJson(JSONObject o) {
        if (o == null) return null;
        Draft d = new Draft();
        String name = o.optString("name", "").trim();
        if (name.isEmpty()) return null;
        // Names longer than 40 characters are cut to 40.
        d.name = name.length() > 40 ? name.substring(0, 40) : name;
        d.light = readPalette(o.optJSONObject("light"));
        if (d.light == null) return null;
        JSONObject dark = o.optJSONObject("dark");
        if (dark != null) {
            d.dark = readPalette(dark);
            if (d.dark == null) return null;
        }
        int style = o.optInt("style", STYLE_FLAT);
        // An unknown style number falls back to flat instead of failing the entry.
        d.style = (style < STYLE_CLASSIC || style > STYLE_GLASS) ? STYLE_FLAT : style;
        double r = o.optDouble("radius", 12);
        // Radius is clamped to 0..32 and NaN becomes 12, so 50 reads as 32 and -3 reads as 0.
        d.radius = (float) Math.max(0, Math.min(32, Double.isNaN(r) ? 12 : r));
        String id = o.optString("id", "");
        // Any other id leaves d.id empty. load() then drops the entry, while importText assigns a
        // fresh id.
        if (id.startsWith(PREFIX) && id.length() <= 48) d.id = id;
        return d;
    }

    // ── Store ──

    /** All saved themes in stored order. */
    static List<Draft> load() {
        List<Draft> out = new ArrayList<>();
        String raw = Prefs.string(PREF, "");
        if (raw.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(raw);
            // Entries past MAX are skipped here, so the next store() leaves them out.
            for (int i = 0; i < arr.length() && out.size() < MAX; i++) {
                Draft d = fromJson(arr.optJSONObject(i));
                if (d != null && !d.id.isEmpty()) out.add(d);
            }
        } catch (JSONException ignored) {
            // Unreadable data yields an empty list.
            return new ArrayList<>();
        }
        return out;
    }

    private static void store(List<Draft> all) {
        JSONArray arr = new JSONArray();
        try {
            for (Draft d : all) arr.put(toJson(d));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Prefs.putString(PREF, arr.toString());
        // Keeps the theme registry in step with what was just written.
        register();
    }

    static Draft find(String id) {
        for (Draft d : load()) if (d.id.equals(id)) return d;
        return null;
    }

    static boolean isCustom(String id) {
        return id != null && id.startsWith(PREFIX);
    }

    /**
     * Saves a new theme (empty id) or replaces the one with the given id. Returns the id the theme was stored under,
     * or null when the limit is reached.
     */
    static String save(Draft d) {
        List<Draft> all = load();
        int at = -1;
        // Ids are unique within the list, so at most one match is expected.
        for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(d.id)) at = i;
        // At the limit a replacement still succeeds. Only an id that is not yet in the list is
        // refused.
        if (at < 0 && all.size() >= MAX) return null;
        // Runs after the limit check, so a refused save leaves d.id unchanged.
        if (d.id.isEmpty()) d.id = freshId(all);
        if (at >= 0) all.set(at, d); else all.add(d);
        store(all);
        return d.id;
    }

    private static String freshId(List<Draft> all) {
        // The id starts from the clock and counts up past clashes. If n is 255 the id is
        // "custom-ff", or "custom-100" when that one is taken.
        long n = System.currentTimeMillis();
        for (; ; n++) {
            String id = PREFIX + Long.toHexString(n);
            boolean clash = false;
            for (Draft d : all) if (d.id.equals(id)) clash = true;
            if (!clash) return id;
        }
    }

    static boolean delete(String id) {
        List<Draft> all = load();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(id)) {
                all.remove(i);
                store(all);
                return true;
            }
        }
        return false;
    }

    // ── Building drafts and defs ──

    /**
     * Seeds a draft from any existing theme, custom or built in, falling back to the current theme.
     */
    static Draft draftFrom(String id) {
        Draft existing = find(id);
        if (existing != null) {
            // The id is left empty, so saving the copy creates a new theme instead of overwriting
            // the source.
            Draft copy = new Draft();
            copy.name = existing.name;
            copy.style = existing.style;
            copy.radius = existing.radius;
            System.arraycopy(existing.light, 0, copy.light, 0, KEYS.length);
            if (existing.dark != null) {
                copy.dark = new int[KEYS.length];
                System.arraycopy(existing.dark, 0, copy.dark, 0, KEYS.length);
            }
            return copy;
        }
        Theme.Def def = Theme.find(id);
        if (def == null) def = Theme.current();
        Draft d = new Draft();
        d.name = def.name + " copy";
        // Glass is tested before flat, so a def that is both maps to STYLE_GLASS.
        d.style = def.glass() ? STYLE_GLASS : def.flat() ? STYLE_FLAT : STYLE_CLASSIC;
        d.radius = def.radius;
        d.light = def.light.clone();
        if (!def.lightOnly()) {
            d.dark = def.dark.clone();
        }
        return d;
    }

    static Theme.Def toDef(Draft d) {
        Theme.Def def = new Theme.Def();
        def.id = d.id;
        def.name = d.name;
        def.blurb = "made on this device";
        def.group = "custom";
        def.radius = d.radius;
        // This relies on the order CLASSIC < FLAT < GLASS, which gives glass themes the flat flag
        // as well.
        if (d.style >= STYLE_FLAT) def.flags.add("flat");
        if (d.style == STYLE_GLASS) {
            // Glass style sets both glass flags.
            def.flags.add("ios16");
            def.flags.add("ios26");
        }
        def.light = d.light.clone();
        if (d.dark == null) {
            def.flags.add("lightonly");
            // A light-only theme still gets a non-null dark palette, copied from light.
            def.dark = d.light.clone();
        } else {
            def.dark = d.dark.clone();
        }
        return def;
    }

    /**
     * Pushes every saved theme into the theme registry. Called after every store.
     */
    static void register() {
        List<Theme.Def> defs = new ArrayList<>();
        for (Draft d : load()) defs.add(toDef(d));
        Theme.setCustom(defs);
    }

    // ── Exchange ──

    /**
     * Exports one theme as the shared JSON document.
     */
    static String export(String id) {
        Draft d = find(id);
        if (d == null) return null;
        try {
            JSONObject o = toJson(d);
            // The format marker appears only in exports. importText requires it, and fromJson
            // ignores it.
            o.put("format", FORMAT);
            return o.toString(2);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Imports a theme from JSON text. Always stored under a fresh local id, so an import never replaces an existing theme.
     */
    static String importText(String text) throws IOException {
        // Text over 65536 characters is refused before any parsing.
        if (text == null || text.length() > 65536) throw new IOException("Not a Vallevia theme file");
        JSONObject o;
        try {
            o = new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Not a Vallevia theme file");
        }
        if (!FORMAT.equals(o.optString("format"))) throw new IOException("Unsupported theme format");
        Draft d = fromJson(o);
        if (d == null) throw new IOException("Theme file is incomplete");
        // The file's id is discarded, so save() always allocates a fresh one.
        d.id = "";
        String id = save(d);
        if (id == null) throw new IOException("Custom theme limit reached");
        return id;
    }
}
