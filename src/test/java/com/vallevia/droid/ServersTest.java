/*
 * Drives the servers screen under Robolectric, reached from Home's "Add a subscription or a
 * server". The tests cover subscriptions served by a local Feed, file and clipboard imports, the
 * QR scanner, search, sort, folding and the section menus. Server links point at a loopback
 * ServerSocket. feed() builds a Feed whose /sub body is the links, joined by newlines and
 * base64-encoded, along with usage, expiry and support headers. Results show up only after
 * pumping, so tests wait on visible text through shows() and until(). Teardown closes the feed,
 * the socket and the phone, in that order.
 */
package com.vallevia.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** The servers screen: subscriptions, imports, the QR scanner, sections, search and sort. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * JUnit builds a new instance for each test, so each test has its own Phone and app state.
     */
    final Phone phone = new Phone();
    HomeActivity home;
    Activity list;
    ServerSocket server;
    Feed feed;

    @Before public void start() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        home = phone.start();
        phone.tap(home, "Add a subscription or a server");
        list = phone.next(home);
    }

    @After public void stop() throws Exception {
        if (feed != null) feed.close();
        server.close();
        phone.close();
    }

    /**
     * A trojan link with tls to the local socket. The name after "#" is the one the list shows.
     */
    String link(String name) { return "trojan://pw@127.0.0.1:" + server.getLocalPort() + "?security=tls#" + name; }

    /**
     * Takes the screen's Add menu, chooses "Add subscription", types the URL and confirms in the
     * dialog.
     */
    void add(String text) {
        phone.tap(list, "Add");
        phone.answer("Add subscription");
        phone.type(text);
        phone.answer("Add");
    }

    void shows(String text) { phone.until(text, () -> phone.find(list, text) != null); }

    Feed feed(boolean tls, String... links) throws Exception {
        Feed f = new Feed(tls);
        // The body is base64 of the links joined by "\n".
        f.bodies.put("/sub", Base64.getEncoder().encodeToString(String.join("\n", links).getBytes(StandardCharsets.UTF_8)));
        // Expiry in epoch seconds, 30 days ahead: 30 × 86400 = 2,592,000 s.
        long expire = System.currentTimeMillis() / 1000 + 30 * 86400;
        // Upload and download of 1073741824 bytes each, and a total ten times that: 10 ×
        // 1073741824 = 10737418240.
        f.headers.put("subscription-userinfo", "upload=1073741824; download=1073741824; total=10737418240; expire=" + expire);
        f.headers.put("support-url", "https://support.example/help");
        return f;
    }

    @Test public void subscriptionsOverHttpsAndHttpAreListedAndRefreshed() throws Exception {
        feed = feed(true, link("Alpha"), link("Beta"));
        Feed.trustIn(Paths.caBundle(phone.app));
        add(feed.url("/sub"));
        shows("Beta");
        shows("localhost");
        assertTrue(((TextView) phone.find(list, "localhost")).getParent() != null);
        // The usage line is usage, "  •  ", then expiry, computed against the current time in
        // seconds. The wait also needs the total to have been parsed from the header.
        phone.until("usage and expiry", () -> Vallevia.get().catalog().sub(0).total == 10737418240L
                && phone.find(list, ServerList.usage(Vallevia.get().catalog().sub(0), 0) + "  •  "
                + ServerList.expiry(Vallevia.get().catalog().sub(0).expire, System.currentTimeMillis() / 1000, 0)) != null);

        try (Feed plain = feed(false, link("Gamma"))) {
            add(plain.url("/sub"));
            // Adding the plain-http subscription brings up a dialog that has to be answered with
            // Import.
            phone.answer("Import");
            shows("Gamma");
            // The new body is not base64, so plain lines are read as well.
            plain.bodies.put("/sub", link("Gamma") + "\n" + link("Delta"));
            phone.item(list, "127.0.0.1", true);
            phone.answer("Refresh now");
            shows("Delta");
        }
        // Now the https feed serves only Epsilon, and the screen's Refresh fetches it again.
        feed.bodies.put("/sub", Base64.getEncoder().encodeToString(link("Epsilon").getBytes(StandardCharsets.UTF_8)));
        phone.tap(list, "Refresh");
        shows("Epsilon");
        phone.item(list, "localhost", true);
        phone.answer("Subscription details");
        // The details text is the URL, a blank line, the usage line, a blank line, then the
        // support URL.
        assertNotNull(phone.find(phone.dialog(), feed.url("/sub") + "\n\n" + ServerList.usage(Vallevia.get().catalog().sub(0), 0)
                + "  •  " + ServerList.expiry(Vallevia.get().catalog().sub(0).expire, System.currentTimeMillis() / 1000, 0)
                + "\n\nhttps://support.example/help"));
    }


    @Test public void filesAreImportedByTheirKind() throws Exception {
        // A file of links imports its servers.
        phone.importFile(list, "servers.txt", link("One") + "\n" + link("Two") + "\n");
        shows("Two");
        feed = feed(true, link("Three"));
        Feed.trustIn(Paths.caBundle(phone.app));
        // A file whose content is a feed URL imports it as a subscription.
        phone.importFile(list, "subscription.txt", feed.url("/sub"));
        shows("Three");
        // A subscription URL saved with a byte order mark is still a subscription.
        feed.bodies.put("/marked", Base64.getEncoder().encodeToString(link("Four").getBytes(StandardCharsets.UTF_8)));
        phone.importFile(list, "marked.txt", "\uFEFF" + feed.url("/marked"));
        shows("Four");
    }

    @Test public void searchFilterSortAndFold() throws Exception {
        phone.importFile(list, "servers.txt", link("Bravo") + "\n" + link("Alpha") + "\n");
        feed = feed(true, link("Charlie"));
        Feed.trustIn(Paths.caBundle(phone.app));
        add(feed.url("/sub"));
        shows("Charlie");
        android.widget.EditText search = Phone.first(list.getWindow().getDecorView(), android.widget.EditText.class);
        // "alp" finds "Alpha", so the search ignores case.
        search.setText("alp");
        phone.pump();
        assertNotNull(phone.find(list, "Alpha"));
        assertNull(phone.find(list, "Bravo"));
        search.setText("");
        // Tapping the "localhost" heading shows only that section.
        phone.tap(list, "localhost");
        assertNull(phone.find(list, "Alpha"));
        assertNotNull(phone.find(list, "Charlie"));
        phone.tap(list, "All");
        // With the default order, rows follow the file: Bravo above Alpha.
        assertTrue(rowTop("Bravo") < rowTop("Alpha"));
        phone.tap(list, "Sort");
        phone.answer("By name");
        // Choosing "By name" is stored as sort mode 2.
        assertEquals(2, Prefs.sortMode());
        assertTrue(rowTop("Alpha") < rowTop("Bravo"));
        // Tapping the Manual section row hides its servers. Tapping it again shows them.
        phone.item(list, "Manual", false);
        assertNull(phone.find(list, "Alpha"));
        phone.item(list, "Manual", false);
        assertNotNull(phone.find(list, "Alpha"));
    }

    /**
     * Climbs from the text to the ListView's child row and returns that row's top in pixels. It
     * throws NullPointerException if no view shows the text.
     */
    int rowTop(String text) {
        android.view.View view = phone.find(list, text);
        while (!(view.getParent() instanceof android.widget.ListView)) view = (android.view.View) view.getParent();
        return view.getTop();
    }

    @Test public void sectionMenuEditsMovesAndRemoves() throws Exception {
        phone.importFile(list, "servers.txt", link("Manual one") + "\n");
        feed = feed(true, link("Charlie"));
        feed.headers.put("profile-web-page-url", "https://panel.example/account");
        Feed.trustIn(Paths.caBundle(phone.app));
        add(feed.url("/sub"));
        shows("Charlie");
        phone.item(list, "localhost", true);
        phone.answer("Check ping");
        // Only the long-pressed section is checked, so the manual server's ping stays at -2.
        phone.until("the section's ping", () -> Vallevia.get().ping(named("Charlie")) >= 0);
        assertEquals(-2, Vallevia.get().ping(named("Manual one")));
        phone.item(list, "localhost", true);
        phone.answer("Account page");
        // Account page opens the URL from the profile-web-page-url header.
        assertEquals("https://panel.example/account", shadowOf(list).getNextStartedActivity().getDataString());
        phone.item(list, "localhost", true);
        phone.answer("Support");
        assertEquals("https://support.example/help", shadowOf(list).getNextStartedActivity().getDataString());

        phone.item(list, "localhost", true);
        phone.answer("Edit details");
        Activity edit = phone.next(list);
        // The edit fields in tree order: 0 name, 1 address, 2 headers.
        java.util.List<android.view.View> fields = Phone.all(edit.getWindow().getDecorView(), v -> v instanceof android.widget.EditText);
        ((android.widget.EditText) fields.get(1)).setText("");
        phone.tap(edit, "Save");
        assertEquals("Address is required", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) fields.get(0)).setText("Renamed");
        ((android.widget.EditText) fields.get(1)).setText(feed.url("/sub"));
        ((android.widget.EditText) fields.get(2)).setText("X-Token: abc");
        phone.tap(edit, "Save");
        phone.until("the edit saved", edit::isFinishing);
        shows("Renamed");
        phone.tap(list, "Refresh");
        // Waits until the feed has seen the header value "abc" on a /sub request.
        phone.until("the header sent", () -> "abc".equals(feed.seen.get("/sub")));

        phone.item(list, "Renamed", true);
        phone.answer("Move up");
        // Checks only what the catalog order becomes: its first entry is 0 after "Move up" and -1
        // after "Move down".
        phone.until("the moved section", () -> Vallevia.get().catalog().order.length > 0 && Vallevia.get().catalog().order[0] == 0);
        phone.item(list, "Renamed", true);
        phone.answer("Move down");
        phone.until("the section back", () -> Vallevia.get().catalog().order[0] == -1);
        phone.item(list, "Renamed", true);
        phone.answer("Remove");
        // The second Remove confirms the first.
        phone.answer("Remove");
        phone.until("the subscription gone", () -> phone.find(list, "Charlie") == null);
        phone.item(list, "Manual", true);
        phone.answer("Delete all servers");
        phone.answer("Delete");
        shows("No servers yet");
    }

    static Model.Server named(String remark) {
        for (Model.Server server : Vallevia.get().catalog().servers) if (server.remark.equals(remark)) return server;
        // A missing remark fails the test rather than returning null.
        throw new AssertionError("no server " + remark);
    }

    @Test public void firstRunBoxPastesAddsAndCopiesTheDeviceId() throws Exception {
        shows("No servers yet");
        // The id must be non-empty, or find would match an empty text.
        phone.until("the device id", () -> !Vallevia.get().hwid().isEmpty() && phone.find(list, Vallevia.get().hwid()) != null);
        phone.tap(list, Vallevia.get().hwid());
        assertEquals(Vallevia.get().hwid(), Dialogs.clipboard(list));
        assertNotNull(phone.find(list, "Device ID copied"));
        // Dialogs.copy puts text with no server in it on the clipboard, so Paste has to refuse it.
        Dialogs.copy(list, "text", "Nothing to import here.");
        // The tap searches from the box's root view, so its Paste button is found.
        phone.tap(phone.find(list, "No servers yet").getRootView(), "Paste");
        phone.until("the refusal", () -> ShadowDialog.getLatestDialog() != null && phone.find(phone.dialog(), "No server Vallevia can run was found in this content.") != null);
        Dialogs.copy(list, "link", link("From the clipboard"));
        phone.tap(phone.find(list, "No servers yet").getRootView(), "Paste");
        shows("From the clipboard");
    }

    @Test public void scannedQrCodeIsImported() throws Exception {
        // Camera feature, permission and one back-facing camera at index 0 let the scanner open a
        // camera.
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(phone.app).grantPermissions(android.Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        phone.tap(list, "Add");
        phone.answer("QR code");
        // The scanner is started for a result, and its intent is later used to hand the result
        // back.
        Intent scan = shadowOf(list).getNextStartedActivityForResult().intent;
        QrScanActivity scanner = phone.open(QrScanActivity.class, scan);
        // The test hands the preview surface's holder to the scanner itself.
        scanner.surfaceCreated(Phone.first(scanner.getWindow().getDecorView(), SurfaceView.class).getHolder());
        // The camera field is read by reflection after the revisit, so it holds the camera taken
        // back on resume.
        java.lang.reflect.Field field = QrScanActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        // A pause that leaves the preview surface in place gives the camera back on resume.
        phone.revisit(scanner);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An unreadable frame keeps the scanner open.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        Thread.sleep(500);
        phone.pump();
        assertTrue(!scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(link("Scanned"), size.width, size.height));
        phone.until("the scan", scanner::isFinishing);
        // The scanner's result code and intent are passed back to the list, as the system would do
        // for the request.
        shadowOf(list).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        phone.pump();
        shows("Scanned");
    }

    /** A camera preview frame (NV21) showing the text as a QR code. */
    static byte[] frame(String text, int width, int height) throws Exception {
        // The code is drawn 40 pixels smaller than the short side, leaving a quiet margin.
        int side = Math.min(width, height) - 40;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 leaves the chroma bytes neutral. Only the first width × height luma bytes are
        // overwritten below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            // Centres the code. For 640×480, side 440 gives offsets of 100 in x and 20 in y.
            int cx = x - (width - side) / 2, cy = y - (height - side) / 2;
            boolean dark = cx >= 0 && cy >= 0 && cx < side && cy < side && code.get(cx, cy);
            // Dark modules get luma 0 and everything else 255.
            frame[y * width + x] = (byte) (dark ? 0 : 255);
        }
        return frame;
    }
}
