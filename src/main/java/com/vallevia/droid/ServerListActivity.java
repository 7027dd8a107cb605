/*
 * Shows the server catalog as one ListView of flat items: an optional Auto row, then a header for
 * each section followed by its server rows and, after the manual section, an AmneziaWG row.
 * rebuild() is the one refresh point. It asks ServerList.build for sections and chip keys from the
 * catalog, current pick, sort mode, pings, chip filter and search text, then refills items,
 * redraws the chips, switches the empty views and notifies the adapter. Search edits, chip taps,
 * the sort menu, header toggles, onStart and change notifications all lead to it. Taps select a
 * server, Auto or AmneziaWG, swap the running tunnel when needed and close the screen; long
 * presses and header buttons open menus whose control-client work reloads the catalog.
 */
package com.vallevia.droid;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class ServerListActivity extends BaseActivity implements ImportFlow.Host, ServerSheet.Host {
	/**
	 * View-type codes stored in Item.type and returned by getItemViewType, so they must stay
	 * within 0..3 to match getViewTypeCount of 4.
	 */
	private static final int ITEM_HEADER = 0, ITEM_ROW = 1, ITEM_AWG = 2, ITEM_AUTO = 3;
	/**
	 * Flattened rows in display order; a ListView position indexes this list directly, both for
	 * clicks and in the adapter.
	 */
	private final List<Item> items = new ArrayList<>();
	/**
	 * Output of the last build; buildChips reads its chip keys and titles, and rebuild reads its
	 * sections.
	 */
	private ServerList.Result result;
	/**
	 * Selected chip key; null means the All chip, and rebuild resets it to null when its chip is
	 * gone.
	 */
	private Integer filter;
	private String query = "";
	/**
	 * Key of the header tapped last; headerView animates only that header's arrow, once, and then
	 * clears it.
	 */
	private String toggledKey = "";
	private LinearLayout chips;
	private ListView list;
	private Adapter adapter;
	private TextView empty, hwidValue;
	private View emptyState;

	/**
	 * Views are built before the first rebuild because rebuild writes into list, chips, empty,
	 * emptyState and hwidValue.
	 */
	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		setScreenTitle("Servers");
		int ic = barInk();
		addBarIcon(Icons.glyph(this, "sort", ic), "Sort", v -> chooseSort());
		addBarIcon(Icons.shape(this, Icons.Shape.GAUGE, ic), "Check speed",
				v -> vallevia.pingGroup(-2, null));
		addBarIcon(Icons.shape(this, Icons.Shape.PLUS, ic), "Add",
				v -> ImportFlow.showAddMenu(this));

		LinearLayout body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);

		EditText search = new EditText(this);
		search.setSingleLine(true);
		search.setHint(Tr.t("Search"));
		search.setInputType(
				android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		search.setTextColor(Theme.ink());
		search.setHintTextColor(Theme.color(Theme.INK_MUTED));
		search.setTextSize(15);
		search.setPadding(Ui.dp(14), 0, Ui.dp(14), 0);
		Ui.background(search, Ui.plate(10, Theme.color(Theme.WELL)));
		// Every edit rebuilds the list at once, so the search filters as the user types.
		search.addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(android.text.Editable s) {
				query = s.toString();
				rebuild();
			}
		});
		LinearLayout.LayoutParams searchParams =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(40));
		searchParams.setMargins(Ui.dp(12), Ui.dp(10), Ui.dp(12), Ui.dp(6));
		body.addView(search, searchParams);

		HorizontalScrollView scroll = new HorizontalScrollView(this);
		scroll.setHorizontalScrollBarEnabled(false);
		chips = new LinearLayout(this);
		chips.setPadding(Ui.dp(8), 0, Ui.dp(8), Ui.dp(6));
		scroll.addView(chips);
		body.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		list = new ListView(this);
		list.setDivider(null);
		list.setSelector(Ui.listSelector());
		list.setCacheColorHint(0);
		adapter = new Adapter();
		list.setAdapter(adapter);
		// pos indexes items safely because the adapter reports items.size() as its count.
		list.setOnItemClickListener((parent, view, pos, id) -> tapped(items.get(pos)));
		list.setOnItemLongClickListener((parent, view, pos, id) -> held(items.get(pos)));
		empty = Ui.text(this, Tr.t("Nothing found"), 15, Theme.color(Theme.INK_MUTED), false);
		empty.setGravity(Gravity.CENTER);
		empty.setVisibility(View.GONE);
		emptyState = buildEmptyState();
		emptyState.setVisibility(View.GONE);
		// The list and both empty views are stacked in one frame; rebuild makes at most one of the
		// two overlays visible.
		android.widget.FrameLayout stack = new android.widget.FrameLayout(this);
		stack.addView(list, new android.widget.FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		stack.addView(empty, new android.widget.FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		android.widget.FrameLayout.LayoutParams stateParams =
				new android.widget.FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		stateParams.topMargin = Ui.dp(64);
		stack.addView(emptyState, stateParams);
		// Height 0 with weight 1 lets the stack take all the height left below the search field
		// and chips.
		body.addView(stack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setBody(body);
		rebuild();
	}

	@Override protected void onStart() {
		super.onStart();
		vallevia.loadCatalog(null);
		rebuild();
	}

	/**
	 * The mask test passes when any of the five listed bits is set, even if other bits are set
	 * too.
	 */
	@Override public void onChange(int what) {
		// Changes that set only other flags, such as TRAFFIC or ERROR, do not redraw the list.
		if ((what & (Vallevia.STATE | Vallevia.CATALOG | Vallevia.PING | Vallevia.ENGINE | Vallevia.BUSY)) != 0) rebuild();
	}

	/**
	 * fillViewport stretches the box to the screen height so its centered content sits mid-screen,
	 * yet it can still scroll when taller than the screen.
	 */
	private View buildEmptyState() {
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setVerticalScrollBarEnabled(false);
		scroll.addView(buildEmptyBox(), new android.widget.FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return scroll;
	}

	private View buildEmptyBox() {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER);
		box.setPadding(Ui.dp(28), Ui.dp(20), Ui.dp(28), Ui.dp(20));
		ImageView cloud = new ImageView(this);
		cloud.setImageDrawable(Icons.glyph(this, "cloud", Theme.color(Theme.ACCENT)));
		box.addView(cloud, new LinearLayout.LayoutParams(Ui.dp(56), Ui.dp(56)));
		TextView title = Ui.text(this, Tr.t("No servers yet"), 20, Theme.ink(), true);
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, Ui.dp(12), 0, Ui.dp(6));
		box.addView(title);
		TextView sub = Ui.text(this,
				Tr.t("To use a server add a proxy link or a subscription."), 14, Theme.color(Theme.INK_MUTED), false);
		sub.setGravity(Gravity.CENTER);
		box.addView(sub);
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER);
		row.setPadding(0, Ui.dp(18), 0, Ui.dp(18));
		box.setMinimumWidth(0);
		row.addView(emptyButton("Paste", v -> ImportFlow.paste(this)));
		// The QR button is added only when Wide.hasCamera reports a camera, so the row holds two
		// or three buttons.
		if (Wide.hasCamera(this))
		row.addView(emptyButton("QR code", v -> scanQr()));
		row.addView(emptyButton("Add", v -> ImportFlow.showAddMenu(this)));
		box.addView(row);
		TextView hwidHint = Ui.text(this, Tr.t("Device ID (tap to copy)"), 12, Theme.color(Theme.INK_MUTED), false);
		hwidHint.setGravity(Gravity.CENTER);
		box.addView(hwidHint);
		// rebuild sets this text on every pass, so this view must exist before the first rebuild,
		// which onCreate ensures by building the empty state first.
		hwidValue = Ui.text(this, "", 13, Theme.ink(), false);
		hwidValue.setTypeface(android.graphics.Typeface.MONOSPACE);
		hwidValue.setGravity(Gravity.CENTER);
		hwidValue.setPadding(0, Ui.dp(4), 0, 0);
		box.addView(hwidValue);
		// Shared by the hint and the value; with no device ID yet a tap does nothing and the hint
		// text is not changed.
		View.OnClickListener copyHwid = v -> {
			if (vallevia.hwid().isEmpty()) return;
			Dialogs.copy(this, "device id", vallevia.hwid());
			hwidHint.setText(Tr.t("Device ID copied"));
		};
		hwidHint.setOnClickListener(copyHwid);
		hwidValue.setOnClickListener(copyHwid);
		return box;
	}

	/**
	 * Width 0 with weight 1 gives each button an equal share of the row, and long labels are cut
	 * with an ellipsis.
	 */
	private View emptyButton(String english, View.OnClickListener click) {
		TextView button = Ui.text(this, Tr.t(english), 15, Ui.onColor(Theme.color(Theme.ACCENT)), true);
		button.setGravity(Gravity.CENTER);
		button.setPadding(Ui.dp(8), Ui.dp(10), Ui.dp(8), Ui.dp(10));
		button.setSingleLine(true);
		button.setEllipsize(android.text.TextUtils.TruncateAt.END);
		Ui.background(button, Ui.solid(Theme.color(Theme.ACCENT), Theme.current().radius));
		button.setOnClickListener(click);
		LinearLayout.LayoutParams buttonParams =
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		buttonParams.setMargins(Ui.dp(4), 0, Ui.dp(4), 0);
		button.setLayoutParams(buttonParams);
		return button;
	}

	/**
	 * Returns early until onCreate has created the list. Each pass recomputes everything from the
	 * current state, so calling it repeatedly is harmless; the time is passed to ServerList.build
	 * in whole seconds.
	 */
	private void rebuild() {
		if (list == null) return;
		Model.Catalog catalog = vallevia.catalog();
		result = ServerList.build(catalog, vallevia.picked(), Prefs.sortMode(), pings, filter, query,
				vallevia.hasAwgProfile(), System.currentTimeMillis() / 1000, Prefs.language());
		// A filter whose chip no longer exists, such as a removed subscription, falls back to All,
		// and the list is built again without it.
		if (filter != null && !result.chipKeys.contains(filter)) {
			filter = null;
			// The second call runs with filter null, so this branch cannot be taken again and the
			// recursion stops after one level.
			rebuild();
			return;
		}

		items.clear();
		boolean searching = !query.trim().isEmpty();
		// The Auto row leads the list only when there is no search text and the All chip is
		// active.
		if (!searching && filter == null) items.add(item(ITEM_AUTO, null, null));
		Set<String> collapsed = Prefs.collapsed();
		for (ServerList.Section section : result.sections) {
			items.add(item(ITEM_HEADER, section, null));
			// Search text overrides folding, so matches inside collapsed sections stay visible; a
			// folded section keeps only its header.
			boolean folded = collapsed.contains(sectionKey(section)) && !searching;
			if (folded) continue;
			for (ServerList.Row row : section.rows) items.add(item(ITEM_ROW, section, row));
			// The AmneziaWG row follows the manual section's rows, so it is hidden when that
			// section is folded or absent.
			if (section.manual() && result.awgRowShown) items.add(item(ITEM_AWG, section, null));
		}
		buildChips();
		boolean none = result.sections.isEmpty();
		// The welcome panel appears only once the catalog has loaded and holds no servers and no
		// AmneziaWG profile; before loading, an empty result shows the plain Nothing found text
		// instead.
		boolean firstRun = none && catalogIsEmpty() && vallevia.catalogLoaded();
		emptyState.setVisibility(firstRun ? View.VISIBLE : View.GONE);
		empty.setVisibility(none && !firstRun ? View.VISIBLE : View.GONE);
		hwidValue.setText(vallevia.hwid().isEmpty() ? Tr.t("not available yet") : vallevia.hwid());
		adapter.notifyDataSetChanged();
	}

	private boolean catalogIsEmpty() {
		Model.Catalog catalog = vallevia.catalog();
		return catalog.servers.isEmpty() && !vallevia.hasAwgProfile();
	}

	private static Item item(int type, ServerList.Section section, ServerList.Row row) {
		Item item = new Item();
		item.type = type;
		item.section = section;
		item.row = row;
		return item;
	}

	/**
	 * Key under which collapse state is saved. Subscriptions are keyed by URL, so a folded section
	 * stays folded when its index changes; for index 3 with no subscription entry the key is
	 * "sub3".
	 */
	private String sectionKey(ServerList.Section section) {
		if (section.manual()) return "manual";
		Model.Sub sub = vallevia.catalog().sub(section.subIdx);
		return sub == null ? "sub" + section.subIdx : "sub:" + sub.url;
	}

	private void buildChips() {
		chips.removeAllViews();
		// Two or fewer keys, for example All plus one section, would offer no useful filtering, so
		// no chips are shown.
		if (result.chipKeys.size() <= 2) return;
		for (int i = 0; i < result.chipKeys.size(); i++) {
			Integer key = result.chipKeys.get(i);
			// The chip with a null key is lit when no filter is set; any other chip is lit when
			// its key equals the filter.
			boolean on = key == null ? filter == null : key.equals(filter);
			int accent = Theme.color(Theme.ACCENT);
			TextView chip = Ui.text(this, i == 0 ? Tr.t("All") : result.chipTitles.get(i), 13,
					on ? Ui.onColor(accent) : Theme.ink(), on);
			chip.setSingleLine(true);
			chip.setPadding(Ui.dp(12), Ui.dp(6), Ui.dp(12), Ui.dp(6));
			Ui.background(chip, on ? Ui.solid(accent, 14) : Ui.plate(14, Theme.color(Theme.CELL_HI)));
			chip.setOnClickListener(v -> {
				// key is a fresh local on each loop pass, so every chip sets its own filter value.
				filter = key;
				rebuild();
			});
			LinearLayout.LayoutParams chipParams =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			chipParams.setMargins(Ui.dp(4), 0, Ui.dp(4), 0);
			chips.addView(chip, chipParams);
		}
	}

	/**
	 * The chosen menu index 0, 1 or 2 is stored directly as the sort mode, so the label order here
	 * must match the sort modes ServerList understands.
	 */
	private void chooseSort() {
		List<String> labels = new ArrayList<>();
		labels.add(Tr.t("Default order"));
		labels.add(Tr.t("By ping"));
		labels.add(Tr.t("By name"));
		Dialogs.menu(this, "Sort servers", labels, index -> {
			Prefs.setSortMode(index);
			rebuild();
		});
	}

	/**
	 * Header taps fold or unfold the section; the other item types make a selection.
	 */
	private void tapped(Item item) {
		if (item.type == ITEM_HEADER) toggle(item.section);
		else if (item.type == ITEM_ROW) choose(item.row);
		else if (item.type == ITEM_AWG) chooseAwg();
		else if (item.type == ITEM_AUTO) chooseAuto();
	}

	/**
	 * Returning true consumes the long press so the normal click does not also fire; the Auto row
	 * has no menu and returns false.
	 */
	private boolean held(Item item) {
		if (item.type == ITEM_ROW) {
			ServerSheet.show(this, item.row.server, item.row.members, this);
			return true;
		}
		if (item.type == ITEM_HEADER) { sectionMenu(item.section); return true; }
		if (item.type == ITEM_AWG) { awgMenu(); return true; }
		return false;
	}

	/**
	 * The saved set is copied and edited, then stored back. remove returns false when the key is
	 * absent, so the key is added instead, which flips the section's state.
	 */
	private void toggle(ServerList.Section section) {
		java.util.HashSet<String> next = new java.util.HashSet<>(Prefs.collapsed());
		String key = sectionKey(section);
		toggledKey = key;
		if (!next.remove(key)) next.add(key);
		Prefs.setCollapsed(next);
		rebuild();
	}

	// When AmneziaWG is running it is taken down first and the new start
	// only runs once that disconnect succeeded.
	private void switchTo(final Runnable start) {
		// With no tunnel active the start runs at once. A server backend is not disconnected
		// first, and a failed AmneziaWG disconnect leaves start unrun without any message.
		if (!vallevia.isActive()) { start.run(); return; }
		if (vallevia.activeBackend() == Prefs.BACKEND_AWG) {
			vallevia.disconnect(new Vallevia.Done<Void>() {
				public void done(Void r, IOException e) { if (e == null) start.run(); }
			});
		} else start.run();
	}

	/**
	 * Servers whose transport is unsupported are refused with a toast. wasActive is read before
	 * the pick changes state. ServerList.pick picks the member to use from the row's members and
	 * pings. A reconnect is started only if a tunnel was running, and the screen closes either
	 * way.
	 */
	private void choose(ServerList.Row row) {
		if (!row.server.supported) {
			toast("This server uses a transport vallevia cannot dial yet");
			return;
		}
		boolean wasActive = vallevia.isActive();
		final int target = ServerList.pick(row, pings);
		Prefs.setAutoServer(false);
		vallevia.pick(target);
		if (wasActive) switchTo(new Runnable() { public void run() { vallevia.connect(target, null); } });
		finish();
	}

	private void chooseAuto() {
		// Captured before selectServer so the disconnect decision reflects the tunnel that was
		// running when Auto was tapped.
		boolean wasActive = vallevia.isActive();
		Prefs.setAutoServer(true);
		vallevia.selectServer();
		// Only AmneziaWG is taken down here. No new connection is started from this screen.
		if (wasActive && vallevia.activeBackend() == Prefs.BACKEND_AWG) vallevia.disconnect(null);
		finish();
	}

	private void chooseAwg() {
		// Read before selectAwg so a running server connection is still seen as active; when no
		// tunnel runs, or AmneziaWG is already up, only the selection changes.
		boolean wasActive = vallevia.isActive();
		vallevia.selectAwg();
		// A server connection is disconnected first, and the AmneziaWG tunnel starts only if that disconnect
		// succeeded.
		if (wasActive && vallevia.activeBackend() == Prefs.BACKEND_SERVER) {
			vallevia.disconnect(new Vallevia.Done<Void>() {
				public void done(Void r, IOException e) {
					if (e == null) vallevia.startAwg(null);
				}
			});
		}
		finish();
	}

	/**
	 * labels and actions are parallel lists indexed by the menu choice, so every label added must
	 * be followed by exactly one action. The manual section gets only Check ping, the two moves
	 * and Delete all servers.
	 */
	private void sectionMenu(final ServerList.Section section) {
		List<String> labels = new ArrayList<>();
		List<Runnable> actions = new ArrayList<>();
		boolean manual = section.manual();
		if (!manual) {
			labels.add(Tr.t("Refresh now"));
			actions.add(() -> refresh(section.subIdx));
		}
		labels.add(Tr.t("Check ping"));
		// The manual section is pinged through ServerList.MANUAL in place of a subscription index.
		actions.add(() -> vallevia.pingGroup(manual ? ServerList.MANUAL : section.subIdx, null));
		if (!manual) {
			labels.add(Tr.t("Subscription details"));
			actions.add(() -> details(section));
			Model.Sub panel = vallevia.catalog().sub(section.subIdx);
			// Links are offered only for the schemes openable accepts; the page and support
			// strings are copied into locals before the lambdas capture them.
			if (panel != null && openable(panel.webPageUrl)) {
				labels.add(Tr.t("Account page"));
				String page = panel.webPageUrl;
				actions.add(() -> open(page));
			}
			if (panel != null && openable(panel.supportUrl)) {
				labels.add(Tr.t("Support"));
				String support = panel.supportUrl;
				actions.add(() -> open(support));
			}
			labels.add(Tr.t("Edit details"));
			actions.add(() -> {
				android.content.Intent edit = new android.content.Intent(this, EditSubscriptionActivity.class);
				edit.putExtra("index", section.subIdx);
				startActivity(edit);
			});
		}
		labels.add(Tr.t("Move up"));
		actions.add(() -> move(section, -1));
		labels.add(Tr.t("Move down"));
		actions.add(() -> move(section, 1));
		labels.add(Tr.t(manual ? "Delete all servers" : "Remove"));
		actions.add(() -> {
			if (manual) clearManual();
			else removeSubscription(section);
		});
		Dialogs.menu(this, section.title, labels, index -> actions.get(index).run());
	}

	private static boolean openable(String url) {
		if (url == null) return false;
		String lower = url.toLowerCase(java.util.Locale.US);
		return lower.startsWith("https://") || lower.startsWith("http://") || lower.startsWith("tg://");
	}

	/**
	 * An ActivityNotFoundException, raised when no installed app handles the link, becomes a
	 * toast.
	 */
	private void open(String url) {
		try {
			startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)));
		} catch (android.content.ActivityNotFoundException e) {
			toast("No app can open this link");
		}
	}

	/**
	 * The catalog is reloaded whether or not the refresh failed, and then the error or success
	 * toast is shown.
	 */
	private void refresh(final int subIdx) {
		vallevia.run(true, new Vallevia.Work<String>() {
			public String run(ControlClient client) throws IOException {
				return client.refreshSubscription(subIdx);
			}
		}, new Vallevia.Done<String>() {
			public void done(String updated, IOException e) {
				vallevia.loadCatalog(null);
				if (e != null) toastError(e); else toast("Subscription refreshed");
			}
		});
	}

	/**
	 * Only non-empty fields are appended, and the final trim drops leading and trailing blank
	 * lines. refillDate is read as seconds since the epoch and scaled to milliseconds for Date; a
	 * zero or negative refillDate or updateHours is left out.
	 */
	private void details(ServerList.Section section) {
		Model.Sub sub = vallevia.catalog().sub(section.subIdx);
		if (sub == null) return;
		StringBuilder body = new StringBuilder();
		if (!sub.url.isEmpty()) body.append(sub.url).append("\n\n");
		if (!section.meta.isEmpty()) body.append(section.meta).append("\n");
		if (!sub.description.isEmpty()) body.append("\n").append(sub.description).append("\n");
		if (!sub.announce.isEmpty()) body.append("\n").append(sub.announce).append("\n");
		if (!sub.webPageUrl.isEmpty()) body.append("\n").append(sub.webPageUrl);
		if (!sub.supportUrl.isEmpty()) body.append("\n").append(sub.supportUrl);
		if (sub.refillDate > 0)
			body.append("\n\n").append(Tr.t("Counter resets")).append(": ").append(
					java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
							.format(new java.util.Date(sub.refillDate * 1000)));
		if (sub.updateHours > 0)
			body.append("\n").append(Tr.t("The panel asks for a refresh every")).append(" ")
					.append(sub.updateHours).append(" ").append(Tr.t("h"));
		Dialogs.message(this, section.title, body.toString().trim());
	}

	/**
	 * Finds the section's slot in catalog.order (the last match wins because the loop does not
	 * break). With order [2, 0, 5], subIdx 0 and delta -1, at is 1 and to is 0, so moveSection(0,
	 * 0) runs. Moving past either end, or a section not in order, returns without a call.
	 */
	private void move(ServerList.Section section, int delta) {
		int[] order = vallevia.catalog().order;
		int at = -1;
		for (int i = 0; i < order.length; i++) if (order[i] == section.subIdx) at = i;
		int to = at + delta;
		if (at < 0 || to < 0 || to >= order.length) return;
		final int id = section.subIdx, position = to;
		vallevia.run(false, new Vallevia.Work<String>() {
			public String run(ControlClient client) throws IOException {
				return client.moveSection(id, position);
			}
		}, new Vallevia.Done<String>() {
			public void done(String result, IOException e) {
				vallevia.loadCatalog(null);
				if (e != null) toastError(e);
			}
		});
	}

	/**
	 * Nothing is sent until the user confirms; the catalog is reloaded after the call whether it
	 * succeeded or failed.
	 */
	private void clearManual() {
		Dialogs.confirm(this, "Delete all servers", "Remove every server added by hand?", "Delete", () -> {
			vallevia.run(true, new Vallevia.Work<String>() {
				public String run(ControlClient client) throws IOException {
					return client.clearManual();
				}
			}, new Vallevia.Done<String>() {
				public void done(String result, IOException e) {
					vallevia.loadCatalog(null);
					if (e != null) toastError(e);
				}
			});
		});
	}

	/**
	 * Confirms first, then deletes by the section's index and reloads the catalog whatever the
	 * outcome.
	 */
	private void removeSubscription(final ServerList.Section section) {
		Dialogs.confirm(this, "Remove subscription", "Remove this subscription and its servers?", "Remove", () -> {
			vallevia.run(true, new Vallevia.Work<String>() {
				public String run(ControlClient client) throws IOException {
					return client.deleteSubscription(section.subIdx);
				}
			}, new Vallevia.Done<String>() {
				public void done(String result, IOException e) {
					vallevia.loadCatalog(null);
					if (e != null) toastError(e);
				}
			});
		});
	}

	/**
	 * Menu indexes 0 and 1 map to ping and edit; any other index removes the profile.
	 */
	private void awgMenu() {
		List<String> labels = new ArrayList<>();
		labels.add(Tr.t("Check ping"));
		labels.add(Tr.t("Edit config"));
		labels.add(Tr.t("Remove"));
		Dialogs.menu(this, "AmneziaWG", labels, index -> {
			if (index == 0) pingAwg();
			else if (index == 1) editAwg();
			else removeAwg();
		});
	}

	/**
	 * A null latency is passed on as -1 before ServerSheet.latency formats it.
	 */
	private void pingAwg() {
		vallevia.probeAwg(new Vallevia.Done<Integer>() {
			public void done(Integer latency, IOException e) {
				if (e != null) toastError(e);
				else toastRaw(ServerSheet.latency(latency == null ? -1 : latency));
			}
		});
	}

	/**
	 * Reads the whole profile into memory in 4096-byte chunks until read returns -1, then decodes
	 * it as UTF-8. The finally block closes the stream even if a read throws, and any read error
	 * is toasted without opening the editor.
	 */
	private void editAwg() {
		String current;
		try {
			java.io.FileInputStream in = new java.io.FileInputStream(vallevia.awgProfile());
			try {
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
				current = new String(out.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			toastError(e);
			return;
		}
		Dialogs.editor(this, "Edit config", current, "Save", this::saveAwg);
	}

	/**
	 * Saves the edited text, then toasts either the error or Saved.
	 */
	private void saveAwg(String text) {
		vallevia.saveAwgConfig(text, false, new Vallevia.Done<String>() {
			public void done(String key, IOException e) {
				if (e != null) toastError(e); else toast("Saved");
			}
		});
	}

	/**
	 * rebuild runs even after a failed removal so the AmneziaWG row matches the profile's actual
	 * state.
	 */
	private void removeAwg() {
		Dialogs.confirm(this, "Remove AmneziaWG profile", "Remove the profile and its keys from this device?",
				"Remove", () -> vallevia.removeAwgProfile(new Vallevia.Done<Void>() {
					public void done(Void r, IOException e) {
						if (e != null) toastError(e);
						rebuild();
					}
				}));
	}

	/**
	 * The overrides below serve both ImportFlow.Host and ServerSheet.Host, routing their callbacks
	 * into this activity's toasts, dialogs and rebuild.
	 */
	@Override public android.app.Activity activity() { return this; }
	/**
	 * ImportFlow.handleActivityResult receives REQUEST_FILE and REQUEST_QR through onActivityResult
	 * below.
	 */
	@Override public void pickFile() {
		// The result comes back through onActivityResult under ImportFlow.REQUEST_FILE.
		startActivityForResult(ImportFlow.pickFileIntent(), ImportFlow.REQUEST_FILE);
	}
	@Override public void scanQr() {
		startActivityForResult(new Intent(this, QrScanActivity.class), ImportFlow.REQUEST_QR);
	}
	@Override public void say(String text) { toast(text); }
	@Override public void fail(String text) { showError(Tr.t(text)); }
	/**
	 * Every result is forwarded to ImportFlow, which handles the request codes it started.
	 */
	@Override protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		ImportFlow.handleActivityResult(this, request, result, data);
	}
	@Override public void toastEnglish(String english) { toast(english); }
	@Override public void toastRaw(String text) { super.toastRaw(text); }
	/**
	 * A Host callback that reports changed data simply redraws the list from the current state.
	 */
	@Override public void changed() { rebuild(); }

	/**
	 * Maps a catalog index to its ping; an index with no server gives -2, which best() treats as
	 * no data and rowView draws nothing for.
	 */
	private final ServerList.Pings pings = new ServerList.Pings() {
		public int of(int index) {
			Model.Server server = vallevia.catalog().server(index);
			return server == null ? -2 : vallevia.ping(server);
		}
	};

	/* ---- rows ------------------------------------------------------------ */

	private LinearLayout shell(boolean first) {
		// Shared row frame with a 54dp minimum height and a pressed-state background; each row
		// builder adds its own children.
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(Ui.dp(54));
		row.setPadding(Ui.dp(14), Ui.dp(6), Ui.dp(10), Ui.dp(6));
		Ui.background(row, Ui.rowPress());
		return row;
	}

	/**
	 * Header row with fold arrow, optional flag, title and meta, then action buttons (Refresh is
	 * left out for the manual section).
	 */
	private View headerView(final ServerList.Section section) {
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(Ui.dp(14), Ui.dp(14), Ui.dp(6), Ui.dp(6));

		// Same rule rebuild uses for folding: the section counts as open when it is not collapsed
		// or search text is present.
		boolean expanded = !Prefs.collapsed().contains(sectionKey(section)) || query.trim().length() > 0;
		View arrow = new View(this);
		Ui.background(arrow, Icons.shape(this, Icons.Shape.CHEVRON, Theme.color(Theme.INK_MUTED)));
		row.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(14), Ui.dp(14)));
		// Only the header just toggled animates its arrow, for example 90 to 0 degrees when it is
		// being folded; every other header is set straight to its resting angle.
		if (sectionKey(section).equals(toggledKey)) {
			toggledKey = "";
			ViewFx.rotation(arrow, expanded ? 0 : 90, expanded ? 90 : 0, true);
		} else {
			ViewFx.rotation(arrow, expanded ? 90 : 0, expanded ? 90 : 0, false);
		}

		// A flag image is added only when both a flag code and a drawable for it are found.
		String flag = Names.flagCode(section.flag);
		Drawable pennant = flag == null ? null : Icons.flag(this, flag);
		if (pennant != null) {
			ImageView image = new ImageView(this);
			image.setImageDrawable(pennant);
			LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(16));
			fp.leftMargin = Ui.dp(8);
			row.addView(image, fp);
		}

		LinearLayout titles = new LinearLayout(this);
		titles.setOrientation(LinearLayout.VERTICAL);
		titles.setPadding(Ui.dp(8), 0, Ui.dp(8), 0);
		// The manual section always shows the translated "Manual" title in place of section.title.
		TextView name = Ui.text(this, section.manual() ? Tr.t("Manual") : section.title, 14, Theme.heading(), true);
		name.setSingleLine(true);
		name.setEllipsize(android.text.TextUtils.TruncateAt.END);
		titles.addView(name);
		if (!section.meta.isEmpty()) {
			TextView meta = Ui.text(this, section.meta, 11, Theme.color(Theme.INK_MUTED), false);
			meta.setSingleLine(true);
			titles.addView(meta);
		}
		row.addView(titles, Ui.weighted(1f));

		int ink = Theme.color(Theme.INK_MUTED);
		if (!section.manual())
			row.addView(headerButton(Icons.shape(this, Icons.Shape.REFRESH, ink), "Refresh",
					v -> refresh(section.subIdx)));
		row.addView(headerButton(Icons.shape(this, Icons.Shape.GAUGE, ink), "Check speed",
				v -> vallevia.pingGroup(section.manual() ? ServerList.MANUAL : section.subIdx, null)));
		row.addView(headerButton(Icons.shape(this, Icons.Shape.DOTS, ink), "More options",
				v -> sectionMenu(section)));
		return row;
	}

	/**
	 * Icon-only button with a 48dp square touch area, the glyph drawn at 18 over a press effect,
	 * and a translated content description for screen readers.
	 */
	private View headerButton(Drawable glyph, String hint, View.OnClickListener action) {
		View button = new View(this);
		Ui.background(button, Ui.layers(Ui.rowPress(), Icons.inBox(glyph, 18)));
		button.setContentDescription(Tr.t(hint));
		button.setOnClickListener(action);
		Ui.pressEffect(button);
		button.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(48), Ui.dp(48)));
		return button;
	}

	/**
	 * Fixed 40 by 32dp tile holding a flag or glyph, centered and scaled to fit inside it.
	 */
	private View badge(Drawable icon) {
		ImageView badge = new ImageView(this);
		badge.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		badge.setImageDrawable(icon);
		Ui.background(badge, Ui.plate(8, Theme.color(Theme.WELL)));
		badge.setPadding(Ui.dp(4), Ui.dp(4), Ui.dp(4), Ui.dp(4));
		badge.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(40), Ui.dp(32)));
		return badge;
	}

	/**
	 * When off the view is still added at full size with no background, keeping rows aligned.
	 */
	private View radio(boolean on) {
		View mark = new View(this);
		int ink = Theme.color(Theme.ACCENT);
		if (on) Ui.background(mark, Icons.shape(this, Icons.Shape.CHECK, ink));
		mark.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(22), Ui.dp(22)));
		return mark;
	}

	/**
	 * The title may wrap to two lines; the subtitle stays on one and is dropped when null or
	 * empty.
	 */
	private View texts(String title, String sub) {
		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);
		col.setPadding(Ui.dp(12), 0, Ui.dp(8), 0);
		TextView t = Ui.text(this, title, 16, Theme.ink(), false);
		t.setSingleLine(false); t.setMaxLines(2); t.setEllipsize(android.text.TextUtils.TruncateAt.END);
		col.addView(t);
		if (sub != null && !sub.isEmpty()) {
			TextView s = Ui.text(this, sub, 12, Theme.color(Theme.INK_MUTED), false);
			s.setSingleLine(true);
			s.setEllipsize(android.text.TextUtils.TruncateAt.END);
			col.addView(s);
		}
		col.setLayoutParams(Ui.weighted(1f));
		return col;
	}

	/* ---- rows ------------------------------------------------------------ */

	private View autoView() {
		// The check mark shows only when Auto is on and AmneziaWG is not selected.
		LinearLayout row = shell(true);
		row.addView(badge(Icons.glyph(this, "bolt", Theme.color(Theme.ACCENT))));
		row.addView(texts(Tr.t("Auto"), Tr.t("Connects to the fastest server")));
		row.addView(radio(Prefs.autoServer() && !vallevia.awgSelected()));
		return row;
	}

	/**
	 * The check mark follows vallevia.awgSelected(), independent of the Auto setting.
	 */
	private View awgView() {
		LinearLayout row = shell(false);
		row.addView(badge(Icons.glyph(this, "shield", Theme.color(Theme.ACCENT))));
		row.addView(texts("AmneziaWG", "AMNEZIAWG  ·  UDP"));
		row.addView(radio(vallevia.awgSelected()));
		return row;
	}

	/**
	 * A row can stand for several member servers; its flag comes from the first server's remark,
	 * falling back to a placeholder, and unsupported servers are dimmed to half opacity.
	 */
	private View rowView(final ServerList.Row row) {
		LinearLayout line = shell(false);
		Model.Server server = row.server;
		String flag = Names.flagCode(server.remark);
		Drawable pennant = flag == null ? null : Icons.flag(this, flag);
		line.addView(badge(pennant != null ? pennant : Icons.placeholder(this)));

		// Slashes gain spaces and the label is uppercased, so "vless/reality" becomes "VLESS /
		// REALITY".
		String proto = Names.protocolLabel(server).replace("/", " / ").toUpperCase(java.util.Locale.US);
		View cell = texts(row.name.isEmpty() ? Names.title(server) : row.name, proto);
		ViewFx.alpha(cell, server.supported ? 1f : .5f);
		line.addView(cell);

		// Any other negative value, such as -2 for no data, adds no ping widget.
		int ms = best(row.members);
		// -3: a probe is still running, -1: the server did not answer
		if (ms == -3) {
			android.widget.ProgressBar spin = new android.widget.ProgressBar(this, null,
					android.R.attr.progressBarStyleSmall);
			line.addView(spin, new LinearLayout.LayoutParams(Ui.dp(18), Ui.dp(18)));
		} else if (ms >= 0 || ms == -1) {
			// The translated text has its spaces stripped, so 87 gives "87ms" when the translation
			// keeps the English form.
			TextView ping = Ui.text(this, ms >= 0 ? Tr.t(ms + " ms").replace(" ", "") : "×",
					14, pingColor(ms), false);
			ping.setPadding(Ui.dp(8), 0, Ui.dp(6), 0);
			line.addView(ping);
		}
		// The row is highlighted only in manual pick mode with AmneziaWG unselected and the picked
		// index among its members; the tint is the accent at 20% alpha under the press layer.
		boolean chosen = !Prefs.autoServer() && !vallevia.awgSelected() && row.members.contains(vallevia.picked());
		View arrow = new View(this);
		Ui.background(arrow, Icons.shape(this, Icons.Shape.CHEVRON, Theme.color(Theme.INK_MUTED)));
		line.addView(arrow, new LinearLayout.LayoutParams(Ui.dp(14), Ui.dp(14)));
		if (chosen) {
			Ui.background(line, Ui.layers(
					Ui.solid(Ui.alpha(Theme.color(Theme.ACCENT), .2f), Theme.current().radius), Ui.rowPress()));
		}
		return line;
	}

	/**
	 * Returns the lowest non-negative ping among members, -3 if any probe is still running, -1 if
	 * the only results are failures, and -2 with no results. For [-1, 120, 80]: -1 sets best to
	 * -1, 120 replaces it because best is negative, then 80 wins as smaller, giving 80.
	 */
	private int best(List<Integer> members) {
		int best = -2;
		boolean waiting = false;
		for (int member : members) {
			int ms = pings.of(member);
			if (ms == -3) waiting = true;
			else if (ms >= 0 && (best < 0 || ms < best)) best = ms;
			else if (ms == -1 && best == -2) best = -1;
		}
		return waiting ? -3 : best;
	}

	/**
	 * Negative values and 400ms or more use the error color, under 150ms the connected color, and
	 * 150 to 399ms the accent, so 150 is drawn in accent.
	 */
	private int pingColor(int ms) {
		if (ms < 0) return Theme.stateColor("error");
		if (ms < 150) return Theme.stateColor("connected");
		if (ms < 400) return Theme.color(Theme.ACCENT);
		return Theme.stateColor("error");
	}

	/* ---- adapter --------------------------------------------------------- */

	private static final class Item {
		/**
		 * section is null for the Auto item, and row is set only on server rows.
		 */
		int type;
		ServerList.Section section;
		ServerList.Row row;
	}

	/**
	 * Views come straight from the items list, so notifyDataSetChanged in rebuild is what
	 * refreshes the screen.
	 */
	private final class Adapter extends BaseAdapter {
		@Override public int getCount() { return items.size(); }
		@Override public Object getItem(int position) { return items.get(position); }
		@Override public long getItemId(int position) { return position; }
		@Override public int getViewTypeCount() { return 4; }
		@Override public int getItemViewType(int position) { return items.get(position).type; }

		/**
		 * A new view is built on each call and convert is not reused, so every row always reflects
		 * the current prefs and pings.
		 */
		@Override public View getView(int position, View convert, ViewGroup parent) {
			Item it = items.get(position);
			switch (it.type) {
				case ITEM_HEADER: return headerView(it.section);
				case ITEM_AWG: return awgView();
				case ITEM_AUTO: return autoView();
				// The default branch serves ITEM_ROW, the only remaining type, which always
				// carries a row.
				default: return rowView(it.row);
			}
		}
	}
}
