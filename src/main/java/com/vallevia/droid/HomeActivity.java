/*
 * Connect screen that builds its whole view tree in code and mirrors the shared Vallevia
 * connection object. onStart registers for connection and theme changes and paints the current
 * state. onChange re-renders and may raise an error dialog. onStop unregisters and stops the
 * one-second uptime ticker. The power button goes through toggle(), which checks in a fixed order
 * whether to ignore the press, disconnect, start the engine, launch the root helper on a worker
 * thread, ask for system VPN consent, or connect. HomeLayout places the header, power button and
 * details either stacked or side by side, and HomeHeader shrinks the title to fit the width.
 */
package com.vallevia.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;

/** The connect screen: the power button plus the current connection details. */
public final class HomeActivity extends Activity implements Vallevia.Listener, Theme.Listener {
    /**
     * Request code that onActivityResult matches to recognise the VPN consent result.
     */
    private static final int REQUEST_VPN = 1;

    /**
     * Created with the activity on the thread that constructs it, so tick runs on that thread's
     * looper.
     */
    private final Handler ticker = new Handler();
    private Vallevia vallevia;
    /**
     * Theme version at creation; onStart compares it to recreate the screen after a theme change
     * made while it was stopped and not listening.
     */
    private int themeVersion;
    /**
     * Last error text shown in a dialog, so the same failure is not shown twice; it is reset to
     * empty when the error clears.
     */
    private String shownError = "";

    private FallField field;
    private FrameLayout root;
    private OrbitButton power;
    private TextView stateView;
    private TextView detailView;
    private View protocolDot;
    private TextView protocolLine;
    private FrameLayout iconHolder;
    private TextView cardTitle;
    private TextView cardSubtitle;

    /**
     * Refreshes the uptime line each second and reposts itself only while connected. render and
     * onStop remove pending posts first, so repeated renders do not start parallel chains.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showDetail(); // uptime
            if ("connected".equals(vallevia.state())) {
                ticker.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        vallevia = Vallevia.get();
        themeVersion = Theme.version();
        build();
    }

    /** A square icon button on a pressable plate. */
    private View plateButton(Drawable icon, View.OnClickListener onClick) {
        FrameLayout wrap = new FrameLayout(this);
        // The "expressive" theme flag swaps the rounded plate for a cookie shape.
        Ui.background(wrap, Theme.current().flags.contains("expressive")
                ? Shapes.pressableCookie()
                : Ui.pressablePlate(Theme.current().radius, 0));
        ImageView image = new ImageView(this);
        image.setImageDrawable(icon);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        wrap.addView(image, new FrameLayout.LayoutParams(
                Ui.dp(22), Ui.dp(22), Gravity.CENTER));
        wrap.setOnClickListener(onClick);
        Ui.pressEffect(wrap);
        return wrap;
    }

    private void build() {
        // This local shadows the field until the end of build. The field is assigned just before
        // setContentView, and the layout listener below reads the field through
        // HomeActivity.this.root.
        FrameLayout root = new FrameLayout(this);
        Ui.background(root, Ui.page());
        Compat.navigationBar(this, Theme.color(Theme.BG_BOTTOM));
        // The status bar colour call exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Theme.color(Theme.BG));
        }
        HomeLayout column = new HomeLayout(this);

        HomeHeader header = new HomeHeader(this);
        header.setMinimumHeight(Ui.dp(64));
        View settings = plateButton(Icons.glyph(this, "gear", Theme.ink()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
                    }
                });
        settings.setContentDescription(Tr.t("Settings"));
        header.addView(settings, new FrameLayout.LayoutParams(
                Ui.dp(48), Ui.dp(48), Gravity.TOP | Gravity.LEFT));
        View stats = plateButton(Icons.glyph(this, "chart", Theme.ink()),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(HomeActivity.this, StatsActivity.class));
                    }
                });
        stats.setContentDescription(Tr.t("Statistics"));
        header.addView(stats, new FrameLayout.LayoutParams(
                Ui.dp(48), Ui.dp(48), Gravity.TOP | Gravity.RIGHT));

        LinearLayout title = new LinearLayout(this);
        title.setOrientation(LinearLayout.VERTICAL);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView word;
        // The "shimmer" flag picks an animated title. Both variants start at 46 sp on tablets and
        // 34 sp otherwise, which HomeHeader reuses as its size cap.
        if (Theme.current().flags.contains("shimmer")) {
            word = ShimmerText.create(this, "vallevia-droid", Wide.tablet() ? 46 : 34);
        } else {
            word = Ui.text(this, "vallevia-droid", Wide.tablet() ? 46 : 34, Theme.heading(), true);
        }
        word.setGravity(Gravity.CENTER);
        word.setSingleLine(true);
        word.setEllipsize(TextUtils.TruncateAt.END);
        // HomeHeader needs the title view so it can rescale it at measure time.
        header.word = word;
        title.addView(word);
        TextView signature = Ui.caption(this, "by foxlet :3");
        signature.setGravity(Gravity.CENTER);
        title.addView(signature);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The 56 dp side margins keep the centred title clear of the two 48 dp corner buttons.
        titleParams.leftMargin = Ui.dp(56);
        titleParams.rightMargin = Ui.dp(56);
        header.addView(title, titleParams);
        // HomeLayout reads header, orbit and info directly, so all three must be set before its
        // first measure.
        column.header = header;
        column.addView(header);

        FrameLayout orbitHolder = new FrameLayout(this);
        power = new OrbitButton(this);
        power.setContentDescription(Tr.t("Connect or disconnect"));
        power.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        // The button fills its holder, and HomeLayout gives the holder its square size.
        orbitHolder.addView(power, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        column.orbit = orbitHolder;
        column.addView(orbitHolder);

        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        column.info = info;
        column.addView(info);

        stateView = Ui.text(this, "", Wide.tablet() ? 26 : 22, Theme.ink(), true);
        stateView.setGravity(Gravity.CENTER);
        info.addView(stateView, Ui.matchWrap());

        detailView = Ui.text(this, "", 15, Theme.muted(), false);
        detailView.setGravity(Gravity.CENTER);
        detailView.setMinLines(1);
        LinearLayout.LayoutParams detailParams = Ui.matchWrap();
        detailParams.topMargin = Ui.dp(6);
        detailParams.bottomMargin = Ui.dp(12);
        info.addView(detailView, detailParams);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(10));
        Ui.background(card, Ui.pressablePlate(Theme.current().radius, 0));
        iconHolder = new FrameLayout(this);
        card.addView(iconHolder, new LinearLayout.LayoutParams(Ui.dp(44), Ui.dp(44)));
        LinearLayout texts = new LinearLayout(this);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(Ui.dp(12), 0, Ui.dp(8), 0);
        cardTitle = Ui.text(this, "", 17, Theme.ink(), true);
        cardTitle.setSingleLine(true);
        cardTitle.setEllipsize(TextUtils.TruncateAt.END);
        cardSubtitle = Ui.text(this, "", 13, Theme.muted(), false);
        cardSubtitle.setSingleLine(true);
        cardSubtitle.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(cardTitle);
        texts.addView(cardSubtitle);
        // The text column takes the remaining width, which keeps the chevron at the right edge.
        card.addView(texts, Ui.weighted(1));
        View arrow = new View(this);
        Ui.background(arrow, Icons.shape(this, Icons.Shape.CHEVRON, Theme.muted()));
        card.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(20), Ui.dp(20)));
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, ServerListActivity.class));
            }
        });
        info.addView(card, Ui.matchWrap());

        LinearLayout protocol = new LinearLayout(this);
        protocol.setGravity(Gravity.CENTER_VERTICAL);
        protocol.setPadding(Ui.dp(8), Ui.dp(10), 0, 0);
        protocolDot = new View(this);
        Ui.background(protocolDot, Ui.solid(Theme.color(Theme.ACCENT), 3));
        protocol.addView(protocolDot, new LinearLayout.LayoutParams(Ui.dp(6), Ui.dp(6)));
        protocolLine = Ui.text(this, "", 13, Theme.muted(), false);
        protocolLine.setPadding(Ui.dp(8), 0, 0, 0);
        protocol.addView(protocolLine);
        info.addView(protocol, Ui.matchWrap());

        if (Wide.dpad(this)) { // D-pad: focus starts on the power button
            power.setFocusable(true);
            power.requestFocus();
            // Runs after every layout pass, not just the first. It uses the root field, which is
            // set further down before any layout can happen.
            column.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Wide.reachable(HomeActivity.this.root);
                }
            });
        }
        root.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.root = root;
        setContentView(root);
    }

    /**
     * Header frame that resizes the title text before measuring its children, so the word fits
     * between the corner buttons.
     */
    private static final class HomeHeader extends FrameLayout {
        TextView word;

        HomeHeader(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            if (word != null) {
                float maxSp = Wide.tablet() ? 46f : 34f;
                float max = maxSp * getResources().getDisplayMetrics().scaledDensity;
                // 112 dp is the sum of the two 56 dp title margins.
                float usable = Math.max(0, MeasureSpec.getSize(widthSpec) - Ui.dp(112));
                float current = word.getTextSize();
                float measured = word.getPaint().measureText(word.getText().toString());
                // Scales the current size by the ratio of usable width to text width, capped at
                // the theme size. Example at density 1: width 400 px gives usable 288. A 34 px
                // title measuring 360 px becomes 34 × 288 / 360 = 27.2 px. Empty text falls back
                // to the cap.
                float wanted = measured > 0 ? Math.min(max, current * usable / measured) : max;
                // Changes under half a pixel are skipped, so rounding noise does not trigger
                // another setTextSize and relayout.
                if (Math.abs(current - wanted) > 0.5f) {
                    word.setTextSize(TypedValue.COMPLEX_UNIT_PX, wanted);
                }
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    /**
     * Lays out the screen in one of two modes. onMeasure chooses the mode and stores it in
     * sideBySide. onLayout reads that value and repeats the lane arithmetic instead of keeping it,
     * so both methods must change together.
     */
    private static final class HomeLayout extends ViewGroup {
        View header;
        View info;
        View orbit;
        private boolean sideBySide;

        HomeLayout(Context c) {
            super(c);
        }

        private static int margin(int width) {
            // Narrow phones of 320 dp or less get a tighter side margin than other phones.
            return Ui.dp(Wide.tablet() ? 28 : width <= Ui.dp(320) ? 14 : 18);
        }

        private static int top() {
            return Ui.dp(10);
        }

        private static int bottom() {
            return Ui.dp(Wide.tablet() ? 28 : 16);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            // Takes the full size offered by the parent whatever the spec mode is.
            setMeasuredDimension(width, height);
            int side = margin(width);
            int headerWidth = width - side * 2;
            header.measure(MeasureSpec.makeMeasureSpec(headerWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int gap = Ui.dp(8);
            int availableHeight = height - top() - header.getMeasuredHeight() - bottom();
            // Side by side only when the screen is wider than tall and under 560 dp high; a
            // landscape screen taller than that stays stacked.
            sideBySide = width > height && height < Ui.dp(560);
            int infoWidth;
            int orbitSize;
            if (sideBySide) {
                // The button lane gets 44% of the content width. Info gets the rest minus a 14 dp
                // gutter, capped at 340 dp (400 on tablets). Example at density 1: 800 px content
                // gives a 352 px lane and info min(340, 434) = 340.
                int orbitLane = (int) (headerWidth * 0.44f);
                infoWidth = Math.min(Ui.dp(Wide.tablet() ? 400 : 340),
                        headerWidth - orbitLane - Ui.dp(14));
                orbitSize = Math.min(availableHeight, orbitLane);
            } else {
                infoWidth = Math.min(Ui.dp(Wide.tablet() ? 480 : 440), headerWidth);
                // When stacked, the button starts at 82% of the info width (70% on tablets). It is
                // then cut down to the height left after the info block and the gap.
                orbitSize = (int) (infoWidth * (Wide.tablet() ? 0.70f : 0.82f));
            }
            info.measure(MeasureSpec.makeMeasureSpec(infoWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Info is measured first because, in stacked mode, its height limits the button size.
            if (!sideBySide) {
                orbitSize = Math.min(orbitSize, availableHeight - info.getMeasuredHeight() - gap);
            }
            int max = Ui.dp(Wide.tablet() ? 380 : 320);
            // Final clamp to 320 dp (380 on tablets), and never below zero when space runs out.
            orbitSize = Math.max(0, Math.min(orbitSize, max));
            orbit.measure(MeasureSpec.makeMeasureSpec(orbitSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(orbitSize, MeasureSpec.EXACTLY));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The child rectangles are relative to this view, so only the width and height are
            // taken from the bounds.
            int width = right - left;
            int height = bottom - top;
            int side = margin(width);
            header.layout(side, top(), side + header.getMeasuredWidth(),
                    top() + header.getMeasuredHeight());
            int gap = Ui.dp(8);
            int contentTop = top() + header.getMeasuredHeight();
            int available = height - contentTop - bottom();
            int orbitSize = orbit.getMeasuredWidth();
            if (sideBySide) {
                // Recomputes the same 44% lane as onMeasure and centres the button inside it on
                // both axes.
                int lane = (int) ((width - side * 2) * 0.44f);
                int orbitLeft = side + (lane - orbitSize) / 2;
                int orbitTop = contentTop + (available - orbitSize) / 2;
                orbit.layout(orbitLeft, orbitTop, orbitLeft + orbitSize, orbitTop + orbitSize);
                int rightLeft = side + lane + Ui.dp(14);
                int rightLane = width - side - rightLeft;
                int infoLeft = rightLeft + (rightLane - info.getMeasuredWidth()) / 2;
                // Info is centred in the right lane and is never placed above the content top.
                int infoTop = contentTop + Math.max(0, (available - info.getMeasuredHeight()) / 2);
                info.layout(infoLeft, infoTop, infoLeft + info.getMeasuredWidth(),
                        infoTop + info.getMeasuredHeight());
                return;
            }
            // When stacked, info is pinned above the bottom margin, and the button is centred in
            // the space between the header and info, less the gap.
            int infoLeft = (width - info.getMeasuredWidth()) / 2;
            int infoTop = height - bottom() - info.getMeasuredHeight();
            info.layout(infoLeft, infoTop, infoLeft + info.getMeasuredWidth(),
                    infoTop + info.getMeasuredHeight());
            int freeHeight = infoTop - gap - contentTop;
            int orbitLeft = (width - orbitSize) / 2;
            int orbitTop = contentTop + Math.max(0, (freeHeight - orbitSize) / 2);
            orbit.layout(orbitLeft, orbitTop, orbitLeft + orbitSize, orbitTop + orbitSize);
        }
    }

    /**
     * Replaces the background effect view with one for the current theme. A null result from
     * forCurrent leaves no effect, and index 0 keeps the effect behind the column.
     */
    private void syncField() {
        if (field != null) {
            root.removeView(field);
        }
        field = FallField.forCurrent(this);
        if (field != null) {
            root.addView(field, 0,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are added before render, so render paints the state as it is now, and later
        // changes arrive through onChange.
        vallevia.screenStarted();
        vallevia.addListener(this);
        Theme.addListener(this);
        vallevia.loadHwid();
        syncField();
        render();
        // A failure from while this screen was stopped is shown now, once.
        showError();
        // The theme changed while this screen was stopped and not listening. The recreate is
        // posted, and the version and finishing state are checked again in case they changed in
        // between.
        if (themeVersion != Theme.version()) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && themeVersion != Theme.version()) {
                        Compat.recreate(HomeActivity.this);
                    }
                }
            });
        }
    }

    @Override
    protected void onStop() {
        // Undoes the ticker and both registrations made in onStart.
        ticker.removeCallbacks(tick);
        Theme.removeListener(this);
        vallevia.removeListener(this);
        vallevia.screenStopped();
        super.onStop();
    }

    @Override
    public void onThemeChanged() {
        Compat.recreate(this);
    }

    @Override
    public void onChange(int what) {
        render();
        // Only an ERROR change opens the error dialog. All changes re-render.
        if ((what & Vallevia.ERROR) != 0) {
            showError();
        }
    }

    /**
     * Disconnecting takes priority over the reported state. When idle, the text depends on whether
     * the engine is up yet.
     */
    private String headline() {
        String s = vallevia.state();
        if (vallevia.disconnecting()) {
            return Tr.t("Disconnecting");
        }
        if ("connecting".equals(s)) {
            return Tr.t("Connecting");
        }
        if ("connected".equals(s)) {
            return Tr.t("Connected");
        }
        return vallevia.engineUp() ? Tr.t("Disconnected") : Tr.t("Starting…");
    }

    /**
     * Uptime shows only while connected and known; a negative uptime shows nothing.
     */
    private void showDetail() {
        String s = vallevia.state();
        String detail;
        if (vallevia.disconnecting()) {
            detail = "";
        } else if ("connected".equals(s)) {
            long up = vallevia.uptimeSeconds();
            detail = up < 0 ? "" : Format.uptime(up);
        } else if ("connecting".equals(s)) {
            detail = "";
        } else {
            detail = Tr.t("Tap to connect");
        }
        detailView.setText(detail);
    }

    /** Sets the text, fading it in when a shown view already had text. */
    private void fadeText(TextView view, String next) {
        if (view.getText().toString().equals(next)) {
            return;
        }
        // No fade on first fill or while the view is not attached to a window; the text is set in
        // every case.
        boolean animate = view.getWindowToken() != null && view.getText().length() > 0;
        view.setText(next);
        if (!animate) {
            return;
        }
        ViewFx.fadeIn(view, 220L);
    }

    private void render() {
        String s = vallevia.state();
        power.setStateKey(s);
        // setRunning is false only when the connection is busy yet neither disconnecting,
        // connecting nor connected.
        power.setRunning(!vallevia.busy() || vallevia.disconnecting()
                || "connecting".equals(s) || "connected".equals(s));
        fadeText(stateView, headline());
        showDetail();
        // Any pending tick is dropped first, so repeated renders never stack the one-second chain.
        ticker.removeCallbacks(tick);
        if ("connected".equals(s)) {
            ticker.postDelayed(tick, 1000L);
        }
        showCard();
    }

    /** Glyphs sit small on a tinted circle; framed icons such as flags fill the holder. */
    private void setIcon(Drawable icon, boolean framed) {
        // The old icon is removed even when the new one is null, which leaves the holder empty
        // with its previous background.
        iconHolder.removeAllViews();
        if (icon == null) {
            return;
        }
        ImageView image = new ImageView(this);
        image.setImageDrawable(icon);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (!framed) {
            // Glyphs get a faint accent-tinted plate behind them, and framed icons clear it.
            Ui.background(iconHolder,
                    Ui.solid(Ui.alpha(Theme.color(Theme.ACCENT), 0.18f), 22));
            iconHolder.addView(image, new FrameLayout.LayoutParams(
                    Ui.dp(22), Ui.dp(22), Gravity.CENTER));
        } else {
            Ui.background(iconHolder, null);
            iconHolder.addView(image, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Fills the server card and protocol line by checking cases in order: an AmneziaWG profile, an
     * empty catalog, auto mode, no selection, and finally a chosen server.
     */
    private void showCard() {
        Model.Catalog catalog = vallevia.catalog();
        int accent = Theme.color(Theme.ACCENT);
        if (vallevia.awgSelected()) {
            cardTitle.setText("AmneziaWG");
            cardSubtitle.setText(Tr.t("AmneziaWG profile"));
            protocolLine.setText("AMNEZIAWG  ·  UDP");
            protocolDot.setVisibility(View.VISIBLE);
            setIcon(Icons.glyph(this, "shield", accent), false);
            return;
        }
        if (catalog.servers.isEmpty()) {
            cardTitle.setText(Tr.t("No servers"));
            cardSubtitle.setText(Tr.t("Add a subscription or a server"));
            setIcon(Icons.glyph(this, "cloud", accent), false);
            protocolLine.setText("");
            protocolDot.setVisibility(View.INVISIBLE);
            return;
        }
        Model.Server selected = vallevia.pickedServer();
        protocolDot.setVisibility(View.VISIBLE);
        if (Prefs.autoServer()) {
            // In auto mode the picked server is named only while the link is active; otherwise the
            // line shows how many servers are available.
            boolean active = vallevia.isActive() && selected != null;
            protocolLine.setText(active
                    ? Names.protocolLabel(selected).replace("/", "  ·  ").toUpperCase(Locale.US)
                    : Tr.f("Available servers: %d", catalog.servers.size()));
            cardTitle.setText(Tr.t("Auto"));
            cardSubtitle.setText(active ? Names.title(selected) : Tr.t("Fastest server"));
            setIcon(Icons.glyph(this, "bolt", accent), false);
            return;
        }
        if (selected == null) {
            cardTitle.setText(Tr.t("Choose a server"));
            cardSubtitle.setText(Tr.t("Tap to open the list"));
            setIcon(Icons.glyph(this, "globe", accent), false);
            protocolLine.setText("");
            protocolDot.setVisibility(View.INVISIBLE);
            return;
        }
        StringBuilder sub = new StringBuilder(sourceName(selected));
        // A negative ping means no measurement, so the suffix is left out.
        int ping = vallevia.ping(selected);
        if (ping >= 0) {
            sub.append(" · ").append(Tr.f("%d ms", ping));
        }
        cardTitle.setText(Names.title(selected));
        cardSubtitle.setText(sub);
        // A label such as "a/b" becomes "A  ·  B" in upper case.
        protocolLine.setText(Names.protocolLabel(selected).replace("/", "  ·  ").toUpperCase(Locale.US));
        Drawable flag = Icons.flag(this, Names.flagCode(selected.remark));
        // Falls back to a placeholder when the remark yields no known flag.
        setIcon(flag != null ? flag : Icons.placeholder(this), true);
    }

    private String sourceName(Model.Server s) {
        // A negative group means the server has no subscription. A missing or unnamed group also
        // falls back to "Manual", and underscores in group names show as spaces.
        Model.Sub group = s.group >= 0 ? vallevia.catalog().sub(s.group) : null;
        if (group != null && !group.name.isEmpty()) {
            return group.name.replace('_', ' ');
        }
        return Tr.t("Manual");
    }

    private void showError() {
        String err = vallevia.lastError();
        if (err.isEmpty()) {
            shownError = "";
            return;
        }
        String human = Errors.human(err);
        // The comparison uses the human text, so different raw errors with the same message open
        // only one dialog.
        if (human.equals(shownError)) {
            return;
        }
        shownError = human;
        new ValleviaDialog.Builder(this)
                .setMood(3)
                .setTitle(Tr.t("Connection failed"))
                .setMessage(human)
                .setPositiveButton(Tr.t("OK"), null)
                .show();
    }

    private void toggle() {
        // Checks run in order: ignore a press while disconnecting, drop an active link, start the
        // engine if it is down, start the root helper before asking for VPN consent, and connect
        // only when no consent is pending.
        if (vallevia.disconnecting()) {
            return;
        }
        if (vallevia.isActive()) {
            vallevia.disconnect(null);
            return;
        }
        if (!vallevia.engineUp()) {
            vallevia.startEngine();
            return;
        }
        if (RootHelper.needed()) {
            startRootHelper();
            return;
        }
        // A null intent means consent is already granted, so the connect can happen at once.
        Intent intent = VpnConsent.prepare(this);
        if (intent != null) { // The system VPN consent dialog
            startActivityForResult(intent, REQUEST_VPN);
            return;
        }
        vallevia.connect(null);
    }

    /** Starts the root helper off the main thread, then connects or shows why it failed. */
    private void startRootHelper() {
        final Context app = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null when the helper starts, and in that case the UI thread connects.
                String failure = null;
                try {
                    RootHelper.start(app);
                } catch (IOException e) {
                    // A failure without a message still counts as one.
                    failure = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final String error = failure;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have closed while the helper was starting; the result is
                        // then dropped.
                        if (isFinishing()) {
                            return;
                        }
                        if (error == null) {
                            vallevia.connect(null);
                        } else {
                            new ValleviaDialog.Builder(HomeActivity.this)
                                    .setMood(3)
                                    .setTitle(Tr.t("Root access"))
                                    .setMessage(Tr.t(error))
                                    .setPositiveButton(Tr.t("OK"), null)
                                    .show();
                        }
                    }
                });
            }
        }, "vallevia-root-start").start();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Other request codes go to the default handler.
        if (request != REQUEST_VPN) {
            super.onActivityResult(request, result, data);
            return;
        }
        // Any result other than OK, including backing out of the system dialog, explains why the
        // permission is needed.
        if (result == RESULT_OK) {
            vallevia.connect(null);
        } else {
            new ValleviaDialog.Builder(this)
                    .setMood(1)
                    .setMessage(Tr.t("Vallevia needs the VPN permission to route traffic"))
                    .setPositiveButton(Tr.t("OK"), null)
                    .show();
        }
    }
}
