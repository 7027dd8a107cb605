/*
 * Drives the Settings screen and the screens it opens through the Phone helper under Robolectric.
 * Each change is checked on screen and where it lands: engine settings read back through the
 * client, Prefs flags, backup files, logs and statistics. Each test starts from a fresh Home, taps
 * Settings and waits until the engine's switches are enabled, then closes the phone afterwards.
 * The helpers find a switch by its content description, read one engine setting by key, and flip a
 * switch and then run the queued main-thread work. Waits go through phone.until, which polls a
 * condition until it is true.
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
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings, backups, About, the logs and the statistics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own Phone and its own home
     * and settings screens.
     */
    final Phone phone = new Phone();
    HomeActivity home;
    Activity settings;

    @Before public void start() throws Exception {
        home = phone.start();
        phone.tap(home, "Settings");
        settings = phone.next(home);
        // The switches stay disabled until the engine's settings arrive, so every test starts only
        // after that and never clicks a disabled view.
        phone.until("the engine's settings", () -> toggle("Connect at startup").isEnabled());
    }

    @After public void stop() { phone.close(); }

    Toggle toggle(String title) { return toggle(settings.getWindow().getDecorView(), title); }

    static Toggle toggle(View view, String title) {
        // String.valueOf turns a missing content description into "null", so only Toggles whose
        // description equals the title exactly match.
        List<View> found = Phone.all(view, v -> v instanceof Toggle && title.equals(String.valueOf(v.getContentDescription())));
        // The first match in Phone.all's order wins, and no match gives null. Callers that go
        // straight on to isEnabled or performClick then fail with a NullPointerException.
        return found.isEmpty() ? null : (Toggle) found.get(0);
    }

    String setting(String key) throws Exception {
        // Asks the engine for all its settings on every call and scans the key/value pairs. The
        // first pair with a matching key gives the value, and a missing key gives null.
        for (String[] pair : Vallevia.get().client().settings()) if (pair[0].equals(key)) return pair[1];
        return null;
    }

    void flip(String title) {
        // The click only posts its work, and pump runs it before the next step looks at the
        // result.
        toggle(title).performClick();
        phone.pump();
    }

    @Test public void engineSettingsAreSentAndReadBack() throws Exception {
        flip("Connect at startup");
        flip("Reconnect automatically");
        // The two flips must leave auto_connect at "1" and auto_reconnect at "0" in the engine.
        phone.until("the switches sent", () -> "1".equals(get("auto_connect")) && "0".equals(get("auto_reconnect")));
        phone.tap(settings, "Reconnect attempts");
        phone.answer("5");
        // Answering "5" shows on the row as "5 attempts" and is checked in the engine as "5"
        // further down.
        phone.until("the attempts", () -> phone.find(settings, "5 attempts") != null);
        phone.tap(settings, "Update subscriptions");
        phone.answer(Tr.hours(6));
        // The hours are picked by the label Tr.hours(6) and must reach the engine as the plain
        // number "6" under sub_refresh_hours.
        phone.until("the hours", () -> "6".equals(get("sub_refresh_hours")));
        phone.tap(settings, "DNS");
        phone.type("8.8.8.8");
        phone.answer("Save");
        phone.until("the DNS", () -> phone.find(settings, "8.8.8.8") != null);
        // Two addresses pasted on two lines reach the engine as one value, not as a second command.
        phone.tap(settings, "DNS");
        phone.type("1.1.1.1\n9.9.9.9");
        phone.answer("Save");
        phone.until("one value", () -> "1.1.1.1 9.9.9.9".equals(get("dns_upstream")));
        assertEquals("5", setting("reconnect_max_attempts"));
        phone.revisit(settings);
        // Reopening re-reads the switches from the engine, so their states here come from it and
        // not from the earlier clicks.
        phone.until("read back", () -> toggle("Connect at startup").isChecked() && !toggle("Reconnect automatically").isChecked());

        // A switch that the engine takes after a reload failed is answered with the screen still up.
        // The bad token is written only once the worker holds, so no earlier work reads it.
        java.util.concurrent.CountDownLatch holding = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        File token = Paths.token(phone.app);
        byte[] good = Files.readAllBytes(token.toPath());
        // This job blocks the worker on held, so work queued after it waits, and holding tells the
        // test that the block has begun.
        Vallevia.get().run(false, control -> { holding.countDown(); try { held.await(); } catch (InterruptedException e) { } return null; }, null);
        assertTrue(holding.await(10, java.util.concurrent.TimeUnit.SECONDS));
        Files.write(token.toPath(), "00000000\n".getBytes(StandardCharsets.UTF_8));
        phone.revisit(settings);
        // Queued after the revisit, this job puts the saved token bytes back, so work queued after
        // it reads the good token again.
        Vallevia.get().run(false, control -> { Files.write(token.toPath(), good); return null; }, null);
        flip("Reconnect automatically");
        held.countDown();
        boolean[] answered = {false};
        // This empty job's callback sets answered, and the test treats it as the sign that the
        // work queued before it has finished.
        Vallevia.get().run(false, control -> null, (unused, failure) -> answered[0] = true);
        phone.until("the switch answered", () -> answered[0]);
        // The first flip left auto_reconnect at "0", so the second flip must leave it at "1".
        assertEquals("1", setting("auto_reconnect"));
        phone.revisit(settings);
        phone.until("the engine's settings again", () -> toggle("Try another server").isEnabled());

        // A value the engine does not take rolls the switch back.
        Engine.stop(5000);
        // With the engine stopped, the switch still turns on at once, as the next line checks.
        // Only later does it turn back off, with a toast.
        toggle("Try another server").performClick();
        assertTrue(toggle("Try another server").isChecked());
        phone.until("the switch rolled back", () -> !toggle("Try another server").isChecked() && ShadowToast.getLatestToast() != null);
    }

    String get(String key) {
        // Catches every failure and returns null, so the call fits inside phone.until's condition,
        // where null reads as not yet.
        try { return setting(key); } catch (Exception e) { return null; }
    }

    @Test public void quickConnectSnowAndTheThemeRow() throws Exception {
        flip("Quick connect");
        assertTrue(Prefs.autoServer());
        flip("Falling snow");
        assertTrue(Prefs.snow());
        phone.revisit(home);
        assertNotNull(Phone.first(home.getWindow().getDecorView(), FallField.class));
        phone.tap(settings, "Theme");
        assertEquals(ThemesActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    Intent picked(int request) {
        // Takes the next activity started for a result and checks its request code: 51 for the
        // export picker and 52 for the restore picker.
        org.robolectric.shadows.ShadowActivity.IntentForResult next = phone.asked(settings);
        assertEquals(request, next.requestCode);
        return next.intent;
    }

    @Test public void backupIsExportedAndRestored() throws Exception {
        // Port 0 lets the system choose a free loopback port, and the listen backlog of 50 lets
        // connects complete even though nothing accepts them.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String link = "vless://id@127.0.0.1:" + server.getLocalPort() + "#Kept";
        Vallevia.get().client().addServer(link);
        phone.tap(settings, "Backup");
        // The same label is answered twice, once for the menu entry and once for the dialog that
        // follows it.
        phone.answer("Export backup");
        phone.answer("Export backup");
        phone.until("the picker", () -> shadowOf(settings).peekNextStartedActivity() != null);
        Intent save = picked(51);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        File saved = new File(phone.app.getCacheDir(), "picked.vallevia");
        // Returns the picker's result as if the user chose a file in the app's cache directory,
        // and the export writes there.
        shadowOf(settings).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        phone.pump();
        assertNotNull(phone.find(phone.dialog(), "Backup saved"));
        // The saved text must hold the server as a line of "SRV -1 " followed by its link.
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("SRV -1 " + link));

        // With the only server deleted, a later list of exactly one server named Kept can come
        // only from the restore.
        Vallevia.get().client().deleteServer(0);
        File other = new File(phone.app.getCacheDir(), "notes.txt");
        Files.write(other.toPath(), "shopping list".getBytes(StandardCharsets.UTF_8));
        phone.tap(settings, "Backup");
        phone.answer("Restore backup");
        shadowOf(settings).receiveResult(picked(52), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
        phone.pump();
        assertNotNull(phone.find(phone.dialog(), "Not a vallevia backup"));
        phone.tap(settings, "Backup");
        phone.answer("Restore backup");
        shadowOf(settings).receiveResult(picked(52), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        phone.pump();
        phone.answer("Replace");
        phone.until("the restore", () -> phone.find(phone.dialog(), "Configuration restored") != null);
        phone.until("the server back", () -> Vallevia.get().catalog().servers.size() == 1
                && Vallevia.get().catalog().servers.get(0).remark.equals("Kept"));
        server.close();
    }

    @Test public void aboutTurnsTheDeveloperMenuOnAndItsHeadingOff() throws Exception {
        phone.tap(settings, "About");
        Activity about = phone.next(settings);
        assertNotNull(phone.find(about, "Vallevia"));
        assertNotNull(phone.find(about, AboutActivity.deviceLine()));
        // Seven taps on the "1.0" text turn the dev_menu flag on.
        for (int i = 0; i < 7; i++) phone.tap(about, "1.0");
        assertTrue(Prefs.flag("dev_menu", false));
        about.finish();
        phone.revisit(settings);
        phone.until("the developer menu", () -> phone.find(settings, "Developer settings") != null);
        TextView heading = null;
        // Five clicks on the heading turn the menu off again, and the heading is looked up afresh
        // before each click.
        for (int i = 0; i < 5; i++) {
            heading = (TextView) phone.find(settings, "Developer settings");
            heading.performClick();
        }
        phone.pump();
        assertNull(phone.find(settings, "Developer settings"));
        assertFalse(Prefs.flag("dev_menu", false));
    }

    @Test public void logsShowTheEngineAndTheAppFilterAndLeaveRedacted() throws Exception {
        // Logs a line that holds a private key, so the filter and the redaction below have
        // something to match.
        Log.w("vallevia", "retry after a timeout, PrivateKey = secret");
        phone.tap(settings, "System Logs");
        Activity logs = phone.next(settings);
        TextView text = (TextView) Phone.first(logs.getWindow().getDecorView(), android.widget.ScrollView.class).getChildAt(0);
        // The engine's lines, tagged [core], and the app's lines, tagged [app], must both appear
        // before any filtering.
        phone.until("both logs", () -> text.getText().toString().contains("[core]") && text.getText().toString().contains("[app]"));
        phone.tap(logs, "core");
        assertFalse(text.getText().toString().contains("[app]"));
        phone.tap(logs, "all");
        // The lowercase query "privatekey" must match the "PrivateKey" line, so matching ignores
        // case, and only that one [app] line is left.
        Phone.first(logs.getWindow().getDecorView(), EditText.class).setText("privatekey");
        String shown = text.getText().toString();
        assertTrue(shown.startsWith("[app]") && shown.trim().split("\n").length == 1);
        // Passes only when the filtered text carries at least one ForegroundColorSpan.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, shown.length(), ForegroundColorSpan.class).length > 0 ? 1 : 0);
        phone.tap(logs, "Share");
        phone.answer("Copy");
        // The copied text must hold the key with its value replaced, as "PrivateKey: <redacted>".
        assertTrue(Dialogs.clipboard(logs).contains("PrivateKey: <redacted>"));
        phone.tap(logs, "Share");
        phone.answer("Share");
        Intent chooser = shadowOf(logs).getNextStartedActivity();
        // Share starts a chooser, and the send intent is its EXTRA_INTENT. The text of that intent
        // must not contain the secret value.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).contains("secret"));
    }

    @Test public void statisticsFollowTheTunnel() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The first accepted connection is closed at once, and the second is echoed back until it
        // ends or fails.
        Thread echo = new Thread(() -> {
            try (Socket peer = server.accept(); Socket session = server.accept()) {
                peer.close();
                InputStream in = session.getInputStream();
                OutputStream out = session.getOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, which ends the loop, and each chunk of up to
                // 4096 bytes is written back unchanged.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (java.io.IOException ended) {
                // The session closed.
            }
        });
        // Made a daemon so a thread still blocked in accept does not keep the JVM alive.
        echo.setDaemon(true);
        echo.start();
        Vallevia.get().client().addServer("vless://id@127.0.0.1:" + server.getLocalPort() + "#Echo");
        Vallevia.get().client().check(0, "tcp");
        Vallevia.get().loadCatalog(null);
        phone.until("the server", () -> Vallevia.get().catalog().servers.size() == 1);
        Vallevia.get().pick(0);
        Vallevia.get().connect(null);
        phone.until("connected", () -> "connected".equals(Vallevia.get().state()));
        settings.finish();
        phone.tap(home, "Statistics");
        Activity stats = phone.next(home);
        assertNotNull(phone.find(stats, "Connected"));
        // Waits until at least 128 bytes have gone each way and the screen shows the current
        // download total in Format.bytes form.
        phone.until("traffic both ways", () -> Vallevia.get().down() >= 128 && Vallevia.get().up() >= 128
                && phone.find(stats, Format.bytes(Vallevia.get().down())) != null);
        // The peak upload rate must appear as Format.rate writes it.
        assertNotNull(phone.find(stats, Format.rate(Vallevia.get().peakUp())));
        assertNotNull(phone.find(stats, "Echo"));
        server.close();
    }
}
