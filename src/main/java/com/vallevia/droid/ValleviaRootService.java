/*
 * A started service that refuses binding and passes its lifecycle calls to a ServiceCore built
 * with a RootHost. On destroy it also stops RootHelper, after the core is torn down.
 */
package com.vallevia.droid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hosts the engine below Android 4.0, where the root helper opens the tun. */
public final class ValleviaRootService extends Service {
    private ServiceCore core;

    @Override public void onCreate() {
        super.onCreate();
        core = new ServiceCore(this, new RootHost(this));
        core.create();
    }
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return core.command(intent); }
    @Override public void onDestroy() { core.destroy(); RootHelper.stop(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
