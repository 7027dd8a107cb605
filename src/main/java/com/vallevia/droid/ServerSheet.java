/*
 * Builds a dialog for one server: a scrolling column of label and value rows, followed by action
 * rows that each dismiss the dialog and then run their action. The actions go through the shared
 * Vallevia instance: connect or disconnect, ping every same-name member, copy the server's link,
 * and, for servers with a negative group only, edit and remove. Outcomes reach the caller through
 * Host. Edit and remove reload the catalog whether the engine call succeeded or failed.
 */
package com.vallevia.droid;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The details of one server and the actions on it, shown in a dialog. */
final class ServerSheet {
  /**
   * Callbacks for outcomes: changed after a successful edit, fail with the described IOException
   * of any failed call, and toastEnglish once a link is copied.
   */
  interface Host {
    void changed();
    void toastEnglish(String text);
    void fail(String text);
  }

  /**
   * Only static members are used; no instance is ever made.
   */
  private ServerSheet() {}

  static void show(final Activity activity, final Model.Server server, final List<Integer> members,
      final Host host) {
    final Vallevia vallevia = Vallevia.get();
    // Only when this server is selected and the engine is active on the server backend does the
    // sheet offer Disconnect instead of Connect.
    final boolean current = server.selected && vallevia.isActive() && vallevia.activeBackend() == Prefs.BACKEND_SERVER;
    final int ink = Theme.color(Theme.INK);
    final int muted = Theme.color(Theme.INK_MUTED);

    LinearLayout detail = new LinearLayout(activity);
    detail.setOrientation(LinearLayout.VERTICAL);
    detail.setPadding(Ui.dp(20), Ui.dp(4), Ui.dp(20), 0);
    // The port is appended only when positive: host "a.b" with port 443 gives "a.b:443", while
    // port 0 shows "a.b" alone.
    fact(activity, detail, "Host", server.port > 0 ? server.host + ":" + server.port : server.host, ink, muted);
    fact(activity, detail, "Protocol", server.proto, ink, muted);
    fact(activity, detail, "Transport", server.net, ink, muted);
    fact(activity, detail, "Security", server.security, ink, muted);
    // Unknown latency codes format to an empty string, and fact then drops the row.
    fact(activity, detail, "Latency", latency(vallevia.ping(server)), ink, muted);
    fact(activity, detail, "Source", source(vallevia, server), ink, muted);
    // Shown only when several servers share this name; that count is the list Ping uses.
    if (members.size() > 1) fact(activity, detail, "Same name", String.valueOf(members.size()), ink, muted);
    if (!server.supported) {
      TextView note = Ui.text(activity, Tr.t("This server uses a transport vallevia cannot dial yet"),
          13, Theme.stateColor("error"), false);
      note.setPadding(0, Ui.dp(8), 0, 0);
      detail.addView(note);
    }

    // On a small screen the detail alone can be taller than the dialog; scroll it so the actions stay
    // reachable.
    ScrollView detailScroll = new ScrollView(activity);
    // The action rows are appended to detail further down, so they scroll together with the facts.
    detailScroll.addView(detail);

    // The action list, with the action each label runs at the same index.
    final List<String> labels = new ArrayList<>();
    // Parallel lists: the label at index i runs the action at index i, so both must always be
    // added together.
    final List<Runnable> actions = new ArrayList<>();
    if (server.supported) {
      if (current) { labels.add(Tr.t("Disconnect")); actions.add(new Runnable() { public void run() { vallevia.disconnect(null); } }); }
      else { labels.add(Tr.t("Connect")); actions.add(new Runnable() { public void run() { connect(vallevia, server); } }); }
    }
    // Pings all same-name members, not only this server.
    labels.add(Tr.t("Ping")); actions.add(new Runnable() { public void run() { vallevia.pingServers(members, null); } });
    labels.add(Tr.t("Copy link")); actions.add(new Runnable() { public void run() { copyLink(activity, vallevia, server, host); } });
    // A negative group marks a manual server (source shows "Manual"); subscription servers get no
    // Edit or Remove.
    if (server.group < 0) {
      labels.add(Tr.t("Edit")); actions.add(new Runnable() { public void run() { edit(activity, vallevia, server, host); } });
      labels.add(Tr.t("Remove")); actions.add(new Runnable() { public void run() { remove(activity, vallevia, server, host); } });
    }

    // The click listeners are built before the dialog exists. They reach it through this one-slot
    // array, which is filled before show, so a click never finds it empty.
    final ValleviaDialog[] holder = new ValleviaDialog[1];
    LinearLayout actionsBox = new LinearLayout(activity);
    actionsBox.setOrientation(LinearLayout.VERTICAL);
    detail.addView(Ui.divider(activity));
    for (int i = 0; i < labels.size(); i++) {
      final Runnable action = actions.get(i);
      TextView row = Ui.text(activity, labels.get(i), 16,
          labels.get(i).equals(Tr.t("Remove")) ? Theme.stateColor("error") : Theme.color(Theme.ACCENT), false);
      row.setPadding(0, Ui.dp(12), 0, Ui.dp(12));
      Ui.background(row, Ui.rowPress());
      // Dismissing first means any follow-up dialog that the action opens is not stacked on top of
      // this one.
      row.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { holder[0].dismiss(); action.run(); } });
      detail.addView(row);
    }

    holder[0] = new ValleviaDialog.Builder(activity)
        .setTitle(Names.title(server))
        .setView(detailScroll)
        .setMood(1)
        .setNegativeButton(Tr.t("Close"), null)
        .create();
    holder[0].show();
  }

  private static void fact(Activity activity, LinearLayout box, String label, String value, int ink, int muted) {
    // A null or empty value adds no row, so absent fields simply disappear.
    if (value == null || value.isEmpty()) return;
    LinearLayout row = new LinearLayout(activity);
    row.setPadding(0, Ui.dp(4), 0, Ui.dp(4));
    TextView key = Ui.text(activity, Tr.t(label), 14, muted, false);
    // A fixed 96dp label column keeps the values aligned, and weight 1 gives each value the
    // remaining width.
    row.addView(key, new LinearLayout.LayoutParams(Ui.dp(96), LinearLayout.LayoutParams.WRAP_CONTENT));
    TextView val = Ui.text(activity, value, 14, ink, false);
    Compat.selectable(val, false);
    row.addView(val, Ui.weighted(1));
    box.addView(row);
  }

  /**
   * Non-negative values are milliseconds, so 120 gives "120 ms". Any negative other than -3 and -1
   * yields "", which hides the row.
   */
  static String latency(int latencyMs) {
    if (latencyMs >= 0) return latencyMs + " ms";
    if (latencyMs == -3) return Tr.t("Checking...");
    if (latencyMs == -1) return Tr.t("No answer");
    return "";
  }

  private static String source(Vallevia vallevia, Model.Server server) {
    if (server.group < 0) return Tr.t("Manual");
    // A group with no matching subscription gives "", so the row is skipped.
    Model.Sub subscription = vallevia.catalog().sub(server.group);
    if (subscription == null) return "";
    // Underscores become spaces, and an empty name falls back to "Subscription". Only the first
    // element of the returned array is shown.
    String[] extra = ServerList.subscriptionTitle(subscription.name.isEmpty() ? "Subscription" : subscription.name.replace('_', ' '));
    return extra[0];
  }

  /**
   * Turns automatic server choice off so this pick holds. An active AmneziaWG connection is
   * disconnected first, and the connect runs only if that disconnect succeeded.
   */
  private static void connect(final Vallevia vallevia, final Model.Server server) {
    Prefs.setAutoServer(false);
    vallevia.pick(server.index);
    if (vallevia.isActive() && vallevia.activeBackend() == Prefs.BACKEND_AWG) {
      vallevia.disconnect(new Vallevia.Done<Void>() {
        public void done(Void v, IOException e) { if (e == null) vallevia.connect(server.index, null); }
      });
    } else {
      // Every other state, including an active server-backend connection, connects straight away
      // without disconnecting first.
      vallevia.connect(server.index, null);
    }
  }

  private static void copyLink(final Activity activity, final Vallevia vallevia, final Model.Server server, final Host host) {
    // Fetches the link from the engine. On success it goes to the clipboard under the label
    // "link"; on failure only host.fail runs.
    vallevia.run(false, new Vallevia.Work<String>() {
      public String run(ControlClient client) throws IOException { return client.link(server.index); }
    }, new Vallevia.Done<String>() {
      public void done(String link, IOException e) {
        if (e != null) host.fail(Vallevia.describe(e));
        else { Dialogs.copy(activity, "link", link); host.toastEnglish("Link copied"); }
      }
    });
  }

  private static void edit(final Activity activity, final Vallevia vallevia, final Model.Server server, final Host host) {
    vallevia.run(false, new Vallevia.Work<String>() {
      public String run(ControlClient client) throws IOException { return client.link(server.index); }
    }, new Vallevia.Done<String>() {
      public void done(String link, IOException e) {
        if (e != null) { host.fail(Vallevia.describe(e)); return; }
        // The prompt is prefilled with the current link, and saving replaces the server at the
        // same index with the entered text.
        Dialogs.prompt(activity, "Edit server", "server link", link, Dialogs.urlInput(), "Save",
            new Dialogs.Text() { public void entered(final String text) {
              vallevia.run(true, new Vallevia.Work<String>() {
                public String run(ControlClient client) throws IOException { return client.replaceServer(server.index, text); }
              }, new Vallevia.Done<String>() {
                public void done(String reply, IOException failure) {
                  // The catalog is reloaded even on failure, so the list matches whatever the
                  // engine now holds.
                  vallevia.loadCatalog(null);
                  if (failure != null) host.fail(Vallevia.describe(failure)); else host.changed();
                }
              });
            } });
      }
    });
  }

  private static void remove(final Activity activity, final Vallevia vallevia, final Model.Server server, final Host host) {
    // Nothing is sent until the user confirms. The reply is ignored, and success calls no host
    // method; the reloaded catalog is the only visible result.
    Dialogs.confirm(activity, "Remove server", "Remove this server from the list?", "Remove", new Runnable() {
      public void run() {
        vallevia.run(true, new Vallevia.Work<String>() {
          public String run(ControlClient client) throws IOException { return client.deleteServer(server.index); }
        }, new Vallevia.Done<String>() {
          public void done(String reply, IOException failure) {
            vallevia.loadCatalog(null);
            if (failure != null) host.fail(Vallevia.describe(failure));
          }
        });
      }
    });
  }
}
