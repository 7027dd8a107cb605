/*
 * Shows two logs in one scrolling text view: the daemon's log, fetched through vallevia.run and
 * ControlClient.logs, and up to APP_LINES lines of this process's logcat output. load() refreshes
 * both into engineLog and appLog, and tag() prefixes every line with its source. refilter() then
 * picks one or both logs by the active tab, keeps the lines matching the search text, stores the
 * result in shown and hands it to colour() for spans. Tab clicks and search edits only call
 * refilter(), so new text is fetched only on Refresh and in onStart. The Share bar action works on
 * shown, so it copies or sends exactly the filtered lines on screen.
 */
package com.vallevia.droid;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The daemon's log and the app's own logcat tail, each line tagged with its source ([core] or
 * [app]), with source tabs, search, and colouring of failure and warning lines.
 *
 * <p>Colouring is deliberately cheap: each line is flagged with at most one colour, and only for
 * the two clearest cases (something failed, something retried).
 */
public final class LogsActivity extends BaseActivity {
    /**
     * Matched as plain substrings of the lowercased line, so "retry" also hits "retrying" and
     * "lost" hits any word containing it; these are checked only when no FAULTS word is found.
     */
    private static final String[] WARNS = {"warn", "retry", "timeout", "timed out", "lost", "unreachable"};

    /**
     * Checked before WARNS, so a line such as "retry failed" gets the fault colour, not the
     * warning one.
     */
    private static final String[] FAULTS = {"fail", "error", "cannot", "refused", "denied", "crash", "fault", "killed"};

    /**
     * Tab values, also used as indexes into tabs and into the names array in onCreate, so their
     * order must match that array.
     */
    private static final int ALL = 0;

    private static final int ENGINE = 1;

    private static final int APP = 2;

    // How many lines of the app's own log to read per load.
    private static final int APP_LINES = 400;

    /**
     * One view per filter value, indexed by ALL, ENGINE and APP; paintTabs restyles all three from
     * filter.
     */
    private final TextView[] tabs = new TextView[3];

    private TextView text;

    private TextView count;

    private int filter = ALL;

    /**
     * Raw search text; refilter trims and lowercases it on each pass.
     */
    private String query = "";

    /**
     * Already tagged and ending in '\n' when non-empty, so engineLog + appLog joins without
     * merging two lines into one.
     */
    private String engineLog = "";

    private String appLog = "";

    /**
     * Exactly the text last displayed after filtering, or empty when nothing matched; actions()
     * reads it and does nothing while it is empty.
     */
    private String shown = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setScreenTitle("System Logs");
        addBarIcon(Icons.shape(this, Icons.Shape.REFRESH, barInk()), "Refresh", new View.OnClickListener() {
            @Override public void onClick(View button) { load(); }
        });
        addBarText("Share", new View.OnClickListener() {
            @Override public void onClick(View button) { actions(); }
        });

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);

        LinearLayout segment = new LinearLayout(this);
        segment.setPadding(Ui.dp(10), Ui.dp(10), Ui.dp(10), Ui.dp(4));
        String[] names = {Tr.t("all"), "core", "app"};
        for (int i = 0; i < 3; i++) {
            final int value = i;
            TextView tab = new TextView(this);
            tab.setText(names[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, Ui.dp(7), 0, Ui.dp(7));
            tab.setOnClickListener(new View.OnClickListener() {
                // Filter first, then repaint, then refilter, so both the tab styling and the text
                // follow the new value.
                @Override public void onClick(View button) { filter = value; paintTabs(); refilter(); }
            });
            tabs[i] = tab;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(Ui.dp(3), 0, Ui.dp(3), 0);
            segment.addView(tab, params);
        }
        column.addView(segment);
        // Paints the initial state, with the ALL tab highlighted because filter starts at ALL.
        paintTabs();

        EditText search = new EditText(this);
        search.setSingleLine(true);
        search.setHint(Tr.t("Search logs"));
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setTextColor(Theme.ink());
        search.setHintTextColor(Theme.color(Theme.INK_MUTED));
        search.setTextSize(14);
        search.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
        Ui.background(search, Ui.plate(10, Theme.color(Theme.WELL)));
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence old, int start, int lost, int now) { }

            @Override public void onTextChanged(CharSequence all, int start, int old, int now) { }

            // Runs on every edit, so the filtered text and all its spans are rebuilt on each
            // keystroke.
            @Override public void afterTextChanged(Editable edit) { query = edit.toString(); refilter(); }
        });
        LinearLayout.LayoutParams field = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(38));
        field.setMargins(Ui.dp(12), Ui.dp(4), Ui.dp(12), Ui.dp(4));
        column.addView(search, field);

        count = Ui.text(this, "", 11, Theme.color(Theme.INK_MUTED), false);
        count.setPadding(Ui.dp(14), 0, Ui.dp(14), Ui.dp(2));
        column.addView(count);

        text = new TextView(this);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(11);
        text.setTextColor(Theme.ink());
        Compat.selectable(text, true);
        text.setPadding(Ui.dp(10), Ui.dp(6), Ui.dp(10), Ui.dp(16));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        // Zero height with weight 1 lets the scroll view take whatever height the tabs, search box
        // and count line leave.
        column.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setBody(column);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so returning to the screen always refetches
        // both logs.
        load();
    }

    private void paintTabs() {
        int accent = Theme.color(Theme.ACCENT);
        for (int i = 0; i < 3; i++) {
            boolean on = i == filter;
            tabs[i].setTextColor(on ? Ui.onColor(accent) : Theme.ink());
            tabs[i].setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            Ui.background(tabs[i], on ? Ui.solid(accent, 8) : Ui.plate(8, Theme.color(Theme.WELL)));
        }
    }

    private void load() {
        // Placeholder until done() runs refilter, which replaces it with the lines or an
        // empty-result message.
        text.setText(Tr.t("Loading logs..."));
        final String[] own = { "" };
        vallevia.run(false, new Vallevia.Work<String>() {
            @Override public String run(ControlClient daemon) throws IOException {
                // logcat is read here, off the main thread, before the engine is asked.
                own[0] = readOwnLog();
                return daemon.logs();
            }
        }, new Vallevia.Done<String>() {
            @Override public void done(String log, IOException error) {
                // When the fetch fails, log is null and the error is not used here, so the daemon
                // side becomes empty while the app side still loads.
                engineLog = tag(log == null ? "" : log, "core");
                // Both halves are replaced together before a single refilter.
                appLog = tag(own[0], "app");
                refilter();
            }
        });
    }

    /**
     * The app's own log, read from logcat. Best-effort: if logcat can't be read this comes back
     * empty, and the daemon side of the log is unaffected.
     */
    private static String readOwnLog() {
        try {
            // -d dumps the buffer and exits instead of following it, -t keeps only the last
            // APP_LINES lines, and -v time prefixes each line with its timestamp.
            Process process = Runtime.getRuntime().exec(new String[] {
                    "logcat", "-d", "-v", "time", "-t", String.valueOf(APP_LINES)});
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), "UTF-8"));
            StringBuilder out = new StringBuilder();
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    out.append(line).append('\n');
                }
            } finally {
                reader.close();
                process.destroy();
            }
            return out.toString();
        } catch (IOException failure) {
            // Covers a failed exec as well as a read error, and any partial output is dropped with
            // it.
            return "";
        }
    }

    /** Prefix every non-empty line with its source, so the combined view stays readable. */
    private static String tag(String log, String source) {
        StringBuilder out = new StringBuilder();
        // Example: tag("a\n\nb", "core") gives "[core] a\n[core] b\n"; blank lines vanish and
        // every kept line ends in '\n'.
        for (String line : log.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            out.append('[').append(source).append("] ").append(line).append('\n');
        }
        return out.toString();
    }

    private void refilter() {
        // ALL puts all daemon lines before all app lines; the two are not interleaved by time.
        String base = filter == ENGINE ? engineLog : filter == APP ? appLog : engineLog + appLog;
        // Example: a query of "  Retry " becomes "retry" and matches "[core] retrying dial"; an
        // all-space query keeps every line.
        String needle = query.trim().toLowerCase(Locale.US);

        StringBuilder kept = new StringBuilder();
        int lines = 0;
        for (String line : base.split("\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (!needle.isEmpty() && !line.toLowerCase(Locale.US).contains(needle)) {
                continue;
            }
            kept.append(line).append('\n');
            lines++;
        }
        shown = kept.toString();

        // Empty covers both a log with no lines and a query that matched none; the message only
        // tells the app tab apart from the others.
        if (shown.isEmpty()) {
            text.setText(Tr.t(filter == APP ? "No app log lines" : "No daemon logs available"));
            count.setText("");
            return;
        }
        count.setText(Tr.f("Lines: %d", lines));
        // The SPANNABLE buffer type makes the view hold the text as a Spannable carrying the spans
        // from colour.
        text.setText(colour(shown), TextView.BufferType.SPANNABLE);
    }

    /**
     * Colour the two things worth seeing at once: a line that failed, and a line that retried or
     * timed out. A failure wins over a warning, and the whole line is coloured.
     */
    private CharSequence colour(String log) {
        // Spans are set on a copy of log, so offsets computed in log apply unchanged to out.
        SpannableStringBuilder out = new SpannableStringBuilder(log);
        int fault = Theme.stateColor("error");
        int warn = 0xFFE0A020;
        int tagColor = Theme.color(Theme.ACCENT);
        int start = 0;
        // Walks line by line; end is the next newline or, for a final unterminated line, the
        // string length, and start = end + 1 steps past the newline.
        while (start < log.length()) {
            int end = log.indexOf('\n', start);
            if (end < 0) {
                end = log.length();
            }
            String line = log.substring(start, end).toLowerCase(Locale.US);
            int color = 0;
            if (has(line, FAULTS)) {
                color = fault;
            } else if (has(line, WARNS)) {
                color = warn;
            }
            // Zero means neither list matched; the span covers the line without its newline.
            if (color != 0) {
                out.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The "[core] " / "[app] " prefix, so a combined-view line is still attributable.
            int close = line.indexOf(']');
            // A leading '[' with close > 0 spans the tag through ']': for "[core] x" close is 5,
            // so characters 0 to 5 get tagColor, set after any line colour on the same characters.
            if (line.startsWith("[") && close > 0) {
                out.setSpan(new ForegroundColorSpan(tagColor), start, start + close + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = end + 1;
        }
        return out;
    }

    /**
     * Returns on the first listed word found anywhere in the line; the caller has already
     * lowercased it.
     */
    private static boolean has(String line, String[] words) {
        for (String word : words) {
            if (line.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private void actions() {
        if (shown.isEmpty()) {
            return;
        }
        List<String> labels = new ArrayList<String>();
        labels.add(Tr.t("Copy"));
        labels.add(Tr.t("Share"));
        Dialogs.menu(this, "System Logs", labels, new Dialogs.Pick() {
            @Override public void picked(int which) {
                // The text is passed through Errors.redact at the moment an item is picked, and
                // only that result leaves the screen, by clipboard or by share.
                String safe = Errors.redact(shown);
                // Index 0 is the first label, Copy; any other index is Share.
                if (which == 0) {
                    Dialogs.copy(LogsActivity.this, "logs", safe);
                    toast("Copied to the clipboard.");
                    return;
                }
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, safe);
                startActivity(Intent.createChooser(send, Tr.t("Share")));
            }
        });
    }
}
