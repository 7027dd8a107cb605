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
import android.widget.TextView;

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
        home = phone.launch();
        phone.until("the engine", () -> phone.find(home, "Disconnected") != null);
    }

    @After public void stop() throws Exception {
        server.close();
        phone.close();
    }

    String link(int port, String name) { return "vless://id@127.0.0.1:" + port + "?type=tcp&security=none#" + name; }

    /** Adds a link through Add → prompt on the servers screen, which stays open. */
    Activity add(String link) throws Exception {
        phone.tap(home, "Add a subscription or a server");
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
        Intent consent = shadowOf(home).getNextStartedActivityForResult() == null ? null : shadowOf(home).getNextStartedActivity();
        if (consent != null) shadowOf(home).receiveResult(consent, Activity.RESULT_OK, null);
        phone.pump();
    }

    @Test public void addedLinkIsListedUnderManual() throws Exception {
        Activity list = add(link(server.getLocalPort(), "Berlin"));
        phone.until("the new row", () -> phone.find(list, "Berlin") != null);
        assertNotNull(phone.find(list, "Manual"));
    }

    @Test public void pickedServerConnectsAndDisconnects() throws Exception {
        Activity list = add(link(server.getLocalPort(), "Berlin"));
        phone.until("the new row", () -> phone.find(list, "Berlin") != null);
        phone.item(list, "Berlin", false);
        assertTrue(list.isFinishing());
        phone.until("the pick on Home", () -> phone.find(home, "Berlin") != null);
        power();
        phone.until("Connected", () -> phone.find(home, "Connected") != null);
        assertEquals(32, ShadowTun.last.mask);
        assertTrue(ShadowTun.last.routes.contains("0.0.0.0/0"));
        assertNotNull(ShadowTun.last.configure);
        phone.until("a running uptime", () -> phone.find(home, "00:00:01") != null || phone.find(home, "0:01") != null);
        power();
        phone.until("Disconnected", () -> phone.find(home, "Disconnected") != null);
        assertFalse(ShadowTun.isOpen(ShadowTun.last.fd));
    }

    @Test public void serverThatDoesNotAnswerShowsConnectionFailed() throws Exception {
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
}
