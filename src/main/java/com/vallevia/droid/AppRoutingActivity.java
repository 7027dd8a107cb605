package com.vallevia.droid;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/** The launchable apps, each with a toggle: on routes it directly, outside the tunnel. */
public final class AppRoutingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setScreenTitle("Apps");
        Rows rows = new Rows(this);
        setBody(rows.view());
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Sorted by label; one row a package, this app left out.
        TreeMap<String, String> apps = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        List<ResolveInfo> found = pm.queryIntentActivities(launcher, 0);
        for (ResolveInfo info : found == null ? Collections.<ResolveInfo>emptyList() : found) {
            String pkg = info.activityInfo.packageName;
            if (pkg.equals(getPackageName())) continue;
            apps.put(String.valueOf(info.loadLabel(pm)) + "\u0000" + pkg, pkg);
        }
        rows.section("Direct, outside the tunnel");
        for (final String key : apps.keySet()) {
            final String pkg = apps.get(key);
            rows.toggle(null, key.substring(0, key.indexOf('\u0000')),
                    Prefs.appDirect().contains(pkg), true, new Toggle.Listener() {
                        public void changed(Toggle sender, boolean on) {
                            Set<String> direct = new HashSet<String>(Prefs.appDirect());
                            if (on) direct.add(pkg); else direct.remove(pkg);
                            Prefs.setAppDirect(direct);
                        }
                    });
        }
        if (apps.isEmpty()) rows.footer(Tr.t("No apps found"));
        else rows.footer(Tr.t("The chosen apps bypass the tunnel from the next connection on."));
    }
}
