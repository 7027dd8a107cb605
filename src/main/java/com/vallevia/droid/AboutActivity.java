/*
 * Shows the app's name, its version and a line describing the device as rows built with Rows. The
 * version row's click handler is also a hidden switch that turns the developer menu on and stores
 * that in Prefs.
 */
package com.vallevia.droid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

/** The app's name, version and device, and the way to the developer menu: tap the version. */
public final class AboutActivity extends BaseActivity {
    /** Taps on the version that turn the developer menu on. */
    private static final int UNLOCK_TAPS = 7;

    private int taps;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setScreenTitle("About");
        Rows rows = new Rows(this);
        setBody(rows.view());
        rows.section(null);
        rows.action("info", "App", getString(R.string.app_name), false, null);
        rows.action("hash", "Version", versionName(this), false, new View.OnClickListener() {
            public void onClick(View v) {
                // Once the flag is on, taps do nothing. Otherwise the pre-increment counts this
                // tap, so the seventh tap is the first to reach UNLOCK_TAPS and set the flag. The
                // count lives in the field, so a recreated screen starts again from zero.
                if (Prefs.flag("dev_menu", false) || ++taps < UNLOCK_TAPS) return;
                Prefs.putFlag("dev_menu", true);
                toast("Developer settings are on.");
            }
        });
        rows.action("code", "Device", deviceLine(), false, null);
    }

    static String versionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // An empty string, not null, is returned when the package has no version name or
            // cannot be found.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException error) {
            return "";
        }
    }

    static String deviceLine() {
        // For example "Acme X1, Android 9 (API 28)".
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
