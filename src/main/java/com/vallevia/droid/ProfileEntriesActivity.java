/*
 * Shows the entries of one routing profile. onCreate reads the profile index and name from the
 * launching intent and sets up a Rows list whose first section is titled with the name. load then
 * asks the engine for that profile's entries through a ControlClient. When the reply arrives, the
 * list is rebuilt, or an error footer is shown instead.
 */
package com.vallevia.droid;

import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/** The entries of one routing profile, as reported by the engine. */
public final class ProfileEntriesActivity extends BaseActivity {

    static final String EXTRA_INDEX = "index";
    static final String EXTRA_NAME = "name";

    private Rows rows;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent in = getIntent();
        String name = in.getStringExtra(EXTRA_NAME);
        setScreenTitle("Profile entries");
        rows = new Rows(this);
        setBody(rows.view());
        rows.section(name);
        // A missing index extra arrives as -1 and is passed unchanged to routingEntries.
        load(in.getIntExtra(EXTRA_INDEX, -1));
    }

    private void load(final int idx) {
        vallevia.run(false, new Vallevia.Work<ControlClient.RoutingEntries>() {
            public ControlClient.RoutingEntries run(ControlClient c) throws IOException {
                return c.routingEntries(idx);
            }
        }, new Vallevia.Done<ControlClient.RoutingEntries>() {
            public void done(ControlClient.RoutingEntries re, IOException err) {
                // Clearing drops the name section added in onCreate, so the rebuilt list opens
                // with an untitled section.
                rows.clear();
                rows.section(null);
                if (err != null || re == null) {
                    rows.footer(err == null ? Tr.t("Engine is unreachable")
                            : Vallevia.describe(err));
                    return;
                }
                for (Model.RoutingEntry e : re.entries) {
                    // IP entries and domains get different glyphs, and entries
                    // the engine does not support are dimmed.
                    Rows.Line ln = rows.action(e.isIp ? "hash" : "globe", e.entry,
                            RulesActivity.actionName(e.action), false, null);
                    ViewFx.alpha(ln.view, e.supported ? 1.0f : 0.5f);
                }
                // When the reply holds fewer entries than its total, for example 50 of 120, a
                // footer such as "Showing 50 of 120" follows the list.
                if (re.total > re.entries.size()) {
                    rows.footer(Tr.f("Showing %d of %d",
                            re.entries.size(), re.total));
                }
            }
        });
    }
}
