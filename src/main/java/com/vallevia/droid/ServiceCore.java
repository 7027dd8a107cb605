package com.vallevia.droid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

/** The engine, the foreground state and the network watching, shared by the services that host them. */
final class ServiceCore implements EventStream.Listener {
  private static final String TAG = "vallevia";

  /** The notification channel. */
  private static final String CHANNEL = "vallevia";

  /**
   * Every state uses this one id, so each startForeground call replaces the same notification.
   */
  private static final int NOTIFICATION_ID = 1;
  /** The notification action that stops the service. */
  static final String ACTION_STOP = "com.vallevia.droid.action.STOP";
  /** Pause and resume only drive the tunnel. */
  static final String ACTION_PAUSE = "com.vallevia.droid.action.PAUSE";
  static final String ACTION_RESUME = "com.vallevia.droid.action.RESUME";
  static final String ACTION_START = "com.vallevia.droid.action.START";

  private final android.app.Service service;
  private EventStream events;
  private boolean foreground;
  /** Whether the tunnel was paused from the notification. */
  private boolean paused;

  /** How many screens are currently shown; the idle teardown waits while any is. */
  private static volatile int visibleScreens;

  static void screenShown() { visibleScreens++; }

  /**
   * Never goes below zero, even if a hide arrives without a matching show.
   */
  static void screenHidden() { if (visibleScreens > 0) visibleScreens--; }

  /**
   * Also marks the tunnel as wanted, so the idle teardown does not stop the service before the
   * engine's first state arrives.
   */
  void tunnelOpened() {
    tunnelWanted = true;
    tunnelOpen = true;
  }

  boolean tunnelIsOpen() { return tunnelOpen; }

  /** Handed to the engine when it is started. */
  private final EngineHost host;

  private final Handler main = new Handler(Looper.getMainLooper());
  /** How long the process stays up with no tunnel and no screen. */
  private static final long IDLE_STOP_MS = 20_000;

  /**
   * Does nothing while the tunnel is wanted. With no screen shown it stops the service; otherwise
   * it checks again after another IDLE_STOP_MS.
   */
  private final Runnable idleStop = new Runnable() {
    public void run() {
      if (tunnelWanted) return;
      if (visibleScreens == 0) service.stopSelf();
      else main.postDelayed(this, IDLE_STOP_MS);
    }
  };

  /** Whether the tunnel is wanted right now, as the engine's last state said. */
  private volatile boolean tunnelWanted;

  /** Whether the tunnel is open. */
  private volatile boolean tunnelOpen;

  /** Decides whether a connectivity event is a real change of the network under the tunnel. */
  private final NetworkChanges networks = new NetworkChanges();

  /** Watches the network and tells the engine when the one under the tunnel has changed. */
  private final BroadcastReceiver connectivity = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
      // The VPN's own events are ignored, so the tunnel does not react to itself.
      if (info == null || info.getType() == ConnectivityManager.TYPE_VPN) return;
      // A connected network that is not the active one (ignoring the VPN) does not carry the traffic.
      ConnectivityManager manager = (ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
      // A disconnect event always reaches the change check below; only a connect for a network
      // other than the active one is skipped.
      if (info.isConnected() && active != null && active.getType() != ConnectivityManager.TYPE_VPN
          && active.getType() != info.getType()) return;
      boolean changed = networks.update(info.getType(), info.getExtraInfo(), info.isConnected());
      if (changed && tunnelWanted) {
        // Off the main thread, since it talks to the engine.
        new Thread(new Runnable() { public void run() {
          try {
            LocalTransport.client(service).networkChanged();
          } catch (IOException e) {
            Log.w(TAG, "could not notify the engine of the network change", e);
          }
        }}, "vallevia-network").start();
      }
    }
  };

  ServiceCore(android.app.Service service, EngineHost host) {
    this.service = service;
    this.host = host;
  }

  /**
   * Must be paired with destroy(), which unregisters this receiver.
   */
  void create() {
    service.registerReceiver(connectivity, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  /** Handles a start command and returns the service's start mode. */
  int command(Intent intent) {
    // A null intent, as the system delivers when it restarts a sticky service, falls through to
    // starting the engine. Stop returns START_NOT_STICKY so the system does not restart the
    // service.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      service.stopSelf();
      return Service.START_NOT_STICKY;
    }
    if (intent != null && ACTION_PAUSE.equals(intent.getAction())) { pause(); return Service.START_STICKY; }
    if (intent != null && ACTION_RESUME.equals(intent.getAction())) { resume(); return Service.START_STICKY; }
    startEngine();
    return Service.START_STICKY;
  }

  private void pause() {
    // Set before showState so the notification shows the paused state with Resume. The engine's
    // later inactive states then keep the paused notification instead of leaving the foreground.
    paused = true;
    showState("idle");
    Vallevia vallevia = Vallevia.get();
    if (vallevia != null && vallevia.isActive()) vallevia.disconnect(null);
  }

  private void resume() {
    Vallevia vallevia = Vallevia.get();
    // With nothing to connect, paused stays set and the paused notification remains.
    if (vallevia != null && vallevia.canConnect()) {
      paused = false;
      showState("connecting");
      vallevia.connect(null);
    } else {
      Log.w(TAG, "resume from the notification has nothing to connect");
    }
  }

  private void startEngine() {
    // A start command can arrive again while the engine is already running.
    if (Engine.isRunning()) return;
    // Without trust roots the engine is not started and the service stops.
    try {
      Roots.ensure(service);
    } catch (IOException e) {
      Log.e(TAG, "trust roots unavailable", e);
      service.stopSelf();
      return;
    }
    if (Engine.start(service, host, new Engine.ExitListener() {
          public void onExit(final int code) {
            // Called off the main thread; stop the service from the main thread.
            main.post(new Runnable() { public void run() {
              if (code != Engine.OK) Log.e(TAG, "the engine stopped with status " + code);
              service.stopSelf();
            }});
          }
        })) {
      // The tunnel's state comes over the bridge.
      events = new EventStream(LocalTransport.client(service), this);
      events.start();
    }
    // Removed first so repeated start commands leave a single pending teardown, armed even when
    // the engine did not start.
    main.removeCallbacks(idleStop);
    main.postDelayed(idleStop, IDLE_STOP_MS);
  }

  void destroy() {
    main.removeCallbacks(idleStop);
    service.unregisterReceiver(connectivity);
    // The event stream is stopped before the engine.
    if (events != null) events.stop();
    events = null;
    Engine.stop(5_000);
  }

  /** The system revoked the tunnel; tell the engine to disconnect, on a thread of its own. */
  void revoked() {
    new Thread(new Runnable() {
      public void run() {
        try {
          LocalTransport.client(service).disconnect();
        } catch (IOException e) {
          Log.w(TAG, "the revoked tunnel could not be stopped", e);
        }
      }
    }, "vallevia-revoke").start();
  }

  // #### EventStream.Listener: the engine's state

  @Override public void onLine(String line) {
    // Lines that are not a state are ignored. The notification and flags are updated on the main
    // thread.
    final Protocol.State state = Protocol.parseState(line);
    if (state == null) return;
    main.post(new Runnable() { public void run() { showState(state.name); } });
  }

  @Override public void onConnected(boolean up) {}

  /** Shows the tunnel's state in the foreground notification, or leaves the foreground and arms the idle
   *  teardown when there is nothing to show. */
  private void showState(String state) {
    // An active state clears paused and shows Pause and Stop. An inactive state while paused keeps
    // the foreground with Resume only. Otherwise the service leaves the foreground and arms the
    // idle teardown.
    tunnelWanted = Protocol.isActive(state);
    main.removeCallbacks(idleStop);
    if (tunnelWanted) {
      paused = false;
      service.startForeground(NOTIFICATION_ID, notification(service.getString("connected".equals(state)
          ? R.string.state_connected : R.string.state_connecting),
          actionPending(ACTION_PAUSE, R.string.notification_pause),
          actionPending(ACTION_STOP, R.string.notification_stop)));
      foreground = true;
      return;
    }
    tunnelOpen = false;
    if (paused) {
      service.startForeground(NOTIFICATION_ID, notification(service.getString(R.string.state_paused),
          actionPending(ACTION_RESUME, R.string.notification_start)));
      foreground = true;
      return;
    }
    if (foreground) { service.stopForeground(true); foreground = false; }
    main.postDelayed(idleStop, IDLE_STOP_MS);
  }

  /** Open the app from the notification. */
  PendingIntent openAppIntent() {
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    // FLAG_IMMUTABLE exists only from API 23.
    if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getActivity(service, 0, new Intent(service, HomeActivity.class), flags);
  }

  private Compat.Action actionPending(String action, int title) {
    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
    // Sent back to the service class this code is running in.
    Intent intent = new Intent(service, service.getClass()).setAction(action);
    return new Compat.Action(service.getString(title),
        PendingIntent.getService(service, action.hashCode(), intent, flags));
  }

  /**
   * Holds the API 26 calls; it is only reached when SDK_INT >= 26.
   */
  private static final class Oreo {
    static Notification notification(Context context, String title, String text, PendingIntent open, Compat.Action... actions) {
      NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Creating a channel whose id already exists does not add a second one.
      manager.createNotificationChannel(new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
      Notification.Builder builder = new Notification.Builder(context, CHANNEL)
          .setContentTitle(title).setContentText(text)
          .setSmallIcon(R.drawable.ic_stat)
          .setContentIntent(open)
          .setOngoing(true);
      for (Compat.Action action : actions) builder.addAction(0, action.label, action.intent);
      // Show the foreground notification at once instead of deferring it.
      if (Build.VERSION.SDK_INT >= 31) {
        // FOREGROUND_SERVICE_IMMEDIATE exists only from API 31.
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
      }
      return builder.build();
    }
  }

  /** The ongoing foreground notification with the given actions. */
  private Notification notification(String text, Compat.Action... actions) {
    String title = service.getString(R.string.app_name);
    if (Build.VERSION.SDK_INT >= 26) {
      return Oreo.notification(service, title, text, openAppIntent(), actions);
    }
    return Compat.ongoing(service, title, text, R.drawable.ic_stat, openAppIntent(), actions);
  }
}
