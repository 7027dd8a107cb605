/*
 * Shows the engine's routing profiles, lets the user pick one or turn routing off, and shows and
 * refreshes geo data when the chosen profile needs it. It also links to the app, rule and profile
 * entry screens. Every start runs reload, which makes two separate requests, one for the profile
 * list and one for the rules. Each answer is stored in a field and the whole screen is rebuilt by
 * render. The profile answer then starts loadGeo, which queues geoTick on vallevia's handler to
 * poll again while a download runs, and onStop removes that tick. choose and updateGeo send a
 * command, keep its outcome in notice, and then reload.
 */
package com.vallevia.droid;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * The routing screen: the routing profiles the subscriptions sent, the geo data the chosen
 * profile names, and the way into the app and the domain and address rules.
 */
public final class RoutingActivity extends BaseActivity {

    /**
     * Delay between geo polls in milliseconds, so a running download's status is refreshed about
     * every two seconds.
     */
    private static final int GEO_POLL_MS = 2000;

    private Rows rows;
    /**
     * Null before the first answer and after a failed read, so render must treat it as optional.
     */
    private ControlClient.RoutingList profiles;
    /**
     * True only when the last routing read returned a list; footerProfile checks it before reading
     * profiles.profiles.
     */
    private boolean profilesLoaded;
    /**
     * Null until read or after a failed read; render counts that as zero rules.
     */
    private List<Model.Rule> rules;
    /**
     * Null when the engine could not be asked, which geoStatus shows as unreachable.
     */
    private Model.GeoState geo;
    /**
     * Outcome of the last choose or updateGeo, shown above the profile footnote; an empty string
     * means there is nothing to show.
     */
    private String notice = "";
    private final Runnable geoTick = new Runnable() {
        public void run() { loadGeo(); }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setScreenTitle("Routing");
        rows = new Rows(this);
        setBody(rows.view());
        // This first render has no data yet, so "Off" carries the check mark and the footnote
        // reads "Engine is unreachable".
        render();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Data is fetched again on each start because it may have changed while the screen was
        // stopped.
        reload();
    }

    @Override
    protected void onStop() {
        // Cancels a queued geo poll so nothing polls while the screen is stopped; reload in
        // onStart starts it again.
        vallevia.handler().removeCallbacks(geoTick);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a child screen the app rule count may have changed.
        if (rows != null) render();
    }

    private void reload() {
        // The two requests are independent and may answer in either order; each render uses
        // whatever has arrived.
        vallevia.run(false, new Vallevia.Work<ControlClient.RoutingList>() {
            public ControlClient.RoutingList run(ControlClient c) throws IOException {
                return c.routing();
            }
        }, new Vallevia.Done<ControlClient.RoutingList>() {
            public void done(ControlClient.RoutingList value, IOException error) {
                profiles = value;
                profilesLoaded = value != null;
                render();
                // Geo state is read after every profile answer, even a failed one, so polling
                // resumes after each reload.
                loadGeo();
            }
        });
        vallevia.run(false, new Vallevia.Work<List<Model.Rule>>() {
            public List<Model.Rule> run(ControlClient c) throws IOException { return c.rules(); }
        }, new Vallevia.Done<List<Model.Rule>>() {
            public void done(List<Model.Rule> value, IOException error) {
                rules = value;
                render();
            }
        });
    }

    private void loadGeo() {
        vallevia.run(false, new Vallevia.Work<Model.GeoState>() {
            public Model.GeoState run(ControlClient c) throws IOException { return c.geo(); }
        }, new Vallevia.Done<Model.GeoState>() {
            public void done(Model.GeoState value, IOException error) {
                geo = value;
                render();
                // While a download is still running, its status is polled again.
                vallevia.handler().removeCallbacks(geoTick);
                // Removing the tick first leaves at most one queued, even when loadGeo runs from
                // the tick and from updateGeo at once.
                if (geo != null && geo.busy) {
                    vallevia.handler().postDelayed(geoTick, GEO_POLL_MS);
                }
            }
        });
    }

    /** The profile the engine is on, if any. */
    private Model.RoutingProfile active() {
        // Matches by index against profiles.active, so it returns null for "Off" and when no
        // listed profile has that index.
        if (profiles == null) return null;
        for (Model.RoutingProfile p : profiles.profiles) {
            if (p.index == profiles.active) return p;
        }
        return null;
    }

    private int appRules() {
        // The count comes from local preferences, not from the engine, which is why onResume
        // re-renders.
        return Prefs.appDirect().size();
    }

    private void render() {
        // The screen is rebuilt from the fields on every call, never patched.
        rows.clear();
        final Model.RoutingProfile current = active();
        // -1 stands for no list, so "Off" shows as chosen.
        int active = profiles == null ? -1 : profiles.active;

        rows.section("Routing profile");
        rows.action("shield", "Off", active < 0 ? "✓" : "", false, new View.OnClickListener() {
            public void onClick(View v) { choose(-1); }
        });
        if (profiles != null) {
            for (final Model.RoutingProfile p : profiles.profiles) {
                // The check mark follows each profile's own active flag, while active() looks up
                // profiles.active.
                Rows.Line line = rows.action("split", p.name, p.active ? "✓" : "", false,
                        new View.OnClickListener() {
                            public void onClick(View v) { choose(p.index); }
                        });
                // The title becomes two lines, for example "Name\n12 rules · rest direct".
                line.title.setSingleLine(false);
                line.title.setText(p.name + "\n" + detail(p));
            }
        }
        rows.footer(footerProfile());

        // The geo block only matters while the chosen profile names geosite or geoip.
        if (current != null && current.geoTags > 0) {
            rows.section("Geo data");
            rows.action("cloud", "Update geo data", geoStatus(),
                    geo == null || !geo.busy, new View.OnClickListener() {
                        public void onClick(View v) {
                            if (geo == null || !geo.busy) updateGeo();
                        }
                    });
            rows.footer(Tr.t("The profile names geosite and geoip lists. They are downloaded once and kept for a week."));
        }

        rows.section("Rules");
        // The Apps row is offered only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rows.action("hash", "Apps", appRules() > 0
                            ? Tr.f("%d with a rule", appRules())
                            : Tr.t("Choose how each app is routed"),
                    open(AppRoutingActivity.class));
        }
        // An unread rule list counts as zero and shows "No rules yet".
        int count = rules == null ? 0 : rules.size();
        rows.action("globe", "Domains and addresses", count > 0
                        ? Tr.f("%d rules", count) : Tr.t("No rules yet"),
                open(RulesActivity.class));
        if (current != null) {
            rows.action("logs", "Profile entries", current.name, new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(RoutingActivity.this, ProfileEntriesActivity.class);
                    // ProfileEntriesActivity gets the profile through the "index" and "name"
                    // extras.
                    i.putExtra("index", current.index);
                    i.putExtra("name", current.name);
                    startActivity(i);
                }
            });
        }
        rows.footer(Tr.t("A rule for an app wins over every domain and address rule. Block wins over direct, and direct over the tunnel."));
    }

    private View.OnClickListener open(final Class<?> target) {
        return new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(RoutingActivity.this, target)); }
        };
    }

    private String detail(Model.RoutingProfile p) {
        // Example: rules 12, unsupported 2 and globalProxy false give "12 rules (2 not supported)
        // · rest direct".
        StringBuilder sb = new StringBuilder(Tr.f("%d rules", p.rules));
        if (p.unsupported > 0) {
            sb.append(" (").append(Tr.f("%d not supported", p.unsupported)).append(")");
        }
        sb.append(" · ").append(Tr.t(p.globalProxy ? "rest through the tunnel" : "rest direct"));
        return sb.toString();
    }

    private String footerProfile() {
        // Returns before profiles is read, because profiles may be null when not loaded.
        if (!profilesLoaded) return Tr.t("Engine is unreachable");
        StringBuilder sb = new StringBuilder();
        if (!notice.isEmpty()) sb.append(notice).append('\n');
        sb.append(Tr.t(profiles.profiles.isEmpty()
                ? "No subscription has sent a routing profile. A happ panel sends one in its response, and it shows up here after the next refresh."
                : "Profiles come from your subscriptions. A change applies the next time the tunnel connects."));
        return sb.toString();
    }

    private String geoStatus() {
        // Checks run in order, so a running download hides a failure or missing lists, and result
        // 2 is reported with the engine's message.
        if (geo == null) return Tr.t("unreachable");
        if (geo.busy) return Tr.t("Downloading...");
        if (geo.result == 2) return Tr.f("Failed: %s", geo.message);
        if (geo.missing > 0) return Tr.f("%d lists missing", geo.missing);
        if (geo.stamp == 0) return Tr.t("Not downloaded");
        // stamp is in seconds; 1000L keeps the product in long before it is turned into
        // milliseconds for the date.
        return Tr.f("Updated %s",
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(geo.stamp * 1000L)));
    }

    private void choose(final int index) {
        // Picking the profile already in use sends nothing; with no list loaded, any pick is sent.
        if (profiles != null && index == profiles.active) return;
        vallevia.run(false, new Vallevia.Work<String>() {
            public String run(ControlClient c) throws IOException { return c.setRouting(index); }
        }, new Vallevia.Done<String>() {
            public void done(String text, IOException error) {
                // An error's description or the engine's reply becomes the notice, and reload then
                // refreshes the check marks.
                notice = error != null ? Vallevia.describe(error) : (text == null ? "" : text);
                reload();
            }
        });
    }

    private void updateGeo() {
        vallevia.run(false, new Vallevia.Work<String>() {
            public String run(ControlClient c) throws IOException { return c.updateGeo(); }
        }, new Vallevia.Done<String>() {
            public void done(String text, IOException error) {
                // Success clears the notice, and loadGeo keeps polling for as long as the engine
                // reports busy.
                notice = error != null ? Vallevia.describe(error) : "";
                loadGeo();
            }
        });
    }
}
