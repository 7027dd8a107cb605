/*
 * Builds and refreshes a scrolling statistics screen from values read off the vallevia object: a
 * session card, download and upload totals, a throughput chart, session details, a latency
 * summary, protocol counts and subscription usage. onCreate lays out the fixed cards once and
 * keeps handles to their text views. fillSession rewrites those views, while fillServers and
 * fillSubs clear and rebuild their own containers on each call. A Handler loop re-runs fillSession
 * once a second while the state is "connected"; onStart starts it, onStop stops it, and onChange
 * restarts it when state or traffic changes. Two small views, Meter and Chart, draw proportional
 * bars and the ninety-second throughput lines with short entry animations.
 */
package com.vallevia.droid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The statistics page: session traffic with a live throughput chart, server
 * latency measured across the whole list, a protocol breakdown, and subscription
 * usage.
 */
public final class StatsActivity extends BaseActivity {

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * tick runs on that thread and can touch the views directly.
     */
    private final Handler ticker = new Handler();
    /**
     * Each run refreshes the session views and reposts itself a second later only while the state
     * is "connected". Once the state changes, the loop ends on its own until onStart or onChange
     * posts it again.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            fillSession();
            if ("connected".equals(vallevia.state())) ticker.postDelayed(this, 1000);
        }
    };

    /**
     * Vertical content of the scroll view. Every card and the three rebuildable containers are
     * appended here in onCreate's order, which fixes their order on screen.
     */
    private LinearLayout column;

    // Session card.
    private View dot;
    /**
     * These handles, and the ones below, are set by the build methods in onCreate. They must exist
     * before the first fillSession call, which writes to all of them without null checks.
     */
    private TextView state;
    private TextView uptime;
    private TextView server;

    private TextView downTotal;
    private TextView downRate;
    private TextView upTotal;
    private TextView upRate;

    /**
     * chartPeak shows the highest sample of either direction, read from chart.peak() after each
     * set.
     */
    private Chart chart;
    private TextView chartPeak;

    private TextView average;
    private TextView peakDown;
    private TextView peakUp;
    private TextView transferred;

    /**
     * Containers that fillServers and fillSubs empty and refill. They stay in place, so rebuilt
     * cards keep their position below the fixed cards.
     */
    private LinearLayout latency;
    private LinearLayout protocols;
    private LinearLayout subs;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setScreenTitle("Statistics");

        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(24));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setBody(scroll);

        // The four build methods must run before the fill calls below, because fillSession writes
        // into the text views and chart they create.
        buildHero();
        buildTotals();
        buildChart();
        buildDetails();

        latency = new LinearLayout(this);
        latency.setOrientation(LinearLayout.VERTICAL);
        column.addView(latency);

        protocols = new LinearLayout(this);
        protocols.setOrientation(LinearLayout.VERTICAL);
        column.addView(protocols);

        subs = new LinearLayout(this);
        subs.setOrientation(LinearLayout.VERTICAL);
        column.addView(subs);

        // The first fill uses whatever catalog and ping data vallevia already holds. onChange
        // redraws the server and subscription cards on later CATALOG or PING changes.
        fillSession();
        fillServers();
        fillSubs();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reload the catalog for the server and subscription cards.
        vallevia.loadCatalog(null);
        // Posting without delay gives one refresh at once. After that, the tick reposts itself
        // only while connected.
        ticker.post(tick);
    }

    @Override
    protected void onStop() {
        // Removing the pending tick stops the once-a-second loop while the page is not visible;
        // onStart restarts it.
        ticker.removeCallbacks(tick);
        super.onStop();
    }

    @Override
    public void onChange(int what) {
        // The pending tick is removed before a new one is posted, so at most one tick is ever
        // queued. Without the removal, each change would start another once-a-second loop.
        if ((what & (Vallevia.STATE | Vallevia.TRAFFIC)) != 0) {
            // The views are refreshed before the loop is reconsidered, so they reflect the new
            // state even when no further tick is scheduled.
            fillSession();
            ticker.removeCallbacks(tick);
            if ("connected".equals(vallevia.state())) ticker.postDelayed(tick, 1000);
        }
        // CATALOG alone also reaches fillSubs below, so one change can rebuild both the server
        // cards and the subscription cards.
        if ((what & (Vallevia.CATALOG | Vallevia.PING)) != 0) fillServers();
        if ((what & Vallevia.CATALOG) != 0) fillSubs();
    }

    /** The throughput chart, both directions, last ninety seconds. */
    private void buildChart() {
        // In the header row the weighted title takes the spare width, so chartPeak sits at the
        // right edge. Its text is filled later by fillSession.
        LinearLayout card = card();

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(this, Tr.t("Throughput"), 14, Theme.color(Theme.INK_MUTED), true),
                Ui.weighted(1));
        chartPeak = Ui.text(this, "", 13, Theme.color(Theme.INK_MUTED), false);
        head.addView(chartPeak);
        card.addView(head);

        // Fixed 110dp height; Chart scales the data into whatever pixel height it receives.
        chart = new Chart(this);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(110));
        cp.topMargin = Ui.dp(10);
        card.addView(chart, cp);

        LinearLayout legend = new LinearLayout(this);
        legend.setGravity(Gravity.CENTER_VERTICAL);
        legend.setPadding(0, Ui.dp(8), 0, 0);
        // These legend colours are the same ones onDraw passes to plot for download and upload, so
        // they must change together.
        legend.addView(legendEntry(Tr.t("Download"), Theme.color(Theme.ACCENT)));
        legend.addView(legendEntry(Tr.t("Upload"), Theme.stateColor("connected")));
        // The 90 here matches the ninety-point spacing in Chart.plot, but only this label uses the
        // number.
        TextView window = Ui.text(this, Tr.f("Last %d seconds", 90), 12, Theme.color(Theme.INK_MUTED), false);
        window.setGravity(Gravity.END);
        legend.addView(window, Ui.weighted(1));
        card.addView(legend);

        column.addView(card, gap());
    }

    /**
     * Builds an 8dp colour swatch beside a label. The right padding spaces successive entries
     * within the legend row.
     */
    private View legendEntry(String label, int color) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);

        View swatch = new View(this);
        Ui.background(swatch, Ui.solid(color, 4));
        row.addView(swatch, new LinearLayout.LayoutParams(Ui.dp(8), Ui.dp(8)));

        TextView name = Ui.text(this, label, 12, Theme.color(Theme.INK_MUTED), false);
        name.setPadding(Ui.dp(5), 0, Ui.dp(14), 0);
        row.addView(name);
        return row;
    }

    /** Averages and peaks for the session. */
    private void buildDetails() {
        LinearLayout card = card();
        card.addView(Ui.text(this, Tr.t("Session"), 14, Theme.color(Theme.INK_MUTED), true));

        // The rows below are built through this helper; they all read the same.
        average = detail(card, "Average speed");
        peakDown = detail(card, "Peak download");
        peakUp = detail(card, "Peak upload");
        transferred = detail(card, "Total transferred");

        column.addView(card, gap());
    }

    /**
     * Appends a label and value row to card and returns the value view, which shows a dash until a
     * fill method sets it. Callers keep the returned view so they can update it later.
     */
    private TextView detail(LinearLayout card, String label) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(8), 0, 0);
        row.addView(Ui.text(this, Tr.t(label), 15, Theme.ink(), false), Ui.weighted(1));
        TextView value = Ui.text(this, "—", 15, Theme.color(Theme.INK_MUTED), true);
        row.addView(value);
        card.addView(row);
        return value;
    }

    /** One labelled bar: a caption, a proportional fill, a count. */
    private View barRow(String label, int count, int largest, int color) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Ui.dp(7), 0, 0);

        TextView name = Ui.text(this, label, 13, Theme.ink(), false);
        name.setSingleLine(true);
        row.addView(name, new LinearLayout.LayoutParams(Ui.dp(92),
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Guards against dividing by zero when every count is zero. For example, count 3 with
        // largest 12 gives 0.25 of the meter's width.
        float fraction = largest == 0 ? 0 : (float) count / largest;
        // Zero width with weight 1 lets the meter take the space left between the fixed 92dp label
        // and the 36dp count, so the bars in all rows line up.
        row.addView(new Meter(this, fraction, color, false),
                new LinearLayout.LayoutParams(0, Ui.dp(8), 1));

        TextView number = Ui.text(this, String.valueOf(count), 13, Theme.color(Theme.INK_MUTED), true);
        number.setGravity(Gravity.END);
        number.setPadding(Ui.dp(8), 0, 0, 0);
        row.addView(number, new LinearLayout.LayoutParams(Ui.dp(36),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Every card on the page shares this padding and background. Callers add children and then
     * attach the card to a parent.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(16), Ui.dp(12));
        Ui.background(card, Ui.plate());
        return card;
    }

    /**
     * Returns new params on each call, so a change to one card's margins never affects another.
     * The 12dp bottom margin separates stacked cards.
     */
    private LinearLayout.LayoutParams gap() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = Ui.dp(12);
        return p;
    }

    /**
     * Status card with a 12dp dot, the state text and the uptime at the right, plus a server line
     * underneath. fillSession sets every value and the dot colour.
     */
    private void buildHero() {
        LinearLayout card = card();

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);

        dot = new View(this);
        top.addView(dot, new LinearLayout.LayoutParams(Ui.dp(12), Ui.dp(12)));

        state = Ui.text(this, "", 20, Theme.ink(), true);
        state.setPadding(Ui.dp(10), 0, 0, 0);
        top.addView(state, Ui.weighted(1));

        uptime = Ui.text(this, "", 18, Theme.color(Theme.INK_MUTED), false);
        top.addView(uptime);
        card.addView(top);

        // Single line with an end ellipsis, so a long server title does not wrap onto further
        // lines.
        server = Ui.text(this, "", 14, Theme.color(Theme.INK_MUTED), false);
        server.setSingleLine(true);
        server.setEllipsize(android.text.TextUtils.TruncateAt.END);
        server.setPadding(0, Ui.dp(6), 0, 0);
        card.addView(server);

        column.addView(card, gap());
    }

    /** Two side-by-side totals with their instantaneous rate underneath. */
    private void buildTotals() {
        LinearLayout row = new LinearLayout(this);
        // A handle to each counter so the traffic tick can rewrite the numbers
        // without walking the hierarchy.
        TextView[] down = total("Downloaded", "arrow-down");
        TextView[] up = total("Uploaded", "arrow-up");
        downTotal = down[0];
        downRate = down[1];
        upTotal = up[0];
        upRate = up[1];
        // total() returns the amount and rate views, whose parent is the card it built. getParent
        // recovers each card so it can be placed in the row.
        row.addView((View) downTotal.getParent(), cell(true));
        row.addView((View) upTotal.getParent(), cell(false));
        column.addView(row, gap());
    }

    /**
     * Equal weights split the row in half. The 6dp on the inner side of each cell gives a 12dp gap
     * between the two cards, matching gap()'s spacing.
     */
    private LinearLayout.LayoutParams cell(boolean first) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        if (first) p.rightMargin = Ui.dp(6); else p.leftMargin = Ui.dp(6);
        return p;
    }

    /**
     * Builds one totals card and returns {amount, rate}; both start empty and fillSession fills
     * them. The icon is applied only when Icons.glyph returns a drawable, otherwise an empty 18dp
     * space remains.
     */
    private TextView[] total(String label, String icon) {
        LinearLayout card = card();

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);

        View glyph = new View(this);
        Drawable g = Icons.glyph(this, icon, Theme.color(Theme.ACCENT));
        if (g != null) Ui.background(glyph, g);
        head.addView(glyph, new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)));

        TextView caption = Ui.text(this, Tr.t(label), 13, Theme.color(Theme.INK_MUTED), false);
        caption.setPadding(Ui.dp(6), 0, 0, 0);
        head.addView(caption);
        card.addView(head);

        TextView amount = Ui.text(this, "", 20, Theme.ink(), true);
        amount.setPadding(0, Ui.dp(8), 0, 0);
        card.addView(amount);

        TextView rate = Ui.text(this, "", 13, Theme.color(Theme.INK_MUTED), false);
        card.addView(rate);

        return new TextView[] { amount, rate };
    }

    /**
     * Reads everything from vallevia on each call, so it can run any number of times. Only
     * "connected" and "connecting" get their own colour and label; every other state reads as
     * Disconnected.
     */
    private void fillSession() {
        String st = vallevia.state();
        boolean connected = "connected".equals(st);
        boolean connecting = "connecting".equals(st);

        Ui.background(dot, Ui.solid(
                connected ? Theme.stateColor("connected")
                        : connecting ? Theme.color(Theme.ACCENT) : Theme.color(Theme.INK_MUTED), 6));
        state.setText(Tr.t(connected ? "Connected" : connecting ? "Connecting" : "Disconnected"));

        long sec = vallevia.uptimeSeconds();
        // Uptime shows only while connected and when the reported seconds are not negative;
        // otherwise the text is cleared.
        uptime.setText(connected && sec >= 0 ? Format.uptime(sec) : "");

        // The name stays empty when inactive or when no server is picked, and an empty name hides
        // the line entirely.
        String name = "";
        if (vallevia.isActive()) {
            // AmneziaWG shows a fixed name rather than the picked server.
            if (vallevia.activeBackend() == Prefs.BACKEND_AWG) name = "AmneziaWG";
            else {
                Model.Server picked = vallevia.pickedServer();
                name = picked == null ? "" : Names.title(picked);
            }
        }
        server.setText(name);
        server.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);

        downTotal.setText(Format.bytes(vallevia.down()));
        upTotal.setText(Format.bytes(vallevia.up()));
        // Totals stay visible after disconnecting, but the rates are blanked because they describe
        // live throughput.
        downRate.setText(connected ? Format.rate(vallevia.downRate()) : "");
        upRate.setText(connected ? Format.rate(vallevia.upRate()) : "");

        chart.set(vallevia.downHistory(), vallevia.upHistory());
        // The peak comes from the chart's current samples rather than from peakDown or peakUp, so
        // it covers only the plotted window.
        long peak = chart.peak();
        chartPeak.setText(peak > 0 ? Tr.f("Peak %s", Format.rate(peak)) : "");

        long total = vallevia.down() + vallevia.up();
        transferred.setText(total > 0 ? Format.bytes(total) : "—");
        // sec > 0 prevents dividing by zero. For example, 90,000,000 bytes over 60 seconds passes
        // 1,500,000 per second to Format.rate.
        average.setText(connected && sec > 0 && total > 0
                ? Format.rate((double) total / sec) : "—");
        // A zero peak shows a dash rather than a zero rate.
        peakDown.setText(vallevia.peakDown() > 0 ? Format.rate(vallevia.peakDown()) : "—");
        peakUp.setText(vallevia.peakUp() > 0 ? Format.rate(vallevia.peakUp()) : "—");
    }

    /** Latency summary and protocol counts over the catalog's servers. */
    private void fillServers() {
        // Both containers are emptied first, so an empty catalog leaves them blank instead of
        // showing stale cards.
        latency.removeAllViews();
        protocols.removeAllViews();

        List<Model.Server> all = vallevia.catalog().servers;
        if (all.isEmpty()) return;

        // Buckets for the distribution bars: under 100, under 200, under 400, slower, no answer.
        int[] buckets = new int[5];
        long sum = 0;
        int measured = 0;
        int best = Integer.MAX_VALUE;
        int worst = -1;
        for (Model.Server s : all) {
            int ms = vallevia.ping(s);
            // Results of -2 and -3 are left out entirely. They count neither as measured nor as no
            // answer, yet still count in the total shown under Measured.
            if (ms == -2 || ms == -3) continue;
            // Any other negative value goes to the last bucket but stays out of the best, worst
            // and average.
            if (ms < 0) { buckets[4]++; continue; }
            measured++;
            sum += ms;
            best = Math.min(best, ms);
            worst = Math.max(worst, ms);
            // Each bound excludes its top value: 99 ms goes to bucket 0, 100 and 150 go to bucket
            // 1, and 400 goes to bucket 3.
            int bucket = ms < 100 ? 0 : ms < 200 ? 1 : ms < 400 ? 2 : 3;
            buckets[bucket]++;
        }

        LinearLayout card = card();
        card.addView(Ui.text(this, Tr.t("Latency"), 14, Theme.color(Theme.INK_MUTED), true));

        TextView reps = detail(card, "Measured");
        // For example, 40 servers with 30 measured, 5 without an answer and 5 skipped read "35 of
        // 40".
        reps.setText(Tr.f("%s of %s", String.valueOf(measured + buckets[4]), String.valueOf(all.size())));
        // Best, average and worst appear only once something was measured; otherwise best and
        // worst would still hold their starting values.
        if (measured > 0) {
            detail(card, "Best").setText(best + " ms");
            // Integer division truncates, so a sum of 250 over 3 servers shows 83 ms.
            detail(card, "Average").setText((sum / measured) + " ms");
            detail(card, "Worst").setText(worst + " ms");
        }

        if (measured + buckets[4] > 0) {
            int largest = 0;
            // Bars are scaled to the fullest bucket, so that bucket spans the full meter width and
            // the rest are proportional to it.
            for (int b : buckets) largest = Math.max(largest, b);
            // Labels and colours are indexed in the same order as the buckets, so all three arrays
            // must stay aligned.
            String[] labels = {
                    "< 100 ms",
                    "100–200 ms",
                    "200–400 ms",
                    "> 400 ms",
                    Tr.t("No answer"),
            };
            int[] colors = {
                    Theme.stateColor("connected"),
                    Theme.stateColor("connected"),
                    Theme.color(Theme.ACCENT),
                    0xFFE67326,
                    Theme.stateColor("error"),
            };

            LinearLayout bars = new LinearLayout(this);
            bars.setOrientation(LinearLayout.VERTICAL);
            bars.setPadding(0, Ui.dp(6), 0, 0);
            for (int i = 0; i < buckets.length; i++)
                bars.addView(barRow(labels[i], buckets[i], largest, colors[i]));
            card.addView(bars);
        }

        latency.addView(card, gap());

        // Protocols, most common first.
        Map<String, Integer> kinds = new TreeMap<>();
        for (Model.Server s : all) {
            // Protocol names are upper-cased with a fixed locale so case variants merge into one
            // key. An empty protocol is counted as "?".
            String p = s.proto.isEmpty() ? "?" : s.proto.toUpperCase(Locale.US);
            Integer c = kinds.get(p);
            kinds.put(p, c == null ? 1 : c + 1);
        }
        List<Map.Entry<String, Integer>> ordered = new ArrayList<>(kinds.entrySet());
        Collections.sort(ordered, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                // Sorts by descending count. The subtraction cannot overflow because both counts
                // are positive and no larger than the server list.
                return b.getValue() - a.getValue();
            }
        });

        LinearLayout protos = card();
        protos.addView(Ui.text(this, Tr.t("Protocols"), 14, Theme.color(Theme.INK_MUTED), true));
        // The first entry holds the highest count. The list cannot be empty, since the early
        // return above ensures at least one server.
        int largest = ordered.get(0).getValue();
        for (Map.Entry<String, Integer> e : ordered)
            protos.addView(barRow(e.getKey(), e.getValue(), largest, Theme.color(Theme.ACCENT)));
        protocols.addView(protos, gap());
    }

    /** Subscription usage comes from the catalog, refreshed when the page opens. */
    private void fillSubs() {
        // Rebuilt from scratch on each call; an empty list leaves no heading and no cards.
        subs.removeAllViews();
        List<Model.Sub> list = vallevia.catalog().subs;
        if (list.isEmpty()) return;

        TextView heading = Ui.text(this, Tr.t("Subscriptions"), 14, Theme.color(Theme.INK_MUTED), true);
        heading.setPadding(Ui.dp(4), 0, 0, Ui.dp(8));
        subs.addView(heading);

        // Current time in seconds, taken once so every card's expiry compares against the same
        // instant.
        long now = System.currentTimeMillis() / 1000;
        for (Model.Sub sub : list) {
            LinearLayout card = card();

            // Underscores in names are shown as spaces, and only the first element of
            // subscriptionTitle's result becomes the title.
            String name = sub.name.isEmpty() ? Tr.t("Subscription") : sub.name.replace('_', ' ');
            String[] nick = ServerList.subscriptionTitle(name);
            TextView title = Ui.text(this, nick[0], 16, Theme.ink(), true);
            title.setSingleLine(true);
            title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            card.addView(title);

            LinearLayout line = new LinearLayout(this);
            line.setPadding(0, Ui.dp(4), 0, 0);

            // Usage sums both directions. For example, 3 GB up and 6 GB down against a 10 GB total
            // reads as 9 GB of 10 GB; with no total it shows just the used amount, or a dash when
            // that is zero too.
            long used = sub.upload + sub.download;
            String usage = sub.total != 0
                    ? Tr.f("%s of %s", Format.bytes(used), Format.bytes(sub.total))
                    : used != 0 ? Format.bytes(used) : "—";
            line.addView(Ui.text(this, usage, 14, Theme.color(Theme.INK_MUTED), false), Ui.weighted(1));

            String days = ServerList.expiry(sub.expire, now, Prefs.language());
            // expiry may return null, in which case no expiry text is added. An expire time at or
            // before now colours the text as an error.
            if (days != null) {
                boolean over = sub.expire <= now;
                line.addView(Ui.text(this, days, 14,
                        over ? Theme.stateColor("error") : Theme.color(Theme.INK_MUTED), false));
            }
            card.addView(line);

            // Only subscriptions with a non-zero total get a meter.
            if (sub.total != 0) {
                // Divides in double before narrowing to float. For example, 9.5 GB of 10 GB gives
                // 0.95, which crosses 0.9 and switches to the warning colour also used for the
                // slowest latency bucket. Usage above the total is clamped to a full bar by Meter.
                float fraction = (float) ((double) used / sub.total);
                LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(6));
                mp.topMargin = Ui.dp(8);
                card.addView(new Meter(this, fraction,
                        fraction >= 0.9f ? 0xFFE67326 : Theme.color(Theme.ACCENT), true), mp);
            }

            subs.addView(card, gap());
        }
    }

    /**
     * A thin rounded meter; when asked to grow, it fills from nothing to its value.
     */
    private static final class Meter extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        /**
         * fraction is clamped to 0..1 in the constructor. During the growth animation shown scales
         * it, and otherwise shown rests at 1.
         */
        private final float fraction;
        private final int fill;
        private final boolean grow;
        private float shown = 1f;
        private Tween growth;

        /**
         * A growing meter starts with shown at zero, so it does not flash full before the
         * animation begins on attach.
         */
        Meter(Context context, float fraction, int fill, boolean grow) {
            super(context);
            this.fraction = Math.max(0f, Math.min(1f, fraction));
            this.fill = fill;
            this.grow = grow;
            if (grow) shown = 0f;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Non-growing or empty meters draw at full value immediately; only a growing meter
            // with something to show animates.
            if (!grow || fraction <= 0f) { shown = 1f; return; }
            // Animates shown from 0 to 1 over 520 ms and redraws on each update.
            growth = Tween.ofFloat(0f, 1f);
            growth.setDuration(520);
            growth.setInterpolator(Motion.ENTER);
            growth.addUpdateListener(new Tween.Update() {
                @Override public void onUpdate(Tween v) {
                    shown = (Float) v.getAnimatedValue();
                    invalidate();
                }
            });
            growth.start();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Cancelling stops updates to a detached view. A later attach starts a fresh growth
            // from zero.
            if (growth != null) growth.cancel();
            shown = 1f;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A radius of half the height makes both ends fully round. The track is drawn first
            // across the whole width.
            float r = getHeight() / 2f;
            rect.set(0, 0, getWidth(), getHeight());
            paint.setColor(Theme.color(Theme.WELL));
            canvas.drawRoundRect(rect, r, r, paint);
            if (fraction <= 0f) return;
            // The fill is never narrower than the view is tall, so a small value still shows as a
            // round dot. For example, width 200, height 8 and fraction 0.02 give 4, which is
            // raised to 8.
            rect.right = Math.max(getHeight(), getWidth() * fraction * shown);
            paint.setColor(fill);
            canvas.drawRoundRect(rect, r, r, paint);
        }
    }

    /**
     * Download and upload drawn as two filled lines over the last ninety seconds,
     * on a shared vertical scale.
     */
    private static final class Chart extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path line = new Path();
        private final Path area = new Path();
        /**
         * Empty arrays until set is first called, so onDraw and peak work before any data arrives.
         */
        private long[] down = new long[0];
        private long[] up = new long[0];
        /** How much of the chart is drawn, 0..1, swept in when the view is attached. */
        private float reveal;

        Chart(Context context) { super(context); }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Each attach replays a 700 ms sweep from the left. reveal is reset to 0 first, so the
            // first frame shows only the gridlines.
            Tween sweep = Tween.ofFloat(0f, 1f);
            sweep.setDuration(700);
            sweep.setInterpolator(Motion.SWEEP);
            sweep.addUpdateListener(new Tween.Update() {
                @Override public void onUpdate(Tween v) {
                    reveal = (Float) v.getAnimatedValue();
                    invalidate();
                }
            });
            reveal = 0f;
            sweep.start();
        }

        /**
         * Keeps the given arrays and redraws. The two arrays may differ in length, because each is
         * plotted against the right edge on its own.
         */
        void set(long[] downBytes, long[] upBytes) {
            down = downBytes;
            up = upBytes;
            invalidate();
        }

        /**
         * Highest sample across both directions, or 0 when both are empty; onDraw and the
         * chartPeak label both use it.
         */
        long peak() {
            long p = 0;
            for (long v : down) p = Math.max(p, v);
            for (long v : up) p = Math.max(p, v);
            return p;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();

            // Gridlines so the scale reads without being asked.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(1));
            paint.setColor(Ui.alpha(Theme.color(Theme.INK_MUTED), 0.25f));
            // Four lines at 0, one third, two thirds and the full height divide the chart into
            // three bands.
            for (int i = 0; i <= 3; i++)
                canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);

            long top = peak();
            // A floor of 1024 on the shared scale: with a peak of 200, the line sits at about a
            // fifth of the height instead of at the top.
            long scale = Math.max(top, 1024); // an idle line shouldn't touch the roof
            canvas.save();
            // Clipping to reveal's share of the width sweeps both lines in from the left. The
            // gridlines were drawn before the clip and stay visible throughout.
            canvas.clipRect(0, 0, w * reveal, h);
            plot(canvas, down, scale, w, h, Theme.color(Theme.ACCENT));
            plot(canvas, up, scale, w, h, Theme.stateColor("connected"));
            canvas.restore();
        }

        private void plot(Canvas canvas, long[] data, long scale, float w, float h, int color) {
            // A line needs two points, so a single sample draws nothing.
            if (data.length < 2) return;
            float pad = Ui.dp(2);
            // This spacing places 90 samples exactly edge to edge, and x0 aligns the newest sample
            // with the right edge. For example, width 890 and 10 samples give step 10 and x0 800,
            // so older samples sit further left and more than 90 would start left of the view.
            float step = w / 89f; // ninety points across the width
            float x0 = w - (data.length - 1) * step;

            line.reset();
            area.reset();
            for (int i = 0; i < data.length; i++) {
                float x = x0 + step * i;
                // Values map into the height minus 2dp of padding at top and bottom. With h 100,
                // pad 2 and a value of half the scale, y = 100 - 2 - 48 = 50.
                float y = h - pad - (h - pad * 2) * data[i] / scale;
                if (i == 0) {
                    line.moveTo(x, y);
                    // The area starts at the bottom under the first point, follows the line, then
                    // drops to the bottom-right corner and closes, giving a filled shape under the
                    // curve.
                    area.moveTo(x, h);
                    area.lineTo(x, y);
                } else {
                    line.lineTo(x, y);
                    area.lineTo(x, y);
                }
            }
            area.lineTo(w, h);
            area.close();

            // One Paint serves the gridlines and both plots, so style, width and colour are set
            // before every use. The translucent fill goes down first, so the full-colour stroke
            // drawn on top is not dimmed.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.alpha(color, 0.18f));
            canvas.drawPath(area, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Ui.dp(2));
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(color);
            canvas.drawPath(line, paint);
        }
    }
}
