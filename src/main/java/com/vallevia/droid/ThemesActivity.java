/*
 * Lists the app's visual themes and lets the user apply, create, edit, export, import and delete
 * them. With no group extra it shows the top screen: style groups that each open another instance
 * of this activity for one group, plus Dark/Light segments and, for one palette, accent swatches;
 * with a group extra it lists that group's themes. Every rebuild goes through render(), which
 * clears the rows and fills them again in onCreate, onResume and after an import or a delete.
 * Export keeps the theme text in a field until the file picker returns in onActivityResult, and
 * that field survives recreation through the saved state.
 */
package com.vallevia.droid;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ThemesActivity extends BaseActivity {
  static final String EXTRA_GROUP = "group";
  private static final int REQUEST_IMPORT = 61;
  private static final int REQUEST_EXPORT = 62;

  private String group;
  private Rows rows;
  private String exporting; // held across CREATE_DOCUMENT

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    group = getIntent().getStringExtra(EXTRA_GROUP);
    // A null group means the top screen; any other value is a group id that the screen titles and
    // filters by.
    setScreenTitle(group == null ? "Themes" : Theme.groupTitle(group));
    rows = new Rows(this);
    setBody(rows.view());
    // A picker still open when this screen was recreated writes the text it was opened for.
    if (s != null) exporting = s.getString("exporting");
    // Only the custom group gets the add button, since only custom themes can be made here.
    if ("custom".equals(group)) {
      addBarIcon(Icons.shape(this, Icons.Shape.PLUS, barInk()), "Add", new View.OnClickListener() {
        public void onClick(View v) { newTheme(); }
      });
    }
    render();
  }

  /**
   * Rebuilding on resume picks up changes made while the screen was hidden, such as edits saved in
   * the theme editor.
   */
  @Override protected void onResume() { super.onResume(); render(); }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putString("exporting", exporting);
  }

  @Override public void onThemeChanged() {
    // Recreating the activity rebuilds every view with the new colors instead of patching the
    // existing ones.
    Compat.recreate(this);
  }

  private void render() {
    rows.clear();
    if (group == null) renderTop(); else renderGroup();
  }

  private void renderTop() {
    // Style groups --------------------------------------------------------
    rows.section("Style");
    for (final String g : Theme.groups()) {
      rows.action("palette", Theme.groupTitle(g), "", new View.OnClickListener() {
        public void onClick(View v) {
          Intent i = new Intent(ThemesActivity.this, ThemesActivity.class);
          i.putExtra(EXTRA_GROUP, g);
          startActivity(i);
        }
      });
    }
    Theme.Def cur = Theme.current();
    rows.footer(cur.name + ": " + Tr.t(cur.blurb));

    // Modes (Dark / Light), gated by the palette ----------------------------
    final boolean fixedMode = cur.darkOnly() || cur.lightOnly();
    rows.section("Appearance");
    rows.custom(segmented(cur));
    rows.footer(Tr.t("Dark / Light applies to the selected style. Choice is stored on device."));

    // Vallevia accent presets -------------------------------------------------
    if (cur.id.equals("vallevia-ios6")) {
      rows.section("Accent");
      rows.custom(swatches());
    }

    if (fixedMode) rows.footer(Tr.t(cur.darkOnly()
        ? "This style has a dark palette only." : "This style has a light palette only."));
  }

  /** Dark / Light as two segments; the active palette disables the other. */
  private View segmented(final Theme.Def cur) {
    LinearLayout row = new LinearLayout(this);
    row.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));
    final String[] labels = { Tr.t("Dark"), Tr.t("Light") };
    for (int i = 0; i < 2; i++) {
      final boolean light = i == 1;
      // Light is usable unless the palette is dark-only, and Dark needs the palette to allow dark
      // and not be light-only. For example, a light-only palette greys out Dark at 40% alpha, and
      // that segment gets no click listener.
      final boolean usable = light ? !cur.darkOnly() : cur.allowsDark() && !cur.lightOnly();
      // Exactly one segment is active, the one whose mode matches Theme.isLight(); it is filled
      // with the accent and its text uses Ui.onColor of that fill.
      final boolean active = Theme.isLight() == light;
      final int fill = Theme.color(Theme.ACCENT);
      TextView seg = Ui.text(this, labels[i], 15f,
          active ? Ui.onColor(fill) : Theme.ink(), active);
      seg.setGravity(Gravity.CENTER);
      seg.setPadding(0, Ui.dp(8), 0, Ui.dp(8));
      ViewFx.alpha(seg, usable ? 1f : 0.4f);
      Ui.background(seg, active ? Ui.solid(fill, 8)
          : Ui.plate(8, Theme.color(Theme.WELL)));
      if (usable) {
        seg.setOnClickListener(new View.OnClickListener() {
          // Only the mode changes here; the current theme id and the stored accent index are
          // passed back unchanged.
          public void onClick(View v) { Theme.choose(Theme.currentId(), light, Prefs.ios6Accent()); }
        });
      }
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      lp.setMargins(Ui.dp(3), 0, Ui.dp(3), 0);
      row.addView(seg, lp);
    }
    return row;
  }

  /** The six iOS 6 accent presets as the tint swatch the theme produces. */
  private View swatches() {
    LinearLayout row = new LinearLayout(this);
    row.setPadding(Ui.dp(10), Ui.dp(12), Ui.dp(10), Ui.dp(12));
    row.setGravity(Gravity.CENTER);
    for (int i = 0; i < 6; i++) {
      final int idx = i;
      // A small circular chip per accent; the selected one gets a thicker ring.
      View s = new RoundSwatch(this);
      // The stored accent index picks the chip drawn with the 3dp ink ring; the other chips get a
      // 1dp ring at 25% ink.
      boolean sel = Prefs.ios6Accent() == idx;
      GradientDrawable d = Ui.solid(Theme.accentSwatch(i), 20);
      d.setStroke(Ui.dp(sel ? 3 : 1), sel ? Theme.ink() : Ui.alpha(Theme.ink(), 0.25f));
      Ui.background(s, d);
      s.setOnClickListener(new View.OnClickListener() {
        // The chip changes only the accent index, keeping the current theme and mode.
        public void onClick(View v) { Theme.choose(Theme.currentId(), Theme.isLight(), idx); }
      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      lp.setMargins(Ui.dp(4), 0, Ui.dp(4), 0);
      row.addView(s, lp);
    }
    return row;
  }

  /** A plain round view so the swatch is a true circle at any width. */
  private static final class RoundSwatch extends View {
    RoundSwatch(Context c) { super(c); }
    @Override protected void onMeasure(int ws, int hs) {
      // The side is the offered width capped at 40dp, so a 30dp cell gives a 30×30 circle and a
      // 60dp cell gives 40×40.
      int d = Math.min(MeasureSpec.getSize(ws), Ui.dp(40));
      setMeasuredDimension(d, d);
    }
  }

  /** The themes of one group. */
  private void renderGroup() {
    rows.section(null);
    List<Theme.Def> defs = Theme.inGroup(group);
    if (defs.isEmpty()) {
      rows.footer(Tr.t("No themes yet. Use + to make one."));
      return;
    }
    for (final Theme.Def def : defs) {
      // The active theme is marked with a check mark in the row's value slot.
      boolean active = def.id.equals(Theme.currentId());
      boolean custom = CustomThemes.isCustom(def.id);
      Rows.Line line = rows.action(null, def.name, active ? "\u2713" : "", false,
          new View.OnClickListener() {
        public void onClick(View v) {
          // Tapping applies the theme; the screen stays open.
          if (!def.id.equals(Theme.currentId())) {
            Theme.choose(def.id, Prefs.light(), Prefs.ios6Accent());
          }
        }
      });
      if (!def.blurb.isEmpty()) {
        TextView sub = Ui.text(this, Tr.t(def.blurb), 12f, Theme.color(Theme.INK_MUTED), false);
        LinearLayout stack = new LinearLayout(this);
        stack.setOrientation(LinearLayout.VERTICAL);
        // The title has to leave its row before it can join the vertical stack, because a view can
        // have only one parent. The stack then takes index 0 with weight 1, putting title and
        // blurb back where the title was.
        line.view.removeView(line.title);
        stack.addView(line.title, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        stack.addView(sub);
        line.view.addView(stack, 0, Ui.weighted(1f));
      }
      // Only custom themes get the long-press menu; built-in themes can only be applied.
      if (custom) {
        line.view.setOnLongClickListener(new View.OnLongClickListener() {
          public boolean onLongClick(View v) { customMenu(def); return true; }
        });
      }
    }
    if ("custom".equals(group)) {
      rows.footer(Tr.t("Hold a custom theme to edit, export or delete it."));
    }
  }

  // ---------------------------------------------------------------------
  // Custom themes
  // ---------------------------------------------------------------------

  private void newTheme() {
    List<String> labels = new ArrayList<String>();
    labels.add(Tr.t("Copy current theme"));
    labels.add(Tr.t("Import from file"));
    Dialogs.menu(this, "New theme", labels, new Dialogs.Pick() {
      public void picked(int index) {
        if (index == 0) {
          CustomThemes.Draft fresh = CustomThemes.draftFrom(Theme.currentId());
          // A null id from save is reported as the custom theme limit being reached, and no editor
          // opens.
          String id = CustomThemes.save(fresh);
          if (id == null) {
            Dialogs.error(ThemesActivity.this, Tr.t("Could not create theme"),
                Tr.t("The custom theme limit is reached."));
            return;
          }
          edit(id);
        } else {
          // The chosen document comes back in onActivityResult under REQUEST_IMPORT; any MIME type
          // is accepted so theme files with unknown types can be picked.
          Intent in = new Intent(Intent.ACTION_GET_CONTENT);
          in.setType("*/*");
          in.addCategory(Intent.CATEGORY_OPENABLE);
          startActivityForResult(Intent.createChooser(in, Tr.t("Import theme")),
              REQUEST_IMPORT);
        }
      }
    });
  }

  private void edit(String id) {
    Intent i = new Intent(this, ThemeEditActivity.class);
    i.putExtra("id", id);
    startActivity(i);
  }

  private void customMenu(final Theme.Def def) {
    List<String> labels = new ArrayList<String>();
    labels.add(Tr.t("Edit"));
    labels.add(Tr.t("Export"));
    labels.add(Tr.t("Delete"));
    Dialogs.menu(this, def.name, labels, new Dialogs.Pick() {
      public void picked(int index) {
        if (index == 0) edit(def.id);
        else if (index == 1) export(def.id);
        else delete(def.id);
      }
    });
  }

  private void delete(final String id) {
    Dialogs.confirm(this, "Delete theme",
        "Delete this custom theme?", "Delete", new Runnable() {
      public void run() {
        // This is read before deleting. If the applied theme goes, the app falls back to
        // "vallevia-ios6", and that switch recreates the screen.
        boolean current = id.equals(Theme.currentId());
        // When the delete call reports failure, nothing else happens: no fallback and no rebuild.
        if (!CustomThemes.delete(id)) return;
        if (current) Theme.choose("vallevia-ios6", Prefs.light(), Prefs.ios6Accent());
        else render();
      }
    });
  }

  private void export(String id) {
    // The text is kept in the field until the picker result arrives; a null export means there is
    // nothing to write, and no picker opens.
    exporting = CustomThemes.export(id);
    if (exporting == null) return;
    if (Build.VERSION.SDK_INT >= 19) {
      // Let the user pick where the file is written.
      Intent out = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      out.addCategory(Intent.CATEGORY_OPENABLE);
      out.setType("application/octet-stream");
      Theme.Def def = Theme.find(id);
      out.putExtra(Intent.EXTRA_TITLE,
          (def == null ? "theme" : def.name.replace(' ', '-')) + ".senkotheme");
      startActivityForResult(out, REQUEST_EXPORT);
    } else {
      // Below KitKat there is no storage-access picker, so hand the text to
      // whatever the device can share it through.
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("text/plain");
      send.putExtra(Intent.EXTRA_TEXT, exporting);
      startActivity(Intent.createChooser(send, Tr.t("Export")));
    }
  }

  @Override protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    // A cancelled picker or a result without a URI returns silently for both imports and exports.
    if (res != android.app.Activity.RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    try {
      // The export branch also needs the held text; with exporting null, an export result falls
      // through both branches and nothing is written.
      if (req == REQUEST_EXPORT && exporting != null) {
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) throw new IOException("no stream");
        try { out.write(exporting.getBytes("UTF-8")); } finally { out.close(); }
        toast("Theme exported");
      } else if (req == REQUEST_IMPORT) {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("no stream");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try {
          int n;
          while ((n = in.read(chunk)) > 0 && buf.size() <= 65536) buf.write(chunk, 0, n);
        } finally { in.close(); }
        // The bytes are decoded as UTF-8 in one piece after the loop, so a multi-byte character
        // split across chunks still decodes.
        CustomThemes.importText(new String(buf.toByteArray(), "UTF-8"));
        toast("Theme imported");
        render();
      }
    } catch (IOException e) {
      // Any IOException from either branch ends in this dialog, with its message passed through
      // Tr.t, or "Unknown error" when the exception has no message.
      Dialogs.error(this, Tr.t("Import failed"), Tr.t(e.getMessage() == null ? "Unknown error" : e.getMessage()));
    }
  }
}
