/*
 * Lists the engine's routing rules with their hit counts, adds rules through a chain of dialogs,
 * and deletes a rule after the user confirms. load runs on each start and after every add or
 * delete, and render rebuilds the list from the rules field. Adding goes chooseAction, then
 * chooseType, then enterValue: the picked action waits in pendingAction until the value is entered
 * and addRule is sent.
 */
package com.vallevia.droid;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Routing rules of the engine: block beats direct beats the tunnel regardless of order, and
 * the hit counter shows which ones the traffic is actually matching. Tapping a rule deletes it.
 */
public final class RulesActivity extends BaseActivity {

    /**
     * The order must match the menu labels, because the picked position indexes this array
     * directly.
     */
    private static final String[] ACTIONS = {"proxy", "direct", "block"};
    /**
     * Only these three types can be added here; typeName also labels other types that may appear
     * in rules read from the engine.
     */
    private static final String[] TYPES = {"domain-suffix", "domain-keyword", "ip-cidr"};

    private Rows rows;
    private List<Model.Rule> rules;
    /**
     * Set by chooseAction and read when the value is entered; empty until the first pick.
     */
    private String pendingAction = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setScreenTitle("Routing rules");
        rows = new Rows(this);
        setBody(rows.view());
        // The plus icon starts the add chain.
        addBarIcon(Icons.shape(this, Icons.Shape.PLUS, barInk()), "Add", new View.OnClickListener() {
            public void onClick(View v) { chooseAction(); }
        });
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rules are re-read on each start so the hit counts are current.
        load();
    }

    /**
     * Any action other than "direct" or "block", "proxy" included, is shown as the tunnel.
     */
    static String actionName(String action) {
        if (action.equals("direct")) return Tr.t("Direct");
        if (action.equals("block")) return Tr.t("Block");
        return Tr.t("Through the tunnel");
    }

    /**
     * Unlisted types, "domain-suffix" included, fall through to "Domain and subdomains".
     */
    static String typeName(String type) {
        if (type.equals("domain-keyword")) return Tr.t("Keyword");
        if (type.equals("ip-cidr")) return Tr.t("IP range");
        if (type.equals("domain-full")) return Tr.t("Exact domain");
        if (type.equals("app")) return Tr.t("App");
        if (type.equals("geosite")) return Tr.t("Geosite list");
        if (type.equals("geoip")) return Tr.t("Geoip list");
        return Tr.t("Domain and subdomains");
    }

    private void load() {
        vallevia.run(false, new Vallevia.Work<List<Model.Rule>>() {
            public List<Model.Rule> run(ControlClient c) throws IOException { return c.rules(); }
        }, new Vallevia.Done<List<Model.Rule>>() {
            public void done(List<Model.Rule> value, IOException error) {
                // A failed read keeps the rules already shown and says why.
                if (error != null) {
                    toastError(error);
                    return;
                }
                // The list is replaced only on success.
                rules = value;
                render();
            }
        });
    }

    private void render() {
        rows.clear();
        // An untitled group keeps all rules in one card.
        rows.section(null);
        if (rules != null) {
            for (final Model.Rule rule : rules) {
                // No icon, no value and no chevron; tapping a rule asks before deleting it.
                Rows.Line line = rows.action(null, rule.value, "", false, new View.OnClickListener() {
                    public void onClick(View v) { confirmDelete(rule); }
                });
                line.title.setSingleLine(false);
                // Example: value example.com, action block, type domain-suffix and 42 hits give
                // "example.com\nBlock · Domain and subdomains · hits 42".
                line.title.setText(rule.value + "\n" + actionName(rule.action)
                        + " · " + typeName(rule.type) + " · " + Tr.t("hits") + " " + rule.hits);
            }
        }
        // rules is null while loading, and after a failed first load, whose failure is toasted.
        rows.footer(Tr.t(rules == null
                ? "Reading the rules from the engine..."
                : rules.isEmpty()
                ? "No rules: everything goes through the tunnel. Add one with the plus button."
                : "Block wins over direct, direct wins over the tunnel, whatever the order. The tunnel core reads the real domain from the connection."));
    }

    // ---- adding ----

    private void chooseAction() {
        List<String> labels = new ArrayList<>();
        for (String a : ACTIONS) labels.add(actionName(a));
        Dialogs.menu(this, "What should happen to the traffic?", labels, new Dialogs.Pick() {
            public void picked(int which) {
                // The picked position maps back to the action because labels were built in ACTIONS
                // order.
                pendingAction = ACTIONS[which];
                chooseType();
            }
        });
    }

    private void chooseType() {
        List<String> labels = new ArrayList<>();
        for (String t : TYPES) labels.add(typeName(t));
        Dialogs.menu(this, "What should it match?", labels, new Dialogs.Pick() {
            public void picked(int which) { enterValue(TYPES[which]); }
        });
    }

    private void enterValue(final String type) {
        String hint;
        if (type.equals("ip-cidr")) hint = "For example 10.0.0.0/8";
        else if (type.equals("domain-keyword")) hint = "For example googlevideo";
        else hint = "For example example.com";
        // IP ranges get the phone keypad; the domain types get the input type from
        // Dialogs.urlInput.
        Dialogs.prompt(this, "Value", hint, "",
                type.equals("ip-cidr") ? InputType.TYPE_CLASS_PHONE
                        : Dialogs.urlInput(),
                "Add", new Dialogs.Text() {
                    public void entered(final String text) {
                        // The action is copied when the value is entered, so the request carries
                        // this chain's pick.
                        final String action = pendingAction;
                        vallevia.run(false, new Vallevia.Work<String>() {
                            public String run(ControlClient c) throws IOException {
                                // The text is sent as typed, and the engine's answer decides
                                // whether it is accepted.
                                return c.addRule(action, type, text);
                            }
                        }, new Vallevia.Done<String>() {
                            public void done(String result, IOException error) {
                                if (error != null) Dialogs.error(RulesActivity.this, Tr.t("Routing rules"), Vallevia.describe(error));
                                // The list is reloaded after success and after failure alike, so
                                // it shows what the engine holds.
                                load();
                            }
                        });
                    }
                });
    }

    private void confirmDelete(final Model.Rule rule) {
        Dialogs.confirm(this, "Delete rule", "Delete this rule?", "Delete", new Runnable() {
            public void run() {
                vallevia.run(false, new Vallevia.Work<String>() {
                    // The rule is named by the index from the last load.
                    public String run(ControlClient c) throws IOException { return c.deleteRule(rule.index); }
                }, new Vallevia.Done<String>() {
                    public void done(String result, IOException error) {
                        if (error != null) Dialogs.error(RulesActivity.this, Tr.t("Routing rules"), Vallevia.describe(error));
                        load();
                    }
                });
            }
        });
    }

}
