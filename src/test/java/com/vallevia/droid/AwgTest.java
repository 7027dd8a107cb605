/*
 * Drives the app through Phone: each test starts on the server list opened from Home and adds a
 * config whose endpoint is a loopback UDP peer that echoes every datagram. Each test waits with
 * phone.until for the dialogs, toasts, files and engine states it expects. ShadowTun records the
 * last tun opened, and the tests check its address, MTU, DNS and fd against the config. The peer,
 * Home and the list are fields shared by every test and are closed after each one.
 */
package com.vallevia.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.ShadowTun;

/** The native AmneziaWG profile: saved, started, stopped, probed, edited, removed, and bundles. */
@RunWith(RobolectricTestRunner.class)
public class AwgTest {
    final Phone phone = new Phone();
    HomeActivity home;
    Activity list;
    DatagramSocket peer;

    @Before public void start() throws Exception {
        // Port 0 lets the system pick a free port, which conf() reads for the Endpoint.
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The peer echoes what it is sent.
        Thread echo = new Thread(() -> {
            byte[] buffer = new byte[1500];
            while (!peer.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    peer.receive(packet);
                    // receive sets the sender's address on the packet, so sending the same packet
                    // returns it to the sender.
                    peer.send(packet);
                } catch (java.io.IOException closed) {
                    // The close in stop() makes receive throw, which ends the thread.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM running after the tests.
        echo.setDaemon(true);
        echo.start();
        home = phone.start();
        phone.tap(home, "Add a subscription or a server");
        list = phone.next(home);
    }

    @After public void stop() {
        peer.close();
        phone.close();
    }

    String conf(String mtu) {
        // Only the MTU changes between calls, so a test can tell which config reached the tun by
        // its MTU.
        return "[Interface]\nPrivateKey = cHJpdmF0ZQ==\nAddress = 10.8.0.2/32\nDNS = 9.9.9.9\nMTU = " + mtu + "\nJc = 4\n\n"
                + "[Peer]\nPublicKey = cHVibGlj\nEndpoint = 127.0.0.1:" + peer.getLocalPort() + "\nAllowedIPs = 0.0.0.0/0\n";
    }

    File profile() { return new File(phone.app.getFilesDir(), "awg/vallevia.conf"); }

    void paste(String text) {
        // The text goes on the clipboard first, then the list's Add menu pastes it.
        Dialogs.copy(list, "config", text);
        phone.tap(list, "Add");
        phone.answer("Paste from clipboard");
    }

    @Test public void pastedConfigStartsStopsAndAnInvalidOneIsRefused() throws Exception {
        paste(conf("1280"));
        phone.until("the profile started", () -> profile().isFile() && phone.find(home, "Connected") != null);
        assertNotNull(phone.find(home, "AmneziaWG profile"));
        assertEquals("10.8.0.2", ShadowTun.last.address);
        assertEquals(1280, ShadowTun.last.mtu);
        assertTrue(ShadowTun.last.dns.contains("9.9.9.9"));
        phone.tap(home, "Connect or disconnect");
        phone.until("stopped", () -> phone.find(home, "Disconnected") != null);
        assertFalse(ShadowTun.isOpen(ShadowTun.last.fd));

        // The same config without its PrivateKey line must be refused, and the saved profile must
        // keep the earlier config byte for byte.
        paste(conf("1280").replace("PrivateKey = cHJpdmF0ZQ==\n", ""));
        phone.until("the refusal", () -> phone.find(phone.dialog(), "missing PrivateKey in [Interface]") != null);
        assertEquals(conf("1280"), new String(Files.readAllBytes(profile().toPath()), StandardCharsets.UTF_8));
    }

    @Test public void peerThatNeverAnswersShowsTheFailure() throws Exception {
        // Bound and then closed, so its port almost surely has nothing listening on it.
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        silent.close();
        paste(conf("1280").replace(":" + peer.getLocalPort(), ":" + silent.getLocalPort()));
        phone.until("the failure dialog", () -> phone.find(phone.dialog(), "Connection failed") != null);
        assertNotNull(phone.find(phone.dialog(), "AmneziaWG server does not answer: check the endpoint, port, keys and whether UDP is blocked"));
        assertNotNull(phone.find(home, "Disconnected"));
    }

    @Test public void rowMenuProbesEditsAndRemoves() throws Exception {
        paste(conf("1280"));
        phone.until("the profile running", () -> "connected".equals(Vallevia.get().state()));
        phone.item(list, "AmneziaWG", true);
        phone.answer("Check ping");
        phone.until("the probe", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(" ms"));
        phone.item(list, "AmneziaWG", true);
        phone.answer("Edit config");
        phone.type(conf("1380"));
        phone.answer("Save");
        phone.until("saved", () -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new String(Files.readAllBytes(profile().toPath()), StandardCharsets.UTF_8).contains("MTU = 1380"));
        // Picking the row makes the profile Home's choice again.
        Vallevia.get().selectServer();
        phone.item(list, "AmneziaWG", false);
        assertTrue(list.isFinishing());
        assertEquals(Prefs.BACKEND_AWG, Prefs.selectedBackend());
        assertNotNull(phone.find(home, "AmneziaWG profile"));
        phone.item(list, "AmneziaWG", true);
        phone.answer("Remove");
        // The second Remove answers the prompt the first one opens.
        phone.answer("Remove");
        phone.until("removed", () -> !profile().exists() && "idle".equals(Vallevia.get().state()));
        // With the profile gone, the selected backend falls back to the server.
        assertEquals(Prefs.BACKEND_SERVER, Prefs.selectedBackend());
    }


    @Test public void bundleAndConfigFilesAreImported() throws Exception {
        // A .vpn file with no AmneziaWG config must show the error, while a valid one must start.
        phone.importFile(list, "broken.vpn", "vpn://not-a-config");
        phone.until("the bundle's error", () -> phone.find(phone.dialog(), "the file holds no AmneziaWG configuration") != null);
        phone.importFile(list, "profile.vpn", conf("1280"));
        phone.until("the bundle started", () -> profile().isFile() && "connected".equals(Vallevia.get().state()));
        Vallevia.get().disconnect(null);
        phone.until("stopped", () -> "idle".equals(Vallevia.get().state()));
        phone.importFile(list, "office.conf", conf("1400"));
        // MTU 1400 marks the tun as opened from office.conf, not from the earlier 1280 profile.
        phone.until("the config started", () -> ShadowTun.last != null && ShadowTun.last.mtu == 1400);
    }
}
