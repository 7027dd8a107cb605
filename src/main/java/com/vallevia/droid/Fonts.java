package com.vallevia.droid;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

/** Typeface chosen by the current theme: Rubik comes from assets. Other themes get a null
 *  typeface and keep the system font. */
final class Fonts {
    private Fonts() {}

    private static Typeface regular;
    private static Typeface bold;

    /** Rubik in the wanted weight when the theme asks for it, else null */
    static Typeface forTheme(Context context, boolean boldWeight) {
        // One lock for both weights, so two threads never load the same asset at once.
        synchronized (Fonts.class) {
            // The theme is checked before the cache, so leaving the Rubik theme returns null while
            // the loaded typefaces stay cached.
            if (!Theme.current().flags.contains("rubik")) return null;
            if (boldWeight) {
                // A failed load leaves the field null, so the next call tries the asset again.
                if (bold == null) bold = load(context, "fonts/Rubik-Bold.ttf");
                return bold;
            }
            if (regular == null) regular = load(context, "fonts/Rubik-Regular.ttf");
            return regular;
        }
    }

    private static Typeface load(Context context, String asset) {
        try {
            return Typeface.createFromAsset(context.getApplicationContext().getAssets(), asset);
        } catch (RuntimeException missingAsset) {
            /* A build without its font asset can still render with the system font. Keep
             * that degradation, but leave a diagnostic event. */
            Log.w("vallevia", "font " + asset + " could not be read", missingAsset);
            return null;
        }
    }
}
