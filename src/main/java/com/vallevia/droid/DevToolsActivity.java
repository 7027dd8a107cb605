/*
 * Hosts five developer tools in one screen, picking one from an intent extra: engine state, server
 * probes, forced settings, rescue actions and a raw command console. The console builds its own
 * input and output layout and never creates the row list, so the other four tools all go through
 * load and render. Those tools keep their data in fields. load() asks the control client for them
 * each time the screen starts, and each reply stores the result and calls render(), which clears
 * and rebuilds every row from those fields. Actions that change engine data either reload or
 * update the fields and render again.
 */
package com.vallevia.droid;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DevToolsActivity extends BaseActivity {

    /**
     * Intent extra holding one of the tool keys below; when it is missing, onCreate falls back to
     * STATE.
     */
    static final String EXTRA_TOOL = "tool";
    static final String STATE = "state";
    static final String CHECKS = "checks";
    static final String CONSOLE = "console";
    static final String FORCE = "force";
    static final String RESCUE = "rescue";

    /**
     * Probe modes listed on the checks screen, in this order; each string is passed unchanged to
     * vallevia.check.
     */
    private static final String[] MODES = {"tcp", "real", "tunnel", "handshake"};

    private String tool;
    /**
     * Stays null in console mode, and render() uses that to do nothing there.
     */
    private Rows rows;
    private List<Model.DiagFact> facts;

    // checks
    private int checkServer = -1;
    /**
     * Last probed mode; its row gets a tick only while checkResult is non-null, so no tick shows
     * during a pending check.
     */
    private String checkMode = "tcp";
    private Model.CheckResult checkResult;
    /**
     * Status under the probe rows: "Checking..." while a probe runs, the error description after a
     * failure, and empty (hidden) otherwise.
     */
    private String checkNote = "";
    /** Counts probes and server picks, so a reply from an earlier one is dropped. */
    private int checkRun;

    // force
    private Map<String, String> settings;

    // rescue
    private String hwid = "";

    // console
    private TextView consoleOut;
    private ScrollView consoleScroll;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        tool = getIntent().getStringExtra(EXTRA_TOOL);
        if (tool == null) tool = STATE;

        setScreenTitle(
                tool.equals(STATE) ? "State"
                        : tool.equals(CHECKS) ? "Checks"
                        : tool.equals(FORCE) ? "Force"
                        : tool.equals(RESCUE) ? "Rescue" : "Console");

        // The console returns before rows is created, which keeps rows null for this screen.
        if (tool.equals(CONSOLE)) {
            buildConsole();
            return;
        }

        rows = new Rows(this);
        setBody(rows.view());
        // The checks tool starts on the server from vallevia.picked(); runCheck refuses to probe
        // while this is negative.
        checkServer = vallevia.picked();
        if (tool.equals(STATE)) {
            addBarText("Copy", new View.OnClickListener() {
                public void onClick(View v) { copyState(); }
            });
        }
        // The first render runs before any reply, so each tool shows its placeholder, such as
        // "Asking the engine..." or "unreachable", until load() finishes.
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart refreshes the data whenever the screen returns to the foreground;
        // CHECKS has no branch in load and only fetches when a probe is tapped.
        if (!tool.equals(CONSOLE)) load();
    }

    private void load() {
        if (tool.equals(STATE)) {
            vallevia.run(false, new Vallevia.Work<List<Model.DiagFact>>() {
                public List<Model.DiagFact> run(ControlClient control) throws IOException {
                    return control.diagnostics();
                }
            }, new Vallevia.Done<List<Model.DiagFact>>() {
                public void done(List<Model.DiagFact> result, IOException error) {
                    // renderState reads null as still asking and an empty list as engine
                    // unreachable, so a failed read is stored as an empty list.
                    facts = result != null ? result : new java.util.ArrayList<Model.DiagFact>();
                    render();
                }
            });
        } else if (tool.equals(FORCE)) {
            vallevia.run(false, new Vallevia.Work<List<String[]>>() {
                public List<String[]> run(ControlClient control) throws IOException {
                    return control.settings();
                }
            }, new Vallevia.Done<List<String[]>>() {
                public void done(List<String[]> result, IOException error) {
                    // Cleared first so a null reply leaves the force rows in their unreachable
                    // state instead of showing old values.
                    settings = null;
                    if (result != null) {
                        settings = new HashMap<String, String>();
                        // Each pair is key then value; for example [["trace","1"]] gives {trace=1}
                        // and the trace toggle shows on. A repeated key keeps its last value.
                        for (String[] pair : result) settings.put(pair[0], pair[1]);
                    }
                    render();
                }
            });
        } else if (tool.equals(RESCUE)) {
            vallevia.run(false, new Vallevia.Work<String>() {
                public String run(ControlClient control) throws IOException {
                    return control.hwid();
                }
            }, new Vallevia.Done<String>() {
                public void done(String result, IOException error) {
                    // Null becomes empty, which renderRescue shows as "unreachable" and which
                    // makes the copy tap do nothing.
                    hwid = result == null ? "" : result;
                    render();
                }
            });
        }
    }

    private void render() {
        if (rows == null) return;
        // Every render starts from an empty list, so the render methods must add all their rows
        // each time.
        rows.clear();
        if (tool.equals(STATE)) renderState();
        else if (tool.equals(CHECKS)) renderChecks();
        else if (tool.equals(FORCE)) renderForce();
        else renderRescue();
    }

    // Live engine state (read-only diagnostics).

    private void renderState() {
        rows.section(null);
        if (facts == null || facts.isEmpty()) {
            rows.footer(Tr.t(facts == null ? "Asking the engine..." : "Engine is unreachable"));
            return;
        }
        for (Model.DiagFact fact : facts) {
            Rows.Line line = rows.action(null, fact.key, fact.value, false, null);
            // Fact values may wrap onto up to four lines instead of being cut to one.
            line.value.setSingleLine(false);
            line.value.setMaxLines(4);
        }
    }

    private void copyState() {
        // Nothing to copy before the first diagnostics reply.
        if (facts == null) return;
        StringBuilder text = new StringBuilder();
        for (Model.DiagFact fact : facts) {
            text.append(fact.key).append(": ").append(fact.value).append('\n');
        }
        // The whole text is passed through Errors.redact before it reaches the clipboard.
        Dialogs.copy(this, "state", Errors.redact(text.toString()));
        toast("Copied to the clipboard.");
    }

    // Server checks.

    private void renderChecks() {
        rows.section("Server");
        // Looked up by catalog index; a null result shows the "Choose a server" prompt in place of
        // a name.
        Model.Server server = vallevia.catalog().server(checkServer);
        rows.action("globe", "Server",
                server == null ? Tr.t("Choose a server") : Names.title(server),
                new View.OnClickListener() {
                    public void onClick(View v) { chooseServer(); }
                });

        rows.section("Probe");
        for (final String mode : MODES) {
            boolean selected = mode.equals(checkMode) && checkResult != null;
            rows.action("search", mode, selected ? "\u2713" : "", false,
                    new View.OnClickListener() {
                        public void onClick(View v) { runCheck(mode); }
                    });
        }
        if (!checkNote.isEmpty()) rows.footer(checkNote);

        if (checkResult != null) {
            rows.section("Stages");
            // Each stage shows its outcome and time: a stage that passed in 120 ms reads "ok 120
            // ms" in the connected colour, and a failed one reads "failed ..." in the error
            // colour.
            for (Model.CheckStage stage : checkResult.stages) {
                Rows.Line line = rows.action(null, stage.name,
                        (stage.ok ? "ok " : "failed ") + stage.ms + " ms", false, null);
                line.value.setTextColor(Theme.stateColor(stage.ok ? "connected" : "error"));
            }
        }
    }

    private void chooseServer() {
        // list runs parallel to names, so a menu position maps back to its server. Unsupported
        // servers are skipped, which is why the pick stores server.index rather than the menu
        // position.
        final List<Model.Server> list = new ArrayList<Model.Server>();
        List<String> names = new ArrayList<String>();
        for (Model.Server server : vallevia.catalog().servers) {
            if (!server.supported) continue;
            list.add(server);
            names.add(Names.title(server));
        }
        if (list.isEmpty()) { toast("No servers"); return; }
        Dialogs.menu(this, "Server", names, new Dialogs.Pick() {
            public void picked(int index) {
                checkServer = list.get(index).index;
                // Drops the result and any running probe of the previous server so its stages are
                // not shown under the new one.
                checkResult = null;
                checkNote = "";
                checkRun++;
                render();
            }
        });
    }

    private void runCheck(String mode) {
        if (checkServer < 0) {
            toast("Choose a server");
            return;
        }
        checkMode = mode;
        checkNote = Tr.t("Checking...");
        // Cleared before the request so the old stages disappear and the tick is removed while the
        // probe runs.
        checkResult = null;
        render();
        final int run = ++checkRun;
        vallevia.check(checkServer, mode, new Vallevia.Done<Model.CheckResult>() {
            public void done(Model.CheckResult result, IOException error) {
                // A newer probe or server pick has replaced this one.
                if (run != checkRun) return;
                // A success clears the note; a failure shows the description, and checkResult
                // takes whatever result came back.
                checkNote = error != null ? Vallevia.describe(error) : "";
                checkResult = result;
                render();
            }
        });
    }

    // Force.

    private void renderForce() {
        // ok decides both each row's shown value and the flag passed beside it; with settings null
        // the toggles read off and the actions read "unreachable".
        boolean ok = settings != null;
        rows.section("Force");
        rows.toggle("code", "Ignore device gating",
                ok && "1".equals(settings.get("sub_ignore_gating")), ok,
                new Toggle.Listener() {
                    public void changed(Toggle toggle, boolean on) {
                        set("sub_ignore_gating", on ? "1" : "0", toggle);
                    }
                });
        rows.toggle("logs", "Session trace",
                ok && "1".equals(settings.get("trace")), ok,
                new Toggle.Listener() {
                    public void changed(Toggle toggle, boolean on) {
                        set("trace", on ? "1" : "0", toggle);
                    }
                });
        rows.action("rocket", "Tunnel core",
                ok ? coreLabel(settings.get("core")) : Tr.t("unreachable"), ok,
                new View.OnClickListener() { public void onClick(View v) { chooseCore(); } });
        // Shows the stored value as it is, for example "nxdomain".
        rows.action("shield", "Blocked answers",
                ok ? settings.get("block_response") : Tr.t("unreachable"), ok,
                new View.OnClickListener() { public void onClick(View v) { chooseBlockAnswer(); } });
        rows.footer(Tr.t("Automatic uses the Xray core when it can carry the profile. "
                + "Applied on the next connect."));

        rows.section("Maintenance");
        // Each maintenance row asks for confirmation first through flush().
        rows.action("reconnect", "Flush DNS cache", "", flush("dns", "Flush DNS cache", "Flush"));
        rows.action("split", "Forget direct addresses", "",
                flush("bypass", "Forget direct addresses", "Reset"));
        rows.action("gear", "Reset settings", "", flush("config", "Reset settings", "Reset"));
        rows.footer(Tr.t("Catalog and rules are kept."));
    }

    /**
     * Builds a tap handler that confirms, sends control.flush(what), reports the outcome with a
     * toast, and then reloads the current tool.
     */
    private View.OnClickListener flush(final String what, final String title, final String button) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                Dialogs.confirm(DevToolsActivity.this, title,
                        "This cannot be undone.", button, new Runnable() {
                            public void run() {
                                vallevia.run(false, new Vallevia.Work<String>() {
                                    public String run(ControlClient control) throws IOException {
                                        return control.flush(what);
                                    }
                                }, new Vallevia.Done<String>() {
                                    public void done(String result, IOException error) {
                                        if (error != null) toastError(error);
                                        else toast("Done.");
                                        // load() reruns the fetch for the current tool, so the
                                        // force screen reads its settings again after a reset and
                                        // rescue reads the device id again.
                                        load();
                                    }
                                });
                            }
                        });
            }
        };
    }

    /**
     * Sends one setting to the engine and records it in settings only after a successful reply. On
     * error it shows a toast, and if a toggle was given it puts the switch back to the stored
     * value.
     */
    private void set(final String key, final String value, final Toggle toggle) {
        vallevia.run(false, new Vallevia.Work<String>() {
            public String run(ControlClient control) throws IOException {
                return control.set(key, value);
            }
        }, new Vallevia.Done<String>() {
            public void done(String result, IOException error) {
                if (error != null) {
                    toastError(error);
                    if (toggle != null) {
                        // Example: turning trace on fails while the map holds trace=0, so the
                        // switch goes back to off.
                        toggle.setChecked("1".equals(settings.get(key)));
                    }
                    return;
                }
                // No render here, because the switch already shows the new state.
                settings.put(key, value);
            }
        });
    }

    /**
     * Only "xray" and "engine" get their own labels; anything else, including "auto" and null,
     * reads as Automatic.
     */
    private static String coreLabel(String core) {
        if ("xray".equals(core)) return Tr.t("Xray core");
        if ("engine".equals(core)) return Tr.t("Built-in engine");
        return Tr.t("Automatic");
    }

    /**
     * Menu positions follow this order, so picking position 1 stores "xray".
     */
    private static final String[] CORES = {"auto", "xray", "engine"};

    private void chooseCore() {
        List<String> labels = new ArrayList<String>();
        for (String core : CORES) labels.add(coreLabel(core));
        Dialogs.menu(this, "Tunnel core", labels, new Dialogs.Pick() {
            public void picked(int index) {
                set("core", CORES[index], null);
                // The local map is updated and redrawn straight away, without waiting for the
                // reply; set gets no toggle, so a failure only shows a toast.
                settings.put("core", CORES[index]);
                render();
            }
        });
    }

    private static final String[] BLOCK_ANSWERS = {"zero", "nxdomain", "refused"};

    private void chooseBlockAnswer() {
        List<String> labels = new ArrayList<String>();
        // Block answers are listed under their raw setting values.
        for (String item : BLOCK_ANSWERS) labels.add(item);
        Dialogs.menu(this, "Blocked answers", labels, new Dialogs.Pick() {
            public void picked(int index) {
                set("block_response", BLOCK_ANSWERS[index], null);
                settings.put("block_response", BLOCK_ANSWERS[index]);
                render();
            }
        });
    }

    // Rescue.

    private void renderRescue() {
        rows.section("Device id");
        // An empty id shows "unreachable".
        rows.action("hash", "Device id", hwid.isEmpty() ? Tr.t("unreachable") : hwid, false,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (hwid.isEmpty()) return;
                        Dialogs.copy(DevToolsActivity.this, "device id", hwid);
                        toast("Copied to the clipboard.");
                    }
                });
        rows.action("repeat", "New device id", "", new View.OnClickListener() {
            public void onClick(View v) {
                Dialogs.confirm(DevToolsActivity.this, "New device id",
                        "Subscription panels will see a new device.", "Reset",
                        new Runnable() { public void run() { resetHwid(); } });
            }
        });

        rows.section("Remove");
        // Rules are deleted through the same confirm-flush-reload path as the maintenance rows.
        rows.action("logs", "Delete all rules", "", flush("rules", "Delete all rules", "Delete"));
        rows.action("backup", "Export debug bundle", "", new View.OnClickListener() {
            public void onClick(View v) { exportBundle(); }
        });
    }

    private void resetHwid() {
        vallevia.run(false, new Vallevia.Work<String>() {
            public String run(ControlClient control) throws IOException {
                // The reset and the read happen in one piece of work, so the id returned is the
                // one after the reset.
                control.resetHwid();
                return control.hwid();
            }
        }, new Vallevia.Done<String>() {
            public void done(String result, IOException error) {
                // On error the old id stays on screen.
                if (error != null) toastError(error);
                else hwid = result == null ? "" : result;
                render();
            }
        });
    }

    private void exportBundle() {
        vallevia.run(true, new Vallevia.Work<String>() {
            public String run(ControlClient control) throws IOException {
                StringBuilder bundle = new StringBuilder();
                // Bundle layout: a version line, the device line, a blank line, one "key: value"
                // line per diagnostic fact, then a blank line and the logs.
                bundle.append("vallevia ").append(AboutActivity.versionName(DevToolsActivity.this)).append('\n');
                bundle.append(AboutActivity.deviceLine()).append("\n\n");
                for (Model.DiagFact fact : control.diagnostics()) {
                    bundle.append(fact.key).append(": ").append(fact.value).append('\n');
                }
                bundle.append("\n").append(control.logs());
                // The whole bundle is redacted before it leaves the work step, so the share sheet
                // only ever gets redacted text.
                return Errors.redact(bundle.toString());
            }
        }, new Vallevia.Done<String>() {
            public void done(String bundle, IOException error) {
                if (error != null) {
                    toastError(error);
                    return;
                }
                // Handed to the system chooser as plain text so the user picks where it goes.
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, bundle);
                startActivity(Intent.createChooser(send, Tr.t("Export debug bundle")));
            }
        });
    }

    // Raw console: free-form control commands.

    private void buildConsole() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        consoleOut = new TextView(this);
        consoleOut.setTypeface(Typeface.MONOSPACE);
        consoleOut.setTextSize(11f);
        consoleOut.setTextColor(Theme.ink());
        Compat.selectable(consoleOut, true);
        consoleOut.setPadding(Ui.dp(10), Ui.dp(8), Ui.dp(10), Ui.dp(8));
        consoleOut.setText(Tr.t("Type a control command, for example STATUS or LIST."));

        consoleScroll = new ScrollView(this);
        consoleScroll.addView(consoleOut);
        // Weight 1 with zero height lets the output take all the space above the input bar.
        root.addView(consoleScroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(this);
        bar.setPadding(Ui.dp(8), Ui.dp(6), Ui.dp(8), Ui.dp(6));
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        // Capital-character input matches the uppercase command words shown in the hint.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setTypeface(Typeface.MONOSPACE);
        input.setTextColor(Theme.ink());
        input.setTextSize(14f);
        Ui.background(input, Ui.plate(10f, Theme.color(Theme.WELL)));
        input.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
        bar.addView(input, new LinearLayout.LayoutParams(0, Ui.dp(42), 1f));

        final TextView send = Ui.text(this, Tr.t("Send"), 15, Ui.onColor(Theme.color(Theme.ACCENT)), true);
        send.setGravity(Gravity.CENTER);
        send.setPadding(Ui.dp(16), 0, Ui.dp(16), 0);
        Ui.background(send, Ui.solid(Theme.color(Theme.ACCENT), 10f));
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(42));
        sendParams.leftMargin = Ui.dp(8);
        bar.addView(send, sendParams);
        root.addView(bar);

        setBody(root);

        // Shared by the Send button and the keyboard action so both follow the same rules.
        final Runnable submit = new Runnable() {
            public void run() {
                String line = input.getText().toString().trim();
                // Blank input is ignored; the field is cleared before the command is sent.
                if (line.isEmpty()) return;
                input.setText("");
                sendConsole(line);
            }
        };
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { submit.run(); }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int action, KeyEvent e) {
                submit.run();
                // Returns true for any editor action, which consumes the event after submitting.
                return true;
            }
        });
    }

    private void sendConsole(final String line) {
        // The command is echoed with a "> " prefix before the reply arrives.
        append("> " + line);
        vallevia.run(false, new Vallevia.Work<List<String>>() {
            public List<String> run(ControlClient control) throws IOException {
                return control.raw(line, 2500);
            }
        }, new Vallevia.Done<List<String>>() {
            public void done(List<String> reply, IOException error) {
                if (error != null) {
                    append(Vallevia.describe(error));
                    return;
                }
                // Every reply line is redacted before display; on error only the error description
                // is added.
                for (String text : reply) append(Errors.redact(text));
            }
        });
    }

    private void append(String text) {
        String current = consoleOut.getText().toString();
        // Once the text passes 60000 characters only the last 40000 are kept, for example 61000
        // drops the first 21000. The gap between the two numbers means the trim does not run on
        // every append.
        if (current.length() > 60000) current = current.substring(current.length() - 40000);
        consoleOut.setText(current + "\n" + text);
        // Posted so the scroll happens after the new text has been laid out.
        consoleScroll.post(new Runnable() {
            public void run() { consoleScroll.fullScroll(View.FOCUS_DOWN); }
        });
    }
}
