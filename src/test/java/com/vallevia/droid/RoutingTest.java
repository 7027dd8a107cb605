/*
 * Drives the app's routing screens and developer tools end to end under Robolectric, through the
 * Phone helper. Each test gets a fresh Phone, launches Home, waits until the engine shows, then
 * opens Settings. A loopback ServerSocket gives the tests a port to put in server links. The
 * title, first and row helpers find rows by their text, because profile and rule rows carry a
 * two-line title whose first line is the name. tool() turns on the developer menu and walks from
 * Settings to the named tool. After each test the socket closes and the phone ends its screens and
 * services.
 */
package com.vallevia.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowTun;

/** Routing profiles, rules, a profile's entries, apps outside the tunnel, and the developer tools. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own Phone and with it a
     * freshly initialised Vallevia.
     */
    final Phone phone = new Phone();
    HomeActivity home;
    Activity settings;
    ServerSocket server;

    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port, and the socket is bound to loopback with a
        // backlog of 50. Nothing here calls accept, so connects to it only sit in that backlog.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        home = phone.start();
        phone.tap(home, "Settings");
        // next() reads the intent that the Settings tap started from home, so it has to follow the
        // tap.
        settings = phone.next(home);
    }

    @After public void stop() throws Exception {
        server.close();
        phone.close();
    }

    /**
     * The profile rows may not be there right after the screen opens, so this pumps until the
     * "Block ads" title shows before it returns the screen.
     */
    Activity routing() throws Exception {
        phone.tap(settings, "Routing");
        Activity routing = phone.next(settings);
        phone.until("the profiles", () -> title(routing, "Block ads") != null);
        return routing;
    }

    /** The two-line title of a profile or rule row that starts with the name. */
    TextView title(Activity activity, String name) {
        // The "\n" suffix matches only a title with a second line. For example,
        // "ads.example\nBlock · …" matches "ads.example\n", but a one-line "ads.example" does not.
        return first(activity.getWindow().getDecorView(), name + "\n");
    }

    /** The row whose title is the text (the section heading above it has the same words). */
    static android.view.View row(android.view.View root, String text) {
        // row mode needs the exact text and a clickable parent, so a heading with the same words
        // is passed over. If nothing matches, first() returns null and getParent() throws
        // NullPointerException.
        return (android.view.View) first(root, text, true).getParent();
    }

    static TextView first(android.view.View root, String prefix) { return first(root, prefix, false); }

    /** The first text that starts with the prefix, or is the whole text of a tappable row. */
    static TextView first(android.view.View root, String prefix, boolean row) {
        // Phone.all walks the tree in order. In row mode a TextView must equal the text and its
        // parent must take clicks; otherwise it only has to start with the prefix.
        java.util.List<android.view.View> found = Phone.all(root, v -> v instanceof TextView
                && (row ? ((TextView) v).getText().toString().equals(prefix) && ((android.view.View) v.getParent()).isClickable()
                        : ((TextView) v).getText().toString().startsWith(prefix)));
        return found.isEmpty() ? null : (TextView) found.get(0);
    }

    @Test public void profileIsChosenGeoUpdatedAndRoutingTurnedOff() throws Exception {
        Activity routing = routing();
        TextView ads = title(routing, "Block ads");
        // The title must be allowed more than one line, or its second line would be cut off.
        assertTrue(ads.getMaxLines() > 1);
        ((android.view.View) ads.getParent()).performClick();
        // The notice counts whether its whole text equals the words or only starts with them.
        phone.until("the notice", () -> phone.find(routing, "routing by Block ads") != null
                || first(routing.getWindow().getDecorView(), "routing by Block ads") != null);
        phone.until("the geo row", () -> phone.find(routing, "Update geo data") != null);
        phone.tap(routing, "Update geo data");
        phone.until("the download", () -> phone.find(routing, "Downloading...") != null);
        // Both parts must hold: the progress text has gone and the geo row is back, so a download
        // that has not finished yet does not pass.
        phone.until("the download done", () -> phone.find(routing, "Downloading...") == null
                && phone.find(routing, "Update geo data") != null);
        phone.tap(routing, "Profile entries");
        Activity entries = phone.next(routing);
        phone.until("the entries", () -> phone.find(entries, "doubleclick.net") != null && phone.find(entries, "category-ads") != null);
        // The tap goes straight to the routing screen's views, so the entries screen opened above
        // it does not have to be closed first.
        phone.tap(routing, "Off");
        phone.until("routing off", () -> first(routing.getWindow().getDecorView(), "routing is off") != null);
    }

    @Test public void ruleIsAddedListedAndDeleted() throws Exception {
        Activity routing = routing();
        phone.tap(routing, "Domains and addresses");
        Activity rules = phone.next(routing);
        phone.tap(rules, "Add");
        phone.answer("Block");
        phone.answer("Domain and subdomains");
        phone.type("ads.example");
        phone.answer("Add");
        phone.until("the rule", () -> title(rules, "ads.example") != null);
        // The second line joins action, match kind and hit count with " · ". A rule that has just
        // been added shows 0 hits.
        assertEquals("ads.example\nBlock · Domain and subdomains · hits 0", title(rules, "ads.example").getText().toString());
        assertTrue(title(rules, "ads.example").getMaxLines() > 1);
        ((android.view.View) title(rules, "ads.example").getParent()).performClick();
        phone.answer("Delete");
        phone.until("the rule gone", () -> title(rules, "ads.example") == null);
        // Two lines pasted as one pattern reach the engine as one rule, not as a second command.
        phone.tap(rules, "Add");
        phone.answer("Block");
        phone.answer("Domain and subdomains");
        phone.type("ads.example\ntracker.example");
        phone.answer("Add");
        // The pasted newline comes out as a space in one title, "ads.example tracker.example",
        // rather than as two rows.
        phone.until("one rule", () -> title(rules, "ads.example tracker.example") != null);
    }

    @Test public void chosenAppsStayOutOfTheTunnel() throws Exception {
        // Builds a launcher entry for a made-up package so the Apps screen has a row to toggle.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.applicationInfo.packageName = "org.example.browser";
        browser.nonLocalizedLabel = "Example Browser";
        // Registered for MAIN with the LAUNCHER category, the query that lists launchable apps.
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), browser);
        Activity routing = routing();
        phone.tap(routing, "Apps");
        Activity apps = phone.next(routing);
        SettingsTest.toggle(apps.getWindow().getDecorView(), "Example Browser").performClick();
        // The toggle writes to Prefs at once, with no pump in between.
        assertTrue(Prefs.appDirect().contains("org.example.browser"));
        // Coming back to the routing screen makes it show the new count of apps with a rule.
        phone.revisit(routing);
        assertNotNull(phone.find(routing, "1 with a rule"));

        Vallevia.get().client().addServer("vless://id@127.0.0.1:" + server.getLocalPort() + "#Berlin");
        Vallevia.get().loadCatalog(null);
        phone.until("the server", () -> Vallevia.get().catalog().servers.size() == 1);
        Vallevia.get().pick(0);
        Vallevia.get().connect(null);
        phone.until("connected", () -> "connected".equals(Vallevia.get().state()));
        // Once connected, the last tunnel recorded lists the package among those kept out.
        assertTrue(ShadowTun.last.disallowed.contains("org.example.browser"));
    }

    Activity tool(String name) throws Exception {
        // The flag is set straight in Prefs. Revisiting Settings afterwards makes the developer
        // row appear.
        Prefs.putFlag("dev_menu", true);
        phone.revisit(settings);
        phone.until("the developer menu", () -> phone.find(settings, "Developer settings") != null);
        // row() clicks the tappable row, not a heading with the same words. performClick does not
        // pump, so the pump follows it by hand.
        row(settings.getWindow().getDecorView(), "Developer settings").performClick();
        phone.pump();
        Activity menu = phone.next(settings);
        // Tool rows are two-line titles, so the name plus "\n" finds the row and not some other
        // text.
        TextView row = first(menu.getWindow().getDecorView(), name + "\n");
        assertTrue(row.getMaxLines() > 1);
        ((android.view.View) row.getParent()).performClick();
        phone.pump();
        // Returns the tool's activity, started by the click on the menu row.
        return phone.next(menu);
    }

    @Test public void stateAndConsoleTalkToTheEngine() throws Exception {
        Activity state = tool("State");
        phone.until("the facts", () -> phone.find(state, "tunnel") != null && phone.find(state, "idle") != null);
        phone.tap(state, "Copy");
        // Dialogs.clipboard reads back what Copy put on the clipboard.
        assertTrue(Dialogs.clipboard(state).contains("tunnel"));
        state.finish();

        Activity console = tool("Console");
        // The console's only check of the reply is that the text starting with the field hint
        // "Type a control command" comes to contain "OK " followed by the device id.
        Phone.first(console.getWindow().getDecorView(), EditText.class).setText("HWID");
        phone.tap(console, "Send");
        phone.until("the reply", () -> first(console.getWindow().getDecorView(), "Type a control command") != null
                && first(console.getWindow().getDecorView(), "Type a control command").getText().toString().contains("OK " + Vallevia.get().hwid()));
    }

    @Test public void failedStateReadSaysTheEngineIsUnreachable() throws Exception {
        // The engine now refuses the app's token.
        java.nio.file.Files.write(Paths.token(phone.app).toPath(), "00000000\n".getBytes());
        // The State tool is opened only after the token file has been overwritten.
        Activity state = tool("State");
        phone.until("the failure", () -> phone.find(state, "Engine is unreachable") != null);
    }

    @Test public void checksForceAndRescue() throws Exception {
        Vallevia.get().client().addServer("vless://id@127.0.0.1:" + server.getLocalPort() + "#Berlin");
        Vallevia.get().loadCatalog(null);
        phone.until("the server", () -> Vallevia.get().catalog().servers.size() == 1);
        Vallevia.get().pick(0);
        // A server whose accept queue is full answers no connect until the probe gives up.
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Each socket is added to the list before it connects, so the one that times out is closed
        // at the end as well.
        java.util.List<java.net.Socket> queued = new java.util.ArrayList<>();
        try {
            // The backlog of 1 fills up, and the next connect times out after 300 ms, which ends
            // the loop.
            while (true) {
                java.net.Socket socket = new java.net.Socket();
                queued.add(socket);
                socket.connect(slow.getLocalSocketAddress(), 300);
            }
        } catch (java.net.SocketTimeoutException full) {
        }
        Vallevia.get().client().addServer("vless://id@127.0.0.1:" + slow.getLocalPort() + "#Slow");
        Vallevia.get().loadCatalog(null);
        phone.until("the slow server", () -> Vallevia.get().catalog().servers.size() == 2);
        Activity checks = tool("Checks");
        // For each mode, waits until its stages "connect" and "resolve" are listed.
        for (String mode : new String[] {"tcp", "real", "tunnel", "handshake"}) {
            phone.tap(checks, mode);
            phone.until(mode + " stages", () -> phone.find(checks, "connect") != null && phone.find(checks, "resolve") != null);
        }
        // A probe still running when another server is chosen shows nothing under that server.
        row(checks.getWindow().getDecorView(), "Server").performClick();
        phone.answer("Slow");
        phone.tap(checks, "tcp");
        row(checks.getWindow().getDecorView(), "Server").performClick();
        phone.answer("Berlin");
        // Asks the engine for another tcp check, of server index 1, while Berlin is shown.
        Vallevia.get().client().check(1, "tcp");
        // Waits in real time so a result has a chance to arrive, then pumps it through. No stage
        // or tick may appear.
        Thread.sleep(500);
        phone.pump();
        assertNull(phone.find(checks, "connect"));
        assertNull(phone.find(checks, "\u2713"));
        for (java.net.Socket socket : queued) socket.close();
        slow.close();
        checks.finish();

        Activity force = tool("Force");
        // The toggle is enabled only once the screen has loaded the engine's settings, so tapping
        // earlier could be lost.
        phone.until("the settings", () -> SettingsTest.toggle(force.getWindow().getDecorView(), "Ignore device gating").isEnabled());
        SettingsTest.toggle(force.getWindow().getDecorView(), "Ignore device gating").performClick();
        phone.until("gating sent", () -> "1".equals(setting("sub_ignore_gating")));
        phone.tap(force, "Flush DNS cache");
        phone.answer("Flush");
        phone.until("the flush", () -> "Done.".equals(ShadowToast.getTextOfLatestToast()));
        force.finish();

        // A rule is added so that "Delete all rules" has something to remove.
        Vallevia.get().client().addRule("block", "domain-suffix", "ads.example");
        Activity rescue = tool("Rescue");
        String before = Vallevia.get().client().hwid();
        phone.until("the device id", () -> phone.find(rescue, before) != null);
        phone.tap(rescue, before);
        assertEquals(before, Dialogs.clipboard(rescue));
        phone.tap(rescue, "New device id");
        phone.answer("Reset");
        phone.until("a new id", () -> !before.equals(hwid()));
        phone.tap(rescue, "Delete all rules");
        phone.answer("Delete");
        phone.until("the rules gone", () -> rules() == 0);
        phone.tap(rescue, "Export debug bundle");
        // peek leaves the intent in place for the get on the next line.
        phone.until("the bundle shared", () -> shadowOf(rescue).peekNextStartedActivity() != null);
        // The started activity wraps the share intent in EXTRA_INTENT, so the text is read from
        // the inner intent.
        Intent send = shadowOf(rescue).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(AboutActivity.deviceLine()));
        // The bundle must not carry the server link's user and address.
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).contains("id@127.0.0.1"));
    }

    /**
     * Returns null for a missing key or when the read fails, so a waiting until() keeps pumping.
     */
    String setting(String key) {
        try {
            for (String[] pair : Vallevia.get().client().settings()) if (pair[0].equals(key)) return pair[1];
        } catch (java.io.IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Returns "" when the engine cannot be read.
     */
    String hwid() { try { return Vallevia.get().client().hwid(); } catch (java.io.IOException e) { return ""; } }

    /**
     * Returns -1 when the read fails. That never equals 0, so a wait for no rules goes on.
     */
    int rules() { try { return Vallevia.get().client().rules().size(); } catch (java.io.IOException e) { return -1; } }
}
