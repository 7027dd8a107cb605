/*
 * Routes every import the user starts, whether typed, pasted, scanned, shared or picked as a file,
 * to the engine call that fits it. Text goes through importText and file bytes through importFile;
 * both classify with Importer, using the native Amnezia check, then branch to saveAwg,
 * importAmnezia, addServer, addSubscription or importContent. Those hand work to Vallevia and
 * report through the Host's say and fail. File reading runs on its own thread and returns to the
 * UI thread before classifying, and the request codes let handleActivityResult match picker and
 * scanner results.
 */
package com.vallevia.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Every way of importing text into the engine, plus the file and QR flows
 * around it. The {@link Host} supplies the activity, status and failure
 * messages, and the QR and file pickers.
 */
final class ImportFlow {

    /**
     * say shows progress or success and fail shows errors; the activities started by scanQr and
     * pickFile must return through handleActivityResult.
     */
    interface Host {
        Activity activity();

        void say(String message);

        void fail(String message);

        void scanQr();

        void pickFile();
    }

    /**
     * handleActivityResult recognises only these two request codes, so the host's launches must
     * use them.
     */
    static final int REQUEST_FILE = 41;
    static final int REQUEST_QR = 42;

    /**
     * Shared adapter giving Importer's classifiers the engine's native bundle check, keeping
     * Engine calls out of Importer.
     */
    private static final Importer.Amnezia AMNEZIA = new Importer.Amnezia() {
        @Override public boolean looksLikeBundle(byte[] body) {
            return Engine.nativeAmneziaLooksLike(body);
        }
    };

    private ImportFlow() {}

    /** The "add" chooser: subscription, clipboard, QR (when camera present), file. */
    static void showAddMenu(final Host host) {
        // The camera flag both builds the list and shifts indices: with a camera, 2 is QR and 3 is
        // file; without one, 2 is file.
        final boolean camera = Wide.hasCamera(host.activity());
        List<String> items = new ArrayList<String>();
        items.add(Tr.t("Add subscription"));
        items.add(Tr.t("Paste from clipboard"));
        if (camera) items.add(Tr.t("QR code"));
        items.add(Tr.t("Import from file"));
        Dialogs.menu(host.activity(), "Add", items, new Dialogs.Pick() { public void picked(int index) {
            if (index == 0) promptSubscription(host);
            else if (index == 1) paste(host);
            else if (camera && index == 2) host.scanQr();
            else host.pickFile();
        } });
    }

    static void promptSubscription(final Host host) {
        // The entered text goes through importText unchanged, so a server link typed here is added
        // as a server.
        Dialogs.prompt(host.activity(), "Subscription", "paste a subscription URL or a server link", "",
            Dialogs.urlInput(), "Add", new Dialogs.Text() { public void entered(String value) {
            importText(host, value);
        } });
    }

    static void paste(Host host) {
        String clip = Dialogs.clipboard(host.activity());
        // A clipboard holding only whitespace passes this check and is rejected later by
        // importText as unknown content.
        if (clip.isEmpty()) {
            host.fail("The clipboard is empty.");
            return;
        }
        importText(host, clip);
    }

    /** Any pasted/scanned/shared text: a server link, a subscription, or a native config. */
    static void importText(final Host host, String value) {
        final String trimmed = value == null ? "" : value.trim();
        // The byte order mark that classify skips does not go on to the engine either.
        final String text = trimmed.startsWith("\uFEFF") ? trimmed.substring(1).trim() : trimmed;
        // classify checks a native config first, then a bundle, a single server link and a
        // subscription URL; anything else is CONTENT.
        Importer.Kind kind = Importer.classify(text, AMNEZIA);
        if (kind == Importer.Kind.EMPTY) {
            host.fail("Unknown content type. This is not a server link, a subscription, or a profile Vallevia can read.");
        } else if (kind == Importer.Kind.AWG_CONF) {
            saveAwg(host, text);
        } else if (kind == Importer.Kind.AMNEZIA_BUNDLE) {
            importAmnezia(host, text.getBytes(Charset.forName("UTF-8")));
        } else if (kind == Importer.Kind.SERVER_LINK) {
            addServer(host, text);
        } else if (kind == Importer.Kind.SUBSCRIPTION) {
            addSubscription(host, text);
        } else if (kind == Importer.Kind.INSECURE_SUBSCRIPTION) {
            // Plain http subscriptions need the user's confirmation; declining imports nothing.
            Dialogs.confirm(host.activity(), "Unencrypted subscription",
                "This URL sends the subscription without TLS. Import it only if you trust this network and provider.",
                "Import", new Runnable() { public void run() { addSubscription(host, text); } });
        } else {
            // Reached for CONTENT: the raw text bytes go to the engine's content importer.
            importContent(host, text.getBytes(Charset.forName("UTF-8")));
        }
    }

    /** A file picked or shared: a subscription, a native config, an Amnezia bundle, or raw content. */
    static void importUri(final Host host, final Uri uri) {
        final Context c = host.activity();
        host.say("reading content...");
        // Reading runs off the UI thread; both outcomes return through runOnUiThread before
        // touching the host.
        new Thread(new Runnable() { public void run() {
            try {
                final byte[] body = read(c, uri);
                final String name = uri.getLastPathSegment();
                host.activity().runOnUiThread(new Runnable() { public void run() {
                    importFile(host, name, body);
                } });
            } catch (IOException e) {
                host.activity().runOnUiThread(new Runnable() { public void run() {
                    host.fail("The file is empty or could not be read.");
                } });
            }
        } }, "vallevia-import-read").start();
    }

    private static byte[] read(Context c, Uri uri) throws IOException {
        InputStream in = c.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("no stream");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // Stop reading once about 4 MiB have been collected.
            while ((n = in.read(buf)) > 0 && out.size() < 4 * 1024 * 1024) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static void importFile(final Host host, String name, byte[] body) {
        // Unlike text, a .vpn name alone marks a bundle, and a lone subscription URL is
        // reclassified as text to choose secure or insecure.
        final Importer.Kind kind = Importer.classifyFile(name, body, AMNEZIA);
        if (kind == Importer.Kind.EMPTY) {
            host.fail("The file is empty or could not be read.");
            return;
        }
        if (kind == Importer.Kind.AMNEZIA_BUNDLE) {
            importAmnezia(host, body);
            return;
        }
        if (kind == Importer.Kind.AWG_CONF) {
            saveAwg(host, new String(body, Charset.forName("UTF-8")));
            return;
        }
        if (kind == Importer.Kind.SUBSCRIPTION || kind == Importer.Kind.INSECURE_SUBSCRIPTION) {
            // Going through importText again means an http subscription in a file still asks for
            // confirmation.
            importText(host, new String(body, Charset.forName("UTF-8")).trim());
            return;
        }
        // CONTENT sends the untouched bytes, not decoded text, to the engine.
        importContent(host, body);
    }

    private static void saveAwg(final Host host, String conf) {
        host.say("validating native config...");
        Vallevia vallevia = Vallevia.get();
        // The returned label is not shown; success always reports the same message.
        vallevia.saveAwgConfig(conf, true, new Vallevia.Done<String>() { public void done(String label, IOException error) {
            if (error != null) host.fail(Vallevia.describe(error));
            else host.say("native AmneziaWG config added");
        } });
    }

    private static void importAmnezia(final Host host, final byte[] body) {
        Vallevia vallevia = Vallevia.get();
        vallevia.run(true, new Vallevia.Work<String>() { public String run(ControlClient c) throws IOException {
            // A null or empty extraction is raised as an error so the done callback reports it;
            // only a real config reaches saveAwg.
            String conf = Engine.nativeAmneziaExtract(body);
            if (conf == null || conf.isEmpty())
                throw new ControlException("amnezia bundle carries no readable config");
            return conf;
        } }, new Vallevia.Done<String>() { public void done(String result, IOException error) {
            if (error != null) host.fail(Vallevia.describe(error));
            else saveAwg(host, result);
        } });
    }

    private static void addServer(final Host host, final String link) {
        final Vallevia vallevia = Vallevia.get();
        vallevia.run(true, new Vallevia.Work<String>() { public String run(ControlClient c) throws IOException {
            return c.addServer(link);
        } }, new Vallevia.Done<String>() { public void done(String label, IOException error) {
            if (error != null) {
                host.fail(Vallevia.describe(error));
                return;
            }
            // The catalog reloads only on success here, and the engine's label is shown when
            // present.
            vallevia.clearError();
            vallevia.loadCatalog(null);
            host.say(label == null || label.isEmpty() ? "server added" : label);
        } });
    }

    static void addSubscription(final Host host, final String url) {
        final Vallevia vallevia = Vallevia.get();
        host.say("checking engine...");
        vallevia.run(true, new Vallevia.Work<String>() { public String run(ControlClient c) throws IOException {
            String reply = c.addSubscription(url, Format.subscriptionName(url));
            // When the reply ends in a number, such as "added 3", that index is refreshed; a reply
            // without one yields -1 and skips the refresh.
            int index = Importer.trailingInt(reply);
            if (index >= 0) c.refreshSubscription(index);
            return reply;
        } }, new Vallevia.Done<String>() { public void done(String label, IOException error) {
            // Reloading before the error check lets a subscription added before a failed refresh
            // still appear in the catalog.
            vallevia.loadCatalog(null);
            if (error != null) {
                host.fail(Vallevia.describe(error));
                return;
            }
            vallevia.clearError();
            host.say("subscription added");
        } });
    }

    private static void importContent(final Host host, final byte[] body) {
        final Vallevia vallevia = Vallevia.get();
        host.say("reading content...");
        vallevia.run(true, new Vallevia.Work<String>() { public String run(ControlClient control) throws IOException {
            // The app's files directory goes to the engine with the bytes; the returned label
            // becomes the success message.
            return control.importContent(vallevia.context().getFilesDir(), body);
        } }, new Vallevia.Done<String>() { public void done(String label, IOException error) {
            vallevia.loadCatalog(null);
            if (error != null) {
                host.fail(Vallevia.describe(error));
                return;
            }
            vallevia.clearError();
            host.say(label);
        } });
    }

    /** The picker for a file to import (subscription, config, Amnezia bundle). */
    static Intent pickFileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any type is offered, limited to openable content, since the kind is decided later from
        // name and bytes.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(intent, Tr.t("Import from file"));
    }

    /** Routes REQUEST_FILE / REQUEST_QR results landing in the main activity. */
    static void handleActivityResult(Host host, int request, int result, Intent data) {
        // A cancelled picker or a result without data is ignored with no message.
        if (result != Activity.RESULT_OK || data == null) return;
        if (request == REQUEST_FILE && data.getData() != null) {
            importUri(host, data.getData());
        } else if (request == REQUEST_QR) {
            // The scanner's decoded text arrives in the text extra; a missing or empty value
            // counts as a failed scan.
            String value = data.getStringExtra("text");
            if (value != null && !value.isEmpty()) importText(host, value);
            else host.fail("QR code is empty or unreadable");
        }
    }

    /** Transient status line, surfaced as a brief toast. */
    static void toast(Context c, String message) {
        // Messages pass through Tr.t here, so callers give untranslated source text.
        Toast.makeText(c, Tr.t(message), Toast.LENGTH_SHORT).show();
    }
}
