/*
 * Shows the developer settings screen as a single section of five rows built through Rows. Each
 * row starts DevToolsActivity and passes only a string extra under "tool" naming the chosen tool,
 * so adding a tool means adding one row call here.
 */
package com.vallevia.droid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Developer settings: one menu with the diagnostic tools behind it. Each row opens {@link DevToolsActivity} with a single named tool.
 */
public final class DevMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setScreenTitle("Developer settings");
        Rows rows = new Rows(this);
        setBody(rows.view());
        rows.section(null);
        row(rows, "chart", "State", "Backend, tunnel, ports, DNS, rules", "state");
        row(rows, "search", "Checks", "Staged probes of one server", "checks");
        row(rows, "gear", "Force", "Listeners, trace, DNS answers", "force");
        row(rows, "shield", "Rescue", "Device id, rules, debug bundle", "rescue");
        row(rows, "code", "Console", "Talk to the control socket", "console");
    }

    private void row(Rows rows, String glyph, String title, String detail, final String tool) {
        // The detail argument passed here is empty; the second line is put into the title instead.
        Rows.Line line = rows.action(glyph, title, "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DevMenuActivity.this, DevToolsActivity.class);
                intent.putExtra("tool", tool);
                startActivity(intent);
            }
        });
        // Two-line title: the translated title and the translated detail joined by a newline,
        // which needs single-line mode turned off.
        line.title.setSingleLine(false);
        line.title.setText(Tr.t(title) + "\n" + Tr.t(detail));
    }
}
