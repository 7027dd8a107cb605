package com.vallevia.droid;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A scrolling list of grouped rows: rounded sections under optional headings, with footnotes.
 * A row is an icon, a title and one piece of secondary text.
 */
final class Rows {
    private final BaseActivity activity;
    private final ScrollView scroll;
    private final LinearLayout root;
    private LinearLayout group;
    /**
     * Start of the 400 ms window in which groups animate in. Neither this nor entered is reset by
     * clear, so later re-renders appear without motion.
     */
    private final long created = SystemClock.uptimeMillis();
    /** How many groups have been animated in; the cascade stops after eight. */
    private int entered;

    Rows(BaseActivity act) {
        activity = act;
        scroll = new ScrollView(act);
        scroll.setFillViewport(true);
        root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), Ui.dp(24));
        scroll.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    View view() { return scroll; }

    LinearLayout root() { return root; }

    /** A screen is built to be rebuilt: the counts and the toggles it shows all go stale. */
    void clear() {
        // With group null, the next row opens a fresh untitled group instead of joining one that
        // was removed.
        root.removeAllViews();
        group = null;
    }

    /** Starts a new group under a heading, or under nothing at all when the title is null. */
    TextView section(String title) {
        TextView header = null;
        if (title != null) {
            header = Ui.text(activity, Tr.t(title), 14, Theme.heading(), true);
            header.setGravity(Gravity.CENTER_HORIZONTAL);
            header.setPadding(Ui.dp(8), Ui.dp(16), Ui.dp(8), Ui.dp(6));
            root.addView(header);
        } else {
            // An untitled group still gets a gap above it.
            View gap = new View(activity);
            root.addView(gap, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(10)));
        }
        group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        Ui.background(group, Ui.plate(Theme.current().radius, 0));
        root.addView(group, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Entering a screen, the groups move onto their places top to bottom: the header and
        // the card move together, the cascade staggers.
        enter(header != null ? header : group, group);
        // Null for an untitled group.
        return header;
    }

    private void enter(View a, View b) {
        // Delay grows by group: with entered at 2, the third group waits 2 × 55 = 110 ms, or 70 ms
        // in expressive mode.
        if (SystemClock.uptimeMillis() - created > 400 || entered >= 8) return;
        long d = entered++ * (Shapes.expressive() ? 35 : 55);
        // An untitled group passes itself twice, and is animated once, not twice.
        for (View v : a == b ? new View[]{b} : new View[]{a, b}) {
            if (Shapes.expressive()) ViewFx.enter(v, 0f, 0.9f, d, 480, Motion.SPRING);
            else ViewFx.enter(v, Ui.dp(20), 1f, d, 320, Motion.ENTER);
        }
    }

    /** The footnote under a group: what the counts mean, or why there are none. */
    void footer(String text) {
        TextView view = Ui.text(activity, text, 12, Theme.color(Theme.INK_MUTED), false);
        view.setPadding(Ui.dp(10), Ui.dp(6), Ui.dp(10), 0);
        if (Decor.wallpaperName() != null) {
            // Over a wallpaper the footnote gets a backing of its own.
            view.setTextColor(Theme.ink());
            view.setPadding(Ui.dp(12), Ui.dp(8), Ui.dp(12), Ui.dp(8));
            Ui.background(view, Ui.solid(Ui.alpha(Theme.color(Theme.CELL_HI), 0.88f), 10));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Separates the backed footnote from the card above it.
            params.topMargin = Ui.dp(8);
            root.addView(view, params);
        } else {
            root.addView(view);
        }
    }

    /** The common skeleton of every row: an optional icon, then whatever the caller adds. */
    private LinearLayout shell(String icon) {
        // A row added before any section() gets an untitled group of its own.
        if (group == null) section(null);
        // Dividers go only between rows, never above the first one.
        if (group.getChildCount() > 0) group.addView(Ui.divider(activity));

        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Ui.dp(54));
        row.setPadding(Ui.dp(14), 0, Ui.dp(14), 0);

        if (icon != null) {
            Drawable glyph = Icons.glyph(activity, icon, Theme.ink());
            // When no glyph comes back, the row starts with its title and has no blank gap.
            if (glyph != null) {
                ImageView image = new ImageView(activity);
                image.setImageDrawable(glyph);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22));
                params.rightMargin = Ui.dp(12);
                row.addView(image, params);
            }
        }
        group.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /** A row that opens something, with its current value on the right. */
    Line action(String icon, String title, String value, boolean chevron, View.OnClickListener tap) {
        LinearLayout row = shell(icon);
        TextView name = Ui.text(activity, Tr.t(title), 16, Theme.ink(), false);
        name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(name, Ui.weighted(1));
        // A null value shows as empty text.
        TextView detail = Ui.text(activity, value == null ? "" : value, 15, Theme.color(Theme.INK_MUTED), false);
        detail.setSingleLine(true);
        detail.setEllipsize(android.text.TextUtils.TruncateAt.END);
        detail.setGravity(Gravity.END);
        detail.setPadding(Ui.dp(8), 0, 0, 0);
        row.addView(detail, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (chevron) {
            View arrow = new View(activity);
            Ui.background(arrow, Icons.shape(activity, Icons.Shape.CHEVRON, Theme.color(Theme.INK_MUTED)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(14), Ui.dp(14));
            params.leftMargin = Ui.dp(8);
            row.addView(arrow, params);
        }
        // Without a listener the row has no press feedback and does not react to taps.
        if (tap != null) { Ui.background(row, Ui.rowPress()); row.setOnClickListener(tap); }
        return new Line(row, name, detail);
    }

    /**
     * This overload always shows the chevron.
     */
    Line action(String icon, String title, String value, View.OnClickListener tap) {
        return action(icon, title, value, true, tap);
    }

    /** A row whose subject takes two lines: a title and its full text underneath it, not truncated. */
    Line detail(String icon, String title, String body, View.OnClickListener tap) {
        // The icon is passed as null here so it goes on the right, after the text, not on the
        // left.
        LinearLayout row = shell(null);
        row.setPadding(Ui.dp(14), Ui.dp(10), Ui.dp(14), Ui.dp(10));
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        TextView name = Ui.text(activity, Tr.t(title), 16, Theme.ink(), false);
        text.addView(name, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView detail = Ui.text(activity, body == null ? "" : body, 14,
                Theme.color(Theme.INK_MUTED), false);
        detail.setGravity(Gravity.START);
        // An empty body keeps the detail view out of the layout, so text set later through the
        // returned Line's value does not show.
        if (body != null && !body.isEmpty()) {
            text.addView(detail, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        row.addView(text, Ui.weighted(1));
        Drawable glyph = icon == null ? null : Icons.glyph(activity, icon, Theme.ink());
        if (glyph != null) {
            ImageView image = new ImageView(activity);
            image.setImageDrawable(glyph);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22));
            params.leftMargin = Ui.dp(12);
            row.addView(image, params);
        }
        if (tap != null) { Ui.background(row, Ui.rowPress()); row.setOnClickListener(tap); }
        return new Line(row, name, detail);
    }

    /** A row with a switch instead of a destination. */
    Toggle toggle(String icon, String title, boolean on, boolean enabled, Toggle.Listener listener) {
        LinearLayout row = shell(icon);
        TextView name = Ui.text(activity, Tr.t(title), 16, Theme.ink(), false);
        name.setSingleLine(true);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        row.addView(name, Ui.weighted(1));
        Toggle toggle = new Toggle(activity);
        // The switch has no label of its own, so the title is its spoken description.
        toggle.setContentDescription(Tr.t(title));
        toggle.setChecked(on);
        toggle.setEnabled(enabled);
        toggle.setListener(listener);
        row.addView(toggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return toggle;
    }

    /** A caller's own row, for the screens whose content is a list of their own making. */
    void custom(View content) {
        // Same grouping and divider rules as the built-in rows.
        if (group == null) section(null);
        if (group.getChildCount() > 0) group.addView(Ui.divider(activity));
        group.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** What a row hands back so a screen can change a number in place. */
    static final class Line {
        final LinearLayout view;
        final TextView title;
        final TextView value;

        Line(LinearLayout view, TextView title, TextView value) {
            this.view = view;
            this.title = title;
            this.value = value;
        }
    }
}
