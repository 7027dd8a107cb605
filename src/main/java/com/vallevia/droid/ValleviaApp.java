/*
 * Sets up the process once at startup: preferences and decor first, then translation and theme
 * tables from assets, then language, custom themes, the chosen theme and the Vallevia layer. The
 * tables are loaded before the language and theme are applied. If an asset cannot be read, the
 * error is logged and startup goes on.
 */
package com.vallevia.droid;

import android.app.Application;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/** Loads the translation tables and themes for the whole process and applies the user's choices. */
public final class ValleviaApp extends Application {
    private static final String TAG = "vallevia";

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        Decor.init(this);
        // One try covers all assets, so the first one that fails skips the rest.
        try {
            load("i18n.tsv", false);
            load("i18n_extra.tsv", false);
            load("errors.tsv", true);
            InputStream in = getAssets().open("themes.tsv");
            try { Theme.load(in); } finally { in.close(); }
            // The second sheet is added on top of the first one.
            InputStream droid = getAssets().open("themes_droid.tsv");
            try { Theme.add(droid); } finally { droid.close(); }
        } catch (IOException error) {
            Log.e(TAG, "assets could not be read", error);
        }
        Tr.setLanguage(Prefs.language());
        CustomThemes.register();
        Theme.apply(Prefs.theme(), Prefs.light(), Prefs.ios6Accent());
        Vallevia.init(this);
    }

    /**
     * The errors flag sends the stream to Tr.loadErrors instead of Tr.load, and the stream is
     * closed either way.
     */
    private void load(String name, boolean errors) throws IOException {
        InputStream in = getAssets().open(name);
        try {
            if (errors) Tr.loadErrors(in); else Tr.load(in);
        } finally {
            in.close();
        }
    }
}
