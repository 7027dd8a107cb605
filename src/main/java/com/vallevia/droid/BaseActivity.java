/*
 * Builds a FrameLayout root holding a vertical column: the bar first, then the body that
 * subclasses give to setBody. onStart and onStop pair the Vallevia and Theme listener
 * registrations with screenStarted and screenStopped. A theme change while the screen is started
 * recreates it at once. A change while it is stopped is caught by comparing the version saved in
 * onCreate. Subclasses must call super.onCreate before setScreenTitle, setBody or the addBar
 * methods, since these use views built there.
 */
package com.vallevia.droid;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/** The base of every screen but Home: a bar with a back control and a title over the body. */
public abstract class BaseActivity extends Activity implements Vallevia.Listener, Theme.Listener {
    /**
     * The shared instance from Vallevia.get(), kept for subclasses to use.
     */
    protected Vallevia vallevia;
    private int themeVersion;
    private FrameLayout root;
    private LinearLayout bar;
    private TextView title;
    /**
     * The view setBody last added, so that a second call can remove it before adding the new one.
     */
    private View body;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        vallevia = Vallevia.get();
        // Captured here so onStart can tell that the theme changed while this screen was stopped.
        themeVersion = Theme.version();
        root = new FrameLayout(this);
        Ui.background(root, Ui.page());
        Compat.navigationBar(this, Theme.color(Theme.BG_BOTTOM));
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= 21) getWindow().setStatusBarColor(Theme.color(Theme.BG));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(Ui.dp(56));
        bar.setPadding(Ui.dp(4), 0, Ui.dp(8), 0);
        View back = barButton(Icons.shape(this, Icons.Shape.BACK, barInk()), "Back",
                new View.OnClickListener() {
                    @Override public void onClick(View v) { finish(); }
                });
        bar.addView(back, new LinearLayout.LayoutParams(Ui.dp(48), Ui.dp(48)));
        title = Ui.text(this, "", 20, Theme.heading(), true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(Ui.dp(4), 0, Ui.dp(4), 0);
        // Weight 1 lets the title fill the space between the back control and any buttons appended
        // later, with long titles cut by an ellipsis.
        bar.addView(title, Ui.weighted(1));
        column.addView(bar, Ui.matchWrap());
        root.addView(column, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        vallevia.screenStarted();
        vallevia.addListener(this);
        Theme.addListener(this);
        // The same posted check as Home: a theme changed while stopped recreates the screen.
        if (themeVersion != Theme.version()) {
            // Inside run the version is compared again and finishing screens are skipped, since
            // either may change before the posted check runs.
            getWindow().getDecorView().post(new Runnable() {
                @Override public void run() {
                    if (!isFinishing() && themeVersion != Theme.version()) Compat.recreate(BaseActivity.this);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        // Undoes onStart's steps in reverse order, before the platform's own onStop.
        Theme.removeListener(this);
        vallevia.removeListener(this);
        vallevia.screenStopped();
        super.onStop();
    }

    @Override
    public void onChange(int what) {}

    @Override
    public void onThemeChanged() { Compat.recreate(this); }

    /** The colour of the bar's icons and words. */
    int barInk() { return Theme.heading(); }

    void setScreenTitle(String english) {
        // Sets the translated text on the bar and as the activity title, which the platform uses
        // outside the bar.
        title.setText(Tr.t(english));
        setTitle(title.getText());
    }

    private View barButton(Drawable icon, String label, View.OnClickListener listener) {
        View button;
        if (icon != null) {
            ImageView image = new ImageView(this);
            image.setImageDrawable(icon);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setPadding(Ui.dp(12), Ui.dp(12), Ui.dp(12), Ui.dp(12));
            button = image;
        } else {
            // A missing icon still leaves a control: its word.
            button = Ui.text(this, Tr.t(label), 15, barInk(), true);
            button.setPadding(Ui.dp(10), Ui.dp(12), Ui.dp(10), Ui.dp(12));
        }
        button.setContentDescription(Tr.t(label));
        button.setOnClickListener(listener);
        Ui.pressEffect(button);
        return button;
    }

    void addBarIcon(Drawable icon, String label, View.OnClickListener listener) {
        // Added after the title, so icon buttons line up at the right end of the bar in the order
        // they are added.
        bar.addView(barButton(icon, label, listener), new LinearLayout.LayoutParams(Ui.dp(48), Ui.dp(48)));
    }

    void addBarText(String label, View.OnClickListener listener) {
        bar.addView(barButton(null, label, listener));
    }

    void setBody(View view) {
        // The column is root's first child, made in onCreate. The body gets height 0 and weight 1
        // so it fills whatever the bar leaves.
        LinearLayout column = (LinearLayout) root.getChildAt(0);
        if (body != null) column.removeView(body);
        body = view;
        column.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    void toast(String english) { toastRaw(Tr.t(english)); }

    public void toastRaw(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }

    /**
     * The text from Vallevia.describe is shown as is, without passing through Tr.
     */
    void toastError(IOException error) { toastRaw(Vallevia.describe(error)); }

    void showError(String text) { Dialogs.error(this, Tr.t("Error"), text); }

    void hideKeyboard() {
        View focus = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focus == null) return;
        InputMethodManager input = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null) input.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
}
