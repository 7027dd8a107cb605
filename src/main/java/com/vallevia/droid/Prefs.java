package com.vallevia.droid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

/** UI preferences, kept in one SharedPreferences file. */
final class Prefs {
    private Prefs() {}

    static final int BACKEND_SERVER = 0;
    static final int BACKEND_AWG = 1;

    private static final String FILE = "vallevia";
    private static SharedPreferences p;

    /**
     * Must run before any getter or setter here, because every accessor reads p.
     */
    static void init(Context c) {
        // The application context keeps this static field from holding an activity.
        p = c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Language choice, 0 by default; also applied to Tr when set. */
    static int language() { return p.getInt("language", 0); }
    static void setLanguage(int lang) {
        // apply() writes asynchronously, but Tr switches language at once.
        p.edit().putInt("language", lang).apply();
        Tr.setLanguage(lang);
    }

    // --- theme ---
    static String theme() { return p.getString("theme", "vallevia-ios6"); }
    static void setTheme(String internal) { p.edit().putString("theme", internal).apply(); }

    static boolean light() { return p.getBoolean("light", false); }
    static void setLight(boolean v) { p.edit().putBoolean("light", v).apply(); }

    /** iOS6 accent index, 0 by default. */
    static int ios6Accent() { return p.getInt("ios6.accent", 0); }
    static void setIos6Accent(int i) { p.edit().putInt("ios6.accent", i).apply(); }

    /** Selected backend: BACKEND_SERVER (default) or BACKEND_AWG. */
    static int selectedBackend() { return p.getInt("backend", BACKEND_SERVER); }
    static void setSelectedBackend(int backend) { p.edit().putInt("backend", backend).apply(); }

    /** The picked identity; "" when none has been picked. */
    static String pickedIdentity() { return p.getString("picked.identity", ""); }
    static void setPickedIdentity(String profile) {
        p.edit().putString("picked.identity", profile).apply();
    }

    /** Off by default. */
    static boolean autoServer() { return p.getBoolean("auto.server", false); }
    static void setAutoServer(boolean v) { p.edit().putBoolean("auto.server", v).apply(); }

    /** Quick connect: explicit opt-in, off by default. */
    static boolean quickConnect() { return p.getBoolean("quick.connect", false); }
    static void setQuickConnect(boolean v) { p.edit().putBoolean("quick.connect", v).apply(); }

    /** Snowfall, default off. */
    static boolean snow() { return p.getBoolean("snow", false); }
    static void setSnow(boolean v) { p.edit().putBoolean("snow", v).apply(); }

    /** The server-list sort mode, remembered across launches. */
    static int sortMode() { return p.getInt("sort", 0); }
    static void setSortMode(int v) { p.edit().putInt("sort", v).apply(); }

    /**
     * Stores the string set through Compat in a single editor, applied asynchronously.
     */
    private static void commit(String k, Set<String> v) {
        SharedPreferences.Editor e = p.edit();
        Compat.putStringSet(e, k, v);
        e.apply();
    }

    /** Keys of the groups the user collapsed. */
    static Set<String> collapsed() { return Compat.stringSet(p, "collapsed"); }
    static void setCollapsed(Set<String> v) { commit("collapsed", v); }

    /** Packages routed directly, outside the tunnel. */
    static Set<String> appDirect() { return Compat.stringSet(p, "app_direct"); }
    static void setAppDirect(Set<String> v) { commit("app_direct", v); }

    /** Cached pings as text, "" until first stored. */
    static String pings() { return p.getString("pings", ""); }
    static void setPings(String v) { p.edit().putString("pings", v).apply(); }

    /**
     * The generic accessors share the "vallevia" file with the named keys above, so key names must
     * not collide with them.
     */
    static String string(String k, String def) { return p.getString(k, def); }
    static void putString(String k, String v) { p.edit().putString(k, v).apply(); }
    static boolean flag(String k, boolean def) { return p.getBoolean(k, def); }
    static void putFlag(String k, boolean v) { p.edit().putBoolean(k, v).apply(); }
    static int integer(String k, int def) { return p.getInt(k, def); }
    static void putInt(String k, int v) { p.edit().putInt(k, v).apply(); }
}
