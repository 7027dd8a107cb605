/*
 * Screen for editing one catalog subscription, picked by the integer index passed in its intent.
 * onCreate reads that entry once, fills three single-line fields with its name, address and
 * request header, and adds a Save action to the bar. save reads the fields back, sends them
 * through the control client under the same stored index, then requests a catalog reload before
 * either closing or showing the error.
 */
package com.vallevia.droid;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/** Edit an existing subscription: name, address and the optional request header. Saving replaces
 *  the entry and reloads the catalog. */
public final class EditSubscriptionActivity extends BaseActivity {
    /** index of the subscription being edited in vallevia.catalog() */
    static final String EXTRA_INDEX = "index";

    private EditText name, url, header;
    /**
     * Position in vallevia.catalog(), or -1 when the intent carries no index; save passes it
     * unchanged to replaceSubscription.
     */
    private int index;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setScreenTitle("Edit details");
        index = getIntent().getIntExtra(EXTRA_INDEX, -1);
        Model.Sub sub = vallevia.catalog().sub(index);
        // With no entry to edit, the screen closes before any field or Save action exists, so save
        // can never run with null fields.
        if (sub == null) { finish(); return; }

        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(14), Ui.dp(14));
        // Underscores in the stored name are shown as spaces, e.g. "Home_Net" appears as "Home
        // Net".
        name = field(form, "Name", sub.name.replace('_', ' '), InputType.TYPE_CLASS_TEXT);
        url = field(form, "Address", sub.url, Dialogs.urlInput());
        header = field(form, "Request header", sub.header, Dialogs.plainInput());
        TextView hint = Ui.text(this, Tr.t("Sent with every refresh, written as Name: value"),
                12, Theme.color(Theme.INK_MUTED), false);
        hint.setPadding(Ui.dp(4), Ui.dp(4), 0, 0);
        form.addView(hint);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setBody(scroll);
        addBarText("Save", new View.OnClickListener() { public void onClick(View v) { save(); } });
    }

    private EditText field(LinearLayout form, String label, String value, int inputType) {
        TextView labelView = Ui.text(this, Tr.t(label), 13, Theme.color(Theme.INK_MUTED), false);
        labelView.setPadding(Ui.dp(4), Ui.dp(10), 0, Ui.dp(4));
        form.addView(labelView);
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        // The caller's input class is OR-ed with the no-suggestions flag, so the keyboard offers
        // no suggestions in any of the three fields.
        edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | inputType);
        edit.setText(value);
        edit.setTextColor(Theme.ink());
        edit.setTextSize(15);
        edit.setPadding(Ui.dp(12), 0, Ui.dp(12), 0);
        Ui.background(edit, Ui.plate(10, Theme.color(Theme.WELL)));
        form.addView(edit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(42)));
        return edit;
    }

    private void save() {
        hideKeyboard();
        final String newName = name.getText().toString().trim();
        final String newUrl = url.getText().toString().trim();
        final String newHeader = header.getText().toString().trim();
        // Only the address is required; an empty header is sent as an empty string, and an empty
        // name is derived from the address below.
        if (newUrl.isEmpty()) { toast("Address is required"); return; }

        vallevia.run(true, new Vallevia.Work<String>() {
            public String run(ControlClient c) throws IOException {
                // A blank name falls back to Format.subscriptionName(newUrl); the values were
                // copied into final locals so the work object captures them as they were when Save
                // was tapped.
                return c.replaceSubscription(index, newName.isEmpty() ? Format.subscriptionName(newUrl) : newName,
                        newUrl, newHeader);
            }
        }, new Vallevia.Done<String>() {
            public void done(String msg, IOException e) {
                /* even on failure the entry may have been replaced: refetch to show its real state */
                vallevia.loadCatalog(null);
                // The reload is requested first on both paths; only success closes the screen,
                // while a failure keeps the form and the user's edits.
                if (e != null) toastError(e); else finish();
            }
        });
    }
}
