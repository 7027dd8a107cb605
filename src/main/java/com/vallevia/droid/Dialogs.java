/*
 * Static helpers that build ValleviaDialog dialogs for list picks, confirmations, notices, and
 * single-line and multi-line text entry, and wrap clipboard access. menu, confirm, prompt and
 * editor translate their titles and button labels with Tr.t, while message and error show the text
 * they are given as it is. Results come back through the Pick and Text callbacks or a Runnable,
 * and each is called only on the positive choice.
 */
package com.vallevia.droid;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class Dialogs {

    private Dialogs() {
    }

    interface Pick {
        /**
         * index is the position in the list that was passed to menu.
         */
        void picked(int index);
    }

    static void menu(Context context, String title, List<String> items, final Pick pick) {
        // setItems needs an array, so the list is copied in the same order.
        CharSequence[] values = new CharSequence[items.size()];
        for (int i = 0; i < values.length; i++) values[i] = items.get(i);
        new ValleviaDialog.Builder(context)
                .setTitle(Tr.t(title))
                .setItems(values, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel has a null listener, so a cancelled menu never calls pick.
                        pick.picked(which);
                    }
                })
                .setNegativeButton(Tr.t("Cancel"), null)
                .show();
    }

    static void confirm(Context context, String title, String message,
                        String action, final Runnable run) {
        new ValleviaDialog.Builder(context)
                .setTitle(Tr.t(title))
                .setMessage(Tr.t(message))
                .setNegativeButton(Tr.t("Cancel"), null)
                .setPositiveButton(Tr.t(action), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on the positive button; Cancel just closes the dialog.
                        run.run();
                    }
                })
                .show();
    }

    /**
     * The title and message are used as given, so the caller passes text that is already
     * translated.
     */
    static void message(Context context, String title, String message) {
        new ValleviaDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Tr.t("OK"), null)
                .show();
    }

    static void error(Context context, String title, String message) {
        new ValleviaDialog.Builder(context)
                .setMood(3)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(Tr.t("OK"), null)
                .show();
    }

    static String clipboard(Context context) {
        return Compat.clipboardText(context);
    }

    static void copy(Context context, String label, String text) {
        Compat.copyText(context, label, text);
    }

    /** Receives the text entered in {@link #prompt} or {@link #editor}. */
    interface Text {
        void entered(String value);
    }

    /**
     * Single-line entry with the given input type, starting from initial with the cursor at the
     * end and an optional translated hint above it. Paste fills the field from the clipboard, and
     * the action button passes the trimmed value on.
     */
    static void prompt(final Context context, String title, String hint,
                       String initial, int type, String action, final Text done) {
        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setInputType(type);
        input.setText(initial == null ? "" : initial);
        input.setSelection(input.getText().length());

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(20), Ui.dp(4), Ui.dp(20), 0);
        if (hint != null) {
            TextView explain = new TextView(context);
            explain.setText(Tr.t(hint));
            box.addView(explain);
        }
        box.addView(input);

        // The neutral button is declared with a null listener so it exists; its real handler is
        // attached after show().
        final ValleviaDialog dialog = new ValleviaDialog.Builder(context)
                .setTitle(Tr.t(title))
                .setView(box)
                .setNegativeButton(Tr.t("Cancel"), null)
                .setNeutralButton(Tr.t("Paste"), null)
                .setPositiveButton(Tr.t(action), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString().trim();
                        // Blank or all-space input closes the dialog without calling done.
                        if (!value.isEmpty()) done.entered(value);
                    }
                })
                .create();
        dialog.show();
        // The neutral button pastes the clipboard without closing the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        String clip = Dialogs.clipboard(context);
                        // An empty clipboard leaves the field untouched.
                        if (!clip.isEmpty()) {
                            input.setText(clip);
                            input.setSelection(clip.length());
                        }
                    }
                });
    }

    /**
     * Input type for prompt when entering links.
     */
    static int urlInput() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    static int plainInput() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    /** Multi-line plain-text editor. */
    static void editor(Context context, String title, String initial,
                       String action, final Text done) {
        // Multi-line monospace editor with at least eight visible lines. The value is passed on
        // untrimmed, so its spacing and line breaks are kept.
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setMinLines(8);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setTypeface(Typeface.MONOSPACE);
        input.setTextSize(12f);
        input.setText(initial == null ? "" : initial);
        LinearLayout box = new LinearLayout(context);
        box.setPadding(Ui.dp(16), Ui.dp(4), Ui.dp(16), 0);
        box.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new ValleviaDialog.Builder(context)
                .setTitle(Tr.t(title))
                .setView(box)
                .setNegativeButton(Tr.t("Cancel"), null)
                .setPositiveButton(Tr.t(action), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String value = input.getText().toString();
                        // Example: "  a\n" is delivered as it is, while "  \n" is treated as empty
                        // and ignored.
                        if (!value.trim().isEmpty()) done.entered(value);
                    }
                })
                .show();
    }
}
