/*
 * Edits one CustomThemes.Draft, found by the intent's id extra, by changing the draft's fields and
 * arrays in place and rebuilding every row with render() after each change. The editingDark flag
 * picks which palette the slot rows and the colour dialog read and write, through palette().
 * Nothing leaves the draft until save() passes it to CustomThemes.save; if the saved id is the
 * active theme, Theme.choose re-applies it and notifies listeners. The screen's own chrome (tabs,
 * swatch borders) is painted with the active Theme, not with the draft.
 */
package com.vallevia.droid;

import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Create or edit one custom theme.
 *
 * When the theme has a dark palette, the palette is shown as a light tab and
 * a dark tab, so only one palette is on screen at a time.
 */
public final class ThemeEditActivity extends BaseActivity {

    static final String EXTRA_ID = "id";

    private Rows rows;
    private CustomThemes.Draft d;
    /**
     * True while the Dark tab is selected. It only matters while d.dark is non-null; otherwise
     * palette() falls back to the light array.
     */
    private boolean editingDark;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setScreenTitle("Edit theme");
        d = CustomThemes.find(getIntent().getStringExtra(EXTRA_ID));
        // A missing extra or unknown id closes the screen before any rows exist, so the rest of
        // the class can assume d is non-null.
        if (d == null) { finish(); return; }
        rows = new Rows(this);
        setBody(rows.view());
        addBarText("Save", new View.OnClickListener() {
            public void onClick(View v) { save(); }
        });
        render();
    }

    /**
     * Does nothing, so a theme change, including the one save() can trigger, does not rebuild this
     * screen.
     */
    @Override public void onThemeChanged() {}

    // --- rendering ---------------------------------------------------------

    private int[] palette() { return editingDark && d.dark != null ? d.dark : d.light; }

    /**
     * Clears and rebuilds every row from the draft. Each edit handler calls this, so the rows
     * always mirror d after a change.
     */
    private void render() {
        rows.clear();
        rows.section("Theme");
        rows.action(null, "Name", d.name, new View.OnClickListener() {
            public void onClick(View v) {
                Dialogs.prompt(ThemeEditActivity.this, "Name", null, d.name,
                        Dialogs.plainInput(), "Save", new Dialogs.Text() {
                    // Names are cut to 40 characters, so a 45-character entry keeps its first 40.
                    // An empty name is accepted here and rejected only in save().
                    public void entered(String text) { d.name = text.length() > 40 ? text.substring(0, 40) : text; render(); }
                });
            }
        });
        // d.style indexes this array, so it must stay 0 to 2. The menu below lists the same three
        // styles in the same order, so its picked index fits.
        String[] styles = {Tr.t("Classic"), Tr.t("Flat"), Tr.t("Glass")};
        rows.action(null, "Style", styles[d.style], new View.OnClickListener() {
            public void onClick(View v) {
                List<String> items = new ArrayList<String>();
                items.add(Tr.t("Classic")); items.add(Tr.t("Flat")); items.add(Tr.t("Glass"));
                Dialogs.menu(ThemeEditActivity.this, "Style", items, new Dialogs.Pick() {
                    public void picked(int which) { d.style = which; render(); }
                });
            }
        });
        rows.action(null, "Corner radius", String.valueOf(Math.round(d.radius)), new View.OnClickListener() {
            public void onClick(View v) { radiusDialog(); }
        });
        rows.toggle(null, "Has a dark palette", d.dark != null, true, new Toggle.Listener() {
            public void changed(Toggle t, boolean on) {
                // Turning the toggle on clones the light palette, so the dark tab starts as an
                // independent copy that can be edited without changing the light one. Turning it
                // off drops the dark palette and returns to the light tab, so editingDark never
                // points at a missing array.
                d.dark = on ? d.light.clone() : null;
                if (!on) editingDark = false;
                render();
            }
        });

        // The palette, with light/dark tabs when there is a dark one.
        if (d.dark != null) {
            rows.section("Palette");
            rows.custom(paletteTabs());
        } else rows.section("Palette");

        // The live array, not a copy. Slot rows show its current values, and colorDialog writes
        // into the same array.
        int[] p = palette();
        for (int slot = 0; slot < Theme.SLOTS; slot++) {
            final int i = slot;
            final Rows.Line line = rows.action(null, CustomThemes.TITLES[slot],
                    CustomThemes.hex(p[slot]), false, new View.OnClickListener() {
                public void onClick(View v) { colorDialog(i); }
            });
            View swatch = new View(this);
            GradientDrawable g = Ui.solid(p[slot], 6);
            // The border uses the active theme's ink at 30% alpha, so a swatch that matches the
            // background still shows an outline.
            g.setStroke(Ui.dp(1), Ui.alpha(Theme.ink(), 0.3f));
            Ui.background(swatch, g);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(28), Ui.dp(28));
            lp.leftMargin = Ui.dp(10);
            line.view.addView(swatch, lp);
        }
        rows.footer(Tr.t("Colours show on this screen only after saving."));
    }

    private View paletteTabs() {
        LinearLayout tabs = new LinearLayout(this);
        tabs.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));
        String[] names = {"Light", "Dark"};
        for (int i = 0; i < 2; i++) {
            final boolean dark = i == 1;
            // Exactly one tab is on. With editingDark false that is Light (i == 0).
            final boolean on = editingDark == dark;
            int accent = Theme.color(Theme.ACCENT);
            // The selected tab sits on a filled accent plate, so its text takes Ui.onColor(accent)
            // rather than ink.
            TextView tab = Ui.text(this, Tr.t(names[i]), 15, on ? Ui.onColor(accent) : Theme.ink(), on);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, Ui.dp(8), 0, Ui.dp(8));
            Ui.background(tab, on ? Ui.solid(accent, 8) : Ui.plate(8, Theme.color(Theme.WELL)));
            tab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { editingDark = dark; render(); }
            });
            // Zero width with weight 1 gives each of the two tabs half the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(Ui.dp(3), 0, Ui.dp(3), 0);
            tabs.addView(tab, lp);
        }
        return tabs;
    }

    private void radiusDialog() {
        final SeekBar bar = new SeekBar(this);
        // The radius runs from 0 to 32 in whole steps. Progress is clamped to the max, so a stored
        // radius above 32 shows as 32 and is saved as 32 if OK is pressed.
        bar.setMax(32);
        bar.setProgress(Math.round(d.radius));
        LinearLayout box = new LinearLayout(this);
        box.setPadding(Ui.dp(20), Ui.dp(16), Ui.dp(20), Ui.dp(4));
        box.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        new ValleviaDialog.Builder(this).setTitle(Tr.t("Corner radius")).setView(box)
                .setNegativeButton(Tr.t("Cancel"), null)
                .setPositiveButton(Tr.t("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                d.radius = bar.getProgress(); render();
            }
        }).show();
    }

    /** One colour - a swatch, three sliders and the hex. */
    private void colorDialog(final int slot) {
        // Holds the working colour for the dialog's listeners. For example, 0xff3dc75c splits into
        // 61, 199, 92; alpha is not kept.
        final int[] rgb = new int[3];
        int[] p = palette();
        rgb[0] = (p[slot] >> 16) & 0xff; rgb[1] = (p[slot] >> 8) & 0xff; rgb[2] = p[slot] & 0xff;

        final EditText hex = new EditText(this);
        hex.setSingleLine(true);
        hex.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hex.setText(CustomThemes.hex(p[slot]));
        final View preview = new View(this);
        final SeekBar[] bars = new SeekBar[3];

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(20), Ui.dp(12), Ui.dp(20), 0);
        box.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(40)));
        // Set while a slider writes the hex field, so afterTextChanged does not parse that text
        // back and reset the bars during a drag.
        final boolean[] syncing = {false};

        final Runnable paint = new Runnable() { public void run() {
            // The preview is always fully opaque, whatever the slot's stored alpha.
            int c = 0xff000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
            Ui.background(preview, Ui.solid(c, 6));
        }};
        paint.run();

        String[] channels = {"R", "G", "B"};
        for (int i = 0; i < 3; i++) {
            final int ch = i;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(this);
            label.setText(channels[ch]);
            row.addView(label, new LinearLayout.LayoutParams(Ui.dp(20), ViewGroup.LayoutParams.WRAP_CONTENT));
            bars[i] = new SeekBar(this);
            bars[i].setMax(255);
            bars[i].setProgress(rgb[i]);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar sb, int value, boolean fromUser) {
                    // Bars moved by the hex watcher call setProgress, which reports fromUser
                    // false. Returning here stops the hex text from being rewritten in that
                    // direction.
                    if (!fromUser) return;
                    rgb[ch] = value;
                    syncing[0] = true;
                    hex.setText(CustomThemes.hex(rgb[0] << 16 | rgb[1] << 8 | rgb[2]));
                    syncing[0] = false;
                    paint.run();
                }
                public void onStartTrackingTouch(SeekBar sb) {}
                public void onStopTrackingTouch(SeekBar sb) {}
            });
            row.addView(bars[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            box.addView(row);
        }
        box.addView(hex);
        hex.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (syncing[0]) return;
                Integer parsed = CustomThemes.parseHex(s.toString());
                // Partial or unparsable text leaves the sliders and preview as they were until the
                // field parses again.
                if (parsed == null) return;
                int v = parsed;
                // Shifts bind tighter than &, so each channel is (v >> n) & 0xff.
                rgb[0] = v >> 16 & 0xff; rgb[1] = v >> 8 & 0xff; rgb[2] = v & 0xff;
                for (int i = 0; i < 3; i++) bars[i].setProgress(rgb[i]);
                paint.run();
            }
        });

        new ValleviaDialog.Builder(this).setTitle(Tr.t(CustomThemes.TITLES[slot]))
                .setMessage(Tr.t(CustomThemes.HINTS[slot])).setView(box)
                .setNegativeButton(Tr.t("Cancel"), null)
                .setPositiveButton(Tr.t("OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int which) {
                // Written only on OK, into whichever palette is selected at that moment; Cancel
                // leaves the draft untouched. Alpha is forced to 0xff.
                palette()[slot] = 0xff000000 | rgb[0] << 16 | rgb[1] << 8 | rgb[2];
                render();
            }
        }).show();
    }

    private void save() {
        if (d.name.trim().isEmpty()) { toast("Name is required"); return; }
        // A null id means the draft was not stored, which the toast reports as the custom theme
        // limit being reached.
        String id = CustomThemes.save(d);
        if (id == null) { toast("The custom theme limit is reached."); return; }
        // Only re-applies when the edited theme is active. It reuses the stored light and accent
        // choices, so the new colours take effect without changing the user's other settings.
        if (id.equals(Theme.currentId()))
            Theme.choose(id, Prefs.light(), Prefs.ios6Accent());
        finish();
    }
}
