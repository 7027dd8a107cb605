/*
 * Builds a settings screen whose rows are always rebuilt whole by render, mixing settings held by
 * the engine with ones kept in local preferences. Engine settings are fetched through the control
 * client into a name-to-value map on start and on ENGINE notifications, and a null map marks the
 * engine as unreachable, which disables those rows. Each change to an engine setting goes through
 * apply, which sends one name and value and then either records the value or rolls the row back.
 * Export asks the engine for a backup and then copies a private file out through the document
 * picker or into downloads. Restore reads a picked file, checks its size and keywords, asks for
 * confirmation, stages the bytes in a private file and asks the engine to restore.
 */
package com.vallevia.droid;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings.
 *
 * The model settings come from the engine, so the toggles read back whatever it holds and send every
 * change back one by one. The theme, language and snow are kept in local preferences.
 */
public final class SettingsActivity extends BaseActivity {

    /**
     * The two request codes must differ, because onActivityResult uses them to tell an export
     * result from a restore result.
     */
    private static final int REQUEST_EXPORT  = 51;
    private static final int REQUEST_RESTORE = 52;
    /**
     * Suggested title in the save dialog and the first name tried in downloads; the numbered
     * fallbacks keep the same stem and extension.
     */
    private static final String BACKUP_NAME = "vallevia-backup.vallevia";

    private Rows rows;
    /**
     * Null until the first successful load and again after a failed one; flag, value and render
     * all read it.
     */
    private Map<String, String> values;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setScreenTitle("Settings");
        rows = new Rows(this);
        setBody(rows.view());
        // This first render runs before any load has finished, so the engine rows show as
        // unreachable until load's callback draws again.
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every start refreshes the engine rows after returning from the other
        // screens this one opens.
        load();
    }

    @Override
    public void onChange(int what) {
        // Only ENGINE notifications reload the engine settings; any other change leaves the rows
        // as they are.
        if ((what & Vallevia.ENGINE) != 0) { load(); }
    }

    /** Read what the engine currently holds so the toggles show reality. */
    private void load() {
        vallevia.run(false, new Vallevia.Work<List<String[]>>() {
            public List<String[]> run(ControlClient control) throws IOException { return control.settings(); }
        }, new Vallevia.Done<List<String[]>>() {
            public void done(List<String[]> settings, IOException failure) {
                // Success and failure both end in render, so the rows always match the new state
                // of the map.
                if (failure == null && settings != null) {
                    values = new HashMap<String, String>();
                    // Each row is read as a name followed by its value; if a name repeats, its
                    // later value wins.
                    for (String[] row : settings) values.put(row[0], row[1]);
                } else {
                    values = null;
                }
                render();
            }
        });
    }

    private boolean flag(String name) {
        // Only the exact string "1" counts as on, so "0", a missing key and an unreachable engine
        // all read as off.
        return values != null && "1".equals(values.get(name));
    }

    private String value(String name) {
        // With the map present, a name the engine did not report gives null.
        return values == null ? Tr.t("unreachable") : values.get(name);
    }

    /** Rebuild every row from scratch. */
    private void render() {
        // Clearing first keeps repeated renders from stacking duplicate rows.
        rows.clear();
        // Captured as a final local, so each click listener below sees the state at render time;
        // every reload renders again and replaces those listeners.
        final boolean engine = values != null;

        // ----- Main -----
        rows.section("Main");
        rows.toggle("rocket", "Connect at startup", flag("auto_connect"), engine, switchFor("auto_connect"));
        // Quick connect lives in local preferences, so it is always enabled, even when the engine
        // is unreachable.
        rows.toggle("bolt", "Quick connect", Prefs.autoServer(), true, new Toggle.Listener() {
            public void changed(Toggle sender, boolean on) { Prefs.setAutoServer(on); }
        });
        rows.toggle("reconnect", "Reconnect automatically", flag("auto_reconnect"), engine, switchFor("auto_reconnect"));
        rows.toggle("shuffle", "Try another server", flag("failover"), engine, switchFor("failover"));
        // For example, a stored "5" shows "5 attempts", while "0" or an unparsable value shows
        // "Until it works".
        rows.action("repeat", "Reconnect attempts",
                engine ? attemptsName(value("reconnect_max_attempts")) : Tr.t("unreachable"),
                engine, new View.OnClickListener() {
                    public void onClick(View v) { if (engine) chooseAttempts(); }
                });
        rows.action("cloud", "Update subscriptions",
                engine ? refreshName(value("sub_refresh_hours")) : Tr.t("unreachable"),
                engine, new View.OnClickListener() {
                    public void onClick(View v) { if (engine) chooseRefresh(); }
                });
        // The footer appears only under Main, directly after the rows it explains.
        if (!engine) {
            rows.footer(Tr.t("The engine is not answering, so these cannot be read or changed."));
        }

        // ----- App -----
        rows.section("App");
        rows.action("palette", "Theme", Theme.statusLine(), open(ThemesActivity.class));
        rows.toggle("snow", "Falling snow", Prefs.snow(), true, new Toggle.Listener() {
            public void changed(Toggle sender, boolean on) { Prefs.setSnow(on); }
        });
        rows.action("globe", "Language", languageName(), new View.OnClickListener() {
            public void onClick(View v) { chooseLanguage(); }
        });
        rows.action("chart", "Statistics", "", open(StatsActivity.class));
        rows.action("logs", "System Logs", "", open(LogsActivity.class));
        rows.action("backup", "Backup", "", new View.OnClickListener() {
            public void onClick(View v) { backupMenu(); }
        });

        // ----- Advanced -----
        rows.section("Advanced");
        rows.action("shield", "DNS",
                engine ? value("dns_upstream") : Tr.t("unreachable"),
                engine, new View.OnClickListener() {
                    public void onClick(View v) { if (engine) editDns(); }
                });
        rows.action("split", "Routing", "", open(RoutingActivity.class));
        rows.action("info", "About", "", open(AboutActivity.class));

        // A hidden menu, hidden again by tapping its heading five times.
        if (Prefs.flag("dev_menu", false)) {
            TextView heading = rows.section("Developer settings");
            heading.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Taps one to four only count; the fifth resets the counter, turns the flag
                    // off and redraws without this section.
                    if (++hideTaps < 5) return;
                    hideTaps = 0;
                    Prefs.putFlag("dev_menu", false);
                    render();
                }
            });
            rows.action("code", "Developer settings", "", open(DevMenuActivity.class));
        }
    }

    /**
     * Counts taps on the developer heading across renders, and is reset only when it reaches five.
     */
    private int hideTaps;

    /**
     * Each call returns a new listener that starts the given activity from this one.
     */
    private View.OnClickListener open(final Class<?> target) {
        return new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(SettingsActivity.this, target)); }
        };
    }

    // ----- Engine-backed toggles -----

    private Toggle.Listener switchFor(final String key) {
        return new Toggle.Listener() {
            public void changed(Toggle sender, boolean on) {
                // A toggle sends "1" or "0", the same strings flag reads back.
                apply(key, on ? "1" : "0", sender);
            }
        };
    }

    /** Send one setting; roll the toggle back if the engine refuses it. */
    private void apply(final String name, final String text, final Toggle sender) {
        // With no engine to send to, the switch's own flip is undone at once; the dialog paths
        // have no sender and simply return.
        if (values == null) {
            if (sender != null) sender.setChecked(!sender.isChecked());
            return;
        }
        vallevia.run(false, new Vallevia.Work<String>() {
            public String run(ControlClient control) throws IOException { return control.set(name, text); }
        }, new Vallevia.Done<String>() {
            public void done(String unused, IOException failure) {
                if (failure == null) {
                    // Kept locally so later renders show the new value without a reload, unless a
                    // failed reload has cleared the values meanwhile. A switch already shows it;
                    // only dialog choices (no sender) need a redraw.
                    if (values != null) values.put(name, text);
                    // A dialog choice changes no row by itself, so the redraw is what shows the
                    // new label.
                    if (sender == null) render();
                } else {
                    toastError(failure);
                    // Puts the switch back to the last known engine value; a missing key, or an
                    // engine that went away meanwhile, leaves it off.
                    if (sender != null) sender.setChecked(flag(name));
                    else render();
                }
            }
        });
    }

    private String attemptsName(String raw) {
        int n = parse(raw);
        // Counts of zero or less share the unlimited label.
        return n <= 0 ? Tr.t("Until it works") : Tr.f("%d attempts", n);
    }

    private String refreshName(String raw) {
        int n = parse(raw);
        // For example, "12" shows the phrase for every 12 hours, and "0" shows Off.
        return n <= 0 ? Tr.t("Off") : Tr.f("Every %s", Tr.hours(n));
    }

    private static int parse(String raw) {
        // Null, blank, non-numeric or too-large text all give 0, which both label helpers treat as
        // the unlimited or off case.
        try { return Integer.parseInt(raw == null ? "" : raw.trim()); }
        catch (NumberFormatException bad) { return 0; }
    }

    private void chooseAttempts() {
        // The codes line up with the labels index for index, so the picked position selects the
        // value sent.
        final String[] codes = { "0", "3", "5", "10" };
        List<String> labels = new ArrayList<String>();
        labels.add(Tr.t("Until it works"));
        labels.add("3"); labels.add("5"); labels.add("10");
        Dialogs.menu(this, "Reconnect attempts", labels, new Dialogs.Pick() {
            // Passing no sender makes apply redraw after success, or after a refusal.
            public void picked(int which) { apply("reconnect_max_attempts", codes[which], null); }
        });
    }

    private void chooseRefresh() {
        // As with attempts, each code matches the label at the same position, and 0 stands for
        // Off.
        final String[] codes = { "0", "6", "12", "24" };
        List<String> labels = new ArrayList<String>();
        labels.add(Tr.t("Off"));
        labels.add(Tr.hours(6)); labels.add(Tr.hours(12)); labels.add(Tr.hours(24));
        Dialogs.menu(this, "Update subscriptions", labels, new Dialogs.Pick() {
            public void picked(int which) { apply("sub_refresh_hours", codes[which], null); }
        });
    }

    private void editDns() {
        // Opened only when the engine answered, so the map is present here; the field starts with
        // the engine's current value.
        Dialogs.prompt(this, "DNS", "An IPv4 address, for example 1.1.1.1",
                values.get("dns_upstream"), InputType.TYPE_CLASS_PHONE, "Save",
                new Dialogs.Text() {
                    // The text is trimmed and sent as is, so the engine's reply alone decides
                    // whether it is accepted.
                    public void entered(String value) { apply("dns_upstream", value.trim(), null); }
                });
    }

    // ----- Language and snow -----

    private String languageName() {
        // RUSSIAN and CHINESE are the second and third entries of chooseLanguage; any other code
        // shows English.
        int code = Prefs.language();
        // The stored code is compared with the constants that match the second and third list
        // entries in chooseLanguage.
        if (code == Tr.RUSSIAN) return "\u0420\u0443\u0441\u0441\u043a\u0438\u0439";
        if (code == Tr.CHINESE) return "\u4e2d\u6587";
        return "English";
    }

    private void chooseLanguage() {
        // Each language is listed under its own name.
        List<String> choices = new ArrayList<String>();
        choices.add("English");
        choices.add("\u0420\u0443\u0441\u0441\u043a\u0438\u0439");
        choices.add("\u4e2d\u6587");
        Dialogs.menu(this, "Language", choices, new Dialogs.Pick() {
            public void picked(int which) {
                // The picked position is stored directly as the language code, so the list order
                // must stay the same as the codes languageName checks.
                Prefs.setLanguage(which);
                Theme.changed();
            }
        });
    }

    // ----- Backup -----

    private void backupMenu() {
        // Position 0 exports and every other position restores.
        List<String> choices = new ArrayList<String>();
        choices.add(Tr.t("Export backup"));
        choices.add(Tr.t("Restore backup"));
        Dialogs.menu(this, "Backup", choices, new Dialogs.Pick() {
            public void picked(int which) {
                if (which == 0) {
                    // Export starts only after the user accepts the warning about credentials.
                    Dialogs.confirm(SettingsActivity.this, "Export backup",
                            "The backup contains server credentials. Anyone with access to the saved file can read them.",
                            "Export backup", new Runnable() {
                                public void run() { exportBackup(); }
                            });
                } else {
                    restoreBackup();
                }
            }
        });
    }

    /**
     * Both export paths copy from this private file, and only after the engine's export call
     * succeeds.
     */
    private File backupFile() { return new File(getFilesDir(), "backup.vallevia"); }

    private void exportBackup() {
        // The returned text is ignored; only whether the call failed matters.
        vallevia.run(true, new Vallevia.Work<String>() {
            public String run(ControlClient control) throws IOException { return control.exportBackup(); }
        }, new Vallevia.Done<String>() {
            public void done(String unused, IOException failure) {
                if (failure != null) { backupMessage(Vallevia.describe(failure)); return; }
                // The copy starts only after the engine reports success.
                handOver();
            }
        });
    }

    /**
     * Save the exported backup where the user asks.
     *
     * Android 4.4 and later use the system document picker. Older versions get the file written to
     * the public downloads directory under the first free name, and the message tells the user where
     * it went. A failure is logged before it is reported.
     */
    @SuppressWarnings("deprecation")
    private void handOver() {
        // API level 19 is Android 4.4; the picker's answer comes back in onActivityResult under
        // REQUEST_EXPORT.
        if (Build.VERSION.SDK_INT >= 19) {
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            save.addCategory(Intent.CATEGORY_OPENABLE);
            save.setType("application/octet-stream");
            save.putExtra(Intent.EXTRA_TITLE, BACKUP_NAME);
            startActivityForResult(save, REQUEST_EXPORT);
            return;
        }
        File destination = null;
        try {
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The downloads directory is created when it is missing, and an IOException is thrown
            // if that fails.
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cannot create downloads directory");
            // Tries vallevia-backup.vallevia, then vallevia-backup-1.vallevia up to -999. createNewFile claims
            // a name atomically, so an existing file is never overwritten.
            for (int n = 0; n < 1000; n++) {
                File candidate = new File(directory, n == 0 ? BACKUP_NAME : "vallevia-backup-" + n + ".vallevia");
                if (candidate.createNewFile()) { destination = candidate; break; }
            }
            if (destination == null) throw new IOException("no free backup filename");
            // copy closes both streams, including on failure.
            copy(new FileInputStream(backupFile()), new FileOutputStream(destination));
            backupMessage(Tr.f("Saved to %s", destination.getPath()));
        } catch (IOException failed) {
            // A name that was claimed but not filled is removed, so the next export can use it
            // again.
            if (destination != null && !destination.delete()) Log.w("vallevia", "could not remove incomplete backup");
            Log.e("vallevia", "backup export failed", failed);
            backupMessage(Tr.t("Backup export failed"));
        }
    }

    private void restoreBackup() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("*/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(pick, Tr.t("Restore configuration")), REQUEST_RESTORE);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker, or one that returns no URI, ends here without any message.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (request == REQUEST_EXPORT) {
            try {
                OutputStream to = getContentResolver().openOutputStream(uri);
                if (to == null) throw new IOException("no stream");
                // The backup is streamed into whatever document the user created or chose.
                copy(new FileInputStream(backupFile()), to);
                backupMessage(Tr.t("Backup saved"));
            } catch (IOException failed) {
                backupMessage(Tr.t("Backup export failed"));
            }
        } else if (request == REQUEST_RESTORE) {
            // Restore results go through stageRestore, which checks the file before anything is
            // replaced.
            stageRestore(uri);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] chunk = new byte[16384];
            // Reading stops once read returns zero or end of stream.
            for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Whether these bytes look like a vallevia config at all: some line within the first 4096 bytes
     * starts with one of the keywords a backup is made of.
     */
    static boolean looksLikeBackup(byte[] data) {
        String head;
        try {
            // Only the head is decoded; a character cut in half at 4096 bytes cannot affect the
            // prefix tests.
            head = new String(data, 0, Math.min(data.length, 4096), "UTF-8");
        } catch (UnsupportedEncodingException impossible) {
            // Java always supports UTF-8, so this branch does not run.
            throw new IllegalStateException(impossible);
        }
        // Splitting on the newline alone still matches lines that end in a carriage return,
        // because only their start is tested.
        for (String line : head.split("\n")) {
            if (line.startsWith("SET ") || line.startsWith("SRV ") || line.startsWith("SUB ")
                    || line.startsWith("SEL ") || line.startsWith("ORDER")) return true;
        }
        return false;
    }

    /** Read the chosen file, check it, and ask before replacing the configuration. */
    private void stageRestore(Uri uri) {
        final byte[] data;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) throw new IOException("no stream");
            ByteArrayOutputStream collected = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            try {
                // Reading stops once more than 1048576 bytes are held. With full 16384-byte
                // chunks, the 65th chunk brings the total to 1064960, which the size check below
                // rejects without reading the whole file.
                for (int n; (n = in.read(chunk)) > 0 && collected.size() <= 1048576; ) collected.write(chunk, 0, n);
            } finally { in.close(); }
            // Any read failure above gives the same message as a file that fails the checks.
            data = collected.toByteArray();
        } catch (IOException failed) {
            backupMessage(Tr.t("Not a vallevia backup"));
            return;
        }
        // Empty, oversized and keyword-less files are all rejected with one message.
        if (data.length == 0 || data.length > 1048576 || !looksLikeBackup(data)) {
            backupMessage(Tr.t("Not a vallevia backup"));
            return;
        }
        Dialogs.confirm(this, "Replace configuration?",
                "The imported backup will replace all current servers and subscriptions.",
                "Replace", new Runnable() {
                    // The checked bytes are kept in the closure and written only after the user
                    // confirms.
                    public void run() { restore(data); }
                });
    }

    /** Hand the chosen bytes to the engine by writing them to one private file, then ask it to restore. */
    private void restore(final byte[] data) {
        vallevia.run(true, new Vallevia.Work<String>() {
            public String run(ControlClient control) throws IOException {
                // A fixed name, so each restore overwrites the previous staged file.
                File staged = new File(getFilesDir(), "import.vallevia");
                FileOutputStream out = new FileOutputStream(staged);
                try { out.write(data); } finally { out.close(); }
                return control.restoreBackup();
            }
        }, new Vallevia.Done<String>() {
            public void done(String unused, IOException failure) {
                // The catalog and the settings are reloaded whatever the outcome, so the screen
                // shows what the engine holds now.
                vallevia.loadCatalog(null);
                if (failure != null) {
                    backupMessage(Vallevia.describe(failure));
                } else {
                    backupMessage(Tr.t("Configuration restored"));
                }
                load();
            }
        });
    }

    private void backupMessage(String message) {
        // Every export and restore outcome appears under this same dialog title.
        Dialogs.message(this, Tr.t("Configuration backup"), message);
    }
}
