/*
 * Exercises the tunnel from Home and the servers screen: adding links, picking, connecting and
 * disconnecting, failures, pings and the server sheet. It also covers notification actions,
 * network changes, revoke and the root service. A loopback ServerSocket opened before each test is
 * the reachable server, because connects to it complete through its listen backlog even though it
 * never accepts. refusedPort gives a port with nothing listening. add, servers and power drive the
 * UI, and the test checks the tun setup through ShadowTun.last and the engine through
 * Vallevia.get(). Every test closes the socket and the phone afterwards.
 */
package com.vallevia.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowTun;

/** Home's tunnel: servers added, picked, connected and dropped, and the service around them. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    final Phone phone = new Phone();
    HomeActivity home;
    ServerSocket server;

    @Before public void start() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        home = phone.start();
    }

    @After public void stop() throws Exception {
        server.close();
        phone.close();
    }

    /**
     * The text after # is what the rows and Home show, and the tests' waits for names such as
     * "Berlin" rely on it.
     */
    String link(int port, String name) { return "vless://id@127.0.0.1:" + port + "?type=tcp&security=none#" + name; }

    /** Adds a link through Add → prompt on the servers screen, which stays open. */
    Activity add(String link) throws Exception {
        // Home shows "Tap to open the list" once servers exist and "Add a subscription or a
        // server" before then, and either one opens the servers screen.
        phone.tap(home, phone.find(home, "Tap to open the list") != null ? "Tap to open the list" : "Add a subscription or a server");
        Activity list = phone.next(home);
        phone.tap(list, "Add");
        phone.answer("Add subscription");
        phone.type(link);
        phone.answer("Add");
        return list;
    }

    /** Taps the power button and grants the VPN consent. */
    void power() {
        phone.tap(home, "Connect or disconnect");
        // A consent request is only present when the connect still needs one, and with none only
        // the tap and pump happen.
        org.robolectric.shadows.ShadowActivity.IntentForResult consent = phone.asked(home);
        // Returning RESULT_OK to Home plays the user granting the consent.
        if (consent != null) shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null);
        phone.pump();
    }

    @Test public void addedLinkIsListedUnderManual() throws Exception {
        Activity list = add(link(server.getLocalPort(), "Berlin"));
        phone.until("the new row", () -> phone.find(list, "Berlin") != null);
        // Links added by hand are listed under a section titled Manual.
        assertNotNull(phone.find(list, "Manual"));
    }

    @Test public void pickedServerConnectsAndDisconnects() throws Exception {
        Activity list = add(link(server.getLocalPort(), "Berlin"));
        phone.until("the new row", () -> phone.find(list, "Berlin") != null);
        phone.item(list, "Berlin", false);
        // A short tap (false) picks the row, which closes the list and carries the pick back to
        // Home.
        assertTrue(list.isFinishing());
        phone.until("the pick on Home", () -> phone.find(home, "Berlin") != null);
        power();
        phone.until("Connected", () -> phone.find(home, "Connected") != null);
        // The tun address must have a /32 mask and a default route covering all of IPv4.
        assertEquals(32, ShadowTun.last.mask);
        assertTrue(ShadowTun.last.routes.contains("0.0.0.0/0"));
        assertNotNull(ShadowTun.last.configure);
        // Either clock format counts, so the uptime may read 00:00:01 or 0:01.
        phone.until("a running uptime", () -> phone.find(home, "00:00:01") != null || phone.find(home, "0:01") != null);
        power();
        phone.until("Disconnected", () -> phone.find(home, "Disconnected") != null);
        // Disconnecting must close the tun file descriptor that was handed out on connect.
        assertFalse(ShadowTun.isOpen(ShadowTun.last.fd));
    }

    @Test public void serverThatDoesNotAnswerShowsConnectionFailed() throws Exception {
        // Binding and then closing gives a port with nothing listening, so the connect is refused.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        Activity list = add(link(port, "Nowhere"));
        phone.until("the new row", () -> phone.find(list, "Nowhere") != null);
        phone.item(list, "Nowhere", false);
        phone.until("the pick on Home", () -> phone.find(home, "Nowhere") != null);
        power();
        phone.until("the failure dialog", () -> phone.find(phone.dialog(), "Connection failed") != null);
        assertNotNull(phone.find(home, "Disconnected"));
    }

    @Test public void failedConnectFromTheSheetIsShownBackOnHome() throws Exception {
        Activity list = add(link(refusedPort(), "Nowhere"));
        phone.leave(home);
        phone.until("the new row", () -> phone.find(list, "Nowhere") != null);
        // A long press (true) opens the row's sheet instead of picking the row.
        phone.item(list, "Nowhere", true);
        phone.answer("Connect");
        // The refusal is awaited in the engine's last error while Home is in the background.
        phone.until("the engine's refusal", () -> Vallevia.get().lastError().contains("Connection refused"));
        phone.back(list, home);
        // The failure dialog must be showing once Home is back in front.
        assertNotNull(phone.find(phone.dialog(), "Connection failed"));
    }

    /** Adds the links and waits until the servers screen lists the last name. */
    Activity servers(String name, String... links) throws Exception {
        Activity list = null;
        for (String each : links) {
            // Each add opens a fresh servers screen from Home, so the previous one is finished
            // first, and only the last stays open and is returned.
            if (list != null) list.finish();
            list = add(each);
        }
        // Copied into a local that is never reassigned, because the lambda below cannot use the
        // reassigned list.
        Activity shown = list;
        phone.until("the rows", () -> phone.find(shown, name) != null);
        return list;
    }

    int refusedPort() throws Exception {
        // try-with-resources closes the socket on return, leaving the port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) { return closed.getLocalPort(); }
    }

    @Test public void autoConnectsTheServerThatAnswers() throws Exception {
        Activity list = servers("Fast", link(refusedPort(), "Dead"), link(server.getLocalPort(), "Fast"));
        // A server picked by hand earlier does not outlast the fastest one's connect.
        phone.item(list, "Dead", false);
        phone.tap(home, "Dead");
        phone.item(phone.next(home), "Connects to the fastest server", false);
        phone.until("Auto on Home", () -> phone.find(home, "Fastest server") != null);
        power();
        // Waits for both Connected on Home and a selected server in the catalog, so the checks
        // below see the server that auto-connect chose.
        phone.until("Connected", () -> phone.find(home, "Connected") != null && Vallevia.get().catalog().selected() != null);
        assertNotNull(phone.find(home, "Fast"));
        assertNull(phone.find(home, "Dead"));
    }

    @Test public void latencyIsCheckedForAllASectionAndOneServer() throws Exception {
        Activity list = servers("Live", link(refusedPort(), "Dead"), link(server.getLocalPort(), "Live"));
        phone.tap(list, "Check speed");
        // The batch check counts as done once some row shows × and Live, at index 1, has a
        // non-negative ping.
        phone.until("the pings", () -> phone.find(list, "×") != null && Vallevia.get().ping(Vallevia.get().catalog().server(1)) >= 0);
        // Clearing the pings makes each later wait depend only on the check that follows it.
        Vallevia.get().forgetPings();
        phone.item(list, "Manual", true);
        phone.answer("Check ping");
        phone.until("the section's pings", () -> Vallevia.get().ping(Vallevia.get().catalog().server(1)) >= 0);
        Vallevia.get().forgetPings();
        phone.item(list, "Live", true);
        phone.answer("Ping");
        phone.until("one ping", () -> Vallevia.get().ping(Vallevia.get().catalog().server(1)) >= 0);
        // Dead, left out of the single ping, must read -2.
        assertEquals(-2, Vallevia.get().ping(Vallevia.get().catalog().server(0)));
    }

    @Test public void serverSheetCopiesEditsAndRemoves() throws Exception {
        String berlin = link(server.getLocalPort(), "Berlin");
        Activity list = servers("Berlin", berlin);
        phone.item(list, "Berlin", true);
        // The sheet must show the server's address and port.
        assertNotNull(phone.find(phone.dialog(), "127.0.0.1:" + server.getLocalPort()));
        phone.answer("Copy link");
        // Copy link must put exactly the original link on the clipboard.
        phone.until("the link copied", () -> berlin.equals(Dialogs.clipboard(list)));
        phone.item(list, "Berlin", true);
        phone.answer("Edit");
        phone.until("the edit prompt", () -> phone.find(phone.dialog(), "Edit server") != null);
        // The edit prompt takes a whole new link, and its name Paris must replace Berlin in the
        // list.
        phone.type(link(server.getLocalPort(), "Paris"));
        phone.answer("Save");
        phone.until("the edited row", () -> phone.find(list, "Paris") != null);
        phone.item(list, "Paris", true);
        phone.answer("Connect");
        phone.until("Connected", () -> "connected".equals(Vallevia.get().state()) && Vallevia.get().catalog().selected() != null);
        phone.item(list, "Paris", true);
        phone.answer("Disconnect");
        phone.until("Disconnected", () -> "idle".equals(Vallevia.get().state()));
        phone.item(list, "Paris", true);
        phone.answer("Remove");
        // Remove is answered twice, once for the sheet entry and once for its confirmation.
        phone.answer("Remove");
        phone.until("the row gone", () -> phone.find(list, "Paris") == null);
    }

    @Test public void pastedLinkIsAdded() throws Exception {
        phone.tap(home, "Add a subscription or a server");
        Activity list = phone.next(home);
        // Puts the link on the clipboard first, so Paste has something to read.
        Dialogs.copy(list, "link", link(server.getLocalPort(), "Pasted"));
        phone.tap(list, "Paste");
        phone.until("the pasted row", () -> phone.find(list, "Pasted") != null);
    }

    /** Fires the notification action with the given label. */
    void action(Service service, String label) {
        // Reads the last foreground notification, so the service must already have posted one.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        for (Notification.Action action : shown.actions) {
            // contentEquals compares the label with the action's CharSequence title character by
            // character.
            if (label.contentEquals(action.title)) {
                // Replays the intent saved in the action's PendingIntent through startService, as
                // a tap on the button would.
                phone.app.startService(shadowOf(action.actionIntent).getSavedIntent());
                phone.pump();
                return;
            }
        }
        // A missing label fails the test with that label in the message.
        throw new AssertionError("no action " + label);
    }

    String notificationText(Service service) {
        // The status is the EXTRA_TEXT of the last foreground notification, such as "Connected" or
        // "Paused".
        return String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    void connected() throws Exception {
        Activity list = servers("Berlin", link(server.getLocalPort(), "Berlin"));
        phone.item(list, "Berlin", false);
        power();
        phone.until("Connected", () -> phone.find(home, "Connected") != null);
    }

    @Test public void notificationPausesResumesAndStops() throws Exception {
        connected();
        Service service = phone.services.get(ValleviaVpnService.class).get();
        phone.until("the connected notification", () -> "Connected".equals(notificationText(service)));
        // The notification's content intent must open HomeActivity.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        action(service, "Pause");
        phone.until("the paused notification", () -> "Paused".equals(notificationText(service)));
        // Pause takes the tunnel down, so Home shows Disconnected while the notification reads
        // Paused.
        phone.until("the tunnel down", () -> phone.find(home, "Disconnected") != null);
        action(service, "Resume");
        phone.until("Connected again", () -> phone.find(home, "Connected") != null);
        action(service, "Stop");
        // Stop must end the service on its own, and then the engine stops.
        assertTrue(shadowOf(service).isStoppedBySelf());
        phone.until("the engine stopped", () -> !Engine.isRunning());
    }

    @Test public void networkChangeAndRevokeReachTheEngine() throws Exception {
        connected();
        ValleviaVpnService service = (ValleviaVpnService) phone.services.get(ValleviaVpnService.class).get();
        // Wi-Fi and then mobile makes two changes of the active network, and the engine's log must
        // then show a NETWORK command.
        network(service, android.net.ConnectivityManager.TYPE_WIFI);
        network(service, android.net.ConnectivityManager.TYPE_MOBILE);
        phone.until("NETWORK sent", () -> engineLog().contains("> NETWORK"));
        // Calling onRevoke directly plays the system withdrawing the VPN, which must disconnect
        // the engine, as DISCONNECT in its log shows.
        service.onRevoke();
        phone.until("Disconnected", () -> phone.find(home, "Disconnected") != null);
        assertTrue(engineLog().contains("> DISCONNECT"));
    }

    void network(Service service, int type) {
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED);
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) service.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Sets the active network before the broadcast, so code that reacts to it reads the same
        // info as the extra carries.
        shadowOf(manager).setActiveNetworkInfo(info);
        phone.app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, info));
        // Advances the main looper 100 ms, so delayed work posted in answer to the broadcast runs
        // before the method returns.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    String engineLog() {
        // An IOException reads as an empty log, which keeps a polled condition false instead of
        // throwing.
        try { return Vallevia.get().client().logs(); } catch (java.io.IOException e) { return ""; }
    }

    @Test public void rootServiceOpensTheTunThroughTheRootHelper() throws Exception {
        Activity list = servers("Berlin", link(server.getLocalPort(), "Berlin"));
        phone.item(list, "Berlin", false);
        // Below Android 4.0 the engine is hosted by the root service instead.
        phone.stopServices();
        phone.app.startService(new Intent(ServiceCore.ACTION_START).setClassName(phone.app, "com.vallevia.droid.ValleviaRootService"));
        phone.until("the engine under the root service", () -> phone.services.containsKey(ValleviaRootService.class) && Engine.isRunning());
        try {
            RootHelper.start(phone.app);
            // Reaching this line means a helper started on a host that has none, so the test
            // fails.
            throw new AssertionError("no root helper is built for this host");
        } catch (java.io.IOException expected) {
            assertTrue(expected.getMessage().contains("root helper"));
        }
        Vallevia.get().connect(null);
        phone.until("the failure dialog", () -> phone.find(phone.dialog(), "Connection failed") != null);
        // The dialog must name the missing helper as the cause.
        assertNotNull(phone.find(phone.dialog(), "no root helper runs on this device"));
        // A helper su had started goes with the service.
        Process helper = new ProcessBuilder("sleep", "60").start();
        java.lang.reflect.Field process = RootHelper.class.getDeclaredField("process");
        process.setAccessible(true);
        // Placed in RootHelper's private static process field, this is the process that stopping
        // the services must end.
        process.set(null, helper);
        phone.stopServices();
        // waitFor returns true only if the process exits within five seconds, so a helper left
        // running fails the test.
        assertTrue(helper.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
    }
}
