/*
 * Builder collects a title, message, view, mood, items and up to three labelled buttons. create()
 * stacks them on a themed plate: an optional sticker and title, a scrolling area with the message,
 * view and item rows, and then the button row. Each item or button click passes the dialog and the
 * item index or BUTTON_* constant to its listener, then dismisses. Created buttons are stored in
 * the dialog so getButton can return them. The window background is made transparent so only the
 * plate is drawn.
 */
package com.vallevia.droid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The app's own dialog on a themed plate: a mood sticker, a title, a message or a view, a list of
 * items and up to three buttons. A button or an item calls its listener, then dismisses.
 */
final class ValleviaDialog extends Dialog {
    /** Sticker per mood: 0 asks, 1 tells, 2 wants input, 3 reports an error. */
    private static final String[] MOODS = { "ask", "smile", "input", "error" };

    /**
     * Indexed by slot: 0 positive, 1 negative, 2 neutral. An entry stays null when the builder
     * gave no label for that button.
     */
    private final TextView[] buttons = new TextView[3];

    private ValleviaDialog(Context context) {
        super(context);
        // Must come before any content is set, which happens later in Builder.create.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** The button for DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL; null when not set. */
    View getButton(int which) {
        return buttons[slot(which)];
    }

    private static int slot(int which) {
        // Any value other than positive or negative maps to 2, so an unknown constant reads the
        // neutral slot.
        return which == BUTTON_POSITIVE ? 0 : which == BUTTON_NEGATIVE ? 1 : 2;
    }

    static final class Builder {
        private final Context context;
        private CharSequence title, message;
        private View view;
        /**
         * -1 means no sticker. create also ignores any value outside the indexes of MOODS.
         */
        private int mood = -1;
        private CharSequence[] items;
        private DialogInterface.OnClickListener itemListener;
        private final CharSequence[] labels = new CharSequence[3];
        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

        Builder(Context context) { this.context = context; }

        Builder setTitle(CharSequence value) { title = value; return this; }
        Builder setMessage(CharSequence value) { message = value; return this; }
        Builder setView(View value) { view = value; return this; }
        Builder setMood(int value) { mood = value; return this; }

        /**
         * Rows are still added and still dismiss the dialog when the listener is null.
         */
        Builder setItems(CharSequence[] values, DialogInterface.OnClickListener listener) {
            items = values;
            itemListener = listener;
            return this;
        }

        Builder setPositiveButton(CharSequence label, DialogInterface.OnClickListener l) { return button(BUTTON_POSITIVE, label, l); }
        Builder setNegativeButton(CharSequence label, DialogInterface.OnClickListener l) { return button(BUTTON_NEGATIVE, label, l); }
        Builder setNeutralButton(CharSequence label, DialogInterface.OnClickListener l) { return button(BUTTON_NEUTRAL, label, l); }

        private Builder button(int which, CharSequence label, DialogInterface.OnClickListener listener) {
            // Setting the same button twice replaces both its label and its listener.
            labels[slot(which)] = label;
            listeners[slot(which)] = listener;
            return this;
        }

        ValleviaDialog create() {
            final ValleviaDialog dialog = new ValleviaDialog(context);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(Ui.dp(8), Ui.dp(16), Ui.dp(8), Ui.dp(8));
            Ui.background(box, Ui.plate(Theme.current().radius, 0));
            // For example, mood 3 looks up "sticker_error". When the lookup yields null, no image
            // row is added.
            Drawable sticker = mood >= 0 && mood < MOODS.length
                    ? Icons.resource(context, "sticker_" + MOODS[mood], 0) : null;
            if (sticker != null) {
                ImageView image = new ImageView(context);
                image.setImageDrawable(sticker);
                box.addView(image, new LinearLayout.LayoutParams(Ui.dp(72), Ui.dp(72)));
                ((LinearLayout.LayoutParams) image.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
            }
            if (title != null) {
                TextView head = Ui.text(context, title, 18, Theme.ink(), true);
                head.setPadding(Ui.dp(16), Ui.dp(4), Ui.dp(16), Ui.dp(8));
                box.addView(head, Ui.matchWrap());
            }
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            if (message != null) {
                TextView text = Ui.text(context, message, 15, Theme.ink(), false);
                text.setPadding(Ui.dp(16), 0, Ui.dp(16), Ui.dp(8));
                content.addView(text, Ui.matchWrap());
            }
            if (view != null) content.addView(view, Ui.matchWrap());
            if (items != null) for (int i = 0; i < items.length; i++) {
                // A final copy of i for the listener, so clicking the first row calls
                // onClick(dialog, 0).
                final int which = i;
                TextView row = Ui.text(context, items[i], 16, Theme.color(Theme.ACCENT), false);
                row.setPadding(Ui.dp(16), Ui.dp(12), Ui.dp(16), Ui.dp(12));
                Ui.background(row, Ui.rowPress());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (itemListener != null) itemListener.onClick(dialog, which);
                        dialog.dismiss();
                    }
                });
                content.addView(row, Ui.matchWrap());
            }
            ScrollView scroll = new ScrollView(context);
            scroll.addView(content);
            // Height 0 with weight 1 gives the scroll area the room the box has left after the
            // sticker, title and button row.
            box.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.END);
            // Neutral on the left, then negative, then positive, as the platform orders them.
            for (final int which : new int[] { BUTTON_NEUTRAL, BUTTON_NEGATIVE, BUTTON_POSITIVE }) {
                final int at = slot(which);
                // A button without a label gets no view, and its buttons entry stays null for
                // getButton.
                if (labels[at] == null) continue;
                TextView button = Ui.text(context, labels[at], 15, Theme.color(Theme.ACCENT), true);
                button.setPadding(Ui.dp(14), Ui.dp(12), Ui.dp(14), Ui.dp(12));
                Ui.background(button, Ui.rowPress());
                button.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The listener receives the BUTTON_* constant, not the slot index.
                        if (listeners[at] != null) listeners[at].onClick(dialog, which);
                        dialog.dismiss();
                    }
                });
                dialog.buttons[at] = button;
                row.addView(button);
            }
            box.addView(row, Ui.matchWrap());
            dialog.setContentView(box);
            // Colour 0 is fully transparent, so the window's default background does not show
            // around the rounded plate.
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            return dialog;
        }

        ValleviaDialog show() {
            // Each call builds a new dialog.
            ValleviaDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
